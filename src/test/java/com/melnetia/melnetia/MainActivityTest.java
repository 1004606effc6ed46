/*
 * Drives MainActivity's start under Robolectric against a stub server, checking the first start
 * (registration, guide download, then the map) and the branches for an empty guide, a server that
 * does not answer, a time reply without a code, a start left mid-download and an offline
 * registered start. The @Before hook clears the seed property and stops the server kept in
 * StubHost's static field, so each test starts its own stub before building the activity. The
 * helpers are shared. nextScreen polls for the next started activity, prefs opens the app's
 * preference file, and rows and count add up the provider's rows over the GUIDE tables.
 */
package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Each test gets a new stub with the seed of stubs/seed. */
    @Before
    public void newStub() {
        // Drops a seed folder left by an earlier test, so StubHost.start uses stubs/seed unless
        // this test sets the property again.
        System.clearProperty("melnetiastub.seed");
        if (StubHost.server != null) StubHost.server.stop();
        StubHost.server = null;
    }

    @Test
    public void firstStartRegistersDownloadsTheGuideAndOpensTheMap() throws Exception {
        StubHost.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent map = nextScreen(activity);
        assertEquals(new ComponentName(activity, MapViewActivity.class), map.getComponent());
        // The map opens within 10 of the total; the rest of the guide downloads on, up to the bar's total.
        ProgressBar bar = activity.findViewById(R.id.main_progress_bar);
        // Both conditions must hold at once. The guide tables' rows must add up to the progress
        // bar's max, and "notfirstupdate" must be above zero, which marks the first update as
        // finished after the map had already opened.
        assertTrue(StubHost.runUntil(() -> rows() == bar.getMax() && prefs().getInt("notfirstupdate", 0) > 0));
        // Each of the eight tables must hold a row, so a download that reaches the total while
        // leaving one table empty still fails; the URI is the failure message.
        for (Uri uri : GUIDE) assertTrue(uri.toString(), count(uri) > 0);
        String account = prefs().getString("account", "");
        // The account saved in preferences must match a climber row's climberid on the stub, so
        // registration reached the server and is not only local.
        assertNotNull(StubHost.server.row("climber", "climberid", account));
        // Building the map screen from the very intent MainActivity started shows that intent is
        // enough to set up mapController.
        assertNotNull(Robolectric.buildActivity(MapViewActivity.class, map).setup().get().mapController);

        // Clears what the first start queued, so nextScreen(second) cannot return an intent left
        // over from it.
        shadowOf(activity).clearNextStartedActivities();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(new ComponentName(second, MapViewActivity.class), nextScreen(second).getComponent());
        // The second start keeps the stored account unchanged.
        assertEquals(account, prefs().getString("account", ""));
    }

    @Test
    public void firstStartWithNothingToDownloadOpensTheMap() throws Exception {
        // A seed whose guide.json is an empty JSON object gives the stub a guide with nothing to
        // download.
        Path seed = Files.createTempDirectory("seed");
        Files.writeString(seed.resolve("guide.json"), "{}");
        System.setProperty("melnetiastub.seed", seed.toString());
        StubHost.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(new ComponentName(activity, MapViewActivity.class), nextScreen(activity).getComponent());
        // Even with no rows fetched, the first update is recorded, as exactly 1.
        assertEquals(1, prefs().getInt("notfirstupdate", 0));
    }

    @Test
    public void withoutTheServerOkGoesOnButCannotRegister() throws Exception {
        // Starts the stub and stops it at once, so there is no server to reach during the start.
        StubHost.start().stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_server_title), dialog.getTitleView().getText().toString());
        // Pressing OK on the no-server dialog carries on with the start.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Runs the work that the click queued on the main looper, so the toast and the finish have
        // happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.cant_register), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aServerTimeReplyWithoutACodeAsksAboutTheServerInsteadOfCrashing() throws Exception {
        Path seed = Files.createTempDirectory("seed");
        Files.writeString(seed.resolve("guide.json"), "{}");
        // A gettime reply with a time but no code field.
        Files.writeString(seed.resolve("gettime"), "{\"time\": 1}");
        System.setProperty("melnetiastub.seed", seed.toString());
        StubHost.start();
        // The stub's media folder serves the file above as the reply to /gettime/.
        RouteUtils.baseUrl += "/media";
        // A one-slot array lets the handler lambda record an uncaught throwable from any thread,
        // where a throw would not reach this test directly.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // No uncaught throwable may have been recorded by the time setup returns; the
            // no-server dialog must appear instead.
            assertNull(crash[0]);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.no_server_title), dialog.getTitleView().getText().toString());
        } finally {
            // Restores the earlier handler even when an assertion fails, so later tests keep
            // normal crash reporting.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void aStartLeftDuringTheFirstDownloadAndOpenedAgainOpensTheMap() throws Exception {
        StubHost.start();
        // Runs the whole lifecycle down to destroy while the first download may still be running,
        // as if the user left; the stub keeps its state for the next start.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(new ComponentName(again, MapViewActivity.class), nextScreen(again).getComponent());
    }

    @Test
    public void aRegisteredStartOfflineBeforeTheFirstDownloadSaysThereIsNoConnection() throws Exception {
        StubHost.start();
        // A stored account makes this a registered start.
        prefs().edit().putString("account", "c1").commit();
        // With no active network the connectivity check finds no connection.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    static Intent nextScreen(MainActivity activity) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes one queued intent per call and returns null until one
        // exists. The lambda stores the first non-null intent in a one-slot array because it
        // cannot assign a local variable.
        assertTrue(StubHost.runUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        return next[0];
    }

    static SharedPreferences prefs() {
        // The file name and mode 0 (MODE_PRIVATE) must match the app's own, or the test reads a
        // different file from the one the app writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
    }

    /**
     * The eight tables that make up the downloaded guide; rows() adds up all of them and the first
     * test needs each to be non-empty.
     */
    static final Uri[] GUIDE = {ACContentProvider.REGIONS_URI, ACContentProvider.SPOTS_URI, ACContentProvider.SECTORS_URI,
            ACContentProvider.ROUTES_URI, ACContentProvider.IMAGES_URI, ACContentProvider.PITCHES_URI,
            ACContentProvider.LANDSIGNS_URI, ACContentProvider.TRACKS_URI};

    static int rows() {
        int rows = 0;
        for (Uri uri : GUIDE) rows += count(uri);
        return rows;
    }

    static int count(Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            // A null cursor counts as zero rows; try-with-resources closes the cursor on every
            // return.
            return c == null ? 0 : c.getCount();
        }
    }
}
