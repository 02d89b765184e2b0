// The project's own stand-in for android-weave-client's WeaveFactory, written from its callers
// (OBHelper, OnlineBookmark).
package org.emergent.android.weave.client;

import java.net.URI;

public class WeaveFactory {

    /**
     * acceptInvalidCerts: the callers pass true for self-hosted servers; this stand-in checks
     * certificates as the HTTP client always does (its servers here are plain http on loopback).
     */
    public WeaveFactory(boolean acceptInvalidCerts) {
    }

    public UserWeave createUserWeave(URI server, String username, String password) {
        return new UserWeave(server, username, password);
    }
}
