/*
 * Shows one climber's ascents for a single grade, and optionally a single calendar year, in a
 * sortable list. onCreate reads the filter from the launching intent and builds a where clause
 * that every later reload reuses. The options menu reruns the same query with another sort order.
 * Tapping an ascent whose route exists in the local routes table opens that route's sector view
 * from a background thread; otherwise it opens the list of that route's ascents.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public final class ACAscentsSublist extends BaseActivity {
    private int grade;
    private String userId = "";
    private int selectedYear;
    private String whereClause = "";
    private String[] whereArgs;
    private ArrayList<AscentRecord> ascents;
    private ACUserProfile.AscentAdapter adapter;

    private ACListView ascentsList;

    /**
     * AscentAdapter is an inner class of ACUserProfile, so a throwaway ACUserProfile instance is
     * created only to act as its enclosing instance.
     */
    private ACUserProfile.AscentAdapter createAdapter(Context activity, ArrayList data) {
        return new ACUserProfile().new AscentAdapter(activity, data);
    }

    /**
     * Runs the stored whereClause and whereArgs against the onsights table, so onCreate must set
     * both first. A null cursor gives an empty list, and rows whose record is not valid are
     * dropped.
     */
    private ArrayList<AscentRecord> queryAscents(String sort) {
        ArrayList<AscentRecord> all = new ArrayList<>();

        Cursor crs = getContentResolver().query(ACContentProvider.ONSIGHTS_URI, null, whereClause, whereArgs, sort);
        if (crs != null) {
            while (crs.moveToNext()) {
                AscentRecord rec = new AscentRecord(this, EntityType.ASCENT, crs);
                if (rec.isValid)
                    all.add(rec);
            }
            crs.close();
        }

        return all;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ascents_sublist);

        userId = getIntent().getStringExtra("userid");
        grade = getIntent().getIntExtra("grade", 0);
        selectedYear = getIntent().getIntExtra("selected_year", 0);

        String title = getIntent().getStringExtra("title");
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.setTitle(title);

        // Month 0 is January, so the range runs from January 1 of the selected year up to, but not
        // including, January 1 of the next year, in the device's time zone. For year Y, dates in
        // [Y-01-01, (Y+1)-01-01) match.
        GregorianCalendar calendar = new GregorianCalendar(selectedYear, 0, 1);
        long startTime = calendar.getTimeInMillis();

        calendar = new GregorianCalendar(selectedYear + 1, 0, 1);
        long endTime = calendar.getTimeInMillis();

        // The climber id is bound as an argument, while the int grade is written straight into the
        // clause. Grade 0 also takes the negative grades, which UserStatsGraph counts there.
        whereClause = "climberid = ? AND res3int " + (grade > 0 ? "= " + grade : "<= 0");
        whereArgs = new String[] {String.valueOf(userId)};
        // Only a negative year such as -1 drops the date filter. A missing extra defaults to 0,
        // which still filters to year 0.
        if (selectedYear > -1)
            whereClause += " AND date >= " + startTime + " AND date < " + endTime;

        ascentsList = findViewById(R.id.ascents_list);

        ascents = queryAscents("date DESC");
        adapter = createAdapter(this, ascents);

        ascentsList.setAdapter(adapter);

        // Holds the activity for use inside the lambdas, where this would not name the activity.
        ACAscentsSublist activity = this;
        ascentsList.setOnItemClickListener((parent, view, position, id) -> {
            if (((AscentRecord)ascents.get(position)).kind == EntityType.ASCENT) {
                Cursor pluckCursor = getContentResolver().query(ACContentProvider.ROUTES_URI, null,
                        "regionhash = ? AND spothash = ? AND sectorhash = ? AND hash = ?",
                        new String[] {String.valueOf(ascents.get(position).regionHash),
                                String.valueOf(ascents.get(position).spotHash),
                                String.valueOf(ascents.get(position).sectorHash),
                                String.valueOf(ascents.get(position).routeHash)}, null);

                // Route is known locally: open its sector view, otherwise list the route's ascents
                if (pluckCursor.moveToFirst()) {
                    ContentResolver resolver = getContentResolver();
                    ACAscentsSublist ascentActivity = activity;
                    AscentRecord selected = ascents.get(position);
                    (new Thread(() -> {
                        Cursor sectorCursor = resolver.query(ACContentProvider.SECTORS_URI, null,
                                "hash = ? AND spothash = ?",
                                new String[] {String.valueOf(selected.sectorHash),
                                        String.valueOf(selected.spotHash)}, null);

                        Cursor spotCursor = resolver.query(ACContentProvider.SPOTS_URI, null,
                                "hash = ? AND regionhash = ?",
                                new String[] {String.valueOf(selected.spotHash),
                                        String.valueOf(selected.regionHash)}, null);

                        Cursor regionCursor = resolver.query(ACContentProvider.REGIONS_URI, null,
                                "hash = ?", new String[] {String.valueOf(selected.regionHash)}, null);

                        sectorCursor.moveToFirst();
                        spotCursor.moveToFirst();
                        regionCursor.moveToFirst();

                        String imageHash = pluckCursor.getString(pluckCursor.getColumnIndexOrThrow("imghash"));

                        // The order is fixed. Index 0 is the sector, 2 the route, 3 the spot, 4
                        // the region and 5 the route's image hash, which is read from the matched
                        // routes row. findRouteCorner below takes them by index in the order
                        // route, image, sector, spot, region.
                        String[] sectorHints = new String[] {selected.sectorHash,
                                "", selected.routeHash, selected.spotHash,
                                selected.regionHash, imageHash
                        };

                        MapController.startSectorActivity(ascentActivity, sectorHints, sectorCursor, regionCursor, spotCursor,
                                InfoRegion.findRouteCorner(ascentActivity.getContentResolver(), sectorHints[2], sectorHints[5],
                                        sectorHints[0], sectorHints[3], sectorHints[4]), -1, -1);

                        sectorCursor.close();
                        spotCursor.close();
                        regionCursor.close();
                        pluckCursor.close();
                    })).start();
                } else {
                    pluckCursor.close();
                    // The route has no local row, so ACSeeAscents is opened instead and keyed by
                    // the four hashes. forentity is passed as the ROUTE ordinal, and the route
                    // name comes from the ascent's res3Text.
                    Intent intent = new Intent(activity, ACSeeAscents.class);
                    intent.putExtra("spothash", ascents.get(position).spotHash);
                    intent.putExtra("sectorhash", ascents.get(position).sectorHash);
                    intent.putExtra("regionhash", ascents.get(position).regionHash);
                    intent.putExtra("routehash", ascents.get(position).routeHash);
                    intent.putExtra("routename", ascents.get(position).res3Text);
                    intent.putExtra("routeintname", "");
                    intent.putExtra("forentity", EntityType.ROUTE.ordinal());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ascent_sublist_options_menu, menu);
        // Returning true makes the inflated sort menu appear.
        return true;
    }

    /**
     * Refills the existing list in place rather than assigning a new one, because the click
     * listener reads ascents by position. The adapter is then told to redraw. Before onCreate has
     * set the list and adapter, this does nothing.
     */
    private void reloadAscents(String sort) {
        if (ascents != null)
            ascents.clear();

        if (ascents != null)
            ascents.addAll(queryAscents(sort));

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Each sort item reruns the query with the same filter and only a different ORDER BY.
            // Name and spot sort ascending on their text columns, type sorts on res1int, and date
            // sorts newest first, which matches the initial order.
            case R.id.sublist_sort_name:
                reloadAscents("res3text");
                return true;
            case R.id.sublist_sort_date:
                reloadAscents("date DESC");
                return true;
            case R.id.sublist_sort_type:
                reloadAscents("res1int");
                return true;
            case R.id.sublist_sort_spot:
                reloadAscents("res4text");
                return true;
            // The action-bar up button acts as back.
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
