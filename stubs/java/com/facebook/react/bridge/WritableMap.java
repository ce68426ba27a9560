// Plain stand-in for React Native's com.facebook.react.bridge.WritableMap.
package com.facebook.react.bridge;

/** A map that native code fills for JavaScript. */
public interface WritableMap extends ReadableMap {
  void putString(String key, String value);
}
