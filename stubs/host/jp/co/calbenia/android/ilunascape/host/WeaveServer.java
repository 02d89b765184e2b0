// The project's own stand-in for a Firefox Sync 1.1 ("Weave") server, written from its clients
// (UserWeave, OBHelper): on loopback, at the address of the app's weave_server setting.
package jp.co.calbenia.android.ilunascape.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps accounts (name, password) and their records (WBOs: id, modified, sortindex, payload) per
 * collection, stored as the clients send them (encrypted; the server holds no keys). Answers:
 *   GET  user/1.0/USER/node/weave            the storage cluster (this server), 404 for no account
 *   GET  1.1/USER/storage/COLL[?full=1&sort=index]   ids, or whole records (highest sortindex first)
 *   GET  1.1/USER/storage/COLL/ID            one record, 404 if absent
 *   PUT|POST 1.1/USER/storage/COLL           a JSON array of records, each stored by its id
 *   DELETE 1.1/USER/storage/COLL?ids=A,B     those records (without ids: the collection)
 *   GET  1.1/USER/info/...                   the collections' last modified times
 * Storage calls need the account's HTTP Basic credentials (else 401 with a Basic challenge).
 */
public class WeaveServer {
  private final Map<String, String> passwords = new ConcurrentHashMap<>();
  /** user -> collection -> id -> record */
  private final Map<String, Map<String, Map<String, JSONObject>>> storage = new ConcurrentHashMap<>();
  private final HttpServer server;
  private final String base;

  /** Listens at the host and port of url (the app's weave_server). */
  public WeaveServer(String url) throws IOException {
    URI uri = URI.create(url);
    base = "http://" + uri.getHost() + ":" + uri.getPort() + "/";
    server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public void addAccount(String user, String password) {
    passwords.put(user, password);
    storage.put(user, new ConcurrentHashMap<>());
  }

  /** Stores a record as a client's upload does; returns the time it got. */
  public double store(String user, String collection, JSONObject record) throws JSONException {
    double now = Math.round(System.currentTimeMillis() / 10.0) / 100.0;
    JSONObject wbo = new JSONObject().put("id", record.getString("id")).put("modified", now)
        .put("payload", record.getString("payload"));
    if (record.has("sortindex")) wbo.put("sortindex", record.getInt("sortindex"));
    storage.get(user).computeIfAbsent(collection, c -> new ConcurrentHashMap<>()).put(wbo.getString("id"), wbo);
    return now;
  }

  public JSONObject record(String user, String collection, String id) {
    return storage.get(user).getOrDefault(collection, Map.of()).get(id);
  }

  public java.util.Set<String> ids(String user, String collection) {
    return storage.get(user).getOrDefault(collection, Map.of()).keySet();
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String[] p = ex.getRequestURI().getPath().substring(1).split("/");
      String q = ex.getRequestURI().getRawQuery() == null ? "" : "&" + ex.getRequestURI().getRawQuery() + "&";
      String method = ex.getRequestMethod();
      System.out.println("weave server: " + method + " " + ex.getRequestURI());
      if (p.length == 5 && p[0].equals("user") && p[3].equals("node") && p[4].equals("weave") && method.equals("GET")) {
        send(ex, passwords.containsKey(p[2]) ? 200 : 404, passwords.containsKey(p[2]) ? base : "");
        return;
      }
      if (p.length < 3 || !p[0].equals("1.1")) {
        send(ex, 404, "");
        return;
      }
      String user = p[1];
      if (!authorized(ex, user)) {
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Sync\"");
        send(ex, 401, "");
        return;
      }
      Map<String, Map<String, JSONObject>> colls = storage.get(user);
      // Any path under info gets the last-modified times of the collections, whatever follows
      // info. A Sync 1.1 server answers info/collection_counts, info/collection_usage and
      // info/quota with counts, usage and quota instead.
      if (p[2].equals("info") && method.equals("GET")) {
        JSONObject times = new JSONObject();
        for (Map.Entry<String, Map<String, JSONObject>> c : colls.entrySet()) {
          double last = 0;
          for (JSONObject wbo : c.getValue().values()) last = Math.max(last, wbo.getDouble("modified"));
          times.put(c.getKey(), last);
        }
        send(ex, 200, times.toString());
        return;
      }
      if (!p[2].equals("storage") || p.length < 4) {
        send(ex, 404, "");
        return;
      }
      String coll = p[3];
      Map<String, JSONObject> records = colls.computeIfAbsent(coll, c -> new ConcurrentHashMap<>());
      if (p.length == 5 && method.equals("GET")) {
        JSONObject wbo = records.get(p[4]);
        send(ex, wbo == null ? 404 : 200, wbo == null ? "\"record not found\"" : wbo.toString());
      } else if (p.length == 4 && method.equals("GET")) {
        List<JSONObject> list = new ArrayList<>(records.values());
        // Only sort=index and full=1 are honoured. The newer, older, limit, offset and ids filters
        // and the oldest and newest sorts of Sync 1.1 are ignored, so every record of the
        // collection is returned.
        if (q.contains("&sort=index&")) list.sort((a, b) -> b.optInt("sortindex") - a.optInt("sortindex"));
        JSONArray out = new JSONArray();
        for (JSONObject wbo : list) out.put(q.contains("&full=1&") ? wbo : wbo.getString("id"));
        send(ex, 200, out.toString());
      } else if (p.length == 4 && (method.equals("PUT") || method.equals("POST"))) {
        JSONArray in = new JSONArray(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONArray success = new JSONArray();
        double modified = 0;
        for (int i = 0; i < in.length(); i++) {
          modified = store(user, coll, in.getJSONObject(i));
          success.put(in.getJSONObject(i).getString("id"));
        }
        send(ex, 200, new JSONObject().put("modified", modified).put("success", success)
            .put("failed", new JSONObject()).toString());
      } else if (p.length == 4 && method.equals("DELETE")) {
        int at = q.indexOf("&ids=");
        if (at < 0) {
          records.clear();
        } else {
          records.keySet().removeAll(Arrays.asList(q.substring(at + 5, q.indexOf('&', at + 1)).split(",")));
        }
        send(ex, 200, String.valueOf(Math.round(System.currentTimeMillis() / 10.0) / 100.0));
      } else {
        send(ex, 404, "");
      }
    } catch (JSONException | RuntimeException e) {
      send(ex, 400, "\"" + e.getMessage() + "\"");
    }
  }

  private boolean authorized(HttpExchange ex, String user) {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (auth == null || !auth.startsWith("Basic ") || !passwords.containsKey(user)) return false;
    String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
    return pair.equals(user + ":" + passwords.get(user));
  }

  /**
   * Responses carry no X-Weave-Timestamp header. A Sync 1.1 server sends that header with every
   * response.
   */
  private static void send(HttpExchange ex, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
