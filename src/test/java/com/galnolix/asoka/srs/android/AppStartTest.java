/*
 * Checks under Robolectric that the application and its entry screens start. The application's
 * React instance manager must hold the app's own package, and OkHttp's provider must hold the
 * pinned client factory. The main activity must survive setup. The widget configurator, opened for
 * a widget id with no stored token, must show its not-logged-in error.
 */
package com.galnolix.asoka.srs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import com.facebook.react.ReactPackage;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.galnolix.asoka.srs.android.certificatePinning.PinnedPKClientFactory;
import com.galnolix.asoka.srs.android.rn.ReactNativeWidgetPackage;
import com.galnolix.asoka.srs.android.widget.ui.WidgetConfiguratorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsWithItsPackagesAndThePinnedClientFactory() throws Exception {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        boolean ownPackage = false;
        for (ReactPackage reactPackage : application.getReactNativeHost().getReactInstanceManager().getPackages()) {
            // The |= keeps the flag true once any package matches, so the order of the packages
            // does not matter.
            ownPackage |= reactPackage instanceof ReactNativeWidgetPackage;
        }
        assertTrue(ownPackage);
        // sFactory is a private static field of OkHttpClientProvider, so reflection is the only
        // way to read what MainApplication.onCreate stored there.
        java.lang.reflect.Field factory = OkHttpClientProvider.class.getDeclaredField("sFactory");
        factory.setAccessible(true);
        assertTrue(factory.get(null) instanceof PinnedPKClientFactory);
    }

    @Test
    public void mainActivityLaunches() {
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void configuratorWithoutTokenShowsNotLoggedIn() throws Exception {
        // Another test may already have created an Application, so the view model factory's saved
        // one is cleared before the configurator's view models are made.
        CloudFixture.forgetEarlierApplication();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WidgetConfiguratorActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        WidgetConfiguratorActivity activity = Robolectric.buildActivity(WidgetConfiguratorActivity.class, intent).setup().get();
        // Lets main-thread work posted during setup run before the error view is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorView).getVisibility());
        assertEquals(activity.getString(R.string.NotLoggedInWithMyStromMessage),
                ((TextView) activity.findViewById(R.id.errorText)).getText().toString());
    }
}
