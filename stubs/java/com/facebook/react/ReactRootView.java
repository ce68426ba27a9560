// Plain stand-in for React Native's com.facebook.react.ReactRootView.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * View that shows a JavaScript component; it keeps the component name, its initial properties
 * (the launch options) and whether Fabric renders it.
 */
public class ReactRootView extends FrameLayout {
  private String mJSModuleName;
  private Bundle mAppProperties;
  private boolean mIsFabric;

  public ReactRootView(Context context) {
    super(context);
  }

  public void setIsFabric(boolean isFabric) {
    mIsFabric = isFabric;
  }

  public boolean isFabric() {
    return mIsFabric;
  }

  /** Starts the component with its initial properties; the React context is made if there is none. */
  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
    mJSModuleName = moduleName;
    mAppProperties = initialProperties;
    reactInstanceManager.createReactContextInBackground();
  }

  public String getJSModuleName() {
    return mJSModuleName;
  }

  public Bundle getAppProperties() {
    return mAppProperties;
  }
}
