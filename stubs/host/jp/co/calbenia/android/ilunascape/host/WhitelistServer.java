package jp.co.calbenia.android.ilunascape.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The project's own stand-in for the whitelist ("seal domain") server, written from what
 * GetWhitelistThread and GetWhitelistTask fetch and parse. It keeps dated lists of domains and
 * serves, under the base URL given (the app's string sealdomain_host, on loopback):
 *   master/manifest.txt            "created=yyyy/MM/dd", the date of the newest list
 *   master/sealdomains_master.txt  the newest list, one domain a line
 *   daily/sealdomains_NN.txt       "+ domain" / "- domain" lines taking the list of NN days before
 *                                  the newest one to the newest (404 if it keeps no list of that day)
 */
public final class WhitelistServer implements Closeable {
  private static final Pattern DAILY = Pattern.compile("daily/sealdomains_(\\d{2,})\\.txt");

  /** The paths asked for, relative to the base URL, in order. */
  public final List<String> requests = new CopyOnWriteArrayList<>();
  private final TreeMap<LocalDate, TreeSet<String>> lists = new TreeMap<>();
  private final HttpServer server;
  private final String base;

  /** Listens on the host and port of baseUrl (which must end with "/"). */
  public WhitelistServer(String baseUrl) throws IOException {
    URI uri = URI.create(baseUrl);
    base = uri.getPath();
    server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
    server.createContext(base, this::handle);
    server.start();
  }

  /** Keeps the list of a day (the newest day is what the manifest announces). */
  public synchronized void publish(LocalDate created, Collection<String> domains) {
    lists.put(created, new TreeSet<>(domains));
  }

  public synchronized LocalDate newest() {
    return lists.isEmpty() ? null : lists.lastKey();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(base.length());
    requests.add(path);
    String body = answer(path);
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private synchronized String answer(String path) {
    if (lists.isEmpty()) return null;
    LocalDate newest = lists.lastKey();
    StringBuilder text = new StringBuilder();
    if (path.equals("master/manifest.txt")) {
      return "created=" + newest.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + "\n";
    }
    if (path.equals("master/sealdomains_master.txt")) {
      for (String domain : lists.get(newest)) text.append(domain).append('\n');
      return text.toString();
    }
    Matcher m = DAILY.matcher(path);
    if (!m.matches()) return null;
    TreeSet<String> older = lists.get(newest.minusDays(Integer.parseInt(m.group(1))));
    if (older == null) return null;
    for (String domain : lists.get(newest)) if (!older.contains(domain)) text.append("+ ").append(domain).append('\n');
    for (String domain : older) if (!lists.get(newest).contains(domain)) text.append("- ").append(domain).append('\n');
    return text.toString();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
