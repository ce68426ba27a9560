// Plain stand-in for React Native's com.facebook.react.bridge.UiThreadUtil.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

/** Runs work on the main (UI) thread. */
public final class UiThreadUtil {
  private UiThreadUtil() {
  }

  /** Posts the runnable to the main looper. */
  public static void runOnUiThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
