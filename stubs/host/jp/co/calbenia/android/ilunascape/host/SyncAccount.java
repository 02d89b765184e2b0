// A Firefox Sync account's other device (in Sync's terms, a desktop Firefox that set the account
// up): signs the account up on the WeaveServer and puts its records there encrypted as Sync 1.1
// does, written apart from the app's client so that each checks the other.
package jp.co.calbenia.android.ilunascape.host;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The sync key (26 Base32 characters; the friendly form writes 8 for L, 9 for O, with dashes)
 * gives, with info = "Sync-AES_256_CBC-HMAC256" + user, the key bundle
 * enc = HMAC-SHA256(key, info 0x01), hmac = HMAC-SHA256(key, enc info 0x02), which encrypts
 * storage/crypto/keys: {"default": [bulk AES key, bulk HMAC key]} (Base64, random). Records are
 * {"ciphertext","IV","hmac"}: AES-256-CBC, hmac = hex HMAC-SHA256 of the Base64 ciphertext.
 */
public class SyncAccount {
  private static final SecureRandom RANDOM = new SecureRandom();
  public final WeaveServer server;
  public final String user;
  private final byte[] bulkKey = new byte[32];
  private final byte[] bulkHmac = new byte[32];

  public SyncAccount(WeaveServer server, String user, String password, String syncKey) throws Exception {
    this.server = server;
    this.user = user;
    server.addAccount(user, password);
    byte[] key = new Base32().decode(syncKey.replace("-", "").toUpperCase().replace('8', 'L').replace('9', 'O'));
    byte[] info = ("Sync-AES_256_CBC-HMAC256" + user).getBytes(StandardCharsets.UTF_8);
    byte[] enc = hmac(key, info, new byte[] {1});
    byte[] mac = hmac(key, enc, info, new byte[] {2});
    RANDOM.nextBytes(bulkKey);
    RANDOM.nextBytes(bulkHmac);
    JSONObject keys = new JSONObject().put("id", "keys").put("collection", "crypto").put("collections", new JSONObject())
        .put("default", new JSONArray().put(b64(bulkKey)).put(b64(bulkHmac)));
    // Only the crypto/keys record is stored here. A desktop Firefox setting up a Sync 1.1 account
    // also uploads a meta/global record, with the storage version and sync IDs that clients check
    // first, and this code never writes one.
    server.store(user, "crypto", record("keys", keys, enc, mac, 0));
  }

  /** A bookmark record (cleartext with its "id") put on the server, as the other device syncs it. */
  public void put(JSONObject cleartext, int sortindex) throws Exception {
    server.store(user, "bookmarks", record(cleartext.getString("id"), cleartext, bulkKey, bulkHmac, sortindex));
  }

  /** The cleartext of a bookmark record on the server, null when there is none. */
  public JSONObject get(String id) throws Exception {
    JSONObject wbo = server.record(user, "bookmarks", id);
    if (wbo == null) return null;
    // The payload's hmac is never checked before decrypting. Sync 1.1 clients verify the
    // HMAC-SHA256 of the ciphertext against the hmac field and refuse the record when they differ.
    JSONObject payload = new JSONObject(wbo.getString("payload"));
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bulkKey, "AES"),
        new IvParameterSpec(Base64.getDecoder().decode(payload.getString("IV"))));
    return new JSONObject(new String(c.doFinal(Base64.getDecoder().decode(payload.getString("ciphertext"))), StandardCharsets.UTF_8));
  }

  /** A few bookmarks in the menu root, one in a folder, as Firefox keeps them. */
  public void putSampleBookmarks() throws Exception {
    put(folder("menu", "places", "Bookmarks Menu", "reading", "example"), 1000000);
    put(folder("reading", "menu", "Reading", "wiki"), 1000000);
    put(bookmark("example", "menu", "Example", "http://example.com/"), 1);
    put(bookmark("wiki", "reading", "Wikipedia", "https://www.wikipedia.org/"), 1);
  }

  /** The bookmarks given as TITLE URL pairs, in the menu root. */
  public void putBookmarks(String... titleUrl) throws Exception {
    String[] ids = new String[titleUrl.length / 2];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = "bookmark" + i;
      put(bookmark(ids[i], "menu", titleUrl[2 * i], titleUrl[2 * i + 1]), ids.length - i);
    }
    put(folder("menu", "places", "Bookmarks Menu", ids), 1000000);
  }

  private static JSONObject folder(String id, String parent, String title, String... children) throws Exception {
    return new JSONObject().put("id", id).put("type", "folder").put("parentid", parent).put("title", title)
        .put("children", new JSONArray(children));
  }

  private static JSONObject bookmark(String id, String parent, String title, String uri) throws Exception {
    return new JSONObject().put("id", id).put("type", "bookmark").put("parentid", parent).put("title", title)
        .put("bmkUri", uri).put("tags", new JSONArray());
  }

  private static JSONObject record(String id, JSONObject cleartext, byte[] key, byte[] hmacKey, int sortindex) throws Exception {
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    String ciphertext = b64(c.doFinal(cleartext.toString().getBytes(StandardCharsets.UTF_8)));
    StringBuilder hex = new StringBuilder();
    for (byte b : hmac(hmacKey, ciphertext.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
    JSONObject payload = new JSONObject().put("ciphertext", ciphertext).put("IV", b64(c.getIV())).put("hmac", hex.toString());
    JSONObject wbo = new JSONObject().put("id", id).put("payload", payload.toString());
    return sortindex > 0 ? wbo.put("sortindex", sortindex) : wbo;
  }

  private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    for (byte[] part : parts) mac.update(part);
    return mac.doFinal();
  }

  private static String b64(byte[] b) {
    return Base64.getEncoder().encodeToString(b);
  }
}
