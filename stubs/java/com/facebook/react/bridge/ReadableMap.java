// Plain stand-in for React Native's com.facebook.react.bridge.ReadableMap.
package com.facebook.react.bridge;

import java.util.HashMap;

/** A map passed between JavaScript and native code. */
public interface ReadableMap {
  /** The string under name, null when there is none. */
  String getString(String name);

  /** A copy with nested maps as HashMaps. */
  HashMap<String, Object> toHashMap();
}
