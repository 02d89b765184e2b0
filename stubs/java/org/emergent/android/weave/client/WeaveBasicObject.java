// The project's own stand-in for android-weave-client's WeaveBasicObject, written from its callers
// (OBHelper, OnlineBookmark): one Weave basic object (WBO) as the storage server sends it.
package org.emergent.android.weave.client;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.security.GeneralSecurityException;

public class WeaveBasicObject {
    private final JSONObject node;

    /** uri: where the object was read from. */
    public WeaveBasicObject(URI uri, JSONObject node) {
        this.node = node;
    }

    /** The server's modification time in seconds, as its text. */
    public String getModified() {
        return node.optString("modified");
    }

    /** The decrypted payload; a wrong key or a changed record fails its HMAC check ("mac failed"). */
    public JSONObject myGetEncryptedPayload(UserWeave userWeave, BulkKeyCouplet keys)
            throws GeneralSecurityException, JSONException {
        return WeaveCryptoUtil.getInstance().decrypt(new JSONObject(node.getString("payload")), keys);
    }
}
