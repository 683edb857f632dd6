package com.galnolix.asoka.srs.android;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cloud.StandInCloudServer;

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
        Context context = RuntimeEnvironment.getApplication();
        AppDataHelper.setServerUrl(context, url);
        AppDataHelper.setAuthToken(context, TOKEN);
        return server;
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
