// The project's own stand-in for the agency server, written from its client (AgencyAsyncTask):
// on loopback, at the address of the app's server_url setting.
package jp.co.calbenia.android.ilunascape.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks the ids that AgencyAsyncTask posts (form fields ids = 4-character agency id, one
 * separator, shop id; project_id = 1 or 2) against the agency ids it is given, and answers in the
 * XML the client reads: code 0 registered (with agencyId), 2 unknown agency id, 4 this address has
 * already registered an id, 3 a request it cannot read. Registrations are kept by client address.
 */
public class AgencyServer {
  private final Set<String> known = ConcurrentHashMap.newKeySet();
  /** client address -> "agency shop project" registered from it */
  public final Map<String, String> registered = new ConcurrentHashMap<>();
  private final HttpServer server;

  /** Listens at the host, port and path of url (the app's server_url) and knows agencyIds. */
  public AgencyServer(String url, String... agencyIds) throws IOException {
    URI uri = URI.create(url);
    for (String id : agencyIds) known.add(id);
    server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
    server.createContext(uri.getPath(), this::check);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private void check(HttpExchange ex) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    String ids = form.get("ids");
    String project = form.get("project_id");
    String address = ex.getRemoteAddress().getAddress().getHostAddress();
    String code;
    String message;
    String agencyId = null;
    if (!"POST".equals(ex.getRequestMethod()) || ids == null || ids.length() < 5
        || !("1".equals(project) || "2".equals(project))) {
      code = "3";
      message = "bad request";
    } else if (!known.contains(ids.substring(0, 4))) {
      code = "2";
      message = "unknown agency id";
    } else if (registered.putIfAbsent(address, ids.substring(0, 4) + " " + ids.substring(5) + " " + project) != null) {
      code = "4";
      message = "this address has registered an id";
    } else {
      code = "0";
      message = "registered";
      agencyId = ids.substring(0, 4);
    }
    System.out.println("agency server: ids=" + ids + " project_id=" + project + " -> " + code);
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><code>" + code + "</code><message>"
        + message + "</message>" + (agencyId != null ? "<agencyId>" + agencyId + "</agencyId>" : "") + "</result>";
    byte[] body = xml.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    ex.sendResponseHeaders(200, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
