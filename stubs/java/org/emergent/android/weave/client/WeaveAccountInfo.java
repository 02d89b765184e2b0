// The project's own stand-in for android-weave-client's WeaveAccountInfo, written from its callers
// (OBHelper, OnlineBookmark): the account held in the token OnlineBookmark writes
// ({"secret","password","username","server"}).
package org.emergent.android.weave.client;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

public class WeaveAccountInfo {
    private final URI server;
    private final String username;
    private final String password;
    private final String secret;

    private WeaveAccountInfo(URI server, String username, String password, String secret) {
        this.server = server;
        this.username = username;
        this.password = password;
        this.secret = secret;
    }

    public static WeaveAccountInfo createWeaveAccountInfo(String jsonToken) {
        try {
            JSONObject o = new JSONObject(jsonToken);
            return new WeaveAccountInfo(URI.create(o.getString("server")), o.getString("username"),
                    o.getString("password"), o.getString("secret"));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not an account token: " + e.getMessage(), e);
        }
    }

    public URI getServer() {
        return server;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /** The sync key as the user typed it (friendly Base32, see Base32.decodeModified). */
    public String getSecretAsString() {
        return secret;
    }
}
