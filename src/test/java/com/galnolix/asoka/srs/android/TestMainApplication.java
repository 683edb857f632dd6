package com.galnolix.asoka.srs.android;

import com.facebook.soloader.SoLoader;

/**
 * Test stand-in for the device's native library loading: Robolectric uses this class in place of
 * MainApplication by itself. There is no native library folder here, so SoLoader is put in test
 * mode before MainApplication.onCreate initialises it.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
