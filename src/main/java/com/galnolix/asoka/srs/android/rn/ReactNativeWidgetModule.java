/*
 * A React Native module, exposed as MystromWidget, that bridges JavaScript to AppDataHelper for
 * the auth token, the server URL and the set of widget ids. Each method reads or writes through
 * AppDataHelper using the context captured at construction, then settles the promise it was given.
 * It resolves with the value read, or with null after a write, and rejects if an
 * IllegalViewOperationException is thrown.
 */
package com.galnolix.asoka.srs.android.rn;

import com.galnolix.asoka.srs.android.AppDataHelper;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.uimanager.IllegalViewOperationException;

import java.util.HashSet;
import java.util.Set;

public class ReactNativeWidgetModule extends ReactContextBaseJavaModule {

    /**
     * This field is static, so every instance uses the context of the most recently constructed
     * instance.
     */
    private static ReactApplicationContext reactContext;

    ReactNativeWidgetModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @ReactMethod
    public void getAuthToken(Promise promise) {
        try {
            promise.resolve(AppDataHelper.getAuthToken(reactContext));
        } catch (IllegalViewOperationException e) {
            promise.reject(e);
        }

    }

    @ReactMethod
    public void setAuthToken(String token, Promise promise) {
        try {
            AppDataHelper.setAuthToken(reactContext, token);
            promise.resolve(null);
        } catch (IllegalViewOperationException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getServerUrl(Promise promise) {
        try {
            promise.resolve(AppDataHelper.getServerUrl(reactContext));
        } catch (IllegalViewOperationException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void setServerUrl(String url, Promise promise) {
        try {
            AppDataHelper.setServerUrl(reactContext, url);
            promise.resolve(null);
        } catch (IllegalViewOperationException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getWidgetIds(Promise promise) {
        try {
            // The pushed array follows the iteration order of the returned set, not any order the
            // JavaScript side used when storing the ids.
            Set<String> ids = AppDataHelper.getWidgetIds(reactContext);
            WritableArray array = new WritableNativeArray();
            for (String id : ids) {
                array.pushString(id);
            }
            promise.resolve(array);
        } catch (IllegalViewOperationException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void setWidgetIds(ReadableArray ids, Promise promise) {
        try {
            // Collecting into a HashSet drops duplicate ids and does not keep the array's order;
            // for example, ["a","b","a"] is stored as two ids.
            Set<String> set = new HashSet<>();
            for (int i = 0; i < ids.size(); i++) {
                set.add(ids.getString(i));
            }
            AppDataHelper.setWidgetIds(reactContext, set);
            promise.resolve(null);
        } catch (IllegalViewOperationException e) {
            promise.reject(e);
        }
    }


    @Override
    public String getName() {
        return "MystromWidget";
    }
}
