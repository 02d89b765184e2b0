/*
 * Wraps one WebView with a label laid over its top end corner. It turns the web view's callbacks
 * into calls to the tab manager and the state listener, each carrying this tab's id. The current
 * URL, title and loading flag are kept from those callbacks, so the getters answer without asking
 * the web view. A whitelist answer arrives later through setUrlTrustedState. It is shown only if
 * it matches the load that asked for it, keyed by URL and by that load's start time.
 */
package jp.co.calbenia.android.ilunascape.view;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;

import jp.co.calbenia.android.ilunascape.R;
import jp.co.calbenia.android.ilunascape.provider.CalbeniaBrowser;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;

/**
 * One tab: its web view, and a label shown while the page is on the whitelist. Page loads,
 * titles, full-screen video, downloads and whitelist checks go to the tab manager with this tab's
 * id; visited pages go to the browser history.
 */
public class TabView extends FrameLayout {
    private final int mTabId;
    private final boolean mLaunchedFromOutside;
    private final TabWindowRequestAcceptor mAcceptor;
    private final WebViewStateChangedListener mListener;
    private final WebView mWebView;
    private final TextView mTrustedLabel;
    private final WebChromeClient mChromeClient;
    private String mUrl;
    private String mTitle;
    private boolean mLoading;
    /** The time of the whitelist check asked for the page now loading; older answers are dropped. */
    private long mCheckTime;

    public TabView(Context context, int tabId, boolean launchedFromOutside,
            TabWindowRequestAcceptor acceptor, WebViewStateChangedListener listener) {
        super(context);
        mTabId = tabId;
        mLaunchedFromOutside = launchedFromOutside;
        mAcceptor = acceptor;
        mListener = listener;
        mWebView = new WebView(context);
        WebSettings settings = mWebView.getSettings();
        // JavaScript and pinch zoom are on for every tab. A user agent is set only when the
        // preference holds a non-empty string; otherwise the WebView default stays.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        String userAgent = PreferenceValueUtils.getPreferenceValueHolder(context).getUserAgentString();
        if (!TextUtils.isEmpty(userAgent)) {
            settings.setUserAgentString(userAgent);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each start clears the title, so getCurrentTitle falls back to the URL until
                // onReceivedTitle runs. It also hides the label until a fresh answer arrives.
                mUrl = url;
                mTitle = null;
                mLoading = true;
                // The same stamp goes out with the request and is kept here to filter its answer
                // in setUrlTrustedState.
                mCheckTime = System.currentTimeMillis();
                mTrustedLabel.setVisibility(View.GONE);
                mListener.onPageLoading(mTabId, url);
                mAcceptor.requestToResolveWhitelistedUrl(mTabId, url, mCheckTime);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, final String url, boolean isReload) {
                // Reloads do not record a visit.
                if (!isReload) {
                    // The resolver is taken here on the calling thread, and the write runs on the
                    // shared AsyncTask pool so it does not block the UI thread.
                    final ContentResolver resolver = getContext().getContentResolver();
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        public void run() {
                            CalbeniaBrowser.updateVisitedHistory(resolver, url, true);
                        }
                    });
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mUrl = url;
                mLoading = false;
                // The listener takes the title second.
                mListener.onPageLoaded(mTabId, getCurrentTitle(), url);
            }
        });
        mChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                mTitle = title;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                mListener.onShowCustomView(mTabId, view, callback);
            }

            @Override
            public void onHideCustomView() {
                mListener.onHideCustomView(mTabId);
            }

            @Override
            public View getVideoLoadingProgressView() {
                // The web view shows this view while a full-screen video loads.
                return mAcceptor.getLoadingProgressView();
            }
        };
        mWebView.setWebChromeClient(mChromeClient);
        mWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                // guessFileName builds a name from the Content-Disposition header, the URL and the
                // MIME type. The user agent and the length are not passed on.
                mAcceptor.requestToDownload(url,
                        URLUtil.guessFileName(url, contentDisposition, mimetype), mimetype);
            }
        });
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the web view, so the label is drawn above it.
        mTrustedLabel = new TextView(context);
        mTrustedLabel.setText(R.string.trusted_site);
        mTrustedLabel.setVisibility(View.GONE);
        addView(mTrustedLabel, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public int getTabId() {
        return mTabId;
    }

    /** Loads url, sending refererUrl as the Referer header when it is given. */
    public void loadUrl(String url, String refererUrl) {
        // mUrl is set at once, so getCurrentUrl answers before onPageStarted runs.
        mUrl = url;
        if (refererUrl == null) {
            mWebView.loadUrl(url);
        } else {
            mWebView.loadUrl(url, Collections.singletonMap("Referer", refererUrl));
        }
    }

    public String getCurrentUrl() {
        return mUrl;
    }

    /** The page title, or the URL while the page has none. */
    public String getCurrentTitle() {
        // An empty title counts as missing too. Before the first load both values are null, so the
        // result is null.
        return TextUtils.isEmpty(mTitle) ? mUrl : mTitle;
    }

    public WebView getWebView() {
        return mWebView;
    }

    public boolean isLoading() {
        return mLoading;
    }

    public boolean isLaunchedFromOutside() {
        return mLaunchedFromOutside;
    }

    /** Ends a full-screen view the page shows, as the page itself would. */
    public void hideCustomView() {
        // Goes through the chrome client, so the listener gets onHideCustomView with this tab's
        // id.
        mChromeClient.onHideCustomView();
    }

    /** Shows or hides the label for the whitelist answer about the page now loaded. */
    public void setUrlTrustedState(String url, boolean trusted, long timeStamp) {
        // Both the stamp and the URL must match. If page A started at stamp 1000 and page B at
        // 2000, a late answer for A carries 1000 and is dropped. An answer with a null url never
        // shows.
        if (timeStamp == mCheckTime && url != null && url.equals(mUrl)) {
            mTrustedLabel.setVisibility(trusted ? View.VISIBLE : View.GONE);
        }
    }
}
