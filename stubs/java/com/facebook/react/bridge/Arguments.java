// Plain stand-in for React Native's com.facebook.react.bridge.Arguments.
package com.facebook.react.bridge;

import java.util.Map;

/** Makes maps for JavaScript. */
public final class Arguments {
  private Arguments() {
  }

  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  /** A map with the given values; nested Maps become nested maps. */
  public static WritableNativeMap makeNativeMap(Map<String, Object> objects) {
    WritableNativeMap map = new WritableNativeMap();
    for (Map.Entry<String, Object> entry : objects.entrySet()) {
      Object value = entry.getValue();
      map.put(entry.getKey(), value instanceof Map ? makeNativeMap((Map<String, Object>) value) : value);
    }
    return map;
  }
}
