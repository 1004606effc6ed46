/*
 * Shows the news feed of one selected group, with a slide-down list of groups to pick from, on top
 * of the comment list logic inherited from ACSeeComments. Groups come from REDPOINTS rows, led by
 * a synthetic all-news entry. The chosen group's id goes to loadClimbers, which collects climber
 * ids and flags from RELATIONS, and those lists drive the base class's query hooks, so the feed is
 * re-read after each selection through loadComments. The selected group survives restarts through
 * the "selectedgrouphash" preference. The group list is rebuilt from the provider after an
 * unfollow, delete, edit or successful network refresh. FeedAdapter and GroupAdapter bind rows and
 * start background tasks for missing ascents, avatars and member counts; GroupAdapter's tasks
 * update only rows still on screen.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

/**
 * Plugs into ACSeeComments by overriding its hooks: the selection, arguments and sort order used
 * to query NEWS entries, the layouts, and the climber id and flag arrays returned by getForHashes
 * and getEntityIds. When forHash is non-empty, the hooks narrow the feed to that one id instead of
 * the group's climber list.
 */
public class ACNewsFeed extends ACSeeComments {

    /**
     * Identifies results from NewGroupActivity, which is started both by the add-group button and
     * by the edit choice of the long-press dialog; onActivityResult rebuilds the group list only
     * for this code with RESULT_OK.
     */
    private final int newGroupRequestCode = 123;
    /**
     * Parallel lists filled row by row in loadClimbers, so index i of climberIds and of
     * activeFlags come from the same RELATIONS row. The ids become query arguments and
     * getForHashes, and the flags become getEntityIds. Both are raw types, so callers cast
     * elements back to String or Integer.
     */
    private ArrayList climberIds = new ArrayList<String>();
    private ArrayList activeFlags = new ArrayList<Integer>();
    /**
     * Set by the scroll listener installed in reloadComments once the last row is on screen; the
     * over-scroll listener loads more only while this is true.
     */
    private boolean atListEnd = false;
    /**
     * Set as a side effect of getSelection and read by FeedAdapter: true only when the feed covers
     * exactly one climber id whose REDPOINTS res2real is above zero, which lets rows carrying a
     * pendingNote render as ascent cards.
     */
    private boolean showAscentsFeed = false;
    /**
     * Index into groups of the group whose feed is shown. It is static, so every instance of this
     * activity shares it; onCreate resets it from the saved preference, falling back to 0, the
     * all-news entry.
     */
    private static int selectedGroupIndex;
    /**
     * True while the slide-down group list is shown; list clicks select a group only then, and the
     * back key first closes the list.
     */
    private boolean groupListOpen;
    /**
     * Group ids whose avatar download is in flight, so binding the same row again while scrolling
     * does not start a second task; the entry is removed when the task finishes.
     */
    private HashMap avatarsLoading = new HashMap();
    /**
     * Gates the per-row member-count lookups in GroupAdapter.getView.
     */
    private boolean showMemberCounts;
    /**
     * Group ids whose member count has been requested; loadMemberCount adds an entry and nothing
     * removes it, so each id is fetched at most once while the activity lives.
     */
    HashMap memberCountsLoading = new HashMap();
    private GroupAdapter groupAdapter;
    /**
     * ClimberClimb entries from buildGroupList, with the all-news item at index 0 and followed
     * groups ahead of the rest. The fields are reused: climberNick is the group name, grade the
     * member count, attempts the post count, routeHash the avatar file path, routeName the color
     * code and visible whether the user follows the group.
     */
    private ArrayList groups = new ArrayList();

    ListView groupsListView;
    /**
     * Views of the collapsed header that shows the selected group, and of the layout that slides
     * down with the group list; onCreate looks them up.
     */
    TextView groupNameView, membersView, postsView;
    ImageView groupAvatarView;
    View groupButtonLayout;
    LinearLayout groupListLayout;
    FloatingActionButton addGroupButton;
    /**
     * Built in code by setupActionBar rather than found in the layout; onResume fills and shows
     * them, which works because onCreate calls setupActionBar first.
     */
    FrameLayout unreadBadge;
    TextView unreadCountView;

    /**
     * Downloads the stats of one group and writes its member count into the row at pos, if that
     * row is still on screen. Nothing happens for a null or empty id, for an id already requested,
     * or when offline. The network call and provider read run on the thread pool; only the view
     * update runs on the UI thread.
     */
    private void loadMemberCount(final String cId, final int pos) {
        if (cId == null || cId.isEmpty()) {
            return;
        }
        if (memberCountsLoading.get(cId) != null) {
            return;
        }

        // The offline check comes before the id is marked, so an offline bind leaves the id free
        // for a later attempt.
        NetworkChecker nc = new NetworkChecker(context);
        if (!nc.isConnected()) {
            return;
        }

        // Marked before the task starts, so rows bound again before it finishes do not start
        // another request.
        memberCountsLoading.put(cId, 1);
        new AsyncTask() {
            // Calls fetchGroupStats, then reads the counts back from REDPOINTS: res1int as the
            // member count and res2int as a second value. Returns null when no row exists for the
            // id.
            protected int[] fetchCounts(Void... voids) {
                SyncRequests updater = new SyncRequests(context, RouteUtils.baseUrl, 0);
                updater.fetchGroupStats(cId);
                ContentResolver resolver = getContentResolver();
                Cursor cursor = resolver.query(ACContentProvider.REDPOINTS_URI, null, "climberid = ?",
                        new String[] { cId }, null);
                if (cursor.moveToFirst()) {
                    int[] counts = { cursor.getInt(cursor.getColumnIndex("res1int")),
                            cursor.getInt(cursor.getColumnIndex("res2int")) };
                    cursor.close();
                    return counts;
                }
                cursor.close();
                return null;
            }

            // The list recycles rows, so the child index is pos minus the first visible position.
            // With first visible 4 and 6 children the visible range is 4 to 9, and pos 7 maps to
            // child 3; a pos outside that range is skipped. A null result leaves the text
            // unchanged.
            protected void applyCounts(int[] counts) {
                super.onPostExecute(counts);
                int first = groupsListView.getFirstVisiblePosition();
                int last = first + groupsListView.getChildCount() - 1;
                int p = pos;
                if (p >= first && p <= last) {
                    LinearLayout view = (LinearLayout) groupsListView.getChildAt(p - first);
                    TextView membersView = (TextView) view.findViewById(R.id.news_list_members);
                    if (counts != null) {
                        membersView.setText(Integer.toString(counts[0]) + " "
                                + getResources().getString(R.string.members));
                    }
                }
            }

            // The raw AsyncTask forwards its untyped callbacks to the typed helpers above.
            @Override
            protected Object doInBackground(Object[] objects) {
                return fetchCounts((Void[]) objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                applyCounts((int[]) result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Puts text shared from another app into the comment input after focusing it; a share without
     * EXTRA_TEXT leaves the input unchanged.
     */
    void handleSharedText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            commentInput.requestFocus();
            commentInput.setText(sharedText);
        }
    }

    /**
     * Attaches a shared video to a new comment. The attachment container is looked up and stored
     * in attachmentsLayout before addVideoAttachment runs, and nothing happens when the intent has
     * no EXTRA_STREAM.
     */
    void handleSharedVideo(Intent intent) {
        Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (videoUri != null) {
            attachmentsLayout = (LinearLayout) findViewById(R.id.comments_post_comment_layout);
            commentInput.requestFocus();
            addVideoAttachment(videoUri);
        }
    }

    /**
     * Replaces climberIds and activeFlags with the RELATIONS rows for one group id, or with every
     * RELATIONS row when the hash is null or empty. Callers pass the selected group's climberId
     * and then reload the feed, because getSelection and getSelectionArgs read these lists.
     */
    void loadClimbers(String hash) {
        ContentResolver cr = getContentResolver();
        climberIds = new ArrayList<String>();
        activeFlags = new ArrayList<Integer>();
        String filter = null;
        String[] filterArgs = null;
        if (hash != null && !hash.isEmpty()) {
            filter = "climberid = ?";
            filterArgs = new String[] { hash };
        }
        Cursor relations = cr.query(ACContentProvider.RELATIONS_URI, null, filter, filterArgs, null);
        while (relations.moveToNext()) {
            climberIds.add(relations.getString(relations.getColumnIndex("climberid")));
            activeFlags.add(relations.getInt(relations.getColumnIndex("isactive")));
        }
        relations.close();
    }

    /**
     * Fills the collapsed header from groups[index] and makes it visible. The avatar is decoded
     * from the file path in routeHash, and the logo drawable is used when that path is null or
     * empty. index must lie within groups.
     */
    void showGroup(int index) {
        findViewById(R.id.news_group_button).setVisibility(View.VISIBLE);
        findViewById(R.id.news_group_button_layout).setVisibility(View.VISIBLE);
        String groupName = ((ClimberClimb)groups.get(index)).climberNick;
        groupNameView.setText(groupName);
        membersView.setText(Integer.toString(((ClimberClimb)groups.get(index)).grade)
                        + " " + getResources().getString(R.string.members));
        postsView.setText(Integer.toString(((ClimberClimb)groups.get(index)).attempts)
                        + " " +getResources().getString(R.string.posts));
        Drawable defaultAvatar = getResources().getDrawable(R.drawable.new_logo_maxi_outline);
        if (((ClimberClimb)groups.get(index)).routeHash != null
                && !((ClimberClimb) groups.get(index)).routeHash.isEmpty()) {

            // RGB_565 uses two bytes per pixel instead of four for ARGB_8888, which halves the
            // avatar's memory but drops transparency.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap avatarRaw = BitmapFactory.decodeFile(((ClimberClimb)groups.get(index)).routeHash, options);
            groupAvatarView.setImageBitmap(avatarRaw);
        }
        else {
            groupAvatarView.setImageDrawable(defaultAvatar);
        }
        String groupColorCode = ((ClimberClimb)groups.get(index)).routeName;
        // An empty code or pure black falls back to the default color, so a group without a color
        // still gets a visible header.
        if (groupColorCode == null || groupColorCode.isEmpty() || groupColorCode.equals("#000000")) {
            groupColorCode = "#1973BF";
        }
        int groupColor = Color.parseColor(groupColorCode);
        groupButtonLayout.setBackgroundColor(groupColor);
    }

    @Override
    String getSortOrder() {
        return "res10int DESC, date DESC";
    }

    @Override
    String[] getSelectionArgs() {
        // Returns one argument per climber id, matching the placeholders getSelection builds for
        // that case; with a forHash, the single argument fills the single placeholder. Both
        // methods test forHash the same way, so they always take matching branches.
        if (forHash == null || forHash.isEmpty()) {
            return (String[]) climberIds.toArray(new String[climberIds.size()]);
        }
        else {
            return new String[] { forHash };
        }
    }

    /**
     * Runs the feed query and rebuilds comments as ReportRecords from every row. The selection is
     * getSelection plus the base class's getExtraSelection. Java evaluates the arguments left to
     * right, so getSelection sets showAscentsFeed before getSelectionArgs runs. The cursor is
     * returned still open; reloadComments reads its count and closes it.
     */
    @Override
    Cursor queryComments() {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(getContentUri(), null, getSelection() + getExtraSelection(),
                getSelectionArgs(), getSortOrder());
        comments = new ArrayList<ReportRecord>();
        while (cursor.moveToNext()) {
            comments.add(new ReportRecord(cursor));
        }
        return cursor;
    }

    @Override
    String getRequestPath() {
        return "/getnews/";
    }

    @Override
    void unfollowUser(ClimbRecord user) {
        // The id comes from secondaryText, the same field FeedAdapter uses to look up the author's
        // REDPOINTS row.
        final String climberId = user.secondaryText;
        ContentResolver cr = getContentResolver();
        Cursor statsCursor = cr.query(ACContentProvider.REDPOINTS_URI, null,
                "climberid = ?", new String[] { climberId }, null);

        final String unfollowAlert = getResources().getString(R.string.unfollow_this);
        String nick = getResources().getString(R.string._this);

        // The nick shown in the dialog comes from the REDPOINTS row for the id. Without that row
        // it comes from res9text of the REPORTS row whose res1text matches primaryText, and
        // without either row it stays the localized default word.
        if (statsCursor.moveToFirst()) {
            nick = statsCursor.getString(
                    statsCursor.getColumnIndex("climbernick"));
            statsCursor.close();
        }
        else {
            statsCursor.close();
            Cursor reportCursor = cr.query(ACContentProvider.REPORTS_URI, null,
                    "res1text = ?",
                    new String[] { user.primaryText }, null);
            if (reportCursor.moveToFirst()) {
                nick = reportCursor.getString(reportCursor.getColumnIndex("res9text"));
            }
            reportCursor.close();
        }
        // The two reserved nicks cannot be unfollowed; only an explanatory dialog is shown.
        // FeedAdapter hides the unfollow button for the same nicks.
        if (nick.equals("RU.MelneTia") || nick.equals("EN.MelneTia")) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.content(R.string.cant_unfollow);
            builder.positiveText(R.string.ok);
            builder.show();
            return;
        }

        String unfollowAlertDyn = unfollowAlert + " " + nick + "?";
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(R.string.unfollow);
        builder.content(unfollowAlertDyn);
        builder.positiveText(R.string.UNFOLLOW);
        builder.negativeText(R.string.cancel);
        final Context ctx = context;
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dlg, DialogAction action) {
                ContentResolver cr = context.getContentResolver();
                // The relation rows are deleted first, so the reloads that follow no longer
                // include this id: the current group's climber list, the shared climber data, the
                // feed, and finally the rebuilt group list with a new adapter.
                cr.delete(ACContentProvider.RELATIONS_URI, "climberid = ?", new String[] { climberId });
                loadClimbers(((ClimberClimb)groups.get(selectedGroupIndex)).climberId);
                RouteUtils.loadClimbers(ctx, false);
                onRefresh();
                groups = buildGroupList();
                groupAdapter = new GroupAdapter(context, groups);
                groupsListView.setAdapter(groupAdapter);
                groupsListView.invalidate();
            }
        }).show();
    }

    @Override
    String getSelection() {

        if (forHash != null && !forHash.isEmpty()) {
            String selection = "res2text" + " = ?"
                    + " AND " + "res1int" + " = " + Integer.toString(EntityType.NEWS.ordinal());
            // A forHash feed never shows ascent cards.
            showAscentsFeed = false;
            return selection;
        }
        else {
            String[] fhs = (String[]) climberIds.toArray(new String[climberIds.size()]);
            String selection = "res2text" + " IN (" + TextUtils.join(",", Collections.nCopies(fhs.length, "?"))
                    + ") AND " + "res1int" + " = " + Integer.toString(EntityType.NEWS.ordinal());
            // Ascent cards are allowed only for a single-climber feed whose REDPOINTS res2real is
            // positive, and several ids clear the flag. With one id and no REDPOINTS row, the flag
            // keeps its previous value.
            if (climberIds.size() == 1) {
                ContentResolver cr = context.getContentResolver();
                Cursor cursor = cr.query(ACContentProvider.REDPOINTS_URI, null,
                        "climberid = ?", new String[] { (String) climberIds.get(0) }, null);
                if (cursor.moveToFirst()) {
                    showAscentsFeed = cursor.getFloat(cursor.getColumnIndex("res2real")) > 0;
                }
                cursor.close();
            }
            else {
                showAscentsFeed = false;
            }

            return selection;
        }
    }

    /**
     * Opens the profile of the author of the tapped avatar after a short scale animation. The row
     * is found through the avatar's parent view, so the avatar must sit directly in the row view;
     * positions at or past the size of comments are ignored.
     */
    public void avatarClick(View view) {
        Animation shareAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_update_text_small);
        shareAnimation.reset();
        view.clearAnimation();
        view.startAnimation(shareAnimation);
        View listElement = (View) view.getParent();
        int position = commentsList.getPositionForView(listElement);
        Log.i("# Got Share Click ", Integer.toString(position));
        if (position < comments.size()) {
            Intent showProfile = new Intent(ACNewsFeed.this, ACUserProfile.class);
            showProfile.putExtra("userid", ((ClimbRecord)comments.get(position)).climberId);
            startActivity(showProfile);
        }
    }

    @Override
    void updateReportCounts(String hash, long count) {}

    /**
     * Toggles following of the group whose row holds the tapped checkbox, found through the tag
     * GroupAdapter set. Following adds one to grade and inserts a RELATIONS row with the NEWS
     * ordinal as isactive; unfollowing subtracts one and deletes the group's relation rows. The
     * new grade is written to res1int of the group's REDPOINTS rows. The list is only redrawn, not
     * rebuilt, so the order does not change until the next buildGroupList.
     */
    public void followUnfollow(View view) {
        Integer position = (Integer) view.getTag();
        Log.i("# Got FollowUnfollow ", Integer.toString(position));
        ContentResolver cr = getContentResolver();
        if (((ClimberClimb)groups.get(position)).visible) {
            ((ClimberClimb)groups.get(position)).visible = false;
            ((ClimberClimb)groups.get(position)).grade--;
            // A count of 0 would become -1 on unfollow, so it is held at 0.
            if (((ClimberClimb)groups.get(position)).grade < 0) {
                ((ClimberClimb)groups.get(position)).grade = 0;
            }
            cr.delete(ACContentProvider.RELATIONS_URI,
                    "climberid = ?", new String[] { ((ClimberClimb)groups.get(position)).climberId });
        }
        else {
            ((ClimberClimb)groups.get(position)).visible = true;
            ((ClimberClimb)groups.get(position)).grade++;
            ContentValues values = new ContentValues();
            values.put("climberid", ((ClimberClimb)groups.get(position)).climberId);
            values.put("isactive", EntityType.NEWS.ordinal());
            cr.insert(ACContentProvider.RELATIONS_URI, values);
        }
        ContentValues stats = new ContentValues();
        stats.put("res1int", ((ClimberClimb)groups.get(position)).grade);
        cr.update(ACContentProvider.REDPOINTS_URI, stats,
                "climberid = ?", new String[] { ((ClimberClimb)groups.get(position)).climberId });
        groupAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == newGroupRequestCode) {
                groups = buildGroupList();
                groupAdapter = new GroupAdapter(this, groups);
                groupsListView.setAdapter(groupAdapter);
                groupsListView.invalidate();
                Log.i("@@@@", "Refresh the group list");
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (groupListOpen) {
            Animation listAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
            listAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation anim) {}
                public void onAnimationRepeat(Animation anim) {}

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = 0;
            params.topMargin = 0;
            groupListLayout.setLayoutParams(params);
            groupListLayout.startAnimation(listAnimation);
            addGroupButton.hide();
            groupListOpen = false;
            findViewById(R.id.news_group_button).setVisibility(View.VISIBLE);
            findViewById(R.id.news_group_button_layout).setVisibility(View.VISIBLE);
            groupsListView.setSelection(selectedGroupIndex);
            showGroup(selectedGroupIndex);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read as forEntity by the base onCreate, so the feed is filtered by the NEWS ordinal and
        // ACSeeComments skips its comment-editing hint.
        getIntent().putExtra("forentity", EntityType.NEWS.ordinal());
        super.onCreate(savedInstanceState);
        groupListOpen = false;

        groupNameView = (TextView) findViewById(R.id.news_list_group_name);
        membersView = (TextView) findViewById(R.id.news_list_members);
        postsView = (TextView) findViewById(R.id.news_list_posts);
        groupAvatarView = (ImageView) findViewById(R.id.news_list_group_avatar);
        groupButtonLayout = findViewById(R.id.news_group_button_layout);
        groupListLayout = (LinearLayout) findViewById(R.id.news_list_list_layout);
        setupActionBar();

        groupsListView = (ListView) findViewById(R.id.news_groups_list);
        // buildGroupList always adds the all-news item first, so index 0 exists even with no
        // stored groups, and selectedGroupIndex can fall back to it.
        groups = buildGroupList();

        // Looks for the saved group id among the groups; when it is missing, for example after
        // that group was deleted, index 0 stays selected. Items with a null climberId are skipped.
        SharedPreferences prefs = getSharedPreferences(
                "com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        String selectedGroupId = prefs.getString("selectedgrouphash", "");
        selectedGroupIndex = 0;
        for (int i = 0; i < groups.size(); i++) {
            if (((ClimberClimb)groups.get(i)).climberId != null
                    && ((ClimberClimb)groups.get(i)).climberId.equals(selectedGroupId)) {

                selectedGroupIndex = i;
                break;
            }
        }
        groupAdapter = new GroupAdapter(this, groups);
        groupsListView.setAdapter(groupAdapter);
        groupsListView.setSelection(selectedGroupIndex);
        // A long press offers edit and delete only for groups with ownSector set. Returning true
        // consumes the press in every case, so no item click follows.
        groupsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView adapterView, View view, final int position, long id) {
                Log.i("$$$", "Long Group Press " + position);
                if (((ClimberClimb)groups.get(position)).ownSector) {
                    MaterialDialog.Builder mDialog = new MaterialDialog.Builder(context);
                    mDialog.title(R.string.modify_group);
                    mDialog.positiveText(R.string.edit);
                    mDialog.negativeText(R.string.delete);
                    mDialog.callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            // In this confirmation the positive button is Cancel and the negative
                            // one is Delete, so the deletion runs in onNegative.
                            MaterialDialog.Builder deleteDialog = new MaterialDialog.Builder(context);
                            deleteDialog.title(R.string.delete_group);
                            deleteDialog.positiveText(R.string.cancel);
                            deleteDialog.negativeText(R.string.delete);
                            deleteDialog.callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    super.onNegative(dialog);
                                    ContentResolver cr = context.getContentResolver();
                                    ContentValues values = new ContentValues();
                                    // -2 marks the group as deleted until it is synchronized
                                    values.put("dirty", -2);
                                    cr.update(ACContentProvider.REDPOINTS_URI, values, "climberid = ?",
                                            new String[] { ((ClimberClimb)groups.get(position)).climberId });
                                    // The upload is attempted only when online; offline, the row
                                    // keeps its -2 mark.
                                    NetworkChecker nc = new NetworkChecker(context);
                                    if (nc.isConnected()) {
                                        SyncRequests synchronizer = new SyncRequests(context, RouteUtils.baseUrl, 0);
                                        synchronizer.uploadNewsGroups();
                                    }
                                    // The rebuilt list leaves the group out, since buildGroupList
                                    // reads only rows with dirty above -2.
                                    groups = buildGroupList();
                                    groupAdapter = new GroupAdapter(context, groups);
                                    groupsListView.setAdapter(groupAdapter);
                                }
                            });
                            deleteDialog.show();
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            // Edit opens NewGroupActivity with the group's id; its RESULT_OK comes
                            // back through onActivityResult, which rebuilds the list.
                            Intent i = new Intent(context, NewGroupActivity.class);
                            i.putExtra("climberid", ((ClimberClimb)groups.get(position)).climberId);
                            startActivityForResult(i, newGroupRequestCode);
                        }
                    });
                    mDialog.show();
                }
                return true;
            }
        });

        // Starts a background fetch of the groups, which rebuilds the list if it succeeds, while
        // the header shows the locally stored selection straight away.
        refreshGroups(groups.size(), selectedGroupIndex);
        showGroup(selectedGroupIndex);

        // Fills climberIds and activeFlags for the selected group; getSelection and
        // getSelectionArgs read them when the feed is queried.
        loadClimbers(((ClimberClimb)groups.get(selectedGroupIndex)).climberId);
        // Opening the list plays the slide-down animation. When it ends, the top margin is set to
        // the layout's measured height, so the list keeps the position the animation ended at. The
        // header is hidden and the add button shown. Taps while the list is already open do
        // nothing.
        findViewById(R.id.news_group_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!groupListOpen) {
                    Animation listAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down);
                    listAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationRepeat(Animation anim) {}

                        @Override
                        public void onAnimationEnd(Animation anim) {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            params.leftMargin = 0;
                            params.topMargin = groupListLayout.getMeasuredHeight();
                            groupListLayout.setLayoutParams(params);
                        }
                    });
                    groupListLayout.startAnimation(listAnimation);
                    view.setVisibility(View.INVISIBLE);
                    findViewById(R.id.news_group_button_layout).setVisibility(View.INVISIBLE);
                    addGroupButton.setVisibility(View.VISIBLE);
                    addGroupButton.show();
                    groupListOpen = true;
                }
            }
        });

        // Only followed groups and the all-news item can be chosen, and only while the list is
        // open. The choice is saved to "selectedgrouphash" at once with commit. The list then
        // slides up, the header shows the new group, and the feed reloads for its climber ids.
        groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                if ((((ClimberClimb)groups.get(position)).visible || ((ClimberClimb)groups.get(position)).selected) && groupListOpen) {
                    selectedGroupIndex = position;
                    SharedPreferences prefs = getSharedPreferences(
                            "com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("selectedgrouphash", ((ClimberClimb)groups.get(selectedGroupIndex)).climberId);
                    editor.commit();
                    Animation listAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
                    listAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation anim) {}
                        public void onAnimationRepeat(Animation anim) {}

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = 0;
                    params.topMargin = 0;
                    groupListLayout.setLayoutParams(params);
                    groupListLayout.startAnimation(listAnimation);
                    groupsListView.setSelection(position);
                    groupListOpen = false;
                    showGroup(selectedGroupIndex);
                    // The climber lists must be replaced before loadComments, because the feed
                    // query reads them.
                    loadClimbers(((ClimberClimb)groups.get(position)).climberId);
                    loadComments(refreshList(), false, false, true);
                    addGroupButton.hide();
                }
            }
        });

        // Hidden until the group list opens; a tap starts NewGroupActivity for a new group under
        // the shared request code.
        addGroupButton = (FloatingActionButton) findViewById(R.id.add_group);
        addGroupButton.hide();
        addGroupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(context, NewGroupActivity.class);
                startActivityForResult(i, newGroupRequestCode);
            }
        });

        // Over-scrolling past the last row asks the base class to load more unless a load is
        // running. atListEnd comes from the scroll listener set in reloadComments.
        commentsList.setACOverScrollListener(new OverScrollListener() {
            @Override
            public void onOverScroll(int deltaY, boolean isTouchEvent) {
                if (atListEnd && !loading) {
                    loadComments(1, false, true, true);
                }
            }
        });

        // Handles shared content: plain text goes into the comment input, a single image or video
        // becomes an attachment, and each image of a multiple share becomes one. Other types and
        // actions are ignored.
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSharedText(intent);
            }
            else if (type.startsWith("image/")) {
                handleSharedImage(intent);
            }
            else if (type.startsWith("video/")) {
                handleSharedVideo(intent);
            }
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSharedImages(intent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        SharedPreferences prefs = getSharedPreferences(
                "com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("unreadnews", 0);
        editor.commit();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences(
                "com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        int unreadAscents = prefs.getInt("unreadascents", 0);
        if (unreadAscents > 0) {
            unreadBadge.setVisibility(View.VISIBLE);
            unreadCountView.setText(Integer.toString(unreadAscents));
            Animation shareAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_update_text_growup);
            unreadBadge.startAnimation(shareAnimation);
        }
        else {
            unreadBadge.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_news_textedit_list;
    }

    @Override
    int reloadComments(boolean eraseComments) {
        Cursor cursor = queryComments();

        arrayAdapter = new FeedAdapter(context, comments);
        arrayAdapter.notifyDataSetChanged();
        commentsList.setAdapter(arrayAdapter);
        commentsList.addOnLayoutChangeListener(layoutChangeListener);
        commentsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The end is reached when the last visible row is the last row. With first 10, 5
                // visible and 15 in total, 10 + 5 >= 15 sets atListEnd; scrolling back to first 8
                // clears it.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    atListEnd = true;
                }
                else {
                    atListEnd = false;
                }
            }
        });
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Replaces the action bar title with a custom view that has an ascents button. On that button
     * it builds a badge: a red circle with a bold count centered over it, hidden until onResume
     * finds unread ascents. Tapping the button opens ACAscentFeed.
     */
    void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(R.layout.news_feed_action_bar);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        FrameLayout ascentsButton = (FrameLayout) actionBar.getCustomView().findViewById(R.id.ascents_feed_button);

        // Red badge with the number of unread ascents on top of the ascents button
        unreadBadge = new FrameLayout(this);
        ImageView badgeCircle = new ImageView(this);
        badgeCircle.setImageDrawable(getResources().getDrawable(R.mipmap.red_circle));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        badgeParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The margins shift the badge 5 dp right and 2 dp up from the top center of the button,
        // converted to pixels for the screen density.
        badgeParams.leftMargin = (int) DimensionUtil.dpToPx(context, 5);
        badgeParams.topMargin = -(int) DimensionUtil.dpToPx(context, 2);
        unreadBadge.setLayoutParams(badgeParams);
        unreadCountView = new TextView(this);
        unreadCountView.setTextColor(getResources().getColor(R.color.white_color));
        unreadCountView.setTextSize(7.0f);
        unreadCountView.setTypeface(null, Typeface.BOLD);
        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        centerParams.gravity = Gravity.CENTER;
        badgeCircle.setLayoutParams(centerParams);
        unreadCountView.setLayoutParams(centerParams);
        unreadBadge.addView(badgeCircle);
        unreadBadge.addView(unreadCountView);
        ascentsButton.addView(unreadBadge);
        unreadBadge.setVisibility(View.INVISIBLE);
        ascentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent showAscents = new Intent(getApplicationContext(), ACAscentFeed.class);
                startActivity(showAscents);
            }
        });
    }

    @Override
    Integer[] getEntityIds() {
        return (Integer[]) activeFlags.toArray(new Integer[activeFlags.size()]);
    }

    /**
     * When online, fetches the group list on the thread pool; on success it rebuilds groups, sets
     * a new adapter and scrolls back to position. Offline or on failure, the list stays as it is.
     * GroupAdapter calls this whenever the last row is bound while the list is open, so scrolling
     * to the end refreshes the groups.
     */
    void refreshGroups(int groupCount, final int position) {
        NetworkChecker nc = new NetworkChecker(context);
        if (nc.isConnected()) {
            new AsyncTask() {
                protected Boolean fetchGroups(Void... voids) {
                    SyncRequests synchronizer = new SyncRequests(context, RouteUtils.baseUrl, 0);
                    return synchronizer.fetchGroups();
                }

                protected void applyGroups(Boolean loaded) {
                    super.onPostExecute(loaded);
                    if (loaded) {
                        groups = buildGroupList();
                        groupAdapter = new GroupAdapter(context, groups);
                        groupsListView.setAdapter(groupAdapter);
                        groupsListView.invalidate();
                        groupsListView.setSelection(position);
                    }
                }

                @Override
                protected Object doInBackground(Object[] objects) {
                    return fetchGroups((Void[]) objects);
                }

                @Override
                protected void onPostExecute(Object result) {
                    applyGroups((Boolean) result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    String[] getForHashes() {
        return (String[]) climberIds.toArray(new String[climberIds.size()]);
    }

    /**
     * Binds feed rows. When ascent cards are allowed, a row that refers to an ascent through
     * pendingNote is shown as that ascent's card. Other rows use the base layout, with extra
     * handling for the unfollow button, the tap target, the comment count and the latest comment.
     */
    class FeedAdapter extends CommentsAdapter {
        public FeedAdapter(Context context, ArrayList<ClimbRecord> comments) {
            super(context, comments);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ReportRecord item = (ReportRecord) getItem(position);
            // These rows inflate a fresh view and do not reuse convertView.
            if (showAscentsFeed && item.pendingNote != null && !item.pendingNote.isEmpty()) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View view = inflater.inflate(R.layout.user_details_list_layout, parent, false);
                ContentResolver resolver = context.getContentResolver();
                // When the ascent is stored locally, its card is bound at once, with position + 1
                // passed to bindFeedView.
                Cursor aCursor = resolver.query(ACContentProvider.ONSIGHTS_URI, null,
                        "res1text = ?", new String[] { item.pendingNote }, null);
                if (aCursor.moveToFirst()) {
                    AscentRecord ascent = new AscentRecord(context, EntityType.ASCENT, aCursor);
                    aCursor.close();
                    return ACAscentFeed.bindFeedView(context, ascent, view, false, position + 1, commentsList);
                }
                aCursor.close();
                // Otherwise the ascent is downloaded on the thread pool and the row is returned
                // hidden with GONE. A successful download calls refreshList, so the feed is
                // rebuilt and the row can bind as a card; a failed one leaves it hidden.
                final String ascentHash = item.pendingNote;
                new AsyncTask() {
                    protected Boolean fetchAscent(Void... voids) {
                        SyncRequests syncher = new SyncRequests(context, RouteUtils.baseUrl, 0);
                        return syncher.fetchAscent(context, ascentHash);
                    }

                    protected void applyAscent(Boolean success) {
                        super.onPostExecute(success);
                        if (success) {
                            refreshList();
                        }
                    }

                    @Override
                    protected Object doInBackground(Object[] objects) {
                        return fetchAscent((Void[]) objects);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        applyAscent((Boolean) result);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                view.setVisibility(View.GONE);
                return view;
            }

            View view = super.getView(position, convertView, parent);
            LinearLayout actionsView = (LinearLayout) view.findViewById(R.id.comments_list_actions_container);
            // A non-empty thirdReal holds a link; such rows hide their action buttons and open
            // that link when tapped.
            if (item.thirdReal != null && !item.thirdReal.isEmpty()) {
                actionsView.setVisibility(View.INVISIBLE);
            }
            else {
                actionsView.setVisibility(View.VISIBLE);
            }
            ImageView unfollowButton = (ImageView) view.findViewById(R.id.news_list_unfollow_button);
            // The unfollow button is hidden only for the two reserved nicks, matched through the
            // author's REDPOINTS row; authors without a row keep the button.
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(ACContentProvider.REDPOINTS_URI, null,
                    "climberid = ?", new String[] { item.secondaryText }, null);
            if (cursor.moveToFirst()) {
                String nick = cursor.getString(cursor.getColumnIndex("climbernick"));
                if (nick.equals("RU.MelneTia") || nick.equals("EN.MelneTia")) {
                    unfollowButton.setVisibility(View.INVISIBLE);
                }
                else {
                    unfollowButton.setVisibility(View.VISIBLE);
                }
            }
            else {
                unfollowButton.setVisibility(View.VISIBLE);
            }
            cursor.close();

            // The tap target is the parent of the comment card. A ROUTE kind with positive
            // kindCode opens that route's comments. An ASCENT kind, like a plain row, opens the
            // comments of the report in auxTextOne once the user has a nick. Rows with a positive
            // kindCode of any other kind get no listener here.
            if (item.kindCode > 0) {
                if (item.resolvedKind == EntityType.ROUTE) {
                    final Route route = new Route();
                    route.hash = item.auxTextSeven;
                    route.sectorHash = item.auxTextSix;
                    route.spotHash = item.auxTextFive;
                    route.regionHash = item.auxTextFour;
                    route.name = item.auxTextNine;

                    View commentCard = view.findViewById(R.id.comments_list_comment);
                    View clickView = (View) commentCard.getParent();
                    clickView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent showRoute = new Intent(context, ACSeeComments.class);
                            showRoute.putExtra("spothash", route.spotHash);
                            showRoute.putExtra("sectorhash", route.sectorHash);
                            showRoute.putExtra("regionhash", route.regionHash);
                            showRoute.putExtra("routehash", route.hash);
                            showRoute.putExtra("routename", route.name);
                            showRoute.putExtra("routeintname", route.intName);
                            showRoute.putExtra("forentity", EntityType.ROUTE.ordinal());
                            context.startActivity(showRoute);
                        }
                    });
                }

                if (item.resolvedKind == EntityType.ASCENT) {
                    View commentCard = view.findViewById(R.id.comments_list_comment);
                    View clickView = (View) commentCard.getParent();
                    clickView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            SharedPreferences prefs = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                            int userHasNick = prefs.getInt("userhasnick", 0);
                            // A stored userhasnick below 1 means no nick yet, so a login prompt
                            // appears instead of the comments.
                            if (userHasNick < 1) {
                                new LoginPrompt(context).show();
                                return;
                            }

                            Intent showAscent = new Intent(context, ACSeeComments.class);
                            showAscent.putExtra("forhash", item.auxTextOne);
                            showAscent.putExtra("forentity", EntityType.REPORT.ordinal());
                            showAscent.putExtra("routename", "");
                            showAscent.putExtra("routeintname", "");
                            showAscent.putExtra("routeintname", "");
                            context.startActivity(showAscent);
                        }
                    });
                }
            }
            else if (item.thirdReal != null && !item.thirdReal.isEmpty()) {
                View commentCard = view.findViewById(R.id.comments_list_comment);
                View clickView = (View) commentCard.getParent();
                clickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the link with ACTION_VIEW and then, when online, reports the click
                        // through sendAdClick.
                        Uri link = Uri.parse(item.thirdReal);
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(link);
                        context.startActivity(intent);
                        NetworkChecker nc = new NetworkChecker(context);
                        if (nc.isConnected()) {
                            SyncRequests syncher = new SyncRequests(context, RouteUtils.baseUrl, 0);
                            syncher.sendAdClick(item.thirdReal, Boolean.FALSE);
                        }
                    }
                });
            }
            else {
                View commentCard = view.findViewById(R.id.comments_list_comment);
                View clickView = (View) commentCard.getParent();
                clickView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SharedPreferences prefs = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                        int userHasNick = prefs.getInt("userhasnick", 0);
                        if (userHasNick < 1) {
                            new LoginPrompt(context).show();
                            return;
                        }

                        Intent showAscent = new Intent(context, ACSeeComments.class);
                        showAscent.putExtra("forhash", item.auxTextOne);
                        showAscent.putExtra("forentity", EntityType.REPORT.ordinal());
                        showAscent.putExtra("routename", "");
                        showAscent.putExtra("routeintname", "");
                        showAscent.putExtra("routeintname", "");
                        context.startActivity(showAscent);
                    }
                });
            }

            // Route rows hide the comment count and the comment button; every other row shows
            // them, with the count taken from secondaryValue.
            TextView commentsCountView = (TextView) view.findViewById(R.id.news_list_comments);
            if (item.kindCode > 0) {
                if (item.resolvedKind == EntityType.ROUTE) {
                    commentsCountView.setVisibility(View.INVISIBLE);
                }
                else {
                    commentsCountView.setVisibility(View.VISIBLE);
                }
            }
            else {
                commentsCountView.setVisibility(View.VISIBLE);
            }
            commentsCountView.setText(Integer.toString(item.secondaryValue));

            ImageView commentButton = (ImageView) view.findViewById(R.id.news_list_comment_button);
            if (item.kindCode > 0) {
                if (item.resolvedKind == EntityType.ROUTE) {
                    commentButton.setVisibility(View.INVISIBLE);
                }
                else {
                    commentButton.setVisibility(View.VISIBLE);
                }
            }
            else {
                commentButton.setVisibility(View.VISIBLE);
            }

            // The latest-comment block is shown only when lastReportText is non-empty, and the
            // author, avatar and date below are filled under the same condition.
            LinearLayout commentView = (LinearLayout) view.findViewById(R.id.news_list_comment_view);
            TextView commentContent = (TextView) view.findViewById(R.id.news_list_last_comment);
            if (item.lastReportText != null && !item.lastReportText.isEmpty()) {
                commentView.setVisibility(View.VISIBLE);
                commentContent.setText(item.lastReportText);
            }
            else {
                commentView.setVisibility(View.GONE);
            }

            if (item.lastReportText != null && !item.lastReportText.isEmpty()) {
                ImageView subListAvatar = (ImageView) view.findViewById(R.id.news_sublist_avatar);
                TextView subListAuthor = (TextView) view.findViewById(R.id.news_list_report_author);

                String author = null;
                String avatarHash = null;
                // lastReporterName is used as a climber id: the CLIMBERS row supplies the avatar
                // path and the nick. Without a row, the base class's loadAvatar is started for
                // that id.
                Cursor accCursor = cr.query(ACContentProvider.CLIMBERS_URI, null,
                        "climberid = ?",
                        new String[] { item.lastReporterName }, null);
                if (accCursor.moveToFirst()) {
                    avatarHash = accCursor.getString(
                            accCursor.getColumnIndex("climberavatarpath"));
                    author = accCursor.getString(
                            accCursor.getColumnIndex("climbernick"));
                }
                else {
                    loadAvatar(item.lastReporterName, (ImageView) subListAvatar, position, R.color.darkest_grey_color);
                }
                accCursor.close();

                // A placeholder avatar is set first and replaced only when avatarHash parses to a
                // file path whose bitmap decodes.
                Drawable avatar = ImageFiles.createAvatarDrawable(context,
                        null, R.color.prepredarkest_grey_color);
                subListAvatar.setImageDrawable(avatar);
                if (avatarHash != null && !avatarHash.isEmpty()) {
                    Uri uri = Uri.parse(avatarHash);
                    String avPath = uri.getPath();
                    if (avPath != null && !avPath.isEmpty()) {
                        Bitmap avatarBitmap = ImageFiles.decodeBitmapFile(avPath);
                        if (avatarBitmap != null) {
                            avatar = ImageFiles.createAvatarDrawable(context,
                                    avatarBitmap, R.color.prepredarkest_grey_color);
                            subListAvatar.setImageDrawable(avatar);
                        }
                    }
                }

                // The author line prefers the nick and falls back to the raw lastReporterName.
                if (author != null && !author.isEmpty()) {
                    subListAuthor.setText(author);
                }
                else {
                    subListAuthor.setText(item.lastReporterName);
                }

                if (subListAuthor.getText().toString().isEmpty()) {
                    subListAuthor.setText("");
                }
            }

            if (item.lastReportText != null && !item.lastReportText.isEmpty()) {
                Calendar cal = Calendar.getInstance();
                TextView dateView = (TextView) view.findViewById(R.id.news_list_report_date);
                cal.setTimeInMillis(item.lastReportTime);
                // Shows the day, short month name and four-digit year of lastReportTime, given in
                // milliseconds, in the default locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM, yyyy");
                dateView.setText(dateFormat.format(cal.getTime()));
            }

            return view;
        }
    }

    /**
     * Binds the rows of the group list and reuses convertView. The name, member count, avatar,
     * color, follow checkbox and news_list_disabled view are set on every bind from one
     * ClimberClimb, so a recycled row shows only its new group.
     */
    private class GroupAdapter extends ArrayAdapter {
        public GroupAdapter(Context context, ArrayList<ClimberClimb> groups) {
            super(context, 0, groups);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ClimberClimb item = (ClimberClimb) getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.news_groups_list_layout, parent, false);
            }

            TextView groupNameView = (TextView) convertView.findViewById(R.id.news_list_group_name);
            TextView membersView = (TextView) convertView.findViewById(R.id.news_list_members);
            groupNameView.setText(item.climberNick);
            // grade holds the member count; loadMemberCount may later overwrite the text with the
            // server's number.
            membersView.setText(Integer.toString(item.grade)
                    + " " + getResources().getString(R.string.members));
            if (showMemberCounts) {
                loadMemberCount(item.climberId, position);
            }
            // Rows with an empty name hide their content container.
            if (item.climberNick != null && !item.climberNick.isEmpty()) {
                convertView.findViewById(R.id.news_groups_container).setVisibility(View.VISIBLE);
            }
            else {
                convertView.findViewById(R.id.news_groups_container).setVisibility(View.INVISIBLE);
            }
            // In buildGroupList only the all-news item is built with selected set, and its row
            // hides the follow checkbox.
            if (item.selected) {
                convertView.findViewById(R.id.news_list_follow_group).setVisibility(View.GONE);
            }
            else {
                convertView.findViewById(R.id.news_list_follow_group).setVisibility(View.VISIBLE);
            }

            Drawable defaultAvatar = getResources().getDrawable(R.drawable.new_logo_maxi_outline);
            // routeHash holds a local avatar file path; when it is set, the file is decoded in
            // RGB_565, as in showGroup.
            String avpath = item.routeHash;
            if (avpath != null && !avpath.isEmpty()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap avatarRaw = BitmapFactory.decodeFile(item.routeHash, options);
                ((ImageView) convertView.findViewById(R.id.news_list_group_avatar))
                        .setImageBitmap(avatarRaw);
            }
            else {
                ((ImageView) convertView.findViewById(R.id.news_list_group_avatar)).setImageDrawable(defaultAvatar);
                final String climberId = item.climberId;
                // Without a local file the logo is shown. The avatar is downloaded on the thread
                // pool only for a non-empty id that is not already loading, and only when online.
                if (climberId != null && !climberId.isEmpty()
                        && avatarsLoading.get(climberId) == null) {

                    NetworkChecker nc = new NetworkChecker(context);
                    if (nc.isConnected()) {
                        // Marked only after the online check, so an offline bind leaves the id
                        // free for a later attempt.
                        avatarsLoading.put(climberId, 1);
                        new AsyncTask() {
                            // After fetchGroupAvatar, the REDPOINTS routehash column is parsed as
                            // a URI and its path decoded. On success the path is stored in
                            // item.routeHash, so later binds decode the file directly instead of
                            // downloading again. Null means no row, no path, or a file that did
                            // not decode.
                            protected Bitmap fetchAvatar(Void... voids) {
                                SyncRequests synchronizer = new SyncRequests(context, RouteUtils.baseUrl, 0);
                                synchronizer.fetchGroupAvatar(climberId);
                                ContentResolver resolver = getContentResolver();
                                Cursor cursor = resolver.query(ACContentProvider.REDPOINTS_URI, null,
                                        "climberid = ?", new String[] { climberId }, null);
                                if (cursor.moveToFirst()) {
                                    String avHash = cursor.getString(cursor.getColumnIndex("routehash"));
                                    if (avHash == null || avHash.isEmpty()) {
                                        cursor.close();
                                        return null;
                                    }
                                    Uri uri = Uri.parse(avHash);
                                    String avPath = uri.getPath();
                                    if (avPath != null && !avPath.isEmpty()) {
                                        Bitmap avatarBitmap = ImageFiles.decodeBitmapFile(avPath);
                                        if (avatarBitmap != null) {
                                            item.routeHash = avPath;
                                            cursor.close();
                                            return avatarBitmap;
                                        }
                                    }
                                }
                                cursor.close();
                                return null;
                            }

                            protected void applyAvatar(Bitmap avatarRaw) {
                                super.onPostExecute(avatarRaw);
                                ImageView avatarView = null;
                                // Updates the row only if position is still visible, mapping it to
                                // a child by subtracting the first visible position; a failed load
                                // puts the logo back. The id is removed last, so a later bind can
                                // retry a failed download.
                                int first = groupsListView.getFirstVisiblePosition();
                                int last = first + groupsListView.getChildCount() - 1;
                                int idx = position;
                                if (idx >= first && idx <= last) {
                                    LinearLayout listItem = (LinearLayout) groupsListView.getChildAt(idx - first);
                                    avatarView = (ImageView) listItem.findViewById(R.id.news_list_group_avatar);
                                }

                                if (avatarRaw != null) {
                                    if (avatarView != null) {
                                        avatarView.setImageBitmap(avatarRaw);
                                    }
                                }
                                else {
                                    if (avatarView != null) {
                                        Bitmap defaultAvatar = BitmapFactory.decodeResource(context.getResources(),
                                                R.drawable.new_logo_maxi_outline);
                                        avatarView.setImageBitmap(defaultAvatar);
                                    }
                                }

                                avatarsLoading.remove(climberId);
                            }

                            @Override
                            protected Object doInBackground(Object[] objects) {
                                return fetchAvatar((Void[]) objects);
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                applyAvatar((Bitmap) result);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                }
            }

            // The group color comes from routeName, with empty or black replaced by the default
            // color. A code that Color.parseColor rejects is logged and leaves 0, a fully
            // transparent background.
            String groupColorCode = item.routeName;
            if (groupColorCode == null || groupColorCode.isEmpty() || groupColorCode.equals("#000000")) {
                groupColorCode = "#1973BF";
            }
            int groupColor = 0;
            try {
                groupColor = Color.parseColor(groupColorCode);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            convertView.findViewById(R.id.news_group_background).setBackgroundColor(groupColor);

            // Followed groups and the all-news item show a checked box and hide the
            // news_list_disabled view; other groups show that view.
            if (item.visible || item.selected) {
                ((CheckBox) convertView.findViewById(R.id.news_list_follow_group)).setChecked(true);
                convertView.findViewById(R.id.news_list_disabled).setVisibility(View.GONE);
            }
            else {
                ((CheckBox) convertView.findViewById(R.id.news_list_follow_group)).setChecked(false);
                convertView.findViewById(R.id.news_list_disabled).setVisibility(View.VISIBLE);
            }

            View followButton = convertView.findViewById(R.id.news_list_follow_group);
            // followUnfollow reads this position tag to find the group of a tapped checkbox.
            followButton.setTag(Integer.valueOf(position));

            int groupsSize = groups.size();
            // Binding the last row while the list is open starts refreshGroups, which rebuilds the
            // list from server data when it succeeds.
            if (groupListOpen && position == groups.size() - 1) {
                refreshGroups(groups.size(), position);
            }

            return convertView;
        }
    }

    /**
     * Builds the group list from the provider. The first item is the all-news entry, marked
     * selected and visible, with its member count from the "allfollowinggroupmembers" preference.
     * Each row not marked deleted, not a reserved nick and synced follows it, with visible set
     * when any RELATIONS row exists for its id. Followed groups are then moved ahead of the rest.
     */
    ArrayList buildGroupList() {

        ArrayList result = new ArrayList();
        SharedPreferences prefs = getSharedPreferences(
                "com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        ClimberClimb defaultItem = new ClimberClimb();
        defaultItem.climberNick = getResources().getString(R.string.allnews);
        defaultItem.selected = true;
        defaultItem.visible = true;
        defaultItem.grade = prefs.getInt("allfollowinggroupmembers", 0);
        result.add(defaultItem);
        ContentResolver cr = getContentResolver();
        // The selection closes the provider's WHERE clause to append a grouping by climber
        Cursor cursor = cr.query(ACContentProvider.REDPOINTS_URI, null,
                "dirty > -2) GROUP BY (climberid", null, null);
        while (cursor.moveToNext()) {
            ClimberClimb item = new ClimberClimb(cursor);
            // Rows with the reserved nicks and groups not yet synced are left out of the list.
            if (item.climberNick.equals("RU.MelneTia") || item.climberNick.equals("EN.MelneTia") || !item.synced) {
                continue;
            }
            Cursor relations = cr.query(ACContentProvider.RELATIONS_URI, null,
                    "climberid = ?",
                    new String[] { item.climberId }, null);
            if (relations.moveToFirst()) {
                item.visible = true;
            }
            else {
                item.visible = false;
            }
            relations.close();
            result.add(item);
        }
        cursor.close();
        // Followed groups bubble up in front of the others
        for (int i = 0; i < result.size() - 1; i++) {
            // Each pass moves visible items left past invisible ones. Only unlike neighbours swap,
            // so order within each kind is kept and the visible all-news item stays first. For
            // example, [all, B, C followed, D] becomes [all, C, B, D].
            for (int j = result.size() - 1; j > i; j--) {
                if (((ClimberClimb)result.get(j)).visible && !((ClimberClimb)result.get(j-1)).visible) {
                    ClimberClimb temp = (ClimberClimb) result.get(j-1);
                    result.set(j-1, (ClimberClimb) result.get(j));
                    result.set(j, temp);
                }
            }
        }
        return result;
    }

    @Override
    int getItemLayoutId() {
        return R.layout.news_comments_list_layout;
    }

    /**
     * Adds one shared image as an attachment. The container is stored in attachmentsLayout first,
     * and nothing happens without EXTRA_STREAM.
     */
    void handleSharedImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            attachmentsLayout = (LinearLayout) findViewById(R.id.comments_post_comment_layout);
            commentInput.requestFocus();
            addImageAttachment(imageUri);

        }
    }

    /**
     * Adds each image of a multiple share as its own attachment, in list order; a missing list
     * does nothing.
     */
    void handleSharedImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            attachmentsLayout = (LinearLayout) findViewById(R.id.comments_post_comment_layout);
            commentInput.requestFocus();
            for (Uri uri : imageUris) {
                addImageAttachment(uri);
            }
        }
    }
}
