/*
 * Shows a ranked list of routes for one region, optionally narrowed to a spot and a sector,
 * filtered and ordered by values kept in one shared-preferences file. onCreate reads the location
 * hashes from the intent, builds a selection with buildFilterClause and fills RouteAdapter through
 * queryRoutes. The options menu opens showSortDialog, whose buttons, the grade slider and
 * onSortClicked all rewrite that preferences file; the dialog buttons then call reloadRoutes so
 * the list is rebuilt from the new settings. Tapping a row either returns the route to the caller
 * or opens its sector screen, and countRoutes gives other callers the row count for the same
 * filter.
 */
package com.melnetia.melnetia;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.slider.RangeSlider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ACRecs extends BaseActivity {

    /**
     * Location hashes from the launching intent; buildRegionFilter requires spotHash and
     * sectorHash to be non-null, since it calls isEmpty on them.
     */
    String sectorHash;
    String spotHash;
    String regionHash;

    RouteAdapter adapter;

    /**
     * Rebuilds the list in place: each row is inserted at the current end, so the order from
     * queryRoutes is kept. ArrayAdapter keeps the list it was constructed with as its store, so
     * the list captured by the click listener in onCreate sees these same rows.
     */
    private void reloadRoutes(String filterClause) {
        ArrayList<ClimbSummary> routes = queryRoutes(filterClause);
        adapter.clear();
        for (ClimbSummary item : routes) {
            adapter.insert(item, adapter.getCount());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Saves the slider's two thumbs as popgmin/popgmax as soon as they move, before OK is pressed.
     * Example: thumbs at 5.0 and 12.0 store 5 and 12, and the labels show the grades for 5 and 11.
     */
    public static void onGradeRangeChanged(ACRecs activity, SharedPreferences.Editor editor, TextView minLabel, TextView maxLabel, RangeSlider rangeSlider, float val, boolean fromUser) {
        List<Float> seekVals = rangeSlider.getValues();
        int min = Math.round(seekVals.get(0));
        int max = Math.round(seekVals.get(1));
        editor.putInt("popgmin", min);
        editor.putInt("popgmax", max);
        editor.apply();
        minLabel.setText(new GradeLabels(activity.activity, 0).getLabel(min));
        // the upper bound is exclusive in the filter, so the label shows the last included grade
        maxLabel.setText(new GradeLabels(activity.activity, 0).getLabel(max - 1));
        maxLabel.invalidate();
        minLabel.invalidate();
    }

    /**
     * The region hash is always required; spot and sector are added only when non-empty, so an
     * empty sector hash matches every sector of the spot. Each value goes through sqlEscapeString,
     * which wraps it in quotes and escapes embedded quotes.
     */
    private static String buildRegionFilter(String regionHash, String spotHash, String sectorHash) {
        String regionClause = "regionhash" + " = " + DatabaseUtils.sqlEscapeString(regionHash);
        if (!spotHash.isEmpty()) {
            regionClause += " AND " + "spothash" +  " = " + DatabaseUtils.sqlEscapeString(spotHash);
        }
        if (!sectorHash.isEmpty()) {
            regionClause += " AND " + "sectorhash" +  " = " + DatabaseUtils.sqlEscapeString(sectorHash);
        }
        return regionClause;
    }

    /**
     * The stored poporder string is passed straight through as the SQL sort order, "res1real DESC"
     * by default. The cursor is iterated without a null check, so the provider must return one.
     */
    private ArrayList<ClimbSummary> queryRoutes(String filterClause) {
        SharedPreferences prefs = activity.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        String sortOrder = prefs.getString("poporder", "res1real DESC");
        ArrayList<ClimbSummary> entries = new  ArrayList<ClimbSummary>();
        Cursor data = getContentResolver().query(ACContentProvider.PROJECTS_URI, null, filterClause, null, sortOrder);
        while(data.moveToNext()) {
            entries.add(new ClimbSummary(data));
        }
        data.close();
        return entries;
    }


    /**
     * Uses the same selection as the list, so the count matches what this screen would show; a
     * null cursor gives 0.
     */
    public static int countRoutes(Context context, String regionHash, String spotHash, String sectorHash) {
        Cursor result = context.getContentResolver().query(ACContentProvider.PROJECTS_URI, null, buildFilterClause(context, regionHash, spotHash, sectorHash), null, null);
        int count = 0;
        if (result != null) {
            count = result.getCount();
            result.close();
        }
        return count;
    }

    /**
     * Builds the full selection from the stored settings. Each type key holds its type value when
     * enabled and 0 when disabled, and only values above 0 enter the IN list: defaults give "dirty
     * IN (3,4,5,6)", and with only sport and trad enabled the loop builds "(3,6," and the trailing
     * comma is stripped to "(3,6)". If every type is 0 the list is "()".
     */
    private static String buildFilterClause(Context context, String regionHash, String spotHash, String sectorHash) {
        SharedPreferences prefs = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        int[] configs  = new int[]{3, 4, 5, 6};
        configs[0] = prefs.getInt("popsport", 3);
        configs[1] = prefs.getInt("popboulder", 4);
        configs[2] = prefs.getInt("popmult", 5);
        configs[3] = prefs.getInt("poptrad", 6);
        String dirtyString = "(";
        for (int i = 0; i < 4; i++) {
            if (configs[i] > 0) {
                dirtyString += configs[i] + ",";
            }
        }
        dirtyString = (dirtyString.endsWith(",") ? dirtyString.substring(0, dirtyString.length()-1) : dirtyString) + ")";
        // popgmax is exclusive: defaults 3 and 31 give "res1int IN (3,4,...,30)", and when min >=
        // max the list is "()".
        int minGradeInt = prefs.getInt("popgmin", 3);
        int maxGradeInt = prefs.getInt("popgmax", 31);
        String gradeString = "(";
        for (int i = minGradeInt; i < maxGradeInt; i++) {
            gradeString += i + ",";
        }
        gradeString = (gradeString.endsWith(",") ? gradeString.substring(0, gradeString.length()-1) : gradeString) + ")";
        String filterClause = buildRegionFilter(regionHash, spotHash, sectorHash) + " AND " + "dirty IN " + dirtyString + " AND " + "res1int IN " + gradeString;

        // When the hideself____ flag is set, only rows with climbernick equal to '0' are kept.
        if(prefs.getBoolean("hideself____", false)) {
            filterClause += " AND " + "climbernick" + " = '" + "0" + "'";
        }
        return filterClause;
    }

    private void showSortDialog() {
        SharedPreferences prefs = activity.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The negative button is labelled reset: it restores every default, including the sort
        // order, and commits before reloading.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(new ContextThemeWrapper(this, R.style.MaterialDialogTheme));
        builder.title(R.string.recs_sort);
        builder.positiveText(R.string.ok);
        builder.negativeText(R.string.reset);
        builder.customView(R.layout.recs_filters_dialog, true);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                editor.putInt("popsport", 3);
                editor.putInt("popboulder", 4);
                editor.putInt("popmult", 5);
                editor.putInt("poptrad", 6);
                editor.putBoolean("hideself____", false);
                editor.putInt("popgmin", 3);
                editor.putInt("popgmax", 31);
                editor.putString("poporder", "res1real DESC");
                editor.commit();
                reloadRoutes(buildFilterClause(activity, regionHash, spotHash, sectorHash));
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                View v = dialog.getCustomView();

                SharedPreferences prefs = activity.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("popsport", 0);
                editor.putInt("popboulder", 0);
                editor.putInt("popmult", 0);
                editor.putInt("poptrad", 0);
                if (((CheckBox)v.findViewById(R.id.filter_sport)).isChecked()) editor.putInt("popsport", 3);
                if (((CheckBox)v.findViewById(R.id.filter_boulder)).isChecked()) editor.putInt("popboulder", 4);
                if (((CheckBox)v.findViewById(R.id.filter_multipitch)).isChecked()) editor.putInt("popmult", 5);
                if (((CheckBox)v.findViewById(R.id.filter_trad)).isChecked()) editor.putInt("poptrad", 6);
                if (((CheckBox)v.findViewById(R.id.filter_hide_self_ascents)).isChecked()) editor.putBoolean("hideself____", true);
                else editor.putBoolean("hideself____", false);
                editor.commit();
                reloadRoutes(buildFilterClause(activity, regionHash, spotHash, sectorHash));
            }
        });


        // The dialog is shown first and its controls are then set from the stored values.
        MaterialDialog dialog = builder.show();

        // Any stored order other than the stars default counts as the ascents order.
        int curOrderId = 0;//1 for ascents, 0 for stars
        if (!Objects.equals(prefs.getString("poporder", "res1real DESC"), "res1real DESC"))
            curOrderId = 1;

        ((RadioButton)dialog.findViewById(R.id.sort_by_stars)).setChecked(curOrderId==0);
        ((RadioButton)dialog.findViewById(R.id.sort_by_ascents)).setChecked(curOrderId==1);

        ((CheckBox)dialog.findViewById(R.id.filter_sport)).setChecked(prefs.getInt("popsport", 3) == 3);
        ((CheckBox)dialog.findViewById(R.id.filter_boulder)).setChecked(prefs.getInt("popboulder", 4) == 4);
        ((CheckBox)dialog.findViewById(R.id.filter_multipitch)).setChecked(prefs.getInt("popmult", 5)== 5);
        ((CheckBox)dialog.findViewById(R.id.filter_trad)).setChecked(prefs.getInt("poptrad", 6) == 6);
        ((CheckBox)dialog.findViewById(R.id.filter_hide_self_ascents)).setChecked(prefs.getBoolean("hideself____", false));


        TextView gradeFromTv = (TextView)dialog.findViewById(R.id.filter_min_grade_text);
        TextView gradeToTv = (TextView)dialog.findViewById(R.id.filter_max_grade_text);

        int max = 0;
        int min = 0;
        // The max label shows max-1 because popgmax is the exclusive end of the grade list; 31
        // labels grade 30.
        min = prefs.getInt("popgmin", 3);
        max = prefs.getInt("popgmax", 31);

        gradeFromTv.setText(new GradeLabels(this.activity, 0).getLabel(min));
        gradeToTv.setText(new GradeLabels(this.activity, 0).getLabel(max-1));

        RangeSlider gradeRange = (RangeSlider) dialog.findViewById(R.id.grade_range_seekbar);
        List<Float> values = new ArrayList<>();
        values.add((float)prefs.getInt("popgmin", 3));
        values.add((float)prefs.getInt("popgmax", 31));
        gradeRange.setValues(values);

        // The listener is attached after setValues, so loading the stored range does not write it
        // back.
        gradeRange.addOnChangeListener((slider, value, fromUser) ->
                onGradeRangeChanged(this, editor, gradeFromTv, gradeToTv, slider, value, fromUser));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.enter, R.anim.exit);
        setContentView(R.layout.activity_recs_list);
        // The inherited activity field must be set before any call below, since the query and
        // filter helpers read preferences through it.
        activity = this;

        final Intent intent = getIntent();
        sectorHash = intent.getStringExtra("sectorhash");
        spotHash = intent.getStringExtra("spothash");
        regionHash = intent.getStringExtra("regionhash");
        String name = intent.getStringExtra("name");

        setTitle(activity.getResources().getString(R.string.popular) + name);


        ListView routesListView = (ListView) findViewById(R.id.recs_route_list);
        ArrayList<ClimbSummary> entries = queryRoutes(buildFilterClause(activity, regionHash, spotHash, sectorHash));
        adapter = new RouteAdapter(activity, entries);
        routesListView.setAdapter(adapter);
        routesListView.setOnItemClickListener(
                (parent, v, position, id) -> {
                    // Order expected by MapController.startSectorActivity: sector, an empty slot,
                    // route, spot, region.
                    String[] climbInfo  = {
                            entries.get(position).sectorHash,
                            null,
                            entries.get(position).routeHash,
                            entries.get(position).spotHash,
                            entries.get(position).regionHash
                    };
                    ContentResolver resolver = getContentResolver();
                    // Looks up the entry's climberName in the images table; its corner value minus
                    // one becomes the page, e.g. corner 3 gives page 2, and 0 is used when no row
                    // matches.
                    Cursor c = resolver.query(ACContentProvider.IMAGES_URI, null, "hash" + " = ?", new String[]{entries.get(position).climberName}, null);
                    int col = 0;
                    if (c.moveToFirst()) {
                        col = c.getInt(c.getColumnIndexOrThrow("corner")) - 1;
                    }
                    c.close();
                    // When a sector was given, the screen was opened for that sector, so the route
                    // and page go back as the result instead of starting a new screen.
                    if (!sectorHash.isEmpty()) {
                        Intent newIntent = new Intent();
                        newIntent.putExtra("routehash", entries.get(position).routeHash);
                        newIntent.putExtra("page", col);
                        setResult(Activity.RESULT_OK, newIntent);
                        finish();
                    } else {
                        Cursor sectorCursor = resolver.query(ACContentProvider.SECTORS_URI, null, "hash" + " = ?" + " AND " + "spothash" + " = ?", new String[]{entries.get(position).sectorHash, entries.get(position).spotHash}, null);
                        Cursor spotCursor = resolver.query(ACContentProvider.SPOTS_URI, null, "hash" + " = ?" + " AND " + "regionhash" + " = ?", new String[]{entries.get(position).spotHash, entries.get(position).regionHash}, null);
                        Cursor regionCursor = resolver.query(ACContentProvider.REGIONS_URI, null, "hash" + " = ?", new String[]{entries.get(position).regionHash}, null);
                        // The sector screen opens only when all three location rows exist; the
                        // cursors are closed either way.
                        if (sectorCursor.moveToFirst() && regionCursor.moveToFirst() && spotCursor.moveToFirst()) {
                            MapController.startSectorActivity(activity, climbInfo, sectorCursor, regionCursor, spotCursor, col, -1, -1);
                        }
                        sectorCursor.close();
                        spotCursor.close();
                        regionCursor.close();
                    }
                });
        showFirstTimeDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.recs_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button behaves like back.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        if (id == R.id.recs_sort) {
            showSortDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Drawable star = activity.getResources().getDrawable(R.mipmap.star);
        star.setColorFilter(activity.getResources().getColor(R.color.white_color), PorterDuff.Mode.DST);
    }

    /**
     * Stores the order only for the button that became checked; it takes effect on the next
     * reloadRoutes, such as when OK or reset is pressed.
     */
    public void onSortClicked (View view) {
        SharedPreferences prefs = activity.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.sort_by_stars:
                if (checked) {
                    editor.putString("poporder", "res1real DESC");
                    editor.apply();
                }
                break;
            case R.id.sort_by_ascents:
                if (checked) {
                    editor.putString("poporder", "res2real DESC");
                    editor.apply();
                }
                break;
        }
    }

    /**
     * Raw ArrayAdapter over ClimbSummary items, so getView casts each item.
     */
    private class RouteAdapter extends ArrayAdapter {
        public  RouteAdapter(Context context, ArrayList<ClimbSummary> decks) {
            super(context, 0, decks);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get data item for this position
            ClimbSummary entry = (ClimbSummary) getItem(position);
            // Check if view is reused
            if (convertView == null) {
                // Row views are inflated only when no recycled view is supplied; every field below
                // is rewritten, since a reused view still holds the previous row's values.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.recs_list_layout, parent, false);
            }

             ((TextView) convertView.findViewById(R.id.rec_number)).setText(Integer.toString(position+1));
             ((TextView) convertView.findViewById(R.id.route_list_name)).setText(entry.primaryText);

            // INVISIBLE rather than GONE keeps the row layout the same whether or not the extra
            // name is shown.
            if (!(entry.climberId == null || entry.climberId.isEmpty())) {
                convertView.findViewById(R.id.route_list_intname).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.route_list_intname)).setText("(" + entry.climberId + ")");
            } else {
                convertView.findViewById(R.id.route_list_intname).setVisibility(View.INVISIBLE);
            }
            ((TextView) convertView.findViewById(R.id.route_list_locatioin)).setText(entry.secondaryText);
            ((ImageView) convertView.findViewById(R.id.route_list_type)).setImageDrawable(getResources().getDrawable(RouteUtils.menuIcons[entry.dirty-2]));

            // The second grade label is added after a slash only when secondaryCount is positive.
            // The icon index dirty-2 maps the filtered type values 3..6 to indexes 1..4.
            String gradeString = new GradeLabels(getApplicationContext(), entry.dirty).getLabel(entry.primaryCount);
            if (entry.secondaryCount > 0 ) gradeString +=   "/" + new GradeLabels(getApplicationContext(), entry.dirty).getLabel(entry.secondaryCount);
            ((TextView) convertView.findViewById(R.id.route_list_grade)).setText(gradeString);

            ((TextView) convertView.findViewById(R.id.route_list_rates)).setText(Integer.toString(entry.date));
            ((TextView) convertView.findViewById(R.id.route_list_ascents)).setText(Integer.toString(entry.secondaryReal));
            // One query per bound row: when a row matches this route for the current
            // RouteUtils.sessionToken, the row gets the prepredarkest background instead of
            // predarkest.
            ContentResolver dataResolver = getContentResolver();
            Cursor onsights = dataResolver.query(ACContentProvider.ONSIGHTS_URI, null,  "routehash" + " = ?" + " AND " + "climberid" + " = ?", new String[]{String.valueOf(entry.routeHash), String.valueOf(RouteUtils.sessionToken)}, null);
            if (onsights.moveToFirst()) {
                convertView.findViewById(R.id.route_list_background).setBackgroundColor(getResources().getColor(R.color.prepredarkest_grey_color));
            } else {
                convertView.findViewById(R.id.route_list_background).setBackgroundColor(getResources().getColor(R.color.predarkest_grey_color));
            }
            onsights.close();
             return convertView;
        }
    }

    /**
     * Shows the explanation overlay only once: the flag is committed as soon as it is shown, and
     * any touch on the dialog dismisses it.
     */
    void showFirstTimeDialog () {
        SharedPreferences prefs = activity.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.getBoolean("sortfirstdescription", false)) {
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar) {
                @Override
                public boolean onTouchEvent(MotionEvent event){
                    dismiss();
                    return true;
                }
            };
            dialog.setContentView(R.layout.first_time_sort_description_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.transparent)));
            dialog.setCancelable(true);
            dialog.show();
            editor.putBoolean("sortfirstdescription", true);
            editor.commit();
        }
    }
}
