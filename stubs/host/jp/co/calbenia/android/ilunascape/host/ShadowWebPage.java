/*
 * Acts out page loads for Robolectric's WebView: a load, back, forward or reload finishes through
 * the clients on a later main-thread turn, and step plays what a user or the page would cause.
 */
package jp.co.calbenia.android.ilunascape.host;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.FrameLayout;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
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
 * runs in the page and loads none. Each load, script and reload the engine is asked for prints.
 * The user's part on the page (the start's page step, see step) is played as the engine reports it:
 * a long press over a link or an image (its hit-test result; a link also answers
 * requestFocusNodeHref), a download the page starts, a full-screen video. A captured picture is
 * the page's size, blank.
 */
@Implements(WebView.class)
public class ShadowWebPage extends ShadowWebView {
  static int contentHeight;
  @RealObject private WebView view;
  /** The link under the last long press, as requestFocusNodeHref gives it. */
  private String focusHref;

  /**
   * page link URL | page image URL    long-presses the page over a link or an image
   * page download URL [MIME [DISPOSITION]]   the page starts a download
   * page video                        the page shows a full-screen video
   */
  static void step(String arg, View window) {
    String[] w = arg.split("\\s+", 4);
    WebView view = StartRun.shown(window, WebView.class);
    if (view == null) throw new StartRun.Unable("no web page shows");
    ShadowWebPage page = Shadow.extract(view);
    switch (w[0]) {
      case "link":
      case "image":
        page.setHitTestResult(createHitTestResult(w[0].equals("link") ? HitTestResult.SRC_ANCHOR_TYPE : HitTestResult.IMAGE_TYPE, w[1]));
        page.focusHref = w[0].equals("link") ? w[1] : null;
        view.showContextMenu(); // as the engine does on a long press over a link or an image
        break;
      case "download":
        page.getDownloadListener().onDownloadStart(w[1], view.getSettings().getUserAgentString(), w.length > 3 ? w[3] : null,
            w.length > 2 ? w[2] : null, -1);
        break;
      case "video": {
        FrameLayout video = new FrameLayout(view.getContext());
        video.setBackgroundColor(Color.BLACK);
        page.getWebChromeClient().onShowCustomView(video, () -> System.out.println("page: video view hidden"));
        ShadowLooper.idleMainLooper();
        View root = video.getRootView();
        System.out.println("page: video view " + (video.isShown() ? "shows, " + video.getWidth() + "x" + video.getHeight()
            + " of the window's " + root.getWidth() + "x" + root.getHeight() : "does not show"));
        break;
      }
      default:
        throw new IllegalArgumentException("unknown page step: " + arg);
    }
  }

  /** The engine's handler is the UI thread's. */
  @Implementation
  protected Handler getHandler() {
    // A new main-thread handler is returned on each call, even when the view is detached, whereas
    // View.getHandler gives null for a view that is not attached to a window.
    return new Handler(Looper.getMainLooper());
  }

  @Implementation
  protected void requestFocusNodeHref(Message msg) {
    if (msg == null) return;
    // Only url is set, and it is the link of the last long press; the real WebView also sets title
    // and src for the focused node.
    msg.getData().putString("url", focusHref);
    msg.sendToTarget();
  }

  @Implementation
  protected Picture capturePicture() {
    Picture picture = new Picture();
    // A blank white picture is recorded rather than the page, while the real capturePicture
    // records the rendered content.
    Canvas canvas = picture.beginRecording(Math.max(view.getWidth(), 1), Math.max(Math.max(contentHeight, view.getHeight()), 1));
    canvas.drawColor(Color.WHITE);
    picture.endRecording();
    return picture;
  }

  @Implementation
  protected int getContentHeight() {
    return contentHeight;
  }

  @Implementation
  @Override
  protected void loadUrl(String url, Map<String, String> headers) {
    if (url.startsWith("javascript:")) {
      System.out.println("page script: " + url.substring("javascript:".length()).replaceAll("\\s+", " "));
      evaluateJavascript(url.substring("javascript:".length()), null);
      return;
    }
    System.out.println("page load " + url);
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
    System.out.println("page reload " + getUrl());
    super.reload();
    if (getUrl() != null) load(getUrl());
  }

  private void load(String url) {
    new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(ShadowWebView.class, this,
        "performSuccessfulPageLoad", ClassParameter.from(String.class, url)));
  }
}
