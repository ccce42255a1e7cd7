package id.ac.garviria.m_repositorynuri.library;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies that responses set, by name, and sends them back with the next requests.
 */
public class CookieManagerE {
    private Map<String, String> cookies = new LinkedHashMap<String, String>();

    /**
     * Must run before the request is sent.
     */
    public void setCookies(HttpURLConnection http) {
        String value = "";
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            value += (value.equals("") ? "" : "; ") + entry.getKey() + "=" + entry.getValue();
        }
        if (!value.equals(""))
            http.setRequestProperty("Cookie", value);
    }

    /**
     * Keeps the name=value part of each Set-Cookie header; a later value replaces an earlier one.
     */
    public void storeCookies(HttpURLConnection http) {
        for (Map.Entry<String, List<String>> field : http.getHeaderFields().entrySet()) {
            // header names are case-insensitive
            if (!"Set-Cookie".equalsIgnoreCase(field.getKey()))
                continue;
            for (String header : field.getValue()) {
                String pair = header.split(";")[0];
                int eq = pair.indexOf("=");
                if (eq > 0)
                    cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }
}
