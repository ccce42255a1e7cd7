/*
 * Sends HTTP requests through a reusable object that keeps cookies between calls. send stores the
 * URI, and open creates the connection, works out the protocol and host, and passes the connection
 * to the cookie object. send then sets the headers, writes a form-encoded body for POST, reads the
 * response and hands the headers back to the cookie object. It returns the response stream, or
 * null on any failure. Callers usually turn the stream into text with inputStreamToStr. The
 * connection, host and protocol are fields that each call overwrites, so one instance handles one
 * request at a time.
 */
package id.ac.garviria.m_repositorynuri.library;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpConnection {

    /**
     * Shared instance returned by getInstance, so every caller of it shares the same cookie store.
     */
    private static final HttpConnection _instance = new HttpConnection();
    private CookieManagerE cookie;
    private HttpURLConnection http;
    private String uri;
    private URL url;
    private String USER_AGENT = "Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0";
    private String protocol, host;

    public HttpConnection(String uri) {
        setUri(uri);
        cookie = new CookieManagerE();


    }

    public HttpConnection() {
        this("");
    }

    public HttpURLConnection getHttp() {
        return http;
    }

    public CookieManagerE getCookie() {
        return cookie;
    }

    /**
     * Returns false instead of throwing when the URI is malformed or shorter than five characters,
     * since substring(0, 5) then fails inside the try.
     */
    public boolean open() {
        boolean isOpen = false;
        try {
            url = new URL(getUri());
            if (getUri().toLowerCase().substring(0, 5).equals("https")) {
                http = (HttpsURLConnection) url.openConnection();
                protocol = "https";
                host = getUri().substring(8);
            } else {
                http = (HttpURLConnection) url.openConnection();
                protocol = "http";
                host = getUri().substring(7);
            }
            // Called before any header is set and before the connection is made.
            cookie.setCookies(http);
            if (host.indexOf("/") > 0) {
                host = host.substring(0, host.indexOf("/"));
            }
            isOpen = true;

        } catch (Exception e) {
        }
        return isOpen;
    }

    public void close() {
        http.disconnect();
    }

    /**
     * Returns null when open fails or when any exception occurs, including an HTTP error status,
     * so callers must check for null before reading.
     */
    public InputStream send(String uri, String method, ContentValues param) {
        this.uri = uri;
        Log.d("INFOREPO", "mulai " + uri);
        if (open()) {
            Log.d("INFOREPO", "open");
            try {
                method = method.toUpperCase();
                http.setUseCaches(false);
                http.setRequestMethod(method);
                http.setRequestProperty("Host", host);
                http.setRequestProperty("Referer", getUri());
                http.setRequestProperty("Accept",
                        "text/html,application/xhtml+xml,application/xml,gzip,deflate;q=0.9,*/*;q=0.8\"");
                http.setRequestProperty("Connection", "keep-alive");
                http.setRequestProperty("User-Agent", getUSER_AGENT());

                http.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                http.setConnectTimeout(100000);
                http.setReadTimeout(100000);
                if (method.equals("POST")) {
                    // Content-Length is counted in UTF-8 bytes because the body is written as
                    // UTF-8 below; using the character count would be wrong for non-ASCII values.
                    String hasil = assembParam(param);
                    http.setRequestProperty("Content-Length",
                            Integer.toString(hasil.getBytes("UTF-8").length));
                    Log.d("INFOREPOHTTP", "HttpConnection.send : POST = " + hasil);
                    if (protocol.equals("https")) {
                        ((HttpsURLConnection) http)
                                .setSSLSocketFactory(
                                        (SSLSocketFactory) SSLSocketFactory
                                                .getDefault());
                        http.setDoOutput(true);
                        // The https branch connects explicitly after setting the socket factory;
                        // the http branch leaves getOutputStream to open the connection.
                        http.connect();
                    } else {
                        http.setDoOutput(true);
                        http.setDoInput(true);
                    }
                    DataOutputStream ot = new DataOutputStream(http.getOutputStream());
                    ot.write(hasil.getBytes("UTF-8"));
                    ot.flush();
                    ot.close();
                }
                Log.d("INFOREPO", "HttpConnection.send : = " + uri + " : " + method);
                // Reading the status code completes the request before the stream is taken. For
                // statuses of 400 and above getInputStream throws, and the catch returns null.
                http.getResponseCode();

                InputStream input = http.getInputStream();

                // Runs after the response headers are available, so cookies set by this response
                // are applied to the next open.
                cookie.storeCookies(http);
                return input;
            } catch (IOException io) {
                Log.d("INFOREPO", "httpconnection.send ioe : " + io.getMessage() + " : cause = " + io.getCause());
            } catch (Exception e) {
                Log.d("INFOREPO", "httpconnection.send : " + e.getMessage() + " : cause = " + e.getCause());
            }
        }
        return null;
    }

    public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager conMgr = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        // True only when there is an active network that reports itself as connected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Needs an earlier send, since it reads that response's headers. It logs the Location header
     * and every header field, and always returns an empty ContentValues.
     */
    public ContentValues getHeader() {
        ContentValues con = new ContentValues();
        http.setInstanceFollowRedirects(false);
        String location = http.getHeaderField("Location");
        Log.d("INFOREPO", "redirect : " + location);
        Map<String, List<String>> map = http.getHeaderFields();
        Iterator<String> di = map.keySet().iterator();
        while (di.hasNext()) {
            String key = di.next();
            Log.d("INFOREPO", "getheader : " + key + " : " + map.get(key).toString());
        }
        return con;
    }

    public String inputStreamToStr(InputStream is) {
        return inputStreamToStr(is, false);
    }

    /**
     * readLine drops line breaks, so the lines are joined with nothing between them. The 10 ms
     * pause per line adds at least one second for 100 lines. On any failure the stream is closed
     * and "" is returned.
     */
    public String inputStreamToStr(InputStream is, boolean isZipFile) {
        String line;
        StringBuffer response = new StringBuffer();
        try {
            BufferedReader rd;
            if (isZipFile) {
                rd = new BufferedReader(new InputStreamReader(new GZIPInputStream(is)));
            } else {
                rd = new BufferedReader(new InputStreamReader(is));
            }
            while ((line = rd.readLine()) != null) {
                Thread.sleep(10);
                response.append(line);
            }
            rd.close();

            return response.toString();
        } catch (Exception e) {
            Log.d("INFOREPO", "inputStreamToStr : " + e.getMessage() + " : " + e.getCause());
            try {
                is.close();
            } catch (Exception ignored) {
            }
            return "";
        }


    }

    /**
     * Example: {a=1, b=x&y} gives "a=1&b=x%26y", in the map's key order. Keys and values are
     * URL-encoded as UTF-8. A null or empty map gives "".
     */
    public String assembParam(ContentValues map) throws UnsupportedEncodingException {
        String result = "";

        if (map != null) {
            for (String key : map.keySet()) {
                String val = map.getAsString(key);
                // result is the same "" literal only before the first pair is added, so the "&"
                // separator starts with the second pair. A null value becomes the text "null"
                // through String.valueOf.
                result += (result == "" ? "" : "&") + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(String.valueOf(val), "UTF-8");
            }
        }

        return result;
    }


    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }


    public String getUSER_AGENT() {
        return USER_AGENT;
    }

    public void setUSER_AGENT(String USER_AGENT) {
        this.USER_AGENT = USER_AGENT;
    }

    /**
     * Returns the one instance created when the class loads; newInstance instead gives a fresh
     * object with its own cookie store.
     */
    public static HttpConnection getInstance() {
        return _instance;
    }

    public static HttpConnection newInstance() {
        return new HttpConnection();
    }

    /**
     * Fetches the image with a GET through send and returns null if the fetch or the decoding
     * fails.
     */
    public Bitmap getPicture(String url) {
        Bitmap bitmap = null;
        try {
            InputStream input = send(url, "GET", null);
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (Exception e) {
        }
        return bitmap;
    }
}
