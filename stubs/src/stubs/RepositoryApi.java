/*
 * Stand-in for the repository's web API (the app's hosts library.example and repository.example),
 * which can't be had here. It serves the calls the app makes from the data in
 * stubs/repository.json and the files in stubs/files, computing every count and filter from them.
 * The app reaches it through the JVM proxy setting (http.proxyHost/http.proxyPort), so requests
 * arrive with the whole URL and both hosts get the same answers. Like a PHP server it hands a new
 * session cookie to a request that brings none.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RepositoryApi {
    private final HttpServer server;
    private final Path dir;
    private final JSONObject data;
    private final AtomicInteger sessions = new AtomicInteger();

    /** Listens on 127.0.0.1 at port (0: any free one), serving the data found in dir. */
    public RepositoryApi(String dir, int port) throws Exception {
        this.dir = Paths.get(dir);
        data = new JSONObject(new String(Files.readAllBytes(this.dir.resolve("repository.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.contains("PHPSESSID="))
            ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=s" + sessions.incrementAndGet() + "; path=/");
        byte[] body;
        try {
            Object answer = answer(path, p);
            if (answer == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            body = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, path.startsWith("/index.php/unduh/") ? "application/octet-stream" : "application/json", body);
    }

    private Object answer(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/index.php/api/listcategory": return categories();
            case "/index.php/api/listdivisi": return divisions();
            case "/index.php/api/listsubject": return subjects();
            case "/index.php/api/listkontributor":
                return p.containsKey("limitn") ? page(search(contributors(), "fullname", p.get("sSearch")), p) : contributors();
            case "/index.php/api/listauthors": return page(search(authors(), "nama", p.get("sSearch")), p);
            case "/index.php/api/listperiode": return periods();
            case "/index.php/api/rekap": return new JSONObject().put("cache.subject", cacheSubjects())
                    .put("cache.contributor", contributors()).put("cache.itemyear", periods());
            case "/index.php/api/listitem": return page(listItems(p), p);
            case "/index.php/api/listfiles": return files(p.get("tb_items_id"));
        }
        if (path.startsWith("/index.php/unduh/item/"))
            return download(path.substring("/index.php/unduh/item/".length()));
        return null;
    }

    /** A URL-encoded form, as a browser sends it. */
    private static Map<String, String> form(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private List<JSONObject> all(String name) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray arr = data.getJSONArray(name);
        for (int i = 0; i < arr.length(); i++)
            list.add(arr.getJSONObject(i));
        return list;
    }

    private JSONObject byId(String name, int id) throws JSONException {
        for (JSONObject o : all(name))
            if (o.getInt("id") == id)
                return o;
        return new JSONObject();
    }

    private int count(String field, int id) throws JSONException {
        int n = 0;
        for (JSONObject item : all("items"))
            if (item.getInt(field) == id)
                n++;
        return n;
    }

    private JSONArray categories() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : all("categories")) {
            int sub = 0;
            for (JSONObject other : all("categories"))
                if (other.getInt("parent_id") == c.getInt("id"))
                    sub++;
            out.put(new JSONObject(c.toString()).put("jmlitem", count("tb_category_id", c.getInt("id"))).put("jmlsub", sub));
        }
        return out;
    }

    private JSONArray divisions() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject d : all("divisions"))
            out.put(new JSONObject(d.toString()).put("jmlchild", count("tb_division_id", d.getInt("id"))));
        return out;
    }

    private JSONArray subjects() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : all("subjects")) {
            JSONObject div = byId("divisions", s.getInt("tb_division_id"));
            out.put(new JSONObject(s.toString()).put("division", div.optString("division"))
                    .put("div_pid", div.optInt("parent_id")).put("jml_repo", count("tb_subject_id", s.getInt("id"))));
        }
        return out;
    }

    private JSONArray cacheSubjects() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : all("subjects"))
            out.put(new JSONObject().put("id", s.getInt("id")).put("subject", s.getString("subject"))
                    .put("cnt_items", count("tb_subject_id", s.getInt("id"))));
        return out;
    }

    private JSONArray contributors() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : all("contributors"))
            out.put(new JSONObject().put("id", c.getInt("id")).put("fullname", c.getString("fullname"))
                    .put("count_items", count("owner_tb_users_id", c.getInt("id"))));
        return out;
    }

    private JSONArray authors() throws JSONException {
        Map<String, Integer> counts = new TreeMap<>();
        for (JSONObject item : all("items"))
            counts.merge(item.getString("author"), 1, Integer::sum);
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> e : counts.entrySet())
            out.put(new JSONObject().put("nama", e.getKey()).put("jml", e.getValue()));
        return out;
    }

    /** Five-year periods, newest first, as "start-end". */
    private JSONArray periods() throws JSONException {
        TreeMap<Integer, Integer> counts = new TreeMap<>();
        for (JSONObject item : all("items"))
            counts.merge(item.getInt("nyear") / 5 * 5, 1, Integer::sum);
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, Integer> e : counts.descendingMap().entrySet())
            out.put(new JSONObject().put("periode", e.getKey() + "-" + (e.getKey() + 4)).put("jml", e.getValue()));
        return out;
    }

    private static JSONArray search(JSONArray rows, String field, String text) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++)
            if (text == null || rows.getJSONObject(i).getString(field).toLowerCase().contains(text.trim().toLowerCase()))
                out.put(rows.getJSONObject(i));
        return out;
    }

    /** limitn rows from offset limita; all of them without limitn. */
    private static JSONArray page(JSONArray rows, Map<String, String> p) throws JSONException {
        String limitn = p.get("limitn");
        if (limitn == null || limitn.isEmpty())
            return rows;
        int from = p.containsKey("limita") ? Integer.parseInt(p.get("limita")) : 0;
        JSONArray out = new JSONArray();
        for (int i = from; i < rows.length() && i < from + Integer.parseInt(limitn); i++)
            out.put(rows.get(i));
        return out;
    }

    private static boolean filtered(Map<String, String> p, String key) {
        String v = p.get(key);
        return v != null && !v.isEmpty() && !v.equals("0");
    }

    /** Newest dt_entry first, each with the names joined from its ids. */
    private JSONArray listItems(Map<String, String> p) throws JSONException {
        List<JSONObject> items = all("items");
        items.sort((a, b) -> b.optString("dt_entry").compareTo(a.optString("dt_entry")));
        String[][] byId = {{"id", "id"}, {"cid", "tb_category_id"}, {"did", "tb_division_id"},
                {"sid", "tb_subject_id"}, {"uid", "owner_tb_users_id"}};
        JSONArray out = new JSONArray();
        for (JSONObject item : items) {
            boolean keep = true;
            for (String[] f : byId)
                if (filtered(p, f[0]) && item.getInt(f[1]) != Integer.parseInt(p.get(f[0]).trim()))
                    keep = false;
            String title = (item.getString("title") + " " + item.getString("book_title")).toLowerCase();
            for (String word : p.getOrDefault("sSearch", "").toLowerCase().split(" "))
                if (!title.contains(word))
                    keep = false;
            if (filtered(p, "thn")) {
                String[] range = p.get("thn").split("-");
                keep &= item.getInt("nyear") >= Integer.parseInt(range[0].trim())
                        && item.getInt("nyear") <= Integer.parseInt(range[range.length - 1].trim());
            }
            // the app doubles quotes in the author as for SQL
            if (filtered(p, "authors"))
                keep &= item.getString("author").toLowerCase().contains(p.get("authors").replace("''", "'").toLowerCase());
            if (filtered(p, "idnot"))
                for (String id : p.get("idnot").split(","))
                    if (id.trim().equals(String.valueOf(item.getInt("id"))))
                        keep = false;
            if (keep)
                out.put(itemRow(item));
        }
        return out;
    }

    private JSONObject itemRow(JSONObject item) throws JSONException {
        JSONObject row = new JSONObject(data.getJSONObject("item_defaults").toString());
        for (Iterator<String> it = item.keys(); it.hasNext(); ) {
            String k = it.next();
            row.put(k, item.get(k));
        }
        JSONObject contributor = byId("contributors", item.getInt("owner_tb_users_id"));
        row.remove("files");
        return row.put("jmlfiles", item.getJSONArray("files").length())
                .put("category", byId("categories", item.getInt("tb_category_id")).optString("category"))
                .put("subject", byId("subjects", item.getInt("tb_subject_id")).optString("subject"))
                .put("subject_division", byId("divisions", item.getInt("tb_division_id")).optString("division"))
                .put("fullname", contributor.optString("fullname"))
                .put("degree_prefix", contributor.optString("degree_prefix"))
                .put("degree_postfix", contributor.optString("degree_postfix"));
    }

    private JSONArray files(String itemId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject item : all("items"))
            if (String.valueOf(item.getInt("id")).equals(itemId))
                out = item.getJSONArray("files");
        return out;
    }

    private byte[] download(String fileId) throws IOException, JSONException {
        for (JSONObject item : all("items"))
            for (int i = 0; i < item.getJSONArray("files").length(); i++) {
                JSONObject f = item.getJSONArray("files").getJSONObject(i);
                if (String.valueOf(f.getInt("id")).equals(fileId))
                    return Files.readAllBytes(dir.resolve("files").resolve(f.getString("filename")));
            }
        return null;
    }
}
