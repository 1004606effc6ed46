/*
 * Creates or edits a group record in the app's content provider, keeping the form's values in a
 * ClimberClimb draft whose fields stand for group columns: climbernick is the name, res1text the
 * description, climberid the id, climbername and routehash the full avatar and thumbnail paths,
 * regionhash and spothash the contest place, and res1real and res2real its start and end days.
 * onCreate loads an existing group when the intent carries a climberid, then wires each input to
 * update the draft and the save button's visibility, then restores contest settings. Saving
 * upserts the group row, adds a relations row when the group has none, uploads when online and
 * finishes with RESULT_OK. Picking an image stores a full copy and a thumbnail and puts their
 * paths in the draft.
 */
package com.melnetia.melnetia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NewGroupActivity extends AppCompatActivity
{
    /**
     * Listeners write the form's values here and the save handler reads them from here. The date
     * pickers are the exception: the save handler reads them directly.
     */
    private ClimberClimb draft = new ClimberClimb();
    /**
     * Kept so the anonymous listeners and the AsyncTask can reach the activity as a Context.
     */
    private Context context;
    private FloatingActionButton fabSave;
    /**
     * Mirrors the contest checkbox. It decides whether a region is required and whether the
     * region, spot and date columns are saved.
     */
    private boolean contestSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.group_details);
        final NetworkChecker nchecker = new NetworkChecker(this);
        context = this;
        // This must be looked up before loadGroup, which may show it. It starts hidden because a
        // new group has no name yet.
        fabSave =  findViewById(R.id.fab_group_save);
        fabSave.hide();

        // The group id arrives under the climberid extra. Loading happens before the text watchers
        // are attached, so the setText calls in loadGroup do not run them.
        String groupid = getIntent().getStringExtra("climberid");
        if(groupid != null && !groupid.isEmpty())
            loadGroup(groupid);

        ((EditText)findViewById(R.id.edit_group_name)).setInputType(InputType.TYPE_CLASS_TEXT);
        ((EditText)findViewById(R.id.edit_group_name)).addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}
            public void afterTextChanged(Editable s) {
                draft.climberNick = s.toString();
                // Each edit re-checks the save button against the name rule.
                updateSaveButton(fabSave);
            }
        });

        ((EditText)findViewById(R.id.edit_group_description)).setInputType(InputType.TYPE_CLASS_TEXT);
        ((EditText)findViewById(R.id.edit_group_description)).addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}
            public void afterTextChanged(Editable s) {
                draft.name = s.toString();
            }
        });

        findViewById(R.id.edit_group_avatar).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                // 105 is the request code that onActivityResult checks to handle the picked image.
                startActivityForResult(i, 105);
            }
        });

        final LinearLayout contestBlock = findViewById(R.id.group_contest_block);
        contestBlock.setVisibility(View.GONE);
        // Toggling the checkbox shows or hides the region, spot and date inputs. It also
        // re-evaluates the save button, since a contest needs a region.
        findViewById(R.id.group_contest_checkbox).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CheckBox cb = (CheckBox)v;
                if(cb.isChecked())
                {
                    contestBlock.setVisibility(View.VISIBLE);
                    contestSelected = true;
                }
                else
                {
                    contestBlock.setVisibility(View.GONE);
                    contestSelected = false;
                }

                updateSaveButton(fabSave);
            }
        });

        // The same name and hash projection serves both the region query and the spot query.
        String[] allRegionProjection =
        {
            "name",
            "hash"
        };
        final ArrayList<String> regionNames = new ArrayList<>();
        final ArrayList<String> regionHashes = new ArrayList<>();
        // Index 0 of each list is a prompt paired with the hash "-1". This keeps list positions in
        // line with spinner positions, so position 0 means nothing is chosen.
        regionNames.add(getResources().getString(R.string.select_region));
        regionHashes.add("-1");

        final ArrayList<String> areaNames = new ArrayList<>();
        final ArrayList<String> areaHashes = new ArrayList<>();
        areaNames.add(getResources().getString(R.string.select_spot));
        areaHashes.add("-1");

        final ContentResolver resolver = getContentResolver();
        // Regions are loaded once, sorted by name.
        Cursor regionCursor = resolver.query(ACContentProvider.REGIONS_URI, allRegionProjection, null, null, "name");
        while (regionCursor.moveToNext())
        {
            regionNames.add(regionCursor.getString(regionCursor.getColumnIndex("name")));
            regionHashes.add(regionCursor.getString(regionCursor.getColumnIndex("hash")));
        }
        regionCursor.close();

        Spinner spRegions = findViewById(R.id.group_region);
        spRegions.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, regionNames));
        Spinner spAreas = findViewById(R.id.group_area);
        spAreas.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, areaNames));

        spRegions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                hideKeyboard();
                String selectedRegionName;
                // Position 0 is the prompt, so the region hash is cleared instead of being set to
                // "-1".
                if(i > 0)
                {
                    selectedRegionName = regionHashes.get(i);
                    draft.hash = selectedRegionName;
                }
                else
                    draft.hash = null;

                // This is the rule from updateSaveButton, applied only where a region change can
                // affect it. A hidden button appears once the name is set and, for a contest, a
                // region is chosen. A visible button hides when a contest loses its region.
                if(!fabSave.isVisible())
                {
                    if(draft.climberNick != null && !draft.climberNick.isEmpty())
                    {
                        if(contestSelected)
                        {
                            if(draft.hash != null && !draft.hash.isEmpty())
                                fabSave.show(true);
                        }
                        else
                            fabSave.show(true);
                    }
                }
                else
                {
                    if(contestSelected && (draft.hash == null || draft.hash.isEmpty()))
                        fabSave.hide(true);
                }

                // The spot lists are rebuilt in place on each region change. The spot listener
                // reads areaHashes, so it always sees the current region's spots.
                areaNames.clear();
                areaHashes.clear();
                areaNames.add(getResources().getString(R.string.select_spot));
                areaHashes.add("-1");

                // Spots are filtered by the selected region's hash. For position 0 the filter is
                // the placeholder "-1".
                Cursor areaCursor = resolver.query(ACContentProvider.SPOTS_URI, allRegionProjection,
                        "regionhash" + " = ?",
                        new String[] { regionHashes.get(i) },
                        "name");
                while (areaCursor.moveToNext())
                {
                    areaNames.add(areaCursor.getString(areaCursor.getColumnIndex("name")));
                    areaHashes.add(areaCursor.getString(areaCursor.getColumnIndex("hash")));
                }
                areaCursor.close();

                Spinner spAreas = findViewById(R.id.group_area);
                spAreas.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, areaNames));
                // The chosen spot stays selected only when it belongs to this region.
                spAreas.setSelection(Math.max(0, areaHashes.indexOf(draft.sectorName)));
                // A new spot listener is attached on every region change and replaces the previous
                // one.
                spAreas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                    {
                        hideKeyboard();
                        // Position 0 clears the spot.
                        draft.sectorName = i > 0 ? areaHashes.get(i) : null;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView)
                    {
                        hideKeyboard();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                hideKeyboard();
            }
        });

        final DatePicker startDate = findViewById(R.id.group_start_date);
        final DatePicker endDate = findViewById(R.id.group_end_date);

        fabSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The group row reuses climber and route column names. The pairing of columns to
                // draft fields here must match the one in loadGroup.
                ContentValues params = new ContentValues();
                params.put("climbernick", draft.climberNick);
                params.put("res1text", draft.name);
                // sectorhash always takes RouteUtils.sessionToken, not a value from the form.
                params.put("sectorhash", RouteUtils.sessionToken);

                // Avatar paths are written only when a full image path exists. Update writes only
                // the given columns, so a save without a picture leaves the stored avatar columns
                // as they were.
                if(draft.climberName != null && !draft.climberName.isEmpty())
                {
                    params.put("climbername", draft.climberName);
                    params.put("routehash", draft.routeHash);
                }

                params.put("dirty", -1);

                long startDateTime = 0;
                long endDateTime = 0;

                // A new group gets its id here: the SHA-1 of the current time in milliseconds. The
                // id is kept in the draft, so the queries below and any later save in this
                // activity use the same id.
                if(draft.climberId == null || draft.climberId.isEmpty())
                {
                    Calendar calendar = Calendar.getInstance();
                    String id = "";
                    try
                    {
                        Sha1Hasher hasher = new Sha1Hasher();
                        id = hasher.hash(Long.toString(calendar.getTimeInMillis())).toString();
                    }
                    catch(NoSuchAlgorithmException e)
                    {
                        e.printStackTrace();
                    }

                    draft.climberId = id;
                }

                params.put("climberid", draft.climberId);

                if(contestSelected)
                {
                    Calendar calendar = Calendar.getInstance();
                    // DatePicker gives the full year and a zero-based month. The Date constructor
                    // wants the year minus 1900 and also a zero-based month. The result is local
                    // midnight of the chosen day, so res1real and res2real hold midnight
                    // timestamps in milliseconds.
                    calendar.setTime(new Date(startDate.getYear() - 1900, startDate.getMonth(), startDate.getDayOfMonth()));
                    startDateTime = calendar.getTimeInMillis();

                    calendar.setTime(new Date(endDate.getYear() - 1900, endDate.getMonth(), endDate.getDayOfMonth()));
                    endDateTime = calendar.getTimeInMillis();

                    params.put("regionhash", draft.hash);
                    // The spot is optional even for a contest.
                    if(draft.sectorName != null && !draft.sectorName.isEmpty())
                        params.put("spothash", draft.sectorName);

                    params.put("res1real", startDateTime);
                    params.put("res2real", endDateTime);
                }

                ContentResolver resolver = getContentResolver();
                // This is an upsert keyed by climberid: with no matching row the values are
                // inserted, otherwise the existing row is updated with them.
                Cursor groupCursor = resolver.query(ACContentProvider.REDPOINTS_URI, null,
                        "climberid" + " = ?",
                        new String[] { draft.climberId },
                        null);

                String verb;
                if(groupCursor.getCount() == 0)
                {
                    resolver.insert(ACContentProvider.REDPOINTS_URI, params);
                    verb = context.getResources().getString(R.string.created);
                }
                else
                {
                    resolver.update(ACContentProvider.REDPOINTS_URI, params,
                            "climberid" + " = ?",
                            new String[] { draft.climberId });
                    verb = context.getResources().getString(R.string.updated);
                }
                groupCursor.close();

                // A relations row is inserted only when the group has none, so repeated saves add
                // no duplicates.
                Cursor relationCursor = resolver.query(ACContentProvider.RELATIONS_URI, null,
                        "climberid" + " = ?",
                        new String[] { draft.climberId },
                        null);

                if(relationCursor.getCount() == 0)
                {
                    params = new ContentValues();
                    params.put("climberid", draft.climberId);
                    // isactive stores the enum ordinal, so reordering EntityType changes the
                    // meaning of rows already written.
                    params.put("isactive", EntityType.NEWS.ordinal());

                    resolver.insert(ACContentProvider.RELATIONS_URI, params);
                }
                relationCursor.close();

                // The upload runs only with a connection; the local insert or update above happens
                // either way.
                if(nchecker.isConnected())
                {
                    final SyncRequests req = new SyncRequests(context, RouteUtils.baseUrl, 0);
                    req.uploadNewsGroup();
                }

                Snackbar.make(view, context.getResources().getString(R.string.group) + " " + draft.climberNick + " " + verb, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();

                // The result intent carries no data, so the caller learns only that a save
                // happened.
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // A loaded contest group shows its region, spot and dates.
        if(draft.hash != null && !draft.hash.isEmpty())
        {
            // performClick runs the checkbox listener, so the contest block and contestSelected
            // follow the checkbox's new state. It must come after that listener is set.
            findViewById(R.id.group_contest_checkbox).performClick();
            // Selecting the region fires the region listener. That listener loads the region's
            // spots and reselects draft.sectorName when it is among them. A hash that is not in
            // the list falls back to the prompt.
            spRegions.setSelection(Math.max(0, regionHashes.indexOf(draft.hash)));
            Calendar day = Calendar.getInstance();
            // loadGroup put res1real into draft.timestamp and res2real into draft.lastUpdate, so
            // the pickers show the saved start and end days.
            day.setTimeInMillis(draft.timestamp);
            startDate.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            day.setTimeInMillis(draft.lastUpdate);
            endDate.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Closes the soft keyboard for whichever view has focus. With no focused view it does nothing.
     */
    private void hideKeyboard()
    {
        View view = getCurrentFocus();
        if(view != null)
        {
            InputMethodManager input = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds the path for a full-size avatar. The folder is the storagepath preference, or the
     * app's external pictures directory when that preference is empty, plus a groups subfolder.
     * The file name is the SHA-1 of subKey plus .jpg, so the same subKey always yields the same
     * file. Returns null when the external directory is unavailable.
     */
    private ImageFileInfo buildAvatarFile(String subKey)
    {
        SharedPreferences sharedPref = getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        String appDir = sharedPref.getString("storagepath", "");
        try
        {
            // getExternalFilesDir returns null when shared storage is unavailable. Calling
            // toString on that null throws the NullPointerException caught below.
            if(appDir.isEmpty())
                appDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
        }
        catch(NullPointerException e)
        {
            Toast.makeText(this, getResources().getString(R.string.storage_unavailable), Toast.LENGTH_LONG).show();
            return null;
        }
        File imagePath = new File("");
        String imageFile = "";

        Calendar calendar = Calendar.getInstance();
        // Without a group id, as for a group not yet saved, the current time in milliseconds keys
        // the file name.
        if(subKey == null || subKey.isEmpty())
            subKey = Long.toString(calendar.getTimeInMillis());

        try
        {
            Sha1Hasher hasher = new Sha1Hasher();
            imageFile = hasher.hash(subKey).toString() + ".jpg";
            // mkdirs creates the groups folder when it is missing and leaves an existing one
            // alone.
            new File(appDir + File.separator + "groups").mkdirs();
            imagePath = new File(appDir + File.separator + "groups" + File.separator + imageFile);
        }
        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        ImageFileInfo result = new ImageFileInfo(imageFile, imagePath.toString(), "");
        return result;
    }

    /**
     * Fills the draft and the form from the group row whose climberid matches. With no matching
     * row it returns and the form stays empty.
     */
    private void loadGroup(String groupId)
    {
        ContentResolver resolver = getContentResolver();
        Cursor groupCursor = resolver.query(ACContentProvider.REDPOINTS_URI, null,
                "climberid" + " = ?",
                new String[] { groupId },
                null);

        if(groupCursor.moveToFirst())
        {
            draft.climberNick = groupCursor.getString(groupCursor.getColumnIndex("climbernick"));
            draft.name = groupCursor.getString(groupCursor.getColumnIndex("res1text"));
            draft.climberId = groupCursor.getString(groupCursor.getColumnIndex("climberid"));
            draft.routeHash = groupCursor.getString(groupCursor.getColumnIndex("routehash"));
            draft.climberName = groupCursor.getString(groupCursor.getColumnIndex("climbername"));
            draft.timestamp = groupCursor.getLong(groupCursor.getColumnIndex("res1real"));
            draft.lastUpdate = groupCursor.getLong(groupCursor.getColumnIndex("res2real"));
            draft.hash = groupCursor.getString(groupCursor.getColumnIndex("regionhash"));
            draft.sectorName = groupCursor.getString(groupCursor.getColumnIndex("spothash"));
        }
        else
        {
            groupCursor.close();
            return;
        }
        groupCursor.close();

        // The text watchers are not attached yet when this runs, so the save button is shown
        // directly instead of through them.
        if(draft.climberNick != null && !draft.climberNick.isEmpty())
        {
            ((EditText)findViewById(R.id.edit_group_name)).setText(draft.climberNick);
            fabSave.show(true);
        }

        if(draft.name != null && !draft.name.isEmpty())
        {
            ((EditText)findViewById(R.id.edit_group_description)).setText(draft.name);
        }

        if(draft.routeHash != null && !draft.routeHash.isEmpty())
        {
            // RGB_565 uses two bytes per pixel instead of four, halving the thumbnail's memory.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeFile(draft.routeHash, options);
            ((ImageView)findViewById(R.id.edit_group_avatar)).setImageBitmap(bitmap);

            // When there is a thumbnail but no full image path, the server is asked for that path.
            // The result only fills the draft, so it reaches the database on the next save.
            if((draft.climberName == null || draft.climberName.isEmpty()))
            {
                NetworkChecker nchecker = new NetworkChecker(this);
                if(nchecker.isConnected())
                {
                    // The progress dialog covers the form while the request runs and is dismissed
                    // whatever the result.
                    final AlertDialog diag = new ProgressDialog(this, R.style.transparentDialog);
                    diag.show();

                    AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
                    {
                        protected String doInBackground(Void... v)
                        {
                            SyncRequests req = new SyncRequests(context, RouteUtils.baseUrl, 0);
                            // This runs off the main thread and touches no views.
                            return req.fetchGroupAvatarPath(draft.climberId);
                        }

                        // onPostExecute runs on the main thread, where the draft and the dialog
                        // can be touched.
                        protected void onPostExecute(String result)
                        {
                            super.onPostExecute(result);
                            if(result != null && !result.isEmpty())
                            {
                                draft.climberName = result;
                            }
                            diag.dismiss();
                        }
                    };
                    // The thread pool executor lets this request run alongside other AsyncTasks
                    // instead of queueing behind them on the serial default.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
            }
        }
    }

    // The save button needs a group name, and a region as well when the group is a contest.
    private void updateSaveButton(FloatingActionButton fabSave)
    {
        if(draft.climberNick == null || draft.climberNick.isEmpty())
        {
            if(fabSave.isVisible())
                fabSave.hide(true);
        }
        else
        {
            // A contest also needs a region; otherwise the name alone is enough.
            if(contestSelected)
            {
                if(draft.hash == null || draft.hash.isEmpty())
                    fabSave.hide(true);
                else
                    fabSave.show(true);
            }
            else
                fabSave.show(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request code is ignored.
        if(resultCode == RESULT_OK)
        {
            if(requestCode == 105)
            {
                Bitmap img = null;
                Uri imageUri = data.getData();
                // try-with-resources closes the stream whether decoding succeeds or throws. A
                // failure leaves img null, which ends the handler.
                try(InputStream imageStream = getContentResolver().openInputStream(imageUri))
                {
                    img = BitmapFactory.decodeStream(imageStream);
                }
                catch(FileNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }

                if(img == null)
                    return;

                // The file is keyed by the group id, so an existing group's avatar file is
                // overwritten.
                ImageFileInfo imageFile = buildAvatarFile(draft.climberId);
                if(imageFile == null)
                    return;
                String path = imageFile.filePath;
                // Both paths go into the draft only after the full image is written. climbername
                // holds the full file and routehash holds a scaled copy in smallgroups, sized 130
                // dp converted to pixels. That copy is then decoded and shown.
                if(ImageFiles.saveBitmapToFile(img, path))
                {
                    draft.climberName = path;
                    int thumbSize = (int) DimensionUtil.dpToPx(this, 130);
                    draft.routeHash = ImageFiles.saveScaledImageFile(this, path, imageFile.fileName, "smallgroups", 80, thumbSize);
                    BitmapFactory.Options ppoptions = new BitmapFactory.Options();
                    ppoptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    img = BitmapFactory.decodeFile(draft.routeHash, ppoptions);
                    ((ImageView) findViewById(R.id.edit_group_avatar)).setImageBitmap(img);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            // The up arrow acts as back. No setResult call is made, so the caller gets the default
            // RESULT_CANCELED.
            onBackPressed();
            return true;
        }
        return false;
    }
}
