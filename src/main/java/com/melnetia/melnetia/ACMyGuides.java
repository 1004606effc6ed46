/*
 * Lists the regions from the regions table sorted by name and opens the region info screen for a
 * tapped row. A custom ViewBinder formats each field. For the picture, it walks the region's spots
 * and their corner-0 images that have no sector, and picks one with a fixed seed. The bitmap comes
 * from an in-memory cache, the image file or a bundled asset copy, in that order, and is cached by
 * image hash. onResume builds the adapter on first use and later swaps in a fresh cursor, so the
 * list shows changes on return.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ACMyGuides extends AppCompatActivity {

    /**
     * One generator shared by all rows; it is reseeded before each pick.
     */
    private static final Random random = new Random();
    SimpleCursorAdapter regionAdapter;

    /**
     * Bitmaps keyed by image hash and kept for the life of this activity, so rebinding a row while
     * scrolling skips decoding.
     */
    Map pictureCache = new HashMap();

    private void setupRegionList() {

        ListView mainListView = (ListView) findViewById(R.id.download_region_list);

        Cursor cursor = getContentResolver().query(ACContentProvider.REGIONS_URI, null, null, null,
                "name");
        // Each field is bound to the view at the same index in the array that follows; the binder
        // below is consulted for every pair.
        String[] fields = new String[]{"name",
                "intname",
                "country",
                "cached",
                "free",
                "hash"};

        int[] to = new int[]{R.id.region_list_name,
                R.id.region_list_intname,
                R.id.region_list_country,
                R.id.region_list_cached,
                R.id.region_list_free_label,
                R.id.region_list_picture};

        regionAdapter = new SimpleCursorAdapter(this, R.layout.region_list_layout, cursor,
                fields, to, 0);

        regionAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

                // The columnIndex values are fixed cursor positions and must match the column
                // order of the regions table. Returning true means the binder set the view itself;
                // false leaves the default binding.
                if (columnIndex == 1) { //name
                    TextView txtName = (TextView) view;
                    int fieldIndex = cursor.getColumnIndex("name");
                    String name = (String) (cursor.getString(fieldIndex));

                    if (name.length() < 15) txtName.setText(name);
                    else txtName.setText(name);

                    return true;
                }
                if (columnIndex == 2) { //intname
                    TextView txtIntName = (TextView) view;
                    int fieldIndex = cursor.getColumnIndex("intname");
                    String intName = (String) (cursor.getString(fieldIndex));

                    // A non-empty intname is wrapped in parentheses, so "X" becomes "(X)". A null
                    // or empty value is set unchanged.
                    if (intName != null && !intName.isEmpty())
                        txtIntName.setText("(" + intName + ")");
                    else txtIntName.setText(intName);

                    return true;
                }
                if (columnIndex == 4) { //country
                    TextView txtCountry = (TextView) view;
                    int fieldIndex = cursor.getColumnIndex("country");
                    int country = (int) (cursor.getInt(fieldIndex));

                    String[] arrayNames = getResources().
                            getStringArray(R.array.countries);

                    // The stored country integer indexes the countries string array and must be
                    // within its range.
                    txtCountry.setText(arrayNames[country]);
                    return true;
                }
                if (columnIndex == 28) { //cached
                    LinearLayout imgCachedLayout = (LinearLayout) view;
                    int fieldIndex = cursor.getColumnIndex("cached");
                    int cached = (int) (cursor.getInt(fieldIndex));

                    if (cached > 0) imgCachedLayout.setVisibility(View.VISIBLE);
                    else imgCachedLayout.setVisibility(View.GONE);

                    return true;
                }
                // The free label shows only when free > 0 and res8int is 0. INVISIBLE keeps its
                // space in the row, unlike GONE.
                if (columnIndex == 23) { //free
                    FrameLayout freeButton = (FrameLayout) view;
                    int free = (int) (cursor.getInt(cursor.getColumnIndex("free")));

                    int hasGuides = cursor.getInt(cursor.getColumnIndex("res8int"));

                    if (free > 0 && hasGuides == 0) {
                        freeButton.setVisibility(View.VISIBLE);
                    } else {
                        freeButton.setVisibility(View.INVISIBLE);
                    }

                    return true;
                }
                if (columnIndex ==  3) { //picture

                    ImageView pictureView = (ImageView) view;

                    String hash = cursor.getString(cursor.getColumnIndex("hash"));

                    ContentResolver cr = getContentResolver();
                    String where = "regionhash = ?";
                    Cursor spotsCursor = cr.query(ACContentProvider.SPOTS_URI, null, where,
                            new String[]{hash}, null);

                    // The default logo is set first, so a recycled row never keeps another
                    // region's picture when no image is found.
                    Drawable picture = getResources().getDrawable(R.drawable.new_logo_maxi_outline);
                    pictureView.setImageDrawable(picture);

                    // A region with no spots keeps the default logo.
                    if (spotsCursor.getCount() == 0) {
                        spotsCursor.close();
                        return true;
                    }

                    int fieldIndex;
                    ArrayList<String> imageUris = new ArrayList<String>();
                    ArrayList<String> imageHashes = new ArrayList<String>();

                    while (spotsCursor.moveToNext()) {

                        String spotHash = spotsCursor.getString(spotsCursor.getColumnIndex("hash"));
                        String pictureWhere = "regionhash = ? AND " +
                                "spothash = ? AND " +
                                "corner = 0";

                        Cursor imagesCursor = cr.query(ACContentProvider.IMAGES_URI, null, pictureWhere,
                                new String[]{hash, spotHash}, null);

                        while (imagesCursor.moveToNext()) {

                            fieldIndex = imagesCursor.getColumnIndex("sectorhash");
                            String sectorHash = imagesCursor.getString(fieldIndex);
                            fieldIndex = imagesCursor.getColumnIndex("hash");
                            String imageHash = imagesCursor.getString(fieldIndex);

                            if (sectorHash == null) sectorHash = "";

                            // only pictures that belong to the spot itself, not to a sector
                            if (sectorHash.isEmpty()) {
                                fieldIndex = imagesCursor.getColumnIndex("localuri");
                                Uri imageUri = Uri.parse(imagesCursor.getString(fieldIndex));
                                String path = (String) imageUri.getPath();
                                if (path != null && !path.isEmpty()) {
                                    imageUris.add(path);
                                    imageHashes.add(imageHash);
                                }
                            }
                        }
                        imagesCursor.close();
                    }
                    spotsCursor.close();

                    if (imageUris.size() == 0) return true;

                    // Reseeding with the same value makes the pick depend only on the list size. A
                    // region with the same images therefore shows the same picture each time its
                    // row is bound, instead of changing while scrolling. A single image uses index
                    // 0 without a draw.
                    random.setSeed(2234);
                    int randomIndex = 0;
                    if (imageUris.size() > 1) randomIndex = random.nextInt(imageUris.size());

                    Bitmap bm = (Bitmap) pictureCache.get(imageHashes.get(randomIndex));
                    if (bm == null) {
                        bm = (Bitmap) ImageFiles.decodeBitmapFile((String) imageUris.get(randomIndex));
                        if (bm == null) { // fall back to the bundled asset copy

                            AssetManager assetManager = context.getAssets();
                            SharedPreferences storagePrefs = context.
                                    getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", MODE_PRIVATE);

                            // Removing the storage path, which is used as a regular expression,
                            // leaves a relative path that is appended to "images" to open the
                            // asset. For example, "<storage>/a/b.jpg" gives "images/a/b.jpg". When
                            // no path is saved or it doesn't match, the app files directory prefix
                            // is removed instead.
                            String storagePath = storagePrefs.getString("storagepath", "");

                            String directoryName = null;

                            Pattern p = Pattern.compile(storagePath);
                            Matcher m = p.matcher(imageUris.get(randomIndex));

                            if (!storagePath.isEmpty() && m.find()) {
                                directoryName = m.replaceAll("");
                            } else {
                                p = Pattern.compile("(^.*com.melnetia.melnetia/files)");
                                m = p.matcher(imageUris.get(randomIndex));
                                if (m.find()) directoryName = m.replaceAll("");
                            }

                            // If neither prefix matched, directoryName is null and the asset name
                            // becomes "imagesnull". The open then fails, the IOException is logged
                            // and bm stays null.
                            try {
                                InputStream ims = assetManager.open("images" + directoryName);
                                bm = BitmapFactory.decodeStream(ims);
                                ims.close();
                            } catch (IOException e) {
                                Log.e("ALLCLMB", e.getMessage());
                            }
                        }
                        // With no bitmap from any source, the default logo stays and nothing is
                        // cached.
                        if (bm == null) return true;
                        pictureCache.put((String) imageHashes.get(randomIndex), bm);
                    }

                    pictureView.setImageBitmap(bm);

                    return true;
                }
                return false;
            }
        });

        mainListView.setAdapter(regionAdapter);

        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int rowId, long id) {

                // The row is queried again by hash to read name, intname and country for the
                // InfoRegion extras. If no row matches, nothing opens.
                Cursor cursor = (Cursor) parent.getItemAtPosition(rowId);

                int columnIndex = cursor.getColumnIndexOrThrow("hash");
                String hash = cursor.getString(columnIndex);

                Cursor regionCursor = getContentResolver().query(
                        ACContentProvider.REGIONS_URI,
                        null,
                        "hash = ?",
                        new String[]{hash},
                        null);

                if (regionCursor.moveToFirst()) {

                    Intent intent = new Intent(context, InfoRegion.class);

                    intent.putExtra("hash", hash);
                    columnIndex = regionCursor.getColumnIndex("name");
                    String name = regionCursor.getString(columnIndex);

                    columnIndex = regionCursor.getColumnIndex("intname");
                    String intname = regionCursor.getString(columnIndex);

                    columnIndex = regionCursor.getColumnIndex("country");
                    int countryid = regionCursor.getInt(columnIndex);

                    intent.putExtra("name", name);
                    intent.putExtra("intname", intname);
                    intent.putExtra("countryid", countryid);

                    startActivity(intent);
                }
                regionCursor.close();
            }
        });
    }

    /**
     * Set in onCreate; the binder and the click listener rely on it.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_list);

        context = this;

        ActionBar ab = getSupportActionBar();

        ab.setDisplayHomeAsUpEnabled(true);

        ab.setTitle(getResources().getString(R.string.my_guides));

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume builds the list. Later, changeCursor closes the old cursor and binds a
        // fresh query.
        if (regionAdapter == null) setupRegionList();
        else {// replace cursor
            Cursor cursor = getContentResolver().query(ACContentProvider.REGIONS_URI, null,
                    null, null, "name");
            regionAdapter.changeCursor(cursor);
            regionAdapter.notifyDataSetChanged();
        }
    }
}
