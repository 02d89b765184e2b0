/*
 * Builds a React context whose bridge, JS modules, promises and queues are all replaced by
 * in-process proxies, so native modules and view managers from the app's ReactNativeHost packages
 * can run under Robolectric. startContext posts createContext to the main looper; createContext
 * fills the shared modules and viewManagers maps, reaches into the ReactInstanceManager by
 * reflection, and notifies its listeners. call then finds a @ReactMethod by name, converts JSON
 * arguments with fromJson, and invokes it. Everything native code sends back goes through receive,
 * which records it in received and prints it.
 */
package jp.co.calbenia.android.ilunascape.host;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.OnBatchCompleteListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.internal.AndroidChoreographerProvider;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

/**
 * The React Native runtime stand-in (Hermes, JNI and the JS bundle cannot run on the JVM). It
 * plays the JS side: it gives the app a current React context, creates the native modules and
 * view managers of the packages the app's ReactNativeHost registers, calls a @ReactMethod by
 * module and method name with JSON arguments, and prints (and keeps, for tests) what comes back
 * and every call the native side makes into JS, such as device and view events.
 */
public final class JsSide {
  /** Everything the JS side received, one line each, in order. */
  public static final List<String> received = new CopyOnWriteArrayList<>();
  private static final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private static final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
  private static Context context;

  private JsSide() {}

  /** The stand-in's React context: JS modules print and record what native code sends them. */
  public static class Context extends BridgeReactContext {
    /** The bridge's instance, as far as React Native's own classes ask it: this context's modules. */
    private final CatalystInstance catalyst = (CatalystInstance) Proxy.newProxyInstance(
        CatalystInstance.class.getClassLoader(), new Class<?>[] {CatalystInstance.class}, (p, m, a) -> {
          try {
            // Each CatalystInstance method is answered by this context's public method with the
            // same signature. A method the context lacks gives false or null, where React Native's
            // bridge instance does real work.
            return Context.class.getMethod(m.getName(), m.getParameterTypes()).invoke(this, a);
          } catch (NoSuchMethodException e) {
            return m.getReturnType() == boolean.class ? false : null;
          }
        });

    Context(android.content.Context base) {
      super(base);
    }

    @Override
    public CatalystInstance getCatalystInstance() {
      return catalyst;
    }

    @Override
    public boolean hasCatalystInstance() {
      return true;
    }

    @Override
    public boolean hasReactInstance() {
      return true;
    }

    /** The old architecture: no Fabric. */
    @Override
    public com.facebook.react.bridge.UIManager getFabricUIManager() {
      return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
      // Unlike React Native, where a JS module proxy sends each call over the bridge to
      // JavaScript, these proxies only record and print the call. An emit with two arguments is
      // logged as an event.
      return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
          (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            if (method.getName().equals("emit") && args != null && args.length == 2) {
              receive("event " + args[0] + " " + json(args[1]));
              // JS has no back handler of its own: BackHandler then asks for the default
              if ("hardwareBackPress".equals(args[0])) new Handler(Looper.getMainLooper()).post(() -> {
                System.out.println("JS -> DeviceEventManager.invokeDefaultBackPressHandler []");
                ((DeviceEventManagerModule) modules.get("DeviceEventManager")).invokeDefaultBackPressHandler();
              });
            } else {
              receive("js " + jsInterface.getSimpleName() + "." + method.getName() + " "
                  + json(args == null ? new Object[0] : args));
            }
            return null;
          });
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
      for (NativeModule m : modules.values()) {
        if (nativeModuleInterface.isInstance(m)) return nativeModuleInterface.cast(m);
      }
      return null;
    }

    @Override
    public NativeModule getNativeModule(String moduleName) {
      return modules.get(moduleName);
    }

    @Override
    public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface) {
      return getNativeModule(nativeModuleInterface) != null;
    }

    @Override
    public Collection<NativeModule> getNativeModules() {
      return modules.values();
    }

    /**
     * Always true here, whereas React Native's context reports whether its instance exists and has
     * not been destroyed.
     */
    @Override
    public boolean hasActiveReactInstance() {
      return true;
    }

    @Override
    public boolean hasActiveCatalystInstance() {
      return true;
    }
  }

  static void receive(String line) {
    received.add(line);
    System.out.println("JS <- " + line);
  }

  /** The current React context, or null before the app's ReactInstanceManager started one. */
  public static Context context() {
    return context;
  }

  public static NativeModule module(String name) {
    return modules.get(name);
  }

  public static ViewManager viewManager(String name) {
    return viewManagers.get(name);
  }

  /** As the real manager hands over its context after the background start: on the main looper. */
  static void startContext(ReactInstanceManager manager) {
    new Handler(Looper.getMainLooper()).post(() -> createContext(manager));
  }

  @SuppressWarnings("unchecked")
  static void createContext(ReactInstanceManager manager) {
    if (manager.getCurrentReactContext() != null) return;
    // no system trace is being taken, as on a device (React Native's UI queue nests trace sections)
    org.robolectric.util.ReflectionHelpers.callStaticMethod(android.os.Trace.class, "setAppTracingAllowed",
        org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false));
    // React Native's frame scheduler afresh for each app (a test's looper reset drops its pending frame)
    org.robolectric.util.ReflectionHelpers.setStaticField(ReactChoreographer.class, "choreographer", null);
    ReactChoreographer.initialize(AndroidChoreographerProvider.getInstance());
    Context ctx = new Context(RuntimeEnvironment.getApplication());
    ctx.initializeMessageQueueThreads(mainLooperQueues());
    context = ctx;
    modules.clear();
    viewManagers.clear();
    ReactNativeHost host = ((com.facebook.react.ReactApplication) RuntimeEnvironment.getApplication())
        .getReactNativeHost();
    for (ReactPackage p : (List<ReactPackage>) invoke(host, "getPackages")) {
      if (p instanceof MainReactPackage) continue; // React Native's own modules are not the app's
      if (p instanceof BaseReactPackage) {
        for (ReactModuleInfo info : ((BaseReactPackage) p).getReactModuleInfoProvider()
            .getReactModuleInfos().values()) {
          NativeModule m = ((BaseReactPackage) p).getModule(info.name(), ctx);
          if (m != null) modules.put(m.getName(), m);
        }
      } else {
        for (NativeModule m : p.createNativeModules(ctx)) modules.put(m.getName(), m);
      }
      for (ViewManager vm : p.createViewManagers(ctx)) viewManagers.put(vm.getName(), vm);
    }
    // the core modules JS uses here, as React Native's CoreModulesPackage makes them
    modules.put(UIManagerModule.NAME, new UIManagerModule(ctx, new ArrayList<>(viewManagers.values()), -1));
    modules.put(DeviceEventManagerModule.NAME,
        new DeviceEventManagerModule(ctx, () -> invoke(manager, "invokeDefaultOnBackPressed")));
    for (NativeModule m : modules.values()) m.initialize();
    set(manager, "mCurrentReactContext", ctx);
    Activity activity = (Activity) get(manager, "mCurrentActivity");
    if (activity != null && get(manager, "mLifecycleState") == LifecycleState.RESUMED) {
      ctx.onHostResume(activity);
    }
    for (ReactInstanceEventListener l : new ArrayList<>(
        (Collection<ReactInstanceEventListener>) get(manager, "mReactInstanceEventListeners"))) {
      l.onReactContextInitialized(ctx);
    }
    System.out.println("React context ready: modules " + modules.keySet() + ", view managers "
        + viewManagers.keySet());
  }

  /**
   * Calls module.method as JS does, with the arguments given as JSON (a map becomes a
   * ReadableMap, a list a ReadableArray; Callback and Promise parameters print what they get),
   * then runs what it posted to the main looper.
   */
  public static void call(String module, String method, String jsonArgs) {
    NativeModule m = modules.get(module);
    if (m == null) throw new IllegalArgumentException("no native module " + module);
    Method target = null;
    for (Method candidate : m.getClass().getMethods()) {
      if (candidate.getName().equals(method) && candidate.isAnnotationPresent(ReactMethod.class)) {
        target = candidate;
      }
    }
    if (target == null) throw new IllegalArgumentException("no @ReactMethod " + module + "." + method);
    String name = module + "." + method;
    try {
      JSONArray given = new JSONArray(jsonArgs == null || jsonArgs.isEmpty() ? "[]" : jsonArgs);
      Class<?>[] types = target.getParameterTypes();
      Object[] args = new Object[types.length];
      int next = 0;
      for (int i = 0; i < types.length; i++) {
        if (types[i] == Callback.class) {
          args[i] = (Callback) values -> receive("callback " + name + " " + json(values));
        } else if (types[i] == Promise.class) {
          args[i] = new JsPromise(name);
        } else {
          args[i] = fromJson(given.opt(next++), types[i]);
        }
      }
      System.out.println("JS -> " + name + " " + given);
      Object result = target.invoke(m, args);
      if (target.getReturnType() != void.class) receive("return " + name + " " + json(result));
    } catch (JSONException | ReflectiveOperationException e) {
      throw new IllegalStateException(name, e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e);
    }
    // as the bridge does after each batch of JS calls
    for (NativeModule nm : modules.values()) {
      if (nm instanceof OnBatchCompleteListener) ((OnBatchCompleteListener) nm).onBatchComplete();
    }
    frames();
  }

  /**
   * Runs the main looper through a few display frames: view events reach JS on a frame, as
   * React Native's EventDispatcher sends them.
   */
  public static void frames() {
    ShadowLooper.idleMainLooper();
    org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
  }

  static Object fromJson(Object v, Class<?> type) throws JSONException {
    if (v == null || v == JSONObject.NULL) return type == boolean.class ? false : type.isPrimitive() ? 0 : null;
    if (type == int.class || type == Integer.class) return ((Number) v).intValue();
    if (type == double.class || type == Double.class) return ((Number) v).doubleValue();
    if (type == float.class || type == Float.class) return ((Number) v).floatValue();
    if (type == long.class || type == Long.class) return ((Number) v).longValue();
    if (type == String.class) return String.valueOf(v);
    if (type == Dynamic.class) return new DynamicFromObject(fromJson(v, Object.class));
    if (v instanceof Number) return ((Number) v).doubleValue(); // JS numbers are doubles
    if (v instanceof JSONObject) {
      JSONObject o = (JSONObject) v;
      List<Object> keysAndValues = new ArrayList<>(); // JavaOnlyMap.from(Map) of 0.79 takes the map for one key
      for (java.util.Iterator<String> keys = o.keys(); keys.hasNext(); ) {
        String k = keys.next();
        keysAndValues.add(k);
        keysAndValues.add(fromJson(o.get(k), Object.class));
      }
      return JavaOnlyMap.of(keysAndValues.toArray());
    }
    if (v instanceof JSONArray) {
      JSONArray a = (JSONArray) v;
      List<Object> values = new ArrayList<>();
      for (int i = 0; i < a.length(); i++) values.add(fromJson(a.get(i), Object.class));
      return JavaOnlyArray.of(values.toArray());
    }
    return v;
  }

  /** JSON text of what native code hands to JS. */
  public static String json(Object value) {
    return String.valueOf(JSONObject.wrap(plain(value))).replace("\\/", "/");
  }

  static Object plain(Object v) {
    if (v instanceof ReadableMap) v = ((ReadableMap) v).toHashMap();
    if (v instanceof ReadableArray) v = ((ReadableArray) v).toArrayList();
    if (v instanceof Object[]) v = Arrays.asList((Object[]) v);
    if (v instanceof Map) {
      Map<String, Object> out = new LinkedHashMap<>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put(String.valueOf(e.getKey()), plain(e.getValue()));
      return out;
    }
    if (v instanceof List) {
      List<Object> out = new ArrayList<>();
      for (Object x : (List<?>) v) out.add(plain(x));
      return out;
    }
    return v == null ? JSONObject.NULL : v;
  }

  /** A Promise as JS holds it: prints and records how it settles. */
  public static class JsPromise implements Promise {
    private final String name;

    JsPromise(String name) {
      this.name = name;
    }

    /**
     * Unlike React Native's promise, which passes the value or error to JS callbacks, settling
     * here only records a line. Any userInfo map is dropped.
     */
    @Override public void resolve(Object value) { receive("resolve " + name + " " + json(value)); }
    private void rejected(String code, String message, Throwable t) {
      receive("reject " + name + " " + code + " " + (message != null ? message : t != null ? t.getMessage() : null));
    }
    @Override public void reject(String code, String message) { rejected(code, message, null); }
    @Override public void reject(String code, Throwable t) { rejected(code, null, t); }
    @Override public void reject(String code, String message, Throwable t) { rejected(code, message, t); }
    @Override public void reject(Throwable t) { rejected(null, null, t); }
    @Override public void reject(Throwable t, WritableMap userInfo) { rejected(null, null, t); }
    @Override public void reject(String code, WritableMap userInfo) { rejected(code, null, null); }
    @Override public void reject(String code, Throwable t, WritableMap userInfo) { rejected(code, null, t); }
    @Override public void reject(String code, String message, WritableMap userInfo) { rejected(code, message, null); }
    @Override public void reject(String code, String message, Throwable t, WritableMap userInfo) { rejected(code, message, t); }
    @Override @Deprecated public void reject(String message) { rejected(null, message, null); }
  }

  /** UI, native-modules and JS queues all run on the main looper, which Robolectric drives. */
  static ReactQueueConfiguration mainLooperQueues() {
    // Unlike React Native's separate queue threads, work posted here runs only when a test idles
    // the main looper. isIdle always answers true, and any other MessageQueueThread method returns
    // null.
    Handler main = new Handler(Looper.getMainLooper());
    MessageQueueThread thread = (MessageQueueThread) Proxy.newProxyInstance(
        JsSide.class.getClassLoader(), new Class<?>[] {MessageQueueThread.class}, (p, m, a) -> {
          switch (m.getName()) {
            case "runOnQueue": return main.post((Runnable) a[0]);
            case "callOnQueue":
              FutureTask<Object> task = new FutureTask<>((java.util.concurrent.Callable<Object>) a[0]);
              main.post(task);
              return task;
            case "isOnThread": return Looper.myLooper() == Looper.getMainLooper();
            case "isIdle": return true;
            default: return null;
          }
        });
    return (ReactQueueConfiguration) Proxy.newProxyInstance(JsSide.class.getClassLoader(),
        new Class<?>[] {ReactQueueConfiguration.class},
        (p, m, a) -> m.getName().equals("destroy") ? null : thread);
  }

  static Object invoke(Object target, String method) {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Method m = c.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
      } catch (NoSuchMethodException e) {
        // declared further up
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalStateException("no method " + method);
  }

  static Object get(Object target, String field) {
    try {
      Field f = target.getClass().getDeclaredField(field);
      f.setAccessible(true);
      return f.get(target);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static void set(Object target, String field, Object value) {
    try {
      Field f = target.getClass().getDeclaredField(field);
      f.setAccessible(true);
      f.set(target, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
