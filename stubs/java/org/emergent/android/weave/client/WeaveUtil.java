// The project's own stand-in for android-weave-client's WeaveUtil, written from its callers
// (OBHelper).
package org.emergent.android.weave.client;

import java.nio.charset.StandardCharsets;

public final class WeaveUtil {
    private WeaveUtil() {
    }

    public static byte[] toUtf8Bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
