/*
 * Shows one page of a sector: a photo with routes drawn over it, which the user can pan,
 * pinch-zoom and tap to select routes. onCreateView copies the page arguments into fields, many of
 * them static and so shared by every page, and registers a layout listener. Once sizes exist, that
 * listener loads and scales the photo, stacks a RouteDrawView on it and sizes the info panel,
 * social bar and page dots. A tap is mapped back through the view matrix, hit-tested by routeAt
 * and reported to the host activity through RouteSelectListener. Static helpers query the content
 * provider for photos, routes and grades and render a sector into an off-screen bitmap.
 */
package com.melnetia.melnetia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Iterator;

public class SectorInfoFragment extends Fragment implements ScaleGestureDetector.OnScaleGestureListener {


    /**
     * State of the current gesture: DRAG starts only on a down while zoomed in, ZOOM on a second
     * pointer, and both go back to NONE on the final up.
     */
    private enum TouchMode
    {
        NONE,
        DRAG,
        ZOOM
    }

    private TouchMode touchMode = TouchMode.NONE;
    /**
     * Zoom factor applied to the sector view; onScale keeps it between 1 and 2.
     */
    private float scale = 1.0f;
    /**
     * Factor of the last accepted scale step; 0 means none yet, and onScale resets it to 0 when a
     * step's sign differs from the previous one.
     */
    private float lastScaleFactor = 0f;
    /**
     * Finger position minus the pan already applied, so a new drag continues from the current pan
     * instead of jumping back.
     */
    private float dragStartX = 0f;
    private float dragStartY = 0f;
    /**
     * Pan limits, recomputed from the view size and the scale on each drag or zoom event.
     */
    private float maxDx = 0f;
    private float maxDy = 0f;
    private float translateX = 0f;
    private float translateY = 0f;
    /**
     * Pan committed at the last ACTION_UP; a tap is recognised only while the current pan still
     * matches it within 0.1 px.
     */
    private float prevTranslateX = 0f;
    private float prevTranslateY = 0f;
    /**
     * Down position in unscaled sector view coordinates, compared with the up position to tell a
     * tap from a drag.
     */
    private int touchDownX;
    private int touchDownY;

    /**
     * This and the other static fields are shared by every instance of the fragment; each
     * onCreateView overwrites them with its own page's arguments, so they hold the values of the
     * page created last.
     */
    public static String sectorHash;
    protected Activity activity;
    private static String spotHash;
    private static String regionHash;

    private FrameLayout sectorView;
    private ImageView photoView;
    /**
     * Hash of the image row whose photo is shown; routes are queried by it, and the update
     * receiver does nothing while it is null.
     */
    private String photoHash;
    private boolean hasLayout;
    private FrameLayout infoSectorLayout;
    private FrameLayout parentView;
    private RelativeLayout pagerIndicator;
    private Context appContext;
    /**
     * One-based page number from the "page" argument; selection offsets are compared against
     * pageIndex - 1.
     */
    private int pageIndex;
    private RouteDrawView sectorOverlay;
    private int parentWidth;
    /**
     * Displayed photo size in pixels after scaling to the view height, widened to at least one
     * pixel more than the parent width.
     */
    private int photoWidth;
    private int photoHeight;
    private int contentWidth;
    private ACHorizontalScrollView scrollView;
    public UpdateReceiver updateReceiver = new UpdateReceiver();
    public static String sortColumn;
    private View rootView;
    /**
     * Page shown before this one; scrollToPage uses it to decide whether to jump to the right or
     * the left end of the photo.
     */
    private static int previousPage;
    private static int pagerWidth;
    private static int pagerLeftMargin;
    private static int layoutWidth;
    private static int layoutHeight;

    private static int previousRoute;
    /**
     * One corner value per page, indexed by pageIndex - 1; loadSectorPhoto reads it whenever no
     * explicit image hash is given.
     */
    private static ArrayList cornerList =  null;
    private static int startPage;
    /**
     * Selected route shared by all pages: the index points into the overlay's route list, the
     * offset is the zero-based page it belongs to, and the index is -1 when nothing is selected.
     */
    private static SelectionState selection = new SelectionState();
    private static int pageCount;
    private static int startSelectedRoute;
    private static float averageRouteX;
    /**
     * Route type passed to queryRoutes; -1 loads every type.
     */
    private static int filter;
    /**
     * Tap tolerance in dp used by routeAt; it is 10 when the argument is missing.
     */
    private static int selectPrecision;

    RouteInfoLayout routeInfo;
    RouteSocialBar socialBar;

    private static int countryId;
    private static String spotName;

    private static int forBoulder;
    private static String sectorName;
    private static String sectorIntName;
    private boolean selectDisabled;
    private static String regionName;

    RouteSelectListener listener;
    /**
     * Implemented by the host activity, which onAttach casts to this type; a tap reports the page
     * and the hit route index, or -1 when nothing was hit.
     */
    public interface RouteSelectListener {

        public void onRouteSelected(int offset, int index);
    }

    /**
     * Lets the anonymous layout listener hand this fragment to routeInfo and socialBar, where a
     * plain this would be the listener.
     */
    private final SectorInfoFragment self = this;
    private boolean fromBoulder;
    FloatingActionButton detailsFab;


    /**
     * Runs after a layout pass, when the root layout and its children have real sizes, so
     * everything that depends on measured heights and widths is set up here.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout() {
            if (!hasLayout)
            {
                // loadSectorPhoto picks the corner at pageIndex - 1 and returns null when no
                // stored image matches, which leaves the page without a photo or an overlay.
                MarkerIcon bm = loadSectorPhoto(activity, pageIndex, sectorHash, spotHash, regionHash, 0, null);
                if (bm != null && bm.iconBitmap != null) {
                    photoHash = bm.title;
                    int w = bm.iconBitmap.getWidth();
                    int h = bm.iconBitmap.getHeight();
                    if (infoSectorLayout == null)
                        return;
                    parentWidth = infoSectorLayout.getWidth();


                    int sh = ScreenUtils.getScreenHeight(activity);
                    photoView = (ImageView)rootView.findViewById(R.id.sector_photo);
                    int nw;
                    photoHeight = photoView.getHeight();
                    // When the photo view is less than two thirds of the screen height, or not
                    // sized yet (the float division then gives infinity), the screen height is
                    // used instead: a 1920 px screen over a 1000 px view gives 1.92 > 1.5, so the
                    // height becomes 1920.
                    if ((float)sh/photoHeight > 1.5f)
                        photoHeight = sh;
                    // Width keeps the photo's aspect ratio at the chosen height: a 4000×3000 photo
                    // at a height of 1000 px becomes 1333 px wide.
                    nw = (int)(w * ((float)photoHeight / h));
                    photoWidth = nw;
                    contentWidth = photoWidth;
                    // A photo no wider than the parent is stretched to the parent width + 1, e.g.
                    // 1081 px on a 1080 px parent, so the content is always wider than its parent.
                    if (photoWidth <= parentWidth) {
                        contentWidth = parentWidth + 1;
                        photoWidth = parentWidth + 1;
                    }
                    bm.iconBitmap.getWidth();
                    // scaleBitmapForDisplay produces the bitmap at the computed size; the original
                    // is recycled right after and must not be used again.
                    Bitmap scaled = ImageFiles.scaleBitmapForDisplay(getContext(),
                            bm.iconBitmap, 1, photoWidth, photoHeight, true);
                    w = scaled.getWidth();
                    h = scaled.getHeight();
                    bm.iconBitmap.recycle();
                    bm.iconBitmap = null;
                    photoView = (ImageView)rootView.findViewById(R.id.sector_photo);
                    photoView.setLayoutParams(new FrameLayout.LayoutParams(photoWidth, photoHeight));
                    photoView.setImageBitmap(scaled);

                    // The overlay gets the same size as the scaled photo so the route points it
                    // draws line up with the image beneath.
                    sectorOverlay = new RouteDrawView(activity, photoWidth, photoHeight);
                    sectorOverlay.setDrawingCacheEnabled(true);

                    sectorOverlay.loadRoutes(queryRoutes(photoHash, filter), sortColumn);

                    sectorView = (FrameLayout) rootView.findViewById(R.id.info_sector_view);

                    RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(photoWidth, photoHeight);
                    sectorView.addView(sectorOverlay, relParams);
                    invalidateOverlay();
                    // Aligns the scroll position with the direction the user came from; see
                    // scrollToPage.
                    scrollToPage(previousPage, pageIndex);

                    layoutWidth = infoSectorLayout.getMeasuredWidth();
                    layoutHeight = infoSectorLayout.getMeasuredHeight();

                    // Both entries read actionBarSize; the value at index 1 becomes the top
                    // margin, or -1 when the theme does not define it.
                    int[] textSizeAttr = new int[] { android.R.attr.actionBarSize, android.R.attr.actionBarSize };
                    int indexOfAttrTextSize = 0;
                    TypedValue tv = new TypedValue();
                    TypedArray array = appContext.obtainStyledAttributes(tv.data, textSizeAttr);
                    float marginTop = array.getDimension(indexOfAttrTextSize, -1);
                     marginTop = array.getDimension(1, -1);
                    routeInfo = (RouteInfoLayout) rootView.findViewById(R.id.route_info_window);
                    // These heights are only valid after layout, which is why the info panel is
                    // configured inside this listener and not in onCreateView.
                    routeInfo.collapsedHeight = ((LinearLayout)rootView.findViewById(R.id.route_info_window_one)).getHeight();
                    routeInfo.upHeight = ((LinearLayout)rootView.findViewById(R.id.route_info_window_two)).getHeight();
                    routeInfo.swipeThreshold = ((TextView)rootView.findViewById(R.id.route_info_ascents)).getHeight();
                    socialBar = (RouteSocialBar) rootView.findViewById(R.id.route_social_bar);
                    routeInfo.bottomOffset = socialBar.getHeight();
                    routeInfo.parentHeight = layoutHeight;
                    routeInfo.layoutWidth = layoutWidth;
                    routeInfo.bottomMargin = (int)marginTop;
                    routeInfo.activity = self;


                    // The social bar spans the full layout width and sits just below the action
                    // bar height.
                    FrameLayout.LayoutParams rParl = new FrameLayout.LayoutParams(layoutWidth, socialBar.getHeight());

                    rParl.leftMargin = 0;
                    rParl.topMargin = (int)marginTop;

                    socialBar.setLayoutParams(rParl);
                    socialBar.pendingRequest = layoutWidth;
                    socialBar.pendingCode = socialBar.getHeight();
                    socialBar.host = self;
                    socialBar.sectorView = sectorView;
                    routeInfo.initLayout();

                    layoutWidth = infoSectorLayout.getMeasuredWidth();
                    // The pager indicator takes 93% of the width, centred, and ends at 97% of the
                    // height: for 1080×1800 it is 1004 px wide, has a 38 px left margin and a top
                    // of 1746 minus its own height.
                    pagerWidth = (int)(layoutWidth / 100f * 93);
                    pagerLeftMargin = (layoutWidth - pagerWidth)/2;
                    pagerIndicator = (RelativeLayout)rootView.findViewById(R.id.info_sector_pager_indicator);
                    int ph = pagerIndicator.getHeight();
                    int ptm = (int)(layoutHeight / 100f * (97) - ph);
                    FrameLayout.LayoutParams pagerParams = new FrameLayout.LayoutParams(pagerWidth,
                            ph);
                    pagerParams.leftMargin = pagerLeftMargin;
                    pagerParams.topMargin = ptm;

                    pagerIndicator.setLayoutParams(pagerParams);


                    LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.info_sector_pager_container);
                    FrameLayout.LayoutParams dotViewParams;
                    // One dot per page, with pages counted from 1; the dot of this page is drawn
                    // filled.
                    for (int i = 1; i <= pageCount; i++)
                    {
                        dotViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        ImageView dotView = new ImageView(activity);
                        dotView.setLayoutParams(dotViewParams);
                        dotView.setPadding(0, 4, 4, 0);
                        if (pageIndex != i)
                            dotView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.circle_empty));
                        else
                             dotView.setImageDrawable(activity.getResources().getDrawable(R.mipmap.circle_filled));
                        layout.addView(dotView);
                    }
                    // Restores an existing selection when it belongs to this page: the info panel
                    // and social bar are shown and the page dots hidden; otherwise the dots are
                    // shown and both panels are hidden.
                    if (selection.getIndex() >= 0 && selection.getOffset() == pageIndex - 1)
                    {
                         routeInfo.showRoute(sectorOverlay.routes.get(selection.getIndex()), true);
                         socialBar.show(true);
                         pagerIndicator.setVisibility(View.INVISIBLE);
                     }
                     else
                    {
                         pagerIndicator.setVisibility(View.VISIBLE);
                         routeInfo.hideLayout(false);
                         socialBar.hide(false);
                     }

                    // The route to pre-select at start is applied only on the start page, which
                    // also scrolls the photo to the route's horizontal centre.
                    if (startSelectedRoute >= 0 && pageIndex == startPage)
                        highlightRoute(startSelectedRoute, averageRouteX);
                }
                // Also reached when no photo was found, so the setup is attempted only once.
                if (infoSectorLayout != null && infoSectorLayout.getViewTreeObserver().isAlive())
                    infoSectorLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    };


    /**
     * Returns the index of the route near the tap in unscaled overlay coordinates, or -1. Start
     * points of all routes are tested first, with a box of twice selectPrecision dp, so with a
     * precision of 10 a start point within 20 dp on both axes wins. After that the points of route
     * i are tested with selectPrecision dp; for routes that have a start point, that box is
     * widened horizontally to 1.2 times.
     */
    private int routeAt(int eventX, int eventY) {
        int i, j;

        for (i = 0; i < sectorOverlay.routes.size(); i++) {
            for (j = 0; j < sectorOverlay.routes.size(); j++)
            {
                if (sectorOverlay.routes.get(j).startPoint == null)
                    continue;
                if (Math.abs(sectorOverlay.routes.get(j).startPoint.col - eventX) < DimensionUtil.dpToPx(activity, selectPrecision * 2)
                    && Math.abs(sectorOverlay.routes.get(j).startPoint.row - eventY) < DimensionUtil.dpToPx(activity, selectPrecision * 2))
                    return j;
            }
            // Scaled points come from getScaledPoint, so they are compared in the overlay's own
            // space; the first route in list order with a close point wins.
            for (j = 0; j < sectorOverlay.routes.get(i).points.length; j++)
            {
                if (sectorOverlay.routes.get(i).startPoint == null) {
                    if (Math.abs(sectorOverlay.routes.get(i).getScaledPoint(j).col - eventX) < DimensionUtil.dpToPx(activity, selectPrecision)
                            && Math.abs(sectorOverlay.routes.get(i).getScaledPoint(j).row - eventY) < DimensionUtil.dpToPx(activity, selectPrecision))
                        return i;
                }
                else {
                    if (Math.abs(sectorOverlay.routes.get(i).getScaledPoint(j).col - eventX) < DimensionUtil.dpToPx(activity, (int)((float)selectPrecision * 1.2))
                            && Math.abs(sectorOverlay.routes.get(i).getScaledPoint(j).row - eventY) < DimensionUtil.dpToPx(activity, selectPrecision))
                        return i;
                }
            }
        }
        return -1;
    }


    static void setPreviousRoute(int index){
        previousRoute = index;
    }

    static void setStartPage(int index){
        startPage = index;
    }
    /**
     * Copies into a fresh list, unboxing each element as an Integer, so later changes to the
     * caller's list do not change which corner loadSectorPhoto picks; a null element throws on
     * unboxing.
     */
    public static void setCornerList(ArrayList list){
        cornerList = new ArrayList();
        Iterator<Integer> iterator = list.iterator();
        while (iterator.hasNext())
        {
            int c = iterator.next();
            cornerList.add(c);
        }
    }

    static void setPreviousPage(int pageNum){
        previousPage = pageNum;
    }



    /**
     * Applies scale and pan to the sector view itself; the touch listener inverts this same matrix
     * to map taps back.
     */
    private void applyZoom()
    {
        getSectorView().setScaleX(scale);
        getSectorView().setScaleY(scale);
        getSectorView().setTranslationX(translateX);
        getSectorView().setTranslationY(translateY);
    }

    /**
     * Returns the first non-empty detimghash among the pitch rows of the route in the current
     * sector, spot and region, or an empty string when none has one; selectRoute shows the details
     * button only when this is non-empty.
     */
    private String findPhotoHash(String routeHash)
    {
        String hash = "";
        ContentResolver cr = activity.getContentResolver();
        String where = "sectorhash = ? AND " +
                "spothash = ? AND " +
                "regionhash = ? AND " +
                "routehash = ?";
        String[] whereArgs = { String.valueOf(sectorHash), String.valueOf(spotHash),
                String.valueOf(regionHash), String.valueOf(routeHash) };

        Cursor c = cr.query(ACContentProvider.PITCHES_URI, null, where, whereArgs, null);
        while (c.moveToNext()) {
            hash = c.getString(c.getColumnIndex("detimghash"));
            if (!hash.isEmpty())
                break;

        }
        c.close();
        if (hash.isEmpty())
            return "";
        return hash;
    }

     private View getSectorView() {
        return sectorView;
    }

    /**
     * Returns the grade and secondary grade of the route's highest-graded pitch in the sector; on
     * ties the first row read wins, and with no rows both values stay -1. Pitches graded 12/3,
     * 15/1 and 15/4 give 15 and 1.
     */
    static IntPair queryGrades(Context con, String routeHash, String sectorHash) {
        IntPair grades = new IntPair();
        int maxGrade = -1;
        int maxSecGrade = -1;
        String hash = "";
        ContentResolver cr = con.getContentResolver();
        String where = "sectorhash = ? AND " +
                "routehash = ?";
        String[] whereArgs = { String.valueOf(sectorHash), String.valueOf(routeHash) };

        Cursor c = cr.query(ACContentProvider.PITCHES_URI, null, where, whereArgs, null);
        while (c.moveToNext()) {
            hash = c.getString(c.getColumnIndex("hash"));
            int grade = c.getInt(c.getColumnIndex("grade"));
            int secGrade = c.getInt(c.getColumnIndex("secgrade"));
            routeHash = c.getString(c.getColumnIndex("routehash"));
            if (grade > maxGrade) {
                maxGrade = grade;
                maxSecGrade = secGrade;
            }

        }
        c.close();
        grades.setValues(maxGrade, maxSecGrade);
        return grades;
    }

    /**
     * Rows come sorted by routeorder, then with higher dirty values first, and are not grouped, so
     * a route stored in several rows appears once per row; the rtype condition is added only when
     * type is not -1.
     */
    static Cursor queryImages(Context con, String hash, int type) {
        Cursor c;

        ContentResolver cr = con.getContentResolver();
        String where = "imghash = ?";
        if (type != -1)
            where += " AND rtype = " + type;
        String[] whereArgs = { String.valueOf(hash) };

        c = cr.query(ACContentProvider.ROUTES_URI, null, where, whereArgs, "routeorder, dirty DESC");
        return c;
    }

    /**
     * Instance counterpart of queryImages, used for the displayed photo through the fragment's
     * activity; type -1 means no rtype condition.
     */
    Cursor queryRoutes(String hash, int type) {
        ContentResolver cr = activity.getContentResolver();
        String where = "imghash = ?";
        if (type != -1)
            where += " AND rtype = " + type;
        // appended inside the selection to group the rows by hash
        where += ") GROUP BY (hash";
        String[] whereArgs = { String.valueOf(hash) };

        Cursor c = cr.query(ACContentProvider.ROUTES_URI, null, where, whereArgs, "routeorder, dirty DESC");
        return c;
    }

    /**
     * pitch is one-based; without a matching row the IntPair keeps its defaults.
     */
    private IntPair queryPitchGrades(String routeHash, int pitch)
    {
        IntPair grades = new IntPair();

        ContentResolver cr = activity.getContentResolver();
        String where = "sectorhash = ? AND " +
                "spothash = ? AND " +
                "regionhash = ? AND " +
                "routehash = ? AND " +
                "pitchnum = ?";
        String[] whereArgs = { String.valueOf(sectorHash), String.valueOf(spotHash),
                String.valueOf(regionHash), String.valueOf(routeHash), Integer.toString(pitch) };

        Cursor c = cr.query(ACContentProvider.PITCHES_URI, null, where, whereArgs, null);
        // Only the first row is read if several rows share the pitch number.
        if (c.moveToFirst())
            grades.setValues(c.getInt(c.getColumnIndex("grade")),
                c.getInt(c.getColumnIndex("secgrade")));
        c.close();
        return grades;
    }

    /**
     * Loads the photo for one page of a sector from the images table and wraps it with its hash in
     * a MarkerIcon. It returns null when no row matches, when the stored path is null or empty, or
     * when reading the row throws NullPointerException. isPitch is matched against the ispitch
     * column.
     */
    static MarkerIcon loadSectorPhoto(Context context, int photoNum, String sectorHash, String spotHash, String regionHash, int isPitch, String hash)
    {
        String localPath;
        String photoHash;

        ContentResolver cr = context.getContentResolver();
        String where = "sectorhash = ? AND " +
                "spothash = ? AND " +
                "regionhash = ? AND " +
                "ispitch = ?";
        String filterValue;

        if (hash == null) {
            where += " AND corner = ?";
            // photoNum is one-based and clamped to the last corner: with three corners, page 5
            // uses index 2. Requires setCornerList to have run, since a null or empty list throws
            // here.
            filterValue = String.valueOf(cornerList.get(Math.min(photoNum - 1, cornerList.size() - 1)));
        }
        else {
            where += " AND hash = ?";
            filterValue = hash;
        }
        String[] whereArgs = { String.valueOf(sectorHash), String.valueOf(spotHash),
                String.valueOf(regionHash), String.valueOf(isPitch), filterValue };

        // Sorted by dirty descending, so the row taken is one with the highest dirty value.
        Cursor c = cr.query(ACContentProvider.IMAGES_URI, null, where, whereArgs, "dirty DESC");
        if (c.moveToFirst()) {

            try {
                // Uri.parse throws NullPointerException for a null localuri; the catch below turns
                // that into a null result after closing the cursor.
                localPath = Uri.parse(c.getString(c.getColumnIndex("localuri"))).getPath();
                photoHash = c.getString(c.getColumnIndex("hash"));
                c.close();
                if (localPath == null)
                    return  null;
                if (!localPath.isEmpty()) {
                    return new MarkerIcon(ImageFiles.decodeBitmapFile(localPath), photoHash, 0);

                }
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
                c.close();
                return null;
            }
        }

        c.close();

        return null;
    }



   /**
    * Forces the view to its current width and height with exact measure specs, lays it out at the
    * origin and draws it into a new ARGB_8888 bitmap; the view must already have a non-zero size,
    * since Bitmap.createBitmap rejects zero dimensions.
    */
   static Bitmap renderViewToBitmap(View view)
    {
        int w = view.getWidth();
        int h = view.getHeight();
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap bMapScaled = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bMapScaled);
        view.draw(canvas);
        return bMapScaled;
    }

    /**
     * Builds an off-screen copy of a sector page at the photo's native size, with every route of
     * the route's image drawn and those whose hash equals the given route's marked selected, and
     * returns it as a bitmap. Returns null when the image row is missing or its path is null or
     * empty.
     */
    static Bitmap renderSectorBitmap(Context context, Route route, String sortColumn)
    {
        Bitmap bmpWithBorder;
        Cursor c;
        String localPath;

        ContentResolver cr = context.getContentResolver();
        String where = "hash = ?";
        String[] whereArgs = { String.valueOf(route.imageHash) };

        c = cr.query(ACContentProvider.IMAGES_URI, null, where, whereArgs, null);
        if (c.moveToFirst()) {
            localPath = Uri.parse(c.getString(c.getColumnIndex("localuri"))).getPath();
            c.close();
            if (localPath == null)
                return null;
            if (!localPath.isEmpty()) {
                MarkerIcon bm = new MarkerIcon(ImageFiles.decodeBitmapFile(localPath), route.imageHash, 0);
                int w = bm.iconBitmap.getWidth();
                int h = bm.iconBitmap.getHeight();
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                View popupView = layoutInflater.inflate(R.layout.sector_layout, null);
                FrameLayout pop = (FrameLayout) popupView.findViewById(R.id.sector_layout);
                pop.setLayoutParams(new FrameLayout.LayoutParams(w, h));
                ImageView v = new ImageView(context);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        w,
                        h
                );
                v.setImageBitmap(bm.iconBitmap);
                pop.addView(v, params);
                RouteDrawView sectorOverlay = new RouteDrawView(context, w, h);
                sectorOverlay.setDrawingCacheEnabled(true);

                sectorOverlay.loadRoutes(queryImages(context, route.imageHash, -1), sortColumn);
                for (Route currentRoute : sectorOverlay.routes)
                {
                    if (currentRoute.hash.equals(route.hash))
                        currentRoute.selected = true;
                }

                RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(w, h);
                pop.addView(sectorOverlay, relParams);
                // Gives the inflated view its size, because renderViewToBitmap reads getWidth and
                // getHeight, which are 0 for a view that was never laid out.
                popupView.layout(0, 0, w, h);
                bmpWithBorder = renderViewToBitmap(popupView);
                return  bmpWithBorder;
            }

        }

        c.close();
        return null;
    }

    /**
     * Expands the route info to full size and shows the social bar whatever the argument; enabled
     * only sets the lock flag. Does nothing before the layout listener has bound both views.
     */
    public void setRouteInfoEnabled(boolean enabled) {
        if (routeInfo == null || socialBar == null)
            return;
        routeInfo.expandToFull(false);
        socialBar.show(false);
        routeInfo.isLocked = enabled;
    }

    /**
     * Coming back from a later page scrolls to the right end of the photo, and going on to a later
     * page scrolls back to its left start, each only when not already there. Nothing happens when
     * newPage is pageCount or higher, or before the scroll view exists.
     */
    void scrollToPage(int oldPage, int newPage)
    {
        if (newPage >= pageCount || scrollView == null)
            return;
        if (oldPage > newPage && scrollView.getScrollX() == 0)
            scrollView.fullScroll(View.FOCUS_RIGHT);
        if (oldPage < newPage && scrollView.getScrollX() > 0)
            scrollView.fullScroll(View.FOCUS_LEFT);
     }

    /**
     * Writes the shared selection, so it affects every page, not only this one.
     */
    public void setSelection(int index, int offset)
    {
        selection.setPosition(index, offset);
    }

    /**
     * Also static: the start route and its normalised centre X are read by whichever page equals
     * startPage.
     */
    public void setStartRoute(int index, float averageX)
    {
        startSelectedRoute = index;
        averageRouteX = averageX;
    }

    /**
     * Re-aligns the scroll position each time the page becomes visible; for pageIndex equal to
     * pageCount the check passes, but scrollToPage itself returns without scrolling.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (pageIndex <= pageCount)
            scrollToPage(previousPage, pageIndex);
     }

    /**
     * Clearing goes through the negative-index branch of selectRoute.
     */
    void clearSelection()
    {
        selectRoute(-1);
    }

    /**
     * Requires a valid selection: with index -1 or an index beyond the overlay's list, get throws.
     * The detail getter below has the same requirement.
     */
    String getSelectedRouteHint() {
        return sectorOverlay.routes.get(selection.getIndex()).extraText5;
    }



    /**
     * The host activity must implement RouteSelectListener, or this cast throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (RouteSelectListener) activity;
        this.activity = activity;
    }

    String getSelectedRouteDetail() {
        return sectorOverlay.routes.get(selection.getIndex()).extraText4;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        Log.i("ZoomLayout", "onScale" + Float.toString(scaleFactor));

        if (lastScaleFactor == 0
                || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor)))
        {
            scale *= scaleFactor;
            scale = Math.max(1, Math.min(scale, 2.0f));
            lastScaleFactor = scaleFactor;
        }
        else {
            lastScaleFactor = 0;
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.i("ZoomLayout", "onScaleBegin");
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
          Log.i("ZoomLayout", "onScaleEnd");
    }

    /**
     * Reloads the routes of the shown photo when a broadcast arrives and reapplies this page's
     * selection. It unregisters itself first, so it handles one broadcast per registration.
     */
    class UpdateReceiver extends BroadcastReceiver {

        private UpdateReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try {
                context.unregisterReceiver(updateReceiver);
            } catch (IllegalArgumentException error) {
                error.printStackTrace();
            }

            if (sectorOverlay == null || photoHash == null)
                return;

            sectorOverlay.loadRoutes(queryRoutes(photoHash, filter), sortColumn);

            // Route indices refer to the reloaded list, so the selection is rebound by index and
            // marked selected again.
            if (selection.getIndex() > -1 && selection.getOffset() == pageIndex - 1) {
                routeInfo.bindRoute(sectorOverlay.routes.get(selection.getIndex()), true);
                socialBar.setRoute(sectorOverlay.routes.get(selection.getIndex()));
                sectorOverlay.routes.get(selection.getIndex()).selected = true;
                sectorOverlay.invalidate();
            }
        }
    }

    public int getSelectedIndex() {
        return selection.getIndex();
    }

    public int getSelectedPage() {
        return selection.getOffset();
    }

    /**
     * Must run after onAttach, since activity serves as the context; getArguments must be set, and
     * missing keys give 0, null or the defaults given below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        appContext = activity;
        Bundle args = getArguments();
        pageIndex = args.getInt("page");
        sectorHash = args.getString("sector");
        spotHash = args.getString("spot");
        regionHash = args.getString("region");
        regionName = args.getString("regionname");
        countryId = args.getInt("countryid");
        pageCount = args.getInt("pages");
        startSelectedRoute = args.getInt("startselectedroute");
        averageRouteX = args.getFloat("averageroutex");
        filter = args.getInt("filter");
        // A missing precision gives 10 dp; a missing boulder flag gives 0, and a missing
        // fromboulder gives true.
        selectPrecision = args.getInt("selectprecission", 10);
        spotName = args.getString("spotname");
        sectorName = args.getString("sectorname");
        sectorIntName = args.getString("sectorintname");
        forBoulder = args.getInt("isforboulder", 0);
        fromBoulder = args.getBoolean("fromboulder", true);


        rootView = inflater.inflate(R.layout.info_sector, container, false);
        infoSectorLayout = (FrameLayout) rootView.findViewById(R.id.info_sector_layout);
        ViewTreeObserver vto = infoSectorLayout.getViewTreeObserver();
        // The layout listener does the rest of the setup once sizes are known.
        if (!hasLayout)
            vto.addOnGlobalLayoutListener(layoutListener);
        parentView = (FrameLayout)rootView.findViewById(R.id.info_sector_parent_view);
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(appContext, this);

        // Handles panning and taps on the parent view and feeds every event to the scale detector;
        // it returns false only until the layout listener has created the sector view.
        parentView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {


            int newY, eventX;
            float[] coords = {event.getX(), event.getY()};
            if  (getSectorView() == null)
                return false;
            // map the touch point into the unscaled sector view coordinates
            Matrix m = getSectorView().getMatrix();
            m.invert(m);
            m.mapPoints(coords);
            eventX = (int)coords[0];
            newY = (int)coords[1];
            Log.i("ZoomLayout", "EventX = " + eventX + ", " + coords[0]);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = eventX;
                    touchDownY = newY;
                    Log.i("ZoomLayout", "DOWN");

                    // Dragging starts only when zoomed in; dragStart holds the finger minus the
                    // committed pan, so with a pan of 100 and a touch at 500 it is 400, and a move
                    // to 550 pans to 150.
                    if (scale > 1f) {
                        touchMode = TouchMode.DRAG;

                        dragStartX = event.getX() - prevTranslateX;
                        dragStartY = event.getY() - prevTranslateY;
                    }
                    break;
                // A second finger switches to ZOOM, which lasts until the final ACTION_UP.
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchMode = TouchMode.ZOOM;
                    break;
                case MotionEvent.ACTION_MOVE:

                    if (touchMode == TouchMode.DRAG) {
                        translateX = event.getX() - dragStartX;
                        translateY = event.getY() - dragStartY;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    Log.i("ZoomLayout", "UP");
                    touchMode = TouchMode.NONE;
                    // A tap is an up within 10 dp of its down on both axes, with no pan change
                    // since the last up and selection not disabled; a -1 from routeAt is passed on
                    // to the listener as is.
                    if (Math.abs(prevTranslateX - translateX) < 0.1 &&
                            Math.abs(prevTranslateY - translateY) < 0.1 &&
                            (Math.abs(eventX - touchDownX) < DimensionUtil.dpToPx(activity, 10)) &&
                            (Math.abs(newY - touchDownY) < DimensionUtil.dpToPx(activity, 10)) &&
                            !selectDisabled) {
                        int routeIndex;
                        Log.i("ZoomLayout", "onSelect");
                        routeIndex = routeAt(eventX, newY);
                        listener.onRouteSelected(pageIndex, routeIndex);
                    }
                    // The pan at the end of each gesture becomes the base for the next drag and
                    // the next tap test.
                    prevTranslateX = translateX;
                    prevTranslateY = translateY;
                    break;
            }
            scaleDetector.onTouchEvent(event);

            // while dragging or zooming, keep the parent from intercepting the touches
            if ((touchMode == TouchMode.DRAG && scale >= 1) || touchMode == TouchMode.ZOOM) {


                if (parentView != null)
                    parentView.requestDisallowInterceptTouchEvent(true);
                // Largest pan that keeps the scaled view over its own bounds with the default
                // centre pivot: for a width of 1000 at scale 2 it is (1000 - 500) / 2 * 2 = 500,
                // so translateX is clamped to ±500; at scale 1 the limit is 0.
                maxDx = (getSectorView().getWidth() - (getSectorView().getWidth() / scale)) / 2 * scale;
                maxDy = (getSectorView().getHeight() - (getSectorView().getHeight() / scale)) / 2 * scale;

                translateX = Math.min(Math.max(translateX, -maxDx), maxDx);
                translateY = Math.min(Math.max(translateY, -maxDy), maxDy);

                Log.i("ZoomLayout", "Width: " + getSectorView().getWidth()
                        + ", scale " + scale + ", dx "
                        + translateX + ", max " + maxDx);

                applyZoom();
            }
            return true;
        }
    });

    scrollView = (ACHorizontalScrollView)rootView.findViewById(R.id.sector_scroll);
        detailsFab = (FloatingActionButton) rootView.findViewById(R.id.multi_details_fab);
        // Opens InfoPitch for the selected route; it needs a valid selection, since every route
        // field is read from sectorOverlay.routes at getSelectedIndex.
        detailsFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, InfoPitch.class);
                intent.putExtra("region", regionHash);
                intent.putExtra("spot", spotHash);
                intent.putExtra("sector", sectorHash);
                intent.putExtra("name", SectorInfoFragment.sectorName);
                intent.putExtra("intname", SectorInfoFragment.sectorIntName);
                intent.putExtra("spotname", SectorInfoFragment.spotName);
                intent.putExtra("routehash", sectorOverlay.routes.get(getSelectedIndex()).hash);
                intent.putExtra("multitype", sectorOverlay.routes.get(getSelectedIndex()).moveType);
                intent.putExtra("numpitches", sectorOverlay.routes.get(getSelectedIndex()).pitches);
                // Tag set by selectRoute from findPhotoHash.
                intent.putExtra("detimghash", (String) detailsFab.getTag());
                intent.putExtra("select", true);
                intent.putExtra("routename", sectorOverlay.routes.get(getSelectedIndex()).name);
                intent.putExtra("routeintname", sectorOverlay.routes.get(getSelectedIndex()).intName);
                intent.putExtra("routeinfo", sectorOverlay.routes.get(getSelectedIndex()).info);
                intent.putExtra("routeintinfo", sectorOverlay.routes.get(getSelectedIndex()).internalInfo);
                intent.putExtra("routeauthor", sectorOverlay.routes.get(getSelectedIndex()).author);
                intent.putExtra("routecreationdate", sectorOverlay.routes.get(getSelectedIndex()).creationDate);
                intent.putExtra("routegrade", sectorOverlay.routes.get(getSelectedIndex()).grade);
                intent.putExtra("routesecgrade", sectorOverlay.routes.get(getSelectedIndex()).secondaryGrade);
                intent.putExtra("pitchgradeslist", routeInfo.boltsText);

                intent.putExtra("ratingvotes", sectorOverlay.routes.get(getSelectedIndex()).extraInt2);
                String s;
                // Pitches are looked up one-based but stored under zero-based keys: pitch 1 goes
                // to "pitchgrade_0" and "pitchsecgrade_0".
                for (int i = 1; i <= sectorOverlay.routes.get(getSelectedIndex()).pitches; i++) {
                    s = "pitchgrade_" + Integer.toString(i - 1);
                    String s2 = "pitchsecgrade_" + Integer.toString(i - 1);
                    IntPair gp = queryPitchGrades(sectorOverlay.routes.get(getSelectedIndex()).hash, i);
                    intent.putExtra(s, gp.getFirst());
                    intent.putExtra(s2, gp.getSecond());
                }
                startActivity(intent);
            }
        });
        // Hidden until selectRoute shows it for a route with a detail image.
        detailsFab.hide();
    return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Drops references to the destroyed views; invalidateOverlay, the receiver and selectRoute
        // test sectorOverlay for null and skip their overlay work afterwards.
        sectorOverlay = null;
        infoSectorLayout = null;
        parentView = null;
        rootView = null;
        scrollView = null;
        photoView = null;
        super.onDestroyView();
    }

    /**
     * A negative index clears the current selection on the overlay, the panels, the page dots and
     * the shared state. A valid index marks the route, shows it in the info panel and social bar
     * and hides the dots, but does not write the shared selection; that is left to setSelection.
     * Needs onCreateView to have run, since detailsFab is used at once.
     */
    void selectRoute(int routeIndex)
    {
        if (detailsFab.getVisibility() == View.INVISIBLE)
            detailsFab.setVisibility(View.VISIBLE);
        if (routeIndex < 0 && selection.getIndex() >= 0) {
            if (sectorOverlay != null)
                if (sectorOverlay.routes != null && sectorOverlay.routes.size() > selection.getIndex())
                    if (sectorOverlay.routes.get(selection.getIndex()) != null)
                    sectorOverlay.routes.get(selection.getIndex()).selected = false;
            if (pagerIndicator != null)
                pagerIndicator.setVisibility(View.VISIBLE);

            invalidateOverlay();
            selection.setPosition(-1, 0);
            if (routeInfo != null)
                routeInfo.hideLayout(true);
            if (socialBar != null)
                socialBar.hide(true);

            if (detailsFab.isVisible())
                detailsFab.hide(true);
            return;

        }
        else if (routeIndex >= 0)
            if (sectorOverlay != null)
                if (sectorOverlay.routes != null && sectorOverlay.routes.size() > routeIndex)
                {
                    // When this page already had a selection, the previous route is unmarked and
                    // showRoute and show get false; coming from no selection, they get true.
                    if (selection.getIndex() > -1 && selection.getOffset() == pageIndex - 1)
                    {
                        if (sectorOverlay.routes.size() > selection.getIndex())
                            sectorOverlay.routes.get(selection.getIndex()).selected = false;
                        routeInfo.showRoute(sectorOverlay.routes.get(routeIndex), false);
                        socialBar.setRoute(sectorOverlay.routes.get(routeIndex));
                        socialBar.show(false);

                    } else {
                        routeInfo.showRoute(sectorOverlay.routes.get(routeIndex), true);
                        socialBar.setRoute(sectorOverlay.routes.get(routeIndex));
                        socialBar.show(true);
                    }
                    sectorOverlay.routes.get(routeIndex).selected = true;
                    if (pagerIndicator != null)
                        pagerIndicator.setVisibility(View.INVISIBLE);
                    // Only routes of type 5 can show the details button, and only when
                    // findPhotoHash finds a detail image; the button's colour follows
                    // routeInfo.gradeColor.
                    if (sectorOverlay.routes.get(routeIndex).routeType == 5)
                    {
                        String detailsHash = findPhotoHash(sectorOverlay.routes.get(routeIndex).hash);
                        detailsFab.setColorNormal(routeInfo.gradeColor);
                        if (!detailsHash.isEmpty())
                        {
                            detailsFab.show(true);
                            detailsFab.setTag(detailsHash);
                        }
                        else
                        if (detailsFab.isVisible())
                            detailsFab.hide(true);
                    }
                    else
                    if (detailsFab.isVisible())
                        detailsFab.hide(true);
                }

        invalidateOverlay();
    }


    /**
     * Reports the route to the listener with startPage as the page, then scrolls so the route's
     * normalised centre sits mid-layout: with x 0.75, a 2000 px photo and a 1080 px layout the
     * scroll is 1500 - 540 = 960, and a result below 0 becomes 0.
     */
    void highlightRoute(int routeIndex, final float normalizedCenterX)
    {
        int newScrollPos;

        Log.i("ZoomLayout", "onHilightSelect");
        listener.onRouteSelected(startPage, routeIndex);
        newScrollPos = (int)Math.max(0, (normalizedCenterX * photoWidth) - layoutWidth / 2f);
        scrollView.setScrollX(newScrollPos);

    }

    @Override
    public void onDestroy()
    {
        // Also drops the overlay's bitmap and canvas references before the fragment goes away.
        if (sectorOverlay != null)
        {
            sectorOverlay.bitmap = null;
            sectorOverlay.bitmapCanvas = null;
            sectorOverlay = null;
        }
        infoSectorLayout = null;
        parentView = null;
        rootView = null;
        scrollView = null;
        photoView = null;
        super.onDestroy();
    }

    boolean isRouteInfoVisible()
    {
        // False until the layout listener has bound routeInfo.
        if (routeInfo == null)
            return false;
        else {
            return routeInfo.getVisibility() == View.VISIBLE;
        }
    }

    void invalidateOverlay()
    {
        // Redraws only when there is an overlay with at least one route.
        if (sectorOverlay == null)
            return;
        if (sectorOverlay.routes.size() == 0)
            return;
        sectorOverlay.invalidate();
    }


}
