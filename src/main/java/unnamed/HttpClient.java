package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

/** Plain HTTP calls of the SDK, and the settings that name its hosts. */
public class HttpClient {

    /**
     * Sends params to url: as the query of a GET when method is "get", else as the form body of a
     * POST. Returns the answer's body, or "error" when the call fails.
     */
    public static String send(String url, String method, RequestParams params, Map<String, String> headers) {
        try {
            boolean get = "get".equalsIgnoreCase(method);
            String form = params == null ? "" : params.toString();
            HttpURLConnection connection = (HttpURLConnection) new URL(get && !form.isEmpty() ? url + "?" + form : url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (!get) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() / 100 != 2) {
                return "error";
            }
            return new String(HttpRequest.readAll(connection.getInputStream()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AppLog.logException(e);
            return "error";
        }
    }

    /** A setting of hosts.properties (on the class path); a system property of the same name wins. */
    public static String setting(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        Properties hosts = new Properties();
        try (InputStream in = HttpClient.class.getResourceAsStream("/hosts.properties")) {
            hosts.load(in);
        } catch (IOException | NullPointerException e) {
            AppLog.logException(e);
        }
        return hosts.getProperty(key);
    }
}
