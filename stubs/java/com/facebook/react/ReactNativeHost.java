// Plain stand-in for React Native's com.facebook.react.ReactNativeHost.
package com.facebook.react;

import android.app.Application;
import java.util.List;

/** Holds the Application's {@link ReactInstanceManager}, made from its packages on first use. */
public abstract class ReactNativeHost {
  private final Application mApplication;
  private ReactInstanceManager mReactInstanceManager;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  public ReactInstanceManager getReactInstanceManager() {
    if (mReactInstanceManager == null) {
      mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
    }
    return mReactInstanceManager;
  }

  protected abstract List<ReactPackage> getPackages();
}
