/*
 * Builds a row of six equal-width buttons and turns each tap into one request to the
 * TabWindowRequestAcceptor. After any tap it asks again whether the active tab can go back or
 * forward, and enables those two buttons to match. initialize must run once, after inflation and
 * before any tap or updateNavigationState call, because it sets the acceptor and creates the
 * buttons.
 */
package jp.co.calbenia.android.ilunascape.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.calbenia.android.ilunascape.R;

/**
 * The buttons under the tabs: back, forward, reload, bookmarks, search and showing or hiding the
 * tab bar. Back and forward are enabled as the active tab allows.
 */
public class NavigationBar extends LinearLayout implements View.OnClickListener {
    private TabWindowRequestAcceptor mAcceptor;
    private Button mBack;
    private Button mForward;
    private Button mReload;
    private Button mBookmarks;
    private Button mSearch;
    private Button mTabs;

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The order of these calls fixes the left-to-right order of the buttons.
     */
    public void initialize(TabWindowRequestAcceptor acceptor) {
        mAcceptor = acceptor;
        mBack = addButton(R.string.nav_back);
        mForward = addButton(R.string.nav_forward);
        mReload = addButton(R.string.nav_reload);
        mBookmarks = addButton(R.string.nav_bookmarks);
        mSearch = addButton(R.string.nav_search);
        mTabs = addButton(R.string.nav_tabs);
    }

    private Button addButton(int textId) {
        Button button = new Button(getContext());
        button.setText(textId);
        button.setSingleLine(true);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(this);
        // Zero width with weight 1 splits the bar evenly, so each of the six buttons gets a sixth
        // of the width.
        addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        return button;
    }

    /**
     * Each button is matched by identity against the fields set in initialize.
     */
    public void onClick(View v) {
        if (v == mBack) {
            mAcceptor.requestPageBackOnActiveTab();
        } else if (v == mForward) {
            mAcceptor.requestPageForwardOnActiveTab();
        } else if (v == mReload) {
            mAcceptor.requestToReloadActiveTab();
        } else if (v == mBookmarks) {
            mAcceptor.bookmarksOrHistoryPicker(false);
        } else if (v == mSearch) {
            mAcceptor.requestToStartSearch();
        } else if (v == mTabs) {
            mAcceptor.toggleTabBarVisibility();
        }
        // This runs after every tap, whichever button it was, so back and forward follow the state
        // the request left behind.
        updateNavigationState();
    }

    public void updateNavigationState() {
        mBack.setEnabled(mAcceptor.canGoBackOnActiveTab());
        mForward.setEnabled(mAcceptor.canGoForwardOnActiveTab());
    }
}
