/*
 * Creates and owns the web tabs of the window. Each new tab gets the next integer id, starting at
 * 0 and never reused, and is stacked under a shared URL bar. Only the tab whose id is in
 * mActiveTabId is visible. Active-tab operations look up that id on every call and do nothing when
 * it is -1 or names a removed tab. initialize must run first, since it creates the URL bar that
 * addTabView inserts tabs below.
 */
package jp.co.calbenia.android.ilunascape.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.calbenia.android.ilunascape.R;

/**
 * Holds one TabView per tab, in the order the tabs were opened, and shows only the active one.
 * Over them a URL bar shows the active tab's URL while the options menu is open; a tap on it
 * opens the URL for editing.
 */
public class TabLayout extends FrameLayout {
    /**
     * Tabs in opening order; the list's size is also the child index of the URL bar.
     */
    private final List<TabView> mTabViews = new ArrayList<TabView>();
    private TabWindowRequestAcceptor mAcceptor;
    private WebViewStateChangedListener mListener;
    private TextView mUrlBar;
    private AlertDialog mSelectDialog;
    private int mNextTabId;
    /**
     * This is -1 when no tab is active. It is not cleared when the active tab is removed, and
     * getActiveView then returns null.
     */
    private int mActiveTabId = -1;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(TabWindowRequestAcceptor acceptor, WebViewStateChangedListener listener) {
        mAcceptor = acceptor;
        mListener = listener;
        mUrlBar = new TextView(getContext());
        mUrlBar.setSingleLine(true);
        mUrlBar.setEllipsize(TextUtils.TruncateAt.END);
        mUrlBar.setBackgroundColor(0xffeeeeee);
        mUrlBar.setPadding(12, 12, 12, 12);
        mUrlBar.setVisibility(View.GONE);
        mUrlBar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Sends the text shown now, which is the URL as of the last showUrlBarOnTheTop or
                // setCurrentUrlToUrlBar call.
                mAcceptor.requestToEditUrl(mUrlBar.getText().toString());
            }
        });
        addView(mUrlBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP));
    }

    public int addTabView() {
        return addTabView(false);
    }

    /** Adds a hidden tab and returns its id; isOutside marks a tab opened for another app. */
    public int addTabView(boolean isOutside) {
        // Post-increment gives the first tab 0, the next 1, and so on.
        final int tabId = mNextTabId++;
        TabView tabView = new TabView(getContext(), tabId, isOutside, mAcceptor, mListener);
        tabView.setVisibility(View.GONE);
        // below the URL bar
        addView(tabView, mTabViews.size());
        mTabViews.add(tabView);
        return tabId;
    }

    public void removeTabViewByTabId(int tabId) {
        TabView tabView = getTabViewByTabId(tabId);
        if (tabView != null) {
            mTabViews.remove(tabView);
            removeView(tabView);
            // The WebView is destroyed only after it has left both the list and the view tree, so
            // no later lookup returns it.
            tabView.getWebView().destroy();
        }
    }

    /** Shows the tab of tabId and hides the others; an id of no tab (-1) leaves none active. */
    public void doActiveByTabId(int tabId) {
        // An unknown id, such as -1, stores -1 and hides every tab.
        mActiveTabId = getTabViewByTabId(tabId) != null ? tabId : -1;
        for (TabView tabView : mTabViews) {
            tabView.setVisibility(tabView.getTabId() == mActiveTabId ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isActiveByTabId(int tabId) {
        return tabId == mActiveTabId;
    }

    public TabView getActiveView() {
        return getTabViewByTabId(mActiveTabId);
    }

    public TabView getTabViewByTabId(int tabId) {
        for (TabView tabView : mTabViews) {
            if (tabView.getTabId() == tabId) {
                return tabView;
            }
        }
        return null;
    }

    public void loadUrlOnActiveTab(String url, String refererUrl) {
        loadUrlOnTab(mActiveTabId, url, refererUrl);
    }

    public void loadUrlOnTab(int tabId, String url, String refererUrl) {
        TabView tabView = getTabViewByTabId(tabId);
        if (tabView != null) {
            tabView.loadUrl(url, refererUrl);
        }
    }

    public void showUrlBarOnTheTop() {
        setCurrentUrlToUrlBar();
        mUrlBar.setVisibility(View.VISIBLE);
    }

    public void hideUrlBar() {
        mUrlBar.setVisibility(View.GONE);
    }

    public void setCurrentUrlToUrlBar() {
        TabView tabView = getActiveView();
        // The bar shows empty text when no tab is active.
        mUrlBar.setText(tabView != null ? tabView.getCurrentUrl() : "");
    }

    public void stopActiveTabLoading() {
        TabView tabView = getActiveView();
        if (tabView != null) {
            tabView.getWebView().stopLoading();
        }
    }

    public void reloadActiveTab() {
        TabView tabView = getActiveView();
        if (tabView != null) {
            tabView.getWebView().reload();
        }
    }

    /** The URLs of all tabs, in the order the tabs were opened. */
    public List<String> getAllViewsUrl() {
        List<String> urls = new ArrayList<String>();
        for (TabView tabView : mTabViews) {
            urls.add(tabView.getCurrentUrl());
        }
        return urls;
    }

    /** Tells how to select text while a selection goes on. */
    public void showSelectDialog() {
        // Any earlier dialog is dismissed, so only one is held in mSelectDialog.
        closeDialogs();
        mSelectDialog = new AlertDialog.Builder(getContext()).setMessage(R.string.select_text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void closeDialogs() {
        if (mSelectDialog != null) {
            mSelectDialog.dismiss();
            mSelectDialog = null;
        }
    }
}
