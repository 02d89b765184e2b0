// The project's own stand-in for android-weave-client's UserWeave, written from its callers
// (OBHelper, OnlineBookmark): a Firefox Sync 1.1 account on its server, reached with HTTP Basic
// auth (the user API's node lookup for the storage cluster, then the storage API).
package org.emergent.android.weave.client;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.spec.SecretKeySpec;

public class UserWeave {
    private final DefaultHttpClient client = new DefaultHttpClient();
    private final String server;
    private final String legalUsername;
    private final String authorization;
    private URI clusterUri;

    UserWeave(URI server, String username, String password) {
        String s = server.toString();
        this.server = s.endsWith("/") ? s : s + "/";
        this.legalUsername = legal(username);
        this.authorization = "Basic " + java.util.Base64.getEncoder().encodeToString(
                (legalUsername + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The name the servers know the account by: the name itself, or for one with other characters
     * than [A-Za-z0-9._-] (an e-mail address) the lower-case Base32 of the SHA-1 of it in lower case.
     */
    private static String legal(String username) {
        if (username.matches("[A-Za-z0-9._-]+")) {
            return username;
        }
        try {
            return Base32.encodeLower(MessageDigest.getInstance("SHA-1")
                    .digest(username.toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getLegalUsername() {
        return legalUsername;
    }

    /** The storage cluster, asked of the server once (user/1.0/USER/node/weave); ends with "/". */
    public URI getClusterUri() throws WeaveException, IOException {
        if (clusterUri == null) {
            String node = get(URI.create(server + "user/1.0/" + legalUsername + "/node/weave")).trim();
            if (node.isEmpty() || node.equals("null")) {
                node = server;
            }
            clusterUri = URI.create(node.endsWith("/") ? node : node + "/");
        }
        return clusterUri;
    }

    public void setClusterUri(URI clusterUri) {
        this.clusterUri = clusterUri;
    }

    /** The objects of a collection query (with full=1, whole objects). */
    public QueryResult<List<WeaveBasicObject>> getWboCollection(URI uri) throws WeaveException, IOException, JSONException {
        JSONArray array = new JSONArray(get(uri));
        List<WeaveBasicObject> list = new ArrayList<WeaveBasicObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new WeaveBasicObject(uri, array.getJSONObject(i)));
        }
        return new QueryResult<List<WeaveBasicObject>>(list);
    }

    /**
     * The account's bulk keys (storage/crypto/keys, "default"), opened with the keys derived from
     * the sync key, as two Base64 strings: cipher key, HMAC key.
     */
    public String[] getKeysAsStringsFromServer(byte[] syncKey)
            throws WeaveException, IOException, JSONException, GeneralSecurityException {
        URI uri = URI.create(getClusterUri() + "1.1/" + legalUsername + "/storage/crypto/keys");
        JSONObject keys = new WeaveBasicObject(uri, new JSONObject(get(uri)))
                .myGetEncryptedPayload(this, WeaveCryptoUtil.deriveKeys(syncKey, legalUsername));
        JSONArray pair = keys.getJSONArray("default");
        return new String[] {pair.getString(0), pair.getString(1)};
    }

    /** The bulk keys from the two Base64 strings of getKeysAsStringsFromServer (null stays null). */
    public BulkKeyCouplet getKeysFromString(String cipherKey, String hmacKey) {
        return new BulkKeyCouplet(cipherKey == null ? null : new SecretKeySpec(Base64.decode(cipherKey), "AES"),
                hmacKey == null ? null : new SecretKeySpec(Base64.decode(hmacKey), "HmacSHA256"));
    }

    /** A GET with the account's credentials; any answer but 200 fails with its status line. */
    private String get(URI uri) throws WeaveException, IOException {
        HttpGet get = new HttpGet(uri);
        get.addHeader("Authorization", authorization);
        HttpResponse response = client.execute(get);
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new WeaveException(response.getStatusLine().toString());
        }
        return body;
    }
}
