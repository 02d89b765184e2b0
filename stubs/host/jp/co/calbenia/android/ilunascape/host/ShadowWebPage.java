package jp.co.calbenia.android.ilunascape.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Part of the Android host: Robolectric's WebView has no web engine, so no page has a height.
 * Here every page is as tall as the start sets (see StartRun: collapsable).
 */
@Implements(WebView.class)
public class ShadowWebPage extends ShadowWebView {
  static int contentHeight;

  @Implementation
  protected int getContentHeight() {
    return contentHeight;
  }
}
