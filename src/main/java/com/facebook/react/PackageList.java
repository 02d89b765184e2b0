/*
 * Lists the React Native packages the app registers: the main package first, given the optional
 * MainPackageConfig from the constructor, then one package per linked native library. The host
 * passed in is kept only to reach the Application and its context.
 */
package com.facebook.react;

import android.app.Application;
import android.content.Context;

import com.facebook.react.shell.MainPackageConfig;
import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

import com.fendenex.shortcuts.RNShortcutsPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.reactnativepipandroid.PipAndroidPackage;
import com.zoontek.rnbootsplash.RNBootSplashPackage;

/**
 * The package list React Native's autolinking generates for this app: the main package and one
 * package per native library.
 */
public class PackageList {
  private Application application;
  private ReactNativeHost reactNativeHost;
  private MainPackageConfig mConfig;

  public PackageList(ReactNativeHost reactNativeHost) {
    this(reactNativeHost, null);
  }

  /**
   * config may be null, as the one-argument constructor passes it, and goes to MainReactPackage as
   * given.
   */
  public PackageList(ReactNativeHost reactNativeHost, MainPackageConfig config) {
    this.reactNativeHost = reactNativeHost;
    mConfig = config;
  }

  private ReactNativeHost getReactNativeHost() {
    return this.reactNativeHost;
  }

  private Application getApplication() {
    if (this.reactNativeHost == null) return this.application;
    return this.reactNativeHost.getApplication();
  }

  private Context getApplicationContext() {
    return this.getApplication().getApplicationContext();
  }

  public ArrayList<ReactPackage> getPackages() {
    // Every call makes fresh package instances, main package first; copying into a new ArrayList
    // gives callers a list they can add to, since Arrays.asList alone is fixed-size.
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(mConfig),
      new RNBootSplashPackage(),
      new PipAndroidPackage(),
      new RNShortcutsPackage(),
      new RNCWebViewPackage()
    ));
  }
}
