/*
 * Shows one climber's profile: a square photo header with ascent stats, a list of that climber's
 * ascents read from the local content provider, and actions to add an ascent on a route outside
 * the guide, share an ascent, or open a chat. onCreate wires the views, fills the list through
 * queryAscents and starts a network refresh. Both the refresh flow and the add flow end in
 * broadcasts, and a receiver answers them by re-querying the provider into the same adapter. The
 * add-ascent dialog is static and keeps its form state in static fields, so every open dialog
 * shares that state. A leftward swipe anywhere on the screen opens the stats graph for the same
 * user.
 */
package com.melnetia.melnetia;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Implements OnRefreshListener so that the pull-to-refresh gesture and the end of onCreate both go
 * through onRefresh.
 */
public class ACUserProfile extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Climber being shown, taken from the "userid" extra. It selects the ascent rows and is
     * compared with the session token to set isOwnProfile.
     */
    String userId;
    String userName;
    /**
     * When false, dispatchTouchEvent passes events straight on without tracking swipes.
     */
    boolean swipeNavigationEnabled = true;
    String userWhereClause;
    /**
     * Set by queryAscents when only the placeholder row came back. refreshAscents shows the
     * refresh spinner only in that case.
     */
    boolean listEmpty;
    boolean hasPendingRefresh = false;
    /**
     * Receiver for the current refresh. refreshAscents replaces it, and RefreshAscentsReceiver
     * clears it after its single delivery, so this field points to at most one registered
     * receiver.
     */
    private RefreshAscentsReceiver refreshReceiver;
    /**
     * Appended raw to the ascent selection right after "dirty != 2", so a non-empty value must
     * begin with its own connector. It is static, so every instance shares it.
     */
    static String filterClause = "";
    static SortOrder sortType;
    /**
     * The list the adapter was built on. Index 0 is the placeholder, so adapter positions index it
     * directly and real ascents start at 1.
     */
    ArrayList ascents;
    SwipeRefreshLayout swipeRefreshLayout;
    ACListView ascentList;
    AscentAdapter ascentAdapter;
    /**
     * Pixel height of the photo header, set to screenWidth in onCreate. The layout listener places
     * the shadow, the stats and the chat button relative to it.
     */
    private int headerHeight;
    Context context;
    FrameLayout detailsLayout;
    ImageView bigAvatar;
    UserAscentStats ascentStats;
    private int screenWidth;
    private int scrollThreshold;
    private FrameLayout detailsContainer;
    /**
     * Makes the header placement in layoutListener run once, on the first global layout where it
     * is still false.
     */
    private boolean layoutApplied;
    private boolean listAtTop;
    /**
     * Start and end points of the current gesture, kept between ACTION_DOWN and ACTION_UP in
     * dispatchTouchEvent.
     */
    float touchStartX;
    float touchEndX;
    float touchStartY;
    float touchEndY;
    private AlertDialog dialog;
    boolean dialogShown = false;
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    /**
     * Route name typed or picked in the add-ascent dialog. The positive callback reads it through
     * getRouteSearchQuery after the first dialog's listeners have set it.
     */
    private static String routeSearchQuery;
    /**
     * Form flags for the add-ascent dialog; its positive button is enabled only while all four are
     * true. They are static because the dialog code is static, which is why showAddAscentDialog
     * resets them on each opening.
     */
    private static boolean routeSelected;
    private static boolean cragSelected;
    private static boolean regionSelected;
    private static boolean typeSelected;
    private AddAscentReceiver addAscentReceiver;
    boolean isOwnProfile;

    static String getRouteSearchQuery() {
        return routeSearchQuery;
    }

    /**
     * Opens a two-step dialog. The first step collects route name, crag, region, type and grade
     * range; its positive button opens a second dialog for ascent style and date, and that
     * dialog's positive button writes the ascent row. Flags and query are cleared first, since
     * otherwise values left by the previous dialog would enable the button early.
     */
    static void showAddAscentDialog(final Context context) {
        routeSelected = false;
        cragSelected = false;
        regionSelected = false;
        typeSelected = false;
        routeSearchQuery = "";
        MaterialDialog.Builder addAscentBuilder = new MaterialDialog.Builder(context);
        addAscentBuilder.title(R.string.route);
        addAscentBuilder.positiveText(R.string.ASCENT);
        addAscentBuilder.negativeText(R.string.cancel);
        addAscentBuilder.customView(R.layout.non_existed_route_ascent_dialog_layout, true);
        addAscentBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            final public void onClick(MaterialDialog dialog, DialogAction which) {
                // Type is stored as spinner position plus two, and the suggestion handler selects
                // rtype minus two. So a route with rtype 4 shows at position 2 and is written back
                // as 4.
                final int selectedType =  ((Spinner) dialog.findViewById(R.id.add_ascent_route_type)).getSelectedItemPosition() + 2;
                // Grade positions are stored minus one below. A suggested grade g above zero
                // selects position g + 1, so grade 5 shows at position 6 and is written back as 5.
                final int selectedLowerGrade =  ((Spinner) dialog.findViewById(R.id.add_ascent_route_grade1)).getSelectedItemPosition();
                final int selectedUpperGrade =  ((Spinner) dialog.findViewById(R.id.add_ascent_route_grade2)).getSelectedItemPosition();

                // Read from the static query, which the search listeners keep in step with the
                // search field of the first dialog.
                final  String reportName = getRouteSearchQuery();
                final String cragName = ((EditText) dialog.findViewById(R.id.add_ascent_crag_name)).getText().toString();
                final String regionName = ((EditText) dialog.findViewById(R.id.add_ascent_region_name)).getText().toString();
                MaterialDialog.Builder ascentInputBuilder = new MaterialDialog.Builder(context);
                ascentInputBuilder.title(R.string.report_ascent);
                ascentInputBuilder.positiveText(R.string.report);
                ascentInputBuilder.customView(R.layout.report_ascent_dialog, true);
                ascentInputBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    final public void onClick(MaterialDialog dialog, DialogAction which) {
                        View ascentInputView = dialog.getCustomView();
                        // Starts as REDPOINT. The three checks run in order, so the last checked
                        // radio button wins; if none is checked, REDPOINT stays.
                        AscentType resultAscentType = AscentType.REDPOINT;
                        if (((RadioButton) ascentInputView.findViewById(R.id.onsight_choice)).isChecked()){
                            resultAscentType = AscentType.ONSIGHT;
                        }
                        if (((RadioButton) ascentInputView.findViewById(R.id.flash_choice)).isChecked()){
                            resultAscentType = AscentType.FLASH;
                        }
                        if (((RadioButton) ascentInputView.findViewById(R.id.redpoint_choice)).isChecked()){
                            resultAscentType = AscentType.REDPOINT;
                        }
                        DatePicker dp = (DatePicker) ascentInputView.findViewById(R.id.ascent_date_picker);
                        Calendar cal = Calendar.getInstance();
                        // Date takes years since 1900 and a zero-based month, both of which
                        // DatePicker supplies; picking the 2nd of month index 2 gives Date(year -
                        // 1900, 2, 2). The Calendar turns this into local-midnight milliseconds,
                        // which serve both as the row date and as the hash input.
                        Date datum = new Date(dp.getYear() - 1900, dp.getMonth(), dp.getDayOfMonth());
                        cal.setTime(datum);
                        long date = cal.getTimeInMillis();

                        ContentValues cv = new ContentValues();
                        cv.put("regionhash", regionName);
                        cv.put("spothash", cragName);
                        // The sector is the literal "stray". bindAscentView checks for it to hide
                        // the share button on ascents added this way.
                        cv.put("sectorhash", "stray");
                        cv.put("routehash", reportName);
                        cv.put("res3int", selectedLowerGrade - 1);
                        cv.put("res4int", selectedUpperGrade - 1);
                        cv.put("res2int", selectedType);
                        Calendar calendar = Calendar.getInstance();
                        // The session column gets the current time, while date holds the picked
                        // day.
                        long session = calendar.getTimeInMillis();
                        String resultHash = "";
                        // res1text is the SHA-1 of the date millis written as a decimal string. If
                        // SHA-1 is unavailable, the hash stays empty and the row is still written.
                        try {
                            Sha1Hasher sha1Hasher= new Sha1Hasher();
                            String sb = sha1Hasher.hash( Long.toString( date ));
                            resultHash = sb.toString();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                        cv.put("res1text", resultHash);
                        cv.put("res3real", (double) session);
                        String routeDescription = cragName + ". " + regionName;
                        cv.put("res3text", reportName);
                        cv.put("res4text", routeDescription);
                        cv.put("climberid", RouteUtils.sessionToken);
                        cv.put("res1int", resultAscentType.ordinal());
                        cv.put("date", date);
                        cv.put("dirty", 0);
                        ContentResolver cr = context.getContentResolver();
                        // Update-then-insert: a row with the same climber, route name and exact
                        // date is overwritten, otherwise a new row is added. Reporting the same
                        // route twice on one day therefore keeps a single row. The date is spliced
                        // in as a number, while the two strings go through whereArgs.
                        String where = "climberid = ?"
                                + " AND res3text = ?"
                                + " AND date = " + date;
                        String[] whereArgs = new String[]{String.valueOf(RouteUtils.sessionToken), reportName};
                        int cnt = cr.update(ACContentProvider.ONSIGHTS_URI, cv, where, whereArgs);
                        if (cnt == 0) {
                            cr.insert(ACContentProvider.ONSIGHTS_URI, cv);
                        }
                        // AddAscentReceiver in an open profile receives this broadcast and
                        // re-queries the list and the stats.
                        Intent intent = new Intent("com.postas.android.melnetia.ADD_ASCENT");
                        context.sendBroadcast(intent);
                        // The vote sync is started only when a connection is present; the local
                        // row is written either way.
                        NetworkChecker nkeck1 = new NetworkChecker(context);
                        if (nkeck1.isConnected()) {
                            SyncRequests sync = new SyncRequests(context, RouteUtils.baseUrl, 0);
                            sync.syncRouteVotes();
                        }
                        String addedString = context.getResources().getString(R.string.ascent_added);
                        Toast.makeText(context, addedString, Toast.LENGTH_LONG).show();

                    }
                });
                MaterialDialog ascentInputDialog = ascentInputBuilder.show();
                // The share picker can only be looked up once show() has created the dialog views.
                ascentInputDialog.findViewById(R.id.ascent_share_picker).setVisibility(View.GONE);
            }
        });
        final MaterialDialog addAscentDialog =  addAscentBuilder.show();
        // Both grade spinners get their own adapter over labels built by GradeLabels with argument
        // 0, so positions mean the same grade in both.
        final Spinner lowerSpinner = (Spinner) addAscentDialog.findViewById(R.id.add_ascent_route_grade1);
        GradeLabels lowerLabels = new GradeLabels(context, 0);
        ArrayAdapter<String> lowerSpinnerAdapter = new ArrayAdapter<String>(context,
                R.layout.spinner_item, lowerLabels.labelsWithGrade);
        lowerSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lowerSpinner.setAdapter(lowerSpinnerAdapter);
        Spinner upperSpinner = (Spinner) addAscentDialog.findViewById(R.id.add_ascent_route_grade2);
        GradeLabels upperLabels = new GradeLabels(context, 0);
        ArrayAdapter<String> upperSpinnerAdapter = new ArrayAdapter<String>(context,
                R.layout.spinner_item, upperLabels.labelsWithGrade);
        upperSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        upperSpinner.setAdapter(upperSpinnerAdapter);
        SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);

        final SearchView searchView = (SearchView) addAscentDialog.findViewById(R.id.add_ascent_route_name_search);
        // Expanded straight away so the field is ready for typing. Suggestions come from the
        // searchable configuration of ACSearchRouteresults.
        searchView.onActionViewExpanded();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(
                        new ComponentName(context.getApplicationContext(), ACSearchRouteresults.class)));
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            public boolean onSuggestionClick(int position) {
                // Fill the form from the chosen route suggestion
                Cursor sugCur = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                // The suggestion's intent data id is the route's globalid. It is used to fetch
                // name, crag, region, both grades and type from the suggestions provider.
                int routeGlobalId = sugCur.getInt(sugCur.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
                String[] projection = new String[]	{"ordinary"};
                ContentResolver cr = context.getContentResolver();
                String where = "globalid = " + routeGlobalId;
                Cursor ordCur = cr.query(ACContentProvider.SEARCH_ROUTE_SUGGESTIONS_URI, projection, where, null, null);
                // When no row matches, the form is left as it was, but the click is still reported
                // as handled.
                if (ordCur.moveToFirst()){
                    String routeName = ordCur.getString(ordCur.getColumnIndexOrThrow("name"));
                    String spotName = ordCur.getString(ordCur.getColumnIndexOrThrow("spotname"));
                    String regionName = ordCur.getString(ordCur.getColumnIndexOrThrow("regionname"));
                    int lowerGrade = ordCur.getInt(ordCur.getColumnIndexOrThrow("grade"));
                    int upperGrade = ordCur.getInt(ordCur.getColumnIndexOrThrow("secgrade"));
                    int routeType = ordCur.getInt(ordCur.getColumnIndexOrThrow("rtype"));

                    searchView.setQuery(routeName, false);
                    ((EditText) addAscentDialog.findViewById(R.id.add_ascent_crag_name)).setText(spotName);
                    ((EditText) addAscentDialog.findViewById(R.id.add_ascent_region_name)).setText(regionName);
                    // Grade 0 keeps position 0 and any other grade moves up by one, the inverse of
                    // the minus one applied when the ascent is saved.
                    int selectLower = lowerGrade;
                    if (lowerGrade != 0) {
                       selectLower = lowerGrade + 1;
                    }
                    int selectUpper = upperGrade;
                    if (upperGrade != 0) {
                       selectUpper = upperGrade + 1;
                    }

                    ((Spinner) addAscentDialog.findViewById(R.id.add_ascent_route_grade1)).setSelection(selectLower);
                    ((Spinner) addAscentDialog.findViewById(R.id.add_ascent_route_grade2)).setSelection(selectUpper);
                    ((Spinner) addAscentDialog.findViewById(R.id.add_ascent_route_type)).setSelection(routeType-2);
                    // A suggestion fills all four fields, so every flag is set and the button is
                    // enabled directly, without waiting for the watchers to fire.
                    routeSelected = true;
                    cragSelected = true;
                    regionSelected = true;
                    typeSelected = true;
                    addAscentDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    // This is read after setQuery sets the text, so the positive listener later reports
                    // the suggested route name.
                    routeSearchQuery = searchView.getQuery().toString();
                                    }
                ordCur.close();
                return true;
            }

            public boolean onSuggestionSelect(int position) {
                 return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // Submitting counts as a chosen route and moves focus to the crag field. This path
                // sets the query but does not re-check the button.
                routeSelected = true;
                addAscentDialog.findViewById(R.id.add_ascent_crag_name).requestFocus();
                routeSearchQuery = query;
                return true;
            }

            public boolean onQueryTextChange(String query) {
                // Each non-empty change stores the text and enables the button once the other
                // three flags are also set. Returning false leaves the default handling, so the
                // search view keeps showing suggestions.
                if (query.length() > 0) {
                    routeSelected = true;
                    routeSearchQuery = query;
                    if (routeSelected && cragSelected && regionSelected && typeSelected) {
                        addAscentDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    }
                }
                return false;
            }
        });

        // Starts disabled. From here on, only the listeners above and below turn it on, when all
        // four flags hold.
        addAscentDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);

        EditText cragEditText = (EditText) addAscentDialog.findViewById(R.id.add_ascent_crag_name);
        cragEditText.addTextChangedListener(new TextWatcher() {

            // The flag follows whether the field holds any text; an empty field clears it and
            // disables the button.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    cragSelected = true;
                    if (routeSelected && cragSelected && regionSelected && typeSelected) {
                        addAscentDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    } else {
                        addAscentDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                    }
                } else {
                    cragSelected = false;
                    addAscentDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
            }

        });

        EditText regionEditText = (EditText) addAscentDialog.findViewById(R.id.add_ascent_region_name);
        regionEditText.addTextChangedListener(new TextWatcher() {

            // Same rule as the crag field, applied to regionSelected.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    regionSelected = true;
                    if (routeSelected && cragSelected && regionSelected && typeSelected) {
                        addAscentDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    } else {
                        addAscentDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                    }
                } else {
                    regionSelected = false;
                    addAscentDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
            }

        });
        ((Spinner) addAscentDialog.findViewById(R.id.add_ascent_route_type)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 counts as no type chosen. Since the saved type is position plus two,
                // a valid choice stores 3 or more.
                if (position > 0) {
                    typeSelected = true;
                    if (routeSelected && cragSelected && regionSelected && typeSelected) {
                        addAscentDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    } else {
                        addAscentDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                    }
                } else {
                    typeSelected = false;
                    addAscentDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                typeSelected = false;
                addAscentDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
            }
        });
    }

    /**
     * Runs on every layout pass of the list. While listAtTop is false it snaps the list back to
     * scroll 0. On the first pass it positions the header views, because sizes such as the chat
     * button's measured height are known only after layout.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!listAtTop) {
                        ascentList.setScrollY(0);
                    }

                    if (!layoutApplied) {
                        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams
                                (screenWidth, headerHeight);
                        avatarParams.leftMargin = 0;
                        avatarParams.topMargin = 0;
                        FrameLayout.LayoutParams shadowParams = new FrameLayout.LayoutParams
                                (FrameLayout.LayoutParams.MATCH_PARENT, (int) DimensionUtil.
                                        dpToPx(context, 10));
                        shadowParams.leftMargin = 0;
                        shadowParams.topMargin = headerHeight;
                        FrameLayout.LayoutParams statParams = new FrameLayout.LayoutParams
                                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams
                                        .WRAP_CONTENT);
                        statParams.leftMargin = 0;
                        statParams.topMargin = headerHeight;
                        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams
                                (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams
                                        .WRAP_CONTENT);
                        backParams.leftMargin = 0;
                        backParams.topMargin = (int) DimensionUtil.dpToPx(context, -150);

                        FrameLayout.LayoutParams fabButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams
                                .WRAP_CONTENT);
                        fabButtonParams.rightMargin = (int) DimensionUtil.dpToPx(context, 40);
                        fabButtonParams.gravity = Gravity.RIGHT;
                        // Centres the chat button on the photo's bottom edge. With a 1080 px
                        // screen, and so a 1080 px header, and a button measured at 168 px, the
                        // top margin is 1080 - 84 = 996.
                        fabButtonParams.topMargin = headerHeight -
                                ((FloatingActionButton) findViewById(R.id.start_chat)).
                                        getMeasuredHeight() / 2;


                        bigAvatar.setLayoutParams(avatarParams);
                        findViewById(R.id.user_details_photo_shadow).setLayoutParams(shadowParams);
                        ascentStats.setLayoutParams(statParams);
                        findViewById(R.id.user_details_button_up).setLayoutParams(backParams);
                        findViewById(R.id.start_chat).setLayoutParams(fabButtonParams);
                        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                headerHeight);
                        layoutApplied = true;

                    }
                }
            };

    /**
     * Watches every touch before the views do. A release that moved left by more than 200 px, and
     * more left than up or down, opens UserStatsGraph with this user's id and name.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Log.i("Got", "Swype");
        if (!swipeNavigationEnabled) {
            return super.dispatchTouchEvent(event);
        }
        // A mostly horizontal right-to-left swipe opens the statistics graph
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                touchEndX = event.getX();
                touchEndY = event.getY();
                // Example: down at (800, 500) and up at (500, 560) gives a leftward move of 300,
                // which is above the vertical 60 and above 200, so the graph opens. A move to
                // (650, 500) gives 150 and does not.
                if (touchStartX - touchEndX > Math.abs(touchStartY - touchEndY)) {
                    if (touchStartX - touchEndX > 200) {
                        Log.i("Got", "Right!!");
                        Intent intent = new Intent(context, UserStatsGraph.class);
                        intent.putExtra("userid", userId);
                        intent.putExtra("title", userName);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left, R.anim.slide_left);

                        touchStartX = 0;
                        touchEndX = 0;
                        touchStartY = 0;
                        touchEndY = 0;
                    }
                }
                break;

        }
        // The event is always passed on, so the list and the buttons still get the touch after a
        // swipe.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Click handler for a row's share button. It plays a small scale animation and then offers
     * SHARE (post as news), SENDTOFRIEND (open chat) or cancel for that row's ascent.
     */
    public void shareButtonClick(View v) {

        final Animation scale = AnimationUtils.loadAnimation(context, R.anim
                .scale_update_text_small);
        scale.reset();
        v.clearAnimation();
        v.startAnimation(scale);
        ViewGroup vg = (ViewGroup) v.getParent();
        // The row is found from the clicked view's parent. Its position counts the placeholder as
        // 0, matching the indexes of ascents.
        final int position = ascentList.getPositionForView(vg);
        Log.i("# Got Share Click ", Integer.toString(position));
        if (position < ascents.size()) {
            MaterialDialog.Builder shareDialogBuilder = new MaterialDialog.Builder(context);
            shareDialogBuilder.title(R.string.share);
            shareDialogBuilder.content(R.string.share_ascent);
            shareDialogBuilder.positiveText(R.string.SHARE);
            shareDialogBuilder.neutralText(R.string.SENDTOFRIEND);
            shareDialogBuilder.negativeText(R.string.cancel);
            shareDialogBuilder.onPositive(new ShareAscentClickListener(this, position));
            shareDialogBuilder.onNeutral(new ShareAscentToChatListener(this, position));
            shareDialogBuilder.show();
        }
    }

    /**
     * Opens ACChats in share mode with the ascent style ordinal, the route and the date as extras.
     */
    final void shareAscentToChat(AscentType resultAscentType, Route route,
                                 Bitmap shareBitMap, long dat, String resultHash) {

        final Intent attachResultString = new Intent(context, ACChats.class);
        attachResultString.putExtra("share_ascent", 1);
        attachResultString.putExtra("ascent", resultAscentType.ordinal());
        attachResultString.putExtra("route", route);
        attachResultString.putExtra("date", dat);
        if (shareBitMap != null) {
            // The bitmap travels as a path to a saved JPEG, not as an extra itself.
            // ShareAscentToChatListener passes null, so from this screen no file is written.
            String path = ImageFiles.saveBitmapJpeg(context, shareBitMap, "temppics",
                    "screenshot.jpg");
            attachResultString.putExtra("bitmap", path);
        }
        startActivity(attachResultString);
    }

    /**
     * Builds a news report row for the ascent and stores it through insertPicture. The row carries
     * the ascent date and hash, the route's four hashes, the style, and the space-joined climber
     * ids.
     */
    final void saveSharedAscent(AscentType resultAscentType, Route route,
                                Bitmap shareBitMap, long dat, String resultHash) {
        long date;
        String result;
        String user;

        // The report id hashes the current time, so each share gets a fresh id. The ascent's own
        // hash is stored separately in res8text.
        Calendar cal = Calendar.getInstance();
        date = cal.getTimeInMillis();
        String resultHashId = "";
        Sha1Hasher sha1Hasher;
        try {
            sha1Hasher = new Sha1Hasher();
            String sb = sha1Hasher.hash(Long.toString(date));
            resultHashId = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        ContentValues cv = new ContentValues();
        cv.put("res1text", resultHashId);
        cv.put("date", dat);
        // The report text is composed from the own nickname, the route, the style and the ascent
        // date.
        result = RouteUtils.buildAscentText(context, RouteUtils.ownNickname, route, resultAscentType, dat);
        cv.put("reporttext", result);
        cv.put("dirty", 0);
        cv.put("climberid", RouteUtils.sessionToken);
        cv.put("res4text", route.regionHash);
        cv.put("res5text", route.spotHash);
        cv.put("res6text", route.sectorHash);
        cv.put("res7text", route.hash);
        cv.put("res8text", resultHash);
        cv.put("res5int", resultAscentType.ordinal());
        cv.put("res4int", EntityType.ASCENT.ordinal() + 1);
        cv.put("res1int", EntityType.NEWS.ordinal());
        cv.put("res3int", 1);
        // loadClimbers fills RouteUtils.climberIds. The ids are joined with single spaces and the
        // trailing space is cut, so ids x and y give "x y". With no ids, substring(0, -1) and
        // get(0) would throw, so at least one id is expected.
        RouteUtils.loadClimbers(context, true);
        user = "";
        Iterator iterator = RouteUtils.climberIds.iterator();
        while (iterator.hasNext()) {
            user += (String) iterator.next() + " ";
        }
        cv.put("res3text", user.substring(0, user.length() - 1));
        cv.put("res2text", (String) RouteUtils.climberIds.get(0));
        insertPicture(cv, shareBitMap);
    }

    /**
     * Binds one list row. The placeholder becomes a transparent spacer as tall as the screen minus
     * the action bar, leaving the header behind it visible. A real ascent shows its route name,
     * location, date, a grade badge in the grade's colour and a style label.
     */
    static View bindAscentView(Context context, AscentRecord object, View convertView, boolean isOwnProfile) {

        if (object.isPlaceholder) {
            // The leading placeholder row fills the screen below the action bar
            int[] textSizeAttr = new int[]{android.R.attr.actionBarSize, R.attr.actionBarSize};

            TypedValue tv = new TypedValue();
            TypedArray a = context.obtainStyledAttributes(tv.data, textSizeAttr);

            // Only the app's actionBarSize at index 1 is used; -1 comes back if it is unset. For
            // example, a 1920 px screen with a 168 px bar gives a spacer of 1752 px.
            int defaultActionBarSize = (int) a.getDimension(0, -1);
            int actionBarSize = (int) a.getDimension(1, -1);
            a.recycle();
            ViewGroup.LayoutParams lp = convertView.getLayoutParams();

            if (lp == null) {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.getScreenHeight(context) - actionBarSize);
            } else {
                lp.height = ScreenUtils.getScreenHeight(context) - actionBarSize;
            }

            convertView.setLayoutParams(lp);
            convertView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            convertView.findViewById(R.id.user_details_background).setVisibility(View.GONE);
            return convertView;
        } else {
            // Row views are recycled between the placeholder and real rows, so both branches reset
            // the height, the background and the visibility of the background view.
            ViewGroup.LayoutParams lp = convertView.getLayoutParams();
            if (lp == null) {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            } else {
                lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }

            convertView.setLayoutParams(lp);
            convertView.setBackgroundColor(context.getResources().getColor(R.color.dark_grey_color));
            convertView.findViewById(R.id.user_details_background).setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.user_details_name)).setText(object.res3Text);
            ((TextView) convertView.findViewById(R.id.user_details_name)).setMaxLines(1);
            ((TextView) convertView.findViewById(R.id.user_details_location)).setText(object.res4Text);
            ((TextView) convertView.findViewById(R.id.user_details_date)).setText(object.formattedDate);
            // Share is shown only on one's own profile, and not for "stray" ascents added through
            // the add dialog.
            if (!isOwnProfile || object.sectorHash.equals("stray")) {
                convertView.findViewById(R.id.user_details_share).setVisibility(View.INVISIBLE);
            } else {
                convertView.findViewById(R.id.user_details_share).setVisibility(View.VISIBLE);
            }


            if (object.kind == EntityType.ASCENT) {
                // The badge colour comes from the primary grade system for res3Int, the same
                // column where the add dialog stores the lower grade.
                int color = context.getResources().getColor(new ColorHelper(context).primarySystem.getGradeColor(object.res3Int));
                convertView.findViewById(R.id.user_details_ascent_background).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.user_details_ascent_background).setBackgroundColor(color);

                ((TextView) convertView.findViewById(R.id.user_details_ascent_grade))
                        .setText(object.formatGrade(context));

                int gradeLabelColorId = R.color.white_color;
                // The grade and style labels turn black only on the route_2grade and route_4grade
                // colours; on every other colour they stay white.
                if (color == context.getResources().getColor(R.color.route_2grade) || color == context.getResources().getColor(R.color.route_4grade)) {
                    gradeLabelColorId = R.color.black_color;
                }

                ((TextView) convertView.findViewById(R.id.user_details_ascent_grade)).setTextColor(context.getResources().getColor(gradeLabelColorId));
                ((TextView) convertView.findViewById(R.id.user_details_ascent_type)).setTextColor(context.getResources().getColor(gradeLabelColorId));
                // The label falls back to REDPOINT for any scale other than ONSIGHT, TOPROPE or
                // FLASH.
                switch (object.gradeScale) {
                    case ONSIGHT:
                        ((TextView) convertView.findViewById(R.id.user_details_ascent_type))
                                .setText(R.string.ONSIGHT);
                        break;
                    default:
                        ((TextView) convertView.findViewById(R.id.user_details_ascent_type))
                                .setText(R.string.REDPOINT);
                        break;
                    case TOPROPE:
                        ((TextView) convertView.findViewById(R.id.user_details_ascent_type))
                                .setText(R.string.TOPROPE);
                        break;
                    case FLASH:
                        ((TextView) convertView.findViewById(R.id.user_details_ascent_type))
                                .setText(R.string.FLASH);
                        break;
                }
            }
        }
        return convertView;
    }

    /**
     * Reuses the row view it is given and inflates user_details_list_layout only when there is
     * none. Binding then goes through bindAscentView with the activity's isOwnProfile.
     */
    class AscentAdapter extends ArrayAdapter {
        Context context;

        public AscentAdapter(Context updatesContext, ArrayList objects) {
            super(updatesContext, 0, objects);
            context = updatesContext;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AscentRecord object = (AscentRecord) getItem(position);
            View grv = convertView;
            if (null == grv) {
                grv = LayoutInflater.from(getContext())
                        .inflate(R.layout.user_details_list_layout, parent, false);
            }

            return bindAscentView(context, object, grv, isOwnProfile);
        }
    }

    /**
     * Starts a network refresh. It registers a fresh one-shot receiver for the GET_COMMENTS
     * broadcast, then asks SyncRequests to upload votes and request this user's ascents. The
     * receiver later stops the spinner and rebuilds the list.
     */
    void refreshAscents(boolean showUserSwipe) {
        if (listEmpty) {
            // Posted so the spinner is set after the layout is ready; the spinner is shown only
            // while the list holds just the placeholder.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        IntentFilter grIntentFilter = new IntentFilter("com.postas.android.melnetia.GET_COMMENTS");
        grIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // A previous receiver still waiting is dropped first, so repeated pulls do not leave
        // several receivers rebuilding the list.
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
        refreshReceiver = new RefreshAscentsReceiver();
        // From API 33 on, a receiver registered at runtime must state whether it is exported, so
        // the flag is passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(refreshReceiver, grIntentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(refreshReceiver, grIntentFilter);
        }
        SyncRequests sync = new SyncRequests(context, RouteUtils.baseUrl, 0);
        sync.uploadRouteVotes();
        sync.requestClientAscents(userId);
    }

    /**
     * Sets up the up button and fills the title and the big photo from ClimberInfo for userId.
     * bigAvatar must already be found before this runs.
     */
    void loadUserProfile(){

        ActionBar actionBar;
        actionBar  = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // UserStatsGraph requires a non-null title.
        ClimberInfo climber = new ClimberInfo(this, userId);
        userName = climber.nick != null ? climber.nick : "";
        actionBar.setTitle(userName);
        bigAvatar.setImageBitmap(climber.getAvatarBitmap(this));
    }

    /**
     * The order matters. Views are found before loadUserProfile and the stats refresh use them,
     * and queryAscents sets listEmpty before the final onRefresh reads it through refreshAscents.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context = this;
        SharedPreferences sharedPref = getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        RouteUtils.sessionToken = sharedPref.getString("account", "");
        userId = getIntent().getStringExtra("userid");
        // The session token is read from preferences into RouteUtils first, so the comparison and
        // any later writes use the current account.
        isOwnProfile = RouteUtils.sessionToken.equals(userId);
        screenWidth = ScreenUtils.getScreenWidth(this);
        // The photo is square; the stats block sits right below it.
        headerHeight = screenWidth;
        bigAvatar = (ImageView) findViewById(R.id.user_details_photo);
        ascentStats = (UserAscentStats) findViewById(R.id.user_details_stats);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        ascentList = (ACListView) findViewById(R.id.ascents_list);
        // Added before the adapter is set, so the first layout with rows already positions the
        // header.
        ascentList.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        loadUserProfile();
        ascentStats.setUser(userId);
        ascentStats.refresh();
        ascents = queryAscents(userId, SortOrder.DATE, filterClause);
        ascentAdapter = createAdapter(this, ascents);
        ascentList.setAdapter(ascentAdapter);

        // Ascents without a guide route can be added only on one's own profile, and a chat is
        // started only with someone else.
        findViewById(isOwnProfile ? R.id.start_chat : R.id.add_ascent).setVisibility(View.GONE);
        findViewById(R.id.add_ascent).setOnClickListener(v -> showAddAscentDialog(context));
        findViewById(R.id.start_chat).setOnClickListener(v -> {
            Intent chat = new Intent(context, ACChats.class);
            chat.putExtra("climber_id", userId);
            startActivity(chat);
        });

        // Registered for the lifetime of the activity and removed in onDestroy. It catches the
        // broadcast sent after an ascent is saved.
        IntentFilter addFilter = new IntentFilter("com.postas.android.melnetia.ADD_ASCENT");
        addAscentReceiver = new AddAscentReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(addAscentReceiver, addFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(addAscentReceiver, addFilter);
        }
        onRefresh();
    }

    /**
     * Unregisters the add receiver and any refresh receiver still waiting, so neither can touch
     * the views after destruction.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(addAscentReceiver);
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offline, the spinner stops at once and a snackbar reports the missing connection; online,
     * the refresh runs without the user-swipe flag.
     */
    @Override
    public void onRefresh() {
        if (new NetworkChecker(context).isConnected()) {
            refreshAscents(false);
        } else {
            swipeRefreshLayout.setRefreshing(false);
            Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.no_internet), Snackbar.LENGTH_LONG).show();
        }
    }

    AscentAdapter createAdapter(Context context, ArrayList list) {
        return new AscentAdapter(context, list);
    }

    /**
     * The climber's ascents, newest first, after the transparent placeholder row that leaves the
     * header visible. The sort order is not used.
     */
    ArrayList queryAscents(String userId, SortOrder order, String filter) {
        // The placeholder goes first so the header stays visible above the ascents, which follow
        // newest first.
        ArrayList<AscentRecord> result = new ArrayList<AscentRecord>();
        result.add(new AscentRecord());
        // With an empty filter and group clause, the selection is "climberid = ? AND dirty != 2"
        // bound to userId, so rows marked dirty 2 are left out.
        Cursor c = getContentResolver().query(ACContentProvider.ONSIGHTS_URI, null,
                "climberid = ? AND dirty != 2" + filter + getGroupByClause(), new String[]{userId}, "date DESC");
        while (c.moveToNext()) {
            result.add(new AscentRecord(this, EntityType.ASCENT, c));
        }
        c.close();
        listEmpty = result.size() == 1;
        return result;
    }

    /**
     * Appended to the ascent selection; rows are not grouped, so the list counts what the stats
     * count.
     */
    String getGroupByClause() {
        return "";
    }

    /**
     * Rebuilds the list in place (the adapter holds the ascents list) and recounts the stats.
     */
    class AddAscentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            ascentAdapter.clear();
            ascentAdapter.addAll(queryAscents(userId, SortOrder.DATE, filterClause));
            ascentStats.refresh();
        }
    }

    /**
     * Registered for one sync by refreshAscents.
     */
    class RefreshAscentsReceiver extends AddAscentReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            // Unregisters itself first, so it handles only one broadcast.
            unregisterReceiver(this);
            // The field is cleared only if no newer refresh has replaced it, so a newer receiver
            // stays registered and tracked.
            if (refreshReceiver == this) {
                refreshReceiver = null;
            }
            swipeRefreshLayout.setRefreshing(false);
            super.onReceive(c, i);
        }
    }

    /**
     * SHARE: posts the ascent as a news report. The route is rebuilt from the ascent row; no
     * picture is sent.
     */
    static class ShareAscentClickListener implements MaterialDialog.SingleButtonCallback {
        /**
         * The activity and the row position to share. position indexes ascents, placeholder
         * included, as checked in shareButtonClick.
         */
        final ACUserProfile activity;
        final int position;

        ShareAscentClickListener(ACUserProfile activity, int position) {
            this.activity = activity;
            this.position = position;
        }

        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            // Rebuilds a Route from the ascent row so that both share paths get the same fields;
            // only share differs between the two listeners.
            AscentRecord ascent = (AscentRecord) activity.ascents.get(position);
            Route route = new Route();
            route.regionHash = ascent.regionHash;
            route.spotHash = ascent.spotHash;
            route.sectorHash = ascent.sectorHash;
            route.hash = ascent.routeHash;
            route.name = ascent.res3Text;
            route.grade = ascent.res3Int;
            route.secondaryGrade = ascent.res4Int;
            // routeType comes from the ascent's numericResult.
            route.routeType = ascent.numericResult;
            share(ascent, route);
        }

        void share(AscentRecord ascent, Route route) {
            // Saves the report with the ascent's date and res1Text hash and no bitmap, then starts
            // a vote sync only when connected.
            activity.saveSharedAscent(ascent.gradeScale, route, null, ascent.date, ascent.res1Text);
            if (new NetworkChecker(activity).isConnected()) {
                new SyncRequests(activity, RouteUtils.baseUrl, 0).syncRouteVotes();
            }
        }
    }

    /**
     * SENDTOFRIEND: opens ACChats with the ascent.
     */
    static class ShareAscentToChatListener extends ShareAscentClickListener {
        ShareAscentToChatListener(ACUserProfile activity, int position) {
            super(activity, position);
        }

        @Override
        void share(AscentRecord ascent, Route route) {
            activity.shareAscentToChat(ascent.gradeScale, route, null, ascent.date, ascent.res1Text);
        }
    }

    /**
     * Stores the news report; the profile sends no picture, so the bitmap is null here.
     */
    void insertPicture(ContentValues report, Bitmap picture) {
        getContentResolver().insert(ACContentProvider.REPORTS_URI, report);
    }
}
