/*
 * Keeps the online-bookmark login state in the private preferences file "online_bookmark_pref": an
 * auth token, a storage server and a pair of crypto keys. Each save and remove commits
 * synchronously. The loaders return null when nothing is stored. removeToken works as a logout and
 * clears all three entries together.
 */
package jp.co.calbenia.android.ilunascape.bookmark;

import android.content.Context;
import android.content.SharedPreferences;

public class OnlineCredentials {
    /**
     * An existing token is overwritten.
     */
    public static void saveToken(String token, Context context) {
        SharedPreferences pref = context.getSharedPreferences("online_bookmark_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("auth", token);
        e.commit();
    }

    public static String loadToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("online_bookmark_pref", Context.MODE_PRIVATE);
        return pref.getString("auth", null);
    }

    public static void removeToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("online_bookmark_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        // The storage server and keys are removed with the token, so a later login must save them
        // all again.
        e.remove("auth");
        e.remove("storage_server");
        e.remove("crypto_keys");
        e.commit();
    }
    
    public static void saveStorageServer(String storageServer, Context context) {
        SharedPreferences pref = context.getSharedPreferences("online_bookmark_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("storage_server", storageServer);
        e.commit();
    }

    public static String loadStorageServer(Context context) {
        SharedPreferences pref = context.getSharedPreferences("online_bookmark_pref", Context.MODE_PRIVATE);
        return pref.getString("storage_server", null);
    }
    
    /**
     * The array must hold at least two elements. Only the first two are stored, joined by one
     * space, e.g. {"k1", "v1"} becomes "k1 v1".
     */
    public static void saveCryptoKeys(String[] cryptoKeys, Context context) {
        SharedPreferences pref = context.getSharedPreferences("online_bookmark_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putString("crypto_keys", cryptoKeys[0] + " " + cryptoKeys[1]);
        e.commit();
    }

    public static String[] loadCryptoKeys(Context context) {
        SharedPreferences pref = context.getSharedPreferences("online_bookmark_pref", Context.MODE_PRIVATE);
        // This reverses saveCryptoKeys by splitting on the space, so "k1 v1" gives {"k1", "v1"}.
        String cryptoKey = pref.getString("crypto_keys", null);
        // When nothing is stored, the caller gets a two-element array of nulls rather than null,
        // so it must check the elements.
        String[] cryptoKeys = new String[2];
        if(cryptoKey != null) {
            cryptoKeys = cryptoKey.split(" ");
        }
        return cryptoKeys;
    }
}
