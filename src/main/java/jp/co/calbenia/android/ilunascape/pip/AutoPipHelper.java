/*
 * Decides when the activity goes into Picture-in-Picture for a web video and shapes what the PiP
 * window shows. The activity forwards onUserLeaveHint, onPictureInPictureModeChanged and onResume,
 * and the page reports through setCandidate. The shared fields pass tracked state from these calls
 * to the freeze, crop and restore steps. The cropping flag ties the steps together: once it is
 * set, setCandidate stops replacing the WebView, the rect and the root size. It stays set until
 * restore clears it along with the transform, the layout params and the layout listener.
 */
package jp.co.calbenia.android.ilunascape.pip;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.uimanager.UIManagerHelper;
import com.reactnativecommunity.webview.R;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayDeque;

/*
 * Automatic Picture-in-Picture for web video.
 *
 * The page reports the current candidate video through setCandidate. While a candidate is set, the
 * helper keeps `setAutoEnterEnabled` current on API 31+, and on API 26-30 enters PiP itself from
 * onUserLeaveHint. When PiP is left it can ask the page to pause its video, and it restores the
 * activity.
 *
 * When the video is not shown in the fullscreen video view, the React root is frozen to its full
 * size and scaled/translated so the video's rect fills the PiP window.
 */
public class AutoPipHelper {
    private static final String TAG = "AutoPip";
    private static final float MAX_RATIO = 2.39f; // PiP allows ~2.39:1; clamp to stay valid.
    /**
     * Calls the pause hook only if the page installed one and swallows page-side errors, so on
     * pages without the hook it does nothing.
     */
    private static final String PAUSE_SCRIPT =
        "(function(){try{if(window.__lsAutoPip)window.__lsAutoPip.pause()}catch(e){}})()";

    /**
     * Supplies the React context at call time, so the view-tag lookup always uses whichever
     * context is currently live.
     */
    public interface ReactContextProvider {
        ReactContext getReactContext();
    }

    private final Activity activity;
    private final ReactContextProvider contextProvider;

    /**
     * Set only by setCandidate, and only for a candidate with positive size and tag; it gates
     * onUserLeaveHint and auto-enter.
     */
    private boolean enabled = false;
    /**
     * Last valid video size; clearing the candidate leaves it unchanged, so the aspect ratio keeps
     * the previous video's value.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int viewTag = 0;
    // Full size of the React root, used as the freeze size during a PiP session.
    private int fullWidth = 0;
    private int fullHeight = 0;
    /**
     * True from the start of an inline PiP session (leave hint or PiP entry) until restore; while
     * true, no source rect hint is set and the tracked video state is frozen.
     */
    private boolean cropping = false;

    /**
     * Non-null exactly while the root's layout params are replaced; savedLayoutParams holds the
     * params from before the freeze.
     */
    private View frozenRoot = null;
    private ViewGroup.LayoutParams savedLayoutParams = null;

    private WebView pipWebView = null;
    private int[] videoRect = null; // {x,y,w,h} in webview pixels, last reported.
    private View.OnLayoutChangeListener windowLayoutListener = null;

    public AutoPipHelper(Activity activity, ReactContextProvider contextProvider) {
        this.activity = activity;
        this.contextProvider = contextProvider;
    }

    private boolean isPipSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    public void setCandidate(
        boolean candidate, int width, int height, int viewTag,
        int x, int y, int videoViewWidth, int videoViewHeight
    ) {
        // Width 0, height 0 or tag 0 disables the helper even when candidate is true. viewTag is
        // stored regardless, but findWebView rejects tags of 0 or below.
        this.enabled = candidate && width > 0 && height > 0 && viewTag > 0;
        if (this.enabled) {
            this.videoWidth = width;
            this.videoHeight = height;
        }
        this.viewTag = viewTag;

        // Only track the source while not already cropping.
        if (!cropping) {
            // findWebView reads this.viewTag, so it must run after the assignment above.
            this.pipWebView = this.enabled ? findWebView() : null;
            // A zero or negative size clears the rect, which blocks inline cropping and also
            // auto-enter unless the fullscreen player view exists.
            this.videoRect = videoViewWidth > 0 && videoViewHeight > 0
                ? new int[]{x, y, videoViewWidth, videoViewHeight}
                : null;
            // Track the root size for the freeze size.
            View root = getReactRoot();
            if (root != null) {
                this.fullWidth = root.getWidth();
                this.fullHeight = root.getHeight();
            }
        }
        // Runs on every report, including disabling ones, so that auto-enter on API 31+ is
        // switched off again.
        applyAutoEnter();
    }

    // PiP window aspect ratio, clamped to the supported range.
    static Rational clampedRatio(int width, int height) {
        if (width <= 0 || height <= 0) {
            return new Rational(16, 9);
        }
        // For example, 1920x1080 gives 1.78 and stays 1920:1080; 3000x1000 gives 3.0 and clamps to
        // 239:100; 1000x3000 gives 0.33, below 0.418, and clamps to 100:239.
        float r = (float) width / height;
        if (r > MAX_RATIO) return new Rational(239, 100);
        if (r < 1f / MAX_RATIO) return new Rational(100, 239);
        return new Rational(width, height);
    }

    private PictureInPictureParams buildParams(boolean autoEnter) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
            .setAspectRatio(clampedRatio(videoWidth, videoHeight));

        Rect src = new Rect();
        // The fullscreen video view takes priority over the inline rect. If neither is available,
        // the hint stays an empty rect.
        View player = activity.findViewById(R.id.focus_video_in_webview_fullscreen);
        if (player != null) {
            player.getGlobalVisibleRect(src);
        } else if (pipWebView != null && videoRect != null && !cropping) {
            int[] location = new int[2];
            pipWebView.getLocationOnScreen(location);
            // The rect is in WebView pixels, so the WebView's screen position is added. A WebView
            // at (0,200) with rect {10,50,640,360} gives (10,250)-(650,610).
            int left = location[0] + videoRect[0];
            int top = location[1] + videoRect[1];
            src.set(left, top, left + videoRect[2], top + videoRect[3]);
        }
        // While cropping, the root is transformed, so a hint taken from the untransformed layout
        // would not match the PiP content.
        if (!cropping) {
            builder.setSourceRectHint(src);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(autoEnter);
            builder.setSeamlessResizeEnabled(player != null);
        }
        return builder.build();
    }

    private void applyAutoEnter() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !isPipSupported()) return;
        try {
            boolean hasPlayer = activity.findViewById(R.id.focus_video_in_webview_fullscreen) != null;
            // Auto-enter requires a candidate, a resolved WebView, and either the fullscreen
            // player or a rect. These are the same conditions onUserLeaveHint needs for the inline
            // case.
            boolean autoEnter = enabled && pipWebView != null && (hasPlayer || videoRect != null);
            PictureInPictureParams params = buildParams(autoEnter);
            if (params != null) activity.setPictureInPictureParams(params);
        } catch (Exception e) {
            SentryLogcatAdapter.w(TAG, "setPictureInPictureParams failed", e);
        }
    }

    /**
     * Returns true when PiP was entered here, or left to the system's auto-enter on API 31+. The
     * fullscreen argument means the video is in the fullscreen player, so no crop is needed.
     */
    public boolean onUserLeaveHint(boolean fullscreen) {
        if (!enabled || !isPipSupported()) return false;
        applyAutoEnter();
        if (!fullscreen) {
            if (pipWebView == null || videoRect == null) return false;
            // The flag is set before the freeze so that reports arriving during the transition
            // leave the tracked WebView and rect alone.
            cropping = true;
            freezeRoot();
        }
        // API 31+ enters PiP automatically; older versions enter it here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                PictureInPictureParams params = buildParams(false);
                // On a false result or an exception, restore undoes the freeze so the root is not
                // left pinned outside PiP.
                if (params == null || !activity.enterPictureInPictureMode(params)) {
                    restore();
                    return false;
                }
            } catch (Exception e) {
                SentryLogcatAdapter.w(TAG, "enterPictureInPictureMode failed", e);
                restore();
                return false;
            }
        }
        return true;
    }

    public void onPictureInPictureModeChanged(boolean inPip, boolean fullscreen, boolean closed) {
        if (inPip) {
            // Fullscreen playback, or nothing to crop, undoes any freeze from the leave hint. The
            // check on !enabled && !cropping lets a session that already started cropping continue
            // even if the candidate was cleared meanwhile.
            if (fullscreen || (!enabled && !cropping) || pipWebView == null || videoRect == null) {
                restore();
                return;
            }
            // With API 31+ auto-enter, this is the first place cropping starts; if onUserLeaveHint
            // already froze the root, freezeRoot does nothing.
            cropping = true;
            freezeRoot();
            // The listener is registered before the first crop, so later content resizes reapply
            // it.
            listenToWindowLayout();
            applyCrop();
        } else {
            // The page is paused only when a cropped session's window was closed, not when PiP
            // expanded back to the app.
            if (cropping && closed && pipWebView != null) {
                try {
                    pipWebView.evaluateJavascript(PAUSE_SCRIPT, null);
                } catch (Exception e) {
                    SentryLogcatAdapter.w(TAG, "pause failed", e);
                }
            }
            restore();
        }
    }

    public void onResume() {
        // While still in PiP the crop is kept. Otherwise leftover state is cleared and the page
        // hook is asked to report again.
        if (activity.isInPictureInPictureMode()) return;
        restore();
        WebView webView = findWebView();
        if (webView != null) {
            webView.evaluateJavascript("if(window.__lsAutoPip)window.__lsAutoPip.report();", null);
        }
    }

    private View getContentView() {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Prefers a ReactRootView child of the content frame and otherwise falls back to the first
     * child; returns null for an empty or non-group content view.
     */
    private View getReactRoot() {
        View content = getContentView();
        if (!(content instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) content;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ReactRootView) return child;
        }
        return group.getChildCount() > 0 ? group.getChildAt(0) : null;
    }

    // Pin the root to its full size for the whole PiP session so nothing reflows while the
    // transform is applied.
    private void freezeRoot() {
        // Only the first freeze in a session counts, so savedLayoutParams keeps the original
        // params.
        if (frozenRoot != null) return;
        View root = getReactRoot();
        // A root that has not been laid out yet is left alone; frozenRoot then stays null and
        // applyCrop does nothing.
        if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) return;
        savedLayoutParams = root.getLayoutParams();
        // Prefers the size recorded by setCandidate outside a cropping session and falls back to
        // the root's current size when none was recorded.
        int width = fullWidth > 0 ? fullWidth : root.getWidth();
        int height = fullHeight > 0 ? fullHeight : root.getHeight();
        root.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        frozenRoot = root;
    }

    private void restore() {
        cropping = false;
        // The tracked video state survives while the candidate is still enabled, so the next leave
        // hint can reuse it without a new report.
        if (!enabled) {
            videoRect = null;
            pipWebView = null;
        }
        View content = getContentView();
        if (content != null && windowLayoutListener != null) {
            content.removeOnLayoutChangeListener(windowLayoutListener);
        }
        windowLayoutListener = null;

        View root = frozenRoot;
        frozenRoot = null;
        if (root == null) return;

        root.setScaleX(1f);
        root.setScaleY(1f);
        root.setTranslationX(0f);
        root.setTranslationY(0f);
        // If no params were saved, the root falls back to match-parent in both directions.
        if (savedLayoutParams != null) {
            root.setLayoutParams(savedLayoutParams);
        } else {
            root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        savedLayoutParams = null;
    }

    /**
     * Resolves the tag through the UI manager and then searches breadth-first from that view; any
     * failure yields null.
     */
    private WebView findWebView() {
        ReactContext reactContext = contextProvider.getReactContext();
        if (reactContext == null || viewTag <= 0) return null;
        View root = null;
        try {
            UIManager uiManager = UIManagerHelper.getUIManagerForReactTag(reactContext, viewTag);
            if (uiManager != null) root = uiManager.resolveView(viewTag);
        } catch (Exception e) {
            SentryLogcatAdapter.w(TAG, "resolveView failed", e);
        }
        if (root == null) return null;

        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View current = queue.poll();
            // Breadth-first order returns the shallowest WebView, and the tagged view itself is
            // checked first.
            if (current instanceof WebView) return (WebView) current;
            if (current instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) current;
                for (int i = 0; i < group.getChildCount(); i++) {
                    queue.add(group.getChildAt(i));
                }
            }
        }
        return null;
    }

    // Reapply the crop whenever the content view is laid out again.
    private void listenToWindowLayout() {
        View content = getContentView();
        if (content == null || windowLayoutListener != null) return;
        // The listener calls applyCrop, which returns early once cropping is cleared.
        windowLayoutListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> applyCrop();
        content.addOnLayoutChangeListener(windowLayoutListener);
    }

    // Translate/scale the frozen root so the video's rect (videoRect) fills the content area.
    private void applyCrop() {
        View root = frozenRoot;
        View content = getContentView();
        WebView webView = pipWebView;
        int[] rect = videoRect;
        // If any piece is missing, the current transform is left as it is.
        if (!cropping || root == null || content == null || webView == null || rect == null) return;

        int cw = content.getWidth();
        int ch = content.getHeight();
        if (cw <= 0 || ch <= 0) return;

        // Measure the un-transformed geometry, then apply the crop on top.
        float prevScaleX = root.getScaleX();
        float prevScaleY = root.getScaleY();
        float prevTranslationX = root.getTranslationX();
        float prevTranslationY = root.getTranslationY();
        root.setScaleX(1f);
        root.setScaleY(1f);
        root.setTranslationX(0f);
        root.setTranslationY(0f);

        int[] rootLocation = new int[2];
        int[] webViewLocation = new int[2];
        root.getLocationInWindow(rootLocation);
        webView.getLocationInWindow(webViewLocation);

        // The video's rect relative to the (un-transformed) root.
        float ux = (webViewLocation[0] - rootLocation[0]) + rect[0];
        float uy = (webViewLocation[1] - rootLocation[1]) + rect[1];
        float[] result = cropTransform(ux, uy, rect[2], rect[3], cw, ch);
        if (result == null) {
            root.setScaleX(prevScaleX);
            root.setScaleY(prevScaleY);
            root.setTranslationX(prevTranslationX);
            root.setTranslationY(prevTranslationY);
            return;
        }
        // A zero pivot scales about the top-left corner, which is what the translations from
        // cropTransform assume.
        root.setPivotX(0f);
        root.setPivotY(0f);
        root.setScaleX(result[0]);
        root.setScaleY(result[0]);
        root.setTranslationX(result[1]);
        root.setTranslationY(result[2]);
    }

    // Transform that maps the video's rect (at un-transformed position vx,vy with size vw,vh) onto
    // the content area, aspect preserved and filling it; the overflowing axis is clipped.
    // Returns {scale, translationX, translationY}.
    static float[] cropTransform(float vx, float vy, float vw, float vh, int cw, int ch) {
        if (vw <= 0f || vh <= 0f || cw <= 0 || ch <= 0) return null;
        // The larger ratio fills both axes. For content 400x225 and a video 640x360 at (0,100),
        // the scale is 0.625, tx is 200 - 320*0.625 = 0 and ty is 112.5 - 280*0.625 = -62.5.
        float scale = Math.max((float) cw / vw, (float) ch / vh);
        // Place the video's center at the content area's center.
        return new float[]{
            scale,
            cw / 2f - (vx + vw / 2f) * scale,
            ch / 2f - (vy + vh / 2f) * scale,
        };
    }
}
