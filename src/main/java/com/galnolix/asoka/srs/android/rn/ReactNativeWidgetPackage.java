/*
 * Registers two native modules with the React Native bridge: the widget module gets the
 * application context, and the pinning module takes none.
 */
package com.galnolix.asoka.srs.android.rn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules, "MystromWidget" and "PKPinning", for the JavaScript side.
 */
public class ReactNativeWidgetPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(new ReactNativeWidgetModule(reactContext), new ReactNativePKPinningModule());
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No native views are exported, so this package contributes modules alone.
        return Collections.emptyList();
    }
}
