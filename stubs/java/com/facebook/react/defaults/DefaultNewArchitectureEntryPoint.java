// Plain stand-in for React Native's com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.
package com.facebook.react.defaults;

/** The new architecture is never loaded here, so Fabric is off (as in React Native before load()). */
public final class DefaultNewArchitectureEntryPoint {
  private DefaultNewArchitectureEntryPoint() {
  }

  public static boolean getFabricEnabled() {
    return false;
  }
}
