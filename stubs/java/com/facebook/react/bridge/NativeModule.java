// Plain stand-in for React Native's com.facebook.react.bridge.NativeModule.
package com.facebook.react.bridge;

/** A native module; JavaScript finds it by its name. */
public interface NativeModule {
  String getName();
}
