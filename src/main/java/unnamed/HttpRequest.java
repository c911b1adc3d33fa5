/*
 * Builds a POST from the headers and the entity list, sends it with HttpURLConnection and reads
 * the body back through readAll. readAll is also used by HttpClient. The status code is stored
 * only while execute() runs.
 */
package unnamed;

import com.pnsol.sdk.exception.ServiceCallException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * One HTTP POST to the payment host: the headers and entities set on it go out as the request,
 * execute() returns the answer's body and getStatusCode() its status.
 */
public class HttpRequest {
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * The entities are written one after another into a single body, in list order.
     */
    private ArrayList<HttpEntity> entities = new ArrayList<>();
    private int statusCode;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setEntities(ArrayList<HttpEntity> entities) {
        this.entities = entities;
    }

    /** Sends the request; the body of the answer, whatever its status, or null when it has none. */
    public byte[] execute() throws ServiceCallException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Headers keep the order in which they were added.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                for (HttpEntity entity : entities) {
                    entity.writeTo(out);
                }
            }
            statusCode = connection.getResponseCode();
            // A status of 400 or above is read from the error stream, so error bodies are returned
            // as well instead of throwing.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return null;
            }
            return readAll(in);
        } catch (IOException e) {
            // Any I/O failure, including a failed connect, becomes a ServiceCallException that
            // carries the URL.
            throw new ServiceCallException(url + " : " + e);
        }
    }

    /**
     * Reads to the end in 4096-byte chunks and closes the stream when done.
     */
    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream body = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = body.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    /**
     * 0 until execute() has received a response.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
