/*
 * A compound view that draws a five-bar chart of one climber's ascents by grade band. The
 * constructor inflates the user_ascent_stats layout into itself, and setUser selects the climber.
 * refresh reads that climber's onsight rows and counts them per grade. It then sums those counts
 * into the five bands of ColorHelper's primary grade system and sizes each bar by top padding
 * relative to the fullest band. Call refresh after setUser and again whenever the data changes.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UserAscentStats extends LinearLayout {

    private String user;
    /**
     * Totals per band and counts per grade id; a grade id must lie in 0..39 to be counted.
     */
    int barTotals[] = new int[5];
    int gradeCounts[] = new int[40];
    int ascentCount = 0;

    private Context appContext;
    public void refresh() {

        //clear all bar totals
        gradeCounts = new int[40];
        // Both arrays are rebuilt on each call, so counts never carry over between refreshes.
        barTotals = new int[5];

        // Rows whose dirty value is 2 are left out of every count.
        Cursor c = appContext.getContentResolver().query(ACContentProvider.ONSIGHTS_URI,
                null,
                "climberid = " + DatabaseUtils.sqlEscapeString(String.valueOf(user)) + " AND dirty != 2",
                null,
                null);

        ascentCount = 0;

        while (c.moveToNext()) {
            int grade = c.getInt(c.getColumnIndex("res3int"));

            // A negative grade still adds to the overall total but to no bar.
            if (grade >= 0) {
                gradeCounts[grade]++;
            }

            ascentCount++;
        }

        c.close();

        //calculate bar heights

        for (int b = 0; b < 5; b++) {

            // Each band sums the counts of its grade ids, so a grade id listed in more than one
            // band is counted in each.
            int bucketGrades[] = new ColorHelper(appContext).primarySystem.getGradeIds(b);
            int bucketCount = 0;

            for (int x : bucketGrades) {
                bucketCount += gradeCounts[x];
            }

            barTotals[b] = bucketCount;
        }

        int maxBucket = 0;
        for (int b = 0; b < 5; b++) {
            if (maxBucket < barTotals[b]) maxBucket = barTotals[b];
        }

        ImageView routeBars[] = {
                (ImageView)findViewById(R.id.user_ascents_route_bar_1),
                (ImageView)findViewById(R.id.user_ascents_route_bar_2),
                (ImageView)findViewById(R.id.user_ascents_route_bar_3),
                (ImageView)findViewById(R.id.user_ascents_route_bar_4),
                (ImageView)findViewById(R.id.user_ascents_route_bar_5)
        };

        TextView quantities[] = {
                (TextView)findViewById(R.id.user_ascents_route_quantity_1),
                (TextView)findViewById(R.id.user_ascents_route_quantity_2),
                (TextView)findViewById(R.id.user_ascents_route_quantity_3),
                (TextView)findViewById(R.id.user_ascents_route_quantity_4),
                (TextView)findViewById(R.id.user_ascents_route_quantity_5)
        };

        TextView titles[] = {
                (TextView)findViewById(R.id.user_ascents_route_title_1),
                (TextView)findViewById(R.id.user_ascents_route_title_2),
                (TextView)findViewById(R.id.user_ascents_route_title_3),
                (TextView)findViewById(R.id.user_ascents_route_title_4),
                (TextView)findViewById(R.id.user_ascents_route_title_5)
        };

        // Two units below the bar dimension, truncated to a whole number.
        float barHeight = (int) appContext.getResources().getDimension(R.dimen.route_bar_height) - 2;
        int topPadding;

        //no ascents at all leaves every bar empty
        float unitHeight = maxBucket > 0 ? barHeight / maxBucket : 0;

        for (int b = 0; b < 5; b++) {

            // Top padding shrinks the bar. With barHeight 98 and a fullest band of 7, each ascent
            // is worth 14 units, so a band of 3 gets 98 - 42 = 56 padding and the fullest band
            // gets 0.
            topPadding = (int)(barHeight - (barTotals[b] * unitHeight));

            routeBars[b].setPadding(0, topPadding, 2, 0);

            titles[b].setText(new ColorHelper(appContext).primarySystem.getBunchName(b));

            quantities[b].setText(Integer.toString(barTotals[b]));
        }

        //set overall route count
        ((TextView)findViewById(R.id.user_ascents_overall)).setText(Integer.toString(ascentCount)
                + " " + appContext.getResources().getString(R.string.ascents));

    }


    /**
     * Used when the view is inflated from XML; it keeps the context for later queries and resource
     * lookups.
     */
    public UserAscentStats(Context context, AttributeSet aSet) {
        super(context, aSet);

        appContext = context;

        //setup bar graph structure
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.user_ascent_stats, this, true);
    }

    public void setUser(String u) {
        user = u;
    }
}
