/*
 * Startup screen that checks the server, prepares local storage and preferences, and registers the
 * user. It then either opens the map screen or runs the first full download and shows its
 * progress. onCreate calls startupCheck, which leads to initializeApp, whose steps share the
 * private preference file and static RouteUtils fields; later steps read what earlier ones wrote.
 * Two broadcast receivers follow download progress and completion, and either one opens the map
 * when the download ends. Static flags set in onCreate and onActivityResult decide whether
 * onResume repeats downloadUpdates or leaves this screen alone.
 */
package com.melnetia.melnetia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Name of the single private preference file that every method here reads and writes.
     */
    private static final String PREFERENCE_FILE_KEY = "com.postas.melnetia.PREFERENCE_FILE_KEY";

    private static boolean setupComplete;

    private static boolean downloadInProgress;
    private ProgressBar progressBar;
    private Boolean loaded;
    private int mapDelay = 0;
    private boolean pendingStart = false;
    /**
     * Request code passed when the map activity is started and checked again in onActivityResult.
     */
    private static int mapRequestCode = 2938;
    private static boolean backFromMap;
    /**
     * Set when any started activity returns RESULT_OK; the next onResume then skips
     * downloadUpdates and clears it.
     */
    private static boolean exitPending;
    /**
     * True from onCreate until the first onResume, which clears it so that resume does not run
     * downloadUpdates a second time.
     */
    private static boolean justCreated;
    private int topLayoutHeight;
    private static final String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION"};

    /**
     * Built in setupBilling; BillingSetupListener reads it through the activity reference to query
     * purchase history.
     */
    BillingClient billingClient;

    Context activityContext = this;
    /**
     * Written by the worker thread in startupCheck and read only after join, which makes the write
     * visible to this thread.
     */
    private int serverCode = 0;

    DownloadProgressReceiver downloadReceiver;
    FinishDownloadReceiver finishReceiver;

    /**
     * Purchase updates are ignored here; bought products reach the reports table only through
     * BillingSetupListener's history query.
     */
    private PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener(){
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List purchases){

        }
    };

    /**
     * The request runs on a worker thread, but join makes this method block its caller until the
     * reply arrives. A code other than 1 shows a dialog whose OK button calls initializeApp
     * directly. Being offline also goes straight to initializeApp.
     */
    private void startupCheck(){
        NetworkChecker networkChecker = new NetworkChecker(this);
        if(networkChecker.isConnected()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    serverCode = fetchServerCode(RouteUtils.baseUrl);
                }
            });
            thread.start();
            try {
                // Waits for the server reply; code 1 means the server is available
                thread.join();
                if (serverCode != 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNoServerDialog(activityContext);
                        }
                    });
                }
                else {
                    initializeApp();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupted wait still continues startup, as if the server had answered.
                initializeApp();
            }
        }
        else {
            initializeApp();
        }
    }

    /**
     * Order matters: the account token must exist before initPreferences copies it into
     * RouteUtils.sessionToken. Tables are prepared before preferences query CLIMBERS_URI.
     * downloadUpdates is last because it leaves this screen.
     */
    private void initializeApp(){
        setUpAccount();
        discoverStorageLocation();

        initPreferences();
        fetchFcmToken();
        recordInstallTime();
        setDefaultPreferences();
        setupBilling();
        downloadUpdates();
    }

    /**
     * A positive "notfirstupdate" means the initial download has already happened, so the map
     * opens at once. Otherwise receivers are registered and a full sync is requested, or, offline,
     * the user is told that there is no connection.
     */
    private void downloadUpdates(){

        Log.d("ALSTRTUP", "downloadUpdates");
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        // The count is read with a default of 0, so a fresh install always takes the download
        // branch.
        int notfirstupdate = sharedPref.getInt("notfirstupdate", 0);
        if(notfirstupdate > 0){
            // A receiver may already have been unregistered by its own onReceive.
            // unregisterReceiver then throws IllegalArgumentException, which is caught and logged.
            try {
                if (finishReceiver != null) {
                    unregisterReceiver(finishReceiver);
                }
                if (downloadReceiver != null) {
                    unregisterReceiver(downloadReceiver);
                }
            }
            catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
            openMapAfterDelay(0);
        }else{
            SharedPreferences.Editor editor = sharedPref.edit();
            // Resets the download queue counter before a new full sync; commit writes it
            // synchronously, so it is stored before the sync request is made.
            editor.putInt("downloadsqueue", 0);
            editor.commit();
            NetworkChecker networkChecker = new NetworkChecker(this);
            if(networkChecker.isConnected()) {

                // The receivers are created and registered only while this screen's field is still
                // null.
                if (finishReceiver == null) {
                    IntentFilter filter = new IntentFilter("com.postas.android.melnetia.FINISH_DOWNLOAD");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    finishReceiver = new FinishDownloadReceiver();
                    // Newer Android versions require an export flag on runtime registrations;
                    // RECEIVER_NOT_EXPORTED keeps other apps from delivering these broadcasts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(finishReceiver, filter, RECEIVER_NOT_EXPORTED);
                    } else {
                        registerReceiver(finishReceiver, filter);
                    }
                }

                if (downloadReceiver == null) {
                    IntentFilter filter = new IntentFilter("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadReceiver = new DownloadProgressReceiver();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(downloadReceiver, filter, RECEIVER_NOT_EXPORTED);
                    } else {
                        registerReceiver(downloadReceiver, filter);
                    }

                }

                // The image width is taken from RouteUtils.screenWidths, indexed by the
                // imagequality preference with a default of 1; for example, quality 2 selects
                // screenWidths[2].
                SyncRequests syncRequests = new SyncRequests(getApplicationContext(), RouteUtils.baseUrl, RouteUtils.screenWidths[sharedPref.getInt("imagequality", 1)]);
                syncRequests.requestFullQuantity();
            }else{
                // When the first run is offline, only a toast is shown and the screen stays here;
                // a later onResume calls downloadUpdates again.
                Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Returns the integer "code" from the reply, or 0 when the reply is empty, not valid JSON or
     * without a code.
     */
    private int fetchServerCode(String serverURL){
        // Builds the endpoint by appending /gettime/ to the base URL, then posts an empty body
        // with retries.
        String url = serverURL + "/gettime/";

        String gto = ApiService.postJsonWithRetry(url, "");

        if (!gto.isEmpty()){
            try {
                JSONObject jObject = new JSONObject(gto);
                return ApiService.getCodeOrZero(jObject);
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    private boolean checkPlayServices() {
        // Any result other than SUCCESS shows Play services' own error dialog, with request code
        // 0, and returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
            return false;
        }
        return true;
    }

    private void openMapAfterDelay(int delay){
        Log.d("ALSTRTUP", "registerListener");
        // mapDelay only records the last delay. The Handler posts to the current thread's looper,
        // so with a delay of 0 the map starts on the next pass of the message loop.
        mapDelay = delay;
        final MainActivity activity = this;
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(activity, MapViewActivity.class);
            // The map is started for a result so that onActivityResult can close this screen when
            // the map returns RESULT_OK.
            startActivityForResult(intent, mapRequestCode);
        }, delay);
    }

    /**
     * The preference and RouteUtils.sessionToken are changed only when registration returns a
     * non-empty token.
     */
    private void saveAccount(String account){

        // The value stored under "account" is the token returned by registration, not the name
        // passed in.
        ClientRegistrar clientRegistrar = new ClientRegistrar(getApplicationContext());
        String token = clientRegistrar.registerNewClient(account, new String[0]);

        if (token != null && !token.isEmpty()) {
            SharedPreferences sharedPref = activityContext.getSharedPreferences(
                    PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("account", token);
            // Set at once, so callers see the token even before apply finishes its asynchronous
            // write.
            RouteUtils.sessionToken = token;
            editor.apply();
        }
    }

    /**
     * Registers only when no account token is stored: an anonymous name is generated and passed to
     * saveAccount. A null or empty name shows a toast and finishes the activity.
     */
    private void setUpAccount(){
        Log.d("ALSTRTUP", "Set Up Account");
        SharedPreferences sharedPref = getSharedPreferences(
                PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        String climberaccount = sharedPref.getString("account", "");
        if (climberaccount.isEmpty()) {
            ClientRegistrar clientRegistrar = new ClientRegistrar(getApplicationContext());
            String account = clientRegistrar.generateAnonymousName();
            if (account != null && !account.isEmpty()) {
                saveAccount(account);
            }
            else{
                Toast.makeText(activityContext, activityContext.getResources().getString(R.string.cant_register), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Fills in unset preferences, which are recognised by the sentinel default of 100, and loads
     * the stored account token into RouteUtils.sessionToken.
     */
    private void initPreferences(){

        SharedPreferences sharedPref = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String climberaccount = sharedPref.getString("account", "");
        RouteUtils.sessionToken = climberaccount;

        int updatescheckperiod = sharedPref.getInt("updatescheckperiod", 100);
        if(updatescheckperiod == 100){
            editor.putInt("updatescheckperiod", 0);
        }

        int quality = sharedPref.getInt("imagequality", 100);
        int size = ScreenUtils.getDisplaySize(this);
        // The checks run in order and a later put replaces an earlier one. The stored index ends
        // as 1 below size 6, 2 for sizes 6 and 7, and 3 above 7. For size 4, 0 is put first and
        // then replaced by 1.
        if(quality == 100){
            if(size < 5)editor.putInt("imagequality", 0);
            if(size < 6)editor.putInt("imagequality", 1);
            if(size >= 6)editor.putInt("imagequality", 2);
            if(size > 7)editor.putInt("imagequality", 3);
        }

        Log.i("$#$#$#$# MelneTia", "Display Size: " + size);

        int triggerKoeff = sharedPref.getInt("selectprecission", 100);
        if (triggerKoeff == 100) {
            // Selection precision defaults to 10, or to 20 on displays larger than size 7.
            editor.putInt("selectprecission", 10);
            if(size > 7)editor.putInt("selectprecission", 20);
        }

        // When a climber row matches the current token, its nickname goes to RouteUtils.ownNickname.
        // Otherwise ownNickname is left unchanged.
        Cursor cursor = activityContext.getContentResolver().query(ACContentProvider.CLIMBERS_URI, null, "climberid = '" + RouteUtils.sessionToken + "'", null, null);
        if (cursor.moveToFirst()) {
            String nickname = cursor.getString(cursor.getColumnIndexOrThrow("climbernick"));
            RouteUtils.ownNickname = nickname;
        }
        cursor.close();
        // commit writes all changes synchronously, so later startup steps read the filled-in
        // values.
        editor.commit();
    }

    /**
     * Writes these popularity filter values on every call, overwriting whatever was stored under
     * these keys at each startup.
     */
    private void setDefaultPreferences(){
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("popsport", 3);
        editor.putInt("popboulder", 4);
        editor.putInt("popmult", 5);
        editor.putInt("poptrad", 6);
        editor.putBoolean("hideself____", false);
        editor.putInt("popgmin", 3);
        editor.putInt("popgmax", 31);
        editor.putString("poporder", "res1real DESC");
        editor.apply();
    }

    private void discoverStorageLocation(){

        Log.d("ALSTRTUP", "discoverStorageLocation");

        SharedPreferences sharedPref = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        Log.d("ALSTRTUP", "Storage Location " + sharedPref.getString("storagepath", ""));

        // The storage path is set only once, to the app's internal files directory, and is kept on
        // later starts.
        if (sharedPref.getString("storagepath", "").isEmpty()) {
            editor.putString("storagepath", getFilesDir().getAbsolutePath());
            editor.commit();
        }

        // These three provider calls run on every startup, before the one-time migrations below.
        getContentResolver().call(ACContentProvider.BASE_URI, "createaddtables", null, null);
        getContentResolver().call(ACContentProvider.BASE_URI, "createvideostable", null, null);
        getContentResolver().call(ACContentProvider.BASE_URI, "createroutesearchtable", null, null);

        // One-time schema migrations, remembered in the preferences
        int extendtables = sharedPref.getInt("extendedonlinetables_", 0);
        // The flag is written after the call, so a failed start before this point runs the
        // migration again on the next start.
        if(extendtables == 0) {
            getContentResolver().call(ACContentProvider.BASE_URI, "extendtables", null, null);
            editor.putInt("extendedonlinetables_", 1);
            editor.commit();
        }

        int extendreport = sharedPref.getInt("extendreportstable_", 0);
        if(extendreport == 0) {
            getContentResolver().call(ACContentProvider.BASE_URI, "fixreportstable", null, null);
            editor.putInt("extendreportstable_", 1);
            editor.commit();
        }

        int extendonsights = sharedPref.getInt("extendonsightstable", 0);
        if(extendonsights == 0) {
            getContentResolver().call(ACContentProvider.BASE_URI, "fixonsightstable", null, null);
            editor.putInt("extendonsightstable", 1);
            editor.commit();
        }
        // Runs last, after the table setup and migration calls above.
        updateStoredValues();
    }

    private void showNoServerDialog(Context context) {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(context);
        dialogBuilder.title(R.string.no_server_title);
        dialogBuilder.content(R.string.no_server_description);
        dialogBuilder.positiveText(R.string.ok);
        dialogBuilder.cancelable(false);
        dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                // OK retries initializeApp, not startupCheck, so the server is not asked again
                // before startup continues.
                initializeApp();
            }
        });
        dialogBuilder.show();
    }

    private void fetchFcmToken(){

        Log.d("MELNETIA FCM", " FCM token: start");

        final SharedPreferences prefs =
                getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        // The token arrives asynchronously, so this listener may run after the rest of
        // initializeApp has finished. A failed task is logged and stores nothing.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            Log.d("MELNETIA FCM", " FCM token: complete");
            if (!task.isSuccessful()) {
                Log.w("MELNETIA FCM", "Fetching FCM registration token failed", task.getException());
                return;
            }

            String token = task.getResult();
            Log.d("MELNETIA FCM", " FCM token: received");

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("firebaseid", token);
            editor.apply();

            NetworkChecker networkChecker = new NetworkChecker(activityContext);
            if(networkChecker.isConnected()) {
                // This SyncRequests is used only for the token update and is given an image width
                // of 0.
                SyncRequests syncRequests = new SyncRequests(activityContext, RouteUtils.baseUrl, 0);
                syncRequests.updateFcmToken(token);
            }
        });
    }

    private void recordInstallTime(){
        SharedPreferences sharedPref = getSharedPreferences(
                PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        final long currentTime = Calendar.getInstance().getTimeInMillis();
        // Only the first start stores the current time in milliseconds; a stored non-zero value is
        // never overwritten here.
        if(sharedPref.getLong("hasbeeninstalled", 0) == 0) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("hasbeeninstalled", currentTime);
            editor.apply();
        }
    }

    /**
     * Copies each row of the updates table into a long preference named after its name column,
     * compared with the value already committed. For example, a stored 5 with a row value of 9
     * becomes 9, while a row value of 3 leaves 5. A value of 0 or less is never written, because a
     * missing key reads as 0.
     */
    private void updateStoredValues(){
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCE_FILE_KEY,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Cursor cursor = getContentResolver().query(ACContentProvider.UPDATES_URI, null, null, null, null);
        while (cursor.moveToNext()){
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            long value = cursor.getLong(cursor.getColumnIndexOrThrow("res1int"));

            // Keeps the largest value seen for each name
            if(value > sharedPref.getLong(name, 0)){
                editor.putLong(name, value);
            }
        }
        cursor.close();
        editor.apply();
    }

    private void setupBilling(){
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();
        // billingClient is assigned before startConnection so that BillingSetupListener can use it
        // in its callback.
        billingClient.startConnection(new BillingSetupListener(this));
    }

    private void ensurePlayServices() {
        // show returns at once, so onCreate goes on into startupCheck; the activity closes only
        // when the user presses OK.
        if(!checkPlayServices()){
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
            dialogBuilder.title(R.string.no_gms_title);
            dialogBuilder.content(R.string.no_gms_description);
            dialogBuilder.positiveText(R.string.ok);
            dialogBuilder.cancelable(false);
            dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    finish();
                }
            });
            dialogBuilder.show();
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        Log.d("ACDEB", "onResult");
        // Only RESULT_OK acts here. Any request sets exitPending, and the map request also calls
        // the base onBackPressed, which finishes this activity so this screen is not shown again.
        if(result == Activity.RESULT_OK) {
            Log.d("ACDEB", "to_exit");
            exitPending = true;
            if(request == mapRequestCode) {
                backFromMap = true;
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks a fresh creation so that the following onResume does not start downloadUpdates
        // again, because startupCheck already leads there.
        justCreated = true;
        setContentView(R.layout.activity_main);
        final LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_layout);
        // topLayoutHeight is refreshed on every layout pass of the top layout.
        topLayout.getViewTreeObserver().addOnGlobalLayoutListener(topLayoutListener);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        progressBar = (ProgressBar) findViewById(R.id.main_progress_bar);
        activityContext = this;
        setupComplete = false;
        loaded = false;
        RouteUtils.searchText = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Play services are checked before startupCheck, which then blocks on the server request.
        ensurePlayServices();
        startupCheck();
    }

    ViewTreeObserver.OnGlobalLayoutListener topLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_layout);
            topLayoutHeight = topLayout.getHeight();
        }
    };

    @Override
    public void onRequestPermissionsResult(int code,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        // Only request code 1339 is handled. A grant runs discoverStorageLocation again, and an
        // empty result array, which Android delivers when the request is interrupted, closes the
        // screen.
        if(code == 1339)
        {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    discoverStorageLocation();
                }
                else {
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.storage_unavailable), Toast.LENGTH_LONG);
                    toast.show();
                    finish();
                }
                if(grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    Toast toast2 = Toast.makeText(this, getResources().getString(R.string.error_getting_play_services), Toast.LENGTH_LONG);
                    toast2.show();
                    finish();
                }
            }else{
                finish();
            }
        }
    }

    /**
     * Handles the completion broadcast: hides the progress views, opens the map and schedules a
     * background sync.
     */
    private class FinishDownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){

            Log.d("ALSTRTUP", "FinishDownloadReceiver");
            try {
                // Unregistering throws when DownloadProgressReceiver has already removed this
                // receiver, so the exception is caught.
                unregisterReceiver(finishReceiver);
            }
            catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
            if(progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
                findViewById(R.id.wait_a_minute).setVisibility(View.INVISIBLE);
            }
            openMapAfterDelay(0);
            SyncRequests.scheduleSync(MainActivity.this, false);
        }
    }

    /**
     * Updates the progress bar on each broadcast: the EXTRA value sets the maximum and the HASH
     * value sets the progress.
     */
    private class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            int maxcode;
            maxcode = intent.getIntExtra("com.postas.android.melnetia.EXTRA", 0) ;
            intent.getIntExtra("com.postas.android.melnetia.CODE", 0) ;
            int starthash = intent.getIntExtra("com.postas.android.melnetia.HASH", 0) ;
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(maxcode);
            progressBar.setProgress(starthash);
            // Treats the download as finished once it is within 10 of the total
            if(starthash >= maxcode - 10){
                // For example, with a maximum of 500, a progress of 490 or more counts as done. A
                // missing EXTRA gives a maximum of 0, so the first broadcast already ends the
                // download.
                progressBar.setProgress(0);
                try {
                    unregisterReceiver(downloadReceiver);
                }
                catch(IllegalArgumentException e) {
                    e.printStackTrace();
                }
                try {
                    // The finish receiver is removed too, so a later completion broadcast does not
                    // open the map a second time.
                    unregisterReceiver(finishReceiver);
                }
                catch(IllegalArgumentException e) {
                    e.printStackTrace();
                }
                openMapAfterDelay(0);
                SyncRequests.scheduleSync(MainActivity.this, false);
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // downloadUpdates runs again on an ordinary return to this screen. Right after onCreate,
        // or after a RESULT_OK result, the flags are cleared instead, so the next resume behaves
        // normally.
        if(!downloadInProgress && !exitPending && !justCreated){
            downloadUpdates();
        }else{
            exitPending = false;
            justCreated = false;
        }
    }
}
