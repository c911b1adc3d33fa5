/*
 * Stand-in for the payment SDK's servers (they can't be had here): the payment host, its receipt
 * (signature) and micro-ATM hosts under /pnsol, and the test-results server under /results.
 * The payment host reads the JSON envelope {token, userRefNo, data}, keeps the transactions it is
 * sent and answers from them: {responseCode, responseMessage}, code "00" for success; a failure is
 * a 500 with its code, a request without a token a 401.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentSdkEndpoints {

    /** The transactions the payment host was sent, by transactionId. */
    public static final Map<String, JsonObject> TRANSACTIONS = new ConcurrentHashMap<>();
    /** The results server's lists, by name. */
    public static final Map<String, List<String>> RESULTS = new ConcurrentHashMap<>();

    public static void register(StubServer server) {
        server.route("/pnsol/", PaymentSdkEndpoints::paymentHost);
        server.route("/results/", PaymentSdkEndpoints::resultsServer);
    }

    /** Points the SDK's host settings (hosts.properties, sdk.*.url) at this server, as -D would. */
    public static void pointSdkAt(StubServer server) {
        String base = "http://127.0.0.1:" + server.port();
        for (String host : new String[] {"payment", "payment.sig", "microatm"}) {
            System.setProperty("sdk." + host + ".url", base + "/pnsol");
        }
        System.setProperty("sdk.results.url", base + "/results");
    }

    static StubServer.Response paymentHost(StubServer.Request request) {
        String path = request.path.substring("/pnsol".length());
        JsonObject body = new JsonParser().parse(request.text()).getAsJsonObject();
        // the receipt print request carries the raw transaction, every other one the envelope
        boolean raw = path.equals("/receipt/printReceipt");
        if (!raw && text(body, "token") == null) {
            return answer(401, "E401", "no session token");
        }
        JsonObject data = raw ? body : body.has("data") && body.get("data").isJsonObject()
                ? body.getAsJsonObject("data") : new JsonObject();
        String id = text(data, "transactionId");
        JsonObject kept = id == null ? null : TRANSACTIONS.get(id);
        switch (path) {
            case "/payments/sale":
                if (id == null) return answer(500, "E400", "no transactionId");
                TRANSACTIONS.put(id, data);
                return answer(200, "00", "sale " + id + " of " + text(data, "amount") + " approved for merchant " + text(data, "merchantId"));
            case "/payments/emi":
                if (text(data, "tenure") == null) return answer(500, "E422", "no tenure for the EMI");
                if (id != null) TRANSACTIONS.put(id, data);
                return answer(200, "00", "EMI " + id + " over " + text(data, "tenure") + " months");
            case "/merchantConfiguration/smsAndEmail":
            case "/merchantConfiguration/microatm/smsAndEmail":
                if (kept == null) return answer(500, "E404", "unknown transaction " + id);
                return answer(200, "00", "receipt of " + id + " sent to " + text(data, "email"));
            case "/receipt/signature":
                if (kept == null) return answer(500, "E404", "unknown transaction " + id);
                kept.add("signature", data.get("signature"));
                return answer(200, "00", "signature of " + id + " kept");
            case "/payments/status":
            case "/payments/mircoatmstatus":
            case "/receipt/printReceipt":
                if (kept == null) return answer(500, "E404", "unknown transaction " + id);
                return answer(200, "00", "transaction " + id + " approved");
            default:
                return answer(404, "E404", "no such service " + path);
        }
    }

    /** /results/{rpush|get}/{list}: rpush adds the posted form to the list, get answers the list. */
    static StubServer.Response resultsServer(StubServer.Request request) {
        String[] parts = request.path.split("/", 4);
        if (parts.length < 4) return StubServer.Response.json(404, "{}");
        String action = parts[2];
        List<String> list = RESULTS.computeIfAbsent(parts[3], k -> new ArrayList<>());
        JsonObject reply = new JsonObject();
        synchronized (list) {
            if (action.equals("rpush")) {
                list.add(request.text());
                reply.addProperty(action, String.valueOf(list.size()));
            } else if (action.equals("get")) {
                reply.addProperty(action, String.join("\n", list));
            } else {
                return StubServer.Response.json(404, "{}");
            }
        }
        return StubServer.Response.json(200, reply.toString());
    }

    private static String text(JsonObject object, String name) {
        JsonElement e = object.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static StubServer.Response answer(int status, String code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("responseCode", code);
        reply.addProperty("responseMessage", message);
        return StubServer.Response.json(status, reply.toString());
    }
}
