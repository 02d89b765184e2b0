// The project's own stand-in for android-weave-client's Base64, written from its callers
// (OBHelper): standard Base64 without line breaks.
package org.emergent.android.weave.client;

public final class Base64 {
    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
