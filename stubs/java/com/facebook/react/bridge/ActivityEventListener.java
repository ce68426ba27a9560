// Plain stand-in for React Native's com.facebook.react.bridge.ActivityEventListener.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/** Receives the activity results and new intents of the current activity. */
public interface ActivityEventListener {
  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

  void onNewIntent(Intent intent);
}
