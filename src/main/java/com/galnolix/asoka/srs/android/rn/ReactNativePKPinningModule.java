/*
 * A React Native module, registered under the name PKPinning, that lets the JavaScript side supply
 * an IP address and a public-key hash. It stores them in public static fields for other code to
 * read.
 */
package com.galnolix.asoka.srs.android.rn;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ReactNativePKPinningModule extends ReactContextBaseJavaModule {
    public static String ipAddress;
    public static String publicKeyHash;

    private static ReactApplicationContext reactContext;

    private boolean isSet = false;

    @ReactMethod
    public void configure(String ipAddressParam, String publicKeyHashParam) {
        // Only the first call on a given module instance takes effect, and later calls are
        // ignored. The guard flag belongs to the instance, but the stored values are static.
        if (!isSet) {
            ipAddress = ipAddressParam;
            publicKeyHash = publicKeyHashParam;
            isSet = true;
        }
    }

    @Override
    public String getName() {
        return "PKPinning";
    }
}
