/*
 * Exercises the app's native modules the way JavaScript would reach them, taking them from the
 * packages that the application's React host actually registers. The widget test checks that
 * values set through the module land in AppDataHelper and read back through both paths. The
 * pinning test serves HTTPS from MockWebServer with a generated certificate. It checks that
 * clients from OkHttpClientProvider accept that server only when the SHA-256 pin of its key is
 * configured for the host name used.
 */
package com.galnolix.asoka.srs.android.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.galnolix.asoka.srs.android.AppDataHelper;
import com.galnolix.asoka.srs.android.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** Plays the JS side: takes the modules from the app's packages and calls them as the bridge does. */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeModulesTest {
    private Application application;
    private final List<NativeModule> modules = new ArrayList<>();

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : ((MainApplication) application).getReactNativeHost().getReactInstanceManager().getPackages()) {
            // Packages that extend TurboReactPackage are left out, so only classic packages such
            // as ReactNativeWidgetPackage are asked for their modules here.
            if (!(reactPackage instanceof TurboReactPackage)) modules.addAll(reactPackage.createNativeModules(context));
        }
    }

    /**
     * Looks a module up by the name JavaScript uses. The cast is unchecked, so a wrong type
     * parameter shows up as a ClassCastException at the caller.
     */
    private <T extends NativeModule> T module(String name) {
        for (NativeModule module : modules) {
            if (module.getName().equals(name)) return (T) module;
        }
        throw new AssertionError("no module " + name);
    }

    /** A promise as the bridge makes it; holds what it resolved with. */
    private static final class Answer {
        final List<Object> resolved = new ArrayList<>();
        /**
         * The resolve callback records the first argument, or null when there is none. The reject
         * callback throws, so any rejection fails the test at once.
         */
        final PromiseImpl promise = new PromiseImpl(args -> resolved.add(args.length == 0 ? null : args[0]), args -> {
            throw new AssertionError("rejected");
        });
    }

    private static Object call(java.util.function.Consumer<PromiseImpl> method) {
        Answer answer = new Answer();
        method.accept(answer.promise);
        // Exactly one resolve is required, so a method that resolves twice or never fails here
        // instead of returning a stale value.
        assertEquals(1, answer.resolved.size());
        return answer.resolved.get(0);
    }

    @Test
    public void widgetModuleStoresWhatTheWidgetsRead() {
        ReactNativeWidgetModule widget = module("MystromWidget");
        // Before anything is stored, both getters resolve with the empty string rather than null.
        assertEquals("", call(widget::getAuthToken));
        assertEquals("", call(widget::getServerUrl));

        // Setters also go through call, so each must resolve its promise exactly once even though
        // the resolved value is ignored.
        call(promise -> widget.setAuthToken("token-1", promise));
        call(promise -> widget.setServerUrl("http://127.0.0.1:9", promise));
        // The widget ids arrive as a JS array of strings and are read back as a set, so their
        // order is not kept.
        call(promise -> widget.setWidgetIds(JavaOnlyArray.of("3", "5"), promise));

        assertEquals("token-1", AppDataHelper.getAuthToken(application));
        assertEquals("http://127.0.0.1:9", AppDataHelper.getServerUrl(application));
        // Each value is checked in the app's storage and again through the module's getters, so
        // both sides read the same store.
        assertEquals(new HashSet<>(Arrays.asList("3", "5")), AppDataHelper.getWidgetIds(application));
        assertEquals("token-1", call(widget::getAuthToken));
        assertEquals("http://127.0.0.1:9", call(widget::getServerUrl));
    }

    @Test
    public void pinnedClientTrustsOnlyThePinnedKeyOfThePinnedHost() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().build();
        HeldCertificate otherKey = new HeldCertificate.Builder().build();
        try (MockWebServer server = new MockWebServer()) {
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            // The client is made before any pin is set, and the test expects it to honour pins
            // configured later.
            OkHttpClient client = OkHttpClientProvider.createClient();
            String url = "https://127.0.0.1:" + server.getPort() + "/";

            ReactNativePKPinningModule pinning = module("PKPinning");
            // No system authority signed the generated certificate, so the request below can only
            // succeed if the pin alone makes its key trusted.
            pinning.configure("127.0.0.1", pin(certificate));
            // A second configure on the same module keeps the first pin.
            pinning.configure("127.0.0.1", pin(otherKey));
            server.enqueue(new MockResponse().setBody("trusted"));
            // execute throws instead of returning if the handshake is refused, so reaching the
            // body proves the pinned connection was accepted.
            assertEquals("trusted", client.newCall(new Request.Builder().url(url).build()).execute().body().string());

            // The pin holds for the pinned host alone: under another name the same server is refused.
            assertThrows(SSLException.class, () -> client.newCall(new Request.Builder()
                    .url("https://localhost:" + server.getPort() + "/").build()).execute());

            // A new module (the app started again) with another key as the pin.
            new ReactNativePKPinningModule().configure("127.0.0.1", pin(otherKey));
            // The pin set by the new module now governs: a client made afterwards rejects the
            // server because its key no longer matches.
            assertThrows(SSLException.class, () -> OkHttpClientProvider.createClient()
                    .newCall(new Request.Builder().url(url).build()).execute());
        }
    }

    /**
     * The pin is the Base64 of the SHA-256 digest of the DER-encoded SubjectPublicKeyInfo. This is
     * the same form that OkHttp's CertificatePinner uses after its "sha256/" prefix.
     */
    private static String pin(HeldCertificate certificate) throws Exception {
        byte[] key = certificate.certificate().getPublicKey().getEncoded();
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(key));
    }
}
