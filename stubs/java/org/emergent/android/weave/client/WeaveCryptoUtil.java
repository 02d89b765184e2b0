// The project's own stand-in for android-weave-client's WeaveCryptoUtil, written from its callers
// (OBHelper, and WeaveBasicObject/UserWeave here): Firefox Sync's payload crypto, AES-256-CBC with
// an HMAC-SHA256 over the Base64 ciphertext, and the key bundle derived from the sync key.
package org.emergent.android.weave.client;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class WeaveCryptoUtil {
    private static final WeaveCryptoUtil INSTANCE = new WeaveCryptoUtil();

    private WeaveCryptoUtil() {
    }

    public static WeaveCryptoUtil getInstance() {
        return INSTANCE;
    }

    /** Lower-case hex HMAC-SHA256 of the Base64 ciphertext text. */
    public String createMac(Key hmacKey, String base64Ciphertext) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(hmacKey);
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(base64Ciphertext.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The key bundle of a sync key (16 bytes) for an account: with info = "Sync-AES_256_CBC-HMAC256"
     * + user, the cipher key is HMAC-SHA256(syncKey, info 0x01) and the HMAC key
     * HMAC-SHA256(syncKey, cipherKey info 0x02).
     */
    static BulkKeyCouplet deriveKeys(byte[] syncKey, String user) throws GeneralSecurityException {
        byte[] info = ("Sync-AES_256_CBC-HMAC256" + user).getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(syncKey, "HmacSHA256"));
        mac.update(info);
        byte[] cipherKey = mac.doFinal(new byte[] {1});
        mac.update(cipherKey);
        mac.update(info);
        byte[] hmacKey = mac.doFinal(new byte[] {2});
        return new BulkKeyCouplet(new SecretKeySpec(cipherKey, "AES"), new SecretKeySpec(hmacKey, "HmacSHA256"));
    }

    /** Opens a payload {"ciphertext","IV","hmac"}: the HMAC is checked first ("mac failed"). */
    JSONObject decrypt(JSONObject payload, BulkKeyCouplet keys) throws GeneralSecurityException, JSONException {
        String ciphertext = payload.getString("ciphertext");
        byte[] expected = createMac(keys.hmacKey, ciphertext).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, payload.getString("hmac").getBytes(StandardCharsets.US_ASCII))) {
            throw new GeneralSecurityException("mac failed");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.cipherKey, new IvParameterSpec(Base64.decode(payload.getString("IV"))));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(ciphertext)), StandardCharsets.UTF_8));
    }
}
