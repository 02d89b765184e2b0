/*
 * Every request the tab views send upward, in one interface: the views never act on tabs
 * themselves, but call these methods and wait for the implementer to call them back.
 */
package jp.co.calbenia.android.ilunascape.view;

import android.view.View;

/**
 * What the tab layout, tab bar, navigation bar and tab views ask of the one that manages the tabs.
 */
public interface TabWindowRequestAcceptor {

    public void requestToAddNewTab();

    public void requestToChangeActiveTab(int tabId);

    public void requestToDeleteActiveTab();

    public void requestToDeleteNotActiveTab();

    public boolean canGoBackOnActiveTab();

    public boolean canGoForwardOnActiveTab();

    public void requestPageBackOnActiveTab();

    public void requestPageForwardOnActiveTab();

    public void requestToReloadActiveTab();

    public void bookmarksOrHistoryPicker(boolean startWithHistory);

    public void requestToStartSearch();

    public void toggleTabBarVisibility();

    public void requestToEditUrl(String url);

    public void requestToDownload(String url, String filename, String mimetype);

    /**
     * timeStamp is the start time TabView keeps for the load, and TabView ignores any answer that
     * does not carry the same value.
     */
    public void requestToResolveWhitelistedUrl(int tabId, String url, long timeStamp);

    public View getLoadingProgressView();
}
