package com.melnetia.melnetia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import androidx.startup.InitializationProvider;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import melnetiastub.StubServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test host: the stub server, trusted and set as RouteUtils.baseUrl, and a loop that runs what the app started. */
final class StubHost {
    static StubServer server;

    static StubServer start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("javax.net.ssl.trustStore", server.writeTrustStore(Files.createTempFile("stub", ".p12")).toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            SSLContext ssl = server.clientSslContext();
            SSLContext.setDefault(ssl);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        }
        // Android starts the manifest's providers with the app; Robolectric makes them only on first use.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.melnetia.melnetia.FacebookInitProvider");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.melnetia.melnetia.firebaseinitprovider");
        Robolectric.setupContentProvider(InitializationProvider.class, "com.melnetia.melnetia.androidx-startup");
        RouteUtils.baseUrl = server.baseUrl();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        return server;
    }

    /** Runs the main looper and the request services the app starts until done holds or 30 s pass. */
    static boolean runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                runService(intent);
                continue;
            }
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** Runs a started request service (ACIntentService and its subclasses) as Android would; other services are left alone. */
    static void runService(Intent intent) throws Exception {
        if (intent.getComponent() == null) return;
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (ACIntentService.class.isAssignableFrom(type))
            Robolectric.buildService(type.asSubclass(ACIntentService.class), intent).create().get().onHandleIntent(intent);
    }
}
