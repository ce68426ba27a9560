// Plain stand-in for React Native's com.facebook.react.ReactInstanceManager.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import java.util.List;

/**
 * Makes the React context with the native modules of its packages, and hands it the current
 * activity, activity results and new intents.
 */
public class ReactInstanceManager {
  private final Application mApplication;
  private final List<ReactPackage> mPackages;
  private ReactContext mCurrentReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    mApplication = application;
    mPackages = packages;
  }

  /** Makes the React context once; here it is made at once, on the calling thread. */
  public void createReactContextInBackground() {
    if (mCurrentReactContext != null) {
      return;
    }
    ReactApplicationContext context = new ReactApplicationContext(mApplication);
    for (ReactPackage reactPackage : mPackages) {
      context.registerNativeModules(reactPackage.createNativeModules(context));
    }
    mCurrentReactContext = context;
  }

  /** The React context, null until it is made. */
  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public void onHostResume(Activity activity) {
    mCurrentReactContext.onHostResume(activity);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (mCurrentReactContext != null) {
      mCurrentReactContext.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Intent intent) {
    if (mCurrentReactContext != null) {
      mCurrentReactContext.onNewIntent(mCurrentReactContext.getCurrentActivity(), intent);
    }
  }
}
