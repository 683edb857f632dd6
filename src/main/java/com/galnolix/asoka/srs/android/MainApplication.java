/*
 * Builds the process-wide React Native host and prepares the app at start. The host runs without
 * developer support and registers the stock React Native package plus ReactNativeWidgetPackage.
 * onCreate initialises SoLoader, installs PinnedPKClientFactory as OkHttp's client factory, then
 * hands the host's instance manager to ReactNativeFlipper.
 */
package com.galnolix.asoka.srs.android;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.galnolix.asoka.srs.android.certificatePinning.PinnedPKClientFactory;
import com.galnolix.asoka.srs.android.rn.ReactNativeWidgetPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new ReactNativeWidgetPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SoLoader.init(this, false);
        // The factory is set before the next line requests the instance manager, so clients that
        // OkHttpClientProvider creates from then on come from the pinned factory.
        OkHttpClientProvider.setOkHttpClientFactory(new PinnedPKClientFactory());
        ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
    }
}
