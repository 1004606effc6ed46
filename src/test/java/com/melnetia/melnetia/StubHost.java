package com.melnetia.melnetia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
        // A test is a new process: statics that hold an earlier test's app (the Facebook SDK's context).
        java.lang.reflect.Field facebookContext = com.facebook.FacebookSdk.class.getDeclaredField("applicationContext");
        facebookContext.setAccessible(true);
        facebookContext.set(null, RuntimeEnvironment.getApplication());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        return server;
    }

    /** Starts the stub and the app's first start, which registers and downloads the stub's guide. */
    static void loadGuide() throws Exception {
        start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = main.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        boolean done = runUntil(() -> prefs.getInt("notfirstupdate", 0) > 0);
        // Where the first download stopped (queue count, account), for a run that ends here.
        org.junit.Assert.assertTrue("first download unfinished: " + prefs.getAll(), done);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
    }

    /** Signs the app in as a climber the stub holds, with a nick, as a finished login leaves it. */
    static void signIn(String climberId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0).edit()
                .putString("account", climberId).putInt("userhasnick", 1).commit();
        RouteUtils.sessionToken = climberId;
    }

    /** The texts a view and its visible children show, each followed by "|". */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder s = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) s.append(texts(((ViewGroup) view).getChildAt(i)));
        return s.toString();
    }

    /**
     * Runs the main looper and the request services the app starts until done holds or 120 s pass: long enough for
     * a request that waits out its 50 s read timeout and is sent again, as ApiService.postJsonWithRetry does.
     */
    static boolean runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 120000;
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
