/*
 * Checks the collapsable header, content and footer views that StartRun.steps builds from a
 * script: "collapsable 56 48" sets up a 56 dp header and a 48 dp footer, "scroll n" drags by n,
 * and "call" sends a UIManager call. Views are looked up by React tag through UIManagerModule, and
 * events are read from the lines in JsSide.received. Going by what the assertions use, tag 3 is
 * the layout, 5 the header, 7 the content, 9 its web view and 13 the footer.
 */
package jp.co.calbenia.android.ilunascape.collapsable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.facebook.react.ReactRootView;
import com.facebook.react.uimanager.UIManagerModule;
import com.reactnativecommunity.webview.RNCWebViewWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.calbenia.android.ilunascape.host.JsSide;
import jp.co.calbenia.android.ilunascape.host.StartRun;

@RunWith(RobolectricTestRunner.class)
public class CollapsableLayoutTest {
  private static View view(int tag) {
    return ((UIManagerModule) JsSide.module("UIManager")).resolveView(tag);
  }

  /** The header positions JS got, in dp, as "header/footer". */
  private static List<String> headerEvents() {
    List<String> out = new ArrayList<>();
    for (String line : JsSide.received) {
      // Only headerChange events from tag 3 are kept; the regex expects footer before header in
      // the JSON and rewrites each event as header/footer.
      if (line.startsWith("js RCTEventEmitter.receiveEvent [3,\"headerChange\"")) {
        out.add(line.replaceAll(".*\"footer\":(\\d+).*\"header\":(\\d+).*", "$2/$1"));
      }
    }
    return out;
  }

  @Test
  public void collapsableViewsTakePropsAndCommandsAndSendTheirEvents() throws Exception {
    // Command 1 on tag 3 brings the header back; blockTouch on the content then turns the last 20
    // dp drag into a blockTouch event.
    StartRun.steps("collapsable 56 48; scroll 100; call UIManager.dispatchViewManagerCommand 3, 1, []; "
        + "call UIManager.updateView 7, \"CollapsableContent\", {\"blockTouch\": true}; scroll 20");
    // The content reports its size once laid out: 320 wide and 470 high, from 0 by 0.
    assertTrue(JsSide.received.contains("js RCTEventEmitter.receiveEvent [3,\"contentSizeChange\","
        + "{\"width\":320,\"oldHeight\":0,\"oldWidth\":0,\"height\":470}]"));
    List<String> headers = headerEvents();
    assertEquals("56/48", headers.get(0)); // the header size shows the header
    assertEquals("0/0", headers.get(headers.size() - 2)); // the drag collapsed it
    // Because touch was blocked, the final drag moved nothing, so this stays the last header
    // event.
    assertEquals("56/48", headers.get(headers.size() - 1)); // showHeader
    assertTrue(JsSide.received.contains("js RCTEventEmitter.receiveEvent [7,\"blockTouch\",null]"));
    CollapsableContent content = (CollapsableContent) view(7);
    // The content's shown child web view is the one inside wrapper 9.
    assertSame(((RNCWebViewWrapper) view(9)).getWebView(), content.getShowingChildWebView());
    // a second page: showingIndex picks which child is shown
    int root = ((ReactRootView) view(3).getParent()).getRootViewTag();
    JsSide.call("UIManager", "createView", "[15, \"RNCWebView\", " + root + ", {}]");
    // Web view 15 is added to content 7 at index 1, after 9.
    JsSide.call("UIManager", "manageChildren", "[7, null, null, [15], [1], null]");
    JsSide.call("UIManager", "updateView", "[7, \"CollapsableContent\", {\"showingIndex\": 1}]");
    assertEquals(View.INVISIBLE, view(9).getVisibility());
    assertSame(((RNCWebViewWrapper) view(15)).getWebView(), content.getShowingChildWebView());
  }

  @Test
  public void headerAndFooterFollowTheDragWithinTheirSizes() throws Exception {
    // Footer auto-hide is on; drags of 20 and 100 follow, then scrolling is disabled and a 100 dp
    // drag back has no effect.
    StartRun.steps("collapsable 56 48; call UIManager.updateView 3, \"CollapsableLayout\", {\"autoHideFooter\": true}; "
        + "scroll 20; scroll 100; call UIManager.updateView 3, \"CollapsableLayout\", {\"disableScroll\": true}; scroll -100");
    List<String> headers = headerEvents();
    // 20 up shows 36 of 56 dp and ceil(48 * 36 / 56) of the footer; let go midway, it snaps back open
    assertEquals("36/31", headers.get(1));
    int collapsed = headers.indexOf("0/0");
    // Between the partial drag and full collapse, the header snapped back to fully shown.
    assertTrue(headers.subList(2, collapsed).contains("56/48"));
    assertEquals("0/0", headers.get(headers.size() - 1)); // 100 up: no further than collapsed; disabled: stays
    View content = view(7);
    // Collapsed, the header sits its full 56 dp above the top.
    assertEquals(-56f, view(5).getY(), 0f);
    assertEquals(content.getHeight(), view(13).getY(), 0f); // auto-hidden footer below the content
    // The collapsed layout leaves no padding above or below the content.
    assertEquals(0, content.getPaddingTop());
    assertEquals(0, content.getPaddingBottom());
  }
}
