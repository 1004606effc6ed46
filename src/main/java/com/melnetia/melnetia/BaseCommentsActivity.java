/*
 * Lists comment-like records (ClimbRecord rows) for one target, such as a route, a report location
 * or a single news item. Subclasses supply the content URI and request path, and can override the
 * selection, layouts and entity type. On resume or pull-to-refresh, the local store is read first
 * through refreshList, so cached rows show at once. loadComments then registers a CommentsReceiver
 * and starts a sync request, and the receiver re-reads the store when the reply broadcast arrives.
 * Row buttons turn their parent row's list position into an index into comments, which decides
 * which record is edited, rated, opened or profiled.
 */
package com.melnetia.melnetia;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Only getContentUri and getRequestPath must be supplied. The other hooks default to matching the
 * four hashes from the intent, newest first, with the activity_comments_list and
 * route_comments_list_layout layouts.
 */
public abstract class BaseCommentsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout swipeRefreshLayout;
    ACListView commentsList;
    /**
     * EntityType ordinal of the target, read from the "forentity" extra and 0 when absent.
     * openComments and openRatings send it as comment.type.ordinal().
     */
    int forEntity;
    /**
     * Hash of the record whose comments are shown. When non-empty, loadComments asks
     * uploadNewsState even if regionHash is also set.
     */
    String forHash;
    Context context;
    JSONObject json;
    SimpleCursorAdapter adapter;
    ArrayAdapter arrayAdapter;
    /**
     * Records from the last queryComments, in cursor order. The click handlers index it by list
     * position, so it has to match the rows the adapters show.
     */
    ArrayList comments;
    /**
     * Set true when loadComments starts a request; CommentsReceiver sets it back to false only
     * after a reply without the error extra.
     */
    boolean loading = false;
    String routeName;
    String routeIntName;
    String spotHash;
    String sectorHash;
    String regionHash;
    String routeHash;
    /**
     * Copied from loadComments' argument so that CommentsReceiver can read it when the reply
     * arrives; the receiver clears it after the scroll check.
     */
    private boolean scrollToUnread = false;
    boolean writeMode;
    /**
     * Static, so it is shared by every instance. onCreate sets it and onResume clears it after
     * loading, so a screen reloads once per creation unless something sets it again.
     */
    static boolean needsReload;

    private AlertDialog dialog;
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;
    /**
     * onResume passes !initialLoad as showIndicator. While this is true, the spinner appears only
     * when the cache returned zero rows.
     */
    boolean initialLoad;

    /**
     * A single static slot for all instances. loadComments unregisters whatever is held before
     * storing a new receiver, and onPause and the receiver itself unregister it too.
     */
    static CommentsReceiver commentReceiver;
    abstract Uri getContentUri();
    abstract String getRequestPath();

    /**
     * Null by default. rateComment calls ordinal() on the result, so rating works only in a
     * subclass that returns a type; queryComments hands the value to every ClimbRecord it builds.
     */
    EntityType getEntityType(){
        return null;
    }

    /**
     * Each of the four hashes is escaped and quoted as a SQL literal. A null hash goes through
     * String.valueOf and becomes the text 'null', so it matches only rows holding that text.
     */
    String getSelection(){
        String selection = "regionhash = " + DatabaseUtils.sqlEscapeString(String.valueOf(regionHash)) + " AND " +
                "spothash = " + DatabaseUtils.sqlEscapeString(String.valueOf(spotHash)) + " AND " +
                "sectorhash = " + DatabaseUtils.sqlEscapeString(String.valueOf(sectorHash)) + " AND " +
                "routehash = " + DatabaseUtils.sqlEscapeString(String.valueOf(routeHash));
        return selection;
    }

    /**
     * Appended straight after getSelection with no separator, so a non-empty override has to begin
     * with its own connector, for example " AND ...".
     */
    String getExtraSelection(){
        return "";
    }

    /**
     * Null because getSelection inlines its values as escaped literals instead of ? placeholders.
     */
    String[] getSelectionArgs(){
        return null;
    }

    String getSortOrder(){
        return "date DESC";
    }

    int getLayoutId(){
        return R.layout.activity_comments_list;
    }

    int getItemLayoutId(){
        return R.layout.route_comments_list_layout;
    }

    /**
     * Wraps the single target from the intent as a one-element array, which is what loadComments
     * passes to uploadNewsState.
     */
    Integer[] getEntityIds(){
        return new Integer[]{forEntity};
    }

    String[] getForHashes(){
        return new String[]{forHash};
    }

    /**
     * Removes itself before calling onListLaidOut, so each registration triggers the hook for one
     * layout pass only.
     */
    View.OnLayoutChangeListener layoutChangeListener =  new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            commentsList.removeOnLayoutChangeListener(this);
            onListLaidOut();
        }
    };

    /**
     * Hook with an empty body here; it runs after the list's first layout change once
     * layoutChangeListener has been attached.
     */
    void onListLaidOut(){

    }

    /**
     * Fetches the climber record, then decodes the locally stored avatar file off the main thread.
     * Each climber id is also kept in ACAscentFeed.avatarsLoading as a busy flag, so several rows
     * showing the same climber start only one lookup.
     */
    void loadAvatar(final String climberId, final ImageView imageView, final int position, final int size){
        // a climber already in the set has a lookup that is still running
        if(!ACAscentFeed.avatarsLoading.add(climberId)) {
            return;
        }

        // Only the view id is kept. The row may be recycled before the bitmap arrives, so
        // applyBitmap finds the target again by position.
        final int viewId = imageView.getId();
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets several avatar lookups run at once
        // rather than queueing on AsyncTask's serial executor.
        new AsyncTask<Void, Void, Bitmap>() {
            protected Bitmap loadBitmap(Void... params) {
                // fetchClimbers runs on this background thread, before the local query reads the
                // climber row and its avatar path.
                SyncRequests syncRequests = new SyncRequests(context, RouteUtils.baseUrl, 0);
                syncRequests.fetchClimbers(climberId);
                Cursor cursor = getContentResolver().query(ACContentProvider.CLIMBERS_URI, null,
                        "climberid = ?", new String[]{String.valueOf(climberId)}, null);
                if(cursor.moveToFirst()) {
                    String path = cursor.getString(cursor.getColumnIndex("climberavatarpath"));
                    if(path != null && ! path.isEmpty()) {
                        // The stored avatar value is a URI string, and only its path part is
                        // handed to the file decoder.
                        String imagePath = Uri.parse(path).getPath();
                        if(imagePath != null && !imagePath.isEmpty()){
                            Bitmap bitmap = ImageFiles.decodeBitmapFile(imagePath);
                            if(bitmap != null){
                                // The cursor is closed on the success path before returning,
                                // because the close below is reached only by the failure paths.
                                cursor.close();
                                return bitmap;
                            }
                        }
                    }
                }

                cursor.close();
                return null;
            }

            protected void applyBitmap(Bitmap bmp){
                super.onPostExecute(bmp);
                // Maps the adapter position to a visible child. For example, with first = 10 and 5
                // children, last = 14, so position 12 uses child index 2; outside that range the
                // row is off screen and nothing is drawn.
                int first = commentsList.getFirstVisiblePosition();
                int last = first + commentsList.getChildCount() - 1;
                ImageView avatar = null;
                if(position >= first && position <= last){
                    LinearLayout commentLayout = (LinearLayout) commentsList.getChildAt(position - first);
                    avatar = (ImageView) commentLayout.findViewById(viewId);
                }

                if(bmp != null) {
                    if(avatar != null) {
                        avatar.setImageDrawable(ImageFiles.createAvatarDrawable(context, bmp, size));
                    }
                }else{
                    if(avatar != null) {
                        avatar.setImageDrawable(ImageFiles.createAvatarDrawable(context, null, size));
                    }
                }
                // Clearing the busy flag on every outcome lets a later bind start a new lookup for
                // this climber.
                ACAscentFeed.avatarsLoading.remove(climberId);
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                return loadBitmap(params);
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                applyBitmap(bmp);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    void loadNickname(final String climberId, final TextView textView, final int position){
        // Uses the same busy set as loadAvatar, keyed by climber id, so while either lookup runs
        // for a climber, the other one returns at once for that climber.
        if(!ACAscentFeed.avatarsLoading.add(climberId)) {
            return;
        }

        final int viewId = textView.getId();
        new AsyncTask<Void, Void, String>() {
            protected String fetchNickname(Void... params) {
                SyncRequests syncRequests = new SyncRequests(context, RouteUtils.baseUrl, 0);
                syncRequests.fetchClimbers(climberId);
                Cursor climbersCursor = getContentResolver().query(ACContentProvider.CLIMBERS_URI, null,
                        "climberid = ?", new String[]{String.valueOf(climberId)}, null);
                if(climbersCursor.moveToFirst()) {
                    String nick = climbersCursor.getString(climbersCursor.getColumnIndex("climbernick"));
                    if(nick != null && ! nick.isEmpty()){
                        climbersCursor.close();
                        return nick;
                    }
                }
                climbersCursor.close();
                return null;
            }

            protected void applyNickname(String nick){
                super.onPostExecute(nick);

                // A null nickname leaves the row's current text untouched; the busy flag is still
                // cleared below.
                if(nick != null) {
                    int first = commentsList.getFirstVisiblePosition();
                    int last = first + commentsList.getChildCount() - 1;

                    TextView nickText;
                    // Same visible-range check as applyBitmap: only a row still on screen gets the
                    // nickname, found by the saved view id.
                    if(position >= first && position <= last) {
                        LinearLayout commentLayout = (LinearLayout) commentsList.getChildAt(position - first);
                        nickText = (TextView) commentLayout.findViewById(viewId);
                        nickText.setText(nick);
                    }
                }
                ACAscentFeed.avatarsLoading.remove(climberId);
            }

            @Override
            protected String doInBackground(Void... params) {
                return fetchNickname(params);
            }

            @Override
            protected void onPostExecute(String nick) {
                applyNickname(nick);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    void unfollowUser(ClimbRecord comment){

    }

    /**
     * Opens the comments screen for this record in write mode.
     */
    void openCommentEditor(ClimbRecord comment){
        Log.i("# Got Comment for hash", comment.primaryText);
        openComments(comment, true);
    }

    /**
     * Applies the like toggle locally, to the ratings table and to the record's own row, then
     * re-reads the list and starts a sync. The in-memory record is changed as well, so it matches
     * the row before the reload.
     */
    void rateComment(ClimbRecord comment){
        NetworkChecker networkChecker = new NetworkChecker(context);
        ContentResolver contentResolver = getContentResolver();
        ContentValues climbUpdates = new ContentValues();
        ContentValues likeData = new ContentValues();
        // toggles the user's like: store a new like, or mark the existing one for removal
        if(!comment.flagTwo) {
            // New like row: rate 1 and dirty 0, keyed by the record hash and the session token.
            // The unlike branch marks the existing row with dirty 2 instead of deleting it.
            likeData.put("res2text", comment.primaryText);
            likeData.put("res1int", getEntityType().ordinal());
            likeData.put("climberid", RouteUtils.sessionToken);
            likeData.put("rate", 1);
            likeData.put("dirty", 0);
            contentResolver.insert(ACContentProvider.RATINGS_URI, likeData);

            // Adds 2 to flags and one to the count. For example, flags 1 and 4 likes become flags
            // 3 and 5 likes, written to res2int and res1real.
            int newFlags = comment.flags += 2;
            comment.primaryValue++;
            climbUpdates.put("res2int", newFlags);
            climbUpdates.put("res1real", comment.primaryValue);
            contentResolver.update(getContentUri(), climbUpdates, "res1text = ?", new String[]{String.valueOf(comment.primaryText)});
        }
        else {
            likeData.put("dirty", 2);
            likeData.put("res1int", getEntityType().ordinal());
            contentResolver.update(ACContentProvider.RATINGS_URI, likeData, "res2text = ? AND climberid = ?", new String[]{String.valueOf(comment.primaryText), RouteUtils.sessionToken});

            // Masking with 0xfd clears the 2 bit and every bit above the low eight. For example,
            // flags 3 with 5 likes becomes flags 1 with 4 likes.
            int newFlags = comment.flags &= 0xfd;
            comment.primaryValue--;
            climbUpdates.put("res2int", newFlags);
            climbUpdates.put("res1real", comment.primaryValue);
            contentResolver.update(getContentUri(), climbUpdates, "res1text = ?", new String[]{String.valueOf(comment.primaryText)});
        }
        // The refreshList count goes in as cachedComments, so the spinner appears only if the
        // re-read returns no rows.
        loadComments(refreshList(), false, false, false);
    }

    /**
     * Opens the ratings list for one record, passing its hash and entity ordinal with empty route
     * names.
     */
    void openRatings(ClimbRecord comment){
        Intent intent = new Intent(context, ACSeeRouteRatings.class);
        intent.putExtra("forhash", comment.primaryText);
        intent.putExtra("forentity", comment.type.ordinal());
        intent.putExtra("routename", "");
        intent.putExtra("routeintname", "");
        intent.putExtra("routeintname", "");

        context.startActivity(intent);
    }

    /**
     * Reads the cursor to its end while rebuilding comments from scratch, then returns it. The
     * cursor is left past its last row for whichever adapter takes it.
     */
    Cursor queryComments(){
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(getContentUri(), null, getSelection() + getExtraSelection(), getSelectionArgs(), getSortOrder());

        comments = new ArrayList<>();
        while(cursor.moveToNext()){
            ClimbRecord climbRecord = new ClimbRecord(cursor, getEntityType(), false);
            comments.add(climbRecord);
        }

        return cursor;
    }

    /**
     * Feeds whichever adapters exist and returns the row count, which loadComments uses to decide
     * on the spinner. A cursor adapter takes ownership through changeCursor, which closes the
     * previous cursor; with no cursor adapter, the cursor is closed here.
     */
    int refreshList() {
        Cursor cursor = queryComments();

        if(adapter != null) {
            adapter.changeCursor(cursor);
            adapter.notifyDataSetChanged();
        }

        if(arrayAdapter != null) {
            arrayAdapter.clear();
            arrayAdapter.addAll(comments);
            arrayAdapter.notifyDataSetChanged();
        }

        int count = cursor.getCount();
        if(adapter == null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Opens the comments screen for a record and builds the "routename" title shown there. Ascent
     * and vote records get a descriptive title; every other type gets an empty one.
     */
    void openComments(ClimbRecord comment, boolean write){

        Intent intent = new Intent(context, ACSeeComments.class);
        intent.putExtra("forhash", comment.primaryText);
        intent.putExtra("forentity", comment.type.ordinal());
        intent.putExtra("write", write);

        String notifyRouteName = "";
        if(comment.type == EntityType.ASCENT) {
            Cursor onSightsCursor = context.getContentResolver().query(ACContentProvider.ONSIGHTS_URI, null,
                    "res1text = ?", new String[]{String.valueOf(comment.primaryText)}, null);
            String ascentType = "";
            String routeName = "";
            if(onSightsCursor.moveToFirst()) {
                // Column res1int holds an AscentType ordinal. Types other than ONSIGHT, FLASH and
                // TOPROPE keep the redpointed wording set just above.
                AscentType type = AscentType.values()[onSightsCursor.getInt(onSightsCursor.getColumnIndex("res1int"))];
                ascentType = context.getResources().getString(R.string.ascented) + " " +
                        context.getResources().getString(R.string.redpointed);

                switch(type) {
                    case ONSIGHT:
                        ascentType = context.getResources().getString(R.string.ascented) + " " +
                                context.getResources().getString(R.string.onsighted);
                        break;
                    case FLASH:
                        ascentType = context.getResources().getString(R.string.ascented) + " " +
                                context.getResources().getString(R.string.flashed);
                        break;
                    case TOPROPE:
                        ascentType = context.getResources().getString(R.string.ascented) + " " +
                                context.getResources().getString(R.string.toproped);
                        break;
                }

                routeName = onSightsCursor.getString(onSightsCursor.getColumnIndex("res3text"));
            }
            onSightsCursor.close();

            // For example, a nick "ana" with an onsight row gives "ana " followed by the onsighted
            // wording and the route name. With no matching row, both parts stay empty, leaving
            // "ana" and two spaces.
            notifyRouteName = comment.climberNick + " " + ascentType + " " +
                    routeName;
        }

        if(comment.type == EntityType.VOTE) {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(ACContentProvider.VOTING_URI, null,
                    "res1text = ?", new String[]{String.valueOf(comment.primaryText)}, null);
            String grades = "";
            String routeName = "";
            if(cursor.moveToFirst()) {
                int gradeId1 = cursor.getInt(cursor.getColumnIndex("votegrade1"));
                int gradeId2 = cursor.getInt(cursor.getColumnIndex("votegrade2"));
                String routeHash = cursor.getString(cursor.getColumnIndex("routehash"));
                String sectorHash = cursor.getString(cursor.getColumnIndex("sectorhash"));
                Cursor routeCursor = contentResolver.query(ACContentProvider.ROUTES_URI, null,
                        "hash = ? AND " +
                                "sectorhash = ?", new String[]{String.valueOf(routeHash), String.valueOf(sectorHash)}, null);

                if(routeCursor.moveToFirst()) {
                    Route route = new Route(context, routeCursor, new GridPoint(1,1),"0000");
                    routeName = route.name;

                    grades = new GradeLabels(context, route.routeType).getLabel(gradeId1);
                    // A second grade is shown only when it is higher than the first. For example,
                    // ids 5 and 7 give "label5/label7", while 5 and 5 give just "label5".
                    if(gradeId2 > gradeId1){
                        grades += "/" + new GradeLabels(context, route.routeType).getLabel(gradeId2);
                    }
                }
                routeCursor.close();
            }
            cursor.close();

            // Format is "grades. nick. route". When no vote or route row is found, the grades and
            // route parts are empty strings.
            notifyRouteName =  grades + ". " + comment.climberNick + ". " + routeName;
        }

        intent.putExtra("routename", notifyRouteName);
        intent.putExtra("routeintname", "");

        context.startActivity(intent);
    }

    /**
     * Requires a nickname. Without one, userhasnick below 1 shows the login prompt and the editor
     * is not opened.
     */
    public void commentButtonClick(View v){
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_update_text);
        animation.reset();
        v.clearAnimation();
        v.startAnimation(animation);

        SharedPreferences sharedPref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY",
                Context.MODE_PRIVATE);
        int hasNick = sharedPref.getInt("userhasnick", 0);

        if(hasNick < 1){
            new LoginPrompt(context).show();
            return;
        }

        // The button's parent is the row view, and its list position is the index into comments.
        View commentLayout = (View) v.getParent();
        final int position = commentsList.getPositionForView(commentLayout);
        Log.i("# Got Like", Integer.toString(position));

        // Only positions below comments.size() reach the record lookup.
        if(position < comments.size()) {
            ClimbRecord comment = (ClimbRecord) comments.get(position);
            openCommentEditor(comment);
        }
    }

    public void lastCommentClick(View v){
        View commentLayout = (View) v.getParent();
        final int position = commentsList.getPositionForView(commentLayout);
        Log.i("# Got lastComment for ", Integer.toString(position));

        if(position < comments.size()) {
            ClimbRecord comment = (ClimbRecord) comments.get(position);
            openComments(comment, false);
        }
    }

    /**
     * Same nickname gate and row lookup as commentButtonClick, but it toggles the like through
     * rateComment.
     */
    public void rateButtonClick(View v){
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_update_text);
        animation.reset();
        v.clearAnimation();
        v.startAnimation(animation);

        SharedPreferences sharedPref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY",
                Context.MODE_PRIVATE);
        int hasNick = sharedPref.getInt("userhasnick", 0);
        if(hasNick < 1){
            new LoginPrompt(context).show();
            return;
        }

        View commentLayout = (View) v.getParent();
        final int position = commentsList.getPositionForView(commentLayout);
        Log.i("# Got Like", Integer.toString(position));

        if(position < comments.size()) {
            ClimbRecord comment = (ClimbRecord) comments.get(position);
            rateComment(comment);
        }
    }

    public void userButtonClick(View v){
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_update_text_small);
        animation.reset();
        v.clearAnimation();
        v.startAnimation(animation);

        View commentLayout = (View) v.getParent();
        final int position = commentsList.getPositionForView(commentLayout);
        Log.i("# Got User Click ", Integer.toString(position));

        if(position < comments.size()) {
            ClimbRecord comment = (ClimbRecord) comments.get(position);
            Intent intent = new Intent(this, ACUserProfile.class);
            intent.putExtra("userid", comment.climberId);
            startActivity(intent);
        }
    }

    /**
     * Unlike userButtonClick, this opens the profile of the record's lastReporter rather than its
     * climberId.
     */
    public void subUserButtonClick(View v){
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_update_text_small);
        animation.reset();
        v.clearAnimation();
        v.startAnimation(animation);

        View commentLayout = (View) v.getParent();
        final int position = commentsList.getPositionForView(commentLayout);
        Log.i("# Got User Click ", Integer.toString(position));

        if(position < comments.size()) {
            ClimbRecord comment = (ClimbRecord) comments.get(position);
            Intent intent = new Intent(this, ACUserProfile.class);
            intent.putExtra("userid", comment.lastReporter);
            startActivity(intent);
        }
    }

    public void unfollowButtonClick(View v){
        View commentLayout = (View) v.getParent();
        final int position = commentsList.getPositionForView(commentLayout);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_update_text);
        animation.reset();
        v.clearAnimation();
        v.startAnimation(animation);

        if(position < comments.size()) {
            ClimbRecord comment = (ClimbRecord) comments.get(position);
            unfollowUser(comment);
        }
    }

    /**
     * Opens the list of ratings for the tapped row's record.
     */
    public void numRatesClick(View v){
        View commentLayout = (View) v.getParent();
        final int position = commentsList.getPositionForView(commentLayout);
        Log.i("# Got Like", Integer.toString(position));
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_update_text);
        animation.reset();
        v.clearAnimation();
        v.startAnimation(animation);

        if(position < comments.size()) {
            ClimbRecord comment = (ClimbRecord) comments.get(position);
            openRatings(comment);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        context = this;

        SharedPreferences sharedPref = getSharedPreferences(
                "com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        // The saved "account" value becomes the session token used for like rows; it is an empty
        // string when nothing is saved.
        RouteUtils.sessionToken = sharedPref.getString("account", "");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();

        spotHash = intent.getStringExtra("spothash");
        sectorHash = intent.getStringExtra("sectorhash");
        regionHash = intent.getStringExtra("regionhash");
        routeHash = intent.getStringExtra("routehash");
        routeName = intent.getStringExtra("routename");
        routeIntName = intent.getStringExtra("routeintname");
        forHash = intent.getStringExtra("forhash");
        forEntity = intent.getIntExtra("forentity", 0);
        writeMode = intent.getBooleanExtra("write", false);

        // For example, routeName "Arete" with routeIntName "Edge" gives "Arete (Edge)"; an empty
        // or absent int name leaves routeName alone.
        String title = routeName;

        if(routeIntName != null && ! routeIntName.isEmpty()){
            title = title + " (" + routeIntName +")";
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(title);

        json = new JSONObject();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        commentsList = (ACListView) findViewById(R.id.comments_list);

        // Only report lists get a 35-pixel gap between rows; every other type draws rows with no
        // divider.
        if(getEntityType() == EntityType.REPORT) {
            commentsList.setDividerHeight(35);
        }
        else {
            commentsList.setDividerHeight(0);
        }

        // Both flags make the first onResume load from cache and network, with the spinner shown
        // only if the cache is empty.
        needsReload = true;
        initialLoad = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            onBackPressed();
        }

        // Returns true for every item, including ones other than home.
        return true;
    }

    /**
     * Pull-to-refresh always shows the spinner. Offline, it stops the spinner and shows a snackbar
     * instead of loading.
     */
    @Override
    public void onRefresh() {
        NetworkChecker networkChecker = new NetworkChecker(context);

        if(networkChecker.isConnected()) {
            int cachedComments = reloadComments(false);
            loadComments(cachedComments, false, false, true);
        }
        else{
            swipeRefreshLayout.setRefreshing(false);
            Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.no_internet), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example after it already unregistered itself on a reply.
        try {
            unregisterReceiver(commentReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Builds a broadcast PendingIntent with request code 1 and a "code" extra of 13 for
        // AlarmReceiver, then passes it to AlarmManager.cancel; onResume calls AlarmReceiver.set
        // again.
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("code", 13);

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmIntent = PendingIntent.getBroadcast(this, 1, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        }
        else{
            alarmIntent = PendingIntent.getBroadcast(this, 1, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        }

        alarmManager.cancel(alarmIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        AlarmReceiver.set(this);

        // Reloads only when needsReload is set, first from the local store and then from the
        // network, with a snackbar if offline.
        if(needsReload){
            int cachedComments = reloadComments(true);
            loadComments(cachedComments, true, false, !initialLoad);
            needsReload = false;
        }
    }

    /**
     * Starts a network refresh and returns true, or returns false when offline, showing a snackbar
     * only if showError is set. The reply arrives later as a GET_COMMENTS broadcast handled by
     * CommentsReceiver.
     */
    boolean loadComments(int cachedComments, boolean showError, boolean scrollToUnread, boolean showIndicator){
        NetworkChecker networkChecker = new NetworkChecker(this);

        if(networkChecker.isConnected()) {
            loading = true;
            this.scrollToUnread = scrollToUnread;
            // The receiver is registered before any request is sent, so a quick reply broadcast is
            // not missed.
            IntentFilter intentFilter = new IntentFilter("com.postas.android.melnetia.GET_COMMENTS");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if(commentReceiver != null) {
                try {
                    unregisterReceiver(commentReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            commentReceiver = new CommentsReceiver();
            // From Android 13 the export flag is passed explicitly; older versions use the
            // two-argument registerReceiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(commentReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            }else{
                registerReceiver(commentReceiver, intentFilter);
            }

            // The spinner shows when asked for, or when the cache returned zero rows, so an empty
            // screen always shows progress while online.
            if (showIndicator || cachedComments == 0) {
                // Posted to the layout's queue, so setRefreshing runs on the main thread after the
                // calls already queued there.
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
            }

            SyncRequests syncRequests = new SyncRequests(this, RouteUtils.baseUrl, 0);

            // The shared retry limit is 0 only while these request calls are made, and is set to 2
            // afterwards.
            RouteUtils.retryLimit = 0;
            // A non-empty forHash or an empty regionHash leads to uploadNewsState; only a
            // non-empty regionHash without forHash leads to uploadReportEntry with the four
            // location hashes.
            if(forHash != null && ! forHash.isEmpty()){
                syncRequests.uploadNewsState(getForHashes(), getEntityIds(), getContentUri(), getRequestPath(), scrollToUnread);
            }
            else {
                if (regionHash != null && !regionHash.isEmpty()) {
                    syncRequests.uploadReportEntry(regionHash, spotHash, sectorHash, routeHash, getContentUri(), getRequestPath());
                }
                else {
                    syncRequests.uploadNewsState(getForHashes(), getEntityIds(), getContentUri(), getRequestPath(), scrollToUnread);
                }
            }
            RouteUtils.retryLimit = 2;
            return true;
        }

        if(showError) {
            Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.no_internet), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

        return false;
    }

    /**
     * Re-reads the local store and returns the row count; force is passed by callers but
     * refreshList does not take it.
     */
    int reloadComments(boolean force){
        return refreshList();
    }

    /**
     * Handles the single reply to loadComments. It stops the spinner and unregisters itself first,
     * even when the reply carries an error.
     */
    class CommentsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                swipeRefreshLayout.setRefreshing(false);
                unregisterReceiver(commentReceiver);
            } catch (IllegalArgumentException e){
                e.printStackTrace();
            }

            // On an error reply, a toast is shown and the method returns before the list refresh,
            // the loading reset and the scroll check.
            if(intent.hasExtra("error") && intent.getBooleanExtra("error", false)) {
                Toast.makeText(context, context.getResources().getString(R.string.request_error), Toast.LENGTH_LONG).show();
                return;
            }

            // With no adapter yet, the reload goes through reloadComments(true); otherwise
            // refreshList swaps the data into the existing adapters.
            if(adapter == null && arrayAdapter == null){
              reloadComments(true);
            }
            else{
                refreshList();
            }

            if (dialog != null) {
                dialog.dismiss();
            }

            loading = false;

            // When asked to scroll and the stored unread count is above 0, the list scrolls to its
            // last item and the count is reset to 0; commit writes it synchronously.
            if(scrollToUnread) {
                SharedPreferences sharedPref = getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                int unreadNews = sharedPref.getInt("unreadnews", 0);

                if(unreadNews > 0) {
                    commentsList.smoothScrollToPosition(commentsList.getCount());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("unreadnews", 0);
                    editor.commit();
                }
                scrollToUnread = false;
            }
        }
    }
}
