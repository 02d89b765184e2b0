/*
 * Callbacks that report, per tab id, page load start and finish, text selection start and end, and
 * the showing or hiding of a custom view.
 */
package jp.co.calbenia.android.ilunascape.view;

import android.view.View;
import android.webkit.WebChromeClient;

public interface WebViewStateChangedListener {

    public void onPageLoading(int tabId, String url);

    public void onPageLoaded(int tabId, String title, String url);

    public void onSelectionStart();
    
    public void onSelectionDone();

    public void onShowCustomView(int tabId, View view,
            WebChromeClient.CustomViewCallback callback);

    public void onHideCustomView(int tabId);
}
