/*
 * Stand-in for the servers the program talks to and that can't be had here (the app's backend;
 * the shopping, AEPS, payment-host and results servers add their endpoints to it): one small HTTP
 * server on loopback. Its port is the one in the setting backend.url (src/main/resources/hosts.properties),
 * or -Dstub.port. Each area's endpoints live in a class of their own that register() with it.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class StubServer {

    /** One request as a handler sees it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        Request(String method, String path, Map<String, String> query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** One answer: status, content type and body. */
    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private final HttpServer http;
    private final Map<String, Handler> routes = new LinkedHashMap<>();

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
    }

    /** Answers requests whose path starts with prefix (the longest prefix wins). */
    public void route(String prefix, Handler handler) {
        routes.put(prefix, handler);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Handler best = null;
        int bestLength = -1;
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            if (path.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                best = e.getValue();
                bestLength = e.getKey().length();
            }
        }
        Response response;
        try (InputStream in = exchange.getRequestBody()) {
            Request request = new Request(exchange.getRequestMethod(), path, parseQuery(uri.getRawQuery()), readAll(in));
            exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.get(0)));
            response = best == null ? Response.json(404, "{\"message\":\"no such endpoint: " + path + "\"}")
                    : best.handle(request);
        } catch (Exception e) {
            response = Response.json(500, "{\"message\":\"" + e + "\"}");
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    public static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** The port that the setting backend.url names, unless -Dstub.port gives one. */
    public static int configuredPort() throws IOException {
        Properties hosts = new Properties();
        try (InputStream in = StubServer.class.getResourceAsStream("/hosts.properties")) {
            hosts.load(in);
        }
        return Integer.getInteger("stub.port", URI.create(hosts.getProperty("backend.url")).getPort());
    }

    /** A data file of the stand-ins, beside this class (runs start in the project's root; -Dstub.data moves it). */
    public static Path dataFile(String name) {
        return Path.of(System.getProperty("stub.data", "stubs/server/stubs/server"), name);
    }

    /** A server with every area's endpoints, not yet started. */
    public static StubServer create(int port) throws IOException {
        StubServer server = new StubServer(port);
        // each area's endpoints: AreaEndpoints.register(server);
        AppEndpoints.register(server);
        PaymentSdkEndpoints.register(server);
        AepsEndpoints.register(server);
        ShopEndpoints.register(server);
        return server;
    }

    private static StubServer shared;

    /**
     * For tests: one started server per JVM on a free port, with the setting backend.url
     * (-Dbackend.url, which the setting readers take before hosts.properties) pointed at it.
     */
    public static synchronized StubServer shared() throws IOException {
        if (shared == null) {
            shared = create(0);
            shared.start();
            System.setProperty("backend.url", "http://127.0.0.1:" + shared.port() + "/");
        }
        return shared;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = create(configuredPort());
        server.start();
        System.out.println("stand-in server on 127.0.0.1:" + server.port());
    }
}
