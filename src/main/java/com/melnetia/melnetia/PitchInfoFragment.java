/*
 * Shows one page of a multi-pitch climbing route: a scaled photo with the route's pitches drawn
 * over it, plus a compact info window and a full details window. onCreateView copies the fragment
 * arguments into fields, most of them static and so shared by every page, and installs a
 * global-layout listener. Once the photo loads, that listener sizes the views, loads pitches from
 * the content provider into a RouteDrawView and stamps route-level data onto them. A touch handler
 * pans and zooms that overlay and reports taps to the host activity through PitchSelectListener.
 * The activity is expected to call selectPitch, which updates the shared SelectionState and the
 * info windows.
 */
package com.melnetia.melnetia;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

public class PitchInfoFragment extends Fragment implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Set from the "pages" argument; onPause and onResume compare pageIndex against it to decide
     * whether the parent view has a context menu.
     */
    private static int pageCount;
    /**
     * Copied into routeInfoLayout.boltsText when the layout is first measured.
     */
    public static String placeholderText = "";

    /**
     * These hashes are static, so each onCreateView overwrites the values that photo loading and
     * queryRoute use on every page instance.
     */
    private static String sectorHash;
    private static String spotHash;
    private static String routeHash;
    private static String regionHash;
    private static String detailImageHash;
    public static String photoKey;
    private FrameLayout infoPitchView;
    private RouteDrawView pitchView;
    private String imageKey;
    /**
     * One greater than the page offset stored in the shared selection; page 1 is offset 0.
     */
    private int pageIndex;
    /**
     * Copied into each loaded pitch's extraInt2 by applyRouteToPitches.
     */
    public static int routeStatus;

    // Selected pitch and the page it belongs to, shared by all pages.
    private static int selectedIndex;
    /**
     * Static, so one selection (pitch index plus page offset) exists across all pages;
     * resetSelection replaces it.
     */
    private static SelectionState selection = new SelectionState();

    /**
     * Route-wide data read from the arguments; showDetails and showInfoWindow render from these
     * rather than from a single pitch.
     */
    static private int numPitches;
    static private int multiType;
    static private String routeName;
    static private String routeIntName;
    static private String routeAuthor;
    static private String routeInfo;
    static private String routeIntInfo;
    static private long creationDate;
    static private int routeGrade;
    static private int routeSecGrade;
    /**
     * Indexed 1..numPitches; slot 0 of the grade arrays is left at 0 and never read by the label
     * loops.
     */
    static private int[] pitchGrades;
    static private int[] pitchSecGrades;
    static private String[] pitchKeys;

    private FrameLayout parentView;
    private FrameLayout layoutFrame;
    private LinearLayout infoWindow;
    private LinearLayout detailsWindow;

    /**
     * Info window geometry, computed in the layout listener from the measured layout frame.
     */
    static private int infoWindowTop;
    static private int infoWindowLeft;
    static private int infoWindowWidth;
    static private int infoWindowHeight;
    static private int layoutHeight;
    static private int layoutWidth;
    /**
     * Only written by setPendingPitch.
     */
    static private int pendingPitch;

    /**
     * Hit-test half-width in dp for findPitchAt; defaults to 10 when the argument is absent.
     */
    private static int selectPrecision;
    PitchSelectListener listener;

    private boolean editMode;
    private boolean selectMode;
    private View rootView;
    private int pitchWidth;
    private int pitchHeight;
    private int parentWidth;
    private Context context;
    RouteInfoLayout routeInfoLayout;

    /**
     * DRAG is entered on a first finger only while zoomed in, ZOOM on a second finger; both return
     * to NONE on ACTION_UP.
     */
    private enum TouchMode {
        NONE,
        DRAG,
        ZOOM
    }

    private TouchMode touchMode = TouchMode.NONE;
    /**
     * Kept between 1 and 2 by onScale.
     */
    private float zoomScale = 1.0f;
    /**
     * Scale factor of the previous onScale event, or 0 after a reset.
     */
    private float lastScaleFactor = 0f;
    /**
     * Finger position minus the translation at touch-down, so that a move sets translation =
     * current finger position - start.
     */
    private float dragStartX = 0f;
    private float dragStartY = 0f;
    /**
     * Largest allowed pan in each direction, recomputed on every handled event from the view size
     * and zoomScale.
     */
    private float maxDx = 0f;
    private float maxDy = 0f;

    private float translateX = 0f;
    private float translateY = 0f;
    /**
     * Translation at the last ACTION_UP; comparing it with translateX/Y tells whether the finished
     * gesture panned.
     */
    private float lastTranslateX = 0f;
    private float lastTranslateY = 0f;

    /**
     * Returns null until the layout listener has found the pitch container, and the touch handler
     * does nothing until then.
     */
    private View getZoomView() {
        return infoPitchView;
    }

    /**
     * Scale is applied around the view's pivot, which defaults to its center, so the pan limits
     * computed in the touch handler are symmetric.
     */
    private void applyZoomTransform() {
        getZoomView().setScaleX(zoomScale);
        getZoomView().setScaleY(zoomScale);
        getZoomView().setTranslationX(translateX);
        getZoomView().setTranslationY(translateY);
    }

    /**
     * Touch-down position in the zoom view's unscaled coordinates, compared with the ACTION_UP
     * position to detect a tap.
     */
    private int touchDownY;
    private int touchDownX;
    /**
     * Checked on ACTION_UP; a tap is reported only while this is false.
     */
    private boolean didMove;

    /**
     * Implemented by the host activity, which onAttach casts to this type.
     */
    public interface PitchSelectListener {
        void onPitchSelected(int pageIndex, int selectedPitch);
    }

    /**
     * Clears the selection for all pages at once because the state is static.
     */
    public static void resetSelection() {
        selection = new SelectionState();
    }

    /**
     * Scans routes in list order and their points in order, returning the first route that has a
     * scaled point within selectPrecision dp of (x, y) on both axes, a square box rather than a
     * circle; -1 means nothing was hit. For example, with 10 dp at density 2 (20 px), a touch at
     * (100, 50) matches a point at (115, 62) but not one at (121, 50).
     */
    private int findPitchAt(int x, int y) {
        for (int i=0; i<pitchView.routes.size(); i++) {
            for (int j=0; j<pitchView.routes.get(i).points.length; j++) {
                if (Math.abs(pitchView.routes.get(i).getScaledPoint(j).col - x) < DimensionUtil.dpToPx(getActivity(), selectPrecision)) {
                    if (Math.abs(pitchView.routes.get(i).getScaledPoint(j).row - y) < DimensionUtil.dpToPx(getActivity(), selectPrecision)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    static void setPendingPitch(int selection) {
        pendingPitch = selection;
    }

    /**
     * The stored value is sent as the first argument of onPitchSelected when a tap is reported.
     */
    public static void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Fills the full-screen details window from the static route fields; the pitch index does not
     * affect what is shown.
     */
    private void showDetails(int index) {
        TextView nameView = rootView.findViewById(R.id.pitch_details_window_route_name);
        TextView intNameView = rootView.findViewById(R.id.pitch_details_window_route_int_name);

        nameView.setText(routeName);
        if (!routeIntName.isEmpty()) {
            intNameView.setText("(" + routeIntName + ")");
            intNameView.setVisibility(View.VISIBLE);
        } else
            intNameView.setVisibility(View.INVISIBLE);

        // hardestGrade is the maximum over every pitch's primary and secondary grade, starting
        // from 0. With two pitches of grades 4 and 6 and secondary grades -1 and 7, hardest is 7
        // and the text is label(4), label(6)/label(7), separated by ", " with none after the last
        // pitch.
        String pitchGradeText = "";
        int hardestGrade = 0;
        for (int i = 1; i <= numPitches; i++) {
            if (pitchGrades[i] > hardestGrade)
                hardestGrade = pitchGrades[i];

            if (pitchSecGrades[i] > hardestGrade)
                hardestGrade = pitchSecGrades[i];

            pitchGradeText += (new GradeLabels(getActivity(), 5).getLabel(pitchGrades[i]));
            // A negative secondary grade means the pitch has none, so no "/" part is added.
            if (pitchSecGrades[i] >= 0)
                pitchGradeText += ("/" + new GradeLabels(getActivity(), 5).getLabel(pitchSecGrades[i]));
            if (i <= numPitches-1)
                pitchGradeText += ", ";
        }

        String hardestGradeText = new GradeLabels(getActivity(), 5).getLabel(hardestGrade);
        TextView gradeView = (TextView) rootView.findViewById(R.id.pitch_details_window_route_grade_view);
        // The grade icon decides text color: black over the infowindow_routes_5 icon, white over
        // any other.
        int gid = new ColorHelper(getActivity()).primarySystem.getGradeIcon(hardestGrade);
        if (gid == R.drawable.infowindow_routes_5)
            gradeView.setTextColor(getActivity().getResources().getColor(R.color.black_color));
        else
            gradeView.setTextColor(getActivity().getResources().getColor(R.color.white_color));

        gradeView.setText(hardestGradeText);
        ImageView grb = (ImageView) rootView.findViewById(R.id.pitch_details_window_route_bar);
        grb.setImageResource(new ColorHelper(getActivity()).primarySystem.getGradeIcon(hardestGrade));

        TextView routeTypeLabel = (TextView) rootView.findViewById(R.id.pitch_details_window_route_type_view);
        if (gid == R.drawable.infowindow_routes_5)
            routeTypeLabel.setTextColor(getActivity().getResources().getColor(R.color.black_color));
        else
            routeTypeLabel.setTextColor(getActivity().getResources().getColor(R.color.white_color));

        // multiType 2 selects the first entry of the multipitch type array.
        routeTypeLabel.setText(getActivity().getResources().getStringArray(R.array.multipitchtypes)[multiType-2]  + ": ");
        TextView lengthView = (TextView) rootView.findViewById(R.id.pitch_details_window_route_length);
        String route_pitches = getActivity().getResources().getString(R.string.route_pitches);
        lengthView.setText(route_pitches + ": " + numPitches);
        TextView boltsView = (TextView) rootView.findViewById(R.id.pitch_details_window_route_bolts);
        boltsView.setText(pitchGradeText);
        TextView topView = (TextView) rootView.findViewById(R.id.pitch_details_window_route_top);
        topView.setText("");

        // Each optional field with null or empty text has both its title and its value hidden.
        if (routeInfo != null && !routeInfo.isEmpty()) {
            TextView tivw = (TextView) rootView.findViewById(R.id.pitch_details_window_route_info);
            tivw.setText(routeInfo);
        } else {
            rootView.findViewById(R.id.pitch_details_window_route_info_title).setVisibility(View.GONE);
            rootView.findViewById(R.id.pitch_details_window_route_info).setVisibility(View.GONE);
        }

        if (routeIntInfo != null && !routeIntInfo.isEmpty()) {
            TextView tivw = (TextView) rootView.findViewById(R.id.pitch_details_window_route_int_info);
            tivw.setText(routeIntInfo);
        } else {
            rootView.findViewById(R.id.pitch_details_window_route_int_info_title).setVisibility(View.GONE);
            rootView.findViewById(R.id.pitch_details_window_route_int_info).setVisibility(View.GONE);
        }

        if (routeAuthor != null && !routeAuthor.isEmpty()) {
            TextView aivw = (TextView) rootView.findViewById(R.id.pitch_details_window_route_author);
            aivw.setText(routeAuthor);
        } else {
            rootView.findViewById(R.id.pitch_details_window_route_author_title).setVisibility(View.GONE);
            rootView.findViewById(R.id.pitch_details_window_route_author).setVisibility(View.GONE);
        }

        // A missing creation date arrives as -1 from the arguments; otherwise only the year is
        // shown, computed in the device's default time zone.
        if (creationDate < 0) {
            rootView.findViewById(R.id.pitch_details_window_route_creation_date_title).setVisibility(View.GONE);
            rootView.findViewById(R.id.pitch_details_window_route_creation_date).setVisibility(View.GONE);
        } else {
            TextView cdvw = (TextView) rootView.findViewById(R.id.pitch_details_window_route_creation_date);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(creationDate);
            cdvw.setText(Integer.toString(cal.get(Calendar.YEAR)));
        }

        detailsWindow.setVisibility(View.VISIBLE);
        // Clicking the details window switches back to the compact info window.
        detailsWindow.setOnClickListener(showDetailsClick);
    }

    /**
     * Shows the compact window for one loaded pitch: its own grade label, secondary grade and
     * icon, plus the route-wide pitch count and grade list. The index must be valid for
     * pitchView.routes.
     */
    private void showInfoWindow(int index) {
        TextView nameView = rootView.findViewById(R.id.info_pitch_route_name);
        TextView intNameView = rootView.findViewById(R.id.info_pitch_route_int_name);
        nameView.setText(routeName);
        if (!routeIntName.isEmpty()) {
            intNameView.setText("(" + routeIntName + ")");
            intNameView.setVisibility(View.VISIBLE);
        } else
            intNameView.setVisibility(View.INVISIBLE);

        TextView gradeView = rootView.findViewById(R.id.info_pitch_route_grade_view);

        // routeType was set to 5 by applyRouteToPitches, so this uses the same label system as the
        // pitch list.
        String gradetext = new GradeLabels(getActivity(), pitchView.routes.get(index).routeType).getLabel(pitchView.routes.get(index).grade);

        if (pitchView.routes.get(index).secondaryGrade > -1)
            gradetext = gradetext + "/" + new GradeLabels(getActivity(), pitchView.routes.get(index).routeType).getLabel(pitchView.routes.get(index).secondaryGrade);

        gradeView.setText(gradetext);
        // Icon and text color follow this pitch's primary grade, not the route's hardest grade.
        int gr = new ColorHelper(getActivity()).primarySystem.getGradeIcon(pitchView.routes.get(index).grade);
        if (gr == R.drawable.infowindow_routes_5)
            gradeView.setTextColor(getActivity().getResources().getColor(R.color.black_color));
        else
            gradeView.setTextColor(getActivity().getResources().getColor(R.color.white_color));
        ImageView grb = (ImageView) rootView.findViewById(R.id.info_pitch_route_bar);
        grb.setImageResource(gr);
        TextView routeTypeLabel = (TextView) rootView.findViewById(R.id.info_pitch_route_type_view);
        routeTypeLabel.setText(getActivity().getResources().getStringArray(R.array.multipitchtypes)[multiType-2] + " " + getActivity().getResources().getString(R.string.multipitch) + ": ");
        if (gr == R.drawable.infowindow_routes_5)
            routeTypeLabel.setTextColor(getActivity().getResources().getColor(R.color.black_color));
        else
            routeTypeLabel.setTextColor(getActivity().getResources().getColor(R.color.white_color));

        TextView lengthView = (TextView) rootView.findViewById(R.id.info_pitch_route_length);
        String route_pitches = getActivity().getResources().getString(R.string.route_pitches);
        lengthView.setText(route_pitches + ": " + numPitches);
        String pitchGradeText = "";

        // Builds the same comma-separated pitch grade list as showDetails.
        for (int i = 1; i <= numPitches; i++) {
            pitchGradeText += (new GradeLabels(getActivity(), 5).getLabel(pitchGrades[i]));
            if (pitchSecGrades[i] >= 0)
                pitchGradeText += ("/" + new GradeLabels(getActivity(), 5).getLabel(pitchSecGrades[i]));

            if (i <= numPitches-1)
                pitchGradeText += ", ";
        }

        TextView boltsView = (TextView) rootView.findViewById(R.id.info_pitch_route_bolts);
        boltsView.setText(pitchGradeText);
        TextView topView = (TextView) rootView.findViewById(R.id.info_pitch_route_top);
        topView.setText("");

        infoWindow.setVisibility(View.VISIBLE);
        infoWindow.setOnClickListener(showInfoClick);
    }

    /**
     * Hides the compact window and opens the details window for the current selection.
     */
    View.OnClickListener showInfoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            infoWindow.setVisibility(View.INVISIBLE);
            showDetails(getSelectedPitch());
        }
    };

    /**
     * Reverses showInfoClick: the info window comes back and the details window is hidden.
     */
    View.OnClickListener showDetailsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            infoWindow.setVisibility(View.VISIBLE);
            detailsWindow.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Every pitch gets the route-level fields, with routeType forced to 5 to match the
     * GradeLabels(getActivity(), 5) used for pitch labels. The route grade replaces the pitch's grade only
     * when pitchCount is 0.
     */
    private void applyRouteToPitches() {
        for (Route r : pitchView.routes) {
            r.moveType = multiType;
            r.routeType = 5;
            r.name = routeName;
            r.intName = routeIntName;
            r.info = routeInfo;
            r.internalInfo = routeIntInfo;
            r.pitches = numPitches;
            // Route status is carried on each pitch in extraInt2.
            r.extraInt2 = routeStatus;
            if (r.pitchCount == 0) {
                r.grade = routeGrade;
                r.secondaryGrade = routeSecGrade;
            }
        }
    }

    @Override
    public void onPause() {
        // Unregistering happens before super.onPause, mirroring the registration after
        // super.onResume under the same page condition.
        if (pageIndex <= pageCount) {
            unregisterForContextMenu(parentView);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pageIndex <= pageCount) {
            registerForContextMenu(parentView);
        }
    }

    /**
     * Runs on each global layout pass. If the photo or its bitmap is missing, it does nothing and
     * stays registered, so it tries again on the next pass. After a successful load it unregisters
     * itself.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            MarkerIcon mi = SectorInfoFragment.loadSectorPhoto(getActivity(), pageIndex, sectorHash, spotHash, regionHash, 1, detailImageHash);

            if (mi != null && mi.iconBitmap != null) {
                // The photo's title becomes the detail image key used to query this photo's
                // pitches.
                imageKey = mi.title;

                int bmWidth = mi.iconBitmap.getWidth();
                int bmHeight = mi.iconBitmap.getHeight();

                pitchWidth = layoutFrame.getWidth();
                ScreenUtils.getScreenHeight(getActivity());

                ImageView iv = rootView.findViewById(R.id.pitch_photo);
                pitchHeight = iv.getHeight();
                // Scales the bitmap to the photo view's height while keeping its aspect ratio; a
                // 4000x3000 bitmap in a 900 px tall view gives 4000 * 0.3 = 1200 px width.
                parentWidth = (int)(bmWidth * ((float)pitchHeight / bmHeight));

                Bitmap sb = ImageFiles.scaleBitmapForDisplay(getActivity(), mi.iconBitmap, 1, parentWidth, pitchHeight, true);

                // Size the photo view to the scaled bitmap.
                ViewGroup.LayoutParams ivl = new FrameLayout.LayoutParams(parentWidth, pitchHeight);
                iv.setLayoutParams(ivl);
                iv.setImageBitmap(sb);

                // The overlay has exactly the photo's display size so that scaled route points
                // line up with the image.
                pitchView = new RouteDrawView(getActivity(), parentWidth, pitchHeight);
                pitchView.setDrawingCacheEnabled(true);

                pitchView.loadRoutes(queryRoute(imageKey, routeHash), photoKey);

                // Must follow loadRoutes, since it overwrites fields on the routes that loadRoutes
                // created.
                applyRouteToPitches();

                // Add pitch view on top...
                infoPitchView = rootView.findViewById(R.id.info_pitch_view);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(parentWidth, pitchHeight);
                infoPitchView.addView(pitchView, lp);

                // Force initial re-draw.
                invalidatePitchView();

                layoutWidth = layoutFrame.getMeasuredWidth();
                layoutHeight = layoutFrame.getMeasuredHeight();

                int[] attributes = new int[]
                        {
                                android.R.attr.actionBarSize,
                                android.R.attr.actionBarSize
                        };

                TypedValue tv = new TypedValue();
                TypedArray ta = context.obtainStyledAttributes(tv.data, attributes);

                ta.getDimension(0,-1);
                // Action bar size from the theme in pixels, or -1 if it cannot be resolved; used
                // as the bottom margin of routeInfoLayout.
                float bheight = ta.getDimension(1,-1);
                ta.recycle();

                routeInfoLayout = rootView.findViewById(R.id.pitch_info_window);
                View ww = (LinearLayout) rootView.findViewById(R.id.pitch_info_window_one);
                // Collapsed and expanded heights are taken from the two measured child layouts, so
                // this needs a completed layout pass.
                routeInfoLayout.collapsedHeight = ww.getHeight();
                ww = (LinearLayout) rootView.findViewById(R.id.pitch_info_window_two);
                routeInfoLayout.upHeight = ww.getHeight();
                routeInfoLayout.parentHeight = layoutHeight;
                routeInfoLayout.layoutWidth = layoutWidth;
                routeInfoLayout.bottomMargin = (int)bheight;
                routeInfoLayout.isCompact = true;
                routeInfoLayout.boltsText = placeholderText;

                layoutWidth = layoutFrame.getMeasuredWidth();
                infoWindow = rootView.findViewById(R.id.info_pitch_info_window);
                layoutHeight = layoutFrame.getMeasuredHeight();
                // The window is 93% of the layout width, centered, with its bottom at 97% of the
                // height. For a 1080x1920 layout and a 300 px window: width 1004, left 38, top
                // 1862.4 - 300, truncated to 1562.
                infoWindowWidth = (int)((layoutWidth / 100f) * 93);
                infoWindowHeight = infoWindow.getHeight();
                infoWindowTop = (int)((layoutHeight / 100f) * 97 - infoWindowHeight);
                infoWindowLeft = (layoutWidth - infoWindowWidth) / 2;

                FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(infoWindowWidth, infoWindowHeight);
                lp3.leftMargin = infoWindowLeft;
                lp3.topMargin = infoWindowTop;
                infoWindow.setLayoutParams(lp3);

                // A selection survives re-creation of the page, so the window is shown only if the
                // stored offset matches this page.
                if (selection.getIndex() >= 0 && selection.getOffset() == pageIndex-1) {
                    // Show the info window if a pitch on this page is selected.
                    showInfoWindow(selection.getIndex());
                } else {
                    infoWindow.setVisibility(View.INVISIBLE);
                }

                detailsWindow = rootView.findViewById(R.id.info_pitch_details_window);
                LinearLayout fh = rootView.findViewById(R.id.fake_info_pitch_header);
                int aHeight = ((AppCompatActivity)(getActivity())).getSupportActionBar().getHeight();

                // The details window fills the area below the action bar; with a 1920 px layout
                // and a 168 px bar it is 1752 px tall, starting at 168.
                int wheight = (layoutHeight - aHeight);
                lp3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, wheight);
                lp3.leftMargin = 0;
                lp3.topMargin = aHeight;
                detailsWindow.setLayoutParams(lp3);
                detailsWindow.setVisibility(View.INVISIBLE);

                if (layoutFrame.getViewTreeObserver().isAlive()) {
                    layoutFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        }
    };

    /**
     * Selects pitches matching the static sector, spot and region hashes plus the given route and
     * image keys, using bound arguments. The returned cursor is handed to the caller, which owns
     * it.
     */
    Cursor queryRoute(String key, String route) {
        ContentResolver cr = getActivity().getContentResolver();
        String selection = "sectorhash = ? AND spothash = ? AND regionhash = ? AND routehash = ? AND detimghash = ?";
        String[] selectionArgs = new String[]{
                String.valueOf(sectorHash),
                String.valueOf(spotHash),
                String.valueOf(regionHash),
                String.valueOf(route),
                String.valueOf(key)
        };

        Cursor cur = cr.query(ACContentProvider.PITCHES_URI, null, selection, selectionArgs, null);

        return cur;
    }

    public int getSelectedPitch() {
        return selection.getIndex();
    }

    public int getSelectedPage() {
        return selection.getOffset();
    }

    /**
     * A negative pitch clears any existing selection and hides the windows. A pitch within range
     * moves the selection mark to it and records this page. Any other value only redraws.
     * showRoute receives true only when nothing was selected before.
     */
    void selectPitch(int pitch) {
         if (pitch < 0 && selection.getIndex() >= 0) {
            if (pitchView.routes.get(selection.getIndex()) != null)
                pitchView.routes.get(selection.getIndex()).selected = false;

            infoWindow.setVisibility(View.INVISIBLE);
            invalidatePitchView();
            // Reset selection.
            selection.setPosition(-1, 0);
            routeInfoLayout.hideLayout(true);
            return;
        } else if (pitch >= 0 && pitchView.routes.size() > pitch) {
             if (selection.getIndex() > -1) {
                 pitchView.routes.get(selection.getIndex()).selected = false;
                 routeInfoLayout.showRoute(pitchView.routes.get(pitch), false);
             } else {
                 routeInfoLayout.showRoute(pitchView.routes.get(pitch), true);
             }

             pitchView.routes.get(pitch).selected = true;
             // The offset stores this page, counted from 0.
             selection.setPosition(pitch, pageIndex-1);
        }

        invalidatePitchView();
    }

    /**
     * This does nothing before the layout listener has created the pitch view, after onDestroyView has
     * cleared it, or when no routes were loaded.
     */
    void invalidatePitchView() {
        if (pitchView == null)
            return;

        if (pitchView.routes.size() == 0)
            return;

        pitchView.invalidate();
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // Throws ClassCastException if the host activity does not implement PitchSelectListener.
        listener = (PitchSelectListener)act;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The factor is relative to the previous scale event, so it is multiplied into zoomScale:
        // at 1.8 a factor of 1.2 gives 2.16, clamped to 2.0.
        float scaleFactor = detector.getScaleFactor();
        Log.i("ZoomLayout", "onScale" + scaleFactor);

        // When the sign differs from the previous factor, this event is skipped and the reference
        // is reset to 0, so the next event is applied.
        if (lastScaleFactor == 0 || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
            zoomScale *= scaleFactor;
            zoomScale = Math.max(1.f, Math.min(zoomScale, 2.f));
            lastScaleFactor = scaleFactor;
        } else lastScaleFactor = 0;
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
     * Writes the shared selection directly, without touching the windows or redrawing.
     */
    public void setSelection(int pitch, int page) {
        selection.setPosition(pitch, page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // All of these arguments are read here, so they must be set before the fragment is added.
        pageIndex = args.getInt("page");
        sectorHash = args.getString("sector");
        spotHash = args.getString("spot");
        regionHash = args.getString("region");
        routeHash = args.getString("route");
        detailImageHash = args.getString("detimghash");
        pageCount = args.getInt("pages");
        editMode = args.getBoolean("edit");
        selectMode = args.getBoolean("select");
        // Every array below is sized numPitches + 1 because pitches are stored from index 1.
        numPitches = args.getInt("numpitches", 0);
        multiType = args.getInt("multitype", 0);
        routeName = args.getString("routename");
        routeIntName = args.getString("routeintname");
        routeInfo = args.getString("routeinfo");
        routeIntInfo = args.getString("routeintinfo");
        routeAuthor = args.getString("routeauthor");
        creationDate = args.getLong("creationdate", -1);
        routeGrade = args.getInt("routegrade", -1);
        routeSecGrade = args.getInt("routesecgrade", -1);
        // Read with the key spelled exactly as here, so the caller must use the same spelling.
        selectPrecision = args.getInt("selectprecission", 10);
        pitchGrades = new int[numPitches + 1];
        pitchSecGrades = new int[numPitches + 1];
        pitchKeys = new String[numPitches + 1];

        // Key 0 stands for the route itself; pitch i gets routeHash_i.
        pitchKeys[0] = routeHash + "_" + Integer.toString(0);
        context = getActivity();

        for (int i = 1; i <= numPitches; i++) {
            // Argument keys are zero-based: pitch 1 reads pitchgrade_0. Missing values default to
            // 0 for the primary grade and -1 (none) for the secondary.
            String parameterName = "pitchgrade_" + Integer.toString(i-1);
            String secParameterName = "pitchsecgrade_" + Integer.toString(i-1);
            pitchGrades[i] = args.getInt(parameterName, 0);
            pitchSecGrades[i] = args.getInt(secParameterName, -1);
            pitchKeys[i] = routeHash + "_" + Integer.toString(i);
        }

        rootView = inflater.inflate(R.layout.info_pitch, container, false);
        layoutFrame = rootView.findViewById(R.id.info_pitch_layout);
        // All photo-dependent setup is deferred to this listener because view sizes are still 0 at
        // this point.
        layoutFrame.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        parentView = rootView.findViewById(R.id.info_pitch_parent_view);

        // Fed every event at the end of the touch handler, after the pan logic.
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, this);

        parentView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                // Touches are consumed but ignored until the overlay exists.
                if (getZoomView() == null)
                    return true;
                // Map the touch point into the zoomed view's coordinates.
                float[] eventCoords = new float[]{event.getX(), event.getY()};
                // Inverting the zoom view's scale and translation matrix maps the touch into
                // unscaled overlay coordinates, the space that findPitchAt compares against.
                Matrix matrix = getZoomView().getMatrix();
                matrix.invert(matrix);
                matrix.mapPoints(eventCoords);

                int x = (int) eventCoords[0];
                int y = (int) eventCoords[1];

                Log.i("ZoomLayout", "EventX = " + x + ", " + eventCoords[0]);

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Records where a possible tap started. Dragging begins only when zoomed
                        // in, and subtracting the last translation makes the pan continue from the
                        // current offset: with lastTranslateX 50 and a finger at 300, dragStartX
                        // is 250, and moving to 340 gives translateX 90.
                        touchDownX = x;
                        touchDownY = y;
                        Log.i("ZoomLayout", "DOWN");
                        if (zoomScale > 1.f) {
                            touchMode = TouchMode.DRAG;
                            dragStartX = event.getX() - lastTranslateX;
                            dragStartY = event.getY() - lastTranslateY;
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Once a second finger lands the gesture stays in zoom mode until
                        // ACTION_UP, so single-finger moves no longer pan.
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
                        // A tap is reported only if this gesture did not pan (translation
                        // unchanged since the last ACTION_UP) and the finger stayed within 10 dp
                        // in overlay coordinates.
                        if (Math.abs(lastTranslateX - translateX) < 0.1 && Math.abs(lastTranslateY - translateY) < 0.1) {
                            if ((Math.abs(x - touchDownX)) < DimensionUtil.dpToPx(getActivity(), 10)
                                    && Math.abs(y - touchDownY) < DimensionUtil.dpToPx(getActivity(), 10)
                                    && !didMove) {
                                Log.i("ZoomLayout", "onSelect");
                                // Select pitch (or de-select)
                                listener.onPitchSelected(selectedIndex, findPitchAt(x, y));
                            }
                        }

                        // Saved so the next drag starts from here and the next ACTION_UP can tell
                        // whether a pan occurred.
                        lastTranslateX = translateX;
                        lastTranslateY = translateY;
                        break;
                }

                scaleDetector.onTouchEvent(event);

                // Panning is limited so the scaled view never exposes space beyond its own edges.
                // The limit works out to width * (scale - 1) / 2: at width 1000 that is 500 px at
                // scale 2, 250 px at 1.5 and 0 at 1, which recenters the view.
                if ((touchMode == TouchMode.DRAG && zoomScale >= 1.f) || touchMode == TouchMode.ZOOM) {
                    parentView.requestDisallowInterceptTouchEvent(true);
                    maxDx = (getZoomView().getWidth() - (getZoomView().getWidth() / zoomScale)) / 2 * zoomScale;
                    maxDy = (getZoomView().getHeight() - (getZoomView().getHeight() / zoomScale)) / 2 * zoomScale;
                    translateX = Math.min(Math.max(translateX, -maxDx), maxDx);
                    translateY = Math.min(Math.max(translateY, -maxDy), maxDy);
                    Log.i("ZoomLayout", "Width: " + getZoomView().getWidth() + ", scale " + zoomScale + ", dx " + translateX + ", max " + maxDx);
                    applyZoomTransform();
                }

                // Every event is consumed, so views underneath never receive it.
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Clearing pitchView makes invalidatePitchView a no-op for this instance; the static route
        // and selection state stay in place for other pages.
        pitchView = null;
        layoutFrame = null;
        parentView = null;
        rootView = null;
        super.onDestroyView();
    }
}
