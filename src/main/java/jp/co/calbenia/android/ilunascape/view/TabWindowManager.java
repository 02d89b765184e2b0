/*
 * Coordinates a tabbed browser: each tab id is tracked in an internal holder of at most six ids
 * and mirrored in the tab layout that owns the web views, the tab bar's buttons and the navigation
 * bar. Opening, closing and switching tabs update the holder first, then the bar and layout, then
 * refresh layout visibility and the window title. Foreground openings also persist the open URLs
 * and active index to preferences, which restoreTabs replays. Page events come back through the
 * state-change callbacks and touch the URL bar and title only for the active tab. Downloads, page
 * and screenshot saving, search URLs, in-page highlighting and whitelist lookups are routed here;
 * initialize() must run before any tab call because it creates the holder.
 */
package jp.co.calbenia.android.ilunascape.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.activity.AddBookmarkPage;
import jp.co.calbenia.android.ilunascape.activity.CombinedBookmarkHistoryActivity;
import jp.co.calbenia.android.ilunascape.activity.DownloadListActivity;
import jp.co.calbenia.android.ilunascape.activity.ICalbeniaForAndroidActivity;
import jp.co.calbenia.android.ilunascape.activity.SearchInputActivity;
import jp.co.calbenia.android.ilunascape.activity.UrlInputActivity;
import jp.co.calbenia.android.ilunascape.agency.AgencyMode;
import jp.co.calbenia.android.ilunascape.agency.util.AgencySharedPreferences;
import jp.co.calbenia.android.ilunascape.download.IFileDownloadService;
import jp.co.calbenia.android.ilunascape.provider.DownloadProvider;
import jp.co.calbenia.android.ilunascape.util.ChooseSearchProvider;
import jp.co.calbenia.android.ilunascape.util.Logger;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;
import jp.co.calbenia.android.ilunascape.whitelist.IWhitelistService;
import jp.co.calbenia.android.ilunascape.whitelist.IWhitelistServiceListener;

public class TabWindowManager implements TabWindowRequestAcceptor, WebViewStateChangedListener {
    public static final String GET_SEARCH_STRING_FROM_RESOURCE_FAIL = "Get search string from resource fail.";
    /**
     * Host activity; supplies views, dialogs' context, preferences access and the startActivity
     * calls used throughout.
     */
    private final ICalbeniaForAndroidActivity mActivity;
    private final TabLayout mTabLayout;
    private final TabBar mTabBar;
    private final NavigationBar mNavBar;
    /**
     * Set later through the setter; doStartDownload silently does nothing while it is null.
     */
    private IFileDownloadService mFileDownloadService;
    /**
     * Null until initialize(); every tab query goes through it, so tab calls before initialize()
     * fail.
     */
    private TabIdHolder mTabIdHolder;
    private AgencyMode mAgencyMode;
    /**
     * Never shown; clearCache uses it when no tab is active so the cache can still be cleared.
     */
    private WebView mFakeWebViewForCacheDeleting;
    /**
     * Created with the constructing thread's looper, so runnables posted from binder callbacks or
     * animation ends run on that thread.
     */
    private Handler mHandler = new Handler();
    private IWhitelistService mWhitelistService;
    private AlertDialog mInPageSearchKeywordDialog;
    private AlertDialog mTooManyTabsAreOpenedDialog;
    private View mVideoProgressView;
    private View mTouchDetecting;
    private View mDummyAreaTab;
    
    /**
     * Enforced only by TabIdHolder.isFull(); canCreateNewTab reports true regardless.
     */
    public static final int MAX_TABS = 6;
    /**
     * The same id is passed to the download service for every download started here.
     */
    private static final int DOWNLOAD_ID = 20110901;
    /**
     * Ends with a separator, so appending a bare file name forms a path inside it.
     */
    public static final String DOWNLOAD_DIRECTORY = Environment.getExternalStorageDirectory()
            + "/Android/data/jp.co.calbenia.android.ilunascape/downloads/";
    /**
     * Placeholder that search templates must contain; getSearchUrl replaces it with the query.
     */
    public static final String QUERY_PLACE_HOLDER = "%s";
    /**
     * Per-word highlight colours for in-page search, in word order; extra words reuse the last
     * entry.
     */
    static final String[] highlightColors = {"yellow", "cyan", "magenta", "greenyellow", "tomato", "lightskyblue"};

    @TargetApi(Build.VERSION_CODES.FROYO)
    public TabWindowManager(final ICalbeniaForAndroidActivity activity,
            final TabLayout tabLayout, final TabBar tabBar, final NavigationBar navBar) {
        mActivity = activity;
        mTabLayout = tabLayout;
        mTabBar = tabBar;
        mNavBar = navBar;
        mTouchDetecting = mActivity.findViewById(R.id.touchDetecting);
        mDummyAreaTab = mActivity.findViewById(R.id.dummy_area_tab);
        // Needs the activity context, so it is built here rather than lazily in clearCache.
        mFakeWebViewForCacheDeleting = new WebView(activity);
        // Both dialogs are built once and reused by every later show() call.
        mTooManyTabsAreOpenedDialog = new AlertDialog.Builder(mActivity).setIcon(
                android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.message_many_tabs_are_opened)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        final View textEntryView = LayoutInflater.from(activity).inflate(
                R.layout.alert_dialog_keyword_entry, null);
        final TextView tv = (TextView) textEntryView.findViewById(R.id.searchKeywordDialogText);
        mInPageSearchKeywordDialog = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.dialog_title_find_in_page)
                .setView(textEntryView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // An empty keyword closes the dialog without running a search.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String keyword = tv.getText().toString();
                        if (!TextUtils.isEmpty(keyword)) {
                            doInPageSearch(keyword);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        mInPageSearchKeywordDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            // Requests the soft keyboard for the keyword field each time the dialog appears.
            public void onShow(DialogInterface dialog) {
                InputMethodManager inputMethodManager = 
                        (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(tv, 0);
            }
        });
    }

    /**
     * The three views receive this manager as their callback target before any tab exists; the
     * holder is sized to MAX_TABS.
     */
    public void initialize() {
        mTabLayout.initialize(this, this);
        mTabBar.initialize(this);
        mNavBar.initialize(this);
        mTabIdHolder = new TabIdHolder(MAX_TABS);
    }

    public void setAgencyMode(final AgencyMode agencyMode) {
        this.mAgencyMode = agencyMode;
    }

    public void setFileDownloadService(final IFileDownloadService fileDownloadService) {
        this.mFileDownloadService = fileDownloadService;
    }

    /**
     * A non-null service gets the shared listener added; null removes the listener from the
     * service held so far. The field is replaced even when the remote call throws.
     */
    public void setWhitelistService(final IWhitelistService whitelistService) {
        try {
            if (whitelistService == null) {
                if (mWhitelistService != null) {
                    mWhitelistService.removeWhitelistServiceListener(mWhitelistServiceListener);
                }
            }
            else {
                whitelistService.addWhitelistServiceListener(mWhitelistServiceListener);
            }
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        this.mWhitelistService = whitelistService;
    }

    /**
     * True when no tab id is held; needs initialize() first.
     */
    public boolean isTabEmpty() {
        return mTabIdHolder.getTabCount() < 1;
    }

    public void requestToAddNewTab() {
        requestToAddNewTab(null);
    }

    public void requestToAddNewTabAsOutside() {
        requestToAddNewTabAsOutside(null);
    }

    public void requestToAddNewTab(final String url) {
        requestToAddNewTab(url, false);
    }

    public void requestToAddNewTab(final String url, final boolean referer) {
        requestToAddNewTabImpl(url, false, referer);
    }

    public void requestToAddNewTabAsOutside(final String url) {
        requestToAddNewTabImpl(url, true, false);
    }

    /**
     * Shared path for user and outside-launched foreground tabs; a full holder only shows the
     * warning dialog.
     */
    private void requestToAddNewTabImpl(final String url, final boolean isOutside,
            final boolean referer) {
        if (mTabIdHolder.isFull()) {
            mTooManyTabsAreOpenedDialog.show();
        }
        else {
            // The referer is read from the tab active before the new one is created, because
            // activation below replaces the active view.
            String refererUrl = null;
            if (referer) {
                TabView tabView = mTabLayout.getActiveView();
                if (tabView != null) {
                    refererUrl = tabView.getCurrentUrl();
                }
            }
            final int tabId = mTabLayout.addTabView(isOutside);
            // addTabId cannot refuse here, since isFull was checked above.
            mTabIdHolder.addTabId(tabId);
            mTabBar.addNewTabButton(tabId);
            // Activating before loading makes loadUrlOnActiveTab target the new tab.
            requestToChangeActiveTab(tabId);
            // A null, empty or literal "null" URL falls back to the saved home page.
            final String urlToLoad = !TextUtils.isEmpty(url) && !"null".equals(url) ? url
                    : PreferenceValueUtils.getPreferenceValueHolder(mActivity).getHomePageUrl();
            mTabLayout.loadUrlOnActiveTab(urlToLoad, refererUrl);
            updateTabLayoutVisibility();
            // Each foreground opening rewrites the saved tab list and active index.
            saveCurrentTabState();
        }
    }

    /**
     * Like requestToAddNewTabImpl but the active tab is left alone, the URL is loaded by tab id
     * without a home-page fallback, and the tab state is not saved.
     */
    public void requestToAddNewTabAsBackground(final String url, final boolean referer) {
        if (mTabIdHolder.isFull()) {
            mTooManyTabsAreOpenedDialog.show();
        }
        else {
            String refererUrl = null;
            if (referer) {
                TabView tabView = mTabLayout.getActiveView();
                if (tabView != null) {
                    refererUrl = tabView.getCurrentUrl();
                }
            }
            final int tabId = mTabLayout.addTabView();
            mTabIdHolder.addTabId(tabId);
            mTabBar.addNewTabButton(tabId);
            mTabLayout.loadUrlOnTab(tabId, url, refererUrl);
            updateTabLayoutVisibility();
        }
    }

    public void requestToDeleteActiveTab() {
        Logger.traceLog();
        if (!isTabEmpty()) {
            final int tabId = getActiveTabId();
            // removeTabId already moves the active id to a neighbour (or -1), so getActiveTabId()
            // below returns the tab to show next.
            mTabIdHolder.removeTabId(tabId);
            mTabBar.removeButtonByTabId(tabId);
            mTabLayout.removeTabViewByTabId(tabId);
            // With the last tab gone this passes -1: the holder keeps -1, the tab bar step is
            // skipped and the title is cleared.
            requestToChangeActiveTab(getActiveTabId());
            updateTabLayoutVisibility();
        }
    }

    public void requestToDeleteNotActiveTab() {
        Logger.traceLog();
        if (!isTabEmpty()) {
            // The ids are collected first because removing while indexing the holder would shift
            // the indices.
            final int count = mTabIdHolder.getTabCount();
            if (count > 1) {
                final int activeTabId = getActiveTabId();
                final List<Integer> needToDeleteIds = new ArrayList<Integer>();
                for (int i = 0; i < count; i++) {
                    final int tabId = mTabIdHolder.getTabIdByIndex(i);
                    if (tabId != activeTabId) {
                        needToDeleteIds.add(tabId);
                    }
                }
                if (needToDeleteIds.size() > 0) {
                    // The first doomed tab becomes active before removal; each removal then hands
                    // the active id to a neighbour, and the original tab is reactivated once all
                    // others are gone.
                    requestToChangeActiveTab(needToDeleteIds.get(0));
                }
                for (Integer id : needToDeleteIds) {
                    mTabIdHolder.removeTabId(id);
                    mTabBar.removeButtonByTabId(id);
                    mTabLayout.removeTabViewByTabId(id);
                }
                requestToChangeActiveTab(activeTabId);
                updateTabLayoutVisibility();
            }
        }
    }

    /**
     * The layout and navigation bar are updated even if the holder rejects an unknown id, in which
     * case the holder keeps its previous active id. For a real tab, the tab bar highlights it and
     * its WebView is registered for the activity's context menu.
     */
    public void requestToChangeActiveTab(final int tabId) {
        mTabIdHolder.makeTabActive(tabId);
        mTabLayout.doActiveByTabId(tabId);
        mNavBar.updateNavigationState();
        if (tabId > -1) {
            mTabBar.makeButtonActiveAtTabId(tabId);
            TabView tabView = mTabLayout.getActiveView();
            if (tabView != null) {
                final WebView webView = tabView.getWebView();
                mActivity.registerForContextMenu(webView);
            }
        }
        setActivityTitleMessage();
    }

    /**
     * With no tabs the URL opens a new tab, which also saves tab state; otherwise the active tab
     * loads it with no referer.
     */
    public void requestToLoadUrlOnActiveTab(String url) {
        if (isTabEmpty()) {
            requestToAddNewTab(url);
        }
        else {
            mTabLayout.loadUrlOnActiveTab(url, null);
        }
    }

    public void requestToGoHomeOnActiveTab() {
        requestToLoadUrlOnActiveTab(PreferenceValueUtils.getPreferenceValueHolder(mActivity)
                .getHomePageUrl());
    }

    public void requestToMakeUrlBarEditable() {
        mTabLayout.showUrlBarOnTheTop();
    }

    public void requestToReleaseUrlBar() {
        mTabLayout.hideUrlBar();
    }

    public int getActiveTabId() {
        return mTabIdHolder.getActiveTabId();
    }

    /**
     * The file name is joined to the download directory and checked before anything is written; an
     * existing file needs an OK from the user before the download starts again under the same
     * name.
     */
    public void requestToDownload(final String url, final String filename, final String mimetype) {
        String localFilePath = DOWNLOAD_DIRECTORY + filename;
        if (!isInsideDownloadDirectory(localFilePath)) {
            Logger.w("Download file name points outside the download directory. Ignore it.");
            return;
        }
        if (new File(localFilePath).exists()) {
            new AlertDialog.Builder(mActivity).setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.confirm_overwrite)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            doStartDownload(url, filename, mimetype);
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create().show();
        }
        else {
            doStartDownload(url, filename, mimetype);
        }
    }

    /**
     * Renders the whole captured page, not just the visible part, into a bitmap of the picture's
     * size and saves it as a JPEG at quality 80 named by the current time in milliseconds.
     */
    public void requestToSaveCurrentWebViewPicture() {
        WebView webView = mTabLayout.getActiveView().getWebView();
        String fileName = System.currentTimeMillis() + ".jpg";
        File d = new File(DOWNLOAD_DIRECTORY);
        // Creates the download directory if needed; FileOutputStream fails when it is missing.
        d.mkdirs();
        String localFilePath = DOWNLOAD_DIRECTORY + fileName;
        try {
            Picture picture = webView.capturePicture();
            Bitmap b = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(),
                    Bitmap.Config.ARGB_4444);
            Canvas c = new Canvas(b);
            picture.draw(c);
            FileOutputStream fos = new FileOutputStream(localFilePath);
            if (fos != null) {
                b.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();
            }
            int fileSize = (int) new File(localFilePath).length();
            // The capture is recorded in the download provider so it appears with the other
            // downloads.
            DownloadProvider.store(mActivity.getContentResolver(), "file://" + localFilePath,
                    "image/jpg", localFilePath, fileName, webView.getTitle(), fileSize);
            Toast.makeText(mActivity, R.string.capture_success, Toast.LENGTH_SHORT)
                    .show();
        }
        catch (Throwable t) {
            t.printStackTrace();
            Toast.makeText(mActivity, R.string.capture_unsuccessful, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Chooses the template from the selected engine resource, or the agency template in agency
     * mode, and inserts the query. The hard-coded template is used only if reading the resource
     * throws. Example: with an engine whose URL contains "wikipedia", the query "a b" becomes
     * "a%20b" and is put in place of the placeholder directly.
     */
    public String getSearchUrl(String inQuery) {
        final Context context = mActivity.getApplicationContext();
        int searchEngineId = ChooseSearchProvider.getUrl(context);
        String baseUrl = "https://www.google.com/search?q=%s";
        boolean encoded = false;
        try {
            String engineUrl = mActivity.getString(searchEngineId);
            if (isAgencyModeEnabled()) {
                baseUrl = createAgencySearchUrlString();
            }
            else {
                baseUrl = engineUrl;
            }
            // The encoding choice follows the engine resource even in agency mode, since engineUrl
            // is inspected, not baseUrl.
            if (engineUrl.contains("wikipedia") || engineUrl.contains("twitter")) {
                inQuery = Uri.encode(inQuery);
                encoded = true;
            }
            if (engineUrl.contains("kakaku.com")) {
                try {
                    // The query is Shift_JIS-encoded; if the charset is unavailable the query
                    // stays as typed.
                    inQuery = URLEncoder.encode(inQuery, "Shift_JIS");
                    encoded = true;
                }
                catch (UnsupportedEncodingException e) {
                    Log.e("Shift_JIS", e.getMessage());
                }
            }
        }
        catch (Exception e) {
            // On failure encoded stays false, so the default template goes through
            // composeSearchUrl.
            Crashlytics.log(Log.ERROR, "robin", GET_SEARCH_STRING_FROM_RESOURCE_FAIL);
        }
        // A query encoded above goes into the template as it is; composeSearchUrl URL-encodes
        // any other as UTF-8 and returns null if the template has no "%s".
        String result = encoded ? baseUrl.replace(QUERY_PLACE_HOLDER, inQuery)
                : URLUtil.composeSearchUrl(inQuery, baseUrl, QUERY_PLACE_HOLDER);
        Log.e("search link", result);
        return result;
    }

    /**
     * False when no agency mode was set.
     */
    public boolean isAgencyModeEnabled() {
        return mAgencyMode != null && mAgencyMode.getAgencyMode();
    }

    public String getAgencyId() {
        return isAgencyModeEnabled() ? mAgencyMode.getAgencyID() : null;
    }

    /**
     * Appends a Keywords parameter holding the placeholder, so the agency URL takes the query like
     * any other template.
     */
    private String createAgencySearchUrlString() {
        final AgencySharedPreferences pref = new AgencySharedPreferences(mActivity);
        return pref.getAgencySearchURL(false) + "&Keywords=%s";
    }

    /**
     * The WebView fills the message's data with the focused link's "url" and sends it to the
     * handler, which then opens the link in a new tab.
     */
    public void openCurrentHrefNode(final boolean background) {
        WebView webView = mTabLayout.getActiveView().getWebView();
        // The handler uses the WebView's own looper, so handleMessage runs on the WebView's
        // thread.
        LoadHrefNodeHandler handler = new LoadHrefNodeHandler(webView.getHandler().getLooper(),
                background);
        Message hrefMsg = new Message();
        hrefMsg.setTarget(handler);
        webView.requestFocusNodeHref(hrefMsg);
    }

    /**
     * Receives the focused link URL; background picks between a tab that stays behind and one that
     * becomes active, both with the current page as referer.
     */
    private class LoadHrefNodeHandler extends Handler {
        private boolean background;

        public LoadHrefNodeHandler(Looper looper, boolean background) {
            super(looper);
            this.background = background;
        }

        @Override
        public void handleMessage(Message msg) {
            String url = (String) msg.getData().get("url");
            // A missing or empty "url" entry means no link had focus.
            if (url == null || url.length() == 0) {
                Logger.w("URL is empty. Ignore it.");
            }
            else if (background) {
                requestToAddNewTabAsBackground(url, true);
            }
            else {
                requestToAddNewTab(url, true);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links, so a name like "../x" resolves outside and is
     * rejected. Adding the separator stops a sibling whose name starts with the directory's name
     * from matching, and a name that resolves to the directory itself also fails. Any IOException
     * counts as outside.
     */
    private static boolean isInsideDownloadDirectory(final String localFilePath) {
        try {
            String base = new File(DOWNLOAD_DIRECTORY).getCanonicalPath();
            String target = new File(localFilePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }

    private void doStartDownload(final String url, final String filename, final String mimetype) {
        final Intent intent = new Intent(mActivity, DownloadListActivity.class);
        // Tapping the download notification opens the download list; FLAG_IMMUTABLE keeps the
        // intent from being altered by the receiver.
        final PendingIntent contentIntent = PendingIntent.getActivity(mActivity, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        if (mFileDownloadService != null) {
            try {
                mFileDownloadService.startDownload(DOWNLOAD_ID, url, DOWNLOAD_DIRECTORY, filename,
                        mimetype, contentIntent);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Offers two choices by item position: 0 saves the page source as HTML, 1 confirms and then
     * saves a screenshot.
     */
    public void requestToSaveThisPage() {
        final TabView tabView = mTabLayout.getActiveView();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        String urlString = tabView.getCurrentUrl();
                        Uri uri = Uri.parse(urlString);
                        // An opaque URL (about:blank, data:) has no path; its scheme names the file.
                        String pathString = uri.isOpaque() ? uri.getScheme() : uri.getPath();
                        // Takes the last path segment: a path "/dir/page.php" gives "page.php",
                        // which becomes "page.php.html" below.
                        String filename = pathString.substring(pathString.lastIndexOf('/') + 1,
                                pathString.length());
                        // A path ending in "/" leaves an empty name, so the host part is used
                        // instead, giving for example "host.html".
                        if (TextUtils.isEmpty(filename)) {
                            filename = uri.getAuthority();
                        }
                        if (!filename.endsWith(".html") && !filename.endsWith(".htm")) {
                            filename += ".html";
                        }
                        // Goes through requestToDownload, so the directory check and overwrite
                        // prompt apply.
                        requestToDownload(urlString, filename, "text/html");
                        break;
                    case 1:
                        new AlertDialog.Builder(mActivity)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(R.string.confirm_save_screen_image)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                                requestToSaveCurrentWebViewPicture();
                                            }
                                        }).setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                            }
                                        }).create().show();
                        break;
                }
            }
        };
        new AlertDialog.Builder(mActivity).setItems(R.array.save_page_items, listener).create()
                .show();
    }

    /**
     * clearCache(true) also removes files on disk; the cache is application-wide, so clearing it
     * through any WebView has the same effect.
     */
    public void clearCache() {
        TabView tabView = mTabLayout.getActiveView();
        if (tabView != null) {
            tabView.getWebView().clearCache(true);
        }
        else {
            mFakeWebViewForCacheDeleting.clearCache(true);
        }
    }

    public boolean canGoBackOnActiveTab() {
        TabView tabView = mTabLayout.getActiveView();
        return tabView == null ? false : tabView.getWebView().canGoBack();
    }

    public boolean canGoForwardOnActiveTab() {
        TabView tabView = mTabLayout.getActiveView();
        return tabView == null ? false : tabView.getWebView().canGoForward();
    }

    public String getUrlOnActiveTab() {
        TabView tabView = mTabLayout.getActiveView();
        return tabView != null ? tabView.getCurrentUrl() : "";
    }

    /**
     * Always true; the tab limit is enforced when a tab is added.
     */
    public boolean canCreateNewTab() {
        return true;
    }

    public void requestPageForwardOnActiveTab() {
        TabView tabView = mTabLayout.getActiveView();
        if (tabView != null) {
            tabView.getWebView().goForward();
        }
    }

    public void requestPageBackOnActiveTab() {
        TabView tabView = mTabLayout.getActiveView();
        if (tabView != null) {
            tabView.getWebView().goBack();
        }
    }

    /**
     * The footer height lets the search input screen account for the bars that are currently
     * shown.
     */
    public void requestToStartSearch() {
        mActivity.closeOptionsMenu();
        Intent intent = new Intent(mActivity, SearchInputActivity.class);
        intent.putExtra("KEY_FOOTER_HEIGHT", getFooterHeight());
        mActivity.startActivityForResult(intent, ICalbeniaForAndroidActivity.KEYWORD_INPUT_PAGE);
    }

    public void requestToEditUrl(String url) {
        mActivity.closeOptionsMenu();
        Intent intent = new Intent(mActivity, UrlInputActivity.class);
        intent.putExtra("KEY_URL", url);
        mActivity.startActivityForResult(intent, ICalbeniaForAndroidActivity.URL_INPUT_PAGE);
    }

    public void requestToSetActivePageAsHomePage() {
        TabView tabView = mTabLayout.getActiveView();
        if (tabView != null) {
            PreferenceValueUtils.saveHomePageUrl(mActivity, tabView.getCurrentUrl());
        }
    }
    
    /**
     * Runs doInPageSearch once the user confirms a non-empty keyword.
     */
    public void requestToSearchInPage() {
        mInPageSearchKeywordDialog.show();
    }

    /**
     * The new visibility is computed before animating, and is applied only after the animation
     * ends, posted to the handler; the dummy tab area follows the tab bar.
     */
    public void toggleTabBarVisibility() {
        final int nextVisibility = mTabBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        Animation animation;
        if (nextVisibility == View.VISIBLE) {
            animation = AnimationUtils.loadAnimation(mActivity, R.anim.tabbar_visible);
        }
        else {
            animation = AnimationUtils.loadAnimation(mActivity, R.anim.tabbar_invisible);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                mHandler.post(new Runnable() {
                    public void run() {
                        mTabBar.setVisibility(nextVisibility);
                        mDummyAreaTab.setVisibility(nextVisibility);
                    }
                });
            }
        });
        mTabBar.startAnimation(animation);
    }
    
    /**
     * Sums the heights of the visible bars, each truncated to whole pixels: both visible gives
     * tabbar_height plus navbar_height, neither gives 0.
     */
    private int getFooterHeight() {
        int height = 0;
        if (mTabBar.getVisibility() == View.VISIBLE) {
            height += (int)mActivity.getResources().getDimension(R.dimen.tabbar_height);
        }
        if (mNavBar.getVisibility() == View.VISIBLE) {
            height += (int)mActivity.getResources().getDimension(R.dimen.navbar_height);
        }
        return height;
    }

    private void updateTabLayoutVisibility() {
        if (isTabEmpty()) {
            mTabLayout.setVisibility(View.GONE);
        }
        else {
            mTabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ordered list of open tab ids, in the order tabs were added, plus the active id; -1 means no
     * tab is active.
     */
    private class TabIdHolder {
        private List<Integer> tabIds;
        private int activeTabId = -1;
        private final int maxTabSize;

        private TabIdHolder(int maxTabSize) {
            tabIds = new ArrayList<Integer>(maxTabSize);
            this.maxTabSize = maxTabSize;
        }

        private boolean isFull() {
            return tabIds.size() >= maxTabSize;
        }

        /**
         * Unknown ids are refused and leave the active id unchanged.
         */
        private boolean makeTabActive(int tabId) {
            Logger.traceLog();
            boolean isActive;
            if (tabIds.contains(tabId)) {
                activeTabId = tabId;
                isActive = true;
            }
            else {
                isActive = false;
            }
            return isActive;
        }

        /**
         * Returns false without adding once maxTabSize ids are held.
         */
        private boolean addTabId(int tabId) {
            return tabIds.size() >= maxTabSize ? false : tabIds.add(tabId);
        }

        /**
         * If the removed id is active, the next tab to its right becomes active, or the one to its
         * left when it was last. Example with ids [3,5,8]: removing active 5 makes 8 active;
         * removing active 8 makes 5 active; with only [3], removing 3 leaves -1.
         */
        private boolean removeTabId(int tabId) {
            // Boxing matters: remove(Integer) deletes by value, whereas remove(int) would delete
            // by index.
            Integer tabIdInteger = tabId;
            if (getActiveTabId() == tabId) {
                int index = tabIds.indexOf(tabIdInteger);
                if (index == 0 && getTabCount() == 1) {
                    activeTabId = -1;
                }
                else if (index >= getTabCount() - 1) {
                    activeTabId = tabIds.get(index - 1);
                }
                else {
                    activeTabId = tabIds.get(index + 1);
                }
            }
            return tabIds.remove(tabIdInteger);
        }

        private int getTabCount() {
            return tabIds.size();
        }

        private int getActiveTabId() {
            return activeTabId;
        }

        /**
         * Gives -1 when no tab is active.
         */
        public int getActiveTabIndex() {
            return tabIds.indexOf(activeTabId);
        }

        public int getTabIdByIndex(int index) {
            return tabIds.get(index);
        }
    }

    public void requestToAddBookmarkCurrentPage() {
        TabView tabView = mTabLayout.getActiveView();
        if (tabView != null) {
            String title = tabView.getCurrentTitle();
            String url = tabView.getCurrentUrl();
            Intent intent = new Intent(mActivity, AddBookmarkPage.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            mActivity.startActivity(intent);
        }
    }

    public void requestToStopLoading() {
        mTabLayout.stopActiveTabLoading();
    }

    public void requestToReloadActiveTab() {
        mTabLayout.reloadActiveTab();
    }

    /**
     * Every tab's button shows loading; the URL bar and title change only when the tab is active.
     */
    public void onPageLoading(final int tabId, final String url) {
        mTabBar.setLoadingStateAtTabId(true, tabId);
        if (mTabLayout.isActiveByTabId(tabId)) {
            mTabLayout.setCurrentUrlToUrlBar();
            setActivityTitleMessage();
        }
    }

    public void onPageLoaded(final int tabId, String title, String url) {
        // A null or empty title shows the no_title string on the tab button.
        String buttonTitle = (title == null || title.equals("")) ? mActivity.getResources().getString(
                R.string.no_title) : title;
        mTabBar.setButtonStringAtTabId(tabId, buttonTitle);
        mTabBar.setLoadingStateAtTabId(false, tabId);
        if (mTabLayout.isActiveByTabId(tabId)) {
            mTabLayout.setCurrentUrlToUrlBar();
            mNavBar.updateNavigationState();
            setActivityTitleMessage();
        }
    }

    /**
     * Custom views such as full-screen video are shown only for the active tab; calls from
     * background tabs are ignored.
     */
    public void onShowCustomView(int tabId, View view, WebChromeClient.CustomViewCallback callback) {
        if (mTabLayout.isActiveByTabId(tabId)) {
            mActivity.onShowCustomView(view, callback);
        }
    }

    public void onHideCustomView(int tabId) {
        if (mTabLayout.isActiveByTabId(tabId)) {
            mActivity.onHideCustomView();
        }
    }

    public void hideCustomViewOnActiveTab() {
        mTabLayout.getActiveView().hideCustomView();
    }

    /**
     * Up to Gingerbread the WebView's own shift emulation is used; later versions dispatch a shift
     * key event instead.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public void emulateShiftHeldOnActiveTab() {
        final TabView tabView = mTabLayout.getActiveView();
        if (tabView != null) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
                tabView.getWebView().emulateShiftHeld();
            }
            else {
                emulateShiftHeld(tabView.getWebView());
            }
        }
    }

    /**
     * Sends a left-shift ACTION_DOWN event to the WebView; any exception is rethrown as an
     * AssertionError.
     */
    private void emulateShiftHeld(WebView view)
    {
        try
        {
            KeyEvent shiftPressEvent = new KeyEvent(0,0, 
                    KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_SHIFT_LEFT,
                    0,0);
            shiftPressEvent.dispatch(view);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Stores every open URL with the tab count and the active tab's position so restoreTabs can
     * rebuild them.
     */
    public void saveCurrentTabState() {
        int tabSize = mTabIdHolder.getTabCount();
        List<String> openedUrls = mTabLayout.getAllViewsUrl();
        PreferenceValueUtils.saveCurrentTabState(mActivity, openedUrls, tabSize);
        PreferenceValueUtils.saveActiveTabIndex(mActivity, mTabIdHolder.getActiveTabIndex());
    }

    /**
     * Each saved URL is reopened through requestToAddNewTab, which activates and saves each tab in
     * turn; afterwards the saved active position is reapplied if the number of tabs actually
     * reopened exceeds it.
     */
    public void restoreTabs() {
        PreferenceValueUtils.PreferenceValueHolder holder = 
                PreferenceValueUtils.getPreferenceValueHolder(mActivity);
        if (holder.getCurrentTabSize() >= 1) {
            List<String> urls = holder.getTabUrlsOpened();
            for (String url : urls) {
                requestToAddNewTab(url);
            }
            int activeTabIndex = holder.getActiveTabIndex();
            if (mTabIdHolder.getTabCount() > activeTabIndex) {
                requestToChangeActiveTab(mTabIdHolder.getTabIdByIndex(activeTabIndex));
            }
        }
    }

    public void onSelectionDone() {
        mTabLayout.closeDialogs();
    }

    public void onSelectionStart() {
        mTabLayout.showSelectDialog();
    }

    /**
     * Words are split on an ASCII space or an ideographic space. The asset script is loaded
     * followed by one highlight call per word, an alert with the match count and a scroll to the
     * first highlight, all in a single javascript: URL on the active tab. Example: with eight
     * words, the seventh and eighth both get "lightskyblue".
     */
    private void doInPageSearch(String keyword) {
        String[] words = keyword.split(" |\u3000");
        InputStream fileInputStream;
        try {
            fileInputStream = mActivity.getAssets().open("SearchWebView.js");
            // The whole asset is read in one call into a buffer sized by available().
            byte[] readBytes = new byte[fileInputStream.available()];
            fileInputStream.read(readBytes);
            fileInputStream.close();
            String jsString = new String(readBytes);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < words.length; i++) {
                String color = null;
                if (i < highlightColors.length) {
                    color = highlightColors[i];
                }
                else {
                    color = highlightColors[highlightColors.length - 1]; 
                }
                // escape the keyword so it stays inside the JavaScript string literal
                String word = words[i].replace("\\", "\\\\").replace("'", "\\'");
                sb.append("MyApp_HighlightAllOccurencesOfString('" + word + "','" + color + "');");
            }
            sb.append("alert('" + mActivity.getString(R.string.dialog_found) + ": ' + MyApp_SearchResultCount);");
            sb.append("MyApp_ScrollToHighlightTop();");
            mTabLayout.getActiveView().getWebView().loadUrl("javascript:" + jsString + sb.toString());
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty with no active tab; while loading, the loading label plus the URL; otherwise the page
     * title.
     */
    private void setActivityTitleMessage() {
        TabView tabView = mTabLayout.getActiveView();
        String message;
        if (tabView == null) {
            message = "";
        }
        else if (tabView.isLoading()) {
            message = mActivity.getString(R.string.loading) + " " + tabView.getCurrentUrl();
        }
        else {
            message = tabView.getCurrentTitle();
        }
        mActivity.setTitle(message);
    }

    public boolean isActiveTabLaunchedFromOutside() {
        TabView tabView = mTabLayout.getActiveView();
        return tabView == null ? false : tabView.isLaunchedFromOutside();
    }

    /**
     * With an active tab the current title and URL are passed on, the title falling back to the
     * URL; with none, both extras are null.
     */
    public void bookmarksOrHistoryPicker(boolean startWithHistory) {
        String title = null;
        String url = null;
        if (mTabLayout.getActiveView() != null) {
            WebView current = mTabLayout.getActiveView().getWebView();
            title = current.getTitle();
            url = current.getUrl();
            if (title == null) {
                title = url;
            }
        }
        final Intent intent = new Intent(mActivity, CombinedBookmarkHistoryActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        mActivity.startActivityForResult(intent, ICalbeniaForAndroidActivity.COMBO_PAGE);
    }

    /**
     * Inflated on the first call and the same view returned afterwards.
     */
    public View getLoadingProgressView() {
        if (mVideoProgressView == null) {
            mVideoProgressView = LayoutInflater.from(mActivity).inflate(R.layout.video_loading_progress, null);
        }
        return mVideoProgressView;
    }

    public void requestToResolveWhitelistedUrl(final int tabId, final String url, final long timeStamp) {
        // Copied to a local so the background task keeps the service set now even if the field is
        // changed later.
        final IWhitelistService whitelistService = mWhitelistService;
        if (whitelistService != null) {
            // The remote call is made off the calling thread on the service set now; failures are
            // only logged.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        whitelistService.request(tabId, url, timeStamp);
                    }
                    catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        }
    }

    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public void requestToClosePopupWindows() {
        mTabBar.closeTabButtonPopupWindow();
    }

    public View getTouchDetectingView() {
        return mTouchDetecting;
    }

    public void updateWhitelist() {
        if (mWhitelistService != null) {
            try {
                mWhitelistService.updateList();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by the remote whitelist service; the result is posted to the handler's thread before
     * any view is touched. A positive resultType is passed to the tab as true, and a tab that has
     * since closed is skipped.
     */
    private IWhitelistServiceListener mWhitelistServiceListener = new IWhitelistServiceListener.Stub() {
        
        @Override
        public void onResultReceived(final int id, final String url, final int resultType,
                final long timeStamp) throws RemoteException {
            Logger.traceLog();
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    final boolean trusted = resultType > 0;
                    TabView tabView = mTabLayout.getTabViewByTabId(id);
                    if (tabView != null) {
                        tabView.setUrlTrustedState(url, trusted, timeStamp);
                    }
                }
            });
        }
    };
}
