/*
 * Keeps request parameters in insertion order and renders them as a form-encoded string, with each
 * key and value URL-encoded as UTF-8.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** The name=value parameters of a request; toString() gives them URL-encoded, joined by '&'. */
public class RequestParams extends LinkedHashMap<String, String> {

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : entrySet()) {
                // The '&' is left out only while the builder is still empty, so {a=1, b=x y}
                // becomes a=1&b=x+y.
                sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch only satisfies the checked exception.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
