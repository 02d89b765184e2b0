// The project's own stand-in for android-weave-client's Base32, written from its callers
// (OBHelper, OnlineBookmark): the sync key in Firefox Sync's user-friendly Base32.
package org.emergent.android.weave.client;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public final class Base32 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private Base32() {
    }

    /**
     * Decodes the friendly form of a sync key: dashes dropped, any case, "8" for "L" and "9" for
     * "O"; the bits left over at the end are dropped (26 characters give the 16 key bytes).
     */
    public static byte[] decodeModified(String s) {
        String t = s.replace("-", "").toUpperCase(Locale.US).replace('8', 'L').replace('9', 'O');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : t.toCharArray()) {
            int v = ALPHABET.indexOf(c);
            if (v < 0) {
                throw new IllegalArgumentException("not a sync key character: " + c);
            }
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write(buffer >> bits);
                buffer &= (1 << bits) - 1;
            }
        }
        return out.toByteArray();
    }

    /** Lower-case Base32 without padding, as the legal user name of an e-mail account uses it. */
    static String encodeLower(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                sb.append(ALPHABET.charAt((buffer >> bits) & 31));
            }
        }
        if (bits > 0) {
            sb.append(ALPHABET.charAt((buffer << (5 - bits)) & 31));
        }
        return sb.toString().toLowerCase(Locale.US);
    }
}
