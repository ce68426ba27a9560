// Plain stand-in for React Native's com.facebook.react.defaults.DefaultReactActivityDelegate.
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

/** Delegate whose default root view uses Fabric when fabricEnabled is true. */
public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  private final boolean mFabricEnabled;

  public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
    mFabricEnabled = fabricEnabled;
  }

  @Override
  protected boolean isFabricEnabled() {
    return mFabricEnabled;
  }
}
