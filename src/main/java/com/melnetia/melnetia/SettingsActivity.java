/*
 * Runs the settings screen: it shows stored preferences, lets the user change them through
 * single-choice dialogs, and starts network work whose outcome arrives as broadcasts. Preferences
 * live in one private SharedPreferences file read in onCreate and written through a shared editor.
 * onResume registers the download and check receivers and onPause unregisters them, so progress
 * only updates while the screen is visible. The restore and code receivers are registered just
 * before their request is sent, and each unregisters itself on its first reply. The check and
 * download receivers drive one progress bar.
 */
package com.melnetia.melnetia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener
{
    private LinearLayout checkNowButton;
    private LinearLayout progressLayout;
    private Context context;
    private String regionName;
    private String regionIntName;
    private TextView lastCheckText;
    private ProgressBar progressBar;
    private TextView progressTitle;
    private AlertDialog progressDialog;
    /**
     * Key the next choice-dialog selection is written to. createChoiceDialog sets it, and the item
     * callback reads it when the user picks.
     */
    private String prefKey;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * The receivers are held in static fields so each receiver, and onPause, can unregister the
     * exact instance that was registered.
     */
    static SettingsActivity.RestoreReceiver restoreReceiver;
    static SettingsActivity.DownloadReceiver downloadReceiver;
    static SettingsActivity.CheckReceiver checkReceiver;
    /**
     * Count of ids queued by update checks. It is restored from tobedownloaded in onCreate, zeroed
     * by Check now and grown by CheckReceiver.
     */
    private int toDownload;
    /**
     * Restored from the downloaded preference and zeroed with it before a check; DownloadReceiver
     * uses its own local value instead.
     */
    private int downloaded;
    static SettingsActivity.CodeReceiver codeReceiver;

    /**
     * Builds the display name of the spot, or of the region when spotHash is empty, as name plus
     * (intname) when intname is non-empty. It also loads regionName and regionIntName for
     * CodeReceiver's dialog. spotHash must be non-null. If no row matches, the result is the empty
     * string and the region fields keep their previous values.
     */
    private String findRegionName(final String regionHash, final String spotHash)
    {
        Uri uri = ACContentProvider.REGIONS_URI;

        final String regionWhere,spotWhere;
        final String[] spotArgs;
        String spotName = "";

        // With a spot, the first query reads the spots table filtered by region and spot hash.
        // Otherwise it reads the region row itself, so the same region is queried twice.
        if(!spotHash.isEmpty())
        {
            spotWhere = "regionhash = ? AND hash = ?";
            spotArgs = new String[] { regionHash, spotHash };
            uri = ACContentProvider.SPOTS_URI;
        }
        else
        {
            spotWhere = "hash = ?";
            spotArgs = new String[] { regionHash };
        }

        regionWhere = "hash = ?";

        ContentResolver cr = this.getContentResolver();
        Cursor c = cr.query(uri, null, spotWhere, spotArgs, null);

        if (c.moveToFirst())
        {
            spotName = c.getString(c.getColumnIndex("name"));
            String intname = c.getString(c.getColumnIndex("intname"));

            if(intname != null && !intname.isEmpty())
            {
                spotName += " (" + intname + ")";
            }
        }

        c.close();

        c = cr.query(ACContentProvider.REGIONS_URI, null, regionWhere, new String[] { regionHash }, null);

        if (c.moveToFirst())
        {
            regionName = c.getString(c.getColumnIndex("name"));
            regionIntName = c.getString(c.getColumnIndex("intname"));
        }

        c.close();
        return spotName;
    }

    private void updateSettingsLabels()
    {
        // Each label is chosen by using the stored int preference as an index into its string
        // array, so a stored value outside the array's range throws. Missing preferences show the
        // first entry.
        TextView tv = (TextView) findViewById(R.id.settings_account_selected);
        String[] labels;
        tv.setText(RouteUtils.sessionToken);

        tv = (TextView) findViewById(R.id.settings_language_selected);
        labels = getResources().getStringArray(R.array.lng);
        tv.setText(labels[prefs.getInt("language", 0)]);

        tv = (TextView) findViewById(R.id.settings_grade_selected);
        labels = getResources().getStringArray(R.array.grade_sys);
        tv.setText(labels[prefs.getInt("gradesys", 0)]);

        tv = (TextView) findViewById(R.id.settings_units_selected);
        labels = getResources().getStringArray(R.array.units);
        tv.setText(labels[prefs.getInt("units", 0)]);

        tv = (TextView) findViewById(R.id.settings_autoupdate_selected);
        labels = getResources().getStringArray(R.array.update_period);
        tv.setText(labels[prefs.getInt("updatescheckperiod", 0)]);
    }

    /**
     * Returns a builder the caller must show. The selected list position is stored as an int under
     * pref, the same index updateSettingsLabels uses to pick the label.
     */
    private MaterialDialog.Builder createChoiceDialog(int arrayId, int strTitleId, String pref)
    {
        prefKey = pref;

        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(strTitleId)
                .items(arrayId);
        builder.itemsCallback(new MaterialDialog.ListCallback()
        {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
            {
                editor.putInt(prefKey, position);
                editor.commit();
                // Changing the grade system zeroes the two route-search update markers and commits
                // them again.
                if(prefKey.equals("gradesys"))
                {
                    editor.putLong("routesearchupdate____", 0L);
                    editor.putInt("routesearchupdated______", 0);
                    editor.commit();
                }
                // After a new check period is committed, SyncRequests.scheduleSync is called with
                // true, so the stored value is already saved when it runs.
                if(prefKey.equals("updatescheckperiod"))
                {
                    SyncRequests.scheduleSync(context, true);
                }

                // Labels are refreshed after each commit so the row shows the new choice at once.
                updateSettingsLabels();
            }
        });

        return builder;
    }

    private void showUpdateComplete()
    {
        checkNowButton.setVisibility(View.VISIBLE);

        String s = getApplicationContext().getString(R.string.last_check);
        lastCheckText.setText(s + " " + getApplicationContext().getResources().getString
            (R.string.today ));

        progressLayout.setVisibility(View.INVISIBLE);
        editor.putInt("tobedownloaded", 0);
        editor.commit();
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.settings_restore_purchases_button:
                NetworkChecker networkChecker = new NetworkChecker(context);

                // When offline, a snackbar is shown instead and no receiver is registered.
                if(networkChecker.isConnected())
                {
                    progressDialog = new ProgressDialog(this, R.style.transparentDialog);
                    progressDialog.show();

                    IntentFilter intentFilter = new IntentFilter("com.postas.android.melnetia.ACTIVE_PURCHASES_UPDATED");
                    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                    // The receiver is registered before the request is sent so a quick reply is
                    // not lost; it unregisters itself in onReceive.
                    restoreReceiver = new SettingsActivity.RestoreReceiver();

                    // From API 33 registration passes RECEIVER_EXPORTED; earlier versions have no
                    // flag parameter.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    {
                        registerReceiver(restoreReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                    }
                    else
                    {
                        registerReceiver(restoreReceiver, intentFilter);
                    }

                    // Request the active purchases
                    new SyncRequests(context, RouteUtils.baseUrl, 0).requestActiveNews();
                }
                else
                {
                    Snackbar snackbar = Snackbar
                            .make
                            (
                                (LinearLayout) findViewById(R.id.settings_view),
                                getResources().getString(R.string.no_internet),
                                Snackbar.LENGTH_LONG
                            ).setAction("Action", null);
                    snackbar.show();
                }
                break;

            // Each preference row opens a choice dialog over its own string array and key. The key
            // names must match the ones updateSettingsLabels reads.
            case R.id.settings_auto_check_button:
                createChoiceDialog
                    (
                        R.array.update_period,
                        R.string.select_update_period,
                        "updatescheckperiod"
                    ).show();
                break;

            case R.id.settings_units_button:
                createChoiceDialog
                    (
                        R.array.units,
                        R.string.select_units,
                        "units"
                    ).show();
                break;

            case R.id.settings_grade_button:
                createChoiceDialog
                    (
                        R.array.grade_sys,
                        R.string.select_grade_sys,
                        "gradesys"
                    ).show();
                break;

            case R.id.settings_language_button:
                createChoiceDialog
                    (
                        R.array.lng,
                        R.string.select_language,
                        "language"
                    ).show();
                break;

            case R.id.settings_account_button:
                startActivity(new Intent(this, AccountDetailsActivity.class));
                break;

            case R.id.settings_check_now_button:
                NetworkChecker networkChecker1 = new NetworkChecker(context);

                // When offline, the tap does nothing.
                if(networkChecker1.isConnected())
                {
                    progressTitle.setText(getResources().getString
                        (R.string.check_for_updates));

                    progressBar.setMax(toDownload);
                    progressLayout.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                    checkNowButton.setVisibility(View.INVISIBLE);

                    // Check for updates
                    SyncRequests syncRequests =
                        new SyncRequests(this, RouteUtils.baseUrl,
                            RouteUtils.screenWidths[prefs.getInt("imagequality", 1)]);
                    // The counters and their stored copies are zeroed before runAutomaticUpdate,
                    // so CheckReceiver sums queued ids from zero for this check. The SyncRequests
                    // width comes from screenWidths indexed by imagequality, which defaults to
                    // index 1.
                    downloaded = 0;
                    toDownload = 0;
                    editor.putInt("tobedownloaded", 0);
                    editor.putInt("downloaded", 0);
                    editor.commit();
                    syncRequests.runAutomaticUpdate();
                }

                break;

            case R.id.settings_email_us:
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","admin@app.example", null));
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                break;

            case R.id.settings_privacy_policy:
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://app.example/en/privacypolicy")));
                break;

            case R.id.settings_promo_button:
                // The input dialog rejects empty text, its third input argument being false, and
                // its input type capitalises characters.
                new MaterialDialog.Builder(context)
                    .title(R.string.enter_code)
                    .content(R.string.enter_code_description)
                    .positiveText(R.string.submit)
                    .inputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                    .input(getResources().getString(R.string.code), "", false, new MaterialDialog.InputCallback()
                {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input)
                    {
                        String promoCode = input.toString();
                        IntentFilter intentFilter = new IntentFilter("com.postas.android.melnetia.CODE_RESPONSE");
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        // CodeReceiver unregisters itself on its first broadcast, so each
                        // submission registers a fresh one before the upload starts.
                        codeReceiver = new SettingsActivity.CodeReceiver();

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        {
                            context.registerReceiver(codeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                        }
                        else
                        {
                            context.registerReceiver(codeReceiver, intentFilter);
                        }

                        new SyncRequests(context, RouteUtils.baseUrl, 0).uploadActiveCode(promoCode);
                    }
                })
                    .show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        context = this;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true);

        prefs = getSharedPreferences
            (
                "com.postas.melnetia.PREFERENCE_FILE_KEY",
                MODE_PRIVATE
            );
        editor = prefs.edit();

        // The counters are restored from preferences so totals from an earlier update survive an
        // activity restart.
        toDownload = prefs.getInt("tobedownloaded", 0);
        downloaded = prefs.getInt("downloaded", 0);

        LinearLayout ui = (LinearLayout) findViewById(R.id.settings_account_button);
        ui.setOnClickListener(this);
        ui = (LinearLayout) findViewById(R.id.settings_restore_purchases_button);
        ui.setOnClickListener(this);
        ui = (LinearLayout) findViewById(R.id.settings_language_button);
        // The language row is hidden and gets no click listener, though updateSettingsLabels still
        // fills its label.
        ui.setVisibility(View.GONE);
        ui = (LinearLayout) findViewById(R.id.settings_grade_button);
        ui.setOnClickListener(this);
        ui = (LinearLayout) findViewById(R.id.settings_units_button);
        ui.setOnClickListener(this);
        ui = (LinearLayout) findViewById(R.id.settings_auto_check_button);
        ui.setOnClickListener(this);
        findViewById(R.id.settings_email_us).setOnClickListener(this);
        findViewById(R.id.settings_privacy_policy).setOnClickListener(this);

        checkNowButton = (LinearLayout) findViewById(R.id.settings_check_now_button);
        checkNowButton.setOnClickListener(this);

        progressTitle = (TextView) findViewById(R.id.settings_progress_title);
        lastCheckText = (TextView) findViewById(R.id.settings_last_check_text);
        // A stored value of 0 means never checked and shows the not-available text. A time on the
        // same day of the year and the same year shows today, and any other time shows
        // Date.toString of the stored milliseconds.
        long lastTime = prefs.getLong("lastupdatetime", 0);

        String naString = getString(R.string.not_available);
        String s = getString(R.string.last_check);
        Calendar currentTime = Calendar.getInstance();
        Calendar earlierTime = Calendar.getInstance();
        earlierTime.setTimeInMillis(lastTime);

        String secondPart = naString;

        if(lastTime > 0)
        {
            if(currentTime.get(Calendar.DAY_OF_YEAR) == (earlierTime.get(Calendar.DAY_OF_YEAR))
                && currentTime.get(Calendar.YEAR) == earlierTime.get(Calendar.YEAR))
            {
                secondPart = getResources().getString(R.string.today);
            }
            else
            {
                secondPart = earlierTime.getTime().toString();
            }
        }

        lastCheckText.setText(s + " " + secondPart);

        ui = (LinearLayout) findViewById(R.id.settings_promo_button);
        ui.setOnClickListener(this);

        progressLayout = (LinearLayout) findViewById(R.id.settings_progress);
        progressBar = (ProgressBar) findViewById(R.id.settings_progress_bar);
        // The progress row starts hidden even when tobedownloaded is non-zero. It reappears only
        // when a download broadcast or Check now shows it.
        progressLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            // Unhandled items return false so the framework can dispatch them elsewhere.
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onPause()
    {
        // Both receivers are registered in onResume; onPause unregisters exactly those instances,
        // so the two calls must stay paired.
        unregisterReceiver(checkReceiver);
        unregisterReceiver(downloadReceiver);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Labels are refreshed on every resume, so returning from another screen shows the current
        // values.
        updateSettingsLabels();

        // Create an IntentFilter
        IntentFilter intentFilter = new IntentFilter("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // Create a new DownloadReceiver
        downloadReceiver = new SettingsActivity.DownloadReceiver();

        // Register the broadcast receiver for download progress
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(downloadReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
        else
        {
            registerReceiver(downloadReceiver, intentFilter);
        }

        // Create an IntentFilter
        intentFilter = new IntentFilter("com.postas.android.melnetia.BROADCAST_CHECK");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // Create a new CheckReceiver
        checkReceiver = new SettingsActivity.CheckReceiver();
        // Register the broadcast receiver for updates check
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(checkReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
        else
        {
            registerReceiver(checkReceiver, intentFilter);
        }
        super.onResume();
    }

    private class CodeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            // Unregisters first so only one reply is handled per submitted code.
            unregisterReceiver(codeReceiver);

            // Result 1 is success, 2 shows the invalid-code message and 3 the already-activated
            // message. Anything else, including the -1 default for a missing extra, shows the
            // generic submit error.
            int result = intent.getIntExtra("com.postas.android.melnetia.CODE", -1);

            switch(result)
            {
                case 1:
                    // Success sets the shared isSyncing flag; the region and spot hashes come from
                    // the HASH and EXTRA extras.
                    RouteUtils.isSyncing = true;
                    final String regionHash = intent.getStringExtra("com.postas.android.melnetia.HASH");
                    final String spotHash = intent.getStringExtra("com.postas.android.melnetia.EXTRA");
                    final String regionInfo =
                        getResources().getString(R.string.activated_code_for_region) + " ";
                    // findRegionName runs before the dialog, so regionName and regionIntName are
                    // already filled when the OK callback starts InfoRegion with them.
                    String spotPart = findRegionName(regionHash, spotHash);

                    String s = regionInfo + " " + spotPart + getResources().getString(R.string.download_for_free);

                    new MaterialDialog.Builder(context).title
                    (
                        R.string.success
                    ).content(s).
                        positiveText(R.string.ok).callback(new MaterialDialog.ButtonCallback()
                    {
                        @Override
                        public void onPositive(MaterialDialog dialog)
                        {
                            Intent intent = new Intent(context, InfoRegion.class);
                            intent.putExtra("hash", regionHash);
                            intent.putExtra("spothash", spotHash);
                            intent.putExtra("name", regionName);
                            intent.putExtra("intname", regionIntName);
                            startActivity(intent);
                        }
                    })
                        .show();
                    break;

                case 2:
                    new MaterialDialog.Builder(context).title
                    (
                        R.string.error
                    ).content(getResources().getString(R.string.invalid_code)).
                        positiveText(R.string.ok).show();
                    break;

                case 3:
                    new MaterialDialog.Builder(context).title
                    (
                        R.string.error
                    ).content(getResources().getString(R.string.already_activated)).
                        positiveText(R.string.ok).show();
                    break;

                default:
                    new MaterialDialog.Builder(context).title
                    (
                        R.string.error
                    ).content(getResources().getString(R.string.error_submit_code)).
                        positiveText(R.string.ok).show();
                    break;
            }
        }
    }

    private class CheckReceiver extends android.content.BroadcastReceiver
    {
        /**
         * Returns the idlist array, or null when the data is not valid JSON or has no idlist key.
         */
        private JSONArray parseIdList(final String jsonData)
        {
            JSONArray jsonArray = null;

            try
            {
                JSONObject jsonOb = new JSONObject(jsonData);
                jsonArray = jsonOb.getJSONArray("idlist");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return jsonArray;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String jsonData = intent.getStringExtra
                (
                    "com.postas.android.melnetia.DATA"
                );
            Uri uri = Uri.parse(intent.getStringExtra
                (
                    "com.postas.android.melnetia.URI"
                ));
            long timeStarted = intent.getLongExtra
                (
                    "com.postas.android.melnetia.STARTED", 0
                );

            Calendar c = Calendar.getInstance();
            long newTime = c.getTimeInMillis();
            int index = prefs.getInt
                (
                    "updatescheckperiod", 0
                );

            // Drops broadcasts from a check started longer ago than the cache duration for the
            // current period index, leaving the counts untouched. For example, a start more than
            // cacheDurations[index] milliseconds before now returns here.
            if((newTime - timeStarted) > RouteUtils.cacheDurations[index])
            {
                return;
            }

            JSONArray idList = parseIdList(jsonData);

            // Each accepted broadcast adds its id count to the running total. A null or empty list
            // adds nothing but still updates the bar and the preference.
            if(idList != null)
            {
                if(idList.length() > 0)
                {
                    toDownload += idList.length();
                }
            }

            progressBar.setMax(toDownload);

            // Only a pitches broadcast can end the check, and only when no ids were queued by any
            // broadcast so far; otherwise completion waits for DownloadReceiver.
            if(uri.equals(ACContentProvider.PITCHES_URI))
            {
                if(toDownload == 0)
                {
                    showUpdateComplete();
                }
            }

            // The total is persisted so onCreate can restore it.
            editor.putInt("tobedownloaded", toDownload);
            editor.commit();
        }
    }

    private class DownloadReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            //Show wait control and hide all other
            int todownload = intent.getIntExtra
                (
                    "com.postas.android.melnetia.EXTRA",
                    0
                );
            // The totals come from the EXTRA and HASH extras, both 0 when missing; this local
            // downloaded hides the field of the same name.
            int downloaded = intent.getIntExtra
                (
                    "com.postas.android.melnetia.HASH",
                    0
                );

            progressBar.setIndeterminate(false);

            // Reaching the total ends the update: 5 of 5 completes, and so does 0 of 0. With 2 of
            // 5, the bar gets max 5 and progress 2, and the downloading title is shown.
            if(downloaded >=  todownload)
            {
                showUpdateComplete();
            }
            else
            {
                progressBar.setMax(todownload);
                progressLayout.setVisibility(View.VISIBLE);
                checkNowButton.setVisibility(View.INVISIBLE);

                String s = getApplicationContext().getResources().getString(R.string.downloading);

                progressTitle.setText(s);

                progressBar.setIndeterminate(false);
                progressBar.setProgress(downloaded);
            }
        }
    }

    private class RestoreReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            try
            {
                // Wrapped because unregistering a receiver that is no longer registered, as on a
                // second broadcast, throws IllegalArgumentException.
                unregisterReceiver(restoreReceiver);
            }
            catch(IllegalArgumentException e)
            {
                e.printStackTrace();
            }

            // The dialog exists only if the restore button was used in this activity instance.
            if(progressDialog != null)
            {
                progressDialog.dismiss();
            }

            // Sets the shared isSyncing flag before telling the user that purchases were restored.
            RouteUtils.isSyncing = true;
            new MaterialDialog.Builder(context).content
                    (
                            getResources().getString
                                    (
                                            R.string.purchases_restored
                                    )
                    ).
                    positiveText(R.string.ok).show();
        }
    }
}
