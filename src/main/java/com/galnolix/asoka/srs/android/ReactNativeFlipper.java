/*
 * Offers initializeFlipper with an empty body, so calling it has no effect.
 */
package com.galnolix.asoka.srs.android;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
  }
}
