// The project's own stand-in for android-weave-client's WeaveException, written from its callers
// (OnlineBookmark): a failed Weave call, its message telling why (callers match on it).
package org.emergent.android.weave.client;

public class WeaveException extends Exception {
    public WeaveException(String message) {
        super(message);
    }
}
