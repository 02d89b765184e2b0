/*
 * Runs the browser's main screen. onCreate builds the layout and hands the tab bar, tab layout and
 * navigation bar to a TabWindowManager, then opens restored tabs, a blank tab or the URL from the
 * launching intent. View and search intents, input-screen results and context-menu picks are
 * turned into URLs by fixUrl and smartUrlFilter, then passed to the tab manager as load or new-tab
 * requests. onResume binds the download and whitelist services and schedules a whitelist refresh;
 * onPause undoes both, so the two must stay paired. Exiting goes through doExit, an optional
 * confirm dialog and exitImpl, whose flag makes onDestroy kill the process.
 */
package jp.co.calbenia.android.ilunascape.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.agency.AgencyMode;
import jp.co.calbenia.android.ilunascape.bookmark.OBHelper;
import jp.co.calbenia.android.ilunascape.bookmark.OnlineBookmarkSerializer;
import jp.co.calbenia.android.ilunascape.download.IFileDownloadService;
import jp.co.calbenia.android.ilunascape.provider.CalbeniaBrowser;
import jp.co.calbenia.android.ilunascape.search.DefaultSearchEngine;
import jp.co.calbenia.android.ilunascape.search.SearchEngine;
import jp.co.calbenia.android.ilunascape.util.DefaultBrowserUtils;
import jp.co.calbenia.android.ilunascape.util.Logger;
import jp.co.calbenia.android.ilunascape.util.Logger.AppType;
import jp.co.calbenia.android.ilunascape.util.Patterns;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;
import jp.co.calbenia.android.ilunascape.util.Regex;
import jp.co.calbenia.android.ilunascape.util.UrlUtils;
import jp.co.calbenia.android.ilunascape.venus.EndpointProvider;
import jp.co.calbenia.android.ilunascape.venus.VenusManager;
import jp.co.calbenia.android.ilunascape.view.NavigationBar;
import jp.co.calbenia.android.ilunascape.view.TabBar;
import jp.co.calbenia.android.ilunascape.view.TabLayout;
import jp.co.calbenia.android.ilunascape.view.TabWindowManager;
import jp.co.calbenia.android.ilunascape.whitelist.IWhitelistService;

/**
 * Also registers as the context-menu listener, so long-pressing a page view lands in
 * onCreateContextMenu.
 */
public class ICalbeniaForAndroidActivity extends Activity implements OnCreateContextMenuListener {
	/**
	 * Request codes that onActivityResult compares against; each must stay distinct, because the
	 * branch chosen there depends only on this value and the result code.
	 */
	public static final int COMBO_PAGE = 1;
	public static final int PREFERENCES_PAGE = 3;
	public static final int FILE_SELECTED = 4;
    public static final int URL_INPUT_PAGE = 11;
    public static final int KEYWORD_INPUT_PAGE = 12;
    /**
     * Key read from a search intent's APP_DATA bundle in getUrlDataFromIntent; its value replaces
     * "browser-suggest" in the suggest source parameter of a search URL.
     */
    static final String SEARCH_SOURCE = "source"; 
    static final String GOOGLE_SEARCH_SOURCE_TYPE = "browser-type";
    static final String GOOGLE_SEARCH_SOURCE_GOTO = "browser-goto";
    static final String GOOGLE_SEARCH_SOURCE_SEARCHKEY = "browser-key";
    static final String GOOGLE_SEARCH_SOURCE_SUGGEST = "browser-suggest";
    /**
     * Substituted as the source id when no APP_DATA source is present, and always for typed
     * keywords in getUrlDataFromKeyword.
     */
    static final String GOOGLE_SEARCH_SOURCE_UNKNOWN = "unknown";
	
	private ViewGroup mMainFrame;
	private AlertDialog mAdviceDialog;
	private ClipboardManager mClipboardManager;
	private Toast mCannotGoBackToast;
	private Runnable mCannotGoBackToastRunnable;
	private Handler mHandler;
	private ViewGroup mBrowserLayout;
	private ContentResolver mResolver;
	/**
	 * Set only by exitImpl and cleared on every onResume; onDestroy kills the process only while
	 * it is true, so a plain finish by the system leaves the process alive.
	 */
	private boolean doesExit;
	/**
	 * Non-null exactly while a fullscreen custom view from the web chrome client covers the
	 * browser; onPrepareOptionsMenu, onPause and onKeyUp all branch on it.
	 */
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	/**
	 * The three flags form the small state machine in onMenuOpened: whether the options panel is
	 * open, whether a rotation happened while it was open, and whether the URL bar is currently
	 * editable.
	 */
	private boolean mOptionsMenuOpen;
	private boolean mConfigChanged;
	private boolean mIconView;
	private TabWindowManager mTabWindowManager;
	private OnlineBookmarkSerializer mSerializer;
	private PreferenceValueUtils.PreferenceValueHolder mPreferenceValueHolder; 
	private AgencyMode mAgencyMode;
	/**
	 * Full-size, centred params used when a custom view is added on top of mMainFrame.
	 */
	static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = 
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,
                Gravity.CENTER);	
	
	@Override
	protected void onStart(){
		super.onStart();
		// A fresh AgencyMode is made on every start; onResume and saveSessionLog read it, which is
		// safe because onStart always runs before them.
		mAgencyMode = new AgencyMode(this);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
		// Runs after mAgencyMode exists, because the session log records the agency id when agency
		// mode is on.
		saveSessionLog();
		
		
	}
	

	@Override
	protected void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
		// delete is also called from onPause, so it runs on both pause and stop.
		mAgencyMode.delete();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Crash reporting is set up before anything else in onCreate, so failures in the setup
		// below are still reported.
		Fabric.with(this,new Crashlytics());
		Fabric.with(this, new Crashlytics());
		Logger.traceLog();

		mSerializer = new OnlineBookmarkSerializer(this);


		// createInstance must run before onResume calls
		// CookieSyncManager.getInstance().startSync().
		CookieSyncManager.createInstance(this.getApplicationContext());
		CookieManager.getInstance().removeExpiredCookie();

		// Preferences are migrated to the current app version before the holder is read, so the
		// holder reflects migrated values.
		PreferenceValueUtils.versionUpPrefsIfNeeded(this, getVersion());
		mPreferenceValueHolder = PreferenceValueUtils.getPreferenceValueHolder(this);

		// requestWindowFeature has to be called before setContentView; the platform rejects it
		// afterwards.
		if(mPreferenceValueHolder.isHideTitlebar()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.main);

		mMainFrame = (ViewGroup) findViewById(R.id.mainFrame);
		mBrowserLayout = (ViewGroup) findViewById(R.id.browserLayout);
		
		mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		mResolver = getContentResolver();
		
		// One-time tip shown by showToastOnExitByMenuIfNeeded. Because its dismiss listener calls
		// exitImpl, closing it in any way finishes the activity.
		mAdviceDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(
				R.string.tips).setMessage(R.string.toast_advice_at_first_time).setPositiveButton(
						android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).create();
		mAdviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				exitImpl();
			}
		});
		
		// Built once and reused, so onKeyUp can cancel a showing toast and post it again,
		// restarting it on repeated back presses.
		mCannotGoBackToast = Toast.makeText(this, R.string.toast_cannnot_goback, Toast.LENGTH_SHORT);
		mHandler = new Handler();
		mCannotGoBackToastRunnable = new Runnable() {
			@Override
			public void run() {
				mCannotGoBackToast.show();
			}
		};
		
		TabLayout browserTabLayout = (TabLayout) findViewById(R.id.mainTabLayout);
		TabBar browserTabBar = (TabBar) findViewById(R.id.mainTabBar);
		NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navigationBar);
		// initialize must run before restoreTabs or any add request, since both work on the
		// structures it sets up.
		mTabWindowManager = new TabWindowManager(this, browserTabLayout, browserTabBar, navigationBar);
		mTabWindowManager.initialize();
		if (mPreferenceValueHolder.isRestoreTabs()) {
			mTabWindowManager.restoreTabs();
		}
		
		final Intent intent = getIntent();
		final UrlData urlData = getUrlDataFromIntent(intent);
		// An empty intent only guarantees at least one tab, adding a blank one when restore
		// produced none. A URL is opened in a new outside tab unless showExploitDialogIfNeeded
		// handled it already.
		if (urlData.isEmpty()) {
			if (mTabWindowManager.isTabEmpty()) {
				mTabWindowManager.requestToAddNewTab();
			}
		} else {
			final boolean treated = showExploitDialogIfNeeded(urlData);
			// if exploit alert dialog is not shown, load url
			if (! treated) {
				mTabWindowManager.requestToAddNewTabAsOutside(urlData.mUrl);
			}
		}
		// Starts loading online bookmarks into mSerializer using the application context.
		OBHelper.getBookmarks(getApplicationContext(), mSerializer);

        DefaultBrowserUtils.firstStartCheck(this);
        
		// The GUID is created only once and kept across launches, while SESS gets a new random
		// UUID on every onCreate.
		if (TextUtils.isEmpty(mPreferenceValueHolder.getGUID())) {
			PreferenceValueUtils.saveGUID(this, UUID.randomUUID().toString());
		}
		PreferenceValueUtils.saveSESS(this, UUID.randomUUID().toString());
		
		final String version = getVersion();
		// The endpoint provider is initialised before VenusManager. Any JSON cached in preferences
		// is parsed first, so the manager starts from the stored data before its own initialize.
		EndpointProvider endpointProvider = EndpointProvider.getInstance();
		String defaultEndpointUrl = mPreferenceValueHolder.getVenusEndpointUrl();
		endpointProvider.initialize(this, version, defaultEndpointUrl);
		VenusManager venusManager = VenusManager.getInstance();
		String venusJson = mPreferenceValueHolder.getVenusJSON();
		if (! TextUtils.isEmpty(venusJson)) {
			venusManager.parseJSON(venusJson);
		}
		venusManager.initialize(this, version);
	}
	
	/**
	 * Returns the package's versionName, or "" when the package lookup fails; onCreate passes the
	 * result to the preference migration and to both endpoint services.
	 */
	public String getVersion() {
		String version = "";
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES); 
			version = pi.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.traceLog();
		// Paired with stopSync in onPause, so cookies sync only while the activity is in the
		// foreground.
		CookieSyncManager.getInstance().startSync();
		// Cleared on resume so an exit requested earlier but not completed does not kill the
		// process on a later destroy.
		doesExit = false;
		// Re-read on every resume because the settings screen started from the menu may have
		// changed values.
		mPreferenceValueHolder = PreferenceValueUtils.getPreferenceValueHolder(this);
		
		int orientation = getResources().getConfiguration().orientation;
		((ICalbeniaApplication) getApplication()).setFirstOrientation(orientation);
		// Locks to whichever orientation is current; other orientation values leave rotation
		// unlocked.
		if (mPreferenceValueHolder.isLockRotation()) {
			lockScreenOrientation();
		}
		doBindDownloadService();
		doBindWhitelistService();
        mTabWindowManager.setAgencyMode(mAgencyMode);
		// Agency detection. A stored agency mode wins; otherwise any ACTION_MAIN launch counts as
		// an agency launch, and AGENCY_ID and STORE_ID are stored only when both are non-empty and
		// the tab manager is not already in agency mode.
		boolean isAgency = false;
		String agencyId = null;
        if (mAgencyMode.getAgencyMode()) {
        	isAgency = true;
        	agencyId = mAgencyMode.getAgencyID();
        }
        else {
			Intent intent = getIntent();
			if (intent != null && Intent.ACTION_MAIN.equals(intent.getAction())) {
				agencyId = intent.getStringExtra("AGENCY_ID");
				String store = intent.getStringExtra("STORE_ID");
				if (! TextUtils.isEmpty(agencyId) && ! TextUtils.isEmpty(store) && !mTabWindowManager.isAgencyModeEnabled()){
					mAgencyMode.setAgencyInfo(agencyId, store);
				}
				isAgency = true;
			}
        }
        // Logs at most one install ever. The check needs a non-empty id, so an ACTION_MAIN launch
        // without AGENCY_ID logs nothing.
        saveInstallLogIfNeeded(isAgency, agencyId);
        // INTERVAL is one hour and the handler does not post again, so each resume schedules one
        // check; onPause removes it if it has not fired yet.
        mCheckWhitelistHandler.sendMessageDelayed(
        		mCheckWhitelistHandler.obtainMessage(CHECK_WHITELIST, 0, 0), INTERVAL);
        
        DefaultBrowserUtils.showSetAsDefaultDialog(getPackageManager(), getIntent(), this);
	}
	
	/**
	 * Writes the agency install log only when the booted flag is unset, then sets the flag, so
	 * later launches skip it.
	 */
	private void saveInstallLogIfNeeded(boolean isAgency, String id) {
		if(isAgency && !TextUtils.isEmpty(id) && !mPreferenceValueHolder.hasBooted()){
        	Logger.saveInstallLog(AppType.AGENCY,id);
        	PreferenceValueUtils.saveBooted(this , true);
		}
	}
	
	private void saveSessionLog(){
		if (mAgencyMode.getAgencyMode()) {
			Logger.saveSessionLog(AppType.AGENCY, mAgencyMode.getAgencyID());
		} else {
			Logger.saveSessionLog();
		}
	}
	
	@Override
	protected void onPause() {
		Logger.traceLog();
		// The tab state is saved first, while all tabs are still intact, before services are
		// unbound.
		mTabWindowManager.saveCurrentTabState();
		mCheckWhitelistHandler.removeMessages(CHECK_WHITELIST);
		doUnbindDownloadService();
		doUnbindWhitelistService();
		mAgencyMode.delete();
		// Leaves fullscreen video through the active tab when pausing, so the browser layout is
		// visible again on return.
		if (mCustomView != null) {
			mTabWindowManager.hideCustomViewOnActiveTab();
		}
		CookieSyncManager.getInstance().stopSync();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.traceLog();
		
		// shutdown applicatin immediately 
		if (doesExit) {
			Logger.d("shutdown calbenia.");
			Process.killProcess(Process.myPid());
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true; 
	}
	
    /**
     * Returning false while a custom view is shown keeps the menu from appearing over fullscreen
     * video. Otherwise the page-dependent items are enabled only when at least one tab exists, and
     * Select Text is shown only below Gingerbread.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;
        if (mCustomView == null) {
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
        		menu.findItem(R.id.menuSelectText).setVisible(true);
        	}
        	result = !mTabWindowManager.isTabEmpty();
        	menu.findItem(R.id.menuShareThisPage).setEnabled(result);
			menu.findItem(R.id.menuInPageSearch).setEnabled(result);
			menu.findItem(R.id.menuSaveThisPage).setEnabled(result);
        	menu.findItem(R.id.menuSelectText).setEnabled(result);
        	result = true;
        } else {
        	result = false;
        }
        return result;
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets onMenuOpened tell a reopen caused by rotation from a user pressing the menu key
		// again.
		mConfigChanged = true;
		mTabWindowManager.requestToClosePopupWindows();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		boolean result;
		switch (item.getItemId()) {
		case R.id.menuShareThisPage: {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The shared text is a space, a newline, the active tab's URL, a space and the
			// shared_text_tail string.
			intent.putExtra(Intent.EXTRA_TEXT, " " + "\n" +  
					mTabWindowManager.getUrlOnActiveTab() + " " + 
					getString(R.string.shared_text_tail));
			startActivity(intent);
			result = true;
		} break;
		case R.id.menuSaveThisPage:
			mTabWindowManager.requestToSaveThisPage();
			result = true;
			break;
        case R.id.menuInPageSearch:
        	mTabWindowManager.requestToSearchInPage();
        	result = true;
        	break;
		case R.id.menuDownload:
			doShowDownloadList();
			result = true;
			break;
		case R.id.menuHome:
			mTabWindowManager.requestToGoHomeOnActiveTab();
			result = true;
			break;
        case R.id.menuSelectText:
            doSelectText();
            result = true;
            break;
		case R.id.menuGoSettings:
			doShowSettings();
			result = true;
			break;
		case R.id.menuHelp:
			doShowHelpPage();
			result = true;
			break;
		case R.id.menuAbout:
			doShowAboutPage();
            result = true;
			break;
		case R.id.menuExit:
			// fromMenu true lets the confirm-dialog path show the one-time advice dialog, which
			// then exits when dismissed.
			doExit(true);
			result = true;
			break;
        default:
        	result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
    /**
     * A second request while a custom view is up is refused by calling its callback at once.
     * Otherwise the view covers mMainFrame and the browser layout is hidden.
     */
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (mCustomView != null) {
            callback.onCustomViewHidden();
        } else {
        	mMainFrame.addView(view, COVER_SCREEN_GRAVITY_CENTER);
        	mCustomView = view;
            mCustomViewCallback = callback;
            mBrowserLayout.setVisibility(View.GONE);
        }
    }

    /**
     * mCustomView is cleared before the callback runs, so a reentrant call from the callback finds
     * nothing to hide and returns.
     */
    public void onHideCustomView() {
        if (mCustomView != null) {
        	mCustomView.setVisibility(View.GONE);
        	mMainFrame.removeView(mCustomView);
        	mCustomView = null;
            mCustomViewCallback.onCustomViewHidden();
            mBrowserLayout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Text selection is started by having the active tab behave as if shift were held.
     */
    private void doSelectText() {
    	mTabWindowManager.emulateShiftHeldOnActiveTab();
    }
    
	private void doShowAboutPage() {
		String url = getString(R.string.aboutpage_url);
		mTabWindowManager.requestToLoadUrlOnActiveTab(url);
	}
	
	private void doShowHelpPage() {
		String url = getString(R.string.onlinehelp_url);
		mTabWindowManager.requestToLoadUrlOnActiveTab(url);
	}
	
	private void doShowDownloadList() {
		Intent intent = new Intent(ICalbeniaForAndroidActivity.this, DownloadListActivity.class);
		startActivity(intent);
	}
	
	private void doShowSettings() {
		Intent intent = new Intent(this, ICalbeniaAdvancedSettingsActivity.class);
	    startActivity(intent);
	}
	
	private void lockScreenOrientation() {
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			if (mOptionsMenuOpen) {
				if (mConfigChanged) {
					// Configuration changed.  The menu was already open.
					mConfigChanged = false;
				} else if (mIconView) {
					mTabWindowManager.requestToReleaseUrlBar();
					mIconView = false;
				} else {
					mTabWindowManager.requestToMakeUrlBarEditable();
					mIconView = true;
				}
			} else {
				mTabWindowManager.requestToMakeUrlBarEditable();
				mOptionsMenuOpen = true;
				mConfigChanged = false;
				mIconView = true;
			}
		}
		return true;
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		mOptionsMenuOpen = false;
		mTabWindowManager.requestToReleaseUrlBar();
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doExit();
			result = true;
		} else {
			result = super.onKeyLongPress(keyCode, event);
		}
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the first, non-repeated back down is tracked and consumed; the real back action
		// happens in onKeyUp.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			event.startTracking();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !event.isCanceled()) {
			mTabWindowManager.requestToClosePopupWindows();
			final View customView = mCustomView;
			if (customView != null) {
				mTabWindowManager.hideCustomViewOnActiveTab();
				return true;
			}
			boolean canGoBack = mTabWindowManager.canGoBackOnActiveTab();
			if (canGoBack) {
				mTabWindowManager.requestPageBackOnActiveTab();
				result = true;
			} else if (mTabWindowManager.isTabEmpty()
					|| mTabWindowManager.isActiveTabLaunchedFromOutside()) {
				// The active tab is deleted, and the default back handling then leaves the
				// activity, returning to the app that opened the link.
				mTabWindowManager.requestToDeleteActiveTab();
				result = super.onKeyUp(keyCode, event);
			} else {
				// cancel followed by a posted show restarts the toast, so repeated presses keep it
				// visible rather than queueing copies.
				mCannotGoBackToast.cancel();
				mHandler.post(mCannotGoBackToastRunnable);
				result = true;
			}
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
	}


	/**
	 * v is cast straight to WebView, so this listener must be registered only on web views.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenuInfo menuInfo) {
		// Let Webview provide a custom ContextMenu
		WebView webview= (WebView) v;
		WebView.HitTestResult result = webview.getHitTestResult();
		if (result == null) {
			return;
		}

		// Unknown targets and text fields get no custom menu, leaving the default behaviour.
		int type = result.getType();
		if (type == HitTestResult.UNKNOWN_TYPE || type == HitTestResult.EDIT_TEXT_TYPE) {
			return;
		}

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.browsercontext, menu);
		// extra is captured by every listener below, so each menu item acts on the converted URL
		// of the touched element.
		final String extra = UrlUtils.convertContentUrlFromNewtab(result.getExtra());

		// The image group shows for plain images and linked images, and the anchor group for text
		// links and linked images, so a linked image gets both.
		menu.setGroupVisible(R.id.IMAGE_MENU,
				type == HitTestResult.IMAGE_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE);
		menu.setGroupVisible(R.id.ANCHOR_MENU, type == HitTestResult.SRC_ANCHOR_TYPE
				|| type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE);
		
		// Uses the platform's link header layout to show the target URL as the menu title.
		int resId = android.R.layout.browser_link_context_header;
		final TextView titleView = (TextView) LayoutInflater.from(this).inflate(resId, null);
		titleView.setText(extra);
		menu.setHeaderView(titleView);

		switch (type) {
		case HitTestResult.SRC_ANCHOR_TYPE:
		case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
			// For links, open actions go through openCurrentHrefNode, false for foreground and
			// true for background, because for a linked image extra holds the image URL rather
			// than the link.
			MenuItem newTabContextItem = menu.findItem(R.id.openlink_newtab_context_menu_id);
			newTabContextItem.setVisible(mTabWindowManager.canCreateNewTab());
			newTabContextItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					mTabWindowManager.openCurrentHrefNode(false);
					return true;
				}
			});

			MenuItem backgroundTabContextItem = menu.findItem(R.id.openlink_backgroundtab_context_menu_id);
			backgroundTabContextItem.setVisible(mTabWindowManager.canCreateNewTab());
			backgroundTabContextItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					mTabWindowManager.openCurrentHrefNode(true);
					return true;
				}
			});

			// A linked image hides "copy link" and points download and copy at the image URL in
			// extra. A text link shows "copy link" and copies extra.
			if (type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
				menu.findItem(R.id.copylink_url_context_menu_id).setVisible(false);
				MenuItem downloadContextItem = menu.findItem(R.id.download_context_menu_id);
				downloadContextItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// With no content disposition and no MIME type, guessFileName derives the
						// name from the URL alone.
						String mimetype = null;
						String filename = URLUtil.guessFileName(extra, null, mimetype);
						mTabWindowManager.requestToDownload(extra, filename, mimetype);
						return true;
					}
				});

				MenuItem copyContextItem = menu.findItem(R.id.copy_image_url_context_menu_id);
				copyContextItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						mClipboardManager.setText(extra);
						return true;
					}
				});
			} else { // Anchor Only!
				menu.findItem(R.id.copylink_url_context_menu_id).setVisible(true);
				MenuItem copyContextItem = menu.findItem(R.id.copylink_url_context_menu_id);
				copyContextItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						mClipboardManager.setText(extra);
						return true;
					}
				});
			}
			break;
		case HitTestResult.IMAGE_TYPE:
			// A plain image has no link, so both open items load the image URL itself, in a new
			// tab or a background tab.
			MenuItem newTabItem = menu.findItem(R.id.openlink_newtab_context_menu_id);
			newTabItem.setVisible(mTabWindowManager.canCreateNewTab());
			newTabItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					mTabWindowManager.requestToAddNewTab(extra);
					return true;
				}
			});

			MenuItem backgroundTabItem = menu.findItem(R.id.openlink_backgroundtab_context_menu_id);
			backgroundTabItem.setVisible(mTabWindowManager.canCreateNewTab());
			backgroundTabItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					mTabWindowManager.requestToAddNewTabAsBackground(extra, true);
					return true;
				}
			});

			MenuItem downloadItem = menu.findItem(R.id.download_context_menu_id);
			downloadItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					String mimetype = null;
					String filename = URLUtil.guessFileName(extra, null, mimetype);
					mTabWindowManager.requestToDownload(extra, filename, mimetype);
					return true;
				}
			});

			MenuItem copyImageUrlItem = menu.findItem(R.id.copy_image_url_context_menu_id);
			copyImageUrlItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					mClipboardManager.setText(extra);
					return true;
				}
			});
			break;
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		mTabWindowManager.requestToStartSearch();
		return false;
	}
    @Override
    protected void onNewIntent(Intent intent) {
    	final String action = intent.getAction();
        Logger.traceLog(action);
        final int flags = intent.getFlags();        
        if (Intent.ACTION_MAIN.equals(action) ||
                (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }
        
        // In case the SearchDialog is open.
        ((SearchManager) getSystemService(Context.SEARCH_SERVICE)).stopSearch();
        final boolean activateVoiceSearch = 
        		"android.speech.action.VOICE_SEARCH_RESULTS".equals(action);

        if(Intent.ACTION_VIEW.equals(action)
        		|| Intent.ACTION_SEARCH.equals(action)
        		|| MediaStore.INTENT_ACTION_MEDIA_SEARCH.equals(action)
        		|| Intent.ACTION_WEB_SEARCH.equals(action)
        		|| activateVoiceSearch ) {
        	if(handleWebSearchIntent(intent)){
        		return;
        	}
        	
            UrlData urlData = getUrlDataFromIntent(intent);

            // A VIEW with a URL opens in an outside tab, which onKeyUp later deletes on back.
            // Other cases reuse or create a tab and load the URL there, falling back to
            // default_url when the intent gave none.
            if (Intent.ACTION_VIEW.equals(action) && ! urlData.isEmpty()) {
            	final boolean treated = showExploitDialogIfNeeded(urlData);
            	// if exploit alert dialog is not shown, load url
            	if (! treated) {
            		mTabWindowManager.requestToAddNewTabAsOutside(urlData.mUrl);
            	}
            } else {
        		if (mTabWindowManager.isTabEmpty()) {
            		mTabWindowManager.requestToAddNewTab();
        		}
    			if (urlData.isEmpty()) {
    				urlData = new UrlData(getString(R.string.default_url));
    				mTabWindowManager.requestToLoadUrlOnActiveTab(urlData.mUrl);
    			}
                mTabWindowManager.requestToLoadUrlOnActiveTab(urlData.mUrl);
            }
        }
    }
    
    /**
     * This method show alert dialog when the url starts with "file:///".
     * Protected data could be leaked through webkit.
     * 
     */
    private boolean showExploitDialogIfNeeded(final UrlData urlData) {
    	boolean result = false;
    	if ( urlData.mUrl.startsWith("file:///")) {
    		if (mExploitDialog != null && mExploitDialog.isShowing()) {
    			return true;
    		}
    		Log.d("mUrl", "url starts with file:///, could be exploit.");
    		SharedPreferences pref = getSharedPreferences("rem", Context.MODE_PRIVATE);
    		boolean isRemember = pref.getBoolean("remember", false);
    		// if check box has been checked, open without asking
    		if(isRemember){
    			mTabWindowManager.requestToAddNewTabAsOutside(urlData.mUrl);
    			return true;
    		}
    		final String url = urlData.mUrl;
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.dialog_warning_title);
    		builder.setMessage(R.string.dialog_warning_protected_data);
    		builder.setIcon(android.R.drawable.ic_dialog_info);
    		final View view = getLayoutInflater().inflate(R.layout.exploit_alert_dialog,null);
    		builder.setView(view);
    		CheckBox cb = (CheckBox)view.findViewById(R.id.remember_chckbox);
    		
    		// The remember flag is saved the moment the box is toggled, so it sticks even if the
    		// user then presses cancel.
    		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

    			@Override
				public void onCheckedChanged(CompoundButton chk, boolean isChecked) {
    				SharedPreferences sharedPref = getSharedPreferences("rem", Context.MODE_PRIVATE);
    				SharedPreferences.Editor editor = sharedPref.edit();
    				editor.putBoolean("remember", isChecked);
    				editor.commit();
				}
    		});
    		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				dialog.dismiss();
    				mTabWindowManager.requestToAddNewTabAsOutside(url);
    			}
    		});
    		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				dialog.dismiss();
    			}
    		});
    		mExploitDialog = builder.create();
    		mExploitDialog.show();
    		result = true;
    	}
    	return result;
    }
    
    /**
     * Voice results and intents without a query return false so the caller handles them. VIEW
     * takes the data URI and the search actions take the QUERY extra.
     */
    private boolean handleWebSearchIntent(Intent intent) {
        String query = null;
        if (intent == null) return false;
        String action = intent.getAction();

        if ("android.speech.action.VOICE_SEARCH_RESULTS".equals(action)) {
            return false;
        } else if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            if (data != null) {
                query = data.toString();
            }
        } else if (Intent.ACTION_SEARCH.equals(action)
                || MediaStore.INTENT_ACTION_MEDIA_SEARCH.equals(action)
                || Intent.ACTION_WEB_SEARCH.equals(action)) {
            query = intent.getStringExtra(SearchManager.QUERY);
        }

        return handleWebSearchRequest(query, intent.getBundleExtra(SearchManager.APP_DATA),
                intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
    }

    /**
     * Returns false for null input or anything that already looks like a URL, so the caller loads
     * it as a page. Otherwise the text is recorded as history and a search in the background and
     * sent to the default search engine; it also returns false when no engine exists.
     */
    private boolean handleWebSearchRequest(String inUrl, Bundle appData, String extraData) {
        if (inUrl == null) return false;
        
        String url = fixUrl(inUrl).trim();
        if (Regex.WEB_URL_PATTERN.matcher(url).matches() ||
                ACCEPTED_URI_SCHEMA.matcher(url).matches()) {
        	return false;
        }
        final ContentResolver cr = mResolver;
        final String newUrl = url;
    	new AsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground(Void... params) {
    	    	CalbeniaBrowser.updateVisitedHistory(cr, newUrl, false);
	    		CalbeniaBrowser.addSearchUrl(cr, newUrl);
				return null;
			}
    	}.execute();
    	
    	SearchEngine searchEngine = DefaultSearchEngine.create(this);
    	if (searchEngine == null) {
    		return false;
    	} 
    	searchEngine.startSearch(this, url, appData, extraData);
    	return true;
    }
    
    public static String fixUrl(String inUrl) {
        // Converting the scheme to lower case
        // duplicates functionality in smartUrlFilter().
        int colon = inUrl.indexOf(':');
        boolean allLower = true;
        for (int index = 0; index < colon; index++) {
            char ch = inUrl.charAt(index);
            if (!Character.isLetter(ch)) {
                break;
            }
            allLower &= Character.isLowerCase(ch);
            if (index == colon - 1 && !allLower) {
                inUrl = inUrl.substring(0, colon).toLowerCase() + inUrl.substring(colon);
            }
        }
        if (inUrl.startsWith("http://") || inUrl.startsWith("https://")) {
            return inUrl;
        }
        if (inUrl.startsWith("http:")
                || inUrl.startsWith("https:")) {
            if (inUrl.startsWith("http:/") || inUrl.startsWith("https:/")) {
                inUrl = inUrl.replaceFirst("/", "//");
            } else inUrl = inUrl.replaceFirst(":", "://");
        }
        return inUrl;
    }
    
    /**
     * Null-safe overload for intent data: a missing URI gives null instead of calling the String
     * version.
     */
    private String smartUrlFilter(Uri inUri) {
        if (inUri != null) {
            return smartUrlFilter(inUri.toString());
        }
        return null;
    }

	protected static final Pattern ACCEPTED_URI_SCHEMA = Pattern.compile(
            "(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):)(.*)");
	
	/**
	 * VIEW intents give the filtered data URL, with extra headers copied only for URLs starting
	 * with "http". Search actions run the query through fixUrl and smartUrlFilter, record it in
	 * history in the background, and rewrite the suggest source parameter. Any other action yields
	 * an empty url.
	 */
	private UrlData getUrlDataFromIntent(Intent intent) {
        String url = "";
        Map<String, String> headers = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                url = smartUrlFilter(intent.getData());
                // copy extra headers
                if (!(url != null && url.startsWith("http"))) {
                	return new UrlData(url, headers, intent);
                }
                Bundle pairs = intent
                        .getBundleExtra("com.android.browser.headers");
                if (pairs != null && !pairs.isEmpty()) {
                   Iterator<String> iter = pairs.keySet().iterator();
                   headers = new HashMap<String, String>();
                   while (iter.hasNext()) {
                       String key = iter.next();
                       headers.put(key, pairs.getString(key));
                   }
                }
	        } else if (Intent.ACTION_SEARCH.equals(action)
	                || MediaStore.INTENT_ACTION_MEDIA_SEARCH.equals(action)
	                || Intent.ACTION_WEB_SEARCH.equals(action)) {
                url = intent.getStringExtra(SearchManager.QUERY);
                if (url == null) {
                	return new UrlData(url, headers, intent);
                }
                url = fixUrl(url);
                url = smartUrlFilter(url);
                final ContentResolver cr = mResolver;
                final String newUrl = url;
            	new AsyncTask<Void,Void,Void>() {
					@Override
					protected Void doInBackground(Void... params) {
            	    	CalbeniaBrowser.updateVisitedHistory(cr, newUrl, false);
						return null;
					}
            	}.execute();
            	
                final String suggestParam = "&source=android-browser-suggest&";
                // The generic suggest source is replaced with the calling app's id from APP_DATA,
                // or "unknown": "&source=android-browser-suggest&" becomes
                // "&source=android-unknown&" when no id is given.
                if (url.contains(suggestParam)) {
                    String appId = null;
                    final Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
                    if (appData != null) {
                        appId = appData.getString(SEARCH_SOURCE);
                    }
                    if (TextUtils.isEmpty(appId)) {
                        appId = GOOGLE_SEARCH_SOURCE_UNKNOWN;
                    }
                    url = url.replace(suggestParam, "&source=android-" + appId + "&");
                }
            }
        }

        return new UrlData(url, headers, intent);
	}
	
	/**
	 * Carries a URL, optional request headers, and the intent only when it is a voice-search
	 * result.
	 */
	static class UrlData {
	        final String mUrl;
	        final Map<String, String> mHeaders;
	        final Intent mVoiceIntent;

	        UrlData(String url) {
	            mUrl = url;
	            mHeaders = null;
	            mVoiceIntent = null;
	        }

	        UrlData(String url, Map<String, String> headers, Intent intent) {
	            mUrl = url;
	            mHeaders = headers;
	            if ("android.speech.action.VOICE_SEARCH_RESULTS"
	                    .equals(intent.getAction())) {
	                mVoiceIntent = intent;
	            } else {
	                mVoiceIntent = null;
	            }
	        }

	        /**
	         * Empty only when there is no voice intent and the URL is null or ""; a voice intent
	         * makes the data non-empty even without a URL.
	         */
	        boolean isEmpty() {
	            return mVoiceIntent == null
	                    && (mUrl == null || mUrl.length() == 0);
	        }
	    }
	static final UrlData EMPTY_URL_DATA = new UrlData(null);
	
	/**
	 * The new ACTION_VIEW intent is never a voice result, so mVoiceIntent stays null. appId is
	 * null when checked, so the suggest source always becomes "unknown". A null keyword gives
	 * empty data, which onActivityResult skips.
	 */
	private UrlData getUrlDataFromKeyword(String param) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
        String url = param;
        if (url != null) {
            url = fixUrl(url);
            url = smartUrlFilter(url);
        	
            final String suggestParam = "&source=android-browser-suggest&";
            if (url.contains(suggestParam)) {
                String appId = null;
                if (TextUtils.isEmpty(appId)) {
                    appId = GOOGLE_SEARCH_SOURCE_UNKNOWN;
                }
                url = url.replace(suggestParam, "&source=android-" + appId + "&");
            }
        }

        return new UrlData(url, null, intent);
	}
	
	/**
	 * 1000 * 60 * 60 milliseconds, one hour between the resume and the whitelist check.
	 */
	private static final long INTERVAL = 1000 * 60 * 60;
	/**
	 * Message code that tells the whitelist check apart on mCheckWhitelistHandler; onPause removes
	 * pending messages by this code.
	 */
	private static final int CHECK_WHITELIST = 3419696;
	/**
	 * Created along with the activity on the main thread, so the check runs on the UI thread; it
	 * skips the update if the tab manager does not exist yet.
	 */
	private Handler mCheckWhitelistHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		if (msg.what == CHECK_WHITELIST) {
    			Logger.d("updating whitelist.");
    		 	if (mTabWindowManager != null) {
    		 		mTabWindowManager.updateWhitelist();
    		 	}
    		}
    	}
	};
	
    /**
     * Hands the service's AIDL proxy to the tab manager on connect and clears it on disconnect, so
     * the tab manager sees null whenever the service is unavailable.
     */
    private ServiceConnection downloadServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mTabWindowManager.setFileDownloadService(IFileDownloadService.Stub.asInterface(service));
        }

        public void onServiceDisconnected(ComponentName className) {
            mTabWindowManager.setFileDownloadService(null);
        }

    };
    
	private void doBindDownloadService() {
		Intent i = new Intent();
		i.setAction("jp.co.calbenia.android.ilunascape.download.FileDownloadService.BIND");
		i.setPackage(getPackageName()); // a service intent must be explicit since Android 5
		// BIND_AUTO_CREATE starts the service if needed; binding happens on every resume and is
		// undone in onPause.
		bindService(i, downloadServiceConnection, Context.BIND_AUTO_CREATE);
	}
    
	private void doUnbindDownloadService() {
		if( downloadServiceConnection != null) {
			try {
				// unbindService throws when the connection is not bound, for example if binding
				// failed, so any exception is ignored.
				unbindService(downloadServiceConnection);
			} catch(Exception e){
				
			}
		}
	}
	
    private ServiceConnection whitelistServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
        	IWhitelistService whitelistService = IWhitelistService.Stub.asInterface(service); 
            mTabWindowManager.setWhitelistService(whitelistService);
            try {
            	// Asks the freshly bound whitelist service to refresh its list right away; a
            	// failed remote call is only printed.
            	whitelistService.updateList();
            } catch(RemoteException e) {
            	e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mTabWindowManager.setWhitelistService(null);
        }
    };
    
	private void doBindWhitelistService() {
		Intent i = new Intent();
		i.setAction("jp.co.calbenia.android.ilunascape.whitelist.WhitelistService.BIND");
		i.setPackage(getPackageName()); // a service intent must be explicit since Android 5
		bindService(i, whitelistServiceConnection, Context.BIND_AUTO_CREATE);
	}
    
	private void doUnbindWhitelistService() {
		if (whitelistServiceConnection != null) {
			try {
				unbindService(whitelistServiceConnection);
			} catch (Exception e){
				// Do nothing
			}
		}
	}
	
	String smartUrlFilter(String url) {
		String inUrl = url.trim();
		boolean hasSpace = inUrl.indexOf(' ') != -1;

		Matcher matcher = ACCEPTED_URI_SCHEMA.matcher(inUrl);
		if (matcher.matches()) {
			// force scheme to lower case
			String scheme = matcher.group(1);
			String lcScheme = scheme.toLowerCase();
			if (!lcScheme.equals(scheme)) {
				inUrl = lcScheme + matcher.group(2);
			}
			if (hasSpace) {
				inUrl = inUrl.replace(" ", "%20");
			}
			return inUrl;
		}
		if (!hasSpace) {
			if (Patterns.WEB_URL.matcher(inUrl).matches()) {
				inUrl = URLUtil.guessUrl(inUrl);
				return inUrl;
			}
		}
		CalbeniaBrowser.addSearchUrl(mResolver, inUrl);
		inUrl = mTabWindowManager.getSearchUrl(inUrl);
		return inUrl;
	}
	
	/**
	 * Uses the same tests as the first two branches of smartUrlFilter but without its side
	 * effects: true means smartUrlFilter would turn the text into a search.
	 */
	private boolean isKeyword(String param) {
		boolean result = true;
		String inUrl = param.trim();
		boolean hasSpace = inUrl.indexOf(' ') != -1;
		Matcher matcher = ACCEPTED_URI_SCHEMA.matcher(inUrl);
		if (matcher.matches()) {
			result = false;
		}
		else if (!hasSpace) {
			if (Patterns.WEB_URL.matcher(inUrl).matches()) {
				result = false;
			}
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A combo page result carries the chosen URL in the intent's action, opened in a new tab
		// or the active tab according to the bookmark preference.
		if (requestCode == COMBO_PAGE && resultCode == Activity.RESULT_OK) {
        	String url = data.getAction();
        	if (mPreferenceValueHolder.isBookmarkInNewTab()) {
        		mTabWindowManager.requestToAddNewTab(url);
        	} else {
        		mTabWindowManager.requestToLoadUrlOnActiveTab(url);
        	}
		} else if (requestCode == URL_INPUT_PAGE && resultCode == Activity.RESULT_OK){
			String param = data.getStringExtra("KEY_URL");
			// Checked before filtering because smartUrlFilter turns a keyword into a search URL,
			// after which it would no longer look like a keyword. Only keywords may open a new
			// tab; typed URLs always load in the active tab.
			boolean isKeyword = isKeyword(param);
			String url = smartUrlFilter(param);
			if(isKeyword && mPreferenceValueHolder.isSearchInNewTab()){
				mTabWindowManager.requestToAddNewTab(url);
			}else{
				mTabWindowManager.requestToLoadUrlOnActiveTab(url);
			}
		} else if(requestCode == KEYWORD_INPUT_PAGE && resultCode == Activity.RESULT_OK){
			String param = data.getStringExtra("KEY_KEYWORD");
			// The raw keyword is saved as the last keyword before it is converted into a search
			// URL.
			PreferenceValueUtils.saveLastKeyword(this, param);
			final UrlData urlData = getUrlDataFromKeyword(param);
			if(! urlData.isEmpty()){
				if(mPreferenceValueHolder.isSearchInNewTab()){
					mTabWindowManager.requestToAddNewTab(urlData.mUrl);
				}else{
					mTabWindowManager.requestToLoadUrlOnActiveTab(urlData.mUrl);
				}
			}
		}
    }
	
	private AlertDialog mExploitDialog;
	
	/**
	 * Shows the advice dialog at most once, clearing the preference at the same time. A true
	 * result tells the caller not to exit now, because dismissing the dialog exits instead.
	 */
	private boolean showToastOnExitByMenuIfNeeded() {
		final boolean doesShow = PreferenceValueUtils.getPreferenceValueHolder(this).doesToastOnExitByMenu();
		if (doesShow) {
			mAdviceDialog.show();
			PreferenceValueUtils.saveToastOnExitByMenu(this, false);
		}
		return doesShow;
	}
	
	private void doExit() {
		doExit(false);
	};

	/**
	 * With confirmation turned off it exits at once, even from the menu, so the advice dialog
	 * appears only through the confirm path. Ticking "don't show" turns confirmation off before
	 * exiting, and cancel only closes the dialog.
	 */
	private void doExit(final boolean fromMenu) {
		final boolean doesShow = PreferenceValueUtils.getPreferenceValueHolder(this).doesConfirmAtExit();
		if (! doesShow) {
			exitImpl();
			return;
		}
		final View checkView = LayoutInflater.from(this).inflate(R.layout.exit_dialog, null);
		final CheckBox doesntShow = (CheckBox) checkView.findViewById(R.id.doesnt_show_checkbox);
		final AlertDialog exitDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.confirm_exit)
				.setView(checkView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (doesntShow.isChecked()) {
							PreferenceValueUtils.saveConfirmAtExit(getApplicationContext(), false);
						}
						if (! fromMenu || ! showToastOnExitByMenuIfNeeded()) {
							exitImpl();
						}
					}
				}).setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		exitDialog.show();
	}
	
	/**
	 * The flag has to be set before finish so that onDestroy, which follows, kills the process.
	 */
	private void exitImpl() {
		doesExit = true;
		finish();
	}
}
