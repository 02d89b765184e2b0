/*
 * Each node is placed by its own size and left/top alone; margins, padding, right and bottom edges
 * and measure functions play no part, unlike Yoga's layout.
 */
package jp.co.calbenia.android.ilunascape.host;

import com.facebook.yoga.YogaNodeJNIBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the React Native runtime stand-in: Yoga's layout is native code. Here a node takes its
 * style width and height (points, or percent of its parent) at its style left/top, and fills its
 * parent where a size is not set; no flexbox. The layout reaches React Native's Java side as the
 * native code hands it over (each node's result array). Other Yoga calls do nothing.
 */
@Implements(className = "com.facebook.yoga.YogaNative")
public class ShadowYogaNative {
  private static final int POINT = 1, PERCENT = 2, LEFT = 0, TOP = 1;
  private static final Map<Long, float[]> styles = new HashMap<>(); // width, unit, height, unit, left, top
  private static long next = 1;

  private static float[] style(long node) {
    return styles.computeIfAbsent(node, n -> new float[] {Float.NaN, 0, Float.NaN, 0, 0, 0});
  }

  @Implementation protected static long jni_YGConfigNewJNI() { return next++; }
  @Implementation protected static long jni_YGNodeNewJNI() { return next++; }
  @Implementation protected static long jni_YGNodeNewWithConfigJNI(long config) { return next++; }

  @Implementation protected static void jni_YGNodeStyleSetWidthJNI(long n, float v) { set(n, 0, v, POINT); }
  @Implementation protected static void jni_YGNodeStyleSetWidthPercentJNI(long n, float v) { set(n, 0, v, PERCENT); }
  @Implementation protected static void jni_YGNodeStyleSetWidthAutoJNI(long n) { set(n, 0, Float.NaN, 0); }
  @Implementation protected static void jni_YGNodeStyleSetHeightJNI(long n, float v) { set(n, 2, v, POINT); }
  @Implementation protected static void jni_YGNodeStyleSetHeightPercentJNI(long n, float v) { set(n, 2, v, PERCENT); }
  @Implementation protected static void jni_YGNodeStyleSetHeightAutoJNI(long n) { set(n, 2, Float.NaN, 0); }
  @Implementation protected static long jni_YGNodeStyleGetWidthJNI(long n) { return packed(style(n), 0); }
  @Implementation protected static long jni_YGNodeStyleGetHeightJNI(long n) { return packed(style(n), 2); }

  @Implementation
  protected static void jni_YGNodeStyleSetPositionJNI(long n, int edge, float v) {
    if (edge == LEFT || edge == TOP) style(n)[4 + edge] = Float.isNaN(v) ? 0 : v;
  }

  private static void set(long n, int i, float v, int unit) {
    float[] s = style(n);
    s[i] = v;
    s[i + 1] = Float.isNaN(v) ? 0 : unit;
  }

  /** A YogaValue as the native side packs it: the unit above the float's bits. */
  private static long packed(float[] s, int i) {
    return ((long) (int) s[i + 1] << 32) | (Float.floatToRawIntBits(s[i]) & 0xffffffffL);
  }

  /** nodes holds the tree breadth first, the root first. */
  @Implementation
  protected static void jni_YGNodeCalculateLayoutJNI(long root, float width, float height, long[] pointers, YogaNodeJNIBase[] nodes) {
    Map<YogaNodeJNIBase, float[]> done = new HashMap<>();
    for (int i = 0; i < nodes.length; i++) {
      YogaNodeJNIBase node = nodes[i];
      float[] parent = done.get(node.getOwner());
      // A node whose owner does not come earlier in nodes is laid out as a root, at 0,0 and in the
      // given size.
      float pw = parent != null ? parent[1] : width, ph = parent != null ? parent[2] : height;
      float[] s = style(pointers[i]);
      float w = size(s, 0, pw), h = size(s, 2, ph);
      if (parent == null) {
        if (!Float.isNaN(width)) w = width;
        if (!Float.isNaN(height)) h = height;
      }
      // flags (has new layout), width, height, left, top, direction (LTR)
      float[] layout = {16, w, h, parent == null ? 0 : s[4], parent == null ? 0 : s[5], 1};
      done.put(node, layout);
      try {
        Field arr = YogaNodeJNIBase.class.getDeclaredField("arr");
        arr.setAccessible(true);
        arr.set(node, layout);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private static float size(float[] s, int i, float parent) {
    if (s[i + 1] == POINT) return s[i];
    if (s[i + 1] == PERCENT) return parent * s[i] / 100f;
    return Float.isNaN(parent) ? 0 : parent;
  }
}
