/*
 * Runs a sliding bottom panel that shows one climbing route's details over a FrameLayout parent,
 * moving it between hidden, collapsed, raised and full-height states. Each state change sets
 * FrameLayout.LayoutParams with a top margin of the parent height minus the state's height, so the
 * panel stays pinned to the parent's bottom edge. The host fills in the size fields before
 * initLayout and before any state change. Touches pass through dispatchTouchEvent into a
 * GestureHandler, which calls onTap and onSwipe to step between states. bindRoute fills the views
 * from a Route and a few ContentResolver queries, and onClick opens the related list screens,
 * toggles the three-line text blocks or runs a grade-vote dialog.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own gesture callback and as the click listener for every clickable child. The
 * constructor wires only the three disclosure arrows. bindRoute attaches or removes the other
 * listeners according to the route's counts, so a count of zero leaves its view inert.
 */
public class RouteInfoLayout extends LinearLayout implements GestureHandler.GestureCallback, View.OnClickListener {

    /**
     * In compact mode the panel never reaches FULL. A tap in UP drops back to MIDDLE, an expanding
     * swipe in UP does nothing, and bindRoute shows only the pitch summary before returning early.
     */
    boolean isCompact;
    /**
     * Recomputed on every expandToFull as parentHeight - bottomMargin - bottomOffset, so it
     * follows the latest values the host has set.
     */
    int fullHeight;
    int bottomMargin;
    /**
     * Heights for MIDDLE and UP. Each state uses topMargin = parentHeight - height, so with
     * parentHeight 1600 and upHeight 500 the panel's top sits at 1100 and its bottom at 1600.
     */
    int collapsedHeight;
    int upHeight;
    int parentHeight;
    int bottomOffset;
    /**
     * Subtracted from upHeight in dispatchTouchEvent to set where the gesture-only band ends and
     * the children start receiving touches first.
     */
    int swipeThreshold;
    int layoutWidth;
    /**
     * When true, collapsing from FULL by a tap or a collapsing swipe also calls onBackPressed on
     * the host's activity after the panel returns to UP.
     */
    public boolean isLocked = false;
    private GestureHandler gestureHandler;
    /**
     * DOWN means GONE, MIDDLE uses collapsedHeight, UP uses upHeight and FULL uses fullHeight.
     * Taps and swipes move one step at a time and never go below MIDDLE; only hideLayout reaches
     * DOWN.
     */
    private enum ExpandState {DOWN, MIDDLE, UP, FULL}
    private ExpandState state = ExpandState.DOWN;
    private TextView lastCommentView, routeInfoView, routeIntInfoView;
    private ImageView disclosureImage, commentDisclosure, infoDisclosure, intInfoDisclosure;
    private ACScrollView scrollView;
    private Context context;
    private Route route;
    /**
     * Whether each of the three text blocks is showing all its lines. bindRoute sets all three
     * back to false, together with their three-line limits and down arrows.
     */
    private boolean commentExpanded, infoExpanded, intInfoExpanded;
    /**
     * Pitch grades joined by commas. Only the non-compact multi-pitch branch of bindRoute rebuilds
     * it; compact mode shows whatever that branch last built, and it starts empty.
     */
    String boltsText = "";
    /**
     * Colour used for bold non-zero counts. It comes from the grade's colour, or from route.color
     * when that is not -1.
     */
    public int gradeColor;
    /**
     * Host fragment. Its activity field is used for the recommendation count, the recommendation
     * button and back presses, and getActivity with updateReceiver is used for receiver
     * registration. expandToUp, expandToFull, the vote dialog and the network paths all
     * dereference it; hideLayout alone checks it for null.
     */
    SectorInfoFragment activity;
    /**
     * Built in loadClimberAvatars, then placed into the ascent and last-comment rows by bindRoute.
     */
    LayerDrawable ascentAvatar, commentAvatar;

    public RouteInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Kept for the resolver, resources and startActivity calls made long after construction.
        this.context = context;

        isCompact = false;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout lets the findViewById calls below and in later methods find the
        // inflated children directly.
        inflater.inflate(R.layout.route_info_view, this, true);


        this.gestureHandler = new GestureHandler(context, this);
        scrollView = (ACScrollView) findViewById(R.id.route_info_scroll);
        scrollView.setFocusableInTouchMode(true);
        // With FOCUS_BEFORE_DESCENDANTS the scroll view is offered focus before any of its
        // children.
        scrollView.setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        lastCommentView = (TextView) findViewById(R.id.route_info_last_comment);
        routeInfoView = (TextView) findViewById(R.id.route_info_route_info);
        routeIntInfoView = (TextView) findViewById(R.id.route_info_route_int_info);
        disclosureImage = (ImageView) findViewById(R.id.route_info_disclosure_image);
        commentDisclosure = (ImageView) findViewById(R.id.route_info_comment_disclosure);
        infoDisclosure = (ImageView) findViewById(R.id.route_info_info_disclosure);
        intInfoDisclosure = (ImageView) findViewById(R.id.route_info_intinfo_disclosure);
        // The arrows stay clickable even while bindRoute's posted checks hide them with INVISIBLE.
        commentDisclosure.setOnClickListener(this);
        infoDisclosure.setOnClickListener(this);
        intInfoDisclosure.setOnClickListener(this);

    }

    /**
     * Resets both avatars to placeholders, then loads the ascent climber's avatar and the last
     * commenter's avatar from local climber rows. A climber id with no local row is collected into
     * a request that asks the server for those climbers. A row that exists but has no avatar path
     * keeps its placeholder and is not requested.
     */
    private void loadClimberAvatars(Route route) {
        ContentResolver cr = context.getContentResolver();
        JSONObject jsonCredentials = new JSONObject();
        JSONObject jsonClimbers = new JSONObject();
        // Resetting to placeholders on every call keeps the previous route's faces from carrying
        // over when the new route has no climber row or no avatar path.
        ascentAvatar = ImageFiles.createAvatarDrawable(context, null, R.color.darkest_grey_color);
        commentAvatar = ImageFiles.createAvatarDrawable(context, null, R.color.far_black_color);

        // extraInt6 is the ascent count that bindRoute displays, and extraText5 is the id of the
        // climber whose avatar appears in the ascent row. With no ascents, no lookup is made.
        if (route.extraInt6 > 0) {
            Cursor cursor = cr.query(ACContentProvider.CLIMBERS_URI, null, "climberid = ?",
                    new String[]{String.valueOf(route.extraText5)}, null);
            if (cursor.moveToFirst()) {
                String climberAvaPath = cursor.getString(cursor.getColumnIndexOrThrow("climberavatarpath"));
                if (climberAvaPath != null && !climberAvaPath.isEmpty()) {
                    // The stored value is parsed as a Uri and only its path part is decoded, so a
                    // file Uri and a bare path both give a filesystem path.
                    String path = Uri.parse(climberAvaPath).getPath();
                    if (path != null && !path.isEmpty()) {
                        Bitmap bitmap = ImageFiles.decodeBitmapFile(path);
                        ascentAvatar = ImageFiles.createAvatarDrawable(context, bitmap, R.color.darkest_grey_color);
                    }
                }
            } else {
                JSONObject jsonId = new JSONObject();
                try {
                    if (!route.extraText5.isEmpty())
                        jsonClimbers.put(route.extraText5, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        // Same lookup for the commenter: extraInt5 is the comment count and extraText4 the
        // commenter's id, and the result feeds commentAvatar.
        if (route.extraInt5 > 0) {
            Cursor cursor = cr.query(ACContentProvider.CLIMBERS_URI, null, "climberid = ?",
                    new String[]{String.valueOf(route.extraText4)}, null);
            if (cursor.moveToFirst()) {
                String climberAvaPath = cursor.getString(cursor.getColumnIndexOrThrow("climberavatarpath"));
                if (climberAvaPath != null && !climberAvaPath.isEmpty()) {
                    String path = Uri.parse(climberAvaPath).getPath();
                    if (path != null && !path.isEmpty()) {
                        Bitmap bitmap = ImageFiles.decodeBitmapFile(path);
                        commentAvatar = ImageFiles.createAvatarDrawable(context, bitmap, R.color.far_black_color);
                    }
                }
            } else {
                JSONObject jsonId = new JSONObject();
                try {
                    if (!route.extraText4.isEmpty())
                        jsonClimbers.put(route.extraText4, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        // A request is sent only when at least one id was missing. The body has the shape {"ids":
        // {"<id>": 0, ...}}.
        if (jsonClimbers.length() > 0) {
            try {
                jsonCredentials.put("ids", jsonClimbers);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            NetworkChecker checker = new NetworkChecker(context);
            // Offline, nothing is requested and both placeholders remain. Within this class the
            // avatars are refreshed only when bindRoute runs again.
            if (checker.isConnected()){
                // The host's receiver is registered before the request starts, so it is already in
                // place when a broadcast with this action arrives.
                IntentFilter intentFilter = new IntentFilter("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                // The three-argument registerReceiver with RECEIVER_NOT_EXPORTED exists from API
                // 33 (TIRAMISU); older versions use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity.getActivity().registerReceiver(activity.updateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    activity.getActivity().registerReceiver(activity.updateReceiver, intentFilter);
                }
                SyncRequests sync = new SyncRequests(context, RouteUtils.baseUrl, 0);
                sync.requestClimbers(jsonCredentials);
            }
        }
    }

    /**
     * Looks up one pitch row by sector hash, route hash and 1-based pitch number, and returns its
     * grade label, plus "/" and a second label when secgrade is above -1. With no matching row it
     * returns an empty string, so bindRoute's list still gets its comma, as in "6a, , 6b".
     */
    private String formatPitchGrades(Route route, int pitchNum) {
        ContentResolver cr = context.getContentResolver();
        String semifinalSelection = "sectorhash = ? AND routehash = ? AND pitchnum = ?";
        String[] selectionArgs = new String[]{String.valueOf(route.sectorHash), String.valueOf(route.hash), String.valueOf(pitchNum)};
        Cursor resultC = cr.query(ACContentProvider.PITCHES_URI, null, semifinalSelection, selectionArgs, null);
        if (resultC.moveToFirst()) {
            int grade = resultC.getInt(resultC.getColumnIndexOrThrow("grade"));
            int secGrade = resultC.getInt(resultC.getColumnIndexOrThrow("secgrade"));
            // The cursor is closed on both branches before any label is built or any value is
            // returned.
            resultC.close();
            // Labels are built for route type 5, the same type bindRoute treats as multi-pitch
            // when it lists pitch grades.
            String gradeString = new GradeLabels(context, 5).getLabel(grade);
            if (secGrade > -1) {
                gradeString = gradeString + "/" + new GradeLabels(context, 5).getLabel(secGrade);
            }
            return gradeString;
        } else {
            resultC.close();
            return "";
        }
    }

    /**
     * Resizes to upHeight immediately, with no animation, and records UP.
     */
    private void setStateUp(boolean animate) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layoutWidth, upHeight);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = parentHeight - upHeight;
        setLayoutParams(layoutParams);
        state = ExpandState.UP;
        // The arrow shows where the next tap leads. In compact mode a tap in UP returns to MIDDLE,
        // so the arrow points down; otherwise the next tap opens FULL, so it points up.
        if (isCompact) {
            disclosureImage.setImageDrawable(getResources().getDrawable(R.mipmap.disclorure_down));
        } else {
            disclosureImage.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_up));
        }
    }

    /**
     * Resizes to collapsedHeight and makes the panel visible, so this also brings it back from
     * DOWN, where hideLayout left it GONE.
     */
    private void setStateMiddle(boolean animate) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layoutWidth, collapsedHeight);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = parentHeight - collapsedHeight;
        setLayoutParams(layoutParams);
        setVisibility(View.VISIBLE);
        state = ExpandState.MIDDLE;
        disclosureImage.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_up));
    }

    /**
     * Called once the host has set the sizes; the host then shows a route or hides the panel.
     */
    void initLayout() {
        setStateMiddle(false);
    }

    @Override
    public void onTap() {
        // A tap steps MIDDLE to UP, and UP to FULL (or back to MIDDLE in compact mode). From FULL
        // it returns to UP. A tap in DOWN does nothing.
        if (state == ExpandState.MIDDLE) {
            setStateUp(false);
        } else if (state == ExpandState.UP) {
            if (isCompact) {
                setStateMiddle(false);
            } else {
                expandToFull(true);
                // Entering FULL scrolls the content back to its top, so the expanded panel opens
                // on the header rather than wherever the last route was scrolled.
                scrollToTop();
            }
        } else if (state == ExpandState.FULL) {
            expandToUp(true);
            // The state change comes first; in locked mode the host activity's back handling then
            // runs as well.
            if (isLocked)
                activity.activity.onBackPressed();
        }

    }


    @Override
    public void onSwipe(int direction) {
        Log.i("Got", "Swype");
        // Direction 1 expands one step (MIDDLE to UP, or UP to FULL unless compact). Direction 2
        // collapses one step (UP to MIDDLE, or FULL to UP with the locked back press). Any other
        // direction, and a collapsing swipe in MIDDLE, leave the state unchanged.
        switch (direction) {
            case 1:
                if (state == ExpandState.MIDDLE) {
                    setStateUp(false);
                } else if (state == ExpandState.UP) {
                    if (!isCompact) {
                        expandToFull(true);
                        scrollToTop();
                    }
                }
                break;
            case 2:
                if (state == ExpandState.UP) {
                    setStateMiddle(false);
                } else if (state == ExpandState.FULL) {
                    expandToUp(true);
                    if (isLocked)
                    activity.activity.onBackPressed();
                }
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // y is measured from the panel's top. With upHeight 500 and swipeThreshold 40, touches
        // with y above 460 go to the children first and reach the gesture handler only when no
        // child consumes them; touches at 460 or above the panel's top feed the handler alone.
        // Both branches return true, so the parent never receives these events.
        float y = ev.getY();
        // Below the header the children get the touch first; the header only feeds the gesture handler.
        if (y > upHeight - swipeThreshold) {
            if (!super.dispatchTouchEvent(ev)) {
                gestureHandler.handleTouch(ev);
            }
            return true;
        } else {
            gestureHandler.handleTouch(ev);
            return true;
        }
    }

    void expandToUp(boolean animate) {
        // Leaving FULL brings back the recommendation count and button when the sector has
        // recommended routes, undoing what expandToFull hid. This reads route and activity, so
        // both must be set.
        if (ACRecs.countRoutes(context, route.regionHash, route.spotHash, route.sectorHash) > 0) {
            activity.activity.findViewById(R.id.sector_recs_count).setVisibility(View.VISIBLE);
            ((FloatingActionButton) activity.activity.findViewById(R.id.fab_sector_recs)).show();
        }
        if (animate) {
            // Keeps a reference to the panel for the listener, where this refers to the anonymous
            // listener instead.
            final RouteInfoLayout self = this;
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.full_to_up);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The resize to upHeight happens only when the animation ends. With animate
                    // false the layout params are left as they were, and only the arrow, the
                    // visibility and the state change.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layoutWidth, upHeight);
                    layoutParams.leftMargin = 0;
                    layoutParams.topMargin = parentHeight - upHeight;
                    self.setLayoutParams(layoutParams);
                    self.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(anim);

        }
        // The state is UP as soon as this returns, even while the animation is still running, so a
        // tap during the animation is handled as a tap in UP.
        disclosureImage.setImageDrawable(getResources().getDrawable(R.mipmap.disclorure_up));
        this.setVisibility(VISIBLE);
        state = ExpandState.UP;
    }

    /**
     * route is null until the first bindRoute, and activity is null in the pitch sheet, so the
     * recommendation check is skipped then.
     */
    public void hideLayout(boolean animation) {
        if (route != null && activity != null)
            if (ACRecs.countRoutes(context, route.regionHash, route.spotHash, route.sectorHash) > 0) {
                activity.activity.findViewById(R.id.sector_recs_count).setVisibility(View.VISIBLE);
                ((FloatingActionButton) activity.activity.findViewById(R.id.fab_sector_recs)).show();
            }
        // The animation is loaded on both paths but started only when animation is true. GONE is
        // then set straight after it starts, and the state becomes DOWN.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down_off);
        if (animation) {
            startAnimation(anim);
        }
        setVisibility(View.GONE);
        state = ExpandState.DOWN;
    }

    public void scrollToTop() {
        // fullScroll jumps to the top, then smoothScrollTo(0, 0) settles the position at zero.
        scrollView.fullScroll(View.FOCUS_UP);
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Opens a list screen for the current route. It passes the region, spot, sector and route
     * hashes, both names, and EntityType.ROUTE's ordinal as "forentity", which requires a bound
     * route.
     */
    void startEntityActivity(Class classObject) {
        Intent creatorIntent = new Intent(context, classObject);
        creatorIntent.putExtra("spothash", route.spotHash);
        creatorIntent.putExtra("sectorhash", route.sectorHash);
        creatorIntent.putExtra("regionhash", route.regionHash);
        creatorIntent.putExtra("routehash", route.hash);
        creatorIntent.putExtra("routename", route.name);
        creatorIntent.putExtra("routeintname", route.intName);
        creatorIntent.putExtra("forentity", EntityType.ROUTE.ordinal());
        context.startActivity(creatorIntent);
    }

    public void showRoute(Route route, Boolean animation) {
        // Binding with animation false means no count pulses when a route is first shown.
        bindRoute(route, false);
        if (animation) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up_step_one);
            this.startAnimation(anim);
        }
        // Only UP keeps the raised height. Any other state, including DOWN and FULL, gets the
        // collapsed height. With parentHeight 1600 and collapsedHeight 300, the top margin becomes
        // 1300.
        int temporary = collapsedHeight;
        if (state == ExpandState.UP) {
            temporary = upHeight;
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layoutWidth, temporary);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = parentHeight - temporary;
        setLayoutParams(layoutParams);
        setVisibility(View.VISIBLE);
        // Only a hidden panel changes state, moving to MIDDLE. UP and FULL keep their recorded
        // state.
        if (state == ExpandState.DOWN) {
            state = ExpandState.MIDDLE;
        }
        disclosureImage.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_up));
    }

    public void expandToFull(boolean animate) {
        // FULL hides the recommendation count and calls hide() on the button; expandToUp and
        // hideLayout call show() when the sector has recommended routes.
        activity.activity.findViewById(R.id.sector_recs_count).setVisibility(INVISIBLE);
        ((FloatingActionButton) activity.activity.findViewById(R.id.fab_sector_recs)).hide();
        // With parentHeight 1600, bottomMargin 100 and bottomOffset 50, fullHeight is 1450 and the
        // top margin below is 150. The panel then covers all but the top 150 pixels.
        fullHeight = parentHeight - bottomMargin - bottomOffset;
        if (animate) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.up_full);
            this.startAnimation(anim);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layoutWidth, fullHeight);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = parentHeight - fullHeight;
        setLayoutParams(layoutParams);
        state = ExpandState.FULL;
        disclosureImage.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_down));
    }

    @Override
    public void onClick(View v) {
        // One animation instance is loaded per click and reset before use. Each clickable count
        // pulses with it before opening its screen.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.scale_update_buttons);
        anim.reset();
        switch (v.getId()) {
            case R.id.route_info_peoples_grade_votes:
                TextView votesLayout = (TextView) this.findViewById(R.id.route_info_peoples_grade_votes);
                votesLayout.clearAnimation();
                votesLayout.startAnimation(anim);
                startEntityActivity(ACSeeVotes.class);
                break;
            case R.id.route_info_comments:
                TextView commentsLayout = (TextView) this.findViewById(R.id.route_info_comments);
                commentsLayout.clearAnimation();
                commentsLayout.startAnimation(anim);
                // The host fragment is handed to the comments screen through a static field before
                // the launch. All three comment entry points do this; the votes, ascents and
                // ratings screens do not.
                ACSeeComments.mainActivityRef = activity;
                startEntityActivity(ACSeeComments.class);
                break;
            case R.id.route_info_see_all_comments:
                TextView seeAllCommentsLayout = (TextView) this.findViewById(R.id.route_info_see_all_comments);
                seeAllCommentsLayout.clearAnimation();
                seeAllCommentsLayout.startAnimation(anim);
                ACSeeComments.mainActivityRef = activity;
                startEntityActivity(ACSeeComments.class);
                break;
            case R.id.route_info_ascents:
                TextView ascentsLayout = (TextView) this.findViewById(R.id.route_info_ascents);
                ascentsLayout.clearAnimation();
                ascentsLayout.startAnimation(anim);
                startEntityActivity(ACSeeAscents.class);
                break;
            case R.id.route_info_see_all_ascents:
                TextView allAscentsLayout = (TextView) this.findViewById(R.id.route_info_see_all_ascents);
                allAscentsLayout.clearAnimation();
                allAscentsLayout.startAnimation(anim);
                startEntityActivity(ACSeeAscents.class);
                break;
            case R.id.route_info_rates:
                TextView ratesLayout = (TextView) this.findViewById(R.id.route_info_rates);
                ratesLayout.clearAnimation();
                ratesLayout.startAnimation(anim);
                startEntityActivity(ACSeeRouteRatings.class);
                break;
            case R.id.route_info_rating_bar:
                LinearLayout barLayout = (LinearLayout) this.findViewById(R.id.route_info_rating_bar);
                barLayout.clearAnimation();
                barLayout.startAnimation(anim);
                startEntityActivity(ACSeeRouteRatings.class);
                break;
            case R.id.route_info_comments_container:
                ACSeeComments.mainActivityRef = activity;
                startEntityActivity(ACSeeComments.class);
                break;
            case R.id.route_info_comment_disclosure:
                // Expanding lifts the line limit to the TextView's reported line count, and
                // collapsing restores the three-line limit that bindRoute sets. The posted checks
                // in bindRoute hide the arrow when the text fits in three lines.
                if (!commentExpanded) {
                    lastCommentView.setMaxLines(lastCommentView.getLineCount());
                    commentDisclosure.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_up));
                    commentExpanded = true;
                } else {
                    lastCommentView.setMaxLines(3);
                    commentDisclosure.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_down));
                    commentExpanded = false;
                }
                break;
            case R.id.route_info_info_disclosure:
                if (!infoExpanded) {
                    routeInfoView.setMaxLines(routeInfoView.getLineCount());
                    infoDisclosure.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_up));
                    infoExpanded = true;
                } else {
                    routeInfoView.setMaxLines(3);
                    infoDisclosure.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_down));
                    infoExpanded = false;
                }
                break;
            case R.id.route_info_intinfo_disclosure:
                if (!intInfoExpanded) {
                    routeIntInfoView.setMaxLines(routeIntInfoView.getLineCount());
                    intInfoDisclosure.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_up));
                    intInfoExpanded = true;
                } else {
                    routeIntInfoView.setMaxLines(3);
                    intInfoDisclosure.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_down));
                    intInfoExpanded = false;
                }
                break;
            case R.id.peoples_grade_button:
                LinearLayout gradeLayout = (LinearLayout) findViewById(R.id.peoples_grade_button);
                gradeLayout.clearAnimation();
                gradeLayout.startAnimation(anim);
                // Voting requires a stored "userhasnick" of 1 or more. Otherwise a login prompt is
                // shown and the method returns before any dialog is built.
                SharedPreferences prefs = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                int hasNick = prefs.getInt("userhasnick", 0);
                if (hasNick < 1) {
                    LoginPrompt prompt = new LoginPrompt(context);
                    prompt.show();
                    return;
                }
                final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                builder.title(R.string.vote_for_route_grade);
                final View dialogView = builder
                        .customView(R.layout.vote_for_grade_dialog, true)
                        .positiveText(R.string.vote)
                        .build().getCustomView();
                // The first spinner lists grades for the route's type, anchored on route.grade.
                // The position formula below turns the people's grade (extraInt3) into a list
                // position.
                Spinner gradeSpinner = (Spinner)dialogView.findViewById(R.id.new_vote_route_grade_one);
                ArrayAdapter<String> gradeAdapter = new ArrayAdapter<>(context, R.layout.spinner_item,
                        new GradeLabels(context, route.routeType, route.grade).shortLabels);
                gradeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                gradeSpinner.setAdapter(gradeAdapter);
                // After a blank first item the lists start at grade max(grade - 3, 0), or hold
                // every grade when there is none
                if (route.grade != -1) {
                    // With grade 10 the list has a blank item and then starts at grade 7, so
                    // extraInt3 11 gives 11 - 10 + 4 = 5, and position 5 is grade 11. With grade
                    // 2, max(2, 3) = 3, so extraInt3 0 gives position 1, which is grade 0.
                    gradeSpinner.setSelection(route.extraInt3 - Math.max(route.grade, 3) + 4);
                } else {
                    // Without a route grade the list holds every grade after the blank item, so
                    // grade g sits at position g + 1, and extraInt3 -1 selects the blank item.
                    gradeSpinner.setSelection(route.extraInt3+1);
                }
                Spinner gradeTwoSpinner = (Spinner)dialogView.findViewById(R.id.new_vote_route_grade_two);
                ArrayAdapter<String> gradeTwoAdapter;
                // The second list is anchored on the secondary grade only when the route has both
                // grades. Otherwise it reuses the main grade's anchor, which matches the inverse
                // used in onPositive.
                if (route.secondaryGrade != -1 && route.grade !=-1)
                    gradeTwoAdapter = new ArrayAdapter<>(context, R.layout.spinner_item,
                            new GradeLabels(context, route.routeType, route.secondaryGrade).shortLabels);
                else
                    gradeTwoAdapter = new ArrayAdapter<>(context, R.layout.spinner_item,
                            new GradeLabels(context, route.routeType, route.grade).shortLabels);
                gradeTwoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                gradeTwoSpinner.setAdapter(gradeTwoAdapter);
                // A second grade of -1 or below leaves the second spinner at its default position.
                // The formulas mirror those for the first spinner, using the secondary grade's
                // anchor when there is one.
                if (route.extraInt4 > -1 && route.grade != -1) {
                    if (route.secondaryGrade != -1)
                        gradeTwoSpinner.setSelection(route.extraInt4 - Math.max(route.secondaryGrade, 3) + 4);
                    else
                        gradeTwoSpinner.setSelection(route.extraInt4 - Math.max(route.grade, 3) + 4);
                } else if (route.extraInt4 > -1){
                    gradeTwoSpinner.setSelection(route.extraInt4+1);
                }

                MaterialDialog.ButtonCallback callback = new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The spinners are looked up again from dialogView, the view the
                        // selections were made on.
                        Spinner gradeOneSpinner = (Spinner) dialogView.findViewById(R.id.new_vote_route_grade_one);
                        Spinner gradeTwoSpinner = (Spinner) dialogView.findViewById(R.id.new_vote_route_grade_two);
                        int gradeOne, gradeTwo;
                        // These invert the selections set when the dialog opened: position +
                        // max(grade, 3) - 4 when the route has a grade, position - 1 when it has
                        // none. With grade 10, position 5 gives 11; without a grade, position 0
                        // gives -1.
                        if (route.grade < 0)
                            gradeOne = gradeOneSpinner.getSelectedItemPosition() - 1;
                        else
                            gradeOne = gradeOneSpinner.getSelectedItemPosition() + Math.max(route.grade, 3) - 4;
                        if (route.grade < 0)
                            gradeTwo = gradeTwoSpinner.getSelectedItemPosition() - 1;
                        else if (route.secondaryGrade != -1)
                            gradeTwo = gradeTwoSpinner.getSelectedItemPosition() + Math.max(route.secondaryGrade, 3) - 4;
                        else
                            gradeTwo = gradeTwoSpinner.getSelectedItemPosition() + Math.max(route.grade, 3) - 4;
                        // A second grade that is not above the first is replaced by the first, so
                        // a single-grade vote stores the same value twice. With grade 10, a blank
                        // second spinner at position 0 gives 0 + 10 - 4 = 6, which is then raised
                        // to gradeOne.
                        if (gradeTwo <= gradeOne) {
                            gradeTwo = gradeOne;
                        }
                        if (gradeTwo < gradeOne) {
                            MessageDialogFragment.showMessage(context, context.getResources().getString(R.string.grades_mismatch));
                            return;
                        }
                        // The voter id comes from the stored "account" preference. An empty string
                        // is stored if that preference is missing.
                        String userId = prefs.getString("account", "");
                        ContentResolver cr = context.getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put("votegrade1", gradeOne);
                        values.put("votegrade2", gradeTwo);
                        values.put("climberid", userId);
                        values.put("regionhash", route.regionHash);
                        values.put("spothash", route.spotHash);
                        values.put("sectorhash", route.sectorHash);
                        values.put("routehash", route.hash);
                        values.put("dirty", 0);
                        // The vote is written locally first. A sync is requested only when the
                        // network is up, with the host's receiver registered the same way as in
                        // loadClimberAvatars.
                        cr.insert(ACContentProvider.VOTING_URI, values);
                        NetworkChecker checker = new NetworkChecker(context);
                        if (checker.isConnected()) {
                            IntentFilter filter = new IntentFilter("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
                            filter.addCategory(Intent.CATEGORY_DEFAULT);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                activity.getActivity().registerReceiver(activity.updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                            } else {
                                activity.getActivity().registerReceiver(activity.updateReceiver, filter);
                            }
                            SyncRequests syncRequests = new SyncRequests(context, RouteUtils.baseUrl, 0);
                            syncRequests.syncRouteVotes();
                        }
                    }
                };
                builder.callback(callback);
                builder.show();
                break;
        }
    }

    /**
     * Fills every section from the route. With animation true and a route already bound, counts
     * that differ from the previous route make their views pulse. Compact mode returns after the
     * header and pitch summary. Otherwise the method continues through grade votes, ascents,
     * comments, info blocks, author and thanks, and ends by collapsing all three text blocks.
     */
    public void bindRoute(Route route, boolean animation) {
        boolean ratesChanged = false, commentsChanged = false, votesChanged = false, ascentsChanged = false;
        // Compares the vote (extraInt1), rating (extraInt2), comment (extraInt5) and ascent
        // (extraInt6) counts. On the first bind, or with animation false, all flags stay false.
        if (this.route != null && animation) {
            if (this.route.extraInt1 != route.extraInt1)
                votesChanged = true;
            if (this.route.extraInt2 != route.extraInt2)
                ratesChanged = true;
            if (this.route.extraInt5 != route.extraInt5)
                commentsChanged = true;
            if (this.route.extraInt6 != route.extraInt6)
                ascentsChanged = true;
        }
        this.route = route;

        // Runs before the ascent and comment rows are filled, so those rows pick up avatars built
        // for this route.
        loadClimberAvatars(route);

        TextView view;
        int temporary;
        // The colour helper maps the grade to a colour resource. A custom route colour (anything
        // but -1) then overrides it; the same override tints the grade icon below.
        gradeColor = context.getResources().getColor(new ColorHelper(context).primarySystem.getGradeColor(route.grade));
        if (route.color != -1)
            gradeColor = route.color;
        view = (TextView) findViewById(R.id.route_info_grade_view);

        ImageView graderImage = (ImageView) findViewById(R.id.route_info_top_bar);
        int gradeDrawableRes = new ColorHelper(context).primarySystem.getGradeIcon(route.grade);
        Drawable gradeDrawable = getResources().getDrawable(gradeDrawableRes);
        if (route.color != -1)
            gradeDrawable.setColorFilter(route.color, PorterDuff.Mode.SRC_ATOP);
        graderImage.setImageDrawable(gradeDrawable);
        Drawable starDrawable = context.getResources().getDrawable(R.mipmap.star);
        // PorterDuff DST keeps the drawable's own pixels, so the star stays as drawn unless the
        // branches below swap in a black MULTIPLY filter.
        starDrawable.setColorFilter(context.getResources().getColor(R.color.white_color), PorterDuff.Mode.DST);

        view.setText(route.formatGrade(context));
        // The header text is white by default. It turns black when a custom colour is not dark,
        // or, without a custom colour, when the grade icon is one of the two drawables tested
        // below; the star is tinted black in the same cases.
        temporary = context.getResources().getColor(R.color.white_color);
        if (route.color != -1) {
            if (!RouteDrawView.isDarkColor(route.color)) {
                temporary = context.getResources().getColor(R.color.black_color);
                starDrawable.setColorFilter(temporary, PorterDuff.Mode.MULTIPLY);
            }
        } else {
            if (gradeDrawableRes == R.drawable.infowindow_routes_4 || gradeDrawableRes == R.drawable.infowindow_routes_2) {
                temporary = context.getResources().getColor(R.color.black_color);
                starDrawable.setColorFilter(temporary, PorterDuff.Mode.MULTIPLY);
            }
        }
        view.setTextColor(temporary);
        TextView nameView = (TextView) findViewById(R.id.route_info_name_view);
        TextView intNameView = (TextView) findViewById(R.id.route_info_int_name_view);
        nameView.setText(route.name);
        nameView.setTextColor(temporary);
        TextView typeView = (TextView) findViewById(R.id.route_info_type_view);
        typeView.setTextColor(temporary);
        String detailString = "";
        // Both type arrays are indexed from type 2. A multi-pitch route (type 5) gets
        // spinnerroutetypes[3], preceded by multipitchtypes[moveType - 2] and a space, then a
        // colon.
        if (route.routeType == 5)
            detailString = context.getResources().getStringArray(R.array.multipitchtypes)[route.moveType - 2] + " ";
        detailString += context.getResources().getStringArray(R.array.spinnerroutetypes)[route.routeType - 2] + ":";
        String typeText = detailString;
        typeView.setText(typeText);
        final LinearLayout ratingBar = (LinearLayout) findViewById(R.id.route_info_rating_bar);
        final TextView ratesView = (TextView) findViewById(R.id.route_info_rates);
        ratesView.setText(Integer.toString(route.extraInt2) + " " + context.getResources().getString(R.string.ratings));
        ratesView.setTextColor(temporary);
        ImageView imageView = (ImageView) findViewById(R.id.route_info_star_image);
        imageView.setImageDrawable(starDrawable);
        // The star pulses on any rating change. The ratings label pulses only when the panel is
        // not in MIDDLE.
        if (ratesChanged) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.scale_update_stars);
            anim.reset();
            imageView.clearAnimation();
            imageView.startAnimation(anim);
        }
        if (ratesChanged && state != ExpandState.MIDDLE) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.scale_update_text);
            anim.reset();
            ratesView.clearAnimation();
            ratesView.startAnimation(anim);
        }
        // With no ratings the bar is hidden, both views stop responding to clicks, and the label
        // turns grey and regular. This mirrors the zero handling used later for ascents and
        // comments.
        if (route.extraInt2 == 0) {
            ratingBar.setOnClickListener(null);
            ratesView.setOnClickListener(null);
            ratingBar.setVisibility(INVISIBLE);
            ratesView.setTypeface(Typeface.DEFAULT);
            ratesView.setTextColor(context.getResources().getColor(R.color.grey_color));
        } else {
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setOnClickListener(this);
            ratesView.setOnClickListener(this);
            TextView starsView = (TextView) findViewById(R.id.route_info_stars);
            starsView.setText(Integer.toString(route.extraInt2));
            starsView.setTextColor(temporary);
            if (ratesChanged) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.scale_update_stars);
                anim.reset();
                starsView.clearAnimation();
                starsView.startAnimation(anim);
            }
            ratesView.setTypeface(Typeface.DEFAULT_BOLD);
            ratesView.setTextColor(gradeColor);
        }
        if (route.intName != null && !route.intName.isEmpty()) {
            intNameView.setText("(" + route.intName + ")");
            intNameView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the international name's space in the header, so
            // the layout does not shift between routes.
            intNameView.setVisibility(INVISIBLE);
        }

        // The compact summary shows the pitch count and the cached boltsText, blanks the top,
        // comment, rating and ascent labels, and returns.
        if (isCompact) {
            TextView view2;
            view2 = (TextView) findViewById(R.id.route_info_length);
            view2.setVisibility(View.VISIBLE);
            view2.setText(route.pitches + " " + context.getResources().getString(R.string.route_pitches) + ": ");
            view2 = (TextView) findViewById(R.id.route_info_bolts);
            view2.setVisibility(View.VISIBLE);
            view2.setText(boltsText);
            view2 = (TextView) findViewById(R.id.route_info_top);
            view2.setVisibility(View.VISIBLE);
            view2.setText("");
            view2 = (TextView) findViewById(R.id.route_info_comments);
            view2.setText("");
            ratesView.setText("");
            view2 = (TextView) findViewById(R.id.route_info_ascents);
            view2.setText("");
            // Returning here skips the info, author and thanks sections and the three-line reset
            // at the end, so those keep whatever the last non-compact bind set.
            return;
        } else {
            if (route.routeType != 5) {
                TextView view2;
                view2 = (TextView) findViewById(R.id.route_info_length);
                view2.setVisibility(View.VISIBLE);
                // Lengths of 1 or less hide the row. Otherwise the length is converted to the
                // display unit and followed by its unit label.
                if (route.length <= 1)
                    view2.setVisibility(View.GONE);
                else
                    view2.setText(context.getResources().getString(R.string.route_length) + ": "
                            + UnitConverter.toDisplayUnits(context, route.length) + new UnitLabelProvider(context).getUnitLabel());
                view2 = (TextView) findViewById(R.id.route_info_bolts);
                view2.setVisibility(View.VISIBLE);
                // Only type 3 shows bolts, and only with more than one. Every other type hides the
                // row.
                if (route.routeType == 3) {
                    if (route.bolts <= 1)
                        view2.setVisibility(View.GONE);
                    else
                        view2.setText(context.getResources().getString(R.string.route_bolts_short) + ": " + route.bolts);
                } else
                    view2.setVisibility(View.GONE);
                view2 = (TextView) findViewById(R.id.route_info_top);
                // Types 7 and 4 get no top text, and neither does a negative topType, which would
                // be out of range for the tops array.
                if (route.routeType != 7 && route.routeType != 4 && route.topType >=0)
                    view2.setText(context.getResources().getString(R.string.top) + ": "
                            + context.getResources().getStringArray(R.array.tops)[route.topType]);
                else
                    view2.setText("");
                // For type 4 the same row is reused to say sit start (startType above 0) or stand
                // start.
                if (route.routeType == 4) {
                    String startString = "";
                    if (route.startType > 0)
                        startString = context.getResources().getString(R.string.sit_start);
                    else
                        startString = context.getResources().getString(R.string.stand_start);
                    view2.setText(startString);
                }
            } else {
                TextView view2;
                view2 = (TextView) findViewById(R.id.route_info_length);
                view2.setVisibility(View.VISIBLE);
                view2.setText(route.pitches + " " + context.getResources().getString(R.string.route_pitches) + ": ");
                boltsText = "";
                // Builds one query per pitch and adds a separator after every pitch except the
                // last. Three pitches give "g1, g2, g3", one pitch gives just "g1", and zero
                // pitches leave the text empty.
                for (int i = 1; i <= route.pitches; i++) {
                    boltsText += formatPitchGrades(route, i);
                    if (i <= route.pitches - 1) {
                        boltsText += ", ";
                    }
                }
                view2 = (TextView) findViewById(R.id.route_info_bolts);
                view2.setVisibility(VISIBLE);
                view2.setText(boltsText);
                view2 = (TextView) findViewById(R.id.route_info_top);
                view2.setVisibility(VISIBLE);
                view2.setText("");
            }

            // The people's grade button is clickable on every non-compact bind, and onClick gates
            // it on the login check.
            LinearLayout gradeLayout = (LinearLayout) findViewById(R.id.peoples_grade_button);
            gradeLayout.setOnClickListener(this);
            TextView gradeVoteView = (TextView) findViewById(R.id.route_info_peoples_grade_view);
            String voteText = new GradeLabels(context, route.routeType).getLabel(route.extraInt3);
            // A second voted grade is appended only when it is set (above -1) and differs from the
            // first. Votes of 11 and 11 show one label; 11 and 12 show "label11/label12".
            if (route.extraInt4 > -1 && route.extraInt4 != route.extraInt3) {
                voteText += "/" + new GradeLabels(context, route.routeType).getLabel(route.extraInt4);
            }
            int voteDrawableRes = new ColorHelper(context).primarySystem.getGradeIcon(route.extraInt3);
            Drawable voteDrawable = getResources().getDrawable(voteDrawableRes);
            if (route.color != -1)
                voteDrawable.setColorFilter(route.color, PorterDuff.Mode.SRC_ATOP);
            gradeVoteView.setText(voteText);
            // The text colour is recomputed from the vote grade's icon rather than the route
            // grade's, so the two bars can use different text colours when no custom colour is
            // set.
            temporary = context.getResources().getColor(R.color.white_color);
            if (route.color != -1) {
                if (!RouteDrawView.isDarkColor(route.color))
                    temporary = context.getResources().getColor(R.color.black_color);
            } else {
                if (voteDrawableRes == R.drawable.infowindow_routes_4 || voteDrawableRes == R.drawable.infowindow_routes_2)
                    temporary = context.getResources().getColor(R.color.black_color);
            }
            gradeVoteView.setTextColor(temporary);
            ImageView gradeVoteBar = (ImageView) findViewById(R.id.route_info_peoples_grade_bar);
            gradeVoteBar.setImageDrawable(voteDrawable);
            TextView voteLabel = (TextView) findViewById(R.id.route_info_peoples_grade_title);
            voteLabel.setTextColor(temporary);
            TextView votesView = (TextView) findViewById(R.id.route_info_peoples_grade_votes);
            votesView.setTextColor(temporary);
            votesView.setText(Integer.toString(route.extraInt1) + " " + context.getResources().getString(R.string.votes));
            // The votes list opens only when there is at least one vote; otherwise the listener is
            // removed so a stale one cannot fire.
            if (route.extraInt1 > 0) {
                votesView.setOnClickListener(this);
            } else
                votesView.setOnClickListener(null);
            if (votesChanged && state != ExpandState.MIDDLE) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.scale_update_text);
                anim.reset();
                votesView.clearAnimation();
                votesView.startAnimation(anim);
            }
            TextView ascentsView = (TextView) findViewById(R.id.route_info_ascents);

            ascentsView.setText(Integer.toString(route.extraInt6) + " " + context.getResources().getString(R.string.ascents));
            // Zero ascents make the label grey, regular and unclickable; otherwise it is bold, in
            // gradeColor and opens the ascents list.
            if (route.extraInt6 == 0) {
                ascentsView.setOnClickListener(null);
                ascentsView.setTypeface(Typeface.DEFAULT);
                ascentsView.setTextColor(context.getResources().getColor(R.color.grey_color));
            } else {
                ascentsView.setOnClickListener(this);
                ascentsView.setTypeface(Typeface.DEFAULT_BOLD);
                ascentsView.setTextColor(gradeColor);
            }
            if (ascentsChanged && state != ExpandState.MIDDLE) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.scale_update_text);
                anim.reset();
                ascentsView.clearAnimation();
                ascentsView.startAnimation(anim);
            }
            LinearLayout ascentsLayout = (LinearLayout) findViewById(R.id.route_info_ascents_container);
            // The latest-ascent row appears only when there are ascents and an ascent kind. Any
            // kind other than FLASH, ONSIGHT or TOPROPE is labelled as a redpoint.
            if (route.extraInt6 > 0 && route.kind != null) {
                ascentsLayout.setVisibility(VISIBLE);
                switch (route.kind) {
                    case FLASH:
                        ((TextView) findViewById(R.id.route_info_ascent_type)).setText(context.getResources().getString(R.string.FLASH));
                        break;
                    case ONSIGHT:
                        ((TextView) findViewById(R.id.route_info_ascent_type)).setText(context.getResources().getString(R.string.ONSIGHT));
                        break;
                    case TOPROPE:
                        ((TextView) findViewById(R.id.route_info_ascent_type)).setText(context.getResources().getString(R.string.TOPROPE));
                        break;
                    default:
                        ((TextView) findViewById(R.id.route_info_ascent_type)).setText(context.getResources().getString(R.string.REDPOINT));
                        break;
                }
                TextView ascentCreator = (TextView) findViewById(R.id.route_info_ascent_climber);
                TextView ascentDate = (TextView) findViewById(R.id.route_info_ascent_date);
                (findViewById(R.id.route_info_see_all_ascents)).setOnClickListener(this);
                // extraTime3 is read as epoch milliseconds and formatted as day, short month and
                // year in the device's default locale and time zone.
                long time = route.extraTime3;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(time);
                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM, yyyy");
                String dateString = dateFormat.format(calendar.getTime());
                ascentCreator.setText(route.extraText3);
                ascentDate.setText(dateString);
                ImageView ascentAvaView = (ImageView) findViewById(R.id.route_info_ascent_avatar);
                ascentAvaView.setImageDrawable(ascentAvatar);

            } else {
                ascentsLayout.setVisibility(View.GONE);
            }

            TextView commentsView = (TextView) findViewById(R.id.route_info_comments);

            commentsView.setText(Integer.toString(route.extraInt5) + " " + context.getResources().getString(R.string.comments));
            if (route.extraInt5 == 0) {
                commentsView.setOnClickListener(null);
                commentsView.setTypeface(Typeface.DEFAULT);
                commentsView.setTextColor(context.getResources().getColor(R.color.grey_color));
            } else {
                commentsView.setOnClickListener(this);
                commentsView.setTypeface(Typeface.DEFAULT_BOLD);
                commentsView.setTextColor(gradeColor);
            }
            if (commentsChanged && state != ExpandState.MIDDLE) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.scale_update_text);
                anim.reset();
                commentsView.clearAnimation();
                commentsView.startAnimation(anim);
            }
            LinearLayout commentsLayout = (LinearLayout) findViewById(R.id.route_info_comments_container);
            // The last-comment row needs both a non-zero comment count and comment text. Its
            // author comes from extraText2 and its date from extraTime2.
            if (route.extraInt5 > 0 && route.extraText1 != null) {
                commentsLayout.setVisibility(VISIBLE);
                final TextView commentText = (TextView) findViewById(R.id.route_info_last_comment);
                TextView commentCreator = (TextView) findViewById(R.id.route_info_last_comment_author);
                TextView commentDate = (TextView) findViewById(R.id.route_info_last_comment_date);
                (findViewById(R.id.route_info_see_all_comments)).setOnClickListener(this);
                long time = route.extraTime2;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(time);
                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM, yyyy");
                String dateString = dateFormat.format(calendar.getTime());
                commentCreator.setText(route.extraText2);
                commentDate.setText(dateString);
                commentText.setText(route.extraText1);
                // The line count is known only after layout, so the check is posted to run once
                // the new text has been measured. The arrow shows only when the text runs past
                // three lines.
                commentText.post(new Runnable() {
                    @Override
                    public void run() {
                        if (commentText.getLineCount() <= 3)
                            commentDisclosure.setVisibility(INVISIBLE);
                        else
                            commentDisclosure.setVisibility(VISIBLE);
                    }
                });

                ImageView reportAvaView = (ImageView) findViewById(R.id.route_info_report_avatar);
                reportAvaView.setImageDrawable(commentAvatar);

            } else {
                commentsLayout.setVisibility(GONE);
            }

        }
        // The shared info title is hidden along with an empty info block. The internal-info branch
        // below runs afterwards and shows it again, so the title appears when either text is
        // present.
        if (route.info != null && !route.info.isEmpty()) {
            findViewById(R.id.route_info_information_block).setVisibility(VISIBLE);
            findViewById(R.id.route_info_info_title).setVisibility(VISIBLE);
            final TextView infoText = (TextView) findViewById(R.id.route_info_route_info);
            infoText.setText(route.info);
            infoText.post(new Runnable() {
                @Override
                public void run() {
                    if (infoText.getLineCount() <= 3)
                        infoDisclosure.setVisibility(INVISIBLE);
                    else
                        infoDisclosure.setVisibility(VISIBLE);
                }
            });
        } else {
            findViewById(R.id.route_info_information_block).setVisibility(View.GONE);
            findViewById(R.id.route_info_info_title).setVisibility(View.GONE);
        }
        if (route.internalInfo != null && !route.internalInfo.isEmpty()) {
            findViewById(R.id.route_info_info_title).setVisibility(VISIBLE);
            findViewById(R.id.route_info_int_information_block).setVisibility(VISIBLE);
            final TextView intInfoText = (TextView) findViewById(R.id.route_info_route_int_info);
            intInfoText.setText(route.internalInfo);
            // Same deferred three-line check as for the public info text, but for the
            // internal-info arrow.
            intInfoText.post(new Runnable() {
                @Override
                public void run() {
                    if (intInfoText.getLineCount() <= 3)
                        intInfoDisclosure.setVisibility(INVISIBLE);
                    else
                        intInfoDisclosure.setVisibility(VISIBLE);
                }
            });
        } else {
            findViewById(R.id.route_info_int_information_block).setVisibility(View.GONE);
        }
        if (route.author != null && !route.author.isEmpty()) {
            TextView authorText = (TextView) findViewById(R.id.route_info_author);
            authorText.setVisibility(View.VISIBLE);
            String authorString = route.author;
            // A negative creation date leaves the bare author. Otherwise ", <year>" is appended,
            // taken from the date in the device's time zone.
            if (route.creationDate >= 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(route.creationDate);
                authorString += ", " + Integer.toString(calendar.get(Calendar.YEAR));
            }
            // Author and thanks text are rendered with Html.fromHtml, so markup in these fields is
            // shown formatted rather than as raw tags.
            authorText.setText(Html.fromHtml(authorString));
        } else {
            findViewById(R.id.route_info_author).setVisibility(View.GONE);
        }
        if (route.extraText7 != null && !route.extraText7.isEmpty()) {
            TextView thanksText = (TextView) findViewById(R.id.route_special_thanks);
            thanksText.setVisibility(View.VISIBLE);
            thanksText.setText(Html.fromHtml(route.extraText7));
        } else {
            findViewById(R.id.route_special_thanks).setVisibility(View.GONE);
        }
        // Each newly bound route starts with all three blocks collapsed to three lines, down
        // arrows and cleared flags, so the flags match what onClick expects on its next toggle.
        lastCommentView.setMaxLines(3);
        routeInfoView.setMaxLines(3);
        routeIntInfoView.setMaxLines(3);
        commentDisclosure.setImageDrawable(getResources().getDrawable(R.mipmap.disclorure_down));
        infoDisclosure.setImageDrawable(getResources().getDrawable(R.mipmap.disclorure_down));
        intInfoDisclosure.setImageDrawable(getResources().getDrawable(R.mipmap.disclorure_down));
        commentExpanded = false;
        infoExpanded = false;
        intInfoExpanded = false;
        invalidate();

    }
}
