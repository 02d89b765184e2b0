// The project's own stand-in for android-weave-client's BulkKeyCouplet, written from its callers
// (OBHelper, OnlineBookmark): the AES-256 key and the HMAC-SHA256 key of a key bundle.
package org.emergent.android.weave.client;

import java.security.Key;

public class BulkKeyCouplet {
    public final Key cipherKey;
    public final Key hmacKey;

    BulkKeyCouplet(Key cipherKey, Key hmacKey) {
        this.cipherKey = cipherKey;
        this.hmacKey = hmacKey;
    }
}
