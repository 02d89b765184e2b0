/*
 * Exposes the app's native helpers to React Native JavaScript: reading legacy settings, history
 * and bookmarks for a one-time migration, clearing cookies, site data and caches, launching
 * browser and app intents, and listing, deleting and renaming files in the public Downloads
 * folder. Each constructor call stores the new instance in a static field that getShareInstance
 * returns, and the bookmark and history managers are created on first use. Results go back through
 * a Promise or Callback. clearBrowsingData chains its steps so cookies, then site data, then the
 * WebView and disk caches are cleared in that order. File methods use both the file system and
 * MediaStore.
 */
package jp.co.calbenia.android.ilunascape.bridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.role.RoleManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.IntentSenderRequest;
import androidx.webkit.WebStorageCompat;
import androidx.webkit.WebViewFeature;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calbenia.android.ilunascape.MainActivity;
import jp.co.calbenia.android.ilunascape.MainApplication;
import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.bookmark.BookmarkManager;
import jp.co.calbenia.android.ilunascape.history.HistoryManager;
import jp.co.calbenia.android.ilunascape.util.MediaUtils;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;

public class LSApplicationModule extends ReactContextBaseJavaModule {

    /**
     * Delay before the cache step when the WebView cannot report that site data deletion has
     * finished: deleteAllData has no completion signal, so the cache step is posted this many
     * milliseconds later instead.
     */
    private static final long SITE_DATA_FALLBACK_GRACE_MS = 500L;
    /**
     * Most recently constructed module, returned by getShareInstance; each constructor call
     * replaces it, and it is null until the first one.
     */
    private static LSApplicationModule sApplicationModule;
    /**
     * Created lazily by getBookmarkManager, so read it only through that method; mHistoryManager
     * works the same way through getHistoryManager.
     */
    private BookmarkManager mBookmarkManager;
    private HistoryManager mHistoryManager;

    public static LSApplicationModule getShareInstance() {
        return sApplicationModule;
    }

    public LSApplicationModule(ReactApplicationContext context) {
        super(context);

        sApplicationModule = this;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name, not under the class name.
        return "AppSettingModule";
    }

    private BookmarkManager getBookmarkManager() {
        if (mBookmarkManager == null) {
            mBookmarkManager = new BookmarkManager(getReactApplicationContext());
        }
        return mBookmarkManager;
    }

    private HistoryManager getHistoryManager() {
        if (mHistoryManager == null) {
            mHistoryManager = new HistoryManager(getReactApplicationContext());
        }
        return mHistoryManager;
    }

    /**
     * Converts the legacy preferences into the map shape JavaScript expects. A locked rotation
     * writes rotation = 1 together with isFixed = true; otherwise only isFixed = false is written
     * and the map has no rotation key.
     */
    private WritableMap getMigratedSetting() {
        PreferenceValueUtils.PreferenceValueHolder preferenceValueHolder = PreferenceValueUtils.getPreferenceValueHolder(getReactApplicationContext());

        WritableMap settingData = Arguments.createMap();

        if (preferenceValueHolder.isLockRotation()) {
            settingData.putInt("rotation", 1);
            settingData.putBoolean("isFixed", true);
        } else {
            settingData.putBoolean("isFixed", false);
        }

        settingData.putBoolean("restoreTabs", preferenceValueHolder.isRestoreTabs());
        settingData.putBoolean("searchInNewTab", preferenceValueHolder.isSearchInNewTab());
        settingData.putBoolean("openBookmarkInNewTab", preferenceValueHolder.isBookmarkInNewTab());
        settingData.putString("homePage", preferenceValueHolder.getHomePageUrl());
        settingData.putString("userAgent", preferenceValueHolder.getUserAgentString());
        settingData.putString("customUserAgent", preferenceValueHolder.getCustomUserAgentString());

        return settingData;
    }

    /**
     * Returns null rather than an empty array when there is no history; migrationChecker then
     * leaves the histories key out.
     */
    private WritableArray getMigratedHistories() {
        WritableArray histories = getHistoryManager().getAllHistory();

        if (histories.size() == 0) {
            return null;
        }

        return histories;
    }

    @ReactMethod
    public void setStatusBarHidden(boolean hidden) {
    }

    @ReactMethod
    public void setNetworkActivityIndicatorVisible(boolean visible) {
        // nothing
    }

    @ReactMethod
    public void getMemoryInfo(Promise promise) {
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getReactApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

            if (activityManager != null) {
                activityManager.getMemoryInfo(mi);
            }

            WritableMap resp = Arguments.createMap();
            // Debug.getPss reports the process's proportional set size in kilobytes, so
            // multiplying by 1024 gives bytes; for example, 150,000 KB becomes 153,600,000 bytes.
            resp.putDouble("footprintBytes", Debug.getPss() * 1024.0);
            // MemoryInfo values are already in bytes; both system totals are -1 when the
            // ActivityManager service is unavailable.
            resp.putDouble("availableBytes", activityManager != null ? mi.availMem : -1.0);
            resp.putDouble("totalBytes", activityManager != null ? mi.totalMem : -1.0);

            promise.resolve(resp);
        } catch (Exception e) {
            promise.reject("memory_info", e);
        }
    }

    @ReactMethod
    public void getApiLevel(Promise promise) {
        // Resolves the numeric SDK level, for example 29 on Android 10.
        promise.resolve(android.os.Build.VERSION.SDK_INT);
    }

    @ReactMethod
    public void isDefaultBrowser(Promise promise) {
        try {
            Context context = getReactApplicationContext();
            if (context == null) {
                promise.resolve(false);
                return;
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
                if (roleManager != null) {
                    boolean isHeld = roleManager.isRoleHeld(RoleManager.ROLE_BROWSER);
                    promise.resolve(isHeld);
                } else {
                    promise.resolve(false);
                }
            } else {
                Intent defaultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
                defaultIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                PackageManager packageManager = context.getPackageManager();
                ResolveInfo resolveInfo = packageManager.resolveActivity(defaultIntent, PackageManager.MATCH_DEFAULT_ONLY);

                if (resolveInfo != null && resolveInfo.activityInfo != null) {
                    String defaultBrowserPackageName = resolveInfo.activityInfo.packageName;
                    String thisAppPackageName = context.getPackageName();
                    boolean isDefault = thisAppPackageName.equals(defaultBrowserPackageName);
                    promise.resolve(isDefault);
                } else {
                    promise.resolve(false);
                }
            }
        } catch (Exception e) {
            // Any failure is reported as "not default" instead of rejecting the promise.
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void updateNeedLockScreen(boolean needLockScreen) {
        // nothing
    }

    @ReactMethod
    public void androidSetDefaultBrowserByUrl(String url) {
        try {
            Activity activity = getCurrentActivity();
            Intent baseIntent;
            // On Android 10 and later the method never reaches the chooser below. It either asks
            // for the browser role or, when the role is already held or RoleManager is missing,
            // opens the default apps settings.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                Context context = getReactApplicationContext();
                RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
                if (roleManager != null && !roleManager.isRoleHeld(RoleManager.ROLE_BROWSER)) {
                    baseIntent = roleManager.createRequestRoleIntent(RoleManager.ROLE_BROWSER);

                    if (activity != null) {
                        activity.startActivityForResult(baseIntent, 0);
                    } else {
                        // Without an Activity the intent is started from the application context,
                        // which requires a new task.
                        baseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(baseIntent);
                    }
                    return; // จบ flow ให้ OS โชว์ dialog เอง
                } else {
                    // → เปิดหน้า Default Apps เผื่อ user อยาก pick/แก้เอง
                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(settingsIntent);
                    return;
                }
            } else {
                // Before Android 10 the user is shown a chooser over a view intent for the given
                // URL.
                baseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                baseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                baseIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            }

            Intent chooser = Intent.createChooser(baseIntent, null);
            // The chooser is launched from the application context, so it needs its own task.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void migrationChecker(ReadableMap params, Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();

        // On a first launch the current version code is saved as the migrated version, so there is
        // nothing legacy to offer unless getRecoverLostDataVersion is higher than that code.
        if (PreferenceValueUtils.isInitial(context)) {
            PreferenceValueUtils.saveMigrateVersion(context, getAppVersionCode());
        }

        PreferenceValueUtils.PreferenceValueHolder preferenceValueHolder = PreferenceValueUtils.getPreferenceValueHolder(context);

        WritableMap data = Arguments.createMap();

        // Once the saved version reaches the recover version, the promise resolves an empty map
        // and no legacy store is read.
        if (preferenceValueHolder.getMigratedVersion() >= MainApplication.shareApplication().getRecoverLostDataVersion()) {
            promise.resolve(data);
            return;
        }

        // modules is matched by substring. "all" selects everything, and "settings,bookmarks"
        // selects settings and bookmarks but not histories. All three sources are read in every
        // case past this point; the flags only decide which ones go into the result.
        String modules = params.getString("modules");

        boolean includeSettings = modules.equals("all") || modules.contains("settings");
        boolean includeHistories = modules.equals("all") || modules.contains("histories");
        boolean includeBookmarks = modules.equals("all") || modules.contains("bookmarks");

        WritableMap settings = getMigratedSetting();
        WritableArray histories = getMigratedHistories();
        WritableArray bookmarks = getBookmarkManager().getAllBookmarks();

        if (includeSettings && settings != null) {
            data.putMap("settings", settings);
        }
        // Empty lists are left out, so a key appears only when it has entries.
        if (includeHistories && histories != null && histories.size() > 0) {
            data.putArray("histories", histories);
        }
        if (includeBookmarks && bookmarks != null && bookmarks.size() > 0) {
            data.putArray("bookmarks", bookmarks);
        }

        promise.resolve(data);
    }

    @ReactMethod
    public void clearCache(Callback callback) {
        // With numDays 0, every file under the app cache directory that was modified before now is
        // removed; the callback reports true once the walk returns.
        clearCacheFolder(getReactApplicationContext().getBaseContext().getCacheDir(), 0);
        callback.invoke(true);
    }

    @ReactMethod
    public void migrationCompleted(Promise promise) {
        // Stores the current version code, so later migrationChecker calls resolve an empty map as
        // long as this code is at least the recover version.
        PreferenceValueUtils.saveMigrateVersion(getReactApplicationContext(), getAppVersionCode());
        promise.resolve("success");
    }

    @ReactMethod
    public void clearBrowsingData(ReadableArray options, Callback callback) {
        // Only these three strings are recognised. Other entries are ignored, and duplicates only
        // set the same flag again.
        String COOKIES = "cookies";
        String SITE_DATA = "siteData";
        String CACHE = "cache";

        boolean clearCookies = false;
        boolean clearSiteData = false;
        boolean clearCache = false;

        for (int i = 0; i < options.size(); i++) {
            String option = options.getString(i);
            if (COOKIES.equals(option)) {
                clearCookies = true;
            } else if (SITE_DATA.equals(option)) {
                clearSiteData = true;
            } else if (CACHE.equals(option)) {
                clearCache = true;
            }
        }

        // Copied into finals so the anonymous Runnables below can read them.
        final ReactApplicationContext context = getReactApplicationContext();
        final boolean clearWebCache = clearCache;
        final boolean clearSiteDataFlag = clearSiteData;
        final boolean clearCookiesFlag = clearCookies;

        // Last step of the chain. When cache clearing was not requested, it ends the chain with
        // true at once and the app cache directory is left alone. Otherwise a throwaway WebView
        // clears the shared WebView cache (true also drops the disk files) and is destroyed in
        // finally. The directory walk then runs on a new thread.
        final Runnable clearCacheStep = new Runnable() {
            public void run() {
                WebView webView = null;
                if (clearWebCache) {
                    try {
                        webView = new WebView(context);
                        webView.clearCache(true);
                    } catch (Exception e) {
                        // A failure here ends the chain with false; finally still destroys the
                        // WebView before the return takes effect.
                        callback.invoke(false);
                        return;
                    } finally {
                        if (webView != null) {
                            webView.destroy();
                            webView = null;
                        }
                    }
                } else {
                    callback.invoke(true);
                    return;
                }

                final Runnable clearCacheFolderRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Removes app specific files
                            clearCacheFolder(context.getBaseContext().getCacheDir(), 0);
                            callback.invoke(true);
                        } catch (Exception e) {
                            callback.invoke(false);
                        }
                    }
                };
                // clearCache run on UI thread, so run clear cache folder (disk) in background thread
                new Thread(clearCacheFolderRunnable, "clearBrowsingData").start();
            }
        };

        // Middle step, always entered on the UI thread. With site data requested, the cache step
        // is started by the deletion's completion or by the delayed post. Without site data the
        // chain moves straight to the cache step.
        final Runnable deleteSiteDataCallback = new Runnable() {
            @Override
            public void run() {
                if (clearSiteDataFlag) {
                    try {
                        if (WebViewFeature.isFeatureSupported(WebViewFeature.DELETE_BROWSING_DATA)) {
                            // When the WebView supports it, clearCacheStep is passed as the
                            // completion runnable, so the cache step starts only after site data
                            // is gone.
                            WebStorageCompat.deleteBrowsingData(WebStorage.getInstance(), clearCacheStep);
                        } else {
                            WebStorage.getInstance().deleteAllData();
                            final Handler handler = new Handler(Looper.getMainLooper());
                            // deleteAllData gives no completion signal, so the cache step is
                            // posted to the main looper after SITE_DATA_FALLBACK_GRACE_MS, which
                            // is 500 ms.
                            handler.postDelayed(clearCacheStep, SITE_DATA_FALLBACK_GRACE_MS);
                        }
                    } catch (Exception e) {
                        // An exception here reports false, and the cache step does not run.
                        callback.invoke(false);
                    }
                } else {
                    clearCacheStep.run();
                }
            }
        };

        // Makes the site data step run on the UI thread whichever thread reaches this point,
        // including the cookie completion callback.
        final Runnable postSiteDataStep = new Runnable() {
            @Override
            public void run() {
                UiThreadUtil.runOnUiThread(deleteSiteDataCallback);
            }
        };

        // First step. Cookies are removed asynchronously and flushed to storage before the chain
        // continues. When cookies are not requested, the chain starts at the site data step.
        if (clearCookiesFlag) {
            CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    CookieManager.getInstance().flush();
                    postSiteDataStep.run();
                }
            });
        } else {
            postSiteDataStep.run();
        }
    }

    /**
     * Walks dir depth-first and deletes each entry last modified more than numDays days ago.
     * Subdirectories are emptied before their own age test, because File.delete removes a
     * directory only when it is empty. The cutoff is now minus numDays × 86,400,000 ms. For
     * numDays 2, anything older than 172,800,000 ms (two days) goes; for 0, anything modified
     * before this instant goes. The long literal keeps the product from overflowing int.
     */
    static void clearCacheFolder(final File dir, final int numDays) {

        // A null or non-directory argument ends the recursion for that branch.
        if (dir == null || !dir.isDirectory()) {
            return;
        }

        for (File child : dir.listFiles()) {
            if (child.isDirectory()) {
                clearCacheFolder(child, numDays);
            }

            if (child.lastModified() < new Date().getTime() - (numDays * 86400000L)) {
                child.delete();
            }
        }
    }

    @ReactMethod
    public void clearCookies(Callback callback) {
        // Forwards the Boolean that removeAllCookies passes to its completion callback; unlike
        // clearBrowsingData, no flush is done here.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                callback.invoke(value);
            }
        });
    }

    /**
     * Emits eventName with params to JavaScript listeners through the device event emitter of the
     * given context.
     */
    private void sendEvent(ReactContext reactContext, String eventName, Object params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @ReactMethod
    public void canUseTouchId(Callback callback) {
        callback.invoke("Not supported");
    }

    @ReactMethod
    public void initCheck(Callback callback) {
        // Marks the JavaScript side as initialized in MainApplication, then hands out the pending
        // launch URL.
        MainApplication mainApplication = MainApplication.shareApplication();
        mainApplication.setJsInitCompleted(true);
        Boolean isInitial = PreferenceValueUtils.isInitial(mainApplication);
        String launchUrl = mainApplication.getLaunchUrl();
        // A pending launch URL is returned and cleared, so a later call does not return it again.
        // With none pending, a first launch gets "welcome" and any other launch gets an empty
        // string.
        if (launchUrl != null && launchUrl.length() > 0) {
            mainApplication.setLaunchUrl(null);
        } else {
            launchUrl = isInitial ? "welcome" : "";
        }
        WritableMap data = Arguments.createMap();
        data.putString("launchUrl", launchUrl);
        // Node-style callback: null in the error slot, then the data map.
        callback.invoke(null, data);
    }

    private int getAppVersionCode() {
        try {
            Context context = getReactApplicationContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Version code of the installed package; the catch below returns 0 if the package
            // lookup fails.
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @ReactMethod
    public void openAppWithFallback(String urlString, Promise promise) {
        try {
            // A null URL, such as a missing browser_fallback_url passed on from openIntent,
            // resolves false.
            if (urlString == null) {
                promise.resolve(false);
                return;
            }
            Uri uri = Uri.parse(urlString);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Any start failure, such as no activity able to handle the URI, resolves false rather
            // than rejecting.
            getReactApplicationContext().startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void openIntent(String intentString, Promise promise) {
        Intent intent = null;

        try {
            // intent: URIs are parsed into a full Intent. The browsable category is added and the
            // explicit component is cleared, on the intent and on any selector. This leaves the
            // system to resolve the target from intent filters, and only activities declaring the
            // browsable category match.
            intent = Intent.parseUri(intentString, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            Intent selector = intent.getSelector();
            if (selector != null) {
                selector.addCategory(Intent.CATEGORY_BROWSABLE);
                selector.setComponent(null);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getReactApplicationContext().startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            // If starting fails after parsing, the intent's browser_fallback_url extra is opened
            // instead, and openAppWithFallback resolves the same promise. A parse failure leaves
            // intent null and resolves false.
            if (intent != null) {
                openAppWithFallback(intent.getStringExtra("browser_fallback_url"), promise);
            } else {
                promise.resolve(false);
            }
        }
    }

    @ReactMethod
    public void openAppWithData(String packageName, String urlString, Callback callback) {
        try {
            Uri uri = Uri.parse(urlString);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);

            // A null or empty package leaves the intent implicit, so any matching app may open the
            // URI.
            if (packageName != null && !"".equals(packageName)) {
                // Set selected app package
                intent.setPackage(packageName);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getReactApplicationContext().startActivity(intent);
            callback.invoke(true);
        } catch (Exception e) {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void getExternalDownloadedFile(String folderName, Promise promise) {
        // Entries are keyed by file name, so a MediaStore row whose display name matches a disk
        // file replaces the disk entry, including its id. The returned array follows HashMap
        // iteration order, not the DATE_ADDED order of the query.
        Map<String, WritableMap> fileMap = new HashMap<>();

        // Files found directly on disk
        try {
            // The disk pass lists the public Downloads directory, or the named subfolder inside
            // it. Only files at that level are taken, not subdirectories.
            File baseFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file;
            if (folderName != null && !folderName.isEmpty()) {
                file = new File(baseFile, folderName);
            } else {
                file = baseFile;
            }
            if (file.exists()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File fileItem = files[i];
                        if (!fileItem.isDirectory()) {
                            // Create a WritableMap to store file information
                            WritableMap fileMapData = Arguments.createMap();
                            String fileAbsolutePath = fileItem.getAbsolutePath();
                            String fileName = fileItem.getName();
                            // Disk entries use their index in the listing as id, for example 0 for
                            // the first entry, not a MediaStore id.
                            fileMapData.putInt("id", i);
                            fileMapData.putString("filePath", fileAbsolutePath);
                            fileMapData.putString("fileName", fileName);
                            fileMapData.putDouble("size", fileItem.length());
                            fileMapData.putString("mimeType", MediaUtils.getMimeType(fileAbsolutePath));
                            // lastModified is in milliseconds; dividing by 1000 gives seconds, the
                            // same unit as the MediaStore date columns. Both dates get the same
                            // value.
                            fileMapData.putInt("dateAdded", (int) (fileItem.lastModified() / 1000));
                            fileMapData.putInt("dateModified", (int) (fileItem.lastModified() / 1000));

                            // Add to map using file name as key
                            fileMap.put(fileName, fileMapData);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Context reactApplicationContext = getReactApplicationContext();
        // Android 10 and later: also query MediaStore
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && reactApplicationContext != null) {
            String[] projection = new String[]{
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.DATE_ADDED,
                    MediaStore.Files.FileColumns.DATE_MODIFIED
            };
            // The LIKE pattern matches any stored path containing the filter. For folderName
            // "Music" it is %Download/Music/%, so files in deeper subfolders match too.
            String selection = MediaStore.Files.FileColumns.DATA + " LIKE ?";
            String pathFilter;
            if (folderName != null && !folderName.isEmpty()) {
                pathFilter = "Download/" + folderName + "/";
            } else {
                pathFilter = "Download/";
            }
            String[] selectionArgs = new String[]{"%" + pathFilter + "%"};
            String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";

            try (Cursor cursor = reactApplicationContext.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selection, selectionArgs, sortOrder)) {
                if (cursor != null) {
                    int idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                    int pathColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                    int nameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
                    int sizeColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
                    int mimeTypeColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
                    int dateAddedColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED);
                    int dateModifiedColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(idColumnIndex);
                        String filePath = cursor.getString(pathColumnIndex);
                        String fileName = cursor.getString(nameColumnIndex);
                        long size = cursor.getLong(sizeColumnIndex);
                        String mimeType = cursor.getString(mimeTypeColumnIndex);
                        long dateAdded = cursor.getLong(dateAddedColumnIndex);
                        long dateModified = cursor.getLong(dateModifiedColumnIndex);

                        // Rows without a path or display name are skipped.
                        if (filePath != null && fileName != null) {
                            // Create a WritableMap to store file information
                            WritableMap fileMapData = Arguments.createMap();
                            fileMapData.putInt("id", (int) id);
                            fileMapData.putString("filePath", filePath);
                            fileMapData.putString("fileName", fileName);
                            fileMapData.putDouble("size", size);
                            fileMapData.putString("mimeType", mimeType);
                            fileMapData.putInt("dateAdded", (int) dateAdded);
                            fileMapData.putInt("dateModified", (int) dateModified);

                            fileMap.put(fileName, fileMapData);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Convert the map values to an array
        WritableArray fileArray = Arguments.createArray();
        for (WritableMap fileData : fileMap.values()) {
            fileArray.pushMap(fileData);
        }

        promise.resolve(fileArray);
    }


    @ReactMethod
    public void getExternalDownloadedFileByIdAndFilePath(int id, String filePath, Promise promise) {
        // Both passes store under the requested filePath, so when MediaStore finds the id, its row
        // replaces the disk entry.
        Map<String, WritableMap> fileMap = new HashMap<>();

        // File found directly on disk
        try {
            File fileItem = new File(filePath);
            if (fileItem.exists() && !fileItem.isDirectory()) {
                // Create a WritableMap to store file information
                WritableMap fileMapData = Arguments.createMap();
                String fileAbsolutePath = fileItem.getAbsolutePath();
                // The disk entry carries the caller's id unchanged, since the file system has
                // none.
                fileMapData.putInt("id", id);
                fileMapData.putString("filePath", fileAbsolutePath);
                fileMapData.putString("fileName", fileItem.getName());
                fileMapData.putDouble("size", fileItem.length());
                fileMapData.putString("mimeType", MediaUtils.getMimeType(fileAbsolutePath));
                fileMapData.putInt("dateAdded", (int) (fileItem.lastModified() / 1000));
                fileMapData.putInt("dateModified", (int) (fileItem.lastModified() / 1000));

                // Add to map using file path as key
                fileMap.put(filePath, fileMapData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Context reactApplicationContext = getReactApplicationContext();
        // Android 10 and later: also query MediaStore
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && reactApplicationContext != null) {
            String[] projection = new String[]{
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.DATE_ADDED,
                    MediaStore.Files.FileColumns.DATE_MODIFIED
            };
            // getting the files id is enough
            String selection = MediaStore.Files.FileColumns._ID + "=?";
            String[] selectionArgs = new String[]{String.valueOf(id)};
            String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";

            // getContentUriByFilePath picks the collection from the file's media type. The row is
            // matched by id alone, and only the first row is read.
            try (Cursor cursor = reactApplicationContext.getContentResolver().query(getContentUriByFilePath(filePath), projection, selection, selectionArgs, sortOrder)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                    int pathColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                    int nameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
                    int sizeColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
                    int mimeTypeColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
                    int dateAddedColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED);
                    int dateModifiedColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);

                    long _id = cursor.getLong(idColumnIndex);
                    String itemPath = cursor.getString(pathColumnIndex);
                    String fileName = cursor.getString(nameColumnIndex);
                    long size = cursor.getLong(sizeColumnIndex);
                    String mimeType = cursor.getString(mimeTypeColumnIndex);
                    long dateAdded = cursor.getLong(dateAddedColumnIndex);
                    long dateModified = cursor.getLong(dateModifiedColumnIndex);

                    // Create a WritableMap to store file information
                    WritableMap fileMapData = Arguments.createMap();
                    fileMapData.putInt("id", (int) _id);
                    fileMapData.putString("filePath", itemPath);
                    fileMapData.putString("fileName", fileName);
                    fileMapData.putDouble("size", size);
                    fileMapData.putString("mimeType", mimeType);
                    fileMapData.putInt("dateAdded", (int) dateAdded);
                    fileMapData.putInt("dateModified", (int) dateModified);

                    fileMap.put(filePath, fileMapData);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Rejects only when neither pass produced an entry.
        if (fileMap.isEmpty()) {
            promise.reject(null, "Can not find media item id = " + id + "; filePath = " + filePath);
        } else {
            promise.resolve(fileMap.get(filePath));
        }
    }

    @ReactMethod
    public void deleteExternalDownloadedFile(int id, String filePath, String mimeType, Callback callback) {
        // A direct delete is tried first. When it fails, only audio, video and image items
        // continue through MediaStore; anything else reports false. A missing file reports false
        // without touching MediaStore.
        File file = new File(filePath);
        if (file.exists()) {
            boolean deleted = file.delete();
            if (deleted) {
                callback.invoke(true);
            } else {
                Context reactContext = getReactApplicationContext();
                MainActivity activity = (MainActivity) getCurrentActivity();
                if (reactContext == null || activity == null) {
                    callback.invoke(false);
                    return;
                }

                Uri mediaItemUri;
                MediaUtils.MediaType mediaType = MediaUtils.getMediaTypeFromMimeType(mimeType);
                if (MediaUtils.isMediaItem(mediaType)) {
                    // Video is the default collection and is replaced for audio or image; the id
                    // is then appended to form the item URI.
                    mediaItemUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    if (mediaType == MediaUtils.MediaType.AUDIO) {
                        mediaItemUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    } else if (mediaType == MediaUtils.MediaType.IMAGE) {
                        mediaItemUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    }
                    mediaItemUri = ContentUris.withAppendedId(mediaItemUri, id);
                } else {
                    callback.invoke(false);
                    return;
                }

                // From Android 11 the system asks the user to confirm the deletion; MainActivity
                // launches the request and its result goes to the callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    List<Uri> mediaItemUriList = new ArrayList<>();
                    mediaItemUriList.add(mediaItemUri);
                    PendingIntent pendingIntent = MediaStore.createDeleteRequest(reactContext.getContentResolver(), mediaItemUriList);
                    IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(pendingIntent).build();
                    activity.requestDeleteMediaItem(intentSenderRequest, result -> {
                        callback.invoke(result);
                    });
                } else {
                    // Before Android 11 the callback reports whether a row was removed; another
                    // app's item (a security exception on Android 10) reports false.
                    try {
                        int rowsDeleted = reactContext.getContentResolver().delete(mediaItemUri, null, null);
                        callback.invoke(rowsDeleted > 0);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        callback.invoke(false);
                    }
                }
            }
        } else {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void renameExternalDownloadedFile(int id, String filePath, String mimeType, String fileName, Callback callback) {
        // fileName is the new base name, because renameFileUsingMediaStore appends the extension
        // that MediaUtils takes from filePath. An existing target reports false and shows a toast.
        File file = new File(filePath);
        if (file.exists()) {
            String newFilePath = MediaUtils.getNewFilePath(filePath, fileName);
            File newFile = new File(newFilePath);
            if (newFile.exists()) {
                callback.invoke(false);
                Toast.makeText(getReactApplicationContext(), getReactApplicationContext().getString(R.string.file_name_already_exist), Toast.LENGTH_SHORT).show();
                return;
            }
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // On Android 10, rename through MediaStore
                renameFileUsingMediaStore(id, filePath, mimeType, fileName, callback);
            } else {
                // Releases other than Android 10 try File.renameTo first and fall back to
                // MediaStore when it returns false.
                if (file.renameTo(newFile)) {
                    callback.invoke(true);
                } else {
                    renameFileUsingMediaStore(id, filePath, mimeType, fileName, callback);
                }
            }
        } else {
            callback.invoke(false);
        }
    }

    @ReactMethod
    public void goBack() {
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            // Sends the whole task to the background without finishing the activity; passing true
            // allows this from any activity in the task, not only its root.
            activity.moveTaskToBack(true);
        }
    }

    /**
     * Renames by updating DISPLAY_NAME on the MediaStore row for id. Android 10 uses the Downloads
     * collection. Other releases pick the video, audio or image collection by MIME type, and the
     * generic external Files collection for other types. The row is addressed both by the id
     * appended to the URI and by an _ID selection.
     */
    private void renameFileUsingMediaStore(int id, String filePath, String mimeType, String fileName, Callback callback) {
        Context reactContext = getReactApplicationContext();
        if (reactContext == null) {
            callback.invoke(false);
            return;
        }

        Uri mediaItemUri = MediaStore.Files.getContentUri("external");
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            mediaItemUri = MediaStore.Downloads.getContentUri("external");
        } else {
            MediaUtils.MediaType mediaType = MediaUtils.getMediaTypeFromMimeType(mimeType);
            if (mediaType == MediaUtils.MediaType.VIDEO) {
                mediaItemUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if (mediaType == MediaUtils.MediaType.AUDIO) {
                mediaItemUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else if (mediaType == MediaUtils.MediaType.IMAGE) {
                mediaItemUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
        }
        mediaItemUri = ContentUris.withAppendedId(mediaItemUri, id);
        String selection = MediaStore.Files.FileColumns._ID + "=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        ContentValues values = new ContentValues();
        // The new display name is fileName plus a dot and the original extension; "report" with
        // "/x/a.pdf" gives "report.pdf" when MediaUtils returns "pdf".
        values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName + "." + MediaUtils.getFileExtension(filePath));

        int rowsUpdated;
        try {
            rowsUpdated = reactContext.getContentResolver().update(mediaItemUri, values, selection, selectionArgs);
            // Zero updated rows, such as an id not present in that collection, reports false.
            if (rowsUpdated > 0) {
                callback.invoke(true);
            } else {
                callback.invoke(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MainActivity activity = (MainActivity) getCurrentActivity();
            // A RecoverableSecurityException means the app lacks write access to the item.
            // MainActivity receives the exception together with the URI, selection and values for
            // the update, and its result is forwarded to the callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && e instanceof RecoverableSecurityException
                    && activity != null) {
                RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) e;
                activity.requestPermissionRenameMediaItem(recoverableSecurityException, mediaItemUri, selection, selectionArgs, values, result -> {
                    callback.invoke(result);
                });
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && e instanceof IllegalStateException) {
                File file = new File(filePath);
                String newFilePath = MediaUtils.getNewFilePath(filePath, fileName);
                boolean renamed = file.renameTo(new File(newFilePath));
                callback.invoke(renamed);
            } else {
                callback.invoke(false);
            }
        }
    }

    /**
     * Same collection choice as renameFileUsingMediaStore, except the media type comes from the
     * file path instead of a MIME type; Android 10 always gets the Downloads collection.
     */
    private Uri getContentUriByFilePath(String filePath) {
        MediaUtils.MediaType mediaType = MediaUtils.getMediaTypeFromFilePath(filePath);
        Uri mediaItemUri = MediaStore.Files.getContentUri("external");
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            mediaItemUri = MediaStore.Downloads.getContentUri("external");
        } else if (mediaType == MediaUtils.MediaType.VIDEO) {
            mediaItemUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (mediaType == MediaUtils.MediaType.AUDIO) {
            mediaItemUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if (mediaType == MediaUtils.MediaType.IMAGE) {
            mediaItemUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        return mediaItemUri;
    }
}
