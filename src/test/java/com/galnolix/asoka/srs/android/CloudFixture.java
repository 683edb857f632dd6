package com.galnolix.asoka.srs.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import cloud.StandInCloudServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * One stand-in cloud server for all tests (MystromRepository keeps its first URL for the whole
 * process), with its URL and token stored as the JS side stores them.
 */
public final class CloudFixture {
    public static final String TOKEN = "local-test-token";
    private static StandInCloudServer server;
    private static String url;

    public static StandInCloudServer start() throws Exception {
        if (server == null) {
            server = new StandInCloudServer("stubs/cloud-data.json");
            url = server.start(0);
        }
        forgetEarlierApplication();
        Context context = RuntimeEnvironment.getApplication();
        AppDataHelper.setServerUrl(context, url);
        AppDataHelper.setAuthToken(context, TOKEN);
        return server;
    }

    /**
     * AndroidViewModelFactory keeps the first Application it was given in a static field; a device
     * has one Application, but each Robolectric test makes a new one, so the field is cleared.
     */
    public static void forgetEarlierApplication() throws ReflectiveOperationException {
        Field instance = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Binds a widget id to a provider as the home screen does when the user places a widget. */
    public static int bindWidget(Class<?> provider, int appWidgetId) {
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        info.minWidth = 250;
        ShadowAppWidgetManager host = Shadows.shadowOf(AppWidgetManager.getInstance(context));
        host.addInstalledProvider(info);
        host.bindAppWidgetId(appWidgetId, info.provider);
        return appWidgetId;
    }

    public static String url() {
        return url;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void awaitMain(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }
}
