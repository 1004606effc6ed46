/*
 * Shows one boulder sector: onCreate reads the sector hash, spot hash, names, counts and a
 * comma-separated list of child hashes from the launching intent, fills the header and the info
 * and approach texts from the content provider, shows a header photo, and lists the child sectors.
 * The header photo is scaled to the screen width, and a scroll listener moves it up more slowly
 * than the content. When InfoSpot.pendingImageCount shows images still downloading, a local
 * broadcast receiver and a wait dialog are set up; each broadcast lowers that shared static count,
 * and at zero the photo is loaded again. Tapping a list row looks up its region and spot and opens
 * InfoSector; onResume reloads the list each time the screen returns.
 */
package com.melnetia.melnetia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class ACBoulderSector extends BaseActivity {
    /**
     * SectorRecord rows from loadBoulders in "name" order; openBoulder indexes this list with the
     * adapter position, so its order must match the adapter's contents.
     */
    private ArrayList boulders;
    /**
     * Child sector hashes split from the "childhashes" extra; each becomes one bound argument of
     * the IN clause in loadBoulders.
     */
    private List hashes;
    private ScrollView scrollView;
    private FrameLayout topLayout;
    private ImageView photoView;
    private ListView sectorList;
    private ImageView infoDisclosure;
    private ImageView approachDisclosure;
    private TextView infoText;
    private TextView approachText;
    private BoulderListAdapter adapter;
    private DownloadReceiver downloadReceiver;
    private AlertDialog waitDialog;
    /**
     * Set by the first setupTopPadding pass, so the top padding is sized only once, even though
     * the layout listener runs on every layout.
     */
    private boolean topPaddingSet;
    /**
     * Written by updatePhotoParallax; while false, each global layout snaps the scroll view back
     * to the top.
     */
    private boolean scrolled;
    private int screenWidth;
    private int photoWidth;
    /**
     * Computed in applyPhotoBitmap as screen width / 1.5, e.g. 1080 px wide gives 720 px.
     */
    private int photoHeight;
    private int topPaddingHeight;
    private String name = "";
    private String spotName = "";
    /**
     * Lets the inner receiver and the static helpers reach this instance.
     */
    private ACBoulderSector activity = this;
    private String sectorHash = "";
    private String spotHash = "";
    /**
     * Both sections start expanded, so the first tap on a disclosure arrow collapses its text.
     */
    private boolean infoExpanded = true;
    private boolean approachExpanded = true;
    /**
     * Attached to the top layout's tree observer in onCreate, so it runs on every global layout
     * pass, not just the first.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = () -> setupTopPadding(this);

    /**
     * Each download broadcast stands for one finished image. Only the broadcast that brings the
     * shared count to exactly zero unregisters the receiver, closes the wait dialog and reloads
     * the photo with the same sector filter used in onCreate.
     */
    public final class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            --InfoSpot.pendingImageCount;
            if (InfoSpot.pendingImageCount == 0) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
                waitDialog.dismiss();
                showPhoto(InfoSpot.loadSpotImage(activity, buildSectorFilter(sectorHash, spotHash), 0));
            }
        }
    }

    /**
     * e.g. name "North" and spot "Cliffs" give "North. Cliffs".
     */
    private String buildTitle() {
        return name + ". " + spotName;
    }

    /**
     * Reads only the first row matching both hashes. An empty or null text hides that section's
     * title, text and arrow, so no blank block is left. If no row matches, the views keep their
     * layout defaults.
     */
    private void loadSectorDetails(String sectorHash, String spotHash) {
        ContentResolver resolver = this.getContentResolver();
        Cursor cursor = resolver.query(ACContentProvider.SECTORS_URI, new String[]{"info", "approach"}, "hash = ? AND spothash = ?", new String[]{String.valueOf(sectorHash), String.valueOf(spotHash)}, null);
        if (cursor != null && cursor.moveToNext()) {
            String info = cursor.getString(cursor.getColumnIndexOrThrow("info"));
            String approach = cursor.getString(cursor.getColumnIndexOrThrow("approach"));
            if (info != null && info.length() > 0) {
                this.infoText.setText(info);
            } else {
                this.infoText.setVisibility(View.GONE);
                this.findViewById(R.id.info_boulder_sector_info_title).setVisibility(View.GONE);
                this.infoDisclosure.setVisibility(View.GONE);
            }

            if (approach != null && approach.length() > 0) {
                this.approachText.setText(approach);
            } else {
                this.approachText.setVisibility(View.GONE);
                this.findViewById(R.id.info_boulder_sector_approach_title).setVisibility(View.GONE);
                this.approachDisclosure.setVisibility(View.GONE);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Builds one "?" placeholder per child hash and binds the hashes as arguments, e.g. hashes [a,
     * b, c] give "hash IN (?,?,?)" with args a, b, c. Rows come back ordered by the "name" column,
     * and each becomes a SectorRecord.
     */
    private ArrayList loadBoulders() {
        ArrayList boulders = new ArrayList();
        ContentResolver resolver = this.getContentResolver();
        StringBuilder place = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>();
        place.append("(");
        if (!this.hashes.isEmpty()) {
            Iterator iterator = this.hashes.iterator();

            while (iterator.hasNext()) {
                String hash = (String) iterator.next();
                place.append("?,");
                args.add(String.valueOf(hash));
            }

            // drop the trailing comma
            String result = place.toString();
            result = result.substring(0, result.length() - 1);
            result = result + ")";
            place = new StringBuilder();
            place.append(result);
        } else {
            // With no hashes the clause is "hash IN ()" with no arguments.
            place.append(")");
        }

        Cursor cursor = resolver.query(ACContentProvider.SECTORS_URI, null, "hash IN " + place.toString(), args.toArray(new String[0]), "name");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                boulders.add(new SectorRecord(this.activity, cursor));
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return boulders;
    }

    /**
     * Inlines both hashes as quoted SQL literals through sqlEscapeString, e.g. "ab" and "cd" give
     * "sectorhash = 'ab' AND spothash = 'cd'". A null hash becomes the text 'null' through
     * String.valueOf.
     */
    private String buildSectorFilter(String sectorHash, String spotHash) {
        return "sectorhash = " + DatabaseUtils.sqlEscapeString(String.valueOf(sectorHash)) + " AND spothash = " + DatabaseUtils.sqlEscapeString(String.valueOf(spotHash));
    }

    /**
     * Runs two lookups before launching InfoSector: the region row by the boulder's region hash
     * gives the name and country id, and the spot row by spot hash plus region hash gives the spot
     * name and res2int. If a lookup finds no row, it falls back to "" and 0. Page, teased and
     * nophoto are always sent as 0.
     */
    private void openBoulder(int position) {
        SectorRecord boulder = (SectorRecord) this.boulders.get(position);
        ContentResolver resolver = this.getContentResolver();
        Cursor cursor = resolver.query(ACContentProvider.REGIONS_URI, null, "hash = ?", new String[]{String.valueOf(boulder.regionHash)}, null);
        String regionName = "";
        int countryId = 0;

        int spotTeased;
        if (cursor.moveToFirst()) {
            regionName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            countryId = cursor.getInt(cursor.getColumnIndexOrThrow("country"));
        }

        cursor.close();
        cursor = resolver.query(ACContentProvider.SPOTS_URI, null, "hash = ? AND regionhash = ?", new String[]{String.valueOf(boulder.spotHash), String.valueOf(boulder.regionHash)}, null);
        String spotName = "";
        spotTeased = 0;
        if (cursor.moveToFirst()) {
            spotName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            spotTeased = cursor.getInt(cursor.getColumnIndexOrThrow("res2int"));
        }

        cursor.close();
        Intent intent = new Intent(this.activity, InfoSector.class);
        intent.putExtra("hash", boulder.hash);
        intent.putExtra("name", boulder.name);
        intent.putExtra("intname", boulder.internalName);
        intent.putExtra("regionname", regionName);
        intent.putExtra("regionhash", boulder.regionHash);
        intent.putExtra("spotname", spotName);
        intent.putExtra("spothash", boulder.spotHash);
        intent.putExtra("countryid", countryId);
        intent.putExtra("page", 0);
        intent.putExtra("teased", 0);
        intent.putExtra("spotteased", spotTeased);
        intent.putExtra("nophoto", 0);
        this.startActivity(intent);
    }

    /**
     * Collapsing limits the text to 3 lines. Expanding sets the limit to the current line count,
     * which restores the full text because collapsing only limits display lines.
     */
    private static void toggleInfo(ACBoulderSector activity, View view) {
        if (activity.infoExpanded) {
            activity.infoText.setMaxLines(3);
            activity.infoDisclosure.setImageDrawable(activity.getResources().getDrawable(R.mipmap.disclorure_down));
            activity.infoExpanded = false;
        } else {
            activity.infoText.setMaxLines(activity.infoText.getLineCount());
            activity.infoDisclosure.setImageDrawable(activity.getResources().getDrawable(R.mipmap.disclorure_up));
            activity.infoExpanded = true;
        }

    }

    private static void toggleApproach(ACBoulderSector activity, View view) {
        if (activity.approachExpanded) {
            activity.approachText.setMaxLines(3);
            activity.approachDisclosure.setImageDrawable(activity.getResources().getDrawable(R.mipmap.disclorure_down));
            activity.approachExpanded = false;
        } else {
            activity.approachText.setMaxLines(activity.approachText.getLineCount());
            activity.approachDisclosure.setImageDrawable(activity.getResources().getDrawable(R.mipmap.disclorure_up));
            activity.approachExpanded = true;
        }

    }

    /**
     * Runs only when the dialog is cancelled (touches outside are disabled in onCreate). It drops
     * the receiver, so later broadcasts don't reach a closed screen, and then leaves via back.
     */
    private static void onWaitDialogCancelled(ACBoulderSector activity, DialogInterface dialog) {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(activity.downloadReceiver);
        activity.onBackPressed();
    }

    // moves the photo and its shadow up at a slower rate than the scroll
    private static void updatePhotoParallax(ACBoulderSector activity, LinearLayout shadow) {
        // Worked example: scrollY 300 gives a photo top margin of -200, and the shadow sits at 240
        // dp converted to px minus 200. A negative scrollY (overscroll) leaves both views in place
        // and marks the view as not scrolled.
        int scrollY = activity.scrollView.getScrollY();
        if (scrollY >= 0) {
            activity.scrolled = scrollY > 0;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(activity.photoWidth, activity.photoHeight);
            params.leftMargin = 0;
            params.topMargin = 0 - (int) ((double) scrollY / 1.5);
            // -1 is MATCH_PARENT; the shadow strip is 10 dp tall.
            FrameLayout.LayoutParams shadowParams = new FrameLayout.LayoutParams(-1, (int) DimensionUtil.dpToPx(activity.activity, 10));
            shadowParams.leftMargin = 0;
            shadowParams.topMargin = (int) DimensionUtil.dpToPx(activity.activity, 240) - (int) ((double) scrollY / 1.5);
            activity.photoView.setLayoutParams(params);
            shadow.setLayoutParams(shadowParams);
        } else {
            activity.scrolled = false;
        }

    }

    /**
     * The click position indexes straight into the boulders list.
     */
    private static void onSectorItemClick(ACBoulderSector activity, AdapterView adapterView, View view, int position, long id) {
        activity.openBoulder(position);
    }

    // sizes the top padding once to the measured photo height
    private static void setupTopPadding(ACBoulderSector activity) {
        // Until the user scrolls, later layout passes (such as the list growing to fit) can't
        // leave the content offset from the top.
        if (!activity.scrolled) {
            activity.scrollView.setScrollY(0);
        }

        // Puts the photo back at margin 0 and copies its measured height into the padding view
        // above the content, so the scrolling content starts below the photo. Focus then goes to
        // that padding view, since a ScrollView brings a focused child into view and so stays at
        // the top.
        if (!activity.topPaddingSet) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(activity.photoWidth, activity.photoHeight);
            params.leftMargin = 0;
            params.topMargin = 0;
            activity.photoView.setLayoutParams(params);
            activity.topPaddingHeight = activity.photoView.getMeasuredHeight();
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(-1, activity.topPaddingHeight);
            activity.findViewById(R.id.info_boulder_sector_top_padding).setLayoutParams(topParams);
            activity.findViewById(R.id.info_boulder_sector_top_padding).setFocusable(true);
            activity.findViewById(R.id.info_boulder_sector_top_padding).requestFocus();
            activity.topPaddingSet = true;
        }

    }

    /**
     * Fits the bitmap to a header of screen width / 1.5 height, then widens it if needed. Trace:
     * screen 1080, bitmap 800x600 gives photoHeight 720 and ratio 1.2, so the width is 960 and the
     * scaled height 720; 960 < 1080 gives widthRatio 1.125. The bitmap is then 1080x810, shown in
     * a 1080x720 view. A null bitmap falls back to the black_bar resource.
     */
    private void applyPhotoBitmap(Bitmap bitmap, int gravity, ImageView photoView) {
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.black_bar);
        }

        this.photoWidth = bitmap.getWidth();
        this.screenWidth = ScreenUtils.getScreenWidth(this);
        int bitmapHeight = bitmap.getHeight();
        this.photoHeight = (int) ((double) this.screenWidth / 1.5);
        Matrix matrix = new Matrix();
        float ratio = (float) this.photoHeight / (float) bitmapHeight;
        this.photoWidth = (int) ((float) this.photoWidth * ratio);
        int scaledHeight = (int) ((float) bitmapHeight * ratio);
        float widthRatio;
        if (this.photoWidth < this.screenWidth) {
            widthRatio = (float) this.screenWidth / (float) this.photoWidth;
        } else {
            widthRatio = 1.0F;
        }

        this.photoWidth = (int) ((float) this.photoWidth * widthRatio);
        matrix.postScale(ratio, ratio);
        matrix.postScale(widthRatio, widthRatio);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, this.photoWidth, (int) ((float) scaledHeight * widthRatio), true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.photoWidth, this.photoHeight);
        params.topMargin = 0;
        params.leftMargin = 0;
        // Codes 0 to 3 each map to a fixed gravity for the photo in its frame; any other code
        // leaves the default gravity.
        switch (gravity) {
            case 0:
                params.gravity = 51;
                break;
            case 1:
                params.gravity = 53;
                break;
            case 2:
                params.gravity = 83;
                break;
            case 3:
                params.gravity = 85;
        }

        photoView.setLayoutParams(params);
        photoView.setImageBitmap(scaledBitmap);
    }

    /**
     * A null marker shows the black_bar resource with gravity code 0; otherwise the marker's
     * sortOrder is passed as the gravity code. This is also where the photoView field is first
     * assigned, before the layout and scroll listeners use it.
     */
    private void showPhoto(MarkerIcon markerIcon) {
        Bitmap bitmap = null;
        int sortOrder = 0;
        if (markerIcon == null) {
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.black_bar);
        } else {
            bitmap = markerIcon.iconBitmap;
            sortOrder = markerIcon.sortOrder;
        }

        this.photoView = (ImageView) this.findViewById(R.id.info_boulder_sector_photo);
        this.applyPhotoBitmap(bitmap, sortOrder, this.photoView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.info_boulder_sector);
        // Sector hash, spot hash and names all come from the launching intent; numboulders and
        // numroutes default to 0.
        String extra = this.getIntent().getStringExtra("hash");
        this.sectorHash = extra;
        extra = this.getIntent().getStringExtra("spothash");
        this.spotHash = extra;
        extra = this.getIntent().getStringExtra("name");
        this.name = extra;
        extra = this.getIntent().getStringExtra("intname");
        String internalName = extra;
        extra = this.getIntent().getStringExtra("spotname");
        this.spotName = extra;
        extra = this.getIntent().getStringExtra("childhashes");
        // Splits the child hash list on commas, e.g. "a,b" gives [a, b].
        this.hashes = StringsKt.split(extra, new String[]{","}, false, 0);
        int numBoulders = this.getIntent().getIntExtra("numboulders", 0);
        int numRoutes = this.getIntent().getIntExtra("numroutes", 0);
        ActionBar actionbar = this.getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle(this.buildTitle());
        }

        ((TextView) this.findViewById(R.id.info_boulder_sector_title)).setText(this.name);
        ((TextView) this.findViewById(R.id.info_boulder_sector_inttitle)).setText(internalName);
        ((TextView) this.findViewById(R.id.info_boulder_sector_boulders)).setText(this.getResources().getString(R.string.boulder_sectors) + numBoulders);
        ((TextView) this.findViewById(R.id.info_boulder_sector_routes)).setText(this.getResources().getString(R.string.boulder_routes) + numRoutes);
        // These views must be found before loadSectorDetails, which writes to them or hides them.
        this.infoText = (TextView) this.findViewById(R.id.info_boulder_sector_info);
        this.approachText = (TextView) this.findViewById(R.id.info_boulder_sector_approach);
        this.infoDisclosure = (ImageView) this.findViewById(R.id.boulder_sector_info_disclosure);
        this.approachDisclosure = (ImageView) this.findViewById(R.id.boulder_sector_approach_disclosure);
        this.loadSectorDetails(this.sectorHash, this.spotHash);
        this.infoDisclosure.setOnClickListener((view) -> {
            toggleInfo(this, view);
        });
        this.approachDisclosure.setOnClickListener((view) -> {
            toggleApproach(this, view);
        });
        this.scrollView = (ScrollView) this.findViewById(R.id.info_boulder_sector_scroll);
        this.scrollView.setScrollY(0);
        this.scrollView.scrollTo(0, 0);
        this.topLayout = this.findViewById(R.id.info_boulder_sector_top_layout);
        ViewTreeObserver observer = this.topLayout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(this.layoutListener);
        // The shared counter is reset just before the image load, so the check right after the
        // call counts only this screen's pending downloads.
        InfoSpot.pendingImageCount = 0;
        this.showPhoto(InfoSpot.loadSpotImage(this.activity, this.buildSectorFilter(this.sectorHash, this.spotHash), 0));
        // The wait dialog and receiver are set up only when downloads are pending and the network
        // is connected; otherwise the photo shown first stays.
        if (InfoSpot.pendingImageCount > 0) {
            NetworkChecker checker = new NetworkChecker(this);
            if (checker.isConnected()) {
                // wait for the pending image downloads before showing the photo
                IntentFilter filter = new IntentFilter("com.postas.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
                filter.addCategory("android.intent.category.DEFAULT");
                this.downloadReceiver = new DownloadReceiver();
                LocalBroadcastManager.getInstance(this).registerReceiver(this.downloadReceiver, filter);
                // ProgressDialog is a subclass of AlertDialog, so the cast holds.
                this.waitDialog = (AlertDialog) (new ProgressDialog(this, R.style.transparentDialog));
                this.waitDialog.setCanceledOnTouchOutside(false);
                this.waitDialog.setOnCancelListener((dialog) -> {
                    onWaitDialogCancelled(this, dialog);
                });
                this.waitDialog.show();
            }
        }

        LinearLayout shadow = (LinearLayout) this.findViewById(R.id.info_boulder_sector_photo_shadow);
        this.scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            updatePhotoParallax(this, shadow);
        });
        // The adapter is built over this same list object, so it starts with the same contents and
        // order as boulders.
        this.boulders = this.loadBoulders();
        this.sectorList = (ListView) this.findViewById(R.id.info_boulder_sector_sectors_list);
        this.adapter = new BoulderListAdapter(this.activity, this.boulders);
        ListView list = this.sectorList;
        list.setAdapter(this.adapter);
        // The list sits in the scroll view, so it is grown to show every child sector.
        list.addOnLayoutChangeListener(InfoSpot.fitListHeight);
        list = this.sectorList;
        list.setOnItemClickListener((parent, view, position, id) -> {
            onSectorItemClick(this, parent, view, position, id);
        });
    }

    /**
     * Reloads the child sectors each time the screen comes back, so changes made on detail screens
     * appear. The adapter clears and refills its own backing list from the new boulders list. Both
     * then hold the same rows in the same order, so positions in openBoulder still match.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.boulders = this.loadBoulders();
        BoulderListAdapter listAdapter = this.adapter;
        listAdapter.clear();
        listAdapter = this.adapter;
        ArrayList loaded = this.boulders;
        listAdapter.addAll((Collection) loaded);
        listAdapter = this.adapter;
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Builds each row from sector_list_layout, reusing a recycled row view when the list passes
     * one in; the resource id 0 given to the superclass doesn't matter because getView builds
     * every row itself.
     */
    public static final class BoulderListAdapter extends ArrayAdapter {
        private Context context;

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            SectorRecord sector = (SectorRecord) this.getItem(position);
            if (view == null) {
                view = LayoutInflater.from(this.getContext()).inflate(R.layout.sector_list_layout, parent, false);
            }

            return this.bindRow(context, sector, view);
        }

        private View bindRow(Context context, SectorRecord sector, View existingView) {
            ((TextView) existingView.findViewById(R.id.sector_list_name)).setText(sector.name);
            ((TextView) existingView.findViewById(R.id.sector_list_intname)).setText(sector.internalName);
            ((TextView) existingView.findViewById(R.id.sector_list_routes)).setText(String.valueOf(sector.routeCount));
            FrameLayout statePad = (FrameLayout) existingView.findViewById(R.id.sector_list_state_pad);
            // INVISIBLE rather than GONE keeps the pad's space, so cached and uncached rows line
            // up.
            int visibility = sector.cached ? View.VISIBLE : View.INVISIBLE;
            statePad.setVisibility(visibility);
            return existingView;
        }

        public BoulderListAdapter(Context context, ArrayList sector) {
            super(context, 0, sector);
            this.context = context;
        }
    }
}
