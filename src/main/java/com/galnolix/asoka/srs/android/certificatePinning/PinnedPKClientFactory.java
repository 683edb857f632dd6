/*
 * Builds the OkHttp client that React Native's networking module uses. TLS connections are
 * accepted when the server's leaf certificate public key hashes to
 * ReactNativePKPinningModule.publicKeyHash; otherwise they fall back to the platform's default
 * trust store and hostname checks. A custom X509TrustManager and a custom HostnameVerifier both
 * compare the Base64 SHA-256 digest of the first certificate's public key with that shared static
 * value. The hostname verifier applies this comparison only when the host equals
 * ReactNativePKPinningModule.ipAddress. Both static fields are read on every check rather than
 * when the client is built.
 */
package com.galnolix.asoka.srs.android.certificatePinning;

import android.util.Base64;

import com.galnolix.asoka.srs.android.rn.ReactNativePKPinningModule;
import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.ReactCookieJarContainer;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

public class PinnedPKClientFactory implements OkHttpClientFactory {

    /**
     * Returns the one X509 trust manager from a factory loaded with the device's default trust
     * store. It throws IllegalStateException if the platform yields zero or several managers, or
     * one that is not X509, instead of picking one. A new factory is built on every call, so each
     * delegated check in the custom trust manager reloads the default store.
     */
    private static X509TrustManager systemTrustManager() {
        TrustManagerFactory trustManagerFactory = systemTrustManagerFactory();
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        if (trustManagers.length != 1) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }

        TrustManager trustManager = trustManagers[0];
        if (!(trustManager instanceof X509TrustManager)) {
            throw new IllegalStateException("'" + trustManager + "' is not a X509TrustManager");
        }

        return (X509TrustManager) trustManager;
    }

    /**
     * Uses the platform's default trust algorithm. Missing-algorithm or keystore errors are
     * rethrown as unchecked IllegalStateException, so callers need no checked handling.
     */
    private static TrustManagerFactory systemTrustManagerFactory() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Using null here initialises the TMF with the default trust store.
            trustManagerFactory.init((KeyStore) null);
            return trustManagerFactory;
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new IllegalStateException("Can't load default trust manager", e);
        }
    }

    /**
     * Computes the pin value: SHA-256 over the public key's encoded bytes, then Base64 with
     * NO_WRAP so there are no line breaks. The 32-byte digest gives a 44-character string that is
     * compared with equals. If SHA-256 cannot be obtained, the stack trace is printed and an empty
     * string is returned.
     */
    private static String getPublicKeyHash(Certificate certificate) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (md != null) {
            md.update(certificate.getPublicKey().getEncoded());
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } else {
            return "";
        }
    }

    /**
     * Called by React Native's network module to get its client. In OkHttp, timeouts of zero mean
     * no timeout. Cookies go through ReactCookieJarContainer so React Native's cookie handling
     * still applies to this client.
     */
    @Override
    public OkHttpClient createNewNetworkModuleClient() {
        // Accepts a server chain as soon as its leaf key matches the pin. Any other chain goes to
        // the default trust manager, which throws CertificateException when it does not trust the
        // chain.
        final X509TrustManager trustManager = new X509TrustManager() {

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Client certificates are not pinned; the decision belongs entirely to the default
                // trust manager.
                systemTrustManager().checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Only chain[0], the server's own certificate, is hashed, so intermediates and the
                // root play no part in the pin match.
                String publicKey = getPublicKeyHash(chain[0]);
                // Returning normally is how a trust manager signals trust to the TLS stack.
                if (publicKey.equals(ReactNativePKPinningModule.publicKeyHash)) {
                    return;
                }

                //check system
                systemTrustManager().checkServerTrusted(chain, authType);
            }


            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Accepted issuers come from the default store, because the pin names a key rather
                // than an issuer.
                return systemTrustManager().getAcceptedIssuers();
            }
        };

        // Install the pinning trust manager
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
            // The pinning manager is the only trust manager installed, so every server certificate
            // check for this client goes through it. Key managers are null, so no client
            // certificate is offered.
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }

        // Create an ssl socket factory with the pinning trust manager
        return new OkHttpClient.Builder()
                .connectTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .cookieJar(new ReactCookieJarContainer())
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // For the single host equal to ReactNativePKPinningModule.ipAddress (exact
                        // string comparison), the pin check replaces hostname matching.
                        boolean isPinnedHost = hostname.equals(ReactNativePKPinningModule.ipAddress);
                        if (isPinnedHost) {
                            Certificate[] peerCertificates = new Certificate[]{};
                            try {
                                // The peer chain lists the server's own certificate first, the
                                // same certificate checkServerTrusted hashes as chain[0].
                                peerCertificates = session.getPeerCertificates();
                            } catch (SSLPeerUnverifiedException e) {
                                e.printStackTrace();
                            }

                            String publicKey = getPublicKeyHash(peerCertificates[0]);
                            // This pinned host is accepted only when its key hash equals the pin,
                            // whatever names the certificate carries.
                            return publicKey.equals(ReactNativePKPinningModule.publicKeyHash);
                        } else {
                            // Every other host gets OkHttp's standard check of the hostname
                            // against the certificate.
                            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                        }
                    }
                })
                .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                .build();
    }
}
