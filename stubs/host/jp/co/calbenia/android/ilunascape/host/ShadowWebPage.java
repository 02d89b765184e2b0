package jp.co.calbenia.android.ilunascape.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Part of the Android host: Robolectric's WebView has no web engine. Here every page is as tall as
 * the start sets (see StartRun: collapsable), and the engine's part of a page load is played: each
 * URL loaded becomes the current page of the view's back/forward list, and that page (also the one
 * back, forward or reload shows) starts and finishes through the view's clients as in Robolectric's
 * successful load (page started, its URL as title, page finished). As over a network, it does so
 * once the main thread has done what it has queued (a service connection, say). A javascript: URL
 * runs in the page and loads none.
 */
@Implements(WebView.class)
public class ShadowWebPage extends ShadowWebView {
  static int contentHeight;

  @Implementation
  protected int getContentHeight() {
    return contentHeight;
  }

  @Implementation
  @Override
  protected void loadUrl(String url, Map<String, String> headers) {
    if (url.startsWith("javascript:")) {
      evaluateJavascript(url.substring("javascript:".length()), null);
      return;
    }
    pushEntryToHistory(url);
    performNoPageLoadClientCallbacks(); // Robolectric's own callbacks would come at once: load() plays them
    super.loadUrl(url, headers);
    load(url);
  }

  @Implementation
  @Override
  protected void goBack() {
    if (canGoBack()) {
      super.goBack();
      load(getUrl());
    }
  }

  @Implementation
  @Override
  protected void goForward() {
    if (canGoForward()) {
      super.goForward();
      load(getUrl());
    }
  }

  @Implementation
  @Override
  protected void reload() {
    super.reload();
    if (getUrl() != null) load(getUrl());
  }

  private void load(String url) {
    new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(ShadowWebView.class, this,
        "performSuccessfulPageLoad", ClassParameter.from(String.class, url)));
  }
}
