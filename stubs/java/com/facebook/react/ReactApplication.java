// Plain stand-in for React Native's com.facebook.react.ReactApplication.
package com.facebook.react;

/** An Application that holds a {@link ReactNativeHost}. */
public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
