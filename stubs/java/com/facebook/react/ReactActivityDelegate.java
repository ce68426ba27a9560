// Plain stand-in for React Native's com.facebook.react.ReactActivityDelegate.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Loads the app into its activity: root view, launch options and the React context of the
 * Application's {@link ReactNativeHost}.
 */
public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  /** Initial properties of the main component; none by default. */
  protected Bundle getLaunchOptions() {
    return null;
  }

  protected ReactRootView createRootView() {
    ReactRootView rootView = new ReactRootView(getContext());
    rootView.setIsFabric(isFabricEnabled());
    return rootView;
  }

  protected boolean isFabricEnabled() {
    return false;
  }

  /**
   * Loads the app: the root view starts the main component with the launch options (which makes
   * the React context), the activity becomes the current one and shows the root view.
   */
  protected void onCreate(Bundle savedInstanceState) {
    ReactRootView rootView = createRootView();
    rootView.startReactApplication(getReactInstanceManager(), getMainComponentName(), getLaunchOptions());
    getReactInstanceManager().onHostResume(getPlainActivity());
    getPlainActivity().setContentView(rootView);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactInstanceManager().onActivityResult(getPlainActivity(), requestCode, resultCode, data);
  }

  public boolean onNewIntent(Intent intent) {
    getReactInstanceManager().onNewIntent(intent);
    return true;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public ReactInstanceManager getReactInstanceManager() {
    return getReactNativeHost().getReactInstanceManager();
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
  }

  protected Context getContext() {
    return mActivity;
  }

  protected Activity getPlainActivity() {
    return mActivity;
  }
}
