package com.galnolix.asoka.srs.android;

import com.facebook.react.ReactActivity;

/**
 * The app's React Native screen: it hosts the JavaScript app registered under this name.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "HomeApp";
    }
}
