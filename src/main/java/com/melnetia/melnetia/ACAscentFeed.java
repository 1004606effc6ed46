package com.melnetia.melnetia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ACAscentFeed extends ACUserProfile {

    boolean isLoadingMore = false;
    CommentsReceiver receiver;

    long lastSeenAscentTime = -1;

    int loadedCount = 0;
    boolean endOfList = false;

    static final Set<String> avatarsLoading = new HashSet<String>();

    static void loadAvatar(Context context, final String climberId, final ImageView avatar, final int pos, final ACListView acListView) {

        SharedPreferences sharedPref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        final Context context0 = context;

        // A per-climber flag keeps the same avatar from being loaded twice at once
        if(avatarsLoading.contains(climberId)) return;

        avatarsLoading.add(climberId);

        final int avatarId = avatar.getId();

        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... voids) {

                Cursor c;
                SyncRequests sr = new SyncRequests(context0, RouteUtils.baseUrl, 0);
                sr.fetchClimbers(climberId);

                String queryValues = "climberid = ?";
                c = context0.getContentResolver().query(ACContentProvider.CLIMBERS_URI, null, queryValues, new String[] { climberId }, null);

                if(c.moveToFirst()) {
                    String file_name;
                    int avatarColumnId = c.getColumnIndex("climberavatarpath");
                    file_name = c.getString(avatarColumnId);

                    if(file_name != null && !file_name.isEmpty()) {
                        file_name = Uri.parse(file_name).getPath();

                        if (file_name != null && !file_name.isEmpty()) {
                            Bitmap bm = ImageFiles.decodeBitmapFile(file_name);

                            if (bm != null) {
                                c.close();
                                return bm;
                            }
                        }
                    }
                }
                c.close();
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bm) {
                super.onPostExecute(bm);

                int firstListItemPosition = acListView.getFirstVisiblePosition();
                int lastListItemPosition = firstListItemPosition + acListView.getChildCount() - 1;

                // The row may have scrolled out of view meanwhile
                ImageView avatar = null;
                if (pos < firstListItemPosition || pos > lastListItemPosition) {
                    avatar = null;
                }
                else {
                    final int childIndex = pos - firstListItemPosition;
                    final View vv = acListView.getChildAt(childIndex);
                    LinearLayout ll = (LinearLayout) vv;
                    View view = ll.findViewById(avatarId);
                    avatar = (ImageView) view;
                }

                if (bm != null) {
                    if (avatar != null)
                        avatar.setImageDrawable(ImageFiles.createAvatarDrawable(context0, bm, R.color.dark_grey_color));
                } else {
                    if (avatar != null)
                        avatar.setImageDrawable(ImageFiles.createAvatarDrawable(context0, null, R.color.dark_grey_color));
                }

                avatarsLoading.remove(climberId);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static View bindFeedView(final Context context, AscentRecord record, View v, boolean updateTime, int pos, final ACListView acListView) {
        v = ACUserProfile.bindAscentView(context, record, v, updateTime);

        v.findViewById(R.id.user_details_share).setVisibility(View.GONE);

        Drawable avatarDrawable;

        ((ImageView)v.findViewById(R.id.ascent_details_avatar)).setImageDrawable(ImageFiles.createAvatarDrawable(context, null, R.color.dark_grey_color));

        String queryValues = "climberid = ?";
        Cursor c = context.getContentResolver().query(ACContentProvider.CLIMBERS_URI, null, queryValues, new String[] { record.climberId }, null);

        if(c.moveToFirst()) {
            String file_name;
            int avatarColumnId = c.getColumnIndexOrThrow("climberavatarpath");
            file_name = c.getString(avatarColumnId);

            if (file_name != null && !file_name.isEmpty())
                file_name = Uri.parse(file_name).getPath();
            else file_name = null;

            if(file_name != null && !file_name.isEmpty()) {
                Bitmap bm = ImageFiles.decodeBitmapFile(file_name);

                if (bm != null) {
                    avatarDrawable = ImageFiles.createAvatarDrawable(context, bm, R.color.dark_grey_color);
                    ((ImageView)v.findViewById(R.id.ascent_details_avatar)).setImageDrawable(avatarDrawable);
                }
            }
        }
        else
            loadAvatar(context, record.climberId, (ImageView) v.findViewById(R.id.ascent_details_avatar), pos, acListView);

        c.close();

        v.findViewById(R.id.ascent_details_avatar).setVisibility(View.VISIBLE);

        // Ascents newer than the last one seen are marked unread
        SharedPreferences sharedPref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        long lastSeen = sharedPref.getLong("lastseenascent", -1);
        if(lastSeen < record.res3Real)
            v.findViewById(R.id.ascent_details_unread).setVisibility(View.VISIBLE);
        else v.findViewById(R.id.ascent_details_unread).setVisibility(View.GONE);

        return v;
    }

    @Override
    void loadUserProfile() {
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();

        ab.setHomeButtonEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getResources().getString(R.string.ascentsfeed));

    }

    @Override
    ACUserProfile.AscentAdapter createAdapter(Context context, ArrayList list) {
        return new FeedAdapter(context, list);
    }

    class CommentsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            try {
                swipeRefreshLayout.setRefreshing(false);
                unregisterReceiver(receiver);
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }

            SharedPreferences sharedPref = getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            int messageCount = sharedPref.getInt("unreadascents", 0);

            if(messageCount > 0) {

                ascents = queryAscents(userId, SortOrder.DATE, "");
                ascentAdapter = createAdapter(c, ascents);
                ascentList.setAdapter(ascentAdapter);
            }

            if(ascents.size() == 0) {
                Toast toast = Toast.makeText(c, c.getResources().getString(R.string.no_ascents), Toast.LENGTH_LONG);
                toast.show();
            }

            hasPendingRefresh = false;

            if(!dialogShown)
                return;

            if(messageCount > 0) {
                final int messageCountFinal = ascentList.getCount();
                ascentList.post(new Runnable() {
                    @Override
                    public void run() {
                        ascentList.setSelection(messageCountFinal - 2);
                    }
                });

                SharedPreferences.Editor pe = sharedPref.edit();
                pe.putInt("unreadascents", 0);
                pe.commit();
            }

            dialogShown = false;
        }
    }

    @Override
    ArrayList queryAscents(String query, SortOrder order, String filter) {
        ArrayList<AscentRecord> result = new ArrayList<AscentRecord>();

        if(filter == null)
            filter = "";

        Cursor c = getContentResolver().query(ACContentProvider.ONSIGHTS_URI, null, userWhereClause + "dirty != 2" + filter + getGroupByClause(), null, "res3real DESC");
        int count = 0;

        boolean bBreak = false;

        // Reads one page of 500 beyond the rows already loaded
        if(c.moveToFirst()) {
            do {
                AscentRecord ascent = new AscentRecord(this, EntityType.ASCENT, c);

                if(ascent.isValid)
                    result.add(ascent);

                count++;
                if(!bBreak && count > loadedCount + 500) {
                    bBreak = true;
                }
                if(bBreak) break;
            } while(c.moveToNext());
        }

        c.close();

        if(count < loadedCount + 500)
            endOfList = true;

        return result;
    }

    void reloadAscents() {
        ascentAdapter.clear();
        ascentAdapter.addAll(queryAscents(userId, SortOrder.DATE, ""));
        ascentAdapter.notifyDataSetChanged();
    }

    @Override
    void refreshAscents(boolean getMore) {

        NetworkChecker check = new NetworkChecker(this);

        if(check.isConnected()) {
            hasPendingRefresh = true;
            dialogShown = !getMore;

            if(listEmpty) {
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.postas.android.melnetia.GET_COMMENTS");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            unregisterCommentsReceiver();
            receiver = new CommentsReceiver();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            else
                registerReceiver(receiver, filter);

            SyncRequests sr = new SyncRequests(context, RouteUtils.baseUrl, 0);
            sr.uploadRouteVotes();
            sr.requestGlobalAscents(getMore);
        }
        else {
            Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.no_internet), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    public void avatarClick(View view) {
        final Animation animScale = AnimationUtils.loadAnimation(context, R.anim.scale_update_text_small);
        animScale.reset();
        view.clearAnimation();
        view.startAnimation(animScale);

        View userLayout = (View)view.getParent();
        int pos = ascentList.getPositionForView(userLayout);

        Log.i("# Got Share Click ", Integer.toString(pos));

        if(pos < ascents.size()) {
            Intent userProfile = new Intent(this, ACUserProfile.class);
            AscentRecord ascent = (AscentRecord) ascents.get(pos);
            userProfile.putExtra("userid", ascent.climberId);
            startActivity(userProfile);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        swipeNavigationEnabled = false;
        userWhereClause = "";

        super.onCreate(savedInstanceState);

        findViewById(R.id.pager_container).setVisibility(View.INVISIBLE);
        findViewById(R.id.user_details_photo_shadow).setVisibility(View.INVISIBLE);
        findViewById(R.id.user_details_button_up).setVisibility(View.INVISIBLE);
        ascentStats.setVisibility(View.INVISIBLE);
        bigAvatar.setVisibility(View.INVISIBLE);
        findViewById(R.id.start_chat).setVisibility(View.GONE);

        ascentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Log.i("###", "First " + firstVisibleItem + " count " + visibleItemCount + " total " + totalItemCount);
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // End has been reached
                    isLoadingMore = true;
                }
                else
                    isLoadingMore = false;


                if(firstVisibleItem + visibleItemCount >= totalItemCount) {
                    Log.i("###", "REFRESH!");
                    loadedCount += 500;
                    if(!endOfList) {
                        reloadAscents();
                    }
                }
            }

        });

        ascentList.setACOverScrollListener(new OverScrollListener() {
            @Override
            public void onOverScroll(int delta, boolean isTop) {
                if(!isLoadingMore || hasPendingRefresh)
                    return;
                if(!ACUserProfile.filterClause.isEmpty())
                    return;

                listEmpty = true;
                refreshAscents(false);
            }
        });

        isOwnProfile = false;

        findViewById(R.id.add_ascent).setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        SharedPreferences sharedPref = getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor pe = sharedPref.edit();

        pe.putInt("unreadascents", 0);
        if(lastSeenAscentTime != -1)
            pe.putLong("lastseenascent", lastSeenAscentTime);
        pe.commit();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        unregisterCommentsReceiver();
        super.onDestroy();
    }

    private void unregisterCommentsReceiver() {
        if(receiver == null)
            return;
        try {
            unregisterReceiver(receiver);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
        receiver = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    class FeedAdapter extends ACUserProfile.AscentAdapter {

        public FeedAdapter(Context context, ArrayList list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)  {
            AscentRecord ascent = (AscentRecord) getItem(position);
            View v = super.getView(position, convertView, parent);

            if(ascent.res3Real > lastSeenAscentTime)
                lastSeenAscentTime = ascent.res3Real;

            v = bindFeedView(ACAscentFeed.this.context, ascent, v, false, position, ascentList);

            return v;
        }

    }

}
