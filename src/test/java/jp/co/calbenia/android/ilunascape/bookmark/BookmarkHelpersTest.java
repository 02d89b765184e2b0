/*
 * Exercises the online-bookmark helpers under Robolectric with the application context. The queue
 * of pending JSON records written by OnlineBookmarkSerializer lives in persistent storage, so a
 * new instance sees what an earlier one saved. OBHelper.doUpdate uploads to a WeaveServer started
 * on the app's configured URL. OBHelper.updateToServerData reads the token, storage server and key
 * pair that OnlineCredentials saves, so those saves decide how far a sync gets before failing. The
 * first test starts by asserting an empty queue, so the counts it checks later are exact.
 */
package jp.co.calbenia.android.ilunascape.bookmark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;
import org.emergent.android.weave.client.BulkKeyCouplet;
import org.emergent.android.weave.client.UserWeave;
import org.emergent.android.weave.client.WeaveFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.host.WeaveServer;

@RunWith(RobolectricTestRunner.class)
public class BookmarkHelpersTest {
    /**
     * A Base64 string of 32 bytes, passed as both the encryption and the HMAC key wherever a key
     * pair is needed.
     */
    private static final String KEY = java.util.Base64.getEncoder().encodeToString(new byte[32]);
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serializerKeepsJsonAcrossInstances() throws Exception {
        // A fresh store loads an empty list, not null.
        assertTrue(new OnlineBookmarkSerializer(context).load().isEmpty());
        JSONObject a = new JSONObject().put("id", "a1").put("title", "ブックマーク");
        JSONObject b = new JSONObject().put("id", "b2").put("deleted", true);
        OnlineBookmarkSerializer s = new OnlineBookmarkSerializer(context);
        // save writes a and b, then add appends a again, so a new instance loads three records in
        // the order a, b, a.
        s.save(Arrays.asList(a, b));
        s.add(a);
        List<JSONObject> loaded = new OnlineBookmarkSerializer(context).load();
        assertEquals(3, loaded.size());
        assertEquals("ブックマーク", loaded.get(0).getString("title"));
        // Deleting the first loaded record removes both copies of a1 and returns 2, leaving only
        // b.
        assertEquals(2, s.delete(Collections.singletonList(loaded.get(0))));
        s.save(Collections.emptyList()); // writes nothing
        // The surviving record's JSON text is unchanged, so the empty save left the stored list
        // alone.
        assertEquals(b.toString(), s.load().get(0).toString());
        s.deleteAll();
        assertTrue(s.load().isEmpty());
    }

    @Test
    public void anUploadIsDoneOnlyWhenTheServerTakesItAndEachRecordHasItsOwnIv() throws Exception {
        String url = context.getString(R.string.weave_server);
        // The server is stopped in finally so a failed assertion does not leave it running for
        // later tests.
        WeaveServer server = new WeaveServer(url);
        try {
            server.addAccount("bob", "pw");
            UserWeave user = new WeaveFactory(true).createUserWeave(URI.create(url), "bob", "pw");
            // Records go to the cluster URI that createUserWeave resolved for bob, not to the
            // account server URL.
            String storage = user.getClusterUri().toString();
            BulkKeyCouplet keys = user.getKeysFromString(KEY, KEY);
            JSONArray records = new JSONArray().put(new JSONObject().put("id", "a1")).put(new JSONObject().put("id", "b2"));
            DefaultHttpClient client = new DefaultHttpClient();
            // Without credentials the upload reports false instead of throwing.
            assertFalse(OBHelper.doUpdate(context, records, keys, client, user, storage)); // 401: no credentials
            // A null host and null realm with any port make the Basic credentials apply to
            // whichever host the cluster URI names.
            client.getCredentialsProvider().setCredentials(new AuthScope(null, AuthScope.ANY_PORT, null, "Basic"),
                    new UsernamePasswordCredentials("bob", "pw"));
            assertTrue(OBHelper.doUpdate(context, records, keys, client, user, storage));
            // Both records are encrypted with the same keys, yet their payloads carry different
            // IVs.
            assertNotEquals(new JSONObject(server.record("bob", "bookmarks", "a1").getString("payload")).getString("IV"),
                    new JSONObject(server.record("bob", "bookmarks", "b2").getString("payload")).getString("IV"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aSyncThatCannotReachTheServerKeepsTheQueuedChanges() throws Exception {
        // Nothing is expected to answer on port 1 of the loopback address, so every request fails
        // at connect time.
        String nowhere = "http://127.0.0.1:1/";
        // The token is a JSON string holding server, username, password and secret.
        OnlineCredentials.saveToken(new JSONObject().put("server", nowhere).put("username", "bob")
                .put("password", "pw").put("secret", "qwertyuiopasdfghjklzxcvbnm").toString(), context);
        OnlineBookmarkSerializer queue = new OnlineBookmarkSerializer(context);
        queue.add(new JSONObject().put("id", "a1").put("parentid", "menu"));
        // With no storage server saved yet, the sync must look up the cluster first and fails
        // there, returning -1 with the queue untouched.
        assertEquals(-1, OBHelper.updateToServerData(context, queue)); // at the cluster lookup
        assertEquals(1, queue.load().size());
        // Saving the storage server and keys skips the lookup, so the next failure comes later,
        // while checking the record's "menu" parent.
        OnlineCredentials.saveStorageServer(nowhere, context);
        OnlineCredentials.saveCryptoKeys(new String[] {KEY, KEY}, context);
        assertEquals(-1, OBHelper.updateToServerData(context, queue)); // at the parent check
        assertEquals(1, queue.load().size());
    }

    @Test
    public void credentials() {
        // Before anything is saved, the key pair loads as an array of two nulls.
        assertArrayEquals(new String[2], OnlineCredentials.loadCryptoKeys(context));
        OnlineCredentials.saveToken("tok", context);
        OnlineCredentials.saveStorageServer("http://127.0.0.1:8080/", context);
        OnlineCredentials.saveCryptoKeys(new String[] {"enc", "hmac"}, context);
        assertEquals("tok", OnlineCredentials.loadToken(context));
        assertEquals("http://127.0.0.1:8080/", OnlineCredentials.loadStorageServer(context));
        assertArrayEquals(new String[] {"enc", "hmac"}, OnlineCredentials.loadCryptoKeys(context));
        // removeToken clears the storage server and keys as well as the token.
        OnlineCredentials.removeToken(context);
        assertNull(OnlineCredentials.loadToken(context));
        assertNull(OnlineCredentials.loadStorageServer(context));
        assertArrayEquals(new String[2], OnlineCredentials.loadCryptoKeys(context));
    }
}
