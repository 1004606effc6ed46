/*
 * Opens a pager of the images for one sector, whose route rows come from the app's content
 * provider. onCreate first checks the free flags and purchase checks for the region, spot and
 * sector, and may leave for a teaser, a paid dialog or a result. It then loads the non-pitch
 * images into cornerList and builds SectorPagerAdapter at once if every image is local. Otherwise
 * it queues downloads through ApiService and waits for DownloadReceiver to count them down before
 * onDownloadsComplete builds the pager. Page and route position live in static fields and are
 * mirrored into SectorInfoFragment's static setters whenever the page changes.
 */
package com.melnetia.melnetia;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the sector pager and receives scroll-edge and route-selection callbacks from
 * its fragments and scroll views.
 */
public class InfoSector extends AppCompatActivity implements ACHorizontalScrollView.ScrollListener, SectorInfoFragment.RouteSelectListener {
    public String title;
    /**
     * Page indexes, counts and the spline length are static, so they outlive one activity instance
     * and are shared by every open copy of this screen.
     */
    static private int previousPage;
    static private int currentPage;
    /**
     * Starts at 10 and is overwritten in onCreate from the "selectprecission" preference before
     * the adapter is built.
     */
    static private int precision = 10;
    static private int pageCount;
    /**
     * pageStart and pageEnd are 0-based corner bounds from the intent, with -1 meaning "no range";
     * when both are set, only that range of corners is paged.
     */
    static private int pageStart;
    static private int pageEnd;
    static private float splineLength;
    ACViewPager pager;
    SectorPagerAdapter adapter;
    private FrameLayout rootLayout;
    MaterialDialog.Builder dialogBuilder;
    /**
     * Position of the requested route among its image's routes, or -1 when it was not found; see
     * findRouteOrder.
     */
    private int routeIndex;
    private boolean showTeaser;
    /**
     * Route-type code from filterToCode, where -1 means no type filter.
     */
    private int filter;
    static private int isForBoulder;
    /**
     * Set to 1 when a type filter or a page range narrows the pages; it hides the sector-list menu
     * item.
     */
    static private int filterActive;
    private String sectorHash;
    private String spotHash;
    private String regionHash;
    private String regionName;
    private String routeHash;
    private int countryId;
    private String routeName;
    private String spotName;
    private int spareCounter;
    /**
     * Number of outstanding download broadcasts, two per image being fetched; the pager is built
     * only after it returns to 0.
     */
    private int pendingCount;
    private static boolean noPhoto;
    /**
     * Holds the 1-based corner numbers of the pages shown, in pager order, so a pager index maps
     * to a corner and back through indexOf.
     */
    private ArrayList cornerList = new ArrayList();
    Context context;
    DownloadReceiver downloadReceiver;
    private AlertDialog progressDialog;
    private String deviceId;
    private String intName;
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;


    /**
     * Click listener that does nothing.
     */
    View.OnClickListener noOpClickListener = new View.OnClickListener() {
        public void onClick(View v) {}
    };


    @Override
    public void onScrolledTo(int position) {
        // Forwards the horizontal scroll position to SectorInfoFragment as its previous route.
        SectorInfoFragment.setPreviousRoute(position);
    }

    /**
     * Keeps the static page state and SectorInfoFragment in step as the user moves between pages.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {

            // Points the comments screen at the fragment of the newly selected page.
            ACSeeComments.mainActivityRef = adapter.pageFragments[position];
            // Called before previousPage and currentPage are updated, so the adapter still sees
            // the page being left as currentPage.
            adapter.setPageRoute( previousPage, currentPage);
            previousPage = currentPage;
            currentPage = position;
            SectorInfoFragment.setPreviousPage( previousPage + 1);
            SectorInfoFragment.setStartPage( position + 1);

            // Moving forward starts the new page at route 0, while moving back passes 50000, a
            // value above any route index used here.
            if( previousPage < currentPage)
                SectorInfoFragment.setPreviousRoute( 0);
            else
                SectorInfoFragment.setPreviousRoute( 50000);

            // Swiping is switched off on every valid page and is switched back on only by
            // onEdgeChanged when a scroll view reaches an edge.
            if( position < pageCount) {
                pager.setSwypable( false);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    @Override
    public void onBackPressed() {
        // Before the pager exists, Back behaves normally.
        if( adapter == null) {
            super.onBackPressed();
        } else {
            // When the current page is in its "ready" state, Back only releases that page and
            // stays on this screen. In no-photo mode it also reopens the sector list.
            if (adapter.isPageReady(currentPage)) {
                adapter.releasePage(currentPage);
                if( noPhoto)
                    openSectorList();
            } else {
                // Otherwise the fragment's page state is reset before leaving, so the next opening
                // starts clean.
                SectorInfoFragment.setPreviousPage( 0);
                adapter.resetFirstPage();
                pager.invalidate();
                super.onBackPressed();
            }
        }

    }


    /**
     * Shows a dialog for paid content. Cancel finishes this activity. OK opens InfoRegion for the
     * current region, passing the region's intname read from the provider, then finishes.
     */
    void showPaidDialog( String title, String text) {

        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder( this);
        dialogBuilder.title( title);
        dialogBuilder.content( text);
        dialogBuilder.positiveText( R.string.ok);
        dialogBuilder.negativeText( R.string.cancel);

        dialogBuilder.callback( new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                finish();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                String intName = "";
                ContentResolver contResolver = getContentResolver();
                String selection = "hash = ?";
                Cursor c = contResolver.query(ACContentProvider.REGIONS_URI, null, selection, selectionArgs(regionHash), null);
                // The intname stays empty when no region row matches regionHash.
                if( c.moveToFirst()) {
                    intName = c.getString(c.getColumnIndexOrThrow("intname"));
                }
                c.close();
                Intent i = new Intent(getApplicationContext(), InfoRegion.class);
                i.putExtra("hash", regionHash);
                i.putExtra("name", regionName);
                i.putExtra("spothash", spotHash);
                i.putExtra("sectorhash", sectorHash);
                i.putExtra("intname", intName);
                i.putExtra("countryid", countryId);
                startActivity(i);
                finish();
            }
        });

        dialogBuilder.show();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before super.onCreate and setContentView, or the
        // platform rejects it.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        context = this;
        setContentView( R.layout.info_sector_pager);
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The secure ANDROID_ID is padded with a trailing "0" when its length is odd. For example,
        // 15 characters become 16, so the value always has an even length where it is used as a
        // key.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if( (deviceId.length() % 2) != 0)
            deviceId += "0";

        SectorInfoFragment.sortColumn = deviceId;

        ActionBar actionBar1 = getSupportActionBar();
        actionBar1.setHomeButtonEnabled( true);
        actionBar1.setDisplayHomeAsUpEnabled( true);

        boolean teased = false;
        boolean accessDenied = false;

        Intent iin = getIntent();
        currentPage = iin.getIntExtra("page", 0);
        this.title = "";
        spotName = iin.getStringExtra("spotname");
        // Long spot names are cut to the text after their last '.'; a name of 15 characters or
        // fewer is kept whole.
        if( spotName.length() > 15) {
            String[] tokens = spotName.split("\\.");  // Need to split on '.' character
            if( tokens.length > 0)
                spotName = tokens[tokens.length - 1];
        }
        // Short names get the spot name as a prefix. For example, spot "North" and name "A1" with
        // intname "B2" give the title "North: A1 (B2)".
        if( iin.getStringExtra("name").length() < 6) {
            this.title += spotName + ": ";
        }
        this.title += iin.getStringExtra("name");
        String intName = iin.getStringExtra("intname");
        routeName = iin.getStringExtra("name");
        this.intName = iin.getStringExtra("intname");
        if( intName != null && !intName.isEmpty()) {
            this.title += " (" + intName + ")";
        }
        this.setTitle(this.title);

        sectorHash = iin.getStringExtra("hash");
        spotHash = iin.getStringExtra("spothash");
        regionHash = iin.getStringExtra("regionhash");
        routeHash = iin.getStringExtra("routehash");
        regionName = iin.getStringExtra("regionname");
        countryId = iin.getIntExtra("countryid", 0);
        pageStart = iin.getIntExtra("pagestart", -1);
        pageEnd = iin.getIntExtra("pageend", -1);


        // check if we should grant access to this region
        int teasedSpot = iin.getIntExtra("spotteased", 0);
        // The teased and spotteased extras decide whether a blocked spot leads to the teaser
        // screen or to a paid dialog or result.
        teased = iin.getIntExtra("teased", 0) == 1;
        ContentResolver contResolver = getContentResolver();
        String selection = "hash = ?";
        Cursor c = contResolver.query(ACContentProvider.REGIONS_URI, null, selection, selectionArgs(regionHash), null);
        // The gate runs only when the region row exists; without it, all the access checks are
        // skipped and the sector opens.
        if( c.moveToFirst()) {
            c.getInt(c.getColumnIndexOrThrow("res8int"));
            boolean free = c.getInt(c.getColumnIndexOrThrow("free")) > 0;

            boolean freeSpot = true;
            selection = "hash = ? AND regionhash = ?";
            Cursor spotCursor = contResolver.query(ACContentProvider.SPOTS_URI, null, selection, selectionArgs(spotHash, regionHash), null);
            if( spotCursor.moveToFirst()) {
                freeSpot = spotCursor.getInt(spotCursor.getColumnIndexOrThrow("free")) > 0;
            }
            boolean freeSector = true;
            selection = "spothash = ? AND hash = ?";
            Cursor sectorCursor = contResolver.query(ACContentProvider.SECTORS_URI, null, selection, selectionArgs(spotHash, sectorHash), null);
            if( sectorCursor.moveToFirst()) {
                freeSector = sectorCursor.getInt(sectorCursor.getColumnIndexOrThrow("free")) > 0;
            }

            // The spot and region cursors stay open because canAccessRegion and canAccessSpot
            // receive them. The spot cursor is closed at the end of this branch, the region
            // cursor right after it.
            sectorCursor.close();

            Calendar cal = Calendar.getInstance();
            long marketTime = getApplicationContext().getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).getLong("lastquerymarkettimetime", 0);

            // The recommendation badge shows how many routes ACRecs counts for this sector. With
            // none, both the badge and its button are hidden.
            int recCount = ACRecs.countRoutes( context, regionHash, spotHash, sectorHash);
            if( recCount > 0) {
                findViewById( R.id.info_sector_recs).setVisibility( View.VISIBLE);
                ((TextView) findViewById( R.id.sector_recs_count)).setText( Integer.toString( recCount));
            } else {
                findViewById( R.id.info_sector_recs).setVisibility( View.INVISIBLE);
                findViewById( R.id.fab_sector_recs).setVisibility( View.INVISIBLE);
            }
            ((FloatingActionButton) findViewById( R.id.fab_sector_recs)).setOnClickListener( view -> {
                Intent recsIntent = new Intent( context, ACRecs.class);
                recsIntent.putExtra("sectorhash", sectorHash);
                recsIntent.putExtra("spothash", spotHash);
                recsIntent.putExtra("regionhash", regionHash);
                recsIntent.putExtra("name", routeName);
                startActivityForResult( recsIntent, 768);
            });

            // Access is denied only when every condition holds. Region or spot is not free, a
            // market query time has been saved, both purchase checks fail, and both spot and
            // sector are not free.
            if( !free || !freeSpot) {
                 if( (marketTime > 0)) {
                    if (!InfoRegion.canAccessRegion(this, c, RouteUtils.getPurchaseKeys( this))) {
                        if (!InfoRegion.canAccessSpot(this, spotCursor, RouteUtils.getPurchaseKeys( this))) {
                            if (!freeSpot && !freeSector) {
                                // Past the fixed millisecond cutoff, the activity leaves: to the
                                // teaser when spotteased is 1, else back to the caller with
                                // RESPONSE_CODE 1. Before the cutoff it shows the paid dialog or
                                // marks the teaser for later.
                                if (cal.getTimeInMillis() > 91547876400000L) {
                                    if( !teased) {
                                        if( teasedSpot == 1) {
                                            Intent i = new Intent(this, TeaserDescriptionActivity.class);
                                            i.putExtra("hash", spotHash);
                                            i.putExtra("regionHash", regionHash);
                                            i.putExtra("name", spotName);
                                            startActivity(i);
                                            finish();
                                        } else {
                                            Intent intent = new Intent();
                                            intent.putExtra("RESPONSE_CODE", 1);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                        // Stops the pager setup below, unless this is a no-photo
                                        // opening.
                                        accessDenied = true;
                                    }

                                } else {
                                    if( !teased) {
                                        if( teasedSpot != 1) {
                                            showPaidDialog(getResources().getString(R.string.paid_content),
                                                    getResources().getString(R.string.paid_sector));
                                            accessDenied = true;
                                        } else {
                                            // The teaser is opened one second after the pager is
                                            // built, so the sector stays visible briefly first.
                                            showTeaser = true;
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }

            spotCursor.close();
        }
        c.close();

        noPhoto = iin.getIntExtra("nophoto", 0) != 0;

        // No-photo mode builds the pager even when access was denied.
        if( !accessDenied || noPhoto) {

            // The route's corner is the 1-based page plus the range start. For example, page 0
            // with pageStart 2 looks up corner 3.
            routeIndex = findRouteOrder(routeHash, currentPage + 1 + ((pageStart > -1) ? pageStart : 0)); // find route order for current route
            // The intent's filter bit becomes a route-type code; for example, 4 becomes 5, and 0
            // becomes -1, meaning no filter.
            filter = filterToCode(iin.getIntExtra("filter", 0));
            isForBoulder = iin.getIntExtra("isforboulder", 0);
            filterActive = 0;
            pendingCount = 0;
            spareCounter = 0;

            // loadSectorImages fills cornerList and may raise pendingCount by queueing downloads,
            // so pendingCount must be reset to 0 before this call.
            pageCount = loadSectorImages(sectorHash, spotHash, regionHash, filter);
            // A page range overrides the loaded page list. For example, pageStart 2 and pageEnd 4
            // give 3 pages showing corners 3, 4 and 5.
            if (pageCount > 0 && pageStart >= 0 && pageEnd >= 0) {
                pageCount = pageEnd - pageStart + 1;
                cornerList = new ArrayList();
                for (int i = pageStart; i <= pageEnd; i++) {
                    cornerList.add(i + 1);
                }
                filterActive = 1;
            }
            SectorInfoFragment.setCornerList(cornerList);


            SharedPreferences sp = getApplicationContext().getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            precision = sp.getInt("selectprecission", 10);

            // With nothing to download, the pager is built now; otherwise the same setup runs in
            // onDownloadsComplete after the last broadcast.
            if (pendingCount == 0) { //wait for downloads
                if (noPhoto)
                    openSectorList();
                adapter = new SectorPagerAdapter(getSupportFragmentManager(), sectorHash, spotHash, regionHash, regionName, countryId, pageCount, routeIndex, splineLength, filter, precision, spotName, routeName, this.intName, isForBoulder, filterActive);
                pager = (ACViewPager) findViewById(R.id.pager);
                pager.setAdapter(adapter);
                pager.setOnPageChangeListener(pageChangeListener);
                pager.setCurrentItem(currentPage, true);
                SectorInfoFragment.setPreviousPage(currentPage + 1);
                SectorInfoFragment.setStartPage(currentPage + 1);
                // The comments screen is pointed at the start page only when the adapter has a
                // fragment at that index.
                if (adapter.pageFragments.length > currentPage)
                    ACSeeComments.mainActivityRef = adapter.pageFragments[currentPage];

                if (showTeaser) {
                    final Context appContext = this;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Intent i = new Intent(appContext, TeaserDescriptionActivity.class);
                            i.putExtra("hash", spotHash);
                            i.putExtra("regionHash", regionHash);
                            i.putExtra("name", spotName);
                            startActivity(i);
                            overridePendingTransition(R.anim.enter, R.anim.exit);
                            finish();
                        }
                    }, 1000);

                }

            } else {
                // initialize image data reception
                downloadReceiver = new DownloadReceiver();
                IntentFilter mStatusIntentFilter = new IntentFilter( "com.postas.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
                mStatusIntentFilter.addCategory( Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance( this).registerReceiver( downloadReceiver, mStatusIntentFilter);
                // The dialogBuilder field is never assigned in this class, so this check passes
                // and the progress dialog is shown. Cancelling it acts like Back.
                if (dialogBuilder == null) {
                    progressDialog = new ProgressDialog(this,
                            R.style.transparentDialog);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            onBackPressed();
                        }
                    });
                    progressDialog.show();

                }

            }

        }

    }


    /**
     * Plays a short scale animation on the tapped view and opens the user profile for the id that
     * the adapter's getMinLabel gives for the current page.
     */
    public void routeLastAscentUserButtonClick(View v) {
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_update_text_small);
        myFadeInAnimation.reset();
        v.clearAnimation();
        // Start animation
        v.startAnimation(myFadeInAnimation);

        Intent intent = new Intent( this, ACUserProfile.class);
        intent.putExtra("userid", adapter.getMinLabel(currentPage));
        this.startActivity( intent);
    }

    /**
     * Same as the button above, but takes the user id from the adapter's getMaxLabel for the
     * current page.
     */
    public void routeLastCommentUserButtonClick(View v) {
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_update_text_small);
        myFadeInAnimation.reset();
        v.clearAnimation();
        // Start animation
        v.startAnimation(myFadeInAnimation);

        Intent intent = new Intent( this, ACUserProfile.class);
        intent.putExtra("userid", adapter.getMaxLabel(currentPage));
        this.startActivity( intent);
    }


    @Override
    public void onDestroy() {
        // Drops the static reference to a fragment and unregisters the receiver, so neither
        // outlives the activity.
        ACSeeComments.mainActivityRef = null;
        if( downloadReceiver != null)
            LocalBroadcastManager.getInstance( this).unregisterReceiver( downloadReceiver);
        // Resets the shared first-page state so that a later opening of this screen starts from
        // scratch.
        if( adapter != null)
            adapter.resetFirstPage();
        pager = null;
        adapter = null;
        rootLayout = null;

        super.onDestroy();

    }

    @Override
    public void onPause() {
        // Builds a broadcast to AlarmReceiver with code 13 and request code 1, then cancels any
        // alarm set with a matching PendingIntent while the screen is paused.
        Intent intent = new Intent( this, AlarmReceiver.class);
        intent.putExtra("code", 13);
        alarmManager = (AlarmManager) getSystemService( Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            alarmIntent = PendingIntent.getBroadcast( this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            alarmIntent = PendingIntent.getBroadcast( this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel( alarmIntent);
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Hands the activity to AlarmReceiver.set again, then refreshes the recommendation count,
        // which may have changed on the recommendations screen.
        AlarmReceiver.set(this);
        // regionHash is null only when onCreate did not read the intent; the check keeps the badge
        // refresh from querying with missing keys.
        if( context != null && regionHash != null)
        {
            int recCount = ACRecs.countRoutes( context, regionHash, spotHash, sectorHash);
            if( recCount > 0) {
                findViewById( R.id.info_sector_recs).setVisibility( View.VISIBLE);
                ((TextView) findViewById( R.id.sector_recs_count)).setText( Integer.toString( recCount));
            } else
                findViewById( R.id.info_sector_recs).setVisibility( View.INVISIBLE);
        }
    }



    /**
     * Finds the position of routeHash among the routes on the non-pitch image at the given 1-based
     * corner, and records that route's spline length. The result is -1, with splineLength -1, when
     * the hash is empty, the image is missing, or the route is not on it.
     */
    private int findRouteOrder( String routeHash, int imageCount) {
        splineLength = -1;
        if( routeHash == null || routeHash.isEmpty())
            return -1;

        String selection;
        ContentResolver contResolver = getContentResolver();

        selection = "sectorhash = ? AND spothash = ? AND regionhash = ?";
        // The corner is written into the selection as a quoted literal, while the hashes go
        // through selection arguments.
        selection += " AND corner = '" + imageCount + "'";
        selection += " AND ispitch = 0";
        Cursor cursor = contResolver.query(ACContentProvider.IMAGES_URI, null, selection, selectionArgs(sectorHash, spotHash, regionHash), null);
        if( cursor.moveToFirst()) {
            String imageHash = cursor.getString( cursor.getColumnIndexOrThrow("hash"));
            cursor.close();
            selection = "sectorhash = ? AND spothash = ? AND regionhash = ?";
            // The extra parenthesis works only if the provider wraps the selection in parentheses.
            // The result then groups rows by route hash, so each route is counted once.
            selection += " AND imghash = ?) GROUP BY (hash";
            cursor = contResolver.query( ACContentProvider.ROUTES_URI, null, selection, selectionArgs(sectorHash, spotHash, regionHash, imageHash), "routeorder, dirty DESC");
            int order = -1;
            // Routes are ordered by routeorder, then dirty descending. For example, rows A, B, C
            // with routeHash B give order 1.
            while (cursor.moveToNext()) {
                order++;
                String hash = cursor.getString( cursor.getColumnIndexOrThrow("hash"));
                if( hash.equals( routeHash)) {
                    byte[] blobData = cursor.getBlob( cursor.getColumnIndexOrThrow("spline"));
                    splineLength = computeSplineLength( blobData);
                    cursor.close();
                    return order;
                }
            }
        }
        cursor.close();

        return -1;

    }

    /**
     * Returns the number of pages for the sector and appends each page's corner to cornerList. For
     * images with no local file, it queues downloads through ApiService and raises pendingCount by
     * two per image.
     */
    private int loadSectorImages( String sectorHash, String spotHash, String regionHash, int filter) {

        Cursor c;
        ContentResolver contResolver = getContentResolver();
        String selection = "sectorhash = ? AND spothash = ?"
                + " AND ispitch = 0 AND regionhash = ?";
        Cursor cursor = contResolver.query(ACContentProvider.IMAGES_URI, null, selection, selectionArgs(sectorHash, spotHash, regionHash), "corner");

        // With no images, the dialog offers to open InfoRegion for downloading, or to finish.
        if( cursor == null || cursor.getCount() == 0) {
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder( this);
            dialogBuilder.title( getResources().getString(R.string.no_sector_data));
            dialogBuilder.content( getResources().getString(R.string.proceed_to_download));
            dialogBuilder.positiveText( R.string.ok);
            dialogBuilder.negativeText( R.string.cancel);

            dialogBuilder.callback( new MaterialDialog.ButtonCallback() {
                @Override
                public void onNegative(MaterialDialog dialog) {
                    dialog.dismiss();
                    finish();
                }

                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.dismiss();
                    String intName = "";
                    ContentResolver contResolver = getContentResolver();
                    String selection = "hash = ?";
                    Cursor c = contResolver.query(ACContentProvider.REGIONS_URI, null, selection, selectionArgs(regionHash), null);
                    if( c.moveToFirst()) {
                        intName = c.getString(c.getColumnIndexOrThrow("intname"));
                    }
                    c.close();
                    Intent i = new Intent(getApplicationContext(), InfoRegion.class);
                    i.putExtra("hash", regionHash);
                    i.putExtra("name", regionName);
                    i.putExtra("spothash", spotHash);
                    i.putExtra("sectorhash", sectorHash);
                    i.putExtra("intname", intName);
                    i.putExtra("countryid", countryId);
                    startActivity(i);
                finish();


                }
            });

            dialogBuilder.show();

        }


        int pageNumber = 0;

        while( cursor.moveToNext()) {

            // The type filter applies only when the sector has routes at all. Images then need at
            // least one route of the filtered type, or they are skipped without taking a page.
            c = contResolver.query( ACContentProvider.ROUTES_URI, null, "sectorhash = ?", selectionArgs(sectorHash), null);
            int size = c.getCount();
            c.close();
            if( size > 0 && filter != -1) {
                filterActive = 1;
                String imageHash = cursor.getString( cursor.getColumnIndexOrThrow("hash"));
                c = contResolver.query( ACContentProvider.ROUTES_URI, null, "imghash = ?" +
                        " AND rtype = " + Integer.toString( filter), selectionArgs(imageHash), null);
                int routeCount = c.getCount();
                c.close();
                if( routeCount == 0)
                    continue;
            }

            // An image that passes the filter always takes a page and a cornerList entry, even if
            // its download is skipped below.
            int corner = cursor.getInt(cursor.getColumnIndexOrThrow("corner"));
            cornerList.add( corner);

            pageNumber++;
            String sUri = cursor.getString( cursor.getColumnIndexOrThrow("localuri"));
            if( sUri == null || sUri.isEmpty()) {
                // In boulder mode, missing images outside the pageStart..pageEnd range are not
                // downloaded, though they still count as pages.
                if( (isForBoulder == 1) &&
                        (corner < pageStart + 1 || corner > pageEnd + 1))
                    continue;

                boolean connect;
                NetworkChecker nc = new NetworkChecker( this);
                connect = nc.isConnected();
                // When offline, a snackbar is shown and nothing is queued, so pendingCount stays
                // unchanged for that image.
                if( !connect) {
                    Snackbar.make( findViewById(R.id.info_sector_top_layout), R.string.no_internet, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else {
                    SharedPreferences sp = getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                    String criteria = cursor.getString(cursor.getColumnIndexOrThrow("hash"));
                    // Sector pitches are requested only while nothing is pending, which means only
                    // with the first image queued. That request is not counted in pendingCount.
                    if( pendingCount == 0)
                        ApiService.syncGet( this, buildRequestJson( criteria, 0), "/getsectorpitches/", ACContentProvider.PITCHES_URI, false);
                    ApiService.syncGet( this, buildRequestJson( criteria, 0), "/getimageroutes/", ACContentProvider.ROUTES_URI, false);
                    pendingCount++;
                    // Image width comes from RouteUtils.screenWidths at the "imagequality"
                    // preference index, which defaults to 1.
                    ApiService.syncGet( this, buildRequestJson( criteria, RouteUtils.screenWidths[sp.getInt("imagequality", 1)]), "/downloadnewestimages/", ACContentProvider.IMAGES_URI, true);
                    pendingCount++;
                }
            }

        }

        cursor.close();
        return pageNumber;
    }


    /**
     * Averages the values decodeEvenByte gives for n = (length - 4) / 4 steps, then divides by the
     * value decodeByte gives at index 0. For example, a 20-byte array gives n = 4. With fewer than
     * 8 bytes, n is 0 and the float division yields NaN.
     */
    private float computeSplineLength( byte[] splineData) {

        int encShift = 4;
        float sumOfAvg = 0;
        for( int i = 0; i < (splineData.length - encShift)/ encShift; i++) {
            float avgLength = (float) SplineCodec.decodeEvenByte( splineData, i, deviceId);
            sumOfAvg += avgLength;
        }
        sumOfAvg = sumOfAvg / ((splineData.length - encShift)/ encShift);

        sumOfAvg = sumOfAvg / SplineCodec.decodeByte( splineData, 0, deviceId);

        return sumOfAvg;

    }



    /**
     * Builds a fresh array of selection arguments. A null value becomes the literal text "null",
     * because String.valueOf(Object) is chosen for String arguments.
     */
    private static String[] selectionArgs( String... values) {
        String[] args = new String[values.length];
        for( int i = 0; i < values.length; i++)
            args[i] = String.valueOf( values[i]);
        return args;
    }

    /**
     * Builds the request body with a one-element "data" array holding the hash, the resolution,
     * the device id and the saved account login (empty when none is saved). On a JSONException the
     * partly filled object is still returned.
     */
    private JSONObject buildRequestJson( String hash, int resolution) {
        JSONObject json = new JSONObject();

        String androidId = Settings.Secure.getString( getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        String login = preferences.getString( "account", "");
        JSONArray jsArray = new JSONArray();
        jsArray.put( hash);

        try {
            json.put("data", jsArray);
            json.put("resolution", resolution);
            json.put("deviceid", androidId);
            json.put("login", login);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Re-enables swiping once the scroll view reaches an edge with a page beyond it. For example,
     * with 3 pages, reaching the first edge on page 2 or the other edge on page 0 leaves swiping
     * off.
     */
    @Override
    public void onEdgeChanged( boolean atFirst) {

        if( atFirst && currentPage < pageCount - 1 ||
            !atFirst && currentPage > 0)
            pager.setSwypable( true);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if( resultCode == RESULT_OK){

            // Handles a route picked in the recommendations screen or the sector list.
            if( requestCode == 768) {
                String routeHash = data.getStringExtra("routehash");
                int prevPage = currentPage;
                // "page" is the 0-based corner in the whole sector; the pager shows only cornerList.
                int corner = data.getIntExtra( "page", 0) + 1;
                // Maps the corner to its pager index. For example, cornerList [2, 5, 7] with page
                // 4 gives corner 5 and index 1. A corner not in the list falls back to index 0.
                currentPage = Math.max(0, cornerList.indexOf(corner));
                routeIndex = findRouteOrder(routeHash, corner);
                if( pager != null) {
                    pager.setCurrentItem(currentPage, true);
                    SectorInfoFragment.setPreviousPage(currentPage + 1);
                    SectorInfoFragment.setStartPage(currentPage + 1);

                    // The adapter's first page is reset before the target page is refreshed and
                    // given the route's spline length.
                    adapter.resetFirstPage();
                    adapter.refreshPage( currentPage);
                    adapter.setPageAverage( routeIndex, currentPage, splineLength);
                    // The pitch average is passed on only when the jump was shorter than two
                    // pages.
                    if( (Math.abs( currentPage - prevPage)) < 2) {
                        adapter.setPitchAverage(routeIndex, currentPage, splineLength);
                    }
                    // In no-photo mode, a result without a route hash closes the screen; otherwise
                    // that route is flagged on its page.
                    if( noPhoto) {
                        if (routeHash != null && !routeHash.isEmpty())
                            adapter.setPageFlagged( routeIndex, currentPage, noPhoto);
                        else {
                            finish();
                        }
                    }
                }
            }
            // A failed result under code 769 stops listening for downloads and closes the screen.
            // The try block absorbs the exception thrown when the receiver is already
            // unregistered.
            if( requestCode == 769) {
                if( !data.getBooleanExtra("success", false)) {
                    if( downloadReceiver != null) {
                        try {
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    finish();
                }
            }

        }

    }

    /**
     * Opens the sector list with request code 768, so the route picked there comes back through
     * onActivityResult.
     */
    void openSectorList() {
        Intent i = new Intent(getApplicationContext(), SectorList.class);
        i.putExtra("title", title);
        i.putExtra("sectorhash", sectorHash);
        i.putExtra("spothash", spotHash);
        i.putExtra("regionhash", regionHash);
        i.putExtra("nophoto", noPhoto);
        startActivityForResult( i, 768);
    }


    /**
     * Maps one filter bit (1, 2, 4, 8, 16) to the route-type code 3 to 7 used in the rtype column.
     * Any other value, including combined bits or 0, gives -1, which loadSectorImages treats as no
     * filter.
     */
    private int filterToCode( int filter) {
        int filterNumber = -1;
        switch( filter) {
            case 1:{
                filterNumber =  3;
                break;
            }
            case 2:{
                filterNumber = 4;
                break;
            }
            case 4:{
                filterNumber = 5;
                break;
            }
            case 8:{
                filterNumber = 6;
                break;
            }
            case 16:{
                filterNumber = 7;
                break;
            }
            default: break;
        }

        return filterNumber;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.info_sector_options_menu, menu);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu( Menu menu) {
        MenuItem myMenuItem = menu.findItem(R.id.info_sector_list);
        // The sector-list entry is hidden whenever a type filter or a page range narrows the
        // pages.
        if( filterActive > 0)
            myMenuItem.setVisible( false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.info_sector_list: {
                openSectorList();
                return true;
            }

            case android.R.id.home:
                // Up calls the base Back handling directly, skipping the page release in this
                // class's onBackPressed.
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRouteSelected(int page, int routeOrder) {
        Log.i( "InfoSector", "onSelect");
        // Fragments report 1-based pages, while the adapter takes 0-based indexes.
        adapter.movePage( page - 1, routeOrder);
    }


    /**
     * Counts down download broadcasts. Any error aborts the wait; the last success triggers
     * onDownloadsComplete.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if( intent.hasExtra( "error")) {
                // On error the receiver unregisters without decrementing pendingCount, so
                // onDownloadsComplete never runs and the pager is not built.
                if (intent.getBooleanExtra("error", false)) {
                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                        } catch( IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
                    Toast.makeText( context, context.getResources().getString(R.string.download_error), Toast.LENGTH_LONG).show();
                    return;
                }
            }

            pendingCount--;
            // The receiver unregisters before the pager is built, so no late broadcast can
            // decrement pendingCount below 0.
            if( pendingCount == 0) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
                onDownloadsComplete();
            }

        }
    }


    /**
     * Runs once all queued downloads have reported. It marks cache state, dismisses the progress
     * dialog and then builds the pager as onCreate would have.
     */
    private void onDownloadsComplete() {

        String selection;

        ContentResolver contResolver = getContentResolver();
        selection = "regionhash = ? AND spothash = ? AND " +
                "sectorhash = ? AND ispitch = 1";
        Cursor cursor = contResolver.query(ACContentProvider.IMAGES_URI, null, selection, selectionArgs(regionHash, spotHash, sectorHash), null);
        // Cached flags are written only for an unfiltered sector with no pitch images. Its sector
        // and spot cursors are closed only on this path.
        if( filter == -1) {
            // The sector is marked cached. The spot follows when every sector row of the spot is
            // cached, and the region when every spot row is cached. For example, 3 of 3 cached
            // sectors mark the spot. An empty list also passes, since 0 >= 0.
            if (cursor.getCount() == 0) {
                selection = "regionhash = ? AND spothash = ? AND " +
                        "hash = ?";
                ContentValues values = new ContentValues();
                values.put("cached", 1);
                contResolver.update(ACContentProvider.SECTORS_URI, values, selection, selectionArgs(regionHash, spotHash, sectorHash));
                selection = "spothash = ? AND regionhash = ?";
                // The sectors are read after the update above, so this sector already counts as
                // cached.
                Cursor sectors = contResolver.query(ACContentProvider.SECTORS_URI, null, selection, selectionArgs(spotHash, regionHash), null);
                int cachedCount = 0;
                while (sectors.moveToNext()) {
                    if (sectors.getInt(sectors.getColumnIndexOrThrow("cached")) == 1)
                        cachedCount++;
                }
                selection = "regionhash = ? AND " +
                        "hash = ?";
                if (cachedCount >= sectors.getCount())
                    contResolver.update(ACContentProvider.SPOTS_URI, values, selection, selectionArgs(regionHash, spotHash));
                selection = "regionhash = ?";
                Cursor spots = contResolver.query(ACContentProvider.SPOTS_URI, null, selection, selectionArgs(regionHash), null);
                cachedCount = 0;
                while (spots.moveToNext()) {
                    if (spots.getInt(spots.getColumnIndexOrThrow("cached")) == 1)
                        cachedCount++;
                }
                selection = "hash = ?";
                if (cachedCount >= spots.getCount())
                    contResolver.update(ACContentProvider.REGIONS_URI, values, selection, selectionArgs(regionHash));
                spots.close();
                sectors.close();
            }
        }
        cursor.close();

        if( progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch( IllegalArgumentException e) {
                e.printStackTrace();
            }
        }


        // In no-photo mode, the sector list opens on top of the pager being built below.
        if( noPhoto)
            openSectorList();
        final Context appContext = context;
        if( showTeaser) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Intent i = new Intent(appContext, TeaserDescriptionActivity.class);
                    i.putExtra("hash", spotHash);
                    i.putExtra("regionHash", regionHash);
                    i.putExtra("name", spotName);
                    startActivity(i);
                    overridePendingTransition(R.anim.enter, R.anim.exit);
                    finish();
                }
            }, 1000);
        }


        // The route order is looked up again because the route rows for the image may only now be
        // present.
        routeIndex = findRouteOrder(routeHash, currentPage + 1 + ((pageStart > -1) ? pageStart : 0)); // find route order for current route


        // Builds the pager with the same arguments and start page as the direct path in onCreate.
        adapter = new SectorPagerAdapter(getSupportFragmentManager(), sectorHash, spotHash, regionHash, regionName, countryId, pageCount, routeIndex, splineLength, filter, precision, spotName, routeName, this.intName, isForBoulder, filterActive);
        pager = (ACViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(pageChangeListener);
        pager.setCurrentItem(currentPage, true);
        SectorInfoFragment.setPreviousPage(currentPage + 1);
        SectorInfoFragment.setStartPage(currentPage + 1);

    }

}
