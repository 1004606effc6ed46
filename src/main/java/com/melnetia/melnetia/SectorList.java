/*
 * Shows the routes of one sector and spot in a portrait list and hands the chosen route back to
 * the calling activity as a result. onCreate reads the hashes and title from the launching intent
 * and queries the routes provider. It binds each row through a SimpleCursorAdapter whose view
 * binder formats several columns and shades each row by whether the session's climber has an
 * onsight record for it. Tapping a row returns the route hash plus a page from
 * InfoRegion.findRouteCorner. The routes cursor is kept in a field so onDestroy can close it.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

public class SectorList extends AppCompatActivity
{
    /**
     * Set from the nophoto extra in onCreate, defaulting to false; it decides whether back and up
     * return RESULT_OK or take the default path.
     */
    private boolean noPhoto = false;
    /**
     * Kept only so onDestroy can close the cursor the list adapter reads from.
     */
    private Cursor routesCursor;

    @Override
    public void onBackPressed()
    {
        // With nophoto set, the caller receives RESULT_OK with an intent that carries no routehash
        // or page extra. Otherwise the default handling finishes without setting a result, which
        // the caller sees as RESULT_CANCELED.
        if(noPhoto)
        {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sector_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        final String spotHash = intent.getStringExtra("spothash");
        final String sectorHash = intent.getStringExtra("sectorhash");
        final String regionHash = intent.getStringExtra("regionhash");
        noPhoto = intent.getBooleanExtra("nophoto", false);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true);
        actionBar.setTitle(title);

        final ListView lv = (ListView) findViewById(R.id.sector_route_list);
        ContentResolver cr = this.getContentResolver();

        // The selection closes the provider's WHERE clause and groups the routes by hash
        String sectorWhere = "sectorhash = '" + sectorHash
                + "' AND spothash = '" + spotHash
                + "' AND res10text = '' OR sectorhash = '" + sectorHash
                + "' AND spothash = '" + spotHash
                + "' AND res10text is null) GROUP BY (hash";

        // AND binds tighter than OR, so the selection matches rows of this sector and spot whose
        // res10text is either empty or null. Rows are sorted by routeorder, and within equal
        // routeorder the larger dirty values come first.
        Cursor c = cr.query(ACContentProvider.ROUTES_URI, null, sectorWhere,
                null, "routeorder, dirty DESC");
        routesCursor = c;
        // The two arrays pair by position: each data column feeds the view ID at the same index,
        // so hash binds to the row background view. Reordering one array without the other
        // misbinds columns.
        String[] dataColumns = new String[] { "name", "intname", "rtype", "grade", "bolts", "length", "hash" };
        int[] viewIDs = new int[] { R.id.route_list_name,
                R.id.route_list_intname,
                R.id.route_list_type,
                R.id.route_list_grade,
                R.id.route_list_bolts,
                R.id.route_list_length,
                R.id.route_list_background};

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.route_list_layout, c, dataColumns, viewIDs, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(View view, Cursor cursor,int columnIndex)
            {
                // columnIndex is the column's position in the provider cursor, not in dataColumns,
                // so these branch numbers follow the routes table layout. This branch fills the
                // view with intname, wrapping a non-empty value in parentheses, e.g. Abc becomes
                // (Abc); null or empty is set unchanged.
                if (columnIndex == 2)
                {
                    TextView intName = (TextView) view;
                    String s =
                        cursor.getString(cursor.getColumnIndexOrThrow("intname"));

                    if (s != null && !s.isEmpty())
                    {
                        s = "(" + s + ")";
                    }

                    intName.setText(s);
                    return true;
                }
                else if (columnIndex == 12)
                {
                    // The icon index is rtype minus 2, e.g. rtype 3 uses menuIcons[1]; rtype must
                    // be at least 2 for the index to be valid.
                    ImageView img = (ImageView) view;
                    img.setImageDrawable(getResources().getDrawable
                    (
                        RouteUtils.menuIcons[cursor.getInt(cursor.getColumnIndexOrThrow("rtype")) - 2]
                    ));
                    return true;
                }
                else if (columnIndex == 14)
                {
                    // Formats the grade with the labels for the row's route type. A secgrade above
                    // zero is appended after a slash, giving primary/secondary, while 0 or less
                    // shows the primary grade alone.
                    TextView grade = (TextView) view;
                    GradeLabels format = new GradeLabels(getApplicationContext(),
                        cursor.getInt(cursor.getColumnIndexOrThrow("rtype")));
                    String s = format.getGradeLabel(cursor.getInt(
                        cursor.getColumnIndexOrThrow("grade")), true);
                    int secgrade = cursor.getInt(cursor.getColumnIndexOrThrow("secgrade"));

                    if(secgrade > 0)
                    {
                        format = new GradeLabels(getApplicationContext(),
                            cursor.getInt(cursor.getColumnIndexOrThrow("rtype")));

                        s += "/" + format.getGradeLabel(secgrade, true);
                    }

                    grade.setText(s);
                    return true;
                }
                else if (columnIndex == 16)
                {
                    TextView length = (TextView) view;

                    // Lengths of 0 or 1 show nothing; larger values are converted to display units
                    // and suffixed with the unit label.
                    int value = cursor.getInt(cursor.getColumnIndexOrThrow("length"));
                    String s = "";

                    if(value > 1)
                    {
                        s = UnitConverter.toDisplayUnits(getApplicationContext(), value)
                                + new UnitLabelProvider(getApplicationContext()).getUnitLabel();
                    }

                    length.setText(s);
                    return true;
                }
                else if (columnIndex == 18)
                {
                    TextView bolts = (TextView) view;

                    // Bolt counts of 0 or 1 show two spaces instead of a number, and 7 shows 7;
                    // %01d prints the plain decimal.
                    int value = cursor.getInt(cursor.getColumnIndexOrThrow("bolts"));
                    String s = "  ";

                    if(value > 1)
                    {
                        s = String.format("%01d", value);
                    }

                    bolts.setText(s);
                    return true;
                }
                // This branch only shades the view. For every bound row it runs an onsights query
                // for this sector, the row's route hash and the current session token, and uses
                // the darker grey when any record exists.
                if (columnIndex == 3)
                {
                    ContentResolver cr = getContentResolver();
                    String Selection = "sectorhash = '" + sectorHash
                            + "' AND routehash = '" + cursor.getString(cursor.getColumnIndexOrThrow("hash"))
                            + "' AND climberid = '" + RouteUtils.sessionToken + "'";
                    Cursor c = cr.query(ACContentProvider.ONSIGHTS_URI, null, Selection,
                            null, null);

                    if (c.moveToFirst())
                    {
                        view.setBackgroundColor(
                        getResources().getColor(R.color.prepredarkest_grey_color));
                    }
                    else
                    {
                        view.setBackgroundColor(
                        getResources().getColor(R.color.predarkest_grey_color));
                    }

                    // Closed here because every bind opens a new cursor.
                    c.close();
                    return true;
                }

                // Returning false lets SimpleCursorAdapter apply its default binding to the
                // remaining columns, such as the name text.
                return false;
            }
        });

        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                final int position, long id)
            {
                // The adapter item is the shared cursor moved to the tapped position, so hash and
                // imghash come from that row; the query projection is null, so imghash is
                // available even though it is not bound.
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                String routeHash =  c.getString(c.getColumnIndexOrThrow("hash"));
                String imgHash = c.getString(c.getColumnIndexOrThrow("imghash"));

                // The int returned by findRouteCorner goes back to the caller as the page extra
                // alongside routehash.
                int page = InfoRegion.findRouteCorner(getContentResolver(),
                                           routeHash, imgHash, sectorHash, spotHash, regionHash);

                final Intent data = new Intent();
                data.putExtra("routehash", routeHash);
                data.putExtra("page", page);

                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Guards against a null cursor, which ContentResolver.query may return.
        if (routesCursor != null)
        {
            routesCursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // Up goes through onBackPressed, so it follows the same nophoto result rule.
            case android.R.id.home:
                onBackPressed();
                break;
            // Every other item is reported as handled without any action.
            default:
                return true;
        }

        return true;
    }
}
