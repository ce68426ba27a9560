// Plain stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule.
package com.facebook.react.modules.core;

/** Holds the JavaScript module that receives device events. */
public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {
  }

  /** Sends an event to JavaScript. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
