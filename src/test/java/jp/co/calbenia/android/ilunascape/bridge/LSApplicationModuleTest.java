/*
 * Drives AppSettingModule the way JS does: JsSide.call invokes a method with JSON arguments, and
 * JsSide.received collects each line JS gets back, such as "callback …", "resolve …" or "reject
 * …". The tests cover the migration payload for upgraded installs, history clearing, the launch
 * URL given by initCheck, clearing browsing data, intent launching, and the downloaded-file list
 * with rename and delete, including MediaStore's consent flow. Shared state matters here.
 * PreferenceValueUtils keeps a static saved-version field that newProcess resets, start builds
 * MainActivity before module calls that need it, and ConsentMediaStore's static fields must be set
 * before it is registered.
 */
package jp.co.calbenia.android.ilunascape.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import jp.co.calbenia.android.ilunascape.MainActivity;
import jp.co.calbenia.android.ilunascape.MainApplication;
import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.bookmark.BookmarkManager;
import jp.co.calbenia.android.ilunascape.history.HistoryManager;
import jp.co.calbenia.android.ilunascape.host.JsSide;
import jp.co.calbenia.android.ilunascape.provider.CalbeniaBrowser;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;

/** AppSettingModule as JS calls it, through the React Native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LSApplicationModuleTest {
    /**
     * The Robolectric application used for preferences, the content resolver, files and started
     * activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by start; tests that inspect started activities or activity results call start
     * first.
     */
    private MainActivity activity;

    @Before
    public void newProcess() throws Exception {
        // The saved prefs version is kept per process; every test is a new one.
        Field saved = PreferenceValueUtils.class.getDeclaredField("mLastSavedVersion");
        saved.setAccessible(true);
        saved.set(null, null);
    }

    private void start() {
        // setup runs the activity through create, start and resume, and idling the main looper
        // runs anything posted meanwhile before JS calls arrive.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** Calls AppSettingModule.method with JSON arguments and returns what JS got, one line each. */
    private String call(String method, String jsonArgs) {
        // Clearing first limits the returned text to this call's replies.
        JsSide.received.clear();
        JsSide.call("AppSettingModule", method, jsonArgs);
        // Escaped slashes in the JSON are undone so URLs can be compared as written.
        return String.join("\n", JsSide.received).replace("\\/", "/");
    }

    /**
     * migrationChecker({modules}) as JS calls it. The stand-in cannot yet pass a JSON object as a
     * ReadableMap (JavaOnlyMap.from fails), so the map is built here and the call made directly.
     */
    private JSONObject migrationChecker(String modules) throws Exception {
        // A one-slot array lets the proxy's lambda hand back what it saw.
        String[] got = new String[1];
        // Any Promise method called is recorded as its name plus its first argument in JSON, so a
        // reject shows up as text rather than being lost.
        Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
                new Class<?>[] {Promise.class}, (p, m, a) -> got[0] = m.getName() + " " + JsSide.json(a[0]));
        ((LSApplicationModule) JsSide.module("AppSettingModule"))
                .migrationChecker(JavaOnlyMap.of("modules", modules), promise);
        // A rejection fails the test, and the recorded text becomes the failure message.
        assertTrue(got[0], got[0].startsWith("resolve "));
        return new JSONObject(got[0].substring("resolve ".length()));
    }

    private void upgradedApp() {
        // A saved prefs version marks the install as upgraded, so migrationChecker has data to
        // return; with no saved version it resolves an empty object, as the second test shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_prefs_saved_version), "2.1.0.0").commit();
    }

    @Test
    public void migrationReturnsSettingsHistoriesAndBookmarkTreeUntilCompleted() throws Exception {
        upgradedApp();
        // These two prefs come back as settings.homePage, and as rotation 1 with isFixed true.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_homepage_url), "https://home.example/")
                .putBoolean(app.getString(R.string.pref_key_lock_rotation), true).commit();
        ContentResolver cr = app.getContentResolver();
        // Rows with visits and dates are history entries; page 2 has date 2000 against 1000, so it
        // is listed first.
        for (int i = 1; i <= 2; i++) {
            ContentValues page = new ContentValues();
            page.put("url", "https://page" + i + ".example/");
            page.put("title", "Page " + i);
            page.put("visits", i);
            page.put("date", 1000L * i);
            cr.insert(CalbeniaBrowser.BOOKMARKS_URI, page);
        }
        // News and Top share parent id 1, the same parent the top-level entries have; World sits
        // inside News, and the world link sits inside World.
        long news = BookmarkManager.addFolder(app, cr, "News", 1);
        long world = BookmarkManager.addFolder(app, cr, "World", news);
        BookmarkManager.addBookmark(app, cr, "https://world.example/", "World news", world);
        BookmarkManager.addBookmark(app, cr, "https://top.example/", "Top", 1);
        start();

        JSONObject all = migrationChecker("all");
        JSONObject settings = all.getJSONObject("settings");
        assertEquals("https://home.example/", settings.getString("homePage"));
        assertEquals(1, settings.getInt("rotation"));
        assertTrue(settings.getBoolean("isFixed"));
        JSONArray histories = all.getJSONArray("histories");
        assertEquals(2, histories.length());
        assertEquals("https://page2.example/", histories.getJSONObject(0).getString("url"));
        JSONArray bookmarks = all.getJSONArray("bookmarks");
        assertEquals(2, bookmarks.length());
        JSONObject folder = bookmarks.getJSONObject(0);
        assertEquals("News", folder.getString("caption"));
        assertEquals("folder", folder.getJSONObject("data").getString("type"));
        // The nesting is News, then World, then the link, each level under "children".
        JSONObject link = folder.getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0);
        assertEquals("https://world.example/", link.getJSONObject("data").getString("url"));
        assertEquals("Top", bookmarks.getJSONObject(1).getString("caption"));

        // The modules filter: only the bookmarks key.
        JSONObject only = migrationChecker("bookmarks");
        // names() lists only the keys present, so the filter removed settings and histories.
        assertEquals("[\"bookmarks\"]", only.names().toString());

        // After migrationCompleted, the checker resolves an empty object.
        assertEquals("resolve AppSettingModule.migrationCompleted success", call("migrationCompleted", "[]"));
        assertEquals(0, migrationChecker("all").length());
    }

    @Test
    public void migrationLeavesEmptyListsOutAndGivesFreshInstallsNothing() throws Exception {
        upgradedApp();
        start();
        // With no history or bookmark rows, those keys are left out entirely rather than sent as
        // empty arrays.
        assertEquals("[\"settings\"]", migrationChecker("all").names().toString());

        newProcess();
        // With the saved version wiped, the install counts as fresh, and nothing is migrated.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        assertEquals(0, migrationChecker("all").length());
    }

    @Test
    public void clearHistoryKeepsBookmarksAndFoldersAndRowsDeleteById() {
        ContentResolver cr = app.getContentResolver();
        // This row is history only: it has a URL, visits and a date but no title or parent.
        ContentValues page = new ContentValues();
        page.put("url", "https://seen.example/");
        page.put("visits", 2);
        page.put("date", 5000L);
        cr.insert(CalbeniaBrowser.BOOKMARKS_URI, page);
        long folder = BookmarkManager.addFolder(app, cr, "F", 1);
        long mark = BookmarkManager.addBookmark(app, cr, "https://kept.example/", "K", folder);
        // Copying the visits, date and URL onto the bookmark makes it a history entry too, so
        // history holds two items.
        cr.update(ContentUris.withAppendedId(CalbeniaBrowser.BOOKMARKS_URI, mark), page, null, null);
        HistoryManager history = new HistoryManager(app);
        assertEquals(2, history.getAllHistory().size());
        // The field is read by reflection to check that getAllHistory closed its cursor.
        assertTrue(((Cursor) ReflectionHelpers.getField(history, "mCursor")).isClosed()); // the query's cursor is released

        // clearHistory deletes the history-only row but keeps the root, folder and bookmark, only
        // resetting their visit data.
        CalbeniaBrowser.clearHistory(cr);
        try (Cursor c = cr.query(CalbeniaBrowser.BOOKMARKS_URI, CalbeniaBrowser.HISTORY_PROJECTION,
                null, null, "_id")) {
            assertEquals(3, c.getCount()); // root, folder, bookmark
            // Rows are ordered by _id, so the last one is the bookmark.
            c.moveToLast();
            assertEquals(0, c.getInt(2) + c.getLong(3)); // no visits, no date
        }
        BookmarkManager.removeFromBookmarks(app, cr, mark);
        assertEquals(0, history.getAllHistory().size());
        assertTrue(((Cursor) ReflectionHelpers.getField(history, "mCursor")).isClosed());
        // The folder is empty after the removal, so its next view order is 0.
        assertEquals(0, BookmarkManager.getNextViewOrder(cr, folder));
    }

    @Test
    public void initCheckGivesTheParkedUrlOnceThenWelcomeOnFirstRunOnly() throws Exception {
        start();
        // The parked URL is handed out once; the next call falls back to "welcome" because this is
        // a first run.
        MainApplication.shareApplication().setLaunchUrl("https://parked.example/");
        assertEquals("callback AppSettingModule.initCheck [null,{\"launchUrl\":\"https://parked.example/\"}]",
                call("initCheck", "[]"));
        assertEquals("callback AppSettingModule.initCheck [null,{\"launchUrl\":\"welcome\"}]", call("initCheck", "[]"));

        newProcess(); // initCheck saved the version: the next process is no first run
        assertEquals("callback AppSettingModule.initCheck [null,{\"launchUrl\":\"\"}]", call("initCheck", "[]"));
    }

    @Test
    public void clearingEndsInOneCallbackAndEmptiesTheCacheFolder() throws Exception {
        start();
        File cached = new File(app.getCacheDir(), "web/page.html");
        // Three option sets: none, cookies only, and cookies with site data and cache.
        for (String options : new String[] {"[]", "[\"cookies\"]", "[\"cookies\",\"siteData\",\"cache\"]"}) {
            cached.getParentFile().mkdirs();
            cached.createNewFile();
            // The file's modification time is set one second in the past.
            cached.setLastModified(System.currentTimeMillis() - 1000);
            CookieManager.getInstance().setCookie("https://a.example/", "k=v");

            call("clearBrowsingData", "[" + options + "]");
            // The reply comes asynchronously, so the loop advances the main looper in 100 ms steps
            // for up to 5 s until JS has a reply.
            long deadline = System.currentTimeMillis() + 5000;
            while (JsSide.received.isEmpty() && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // site data's grace, then the disk thread
                Thread.sleep(10);
            }
            // The extra wait lets any second callback arrive, so the next assertion proves exactly
            // one.
            Thread.sleep(100);
            assertEquals(options, "[callback AppSettingModule.clearBrowsingData [true]]", JsSide.received.toString());
            // Cookies survive only when no option was given.
            assertEquals(options, options.equals("[]"), CookieManager.getInstance().hasCookies());
            // The cached file survives unless "cache" was among the options.
            assertEquals(options, !options.contains("cache"), cached.exists());
        }

        cached.getParentFile().mkdirs();
        cached.createNewFile();
        cached.setLastModified(System.currentTimeMillis() - 1000);
        assertEquals("callback AppSettingModule.clearCache [true]", call("clearCache", "[]"));
        assertFalse(cached.exists());
        CookieManager.getInstance().setCookie("https://a.example/", "k=v");
        assertEquals("callback AppSettingModule.clearCookies [true]", call("clearCookies", "[]"));
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void openCallsStartTheIntentsJsAsksFor() throws Exception {
        start();
        // No browser role is held yet, so the answer is false.
        assertEquals("resolve AppSettingModule.isDefaultBrowser false", call("isDefaultBrowser", "[]"));
        call("androidSetDefaultBrowserByUrl", "[\"https://example.com/\"]");
        // While the role is not held, the module requests it through startActivityForResult on the
        // activity.
        assertEquals("android.app.role.action.REQUEST_ROLE",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        ShadowRoleManager roles = Shadow.extract(app.getSystemService(RoleManager.class));
        roles.addHeldRole(RoleManager.ROLE_BROWSER);
        assertEquals("resolve AppSettingModule.isDefaultBrowser true", call("isDefaultBrowser", "[]"));
        call("androidSetDefaultBrowserByUrl", "[\"https://example.com/\"]");
        // Once the role is held, the module opens the default-apps settings from the application
        // instead.
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        assertEquals("resolve AppSettingModule.openAppWithFallback true",
                call("openAppWithFallback", "[\"https://example.com/\"]"));
        // openAppWithFallback starts a view of the URL itself.
        assertEquals(Uri.parse("https://example.com/"), shadowOf(app).getNextStartedActivity().getData());

        // An intent URI naming scheme zxing, an explicit component, and a browser_fallback_url.
        String intentUri = "intent://scan/#Intent;scheme=zxing;component=com.x/.Scan;"
                + "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end";
        assertEquals("resolve AppSettingModule.openIntent true", call("openIntent", "[\"" + intentUri + "\"]"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("zxing", started.getScheme());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The started intent keeps the scheme, gains CATEGORY_BROWSABLE, and loses the explicit
        // component.
        assertEquals(null, started.getComponent());
        // No activity takes zxing: browser_fallback_url is opened instead.
        shadowOf(app).checkActivities(true);
        assertEquals("resolve AppSettingModule.openIntent true", call("openIntent", "[\"" + intentUri + "\"]"));
        assertEquals(Uri.parse("https://fallback.example/"), shadowOf(app).getNextStartedActivity().getData());

        // An absent package gives false, while an empty package name gives true.
        assertEquals("callback AppSettingModule.openAppWithData [false]",
                call("openAppWithData", "[\"com.absent.app\",\"https://example.com/\"]"));
        assertEquals("callback AppSettingModule.openAppWithData [true]",
                call("openAppWithData", "[\"\",\"https://example.com/\"]"));

        call("goBack", "[]");
        // goBack moves the activity's task to the back instead of finishing it.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void downloadedFilesAreListedFoundDeletedAndRenamed() throws Exception {
        start();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File a = new File(downloads, "a.txt");
        File b = new File(downloads, "sub/b.pdf");
        b.getParentFile().mkdirs();
        // taken.txt exists so a later rename to "taken" clashes.
        assertTrue(a.createNewFile() && b.createNewFile() && new File(downloads, "taken.txt").createNewFile());

        // A null folder lists the top level only, leaving out both the subfolder and its contents.
        String top = call("getExternalDownloadedFile", "[null]");
        assertTrue(top, top.contains("\"fileName\":\"a.txt\"") && top.contains("\"mimeType\":\"text/plain\""));
        assertFalse(top, top.contains("b.pdf") || top.contains("\"fileName\":\"sub\""));
        String sub = call("getExternalDownloadedFile", "[\"sub\"]");
        assertTrue(sub, sub.contains("\"fileName\":\"b.pdf\"") && !sub.contains("a.txt"));
        String path = JSONObject.quote(a.getPath());
        // Looking a file up by path succeeds with id 0; an unknown path is rejected with a "Can
        // not find" message.
        assertTrue(call("getExternalDownloadedFileByIdAndFilePath", "[0," + path + "]").contains("\"fileName\":\"a.txt\""));
        assertTrue(call("getExternalDownloadedFileByIdAndFilePath", "[7,\"/no/such.txt\"]")
                .startsWith("reject AppSettingModule.getExternalDownloadedFileByIdAndFilePath null Can not find"));

        // The name clash refusal: false and a toast, nothing renamed.
        assertEquals("callback AppSettingModule.renameExternalDownloadedFile [false]",
                call("renameExternalDownloadedFile", "[0," + path + ",\"text/plain\",\"taken\"]"));
        assertEquals(app.getString(R.string.file_name_already_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists());
        assertEquals("callback AppSettingModule.renameExternalDownloadedFile [true]",
                call("renameExternalDownloadedFile", "[0," + path + ",\"text/plain\",\"c\"]"));
        File c = new File(downloads, "c.txt");
        assertTrue(c.exists() && !a.exists());

        assertEquals("callback AppSettingModule.deleteExternalDownloadedFile [true]",
                call("deleteExternalDownloadedFile", "[0," + JSONObject.quote(c.getPath()) + ",\"text/plain\"]"));
        assertFalse(c.exists());
        // Deleting a file that is already gone reports false.
        assertEquals("callback AppSettingModule.deleteExternalDownloadedFile [false]",
                call("deleteExternalDownloadedFile", "[0," + JSONObject.quote(c.getPath()) + ",\"text/plain\"]"));
    }

    /** MediaStore as Android answers for files the app does not own: consent first, then the change. */
    public static class ConsentMediaStore extends ContentProvider {
        /**
         * consented decides whether update succeeds; consent is the PendingIntent handed out both
         * in the security exception and from call.
         */
        static boolean consented;
        static PendingIntent consent;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }

        /**
         * Until consent is given, every update throws a RecoverableSecurityException whose action
         * carries the consent intent, the way MediaStore refuses files the app does not own.
         */
        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            if (!consented) {
                RemoteAction ask = new RemoteAction(Icon.createWithData(new byte[0], 0, 0), "ask", "ask", consent);
                throw new RecoverableSecurityException(new SecurityException(), "not owned", ask);
            }
            return 1;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putParcelable("result", consent); // createDeleteRequest's confirmation
            return result;
        }
    }

    @Test
    public void renameAndDeleteAskAndroidForConsentThroughMainActivity() throws Exception {
        start();
        ConsentMediaStore.consented = false;
        // The provider's static fields are set before registration so that its first use already
        // sees them.
        ConsentMediaStore.consent = PendingIntent.getActivity(app, 0, new Intent("consent"), PendingIntent.FLAG_IMMUTABLE);
        // Registered under the authority "media", so MediaStore requests from the module reach
        // this provider.
        Robolectric.setupContentProvider(ConsentMediaStore.class, "media");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File photo = new File(downloads, "photo.jpg");
        downloads.mkdirs();
        assertTrue(photo.createNewFile());
        ShadowActivity shadow = shadowOf((Activity) activity);

        // File.renameTo fails (no folder "x"), so the rename goes through MediaStore, which asks.
        call("renameExternalDownloadedFile", "[5," + JSONObject.quote(photo.getPath()) + ",\"image/jpeg\",\"x/photo2\"]");
        assertEquals(ConsentMediaStore.consent.getIntentSender(), shadow.getLastIntentSenderRequest().intentSender);
        // JS gets no reply until the consent result comes back.
        assertTrue(JsSide.received.isEmpty());
        ConsentMediaStore.consented = true;
        // Returning RESULT_OK with the same request code makes the module retry the update, which
        // now succeeds.
        activity.onActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        assertEquals("[callback AppSettingModule.renameExternalDownloadedFile [true]]", JsSide.received.toString());

        // A folder cannot be deleted directly: Android's delete confirmation is launched.
        File album = new File(downloads, "album.jpg");
        // album.jpg is a folder with a subfolder, so a direct delete fails and the module asks for
        // a delete request through the provider's call.
        assertTrue(new File(album, "inner").mkdirs());
        call("deleteExternalDownloadedFile", "[6," + JSONObject.quote(album.getPath()) + ",\"image/jpeg\"]");
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        assertEquals(ConsentMediaStore.consent.getIntentSender(), request.intentSender);
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent());
        // The looper is idled because the delete result is finished on the main thread before JS
        // gets true.
        ShadowLooper.idleMainLooper();
        assertEquals("[callback AppSettingModule.deleteExternalDownloadedFile [true]]", JsSide.received.toString());
    }
}
