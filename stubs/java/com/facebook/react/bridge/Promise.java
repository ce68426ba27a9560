// Plain stand-in for React Native's com.facebook.react.bridge.Promise.
package com.facebook.react.bridge;

/** Settles the JavaScript promise of an asynchronous call. */
public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);
}
