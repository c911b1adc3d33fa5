/*
 * Stand-in for the AEPS server that org.egram.aepslib talks to (maha.ApiService, setting aeps.url):
 * agents and their status with each provider, customers found by Aadhaar number or VID with bank
 * balances that a withdrawal lowers, document uploads and the registration submit. Its data starts
 * from aeps-data.json beside this file and lives in memory. It checks the PID block only for a capture
 * without error and with data: it matches no fingerprint.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class AepsEndpoints {
    private static final int MIN_IMAGE_SIDE = 200;

    private final JsonObject data;
    private long stan = 400000;

    AepsEndpoints(JsonObject data) {
        this.data = data;
    }

    public static void register(StubServer server) throws IOException {
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(
                Paths.get("stubs/server/stubs/server/aeps-data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        AepsEndpoints aeps = new AepsEndpoints(data);
        server.route("/aeps/agent/status", aeps::status);
        server.route("/aeps/transaction", aeps::transaction);
        server.route("/aeps/agent/document", aeps::document);
        server.route("/aeps/agent/register", aeps::register);
    }

    private JsonObject agent(String referenceId) {
        JsonObject agents = data.getAsJsonObject("agents");
        return referenceId != null && agents.has(referenceId) ? agents.getAsJsonObject(referenceId) : null;
    }

    private static String providerStatus(JsonObject agent, String provider) {
        JsonObject providers = agent.getAsJsonObject("providers");
        return provider != null && providers.has(provider) ? providers.get(provider).getAsString() : "K";
    }

    /** The agent's status with a provider: "001" when on its books (A approved, P pending), else KYC needed. */
    synchronized StubServer.Response status(StubServer.Request request) {
        Map<String, String> form = StubServer.parseQuery(request.text());
        JsonObject agent = agent(form.get("referenceId"));
        if (agent == null) {
            return StubServer.Response.json(404, "{\"message\":\"no such agent\"}");
        }
        String provider = form.get("provider");
        String status = providerStatus(agent, provider);
        boolean onBooks = !status.equals("K");
        JsonObject services = agent.getAsJsonObject("services");
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("bcId", agent.get("bcId").getAsString());
        item.put("statusCode", onBooks ? "001" : "002");
        item.put("status", status);
        item.put("aepsProvider", onBooks && "AEPS".equals(provider));
        item.put("iciciProvider", onBooks && "ICICI".equals(provider));
        item.put("kotakProvider", onBooks && "KOTAK".equals(provider));
        item.put("cashWithdrawStatus", "" + services.get("cashWithdraw").getAsBoolean());
        item.put("cashDepositStatus", "" + services.get("cashDeposit").getAsBoolean());
        item.put("balanceInquiryStatus", "" + services.get("balanceInquiry").getAsBoolean());
        item.put("miniStatementStatus", "" + services.get("miniStatement").getAsBoolean());
        return StubServer.Response.json(200, new Gson().toJson(List.of(item)));
    }

    private static StubServer.Response refused(String message) {
        return StubServer.Response.json(200, new Gson().toJson(Map.of("statusCode", "002", "message", message)));
    }

    /** A cash withdrawal (type CW) or a balance inquiry (BE) at the customer's bank. */
    synchronized StubServer.Response transaction(StubServer.Request request) {
        Map<String, String> form = StubServer.parseQuery(request.text());
        JsonObject agent = null;
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("agents").entrySet()) {
            if (e.getValue().getAsJsonObject().get("bcId").getAsString().equals(form.get("bcId"))) {
                agent = e.getValue().getAsJsonObject();
            }
        }
        if (agent == null || !providerStatus(agent, form.get("provider")).equals("A")) {
            return refused("Agent is not approved for AePS with " + form.get("provider"));
        }
        if (Double.parseDouble(form.getOrDefault("latitude", "0")) == 0 && Double.parseDouble(form.getOrDefault("longitude", "0")) == 0) {
            return refused("The device's location is required for AePS transactions");
        }
        String pid = form.getOrDefault("pidData", "");
        if (!pid.contains("errCode=\"0\"") || !pid.contains("<Data")) {
            return refused("Biometric data is missing or invalid");
        }
        String aadhaar = form.getOrDefault("aadhaar", "");
        JsonObject customer = null;
        for (JsonElement e : data.getAsJsonArray("customers")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("aadhaar").getAsString().equals(aadhaar) || (c.has("vid") && c.get("vid").getAsString().equals(aadhaar))) {
                customer = c;
            }
        }
        if (customer == null) {
            return refused("This Aadhaar number is not linked to a bank account");
        }
        String bank = customer.get("bank").getAsString();
        if (!bank.equalsIgnoreCase(form.get("bank"))) {
            return refused("No account linked to this Aadhaar number at " + form.get("bank"));
        }
        boolean withdrawal = "CW".equals(form.get("type"));
        double amount = withdrawal ? Double.parseDouble(form.get("amount")) : 0;
        double balance = customer.get("balance").getAsDouble();
        String now = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("stanNo", "" + (++stan));
        item.put("rrn", new SimpleDateFormat("yyDDD").format(new Date()) + String.format("%07d", stan));
        item.put("custno", customer.get("account").getAsString());
        item.put("bcName", agent.get("name").getAsString());
        item.put("bcMobile", agent.get("mobile").getAsString());
        item.put("bcEmail", agent.get("email").getAsString());
        item.put("dateTime", now);
        item.put("aadharNo", "XXXX XXXX " + aadhaar.substring(aadhaar.length() - 4));
        if (!data.getAsJsonObject("banks").getAsJsonObject(bank).get("online").getAsBoolean()) {
            item.put("txnStatus", "PENDING");
            item.put("bankMessage", bank + " has not answered yet: the transaction is under process");
            return answer("Transaction under process", item);
        }
        if (amount > balance) {
            return refused("Insufficient balance in the customer's account");
        }
        JsonArray statement = customer.getAsJsonArray("statement");
        if (withdrawal) {
            balance -= amount;
            customer.addProperty("balance", balance);
            statement.add(now.substring(0, 10) + " AEPS WDL " + String.format("%.2f", amount));
        }
        StringBuilder lines = new StringBuilder();
        for (int i = Math.max(0, statement.size() - 5); i < statement.size(); i++) {
            lines.append(statement.get(i).getAsString()).append('\n');
        }
        item.put("txnStatus", "SUCCESS");
        item.put("balance", String.format("%.2f", balance));
        item.put("bankMessage", "Approved by " + bank);
        item.put("miniStatement", lines.toString().trim());
        return answer(withdrawal ? "Cash withdrawal successful" : "Balance inquiry successful", item);
    }

    private static StubServer.Response answer(String message, Map<String, Object> item) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("statusCode", "000");
        body.put("message", message);
        body.put("data", List.of(item));
        return StubServer.Response.json(200, new Gson().toJson(body));
    }

    private static StubServer.Response registerAnswer(boolean ok, String message) {
        return StubServer.Response.json(200, new Gson().toJson(List.of(Map.of("statusCode", ok ? "001" : "002", "message", message))));
    }

    /** Why an image (base64) can't be taken, or null when it can. */
    private static String imageProblem(String base64) throws IOException {
        BufferedImage image = base64 == null ? null : ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        if (image == null) {
            return "The file is not an image";
        }
        if (Math.min(image.getWidth(), image.getHeight()) < MIN_IMAGE_SIDE) {
            return "The image is too small (" + image.getWidth() + "x" + image.getHeight() + "): please upload a clearer picture";
        }
        return null;
    }

    /** One document image (type 2 Aadhaar card, 3 PAN card, 4 shop photo) of an agent's registration. */
    synchronized StubServer.Response document(StubServer.Request request) throws IOException {
        Map<String, String> form = StubServer.parseQuery(request.text());
        JsonObject agent = agent(form.get("referenceId"));
        if (agent == null) {
            return registerAnswer(false, "No such agent");
        }
        String problem = imageProblem(form.get("image"));
        if (problem != null) {
            return registerAnswer(false, problem);
        }
        if (!agent.has("documents")) {
            agent.add("documents", new JsonObject());
        }
        agent.getAsJsonObject("documents").addProperty(form.get("documentType"), form.get("image").length());
        return registerAnswer(true, "Document uploaded");
    }

    /** Submits the registration: with the photo and documents 2-4 in, the agent's status with the provider becomes pending. */
    synchronized StubServer.Response register(StubServer.Request request) throws IOException {
        Map<String, String> form = StubServer.parseQuery(request.text());
        JsonObject agent = agent(form.get("referenceId"));
        if (agent == null) {
            return registerAnswer(false, "No such agent");
        }
        JsonObject documents = agent.has("documents") ? agent.getAsJsonObject("documents") : new JsonObject();
        if (!documents.has("2") || !documents.has("3") || !documents.has("4")) {
            return registerAnswer(false, "Please upload the Aadhaar card, PAN card and shop photo first");
        }
        String problem = imageProblem(form.get("photo"));
        if (problem != null) {
            return registerAnswer(false, "Agent photo: " + problem);
        }
        agent.getAsJsonObject("providers").addProperty(form.get("provider"), "P");
        return registerAnswer(true, "Registration submitted for approval");
    }
}
