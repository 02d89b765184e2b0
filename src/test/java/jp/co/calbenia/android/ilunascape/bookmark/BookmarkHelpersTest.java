package jp.co.calbenia.android.ilunascape.bookmark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serializerKeepsJsonAcrossInstances() throws Exception {
        assertTrue(new OnlineBookmarkSerializer(context).load().isEmpty());
        JSONObject a = new JSONObject().put("id", "a1").put("title", "ブックマーク");
        JSONObject b = new JSONObject().put("id", "b2").put("deleted", true);
        OnlineBookmarkSerializer s = new OnlineBookmarkSerializer(context);
        s.save(Arrays.asList(a, b));
        s.add(a);
        List<JSONObject> loaded = new OnlineBookmarkSerializer(context).load();
        assertEquals(3, loaded.size());
        assertEquals("ブックマーク", loaded.get(0).getString("title"));
        assertEquals(2, s.delete(Collections.singletonList(loaded.get(0))));
        s.save(Collections.emptyList()); // writes nothing
        assertEquals(b.toString(), s.load().get(0).toString());
        s.deleteAll();
        assertTrue(s.load().isEmpty());
    }

    @Test
    public void credentials() {
        assertArrayEquals(new String[2], OnlineCredentials.loadCryptoKeys(context));
        OnlineCredentials.saveToken("tok", context);
        OnlineCredentials.saveStorageServer("http://127.0.0.1:8080/", context);
        OnlineCredentials.saveCryptoKeys(new String[] {"enc", "hmac"}, context);
        assertEquals("tok", OnlineCredentials.loadToken(context));
        assertEquals("http://127.0.0.1:8080/", OnlineCredentials.loadStorageServer(context));
        assertArrayEquals(new String[] {"enc", "hmac"}, OnlineCredentials.loadCryptoKeys(context));
        OnlineCredentials.removeToken(context);
        assertNull(OnlineCredentials.loadToken(context));
        assertNull(OnlineCredentials.loadStorageServer(context));
        assertArrayEquals(new String[2], OnlineCredentials.loadCryptoKeys(context));
    }
}
