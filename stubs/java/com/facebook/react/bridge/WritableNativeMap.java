// Plain stand-in for React Native's com.facebook.react.bridge.WritableNativeMap.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** A map held in Java; values may be nested maps. */
public class WritableNativeMap implements WritableMap {
  /**
   * Values live in a plain Java map in this stub, unlike React Native, whose WritableNativeMap
   * keeps them in native memory.
   */
  private final Map<String, Object> mValues = new LinkedHashMap<>();

  @Override
  public void putString(String key, String value) {
    mValues.put(key, value);
  }

  void put(String key, Object value) {
    mValues.put(key, value);
  }

  @Override
  public String getString(String name) {
    return (String) mValues.get(name);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : mValues.entrySet()) {
      Object value = entry.getValue();
      map.put(entry.getKey(), value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value);
    }
    return map;
  }
}
