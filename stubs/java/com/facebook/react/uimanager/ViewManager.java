// Plain stand-in for React Native's com.facebook.react.uimanager.ViewManager.
package com.facebook.react.uimanager;

import android.view.View;

/** Makes the native views of a JavaScript component type. */
public abstract class ViewManager<T extends View, C> {
}
