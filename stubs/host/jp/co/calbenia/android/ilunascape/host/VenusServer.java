// The project's own stand-in for the endpoint ("venus") server the app fetches its settings JSON
// from, written from its client (VenusManager): on loopback, at the app's venus_endpoint_url setting.
package jp.co.calbenia.android.ilunascape.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers a GET on the path of the endpoint URL with the settings JSON it is given, and keeps the
 * query of each request (the app's version, GUID and session id).
 */
public final class VenusServer implements Closeable {
  public final List<String> queries = new CopyOnWriteArrayList<>();
  private final HttpServer server;
  private final String json;

  public VenusServer(String endpointUrl, String json) throws IOException {
    URI uri = URI.create(endpointUrl);
    this.json = json;
    server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
    server.createContext(uri.getPath(), this::handle);
    server.start();
  }

  private void handle(HttpExchange exchange) throws IOException {
    queries.add(exchange.getRequestURI().getRawQuery());
    System.out.println("venus server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
