/*
 * run splits off the first word to pick the step and passes on the rest. charset reads a local
 * path twice: first as a file stream, then over HTTP from a loopback server made by DownloadSteps,
 * which the finally block always stops. adblock takes the rule file, then reads its arguments in
 * threes and drops any incomplete group at the end.
 */
package jp.co.calbenia.android.ilunascape.host;

import com.bridetro.adblock.BlockerResult;
import com.bridetro.adblock.Engine;
import com.reactnativecommunity.webview.calbenia.HtmlExtractor;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The start's library steps, playing the outside callers of public library calls:
 *   library charset FILE|URL                  HtmlExtractor.readCharset of the file's stream, then
 *                                             findHtmlCharsetFromResponse of the okhttp response to
 *                                             the file served on loopback; or of a given http URL
 *   library adblock RULES URL TYPE SOURCE ... an Engine from the rule file's text matches each URL
 *                                             (resource TYPE, SOURCE page); the request is third-party
 *                                             when neither host is the other or under it
 *   library static CLASS.method [JSON args]   calls a public static method; prints what it returns
 */
public final class LibrarySteps {
  private LibrarySteps() {}

  static void run(String arg) throws Exception {
    String[] w = arg.split("\\s+", 2);
    String rest = w.length > 1 ? w[1].trim() : "";
    switch (w[0]) {
      case "charset":
        charset(rest);
        break;
      case "adblock":
        adblock(rest.split("\\s+"));
        break;
      case "static":
        invoke(rest);
        break;
      default:
        throw new IllegalArgumentException("unknown library step: " + arg);
    }
  }

  private static void charset(String where) throws Exception {
    if (where.startsWith("http:") || where.startsWith("https:")) {
      System.out.println("charset of " + where + ": " + fetch(where));
      return;
    }
    try (FileInputStream in = new FileInputStream(where)) {
      System.out.println("charset of " + where + " (stream): " + HtmlExtractor.Companion.readCharset(in));
    }
    HttpServer server = DownloadSteps.serve(new File(where));
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + Paths.get(where).getFileName();
      System.out.println("charset of " + url + " (okhttp response): " + fetch(url));
    } finally {
      server.stop(0);
    }
  }

  private static String fetch(String url) throws Exception {
    try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
      return HtmlExtractor.Companion.findHtmlCharsetFromResponse(response);
    }
  }

  private static void adblock(String[] a) throws Exception {
    Engine engine = new Engine(new String(Files.readAllBytes(Paths.get(a[0])), "UTF-8"));
    for (int i = 1; i + 2 < a.length; i += 3) {
      String host = URI.create(a[i]).getHost(), source = URI.create(a[i + 2]).getHost();
      boolean thirdParty = !(host.equals(source) || host.endsWith("." + source) || source.endsWith("." + host));
      BlockerResult r = engine.match(a[i], a[i + 1], a[i + 2], thirdParty, source);
      System.out.println("adblock " + a[i] + " (" + a[i + 1] + ", from " + source + (thirdParty ? ", third-party" : "")
          + "): matched " + r.matched + ", exception " + r.exception + ", important " + r.important + ", redirect " + r.redirect);
    }
  }

  private static void invoke(String spec) throws Exception {
    String[] c = spec.split("\\s+", 2);
    int dot = c[0].lastIndexOf('.');
    JSONArray args = new JSONArray("[" + (c.length > 1 ? c[1] : "") + "]");
    for (Method m : Class.forName(c[0].substring(0, dot)).getMethods()) {
      if (!m.getName().equals(c[0].substring(dot + 1)) || !Modifier.isStatic(m.getModifiers())
          || m.getParameterCount() != args.length()) continue;
      Object[] values = new Object[args.length()];
      for (int i = 0; i < values.length; i++) values[i] = JsSide.fromJson(args.get(i), m.getParameterTypes()[i]);
      Object result = m.invoke(null, values);
      System.out.println(c[0] + " -> " + (result instanceof String ? JSONObject.quote((String) result).replace("\\/", "/") : result));
      return;
    }
    throw new NoSuchMethodException(c[0] + " with " + args.length() + " arguments");
  }
}
