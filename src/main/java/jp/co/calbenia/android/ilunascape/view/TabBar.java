/*
 * Keeps one button per tab, each tagged with its tab id, ahead of a single new-tab button that
 * always stays last. The view only reports taps and long presses to the TabWindowRequestAcceptor.
 * The manager then calls back into the add, remove and setter methods to mirror tab state, and
 * those methods find a button by its integer tag. At most one popup menu is open at a time, and it
 * is held in mPopup.
 */
package jp.co.calbenia.android.ilunascape.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import jp.co.calbenia.android.ilunascape.R;

/**
 * A row of tab buttons, one per tab, and a new-tab button. A tap makes a tab active; a long press
 * makes it active and offers to close it or the other tabs.
 */
public class TabBar extends LinearLayout {
    /**
     * These are the popup menu's item ids; the click handler tests only CLOSE_TAB, so any other
     * item closes the other tabs.
     */
    private static final int CLOSE_TAB = 1;
    private static final int CLOSE_OTHER_TABS = 2;
    private TabWindowRequestAcceptor mAcceptor;
    private PopupMenu mPopup;

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This must run before the first addNewTabButton, whose insert index assumes the new-tab
     * button is already the last child.
     */
    public void initialize(TabWindowRequestAcceptor acceptor) {
        mAcceptor = acceptor;
        Button newTab = new Button(getContext());
        newTab.setText(R.string.new_tab);
        newTab.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mAcceptor.requestToAddNewTab();
            }
        });
        addView(newTab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void addNewTabButton(final int tabId) {
        final Button button = new Button(getContext());
        // The tag is a boxed Integer, and findViewWithTag and the equals test in
        // makeButtonActiveAtTabId compare it with a boxed tabId.
        button.setTag(tabId);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        // This text stays until setButtonStringAtTabId gives the title.
        button.setText(R.string.loading);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mAcceptor.requestToChangeActiveTab(tabId);
            }
        });
        button.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                // The tab is made active first, so the menu's actions, which act on the active
                // tab, refer to the pressed one.
                mAcceptor.requestToChangeActiveTab(tabId);
                showTabButtonPopupWindow(button);
                return true;
            }
        });
        // before the new-tab button
        addView(button, getChildCount() - 1, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    private void showTabButtonPopupWindow(View anchor) {
        // Any menu still open is dismissed, so only one exists.
        closeTabButtonPopupWindow();
        mPopup = new PopupMenu(getContext(), anchor);
        mPopup.getMenu().add(0, CLOSE_TAB, 0, R.string.close_tab);
        mPopup.getMenu().add(0, CLOSE_OTHER_TABS, 1, R.string.close_other_tabs);
        mPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == CLOSE_TAB) {
                    mAcceptor.requestToDeleteActiveTab();
                } else {
                    mAcceptor.requestToDeleteNotActiveTab();
                }
                return true;
            }
        });
        mPopup.show();
    }

    public void closeTabButtonPopupWindow() {
        if (mPopup != null) {
            mPopup.dismiss();
            mPopup = null;
        }
    }

    public void removeButtonByTabId(int tabId) {
        View button = findViewWithTag(tabId);
        if (button != null) {
            removeView(button);
        }
    }

    public void makeButtonActiveAtTabId(int tabId) {
        // The loop stops one short of the child count to skip the new-tab button, which has no
        // tag.
        for (int i = 0; i < getChildCount() - 1; i++) {
            Button button = (Button) getChildAt(i);
            button.setTypeface(null, button.getTag().equals(tabId) ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    public void setLoadingStateAtTabId(boolean loading, int tabId) {
        View button = findViewWithTag(tabId);
        if (button != null) {
            // Half opacity marks a tab whose page is still loading.
            button.setAlpha(loading ? 0.5f : 1f);
        }
    }

    public void setButtonStringAtTabId(int tabId, String title) {
        Button button = (Button) findViewWithTag(tabId);
        if (button != null) {
            button.setText(title);
        }
    }
}
