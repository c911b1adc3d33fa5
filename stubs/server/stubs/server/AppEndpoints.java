/*
 * Stand-in for the app's own backend (ApplicationConstant.baseUrl): login against the users in
 * app/users.json (a wrong password is refused), the company profile, each user's fund request
 * report rows, and the app logo image (app/logo.png). Sessions live in memory.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AppEndpoints {
    private final JsonObject backend;
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();

    AppEndpoints() throws IOException {
        backend = new Gson().fromJson(Files.readString(StubServer.dataFile("app/users.json")), JsonObject.class);
    }

    public static void register(StubServer server) throws IOException {
        AppEndpoints app = new AppEndpoints();
        server.route("/api/Login", app::login);
        server.route("/api/GetCompanyProfile", request -> app.withSession(request, user -> {
            JsonObject answer = answer(1, "Success");
            answer.add("companyProfile", app.backend.get("companyProfile"));
            return answer;
        }));
        server.route("/api/FundOrderReport", request -> app.withSession(request, user -> user.get("fundOrders")));
        server.route("/AppIcon/", app::logo);
    }

    private JsonObject user(String userID) {
        for (JsonElement user : backend.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("userID").getAsString().equals(userID)) return user.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject answer(int statuscode, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("statuscode", statuscode);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static String field(JsonObject body, String name) {
        return body != null && body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : "";
    }

    StubServer.Response login(StubServer.Request request) {
        JsonObject body = new Gson().fromJson(request.text(), JsonObject.class);
        JsonObject user = user(field(body, "userID"));
        if (user == null || !user.get("password").getAsString().equals(field(body, "password"))) {
            return StubServer.Response.json(200, answer(0, "Invalid User ID or Password").toString());
        }
        JsonObject data = user.getAsJsonObject("data").deepCopy();
        String sessionID = UUID.randomUUID().toString();
        data.addProperty("userID", user.get("userID").getAsString());
        data.addProperty("sessionID", sessionID);
        data.addProperty("session", UUID.randomUUID().toString());
        sessions.put(sessionID, data);
        JsonObject answer = answer(1, "Login successful");
        answer.add("data", data);
        return StubServer.Response.json(200, answer.toString());
    }

    interface SessionHandler {
        JsonElement handle(JsonObject user);
    }

    /** Answers for the user whose session the body names; 401 for an unknown or stale session. */
    StubServer.Response withSession(StubServer.Request request, SessionHandler handler) {
        JsonObject body = new Gson().fromJson(request.text(), JsonObject.class);
        JsonObject session = sessions.get(field(body, "sessionID"));
        if (session == null || !session.get("userID").getAsString().equals(field(body, "userID"))
                || !session.get("session").getAsString().equals(field(body, "session"))) {
            return StubServer.Response.json(401, answer(0, "Session expired, please login again").toString());
        }
        return StubServer.Response.json(200, handler.handle(user(field(body, "userID"))).toString());
    }

    /** GET /AppIcon/<wid>/logo.png: the logo of a known wid. */
    StubServer.Response logo(StubServer.Request request) throws IOException {
        for (JsonElement user : backend.getAsJsonArray("users")) {
            String wid = user.getAsJsonObject().getAsJsonObject("data").get("wid").getAsString();
            if (request.path.equals("/AppIcon/" + wid + "/logo.png")) {
                return new StubServer.Response(200, "image/png", Files.readAllBytes(StubServer.dataFile("app/logo.png")));
            }
        }
        return StubServer.Response.json(404, answer(0, "no such logo").toString());
    }
}
