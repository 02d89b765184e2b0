/*
 * Sets up the process-wide React Native host with autolinked packages plus the app's own bridge
 * package, loads native libraries, and keeps WebView data apart for secondary processes. It also
 * serves as a static handoff point: MainActivity checks whether JavaScript has finished
 * initializing and, if not, stores a launch URL here for later retrieval. Marking JS init complete
 * also runs a preference upgrade keyed on the app's version name.
 */
package jp.co.calbenia.android.ilunascape;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import io.sentry.android.core.performance.AppStartMetrics;

import java.io.IOException;
import java.util.List;

import jp.co.calbenia.android.ilunascape.activity.ICalbeniaApplication;
import jp.co.calbenia.android.ilunascape.bridge.LSApplicationPackage;
import jp.co.calbenia.android.ilunascape.bridge.LSEventEmitter;
import jp.co.calbenia.android.ilunascape.util.PreferenceValueUtils;

public class MainApplication extends ICalbeniaApplication implements ReactApplication {
    /**
     * Assigned in onCreate; shareApplication returns null if called earlier.
     */
    private static MainApplication sMainApplication;

    private boolean jsInitCompleted;
    private String launchUrl;
    private int recoverLostDataVersion;

    /**
     * Developer support is off, Hermes is on and the new architecture is off; the list from
     * PackageList is extended in place with LSApplicationPackage.
     */
    private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // Packages that cannot be autolinked yet can be added manually here
          packages.add(new LSApplicationPackage());
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        public boolean getUseDeveloperSupport() {
          return false;
        }

        @Override
        protected Boolean isHermesEnabled() {
          return true;
        }

        @Override
        protected boolean isNewArchEnabled() {
            return false;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public ReactHost getReactHost() {
    return DefaultReactHost.getDefaultReactHost(getApplicationContext(), mReactNativeHost, null);
  }

  public static MainApplication shareApplication() {
    return sMainApplication;
  }
  @Override
  public void onCreate() {
    // Start metrics bracket the whole method; if native libraries fail to load, the post-create
    // mark is still recorded before the error is rethrown unchecked.
    AppStartMetrics.onApplicationCreate(this);
    super.onCreate();
    try {
      SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
    } catch (IOException e) {
      RuntimeException rte = new RuntimeException(e);
      AppStartMetrics.onApplicationPostCreate(this);
      throw rte;
    }

    sMainApplication = this;

    recoverLostDataVersion = 1;

    // 別プロセスではWebViewのデータディレクトリを分ける
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
      String processName = getProcessName();
      String myPackageName = getPackageName();
      if (!myPackageName.equals(processName)) {
        WebView.setDataDirectorySuffix(processName);
      }
    }
    AppStartMetrics.onApplicationPostCreate(this);
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs before onCreate; mReactNativeHost is already built by field initialization, so the
    // emitter can hold it this early.
    LSEventEmitter.setup(getReactNativeHost());
  }

  public void setLaunchUrl(String launchUrl) {
      this.launchUrl = launchUrl;
  }

  public int getRecoverLostDataVersion() {
      return recoverLostDataVersion;
  }

    public String getLaunchUrl() {
        return launchUrl;
    }

  public void setJsInitCompleted(boolean jsInitCompleted) {
      // Every call, not only the first, runs the preference version check with the current version
      // name.
      this.jsInitCompleted = jsInitCompleted;
    PreferenceValueUtils.versionUpPrefsIfNeeded(this, getVersionName());
  }

    public boolean isJsInitCompleted() {
      return jsInitCompleted;
    }

    public String getVersionName() {
        PackageManager packageManager = this.getPackageManager();
        // Stays empty when the package lookup fails.
        String versionName = "";
        try {
            PackageInfo versionInfo = packageManager.getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = versionInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
