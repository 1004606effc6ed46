/*
 * Shows the user's active chats as a list and opens the chat screen, ACChatView, for a chat the
 * user picks or one named in the launching intent by climber id, chat hash or spot chat hash.
 * Chats are read from the news content provider, one row per link and newest first, and a missing
 * route image path is filled in from the images provider. Two broadcast receivers registered in
 * onResume reload the list on the UI thread, and deleting a chat reloads it too. Share data
 * carried by the launching intent is handed to the first chat tapped and then removed. The
 * resumeSkipped flag ties opening a chat to onResume, so returning from a chat skips one round of
 * sync and refresh.
 */
package com.melnetia.melnetia;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ACChats extends AppCompatActivity {
    private Context appContext;
    private ListView chatsList;
    /**
     * Raw list of NewsItem rows behind the list view. The click handlers use row positions as
     * indexes into it, so it must stay in the same order as the adapter's contents.
     */
    private ArrayList chats;
    private ChatsAdapter adapter;
    /**
     * Both receivers are static, replaced by new instances on every onResume and unregistered in
     * onPause.
     */
    static ChatsUpdateReceiver messagesReceiver;
    static ChatsUpdateReceiver chatsReceiver;
    /**
     * Starts true so the first onResume syncs and refreshes. Each method that launches ACChatView
     * sets it false, and the next onResume skips its sync, refresh, first-run popup and permission
     * request once, then sets it back to true. Example: when onCreate opens a chat from its
     * intent, the onResume that follows does no sync.
     */
    private boolean resumeSkipped = true;
    /**
     * Read from the MAP extra and passed on to ACChatView. When true, a location returned by the
     * chat screen is forwarded to this screen's caller and this screen finishes.
     */
    private boolean mapMode;
    /**
     * Returns the local file path of the route image for a spot. It takes the first image row for
     * the spot and region at corner 0 whose sectorhash is null or empty and whose localuri yields
     * a non-empty path. It returns null when the query gives no cursor or no row qualifies.
     */
    private String findRoutePath(String sector_hash,String region_hash)  {
        String result = null;
        ContentResolver cr = getContentResolver();
            String sectorSelection = this.buildSpotQuery(sector_hash,region_hash);
            Cursor sectors = cr.query(ACContentProvider.IMAGES_URI, null, sectorSelection,null,null);
            if (sectors == null)
                return null;
            while (sectors.moveToNext()) {
                String sector =sectors.getString(sectors.getColumnIndex("sectorhash"));
                // A null sectorhash counts the same as an empty one, so both are accepted as a
                // match.
                if (sector == null) {
                    sector="";
                }
                if (sector.isEmpty()) {
                    String path = Uri.parse(sectors.getString(sectors.getColumnIndex("localuri"))).getPath();
                    if (!path.isEmpty()) {
                        result = path;
                        // The first matching row wins; break leaves the loop, so the close below
                        // still runs.
                        break;
                    }
                }
            }
            sectors.close();
        return result;
    }

    /**
     * Builds the WHERE clause for the images query. Both hashes are quoted and escaped, so a'b
     * becomes 'a''b' and is matched as a literal string.
     */
    private String buildSpotQuery(String spot_hash,String region_hash) {

        return "spothash = " + DatabaseUtils.sqlEscapeString(spot_hash) + " AND regionhash = "
                + DatabaseUtils.sqlEscapeString(region_hash) + " AND corner = 0";
    }
    /**
     * Reloads the chats and rebinds them on the UI thread, so it can be called from a broadcast
     * receiver or a dialog callback. It also cancels all of this app's notifications and clears
     * RouteUtils.chatNotifications.
     */
    private void refreshChats() {

        Log.w("ACCHT", "Refresh Called");
            runOnUiThread(
                    () -> {
                        chats =loadChats();
                            // The adapter keeps the list it was built with. Clearing it and adding
                            // the fresh rows keeps its positions in step with the chats field used
                            // by the click handlers.
                            adapter.clear();
                            adapter.addAll(chats);
                            adapter.notifyDataSetChanged();
                            chatsList.invalidateViews();
                            chatsList.refreshDrawableState();
                        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        mNotifyMgr.cancelAll();
                            RouteUtils.chatNotifications.clear();

                        Log.w("ACCHT", "Refresh Finished");
                    }
            );
    }
    /**
     * Opens the chat for a climbing spot whose hash has the form region_spot, so R1_S7 gives
     * region R1 and spot S7; the hash must contain an underscore or the split index fails. If the
     * stored chat is missing or does not list the current account, a new item is built, the
     * account added, the item saved and an entered-chat message recorded. Otherwise a missing
     * route path is looked up and written to the stored row.
     */
    private void openSpotChat(String spot_chat_hash,String spot_chat_name) {
        // The account name falls back to the session token when none is saved.
        String login = getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).getString("account", RouteUtils.sessionToken);

        NewsItem chatItem;
        chatItem = new NewsItem(this.appContext, spot_chat_hash);
        chatItem.reloadFromDb(appContext);
        // A chat whose participants text lacks this account is treated as not joined, so a fresh
        // item with the same link is built and saved.
        if (chatItem.link == null || !(chatItem.participantsText.contains(login))) {
            chatItem = new NewsItem();
            chatItem.date = java.util.Calendar.getInstance().getTimeInMillis();
            chatItem.link = spot_chat_hash;
            chatItem.text = spot_chat_name;
            chatItem.climberId = "";
            chatItem.isOwn = false;
            chatItem.picId = 0;
            String routePath = "";
            // Index 1 is the spot hash and index 0 the region hash, in the order findRoutePath
            // takes them.
            routePath = findRoutePath(spot_chat_hash.split("_")[1],spot_chat_hash.split("_")[0]);
            if (routePath == null) {
                routePath = "";
            }
            if (!routePath.isEmpty()) {
                chatItem.routeHash = routePath;
            }
            chatItem.addParticipant(appContext, login);

            chatItem.save(ACChats.this, true);

            this.showChatNotification(R.string.entered_chat, chatItem, RouteUtils.ChatEvent.ENTERED_CHAT);
        } else if (chatItem.routeHash == null || chatItem.routeHash.isEmpty()) {
            chatItem.routeHash = findRoutePath(spot_chat_hash.split("_")[1],spot_chat_hash.split("_")[0]);
            ContentResolver contentResolver = appContext.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("routehash", chatItem.routeHash);
            // Only the routehash column of the news rows with this link is updated; the in-memory
            // item already holds the value.
            contentResolver.update(ACContentProvider.NEWS_URI, values, "newslink = " + DatabaseUtils.sqlEscapeString(spot_chat_hash), null);
        }

        if (!chatItem.isActive()) {
            chatItem.activate(appContext);
        }

        // Makes the onResume that follows the chat screen skip its sync and refresh.
        resumeSkipped = false;
        Intent intent;
        intent = new Intent(ACChats.this, ACChatView.class);

        intent.putExtra("chat_hash", chatItem.link);
        intent.putExtra("MAP", mapMode);

        // onActivityResult handles request code 10345 to pass a map location back in map mode.
        startActivityForResult(intent, 10345);
    }


    /**
     * Opens a chat that is already loaded, activating it first if it is inactive. It uses the same
     * request code and MAP flag as the other open paths.
     */
    private void openChat(NewsItem chatItem) {
        if (!chatItem.isActive()) {
            chatItem.activate(appContext);
        }
        resumeSkipped = false;
        Intent intent;
        intent = new Intent(ACChats.this, ACChatView.class);

        intent.putExtra("chat_hash", chatItem.link);
        intent.putExtra("MAP", mapMode);

        startActivityForResult(intent, 10345);
    }

    /**
     * Opens a one-to-one chat with the given climber. An existing chat is reused when one is
     * found; otherwise a new chat is created with this account as owner.
     */
    private void openClimberChat(ClimberInfo climberInfo) {
        NewsItem chatItem = null;
        // Each participant row of the climber holds a chat link in res1text. The first one that is
        // a private chat (type 2) and still active is reused.
        Cursor c = getContentResolver().query(ACContentProvider.AVATARS_URI, null, "climberid = " + DatabaseUtils.sqlEscapeString(String.valueOf(climberInfo.climberId)), null, null);

        // Look for an existing private chat with this climber
        while (c.moveToNext()) {

            String res1text = c.getString(c.getColumnIndex("res1text"));
            NewsItem candidate = new NewsItem(this, res1text);
            if (candidate.participantCount == 2 && candidate.isActive()) {
                chatItem = candidate;
                break;
            }
        }
        c.close();
        if (chatItem == null) {
            chatItem = new NewsItem();
            chatItem.date = java.util.Calendar.getInstance().getTimeInMillis();
            try {
                // The new chat link is the SHA-1 hash of the creation time in milliseconds. If the
                // algorithm is unavailable, the exception is only printed and link is not
                // assigned.
                chatItem.link=new Sha1Hasher().hash(Long.toString(chatItem.date)).toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            chatItem.text = climberInfo.name;
            chatItem.participantCount = 2;
            chatItem.climberId = RouteUtils.sessionToken;
            chatItem.isOwn = true;
            chatItem.picId = 0;
            if (climberInfo.avatarPath!=null && !climberInfo.avatarPath.isEmpty()) {
                // routeHash takes the climber's avatar path when one is known and is left unset
                // otherwise.
                chatItem.routeHash = climberInfo.avatarPath;
            }
            String myLoc = getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).getString("account", RouteUtils.sessionToken);
            chatItem.addParticipant(appContext,myLoc);
            // This account is added as a participant before the climber is joined, and the item is
            // saved only after both.
            chatItem.join(appContext,climberInfo);

            chatItem.save(ACChats.this,true);

        }
        if (!chatItem.isActive()) {
            chatItem.activate(appContext);
        }
        resumeSkipped = false;
        Intent intent;
        intent = new Intent(ACChats.this, ACChatView.class);

        intent.putExtra("chat_hash", chatItem.link);
        intent.putExtra("MAP", mapMode);
        startActivityForResult(intent, 10345);
    }

    /**
     * Callback for the notification permission launcher; the outcome is ignored and nothing is
     * retried.
     */
    public static void onPermissionResult(Boolean isGranted) {
        // No action is taken on the permission result.
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * activity result API requires.
     */
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), ACChats::onPermissionResult);

    /**
     * Asks for POST_NOTIFICATIONS only on API 33 and later, and only while it is not granted. The
     * request is launched whether or not a rationale is indicated.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                } else {
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }
    /**
     * Fills in the route path of a spot chat whose link contains an underscore and whose routeHash
     * is empty, then saves it to the news rows for that link. A link without an underscore is
     * returned unchanged.
     */
    private NewsItem resolveRoute(NewsItem chatItem){
        String spot_chat_hash = chatItem.link;
        String[] spot_chat_hash_bubbles = spot_chat_hash.split("_");
        if (spot_chat_hash_bubbles.length  > 1) {

            if (chatItem.routeHash == null || chatItem.routeHash.isEmpty()) {
                String routePath = "";
                routePath = findRoutePath(spot_chat_hash_bubbles[1],spot_chat_hash_bubbles[0]);
                if (routePath == null) {
                    routePath = "";
                }
                // Nothing is written when no image matches, so a later load tries the lookup
                // again.
                if (!routePath.isEmpty()) {
                    chatItem.routeHash = routePath;
                    ContentResolver contentResolver = appContext.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("routehash", routePath);
                    contentResolver.update(ACContentProvider.NEWS_URI, values, "newslink = " + DatabaseUtils.sqlEscapeString(spot_chat_hash), null);
                }
            }

        }

        return chatItem;
    }
    /**
     * Reads one row per chat link from the news provider, newest first, resolves each route path
     * and keeps only active chats.
     */
    private ArrayList loadChats() {
        ArrayList result = new ArrayList();
        ContentResolver contentResolver = this.getContentResolver();
        // The selection closes the WHERE clause so that rows are grouped by chat link
        Cursor ac = contentResolver.query(ACContentProvider.NEWS_URI,null, "newslink IS NOT NULL ) GROUP BY ( newslink",  null, "date DESC");
        // Each chat is resolved before the active check, so an inactive chat may still get its
        // routehash stored.
        while(ac.moveToNext()) {
            NewsItem chatItem=new NewsItem(appContext,ac);
            chatItem =resolveRoute(chatItem);
            if (chatItem.isActive())result.add(chatItem);

        }
        ac.close();

        return result;
    }



    /**
     * Receiver used for both the message and the chat broadcasts; either one reloads the list.
     */
    class ChatsUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {


            Log.w("ACCHT", "UpdateChatsReceiver");
            // chatsList is set only late in onCreate, so a broadcast that arrives before then is
            // ignored.
            if (chatsList != null) {
                refreshChats();
            }


        }
    }

    /**
     * Binds each NewsItem to a chats_list_layout row, reusing recycled row views.
     */
    private class ChatsAdapter extends ArrayAdapter {

        public ChatsAdapter(Context context, ArrayList<NewsItem> chats) {
            super(context, 0, chats);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NewsItem chat = (NewsItem) getItem(position);
            // These settings hold per-chat unread counts keyed by chat link.
            SharedPreferences settings = appContext.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.chats_list_layout, parent, false);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.chat_avatar);
            Drawable loadingImage = chat.getAvatarDrawable(appContext,R.color.middle_black_color);

            imageView.setImageDrawable(loadingImage);

            TextView tvName = (TextView) convertView.findViewById(R.id.chat_name);
            TextView tvMessage = (TextView) convertView.findViewById(R.id.chat_message);
            TextView tvDate = (TextView) convertView.findViewById(R.id.chat_message_date);
            TextView tvPending = (TextView) convertView.findViewById(R.id.chat_pending_text);


            // Called on every bind, before messageState, messageText, timeLabel and dirtyCount are
            // read for this row.
            chat.loadLastMessage(appContext);

            // messageState 1 shows the edited marker and any other value hides it, so a recycled
            // row never keeps a stale marker.
            if (chat.messageState == 1) {
                convertView.findViewById(R.id.chat_message_edited).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.chat_message_edited).setVisibility(View.GONE);
            }

            tvName.setText(chat.text);
            tvMessage.setText(chat.messageText);


            tvDate.setText(chat.timeLabel);
            // The unread count is stored under the chat link and defaults to 0 when absent; a
            // stored 3 shows a badge reading 3. A picId of 1 selects the muted badge background.
            int pending = settings.getInt(chat.link, 0);
            if (pending > 0) {
                tvPending.setText(Integer.toString(pending));
                convertView.findViewById(R.id.chat_pending).setVisibility(View.VISIBLE);
                if (chat.picId == 1) {
                    convertView.findViewById(R.id.chat_pending).setBackgroundDrawable(ContextCompat.getDrawable(appContext, R.drawable.pending_in_chat_rect_muted));
                } else {
                    convertView.findViewById(R.id.chat_pending).setBackgroundDrawable(ContextCompat.getDrawable(appContext, R.drawable.pending_in_chat_rect));
                }
            } else {
                // INVISIBLE keeps the badge's space in the layout when there is no unread count.
                convertView.findViewById(R.id.chat_pending).setVisibility(View.INVISIBLE);
            }
            // A chat without a last message hides its time label.
            if ((chat.messageText == null) || (chat.messageText.isEmpty())) {
                tvDate.setVisibility(View.INVISIBLE);
            } else {
                tvDate.setVisibility(View.VISIBLE);
            }
            ImageView messageStatusView = (ImageView) convertView.findViewById(R.id.chat_message_status);
            // dirtyCount 0 hides the status icon, and 1, 2 and 3 show the sent, received and read
            // icons. Any other value changes nothing, so the view keeps the state it already had.
            switch (chat.dirtyCount) {
                case 0:
                    messageStatusView.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    messageStatusView.setVisibility(View.VISIBLE);
                    messageStatusView.setImageDrawable(appContext.getResources().getDrawable(R.mipmap.message_status_sent));
                    break;
                case 2:
                    messageStatusView.setVisibility(View.VISIBLE);
                    messageStatusView.setImageDrawable(appContext.getResources().getDrawable(R.mipmap.message_status_received));
                    break;
                case 3:
                    messageStatusView.setVisibility(View.VISIBLE);
                    messageStatusView.setImageDrawable(appContext.getResources().getDrawable(R.mipmap.message_status_read));
                    break;
            }

            return convertView;
        }


    }
    /**
     * Records a chat event as a local message in the chat and posts no system notification. The
     * text comes from the string resource, status is 0 and specialStatus holds the event's
     * ordinal.
     */
    void showChatNotification(int message, NewsItem chatItem, RouteUtils.ChatEvent chatEvent) {

        String messageText = appContext.getResources().getString(message);


        ChatMessage chatMessage = new ChatMessage(messageText, chatItem);
        chatMessage.status = 0;
        chatMessage.specialStatus = chatEvent.ordinal();
        chatMessage.save(appContext, true);

    }
    /**
     * Acts only on RESULT_OK. Request 12345 comes from contact search; it opens the picked
     * climber's profile and closes this screen. Request 10345 comes from the chat screen; in map
     * mode only, it returns lat, lng and zoom to this screen's caller, defaulting to 0, 0 and 14
     * when absent.
     */
    @Override

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 12345:

                    String climberId = data.getStringExtra("climberid");

                    Intent intent = new Intent(this, ACUserProfile.class);
                    intent.putExtra("userid", climberId);


                    startActivity(intent);
                    finish();

                    break;
                case 10345:
                    if (this.mapMode) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("lat", data.getDoubleExtra("lat", 0));
                        resultIntent.putExtra("lng", data.getDoubleExtra("lng", 0));
                        resultIntent.putExtra("zoom", data.getFloatExtra("zoom", 14));

                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }


            }
        }
    }


    /**
     * Reads the launch intent and opens a chat at once when the intent names a climber, a chat
     * hash or a spot chat, then builds the list and its click handlers. The three checks are
     * independent, so an intent carrying several of them tries to open each one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats_list);
        Log.w("ACCHT", "OnCreate Startup");
        // appContext is this activity itself and must be set before the open methods below use it.
        this.appContext = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        this.mapMode = intent.getBooleanExtra("MAP", false);
        String climberId = intent.getStringExtra("climber_id");
        String chat_hash = intent.getStringExtra("chat_hash");
        final String spot_chat_hash = intent.getStringExtra("spot_chat_hash");
        final String spot_chat_name = intent.getStringExtra("spot_chat_name");



        // climber_id opens or creates a one-to-one chat with that climber.
        if ((climberId != null) && (!climberId.isEmpty())) {
            openClimberChat(new ClimberInfo(this, climberId));

        }
        if ((chat_hash != null) && (!chat_hash.isEmpty())) {
            NewsItem chatItem = new NewsItem(this.appContext, chat_hash);
            if ((chatItem.link == null) || (chatItem.link.isEmpty())) {
                // The chat is not stored locally yet, fetch it before opening
                final SyncRequests syncRequests = new SyncRequests(appContext, RouteUtils.baseUrl, 0);
                // The fetch runs off the UI thread. The chat is reloaded from the database after
                // fetchChat returns and is opened from that thread.
                new Thread(new Runnable() {
                    public void run() {
                        syncRequests.fetchChat(chat_hash, 0L);
                        NewsItem chatItem = new NewsItem(appContext, chat_hash);
                        openChat(chatItem);

                    }
                }).start();
            } else {
                openChat(chatItem);
            }

        }
        // spot_chat_hash opens the spot's chat and creates it if this account has not joined.
        if ((spot_chat_hash != null) && (!spot_chat_hash.isEmpty())) {
            openSpotChat(spot_chat_hash, spot_chat_name);
        }


        // Loaded after any open call above, so a chat created by openSpotChat or openClimberChat
        // already appears in the list.
        this.chats = loadChats();


        this.chatsList = (ListView) findViewById(R.id.chats_list);


        // The adapter is built over this same list; refreshChats later refills it in place.
        this.adapter = new ChatsAdapter(this, this.chats);

        this.chatsList.setAdapter(adapter);
        this.chatsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Tapping a chat opens it and carries along any share content from the launch
                // intent.
                Intent intent = new Intent(appContext, ACChatView.class);

                intent.putExtra("chat_hash", ((NewsItem) chats.get(position)).link);
                // Share extras are copied into the chat intent and then removed from this
                // activity's intent, so only the first chat tapped receives them. For example, an
                // ascent extra of 2 is looked up as AscentType.values()[2], and its ordinal, 2, is
                // passed on.
                if (getIntent().getIntExtra("share_ascent", 0) > 0) {

                    AscentType ascentType = AscentType.values()[getIntent().getIntExtra("ascent", 0)];
                    Route route = (Route) getIntent().getSerializableExtra("route");

                    String fileName;
                    fileName = getIntent().getStringExtra("bitmap");

                    long seconds = getIntent().getLongExtra("date", 0);


                    intent.putExtra("share_ascent", 1);

                    intent.putExtra("ascent", ascentType.ordinal());
                    intent.putExtra("route", route);

                    intent.putExtra("bitmap", fileName);

                    intent.putExtra("date", seconds);

                    getIntent().removeExtra("share_ascent");

                }
                // A location share carries its title, location and bitmap file name the same way
                // and is also used only once.
                if (getIntent().getIntExtra("share_location", 0) > 0) {
                    String fileName;
                    fileName = getIntent().getStringExtra("bitmap");


                    intent.putExtra("share_location", 1);

                    intent.putExtra("title", getIntent().getStringExtra("title"));
                    intent.putExtra("location", getIntent().getStringExtra("location"));

                    intent.putExtra("bitmap", fileName);

                    getIntent().removeExtra("share_location");

                }

                // Handles content sent from other apps: plain text, one image or one video for
                // ACTION_SEND, and a list of images for ACTION_SEND_MULTIPLE. Other types add
                // nothing, and each extra is removed after use.
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    if ("text/plain".equals(type)) {
                        String sharedText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                        if (sharedText != null) {
                            intent.putExtra("shared_text", sharedText);
                            getIntent().removeExtra(Intent.EXTRA_TEXT);
                        }
                    } else if (type.startsWith("image/")) {
                        Uri imageUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                        if (imageUri != null) {
                            String mediaUri = imageUri.toString();
                            intent.putExtra("image_uri", mediaUri);
                            getIntent().removeExtra(Intent.EXTRA_STREAM);
                        }
                    } else if (type.startsWith("video/")) {
                        Uri videoUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                        if (videoUri != null) {
                            String mediaUri = videoUri.toString();
                            intent.putExtra("video_uri", mediaUri);
                            getIntent().removeExtra(Intent.EXTRA_STREAM);
                        }
                    }

                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                    if (type.startsWith("image/")) {
                        ArrayList imageUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        if (imageUris != null) {
                            intent.putParcelableArrayListExtra("image_uris", imageUris);
                            getIntent().removeExtra(Intent.EXTRA_STREAM);
                        }
                    }
                }
                // Opens with request code 10345 so that onActivityResult can forward a map
                // location.
                intent.putExtra("MAP", mapMode);
                startActivityForResult(intent, 10345);
            }
        });
        // A long press asks for confirmation before deleting a chat. Returning true stops the
        // press from also counting as a click.
        this.chatsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
                                           long id) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(appContext);

                String text = appContext.getResources().getString(R.string.delete_chat_text) + " ";

                // The chat name is HTML-escaped and then bolded, so a name such as A<b> shows
                // literally. The message reads as the delete text, then the name, then a question
                // mark.
                builder.content(Html.fromHtml(String.format(Locale.getDefault(), "%s<strong>%s</strong>%s",
                        text, TextUtils.htmlEncode(((NewsItem) chats.get(position)).text), "?")));


                builder.positiveText(R.string.delete);
                builder.negativeText(R.string.cancel);
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        ((NewsItem) chats.get(position)).deactivate(appContext);
                        // Deactivating and then refreshing drops the chat from the list, since
                        // loadChats keeps only active chats.
                        refreshChats();

                    }
                })
                        .show();

                return true;
            }
        });

        // Any share mode shows a hint to pick a recipient chat.
        if ((getIntent().getIntExtra("share_ascent", 0) > 0) || (getIntent().getIntExtra("share_location", 0) > 0) || (Intent.ACTION_SEND.equals(action) && type != null) || Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

            Toast.makeText(appContext, getResources().getString(R.string.select_recipient), Toast.LENGTH_LONG).show();
        }

        Log.w("ACCHT", "Oncreate FINISH");


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chat_options_menu, menu);
        return true;

    }

    /**
     * Home acts as back. The search action opens contact search with request code 12345, and
     * onActivityResult handles its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:


                onBackPressed();


                return true;
            case R.id.chat_action_search:
                Intent contactSearchIntent = new Intent(getApplicationContext(), ACContactSearch.class);

                startActivityForResult(contactSearchIntent, 12345);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears RouteUtils.isLoading and unregisters both receivers. An IllegalArgumentException,
     * thrown when a receiver is not registered, is printed and ignored, so the pause still
     * completes.
     */
    @Override
    public void onPause() {

        RouteUtils.isLoading = false;

        super.onPause();
        try{
            unregisterReceiver(messagesReceiver);
        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }
        try{
            unregisterReceiver(chatsReceiver);
        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }

    }

    /**
     * Sets RouteUtils.isLoading and registers fresh receivers for the GET_MESSAGES and GET_CHATS
     * broadcasts, so the list refreshes while this screen is in the foreground.
     */
    @Override
    public void onResume() {
        Log.w("ACCHT", "Resume");
        RouteUtils.isLoading = true;
        super.onResume();

        IntentFilter intentfilter = new IntentFilter("com.postas.android.melnetia.GET_MESSAGES");
        intentfilter.addCategory(Intent.CATEGORY_DEFAULT);


        messagesReceiver = new ChatsUpdateReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 2 is Context.RECEIVER_EXPORTED
            this.registerReceiver(messagesReceiver, intentfilter, 2);
        } else {
            this.registerReceiver(messagesReceiver, intentfilter);
        }
        IntentFilter intentfilter2 = new IntentFilter("com.postas.android.melnetia.GET_CHATS");
        intentfilter2.addCategory(Intent.CATEGORY_DEFAULT);


        chatsReceiver = new ChatsUpdateReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The chats receiver uses the same exported flag as the messages receiver on API 33
            // and later.
            this.registerReceiver(chatsReceiver, intentfilter2, 2);
        } else {
            this.registerReceiver(chatsReceiver, intentfilter2);
        }

        // Returning from a chat screen uses up the skip flag; otherwise the full resume work runs.
        if (!resumeSkipped) {
            resumeSkipped = true;
        } else {
            NetworkChecker networkChecker = new NetworkChecker(appContext);
            // Local chats are uploaded and a message sync requested only when the network is
            // connected; the list is refreshed either way.
            if (networkChecker.isConnected()) {
                SyncRequests syncRequests = new SyncRequests(appContext, RouteUtils.baseUrl, 0);
                syncRequests.uploadChats();
                syncRequests.requestMessageSync();

            }
            this.refreshChats();

            SharedPreferences settings = appContext.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor ce = settings.edit();

            // The search hint popup is shown only once. Its flag is committed right after showing
            // it, so later resumes skip it.
            if (!settings.getBoolean("searchcontactfirstdescription", false)) {
                // Full-screen dialog with a transparent background that closes on any touch.
                final Dialog popup = new Dialog(appContext, android.R.style.Theme_Black_NoTitleBar) {
                    public boolean onTouchEvent(MotionEvent event) {
                        // tap anywhere to close dialog
                        this.dismiss();
                        return true;
                    }
                };

                popup.setContentView(R.layout.first_time_search_client_description_dialog);
                popup.getWindow().setBackgroundDrawable(
                        new ColorDrawable(appContext.getResources().getColor(R.color.transparent)));
                popup.setCancelable(true);
                popup.show();
                ce.putBoolean("searchcontactfirstdescription", true);
                ce.commit();

            }
            requestNotificationPermission();
        }
        Log.w("ACCHT", "Resume FINISH");

    }


}
