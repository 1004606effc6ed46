/*
 * Shows one chat's messages in a list and lets a member write new ones, with optional picture,
 * video and contact attachments. onCreate reads the chat link from the intent, loads the messages
 * from the content provider into ChatAdapter and wires up the input bar. onResume registers the
 * two broadcast receivers, syncs and reloads, and onPause undoes that. Picked media becomes
 * ContentValues in pendingAttachments plus a preview tile in attachmentsLayout; sending stamps
 * each one with the new message's hash, inserts it, saves the message and uploads. ChatAdapter
 * builds each row with its attachments, loading missing thumbnails on background tasks that share
 * bitmapCache and loadingKeys, and the long-click listener classes route copy, edit and delete
 * back through copyMessage and sendMessage.
 */
package com.melnetia.melnetia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the click listener for the media, contact and send buttons and for the attachment
 * preview tiles; onClick tells them apart by view id.
 */
public class ACChatView extends AppCompatActivity implements View.OnClickListener {

    /**
     * Send button; its icon switches between button_send and button_send_d as text or attachments
     * appear and disappear, and a contact share sends itself through performClick on it.
     */
    private ImageView sendButton;

    /**
     * Raw ArrayAdapter over the activity's message list. The resource id 0 is never used because
     * getView inflates its own layouts, a fresh view on every call, ignoring convertView.
     */
    private class ChatAdapter extends ArrayAdapter {

        public ChatAdapter(Context context, ArrayList values) {
            super(context, 0, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Get the data item for this position
            ChatMessage message = (ChatMessage) getItem(position);
            // The previous row's message decides both the date separator and whether the author
            // label repeats; row 0 has no previous message.
            ChatMessage prevoiusMessage = null;
            if (position > 0) prevoiusMessage = (ChatMessage) getItem(position - 1);

            View listView;
            int textId;
            int authorId;
            int dateId;
            int containerId;
            int editedId;
            String addon;

            // Own messages and others' messages use different layouts with their own view ids; the
            // rest of the method works only through the ids chosen here.
            if (message.isOwn) {
                listView = LayoutInflater.from(getContext()).inflate(R.layout.messages_list_layout, parent, false);
                textId = R.id.message_text;
                authorId = R.id.message_author;
                dateId = R.id.message_date;
                containerId = R.id.message_pictures_container;
                editedId = R.id.message_edited;
                // Trailing padding of 14 no-break spaces (11 for others' messages, with 10 more
                // added when edited). No-break spaces are neither collapsed nor wrapped away, so
                // the text view always ends with this blank run.
                addon = "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";
            }
            else {
                listView = LayoutInflater.from(getContext()).inflate(R.layout.messages_other_list_layout, parent, false);
                textId = R.id.other_message_text;
                authorId = R.id.other_message_author;
                dateId = R.id.other_message_date;
                containerId = R.id.other_message_pictures_container;
                editedId = R.id.message_other_edited;
                addon = "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";
            }
            // Separator visibility and text are set before the message fields, from this message's
            // date and the previous message's date.
            bindDateSeparator(context, message, prevoiusMessage, listView);
            // Lookup view for data population
            TextView messageTextView = (TextView) listView.findViewById(textId);
            TextView authorTextView = (TextView) listView.findViewById(authorId);
            TextView dateTextView = (TextView) listView.findViewById(dateId);

            // The placeholder text is written into the ChatMessage object itself, not only into
            // the view.
            if (message.specialStatus == RouteUtils.ChatEvent.DELETED.ordinal()) {
                message.displayText = ACChatView.this.context.getResources().getString(R.string.deleted_message);
            }

            // Edited messages show their marker and get extra padding; every other status hides
            // the marker, which matters because each inflated layout starts from its XML default.
            if (message.specialStatus == RouteUtils.ChatEvent.EDITED.ordinal()) {
                listView.findViewById(editedId).setVisibility(View.VISIBLE);
                addon = addon + "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";
            } else {
                listView.findViewById(editedId).setVisibility(View.GONE);
            }
            // Populate the data into the template view using the data object
            messageTextView.setText(message.displayText + addon);
            dateTextView.setText(message.timeText);

            // The author label appears only at the start of a run from one author: messages by A,
            // A, B show it on rows 0 and 2. Only others' messages get the nickname text, which is
            // loaded on demand.
            if (prevoiusMessage == null || (!prevoiusMessage.author.equals(message.author))) {
                authorTextView.setVisibility(View.VISIBLE);
                if (!(message.isOwn)) {
                    message.loadNick(ACChatView.this.context);
                    authorTextView.setText(message.senderName + ":");
                }
            } else {
                authorTextView.setVisibility(View.GONE);
            }

            if (message.isOwn) {
                ImageView statusTextView = (ImageView) listView.findViewById(R.id.message_status);
                // Delivery status 0 hides the icon but keeps its space; 1, 2 and 3 show the sent,
                // received and read icons; any other value leaves the layout's default.
                int status = message.status;
                switch (status) {
                    case 0: {
                        statusTextView.setVisibility(View.INVISIBLE);
                        break;
                    }
                    case 1: {
                        statusTextView.setVisibility(View.VISIBLE);
                        statusTextView.setImageDrawable(ACChatView.this.context.getResources().getDrawable(R.mipmap.message_status_sent));
                        break;
                    }
                    case 2: {
                        statusTextView.setVisibility(View.VISIBLE);
                        statusTextView.setImageDrawable(ACChatView.this.context.getResources().getDrawable(R.mipmap.message_status_received));
                        break;
                    }
                    case 3: {
                        statusTextView.setVisibility(View.VISIBLE);
                        statusTextView.setImageDrawable(ACChatView.this.context.getResources().getDrawable(R.mipmap.message_status_read));
                        break;
                    }
                }
            }
            // Attachments are built only for statuses whose ordinal is at most EDITED's;
            // loadAttachments runs before message.pictures and message.videos are read.
            if (message.specialStatus <= RouteUtils.ChatEvent.EDITED.ordinal()) {

                message.loadAttachments(ACChatView.this.context);

                // Attachment width is the screen width less 32 dp; a 1080 px screen at 3 px per dp
                // gives 1080 - 96 = 984 px.
                int w = ScreenUtils.getScreenWidth(ACChatView.this.context) - (int) DimensionUtil.dpToPx(ACChatView.this.context, 32);

                LinearLayout ll = (LinearLayout) listView.findViewById(containerId);
                ll.removeAllViews();

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        w,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                llp.topMargin = 5;
                llp.bottomMargin = 5;

                // The container takes the fixed width only when there is something to show; a
                // message without media keeps the layout's size.
                if ((message.pictures.size() > 0) || (message.videos.size() > 0)) {
                    ll.setLayoutParams(llp);
                }

                // running index of the attachment views, shared by pictures and videos
                int index = 0;

                for (final PhotoInfo picture : message.pictures) {
                    final ClimbImageView iv = new ClimbImageView(ACChatView.this.context, picture.hash);
                    iv.title = picture.localUri;
                    iv.subtitle = picture.globalUri;
                    iv.selected = picture.rated;
                    iv.count = picture.rates;
                    // The picture's lat value is reused as the link type that MediaClickListener
                    // reads: 1 opens globalUri externally, any other value opens the full-screen
                    // viewer.
                    iv.index = picture.lat;

                    // A message with GPS data turns every picture into a map link (type 2)
                    // carrying the message's coordinates and zoom.
                    if (message.hasGps) {
                        iv.index = 2;
                        iv.latitude = message.latitude;
                        iv.longitude = message.longitude;
                        iv.offsetY = message.zoom;
                    }

                    iv.label = message.hash;
                    // Ids encode row and attachment: position 3 with index 1 gives 28 * 10000 + 10
                    // = 280010. onPostExecute finds the view again by this id, so it must stay
                    // unique within a row.
                    int viewID = ((position + 25) * 10000) + (index * 10);
                    index++;
                    iv.setId(viewID);
                    // Height keeps the picture's aspect ratio at width w: 1920 x 1080 at w = 984
                    // gives 1080 * 0.5125 = 553.5, truncated to 553 px.
                    int h = (int) (picture.sizeY * ((double) w / picture.sizeX));
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(w, h);
                    lp1.gravity = Gravity.LEFT;
                    lp1.topMargin = 5;
                    lp1.bottomMargin = 5;

                    View iview;
                    iv.setLayoutParams(lp1);
                    iv.setAdjustViewBounds(true);

                    // A cached bitmap is shown at once; otherwise the loop_back_image placeholder
                    // stays until the background task sets the real one.
                    Bitmap bitmap = ACChatView.this.bitmapCache.get(picture.hash);

                    if (bitmap != null) {
                        iv.setImageBitmap(bitmap);
                        iview = iv;
                    } else {
                        iv.setImageDrawable(ACChatView.this.context.getResources().getDrawable(R.drawable.loop_back_image));

                        final String routeHash = picture.hash;
                        final int position1 = position;

                        // Each uncached picture starts its own task on the shared thread pool, so
                        // several thumbnails load in parallel.
                        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                            private boolean ownsKey;

                            @Override
                            protected Bitmap doInBackground(Void... voids) {

                                String loclink = picture.localUri;
                                URL httpsurl = null;

                                // Downloading happens only when no local file is recorded and the
                                // network is up; otherwise the task goes straight to decoding.
                                if (((loclink == null) || (loclink.isEmpty())) && new NetworkChecker(ACChatView.this.context).isConnected()) {
                                    // put returns null only for the first task to claim this hash,
                                    // so only one task downloads each picture; tasks racing it
                                    // skip to the fallback path. The owner releases the key in
                                    // onPostExecute.
                                    if (ACChatView.this.loadingKeys.put(picture.hash, 1) == null) {
                                        ownsKey = true;
                                        SyncRequests syncRequests = new SyncRequests(ACChatView.this.context, RouteUtils.baseUrl, 0);
                                        // The fetch runs with retryLimit 0. Afterwards the
                                        // mode is always left at 2, whatever it was before.
                                        TextPair pp;
                                        // Locking on RouteUtils.class stops other tasks from
                                        // changing the shared static retryLimit while this fetch
                                        // runs.
                                        synchronized (RouteUtils.class) {
                                            RouteUtils.retryLimit = 0;
                                            pp = syncRequests.fetchPicture(picture.hash);
                                            RouteUtils.retryLimit = 2;
                                        }

                                        // A null reply or a malformed URL leaves httpsurl null,
                                        // and it is still passed to downloadScaledImage.
                                        if (pp != null) {
                                            try {
                                                httpsurl = new URL(pp.key);
                                            } catch (MalformedURLException mfe) {
                                                mfe.printStackTrace();
                                            }
                                        }

                                        ContentResolver CR = ACChatView.this.context.getContentResolver();
                                        ContentValues values = new ContentValues();

                                        String downloadName = picture.hash + ".jpg";

                                        // The downloaded file's path is written back to the
                                        // pictures row whose res1text is the hash, so later binds
                                        // find localuri set and skip the network.
                                        loclink = ImageFiles.downloadScaledImage(getApplicationContext(), httpsurl, downloadName, "small", 60, 1.0);
                                        values.put("localuri", loclink);

                                        CR.update(ACContentProvider.PICTURES_URI, values, "res1text = ?", new String[]{picture.hash});
                                    }
                                }

                                // Without a downloaded or recorded path, the file path is derived
                                // from the hash through createNamedImageFileInfo.
                                if ((loclink == null) || (loclink.isEmpty())) {
                                    ImageFileInfo ii = ACSeeComments.createNamedImageFileInfo(ACChatView.this.context, routeHash);
                                    loclink = ii.thumbnailPath;
                                }

                                Bitmap bitmap = null;
                                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                                // RGB_565 uses 2 bytes per pixel instead of 4, halving thumbnail
                                // memory at the cost of transparency.
                                bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                                bitmap = BitmapFactory.decodeFile(loclink, bitmapOptions);
                                // A failed decode stores null, which bitmapCache.get reports as a
                                // miss, so the next bind of this row tries again.
                                ACChatView.this.bitmapCache.put(routeHash, bitmap);

                                return bitmap;
                            }

                            @Override
                            protected void onPostExecute(Bitmap bitmap) {
                                super.onPostExecute(bitmap);
                                int f, l;
                                // Visible rows run from f to l: f = 10 with 5 children gives l =
                                // 14, and position 12 maps to child 2. A row scrolled out of view
                                // is skipped.
                                f = ACChatView.this.messageList.getFirstVisiblePosition();
                                l = f + ACChatView.this.messageList.getChildCount() - 1;

                                if ((position1 >= f) && (position1 <= l)) {
                                    LinearLayout current = (LinearLayout) ACChatView.this.messageList.getChildAt((position1 - f));
                                    current = (LinearLayout) current.findViewById(containerId);
                                    // The image is set only if a view with this id is still in
                                    // that row and the decode produced a bitmap.
                                    ClimbImageView iw = (ClimbImageView) current.findViewById(viewID);

                                    if (iw != null && bitmap != null) {
                                        iw.setImageBitmap(bitmap);
                                    }
                                }

                                // Only the task that claimed the key releases it, so a task that
                                // lost the race never frees another task's claim.
                                if (ownsKey) ACChatView.this.loadingKeys.remove(picture.hash);
                            }
                        };

                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    iview = iv;
                    iview.setOnClickListener(new MediaClickListener());
                    ll.addView(iview);
                }

                // Each video is a FrameLayout holding its thumbnail with an 86 dp play icon
                // centred on top; the ClimbImageView keeps the thumbnail path as title and the
                // video's local file as subtitle for VideoClickListener.
                for (final MediaItem video : message.videos) {
                    final ClimbImageView iv = new ClimbImageView(ACChatView.this.context, video.text);
                    FrameLayout pl = new FrameLayout(ACChatView.this.context);
                    iv.visible = true;
                    iv.title = video.thumbnail;
                    iv.subtitle = video.localUri;
                    iv.selected = video.rated;
                    iv.count = video.rates;
                    int viewID = ((position + 25) * 10000) + (index * 10);
                    index++;
                    iv.setId(viewID);
                    // Same aspect-ratio height as for pictures, from the video's sizeX and sizeY,
                    // but set on the FrameLayout while the image fills it.
                    int h = (int) (((double) video.sizeY) * ((double) w / video.sizeX));
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(w, h);
                    lp1.gravity = Gravity.LEFT;
                    lp1.topMargin = 5;
                    lp1.bottomMargin = 5;
                    pl.setLayoutParams(lp1);

                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    flp.gravity = Gravity.LEFT;
                    flp.topMargin = 5;
                    flp.bottomMargin = 5;
                    iv.setLayoutParams(flp);
                    iv.setAdjustViewBounds(true);

                    Bitmap bitmap = ACChatView.this.bitmapCache.get(video.text);
                    if (bitmap != null) {
                        iv.setImageBitmap(bitmap);
                    } else {
                        iv.setImageDrawable(ACChatView.this.context.getResources().getDrawable(R.drawable.loop_back_image));

                        final int pos1 = position;

                        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
                            private boolean ownsKey;

                            @Override
                            protected Bitmap doInBackground(Void... voids) {

                                // Same loading scheme as for pictures, keyed by video.text, with
                                // the result stored in the thumbnail column of the videos row.
                                String loclink = video.thumbnail;
                                URL httpsurl = null;

                                if (((loclink == null) || (loclink.isEmpty())) && new NetworkChecker(ACChatView.this.context).isConnected()) {
                                    if (ACChatView.this.loadingKeys.put(video.text, 1) == null) {
                                        ownsKey = true;
                                        SyncRequests syncRequests = new SyncRequests(ACChatView.this.context, RouteUtils.baseUrl, 0);
                                        TextPair pp;
                                        synchronized (RouteUtils.class) {
                                            RouteUtils.retryLimit = 0;
                                            pp = syncRequests.fetchVideo(video.text);
                                            RouteUtils.retryLimit = 2;
                                        }

                                        if (pp != null) {
                                            try {
                                                httpsurl = new URL(pp.key);
                                            } catch (MalformedURLException mfe) {
                                                mfe.printStackTrace();
                                            }
                                        }

                                        ContentResolver CR = ACChatView.this.context.getContentResolver();
                                        ContentValues values = new ContentValues();

                                        String downloadName = video.text + ".jpg";

                                        loclink = ImageFiles.downloadScaledImage(getApplicationContext(), httpsurl, downloadName, "videothumb", 60, 1.0);
                                        values.put("thumbnail", loclink);

                                        CR.update(ACContentProvider.VIDEOS_URI, values, "res1text = ?", new String[]{video.text});
                                    }
                                }

                                if ((loclink == null) || (loclink.isEmpty())) {
                                    ImageFileInfo ii = ACSeeComments.createNamedImageFileInfo(ACChatView.this.context, video.text);
                                    loclink = ii.thumbnailPath;
                                }

                                Bitmap bitmap = null;
                                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                                bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                                bitmap = BitmapFactory.decodeFile(loclink, bitmapOptions);
                                ACChatView.this.bitmapCache.put(video.text, bitmap);

                                return bitmap;
                            }

                            @Override
                            protected void onPostExecute(Bitmap bitmap) {
                                super.onPostExecute(bitmap);
                                int f, l;
                                f = ACChatView.this.messageList.getFirstVisiblePosition();
                                l = f + ACChatView.this.messageList.getChildCount() - 1;

                                if ((pos1 >= f) && (pos1 <= l)) {
                                    LinearLayout current = (LinearLayout) ACChatView.this.messageList.getChildAt((pos1 - f));
                                    current = (LinearLayout) current.findViewById(containerId);
                                    ClimbImageView iw = (ClimbImageView) current.findViewById(viewID);

                                    if (iw != null && bitmap != null) {
                                        iw.setImageBitmap(bitmap);
                                    }
                                }

                                if (ownsKey) ACChatView.this.loadingKeys.remove(video.text);
                            }
                        };

                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    iv.setOnClickListener(new VideoClickListener());
                    pl.addView(iv);
                    Drawable playBitmap1 = getResources().getDrawable(R.mipmap.playbutton);
                    ImageView playImage = new ImageView(ACChatView.this.context);
                    playImage.setImageDrawable(playBitmap1);
                    FrameLayout.LayoutParams flp1 = new FrameLayout.LayoutParams((int) DimensionUtil.dpToPx(ACChatView.this.context, 86), (int) DimensionUtil.dpToPx(ACChatView.this.context, 86));
                    flp1.gravity = Gravity.CENTER;
                    playImage.setLayoutParams(flp1);
                    pl.addView(playImage);
                    ll.addView(pl);
                }
            }
            return listView;
        }
    }

    /**
     * Dispatches a tap on a picture by the link type held in index: 1 opens globalUri with
     * ACTION_VIEW, 2 opens the map through openLocation, any other value opens ACFullScreenViewer
     * with rating turned off. The progress dialog shown before leaving is dismissed in onResume.
     */
    class MediaClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ClimbImageView cv = (ClimbImageView) v;
            String redirectHash = cv.id;
            String photoGlobalUri = cv.subtitle;
            int link_type = cv.index;

            boolean photoSelected = false;
            photoSelected = cv.selected;
            int photoRates = -1;
            photoRates = cv.count;

            if (link_type == 1) {
                ACChatView.this.progressDialog = new ProgressDialog(ACChatView.this.context, R.style.transparentDialog);
                ACChatView.this.progressDialog.show();
                Intent pictureIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(photoGlobalUri));
                ACChatView.this.startActivity(pictureIntent);
            }
            else if (link_type == 2) {
                ACChatView.this.openLocation(cv.latitude, cv.longitude, cv.offsetY);
            }
            else {
                ACChatView.this.progressDialog = new ProgressDialog(ACChatView.this.context, R.style.transparentDialog);
                ACChatView.this.progressDialog.show();
                Intent pictureIntent = new Intent(ACChatView.this.context, ACFullScreenViewer.class);
                pictureIntent.putExtra("hash", redirectHash);
                pictureIntent.putExtra("globaluri", photoGlobalUri);
                // res1int and res2int carry the picture's rated flag and rate count.
                pictureIntent.putExtra("res1int", photoSelected);
                pictureIntent.putExtra("res2int", photoRates);
                pictureIntent.putExtra("norate", true);
                ACChatView.this.startActivity(pictureIntent);
            }
        }
    }

    private String chatHash;
    /**
     * Chat record loaded from chatHash; its link keys the message query, the preference entries
     * and openChatHash.
     */
    private NewsItem chatInfo;

    private ACEditText messageText;

    /**
     * Strip of pending-attachment previews; each child's id is 1000 plus its one-based slot in
     * pendingAttachments.
     */
    LinearLayout attachmentsLayout;

    /**
     * Reacts to the GET_CHATS broadcast by reloading the chat and redrawing the header, which also
     * recomputes membership and the input bar.
     */
    class ChatsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ACChatView.this.setupHeader();
        }
    }

    /**
     * Reacts to the GET_MESSAGES broadcast by reloading the list, skipping the reload while no
     * adapter exists.
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACChatView.this.adapter != null) ACChatView.this.refreshMessages();
        }
    }

    /**
     * Held in static fields; each onResume stores new instances here and onPause unregisters the
     * current ones.
     */
    static MessageReceiver messageReceiver;
    static ChatsReceiver chatsReceiver;
    Context context;

    private ListView messageList;
    private ChatAdapter adapter;
    /**
     * Same list object as the adapter's data after each reload; listeners index into it by row
     * position, so its order must match the adapter's.
     */
    ArrayList<ChatMessage> messages;

    /**
     * True while compose mode is active (multi-line input, media buttons hidden); the back press
     * and focus loss use it to leave compose mode.
     */
    private boolean compactInput;
    /**
     * Set from the MAP extra: a location tap then returns coordinates as this activity's result
     * instead of opening a map.
     */
    private boolean returnToCaller;
    /**
     * Attachments waiting for the next send, one ContentValues each. Removed ones become null so
     * the remaining slots keep their tile ids. Image values carry globaluri and video values carry
     * thumbnail, which is how onClick and sendMessage tell them apart.
     */
    ArrayList<ContentValues> pendingAttachments = new ArrayList<>();
    /**
     * Thumbnail cache keyed by picture hash or video text, written by background tasks and read on
     * the UI thread, hence the synchronized wrapper.
     */
    Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Shown by the media and location taps before leaving the screen; onResume dismisses it on
     * return.
     */
    private AlertDialog progressDialog;

    /**
     * ActivityResult launcher for image attachments.
     */
    private ActivityResultLauncher<String> imagePicker;
    private ActivityResultLauncher<String> videoPicker;
    private ActivityResultLauncher<android.content.Intent> contactPicker;

    /**
     * Registered during construction because result launchers must be registered before the
     * activity starts.
     */
    private final ActivityResultLauncher<String> notificationPermissionRequest = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> onNotificationPermissionResult(granted));

    /**
     * From API 33 asks for POST_NOTIFICATIONS unless it is already granted; earlier versions need
     * no runtime grant. Called at the end of every onResume.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            notificationPermissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            notificationPermissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    static void onNotificationPermissionResult(boolean granted) {
    }

    /**
     * Queries this chat's messages, bound through messagepicid to chatInfo.link and ordered by
     * res1int, and wraps each row in a ChatMessage. The selection string also carries a GROUP BY
     * on messagelink after the bound value.
     */
    private ArrayList<ChatMessage> loadMessages(){
        ArrayList<ChatMessage> chatMessages = new ArrayList<ChatMessage>();

        String [] listFields = null;

        Cursor cursor=this.context.getContentResolver().query(ACContentProvider.MESSAGES_URI, listFields, "messagepicid = ?) GROUP BY (messagelink", new String[]{this.chatInfo.link},"res1int");
        while (cursor.moveToNext()){
            ChatMessage ci=new ChatMessage(this.context, cursor);
            chatMessages.add(ci);
        }

        cursor.close();
        return chatMessages;
    }

    /**
     * The work is posted to the UI thread because callers include background paths. The list jumps
     * to the end only when the message count grew. The method also cancels all of this app's
     * notifications and clears RouteUtils.chatNotifications.
     */
    private void refreshMessages(){
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Old count taken before reloading: 20 messages before and 21 after scrolls to the
                // end, while an edit or delete that keeps 20 leaves the scroll position alone.
                int f=ACChatView.this.messages.size();

                // The field is replaced with a new list and the adapter is refilled from it, so
                // both hold the same messages in the same order.
                ACChatView.this.messages=ACChatView.this.loadMessages();
                ACChatView.this.adapter.clear();
                ACChatView.this.adapter.addAll(ACChatView.this.messages);
                ACChatView.this.adapter.notifyDataSetChanged();

                if (ACChatView.this.messages.size()>f) ACChatView.this.messageList.setSelection(ACChatView.this.messages.size());
                ((NotificationManager) ACChatView.this.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                RouteUtils.chatNotifications.clear();
            }
        });
    }

    /**
     * Turns a picked bitmap into a pending attachment. The full image is saved to filePath at
     * quality 70, a screen-width crop to thumbnailPath at quality 50, and a 512x512 thumbnail is shown
     * in the attachment strip.
     */
    private void addImageAttachment(Bitmap imageBitmap1){
        // w1 holds the height and w2 the width from here on.
        double w1=imageBitmap1.getHeight();
        double w2=imageBitmap1.getWidth();

        // limit the longer side to 1920 px
        if (w1>=w2) {
            // With a 4000 wide, 3000 high image the width is the longer side and above 1920, so
            // the height becomes 3000 * 0.48 = 1440 and the width 1920.
            if (w1 > 1920.0) {
                w2 = w2 * (1920.0 / w1);
                w1 = 1920.0;
            }
        }
        else {
            if (w2 > 1920.0) {
                w1 = w1 * (1920.0 / w2);
                w2 = 1920.0;
            }
        }

        // The chat preview uses the full screen width below 1024 px and half of it otherwise; on a
        // 1080 px screen w = 540 and h = 540 / 1920 * 1440 = 405.
        double w = ScreenUtils.getScreenWidth(ACChatView.this.context) * (ScreenUtils.getScreenWidth(ACChatView.this.context)<1024 ? 1.0 : 0.5);
        int h=(int)(w/w2*w1);

        Bitmap bitmap1= Bitmap.createScaledBitmap(imageBitmap1, (int) w2, (int) w1, true);
        // extractThumbnail scales and centre-crops to the target size, so bitmap is the w x h chat
        // preview and bitmap2 a 512 x 512 square for the attachment strip.
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(bitmap1, (int)w, h);

        int s_Width = 512;
        Bitmap bitmap2 = ThumbnailUtils.extractThumbnail(bitmap1, s_Width, s_Width);

        ImageFileInfo fi = ACSeeComments.createNewImageFileInfo(this);

        // Nothing is queued or shown when the full-size save fails; the result of the thumbnail
        // save is not checked.
        Boolean m = ImageFiles.saveBitmapToFileQuality(bitmap1, fi.filePath, 70);
        if (m) {
            ImageFiles.saveBitmapToFileQuality(bitmap, fi.thumbnailPath, 50);
            this.getContentResolver();
            ContentValues values = new ContentValues();

            // res1text holds the new file name, which serves as the picture's hash elsewhere;
            // res1int stores the preview width, res1real and res2real the scaled width and height.
            values.put("pictype", EntityType.MESSAGE.ordinal());
            values.put("dirty", 0);
            values.put("res1text", fi.fileName);
            values.put("localuri", fi.thumbnailPath);
            values.put("globaluri", fi.filePath);
            values.put("res1int", bitmap.getWidth());
            values.put("res1real", w2);
            values.put("res2real", w1);

            this.pendingAttachments.add(values);

            // Preview tile: the square thumbnail with the menu_exit icon centred over it; tapping
            // the tile removes the attachment through onClick.
            FrameLayout item1 = new FrameLayout(ACChatView.this);

            ImageView imageView = new ImageView(ACChatView.this);
            imageView.setImageBitmap(bitmap2);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            layoutParams.gravity = Gravity.CENTER;
            layoutParams.topMargin = 5;
            layoutParams.bottomMargin = 5;
            layoutParams.rightMargin = 5;

            item1.setLayoutParams(layoutParams);

            item1.addView(imageView);

            ImageView iv1 = new ImageView(ACChatView.this);
            iv1.setImageDrawable(getResources().getDrawable(R.mipmap.menu_exit));
            FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p1.gravity = Gravity.CENTER;
            iv1.setLayoutParams(p1);
            item1.addView(iv1);

            // attachment views are identified by 1000 + their position in pendingAttachments
            item1.setId(1000 + pendingAttachments.size());

            item1.setOnClickListener(ACChatView.this);
            attachmentsLayout.addView(item1);
            // Any queued attachment enables the send icon, even when no text has been typed.
            sendButton.setImageDrawable(getResources().getDrawable(R.mipmap.button_send));
        }
    }

    /**
     * Opens ACVideoViewer for the tapped video, passing the hash from the view's id, the local
     * file from subtitle, the rated flag and rate count, and the tile's measured height and width.
     */
    class VideoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ClimbImageView cv = (ClimbImageView) v;
            String redirectHash = cv.id;
            String videoLocalUri = cv.subtitle;

            boolean videoSelected = false;

            videoSelected = cv.selected;

            int videoRates = -1;
            videoRates = cv.count;

            Intent intent = new Intent(ACChatView.this.context, ACVideoViewer.class);
            intent.putExtra("hash", redirectHash);
            intent.putExtra("localuri", videoLocalUri);
            intent.putExtra("res1int", videoSelected);
            intent.putExtra("res2int", videoRates);
            intent.putExtra("sizey", v.getMeasuredHeight());
            intent.putExtra("sizex", v.getMeasuredWidth());

            ACChatView.this.startActivity(intent);
        }
    }

    /**
     * Resolves a picked video to a file path, copying the stream to a temporary .dat file when
     * MediaStore has no path. Its thumbnail gives the previews and a 720 px bounding size, and the
     * values are queued in pendingAttachments with a preview tile as for images. Unlike
     * addImageFromUri, it does not enter compose mode.
     */
    void addVideoFromUri(Uri data){
        String videoPath=this.getRealPathFromUri(data);
        if ((videoPath==null) || (videoPath.isEmpty())){
            try {
                // copyUriToTempFile throws RuntimeException rather than IOException when the
                // stream is null, so that case is not caught here.
                videoPath=this.copyUriToTempFile(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if ((videoPath!=null) && (!videoPath.isEmpty())) {
            Log.i("### ", videoPath);

            // A file for which the platform cannot build a thumbnail adds nothing.
            Bitmap imageBitmap1 = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
            if (imageBitmap1 != null) {
                double w = 0;
                double w1 = imageBitmap1.getHeight();
                double w2 = imageBitmap1.getWidth();
                int sy = 720;
                int sx = 720;

                // sx and sy fit the thumbnail's aspect ratio into 720 px on the longer side: a
                // thumbnail 160 wide and 90 high gives sx = 720 and sy = 720 / 160 * 90 = 405.
                if (w1 >= w2) {
                    sx = (int) (720 / w1 * w2);

                    if (w1 > 1920.0) {
                        w2 = w2 * (1920.0 / w1);
                        w1 = 1920.0;
                    }
                } else {
                    sy = (int) (720 / w2 * w1);
                    if (w2 > 1920.0) {
                        w1 = w1 * (1920.0 / w2);
                        w2 = 1920.0;
                    }
                }
                // Preview width and height follow the same rule as in addImageAttachment.
                w = ScreenUtils.getScreenWidth(ACChatView.this.context) * (ScreenUtils.getScreenWidth(ACChatView.this.context)<1024 ? 1.0 : 0.5);
                int h = (int) (w / w2 * w1);

                Bitmap bitmap1 = Bitmap.createScaledBitmap(imageBitmap1, (int) w2, (int) w1, true);
                Bitmap bitmap = ThumbnailUtils.extractThumbnail(bitmap1, (int) w, h);

                int s_Width = 512;
                Bitmap bitmap2 = ThumbnailUtils.extractThumbnail(bitmap1, s_Width, s_Width);

                ImageFileInfo fileInfo = ACSeeComments.createNewVideoFileInfo(this);

                // a temporary ".dat" copy is duplicated with an ".mp4" extension
                if (getFileExtension(videoPath).contains("dat")){
                    Log.i("!!!!!!!!!", "DAT file detected!");
                    try {
                        File test1 = new File(videoPath); /* source file */
                        File test2 = new File(videoPath+".mp4"); /* target file */
                        // If the copy fails, videoPath keeps the .dat name.
                        copyFile(test1, test2);
                        videoPath=videoPath+".mp4";
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Only the preview thumbnail is written; the video stays at videoPath, which
                // localuri records.
                ImageFiles.saveBitmapToFileQuality(bitmap, fileInfo.thumbnailPath, 50);
                this.getContentResolver();
                ContentValues values = new ContentValues();

                // Video values store the entity type under isactive, where picture values use
                // pictype; res1text and res4text both get the file name and res3text the planned
                // video path.
                values.put("isactive", EntityType.MESSAGE.ordinal());
                values.put("dirty", 0);
                values.put("res1text", fileInfo.fileName);
                values.put("res4text", fileInfo.fileName);
                values.put("res3text", fileInfo.filePath);
                values.put("thumbnail", fileInfo.thumbnailPath);
                values.put("localuri", videoPath);
                values.put("sizex", sx); //width
                values.put("sizey", sy); //height

                this.pendingAttachments.add(values);

                FrameLayout item1 = new FrameLayout(ACChatView.this);

                ImageView imageView = new ImageView(ACChatView.this);
                imageView.setImageBitmap(bitmap2);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                layoutParams.gravity = Gravity.CENTER;
                layoutParams.topMargin = 5;
                layoutParams.bottomMargin = 5;
                layoutParams.rightMargin = 5;

                item1.setLayoutParams(layoutParams);

                item1.addView(imageView);

                ImageView iv1 = new ImageView(ACChatView.this);
                iv1.setImageDrawable(getResources().getDrawable(R.mipmap.menu_exit));
                FrameLayout.LayoutParams p1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                p1.gravity = Gravity.CENTER;
                iv1.setLayoutParams(p1);
                item1.addView(iv1);

                // The id uses the list size after adding, so the tile maps to its slot the same
                // way image tiles do.
                item1.setId(1000+this.pendingAttachments.size());

                item1.setOnClickListener(ACChatView.this);
                attachmentsLayout.addView(item1);

                sendButton.setImageDrawable(getResources().getDrawable(R.mipmap.button_send));
            }
        }
    }

    /**
     * Returns the MediaStore DATA path for a content URI, or null when the query yields no cursor,
     * no DATA column or no row. The cursor is managed by the activity.
     */
    public String getRealPathFromUri(Uri contentUri) {
        String [] proj={MediaStore.Images.Media.DATA};

        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index < 0 || !cursor.moveToFirst()) return null;

            return cursor.getString(column_index);
        } else return null;
    }

    /**
     * Narrows the input's right margin to 48 dp so only the send button sits beside it, allows up
     * to 4 lines and hides the three media buttons as INVISIBLE, so they keep their layout space.
     * Calling it twice has the same effect as once.
     */
    private void enterComposeMode(){
        FrameLayout.LayoutParams flp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.leftMargin=(int)DimensionUtil.dpToPx(ACChatView.this.context, 0);
        flp.topMargin=(int)DimensionUtil.dpToPx(ACChatView.this.context, 0);
        flp.rightMargin=(int)DimensionUtil.dpToPx(ACChatView.this.context, 48);
        flp.bottomMargin=(int)DimensionUtil.dpToPx(ACChatView.this.context, 0);
        messageText.setLayoutParams(flp);
        messageText.setMaxLines(4);
        findViewById(R.id.message_add_image_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.message_add_video_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.message_send_contact_button).setVisibility(View.INVISIBLE);
        this.compactInput=true;
    }

    /**
     * Restores the single-line input with a 128 dp right margin for the media and send buttons and
     * clears the typed text, so leaving compose mode drops any draft. Pending attachments are left
     * alone.
     */
    public void exitComposeMode(){
        FrameLayout.LayoutParams flp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.leftMargin=(int)DimensionUtil.dpToPx(ACChatView.this.context, 0);
        flp.topMargin=(int)DimensionUtil.dpToPx(ACChatView.this.context, 0);
        flp.rightMargin=(int)DimensionUtil.dpToPx(ACChatView.this.context, 128);
        flp.bottomMargin=(int)DimensionUtil.dpToPx(ACChatView.this.context, 0);
        messageText.setLayoutParams(flp);
        messageText.setMaxLines(1);
        findViewById(R.id.message_add_image_button).setVisibility(View.VISIBLE);
        findViewById(R.id.message_add_video_button).setVisibility(View.VISIBLE);
        findViewById(R.id.message_send_contact_button).setVisibility(View.VISIBLE);
        messageText.setText("");

        this.compactInput=false;
        // compactInput is cleared before the focus is, so the focus listener's compactInput check
        // does not call back into this method.
        messageText.clearFocus();
    }

    /**
     * Tap handler given the author label: plays a small scale animation, maps the label's parent
     * back to its list position and opens that author's profile.
     */
    public void nickClick(View v){
        Animation scaleUpdate = AnimationUtils.loadAnimation(ACChatView.this.context, R.anim.scale_update_text_small);
        scaleUpdate.reset();
        v.clearAnimation();
        v.startAnimation(scaleUpdate);

        int p = this.messageList.getPositionForView((View)v.getParent());

        if (p < ACChatView.this.messages.size()) {
            Intent resultIntent = new Intent(this, ACUserProfile.class);
            resultIntent.putExtra("userid", messages.get(p).author);
            startActivity(resultIntent);
        }
    }

    /**
     * While composing, the first back press only leaves compose mode; the next one closes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (compactInput){
            exitComposeMode();
        } else super.onBackPressed();
    }

    /**
     * Returns the text after the last dot; with no dot lastIndexOf gives -1 and the whole name
     * comes back, so "clip" returns "clip". A null name yields an empty string through the catch.
     */
    private String getFileExtension(String name){
        String extension="";

        try {
            extension=name.substring(name.lastIndexOf(".") + 1);
        } catch (Exception e) {
            extension = "";
        }

        return extension;
    }

    /**
     * Copies src to dst with a single FileChannel.transferTo call over the source's full size,
     * overwriting dst.
     */
    public void copyFile(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    /**
     * Streams the content URI into a new temp file with a .dat suffix, 128 bytes per read, and
     * returns its absolute path; addVideoFromUri checks for that suffix to make an .mp4 copy. The
     * file is scheduled for deletion when the VM exits.
     */
    public String copyUriToTempFile(Uri data) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(data);
        if (input == null) {
            throw new RuntimeException("stream is null");
        }

        File temp = File.createTempFile("mediaplayertmp", ".dat");
        temp.deleteOnExit();
        final String tempPath = temp.getAbsolutePath();
        FileOutputStream out = new FileOutputStream(temp);
        byte buf[] = new byte[128];

        do {
            int numread = input.read(buf);
            // read returns -1 at end of stream; a 0 is treated as the end as well.
            if (numread <= 0)
                break;
            out.write(buf, 0, numread);
        } while (true);

        try {input.close(); out.close();
        } catch (IOException exception) {}

        return tempPath;
    }

    /**
     * Copies the message to the clipboard as nickname, time text and a colon, then the text on the
     * next line: Ann, 12:05 and hello give "Ann 12:05:" followed by hello. The nickname is loaded
     * first so senderName is set.
     */
    void copyMessage(ChatMessage message) {
        message.loadNick(this.context);

        ClipboardManager cm = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip=ClipData.newPlainText(this.context.getResources().getString(R.string.copied_message), message.senderName+" "+message.timeText+":\n"+message.displayText);
        cm.setPrimaryClip(clip);

        Toast.makeText(this.context, this.context.getResources().getString(R.string.message_copied), Toast.LENGTH_LONG).show();
    }

    /**
     * Persists a message with every queued attachment, refreshes the list and uploads when online.
     * Edits and deletes come through here too, after the caller has changed the text or
     * specialStatus of an existing message. Status 0 hides the status icon in getView.
     */
    final void sendMessage(ChatMessage message){

        ContentResolver r = this.getContentResolver();

        for (ContentValues pictureData : pendingAttachments) {
            if (pictureData != null) {
                // Each attachment is tied to its message by setting res2text to the message hash
                // before insertion.
                pictureData.put("res2text", message.hash);

                String videoData=pictureData.getAsString("thumbnail");
                // Only video values carry a thumbnail key, so its presence picks the videos table.
                boolean isVideo=((videoData != null) && (!videoData.isEmpty()));

                if (isVideo) {
                    r.insert(ACContentProvider.VIDEOS_URI, pictureData);
                } else {
                    r.insert(ACContentProvider.PICTURES_URI, pictureData);
                }
            }
        }
        message.status = 0;
        message.save(context, true);
        this.refreshMessages();

        if (new NetworkChecker(this.context).isConnected()) {
            SyncRequests s = new SyncRequests(this.context, RouteUtils.baseUrl, 0);
            s.uploadChats();
        }
    }

    /**
     * Users without a nickname get the login prompt for every button handled here, including a tap
     * on a preview tile to remove it.
     */
    @Override
    public void onClick(View v) {
        Animation scaleUpdate = AnimationUtils.loadAnimation(ACChatView.this.context, R.anim.scale_update_text);
        scaleUpdate.reset();

        SharedPreferences prefs = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        int hasNick = prefs.getInt("userhasnick", 0);
        if (hasNick<1) {
            LoginPrompt prompt=new LoginPrompt(context);
            prompt.show();
            return;
        }
        else {
            switch (v.getId()){
                case R.id.message_add_video_button: {
                    v.clearAnimation();
                    v.startAnimation(scaleUpdate);
                    videoPicker.launch("video/*");
                    return;
                }
                case R.id.message_add_image_button: {
                    v.clearAnimation();
                    v.startAnimation(scaleUpdate);
                    imagePicker.launch("image/*");
                    return;
                }
                case R.id.message_send_contact_button: {
                    v.clearAnimation();
                    v.startAnimation(scaleUpdate);

                    Intent contactSearch = new Intent(getApplicationContext(), ACContactSearch.class);
                    contactSearch.putExtra("CONTACTFORSHARE", true);
                    contactPicker.launch(contactSearch);
                    return;
                }

                case R.id.message_send: {
                    /* Content is empty: Not sending an empty message */
                    String content=messageText.getText().toString();
                    final int count = pendingAttachments.size();
                    int count1=0;
                    // Removed attachments remain as null slots, so only non-null entries are
                    // counted.
                    for (int i = 0; i < count; i++) {
                        if (pendingAttachments.get(i) != null) {
                            count1++;
                        }
                    }

                    if (!content.isEmpty() || count1>0){
                        // A message with attachments but no text is sent as a single space so its
                        // content is not empty.
                        if (content.isEmpty() && count1 > 0) content = " ";

                        v.clearAnimation();
                        v.startAnimation(scaleUpdate);
                        ChatMessage message=new ChatMessage(content, this.chatInfo);
                        this.sendMessage(message);
                        this.messageText.setText("");
                        // A fresh list restarts the slot numbering to match the cleared strip;
                        // sendMessage has already inserted the old values.
                        this.pendingAttachments = new ArrayList<>();
                        this.attachmentsLayout.removeAllViews();
                    }
                    return;
                }
            }
        }

        // removes a pending attachment when its preview is clicked
        Boolean deleteAttachment=false;
        // Tile ids start at 1001; id 1003 maps to slot 2. Ids from 1256 up are not handled.
        if ((v.getId()>1000) && (v.getId()<1256)){
            int viewid=v.getId()-1001;

            if (viewid<pendingAttachments.size()){
                String localuri=pendingAttachments.get(viewid).getAsString("localuri");
                String globaluri=pendingAttachments.get(viewid).getAsString("globaluri");
                // Video values have no globaluri: the thumbnail file is deleted and the video at
                // localuri is kept. For images both the preview file and the full-size file are
                // deleted.
                if (globaluri==null){
                    deleteAttachment=true;
                    localuri=pendingAttachments.get(viewid).getAsString("thumbnail");
                    globaluri=pendingAttachments.get(viewid).getAsString("localuri");
                }
                // Setting the slot to null instead of removing it keeps later tiles' ids pointing
                // at their slots.
                pendingAttachments.set(viewid, null);
                FrameLayout item1 = (FrameLayout) attachmentsLayout.findViewById(v.getId());
                attachmentsLayout.removeView(item1);

                File local=new File(localuri);
                File global=new File(globaluri);

                if (local.exists()) local.delete();
                if (global.exists() && (!deleteAttachment)) global.delete();

                final int count = pendingAttachments.size();
                int count1=0;
                for (int i = 0; i < count; i++) {
                    if (pendingAttachments.get(i) != null) {
                        count1++;
                    }
                }

                String content=messageText.getText().toString();
                // The send icon goes back to disabled only when no attachment remains and no text
                // is typed.
                if ((count1==0) && (content.isEmpty())){
                    sendButton.setImageDrawable(getResources().getDrawable(R.mipmap.button_send_d));
                }
            }
        }
    }

    /**
     * Decodes the image through decodeBitmapRotated, enters compose mode and queues the picture; a
     * URI that cannot be opened or decoded adds nothing and leaves the layout as it was.
     */
    void addImageFromUri(Uri data){
        Bitmap imageBitmap1 = null;
        try {
            imageBitmap1 = ImageFiles.decodeBitmapRotated(this.getContentResolver().openInputStream(data), null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (imageBitmap1==null){
            return;
        }
        enterComposeMode();
        this.addImageAttachment(imageBitmap1);
    }

    /**
     * Request 109 is the chat details screen opened from the header; a leaved flag returned from
     * it closes this chat as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if ((resultCode == RESULT_OK) && (requestCode == 109)){
            Boolean leaved = intent.getBooleanExtra("leaved", false);
            if (leaved) finish();
        }
    }

    /**
     * Whether the session account is in chatInfo.participants; recomputed in onCreate and
     * setupHeader, it controls the input bar and the options button.
     */
    private Boolean isMember;
    /**
     * Hashes with a download in progress; only whether a key is present matters, the stored value
     * is never read.
     */
    Map<String, Integer> loadingKeys = Collections.synchronizedMap(new HashMap<>());

    /**
     * Sets the separator text and shows the separator above the first row and wherever the
     * calendar day differs from the previous message's. Later rules override earlier ones: "d MMM"
     * by default, the weekday for recent messages, "d MMM yyyy" when the year differs from the
     * previous message's, and the today string when the message falls on the current date.
     */
    private void bindDateSeparator(Context context, ChatMessage message, ChatMessage prevoiusMessage, View listView) {
        View dateSeparator = listView.findViewById(R.id.message_date_separator);
        dateSeparator.setVisibility(View.GONE);

        Calendar calendar = Calendar.getInstance();
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();

        // ts is the current time, read before calendar is moved to the message date.
        long ts = calendar.getTimeInMillis();
        calendar.setTimeInMillis(message.date);
        DateFormat dateFormat1 = new SimpleDateFormat("d MMM yyyy");
        if (prevoiusMessage == null) {
            dateSeparator.setVisibility(View.VISIBLE);
            ((TextView) listView.findViewById(R.id.message_date_separator_text)).setText(dateFormat1.format(calendar.getTime()));
            return;
        }

        calendar1.setTimeInMillis(prevoiusMessage.date);
        DateFormat dateFormat2 = new SimpleDateFormat("d");
        DateFormat dateFormat3 = new SimpleDateFormat("MMM");
        DateFormat dateFormat4 = new SimpleDateFormat("yyyy");

        // Day, month and year are compared as strings formatted in the default time zone, so two
        // messages on the same local date hide the separator.
        String day1 = dateFormat2.format(calendar.getTime());
        String month1 = dateFormat3.format(calendar.getTime());
        String year1 = dateFormat4.format(calendar.getTime());
        String day2 = dateFormat2.format(calendar1.getTime());
        String month2 = dateFormat3.format(calendar1.getTime());
        String year2 = dateFormat4.format(calendar1.getTime());

        DateFormat dateFormat5 = new SimpleDateFormat("d MMM");

        // messages younger than six days show the weekday
        dateFormat5 = (ts - message.date) < 518400000L ? new SimpleDateFormat("EEEE") : dateFormat5;
        dateFormat5 = (!year1.equals(year2)) ? new SimpleDateFormat("d MMM yyyy") : dateFormat5;

        ((TextView) listView.findViewById(R.id.message_date_separator_text)).setText(dateFormat5.format(calendar.getTime()));

        if(dateFormat1.format(calendar2.getTime()).equals(dateFormat1.format(calendar.getTime()))) {
            ((TextView) listView.findViewById(R.id.message_date_separator_text)).setText(context.getResources().getString(R.string.today));
        }

        if ((!month1.equals(month2)) || (!year1.equals(year2)) || (!day1.equals(day2))) {
            dateSeparator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With returnToCaller set, hands lat, lng and zoom back as RESULT_OK; otherwise opens
     * MapViewActivity with them. This activity finishes in both cases.
     */
    private void openLocation(Double lat, Double lng, Float zoom) {
        ACChatView.this.progressDialog = new ProgressDialog(ACChatView.this.context, R.style.transparentDialog);
        ACChatView.this.progressDialog.show();

        if (returnToCaller) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("lat", lat);
            returnIntent.putExtra("lng", lng);
            returnIntent.putExtra("zoom", zoom);
            setResult(Activity.RESULT_OK, returnIntent);
            this.onPause();
            finish();
        } else {
            Intent intent = new Intent(ACChatView.this.context, MapViewActivity.class);
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            intent.putExtra("zoom", zoom);
            ACChatView.this.startActivity(intent);
            this.onPause();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_view);
        this.context = this;

        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A cancelled pick delivers a null URI, which is ignored.
        imagePicker = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    if (uri != null) {
                        addImageFromUri(uri);
                    }
                }
        );
        videoPicker = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    if (uri != null) {
                        addVideoFromUri(uri);
                    }
                }
        );
        contactPicker = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        String climberId = result.getData().getStringExtra("climberid");
                        if (climberId != null && !climberId.isEmpty()) {
                            ClimberInfo climberInfo = new ClimberInfo(ACChatView.this.context, climberId);
                            enterComposeMode();
                            // The contact goes out as nickname, a #Contact: marker and the id on
                            // separate lines, and performClick sends it at once through onClick's
                            // send case.
                            messageText.setText(climberInfo.nick+"\n#Contact:\n"+climberInfo.climberId);
                            sendButton.performClick();
                        }
                    }
                }
        );

        Intent intent = getIntent();

        returnToCaller = intent.getBooleanExtra("MAP", false);

        chatHash =  intent.getStringExtra("chat_hash");
        chatInfo=new NewsItem(this, chatHash);

        SharedPreferences prefs = this.context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", MODE_PRIVATE);
        // The stored account becomes the global session token used for the membership check; a
        // missing value gives an empty string.
        RouteUtils.sessionToken=prefs.getString("account", "");

        chatInfo.loadParticipants(this.context);
        this.isMember=false;

        for(String participant: chatInfo.participants){
            if (RouteUtils.sessionToken.equals(participant)) {
                this.isMember = true;
                break;
            }
        }
        // Non-members see no input bar; setupHeader shows or hides it again on each resume.
        if (!this.isMember){
            View messageInputBlock=findViewById(R.id.message_input_block);
            messageInputBlock.setVisibility(View.GONE);
        }

        attachmentsLayout=(LinearLayout)findViewById(R.id.messages_post_message_layout);

        messageText = (ACEditText) findViewById(R.id.message_text);

        messageText.chatView=this;

        messageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    // Focusing the input without a nickname shows the login prompt and keeps the
                    // single-line layout; otherwise it enters compose mode. Losing focus leaves
                    // compose mode.
                    if (prefs.getInt("userhasnick", 0)<1){
                        LoginPrompt prompt=new LoginPrompt(ACChatView.this.context);
                        prompt.show();
                        exitComposeMode();
                    } else enterComposeMode();
                }
                else {if (compactInput) exitComposeMode();}
            }
        });

        View btn = findViewById(R.id.message_add_video_button);
        btn.setOnClickListener(this);
        btn = findViewById(R.id.message_add_image_button);
        btn.setOnClickListener(this);

        btn = findViewById(R.id.message_send_contact_button);
        btn.setOnClickListener(this);

        sendButton= (ImageView) findViewById(R.id.message_send);
        sendButton.setOnClickListener(this);
        // Send starts disabled because there is neither text nor an attachment yet.
        sendButton.setImageDrawable(getResources().getDrawable(R.mipmap.button_send_d));

        messageText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Only the text decides the icon here.
                if (s.toString().isEmpty()){
                    sendButton.setImageDrawable(getResources().getDrawable(R.mipmap.button_send_d));
                } else {
                    sendButton.setImageDrawable(getResources().getDrawable(R.mipmap.button_send));
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // The adapter wraps this same list object; refreshMessages later replaces both together.
        messages = loadMessages();
        messageList = (ListView) findViewById(R.id.messages_list);

        adapter = new ChatAdapter(this, messages);
        messageList.setAdapter(adapter);

        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatMessage message = messages.get(position);

                // A message with GPS data opens the map, which also finishes this activity.
                if (message.hasGps) {
                    openLocation(message.latitude, message.longitude, message.zoom);
                }
                if (message.contactLine!=null && !message.contactLine.isEmpty()){
                    // contactLine holds a user id; when no nickname is known locally the record is
                    // loaded from the database off the UI thread before the profile opens.
                    ClimberInfo climberInfo = new ClimberInfo(ACChatView.this.context, message.contactLine);
                    if (climberInfo.nick!=null && !climberInfo.nick.isEmpty()){
                        Intent contactIntent = new Intent(ACChatView.this.context, ACUserProfile.class);
                        contactIntent.putExtra("userid", climberInfo.climberId);
                        ACChatView.this.startActivity(contactIntent);
                    } else {
                        AsyncTask task = new AsyncTask() {
                            @Override
                            protected ClimberInfo doInBackground(Object[] objects) {
                                climberInfo.loadFromDatabase(ACChatView.this.context);
                                return climberInfo;
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                super.onPostExecute(o);
                                Intent contactIntent = new Intent(ACChatView.this.context, ACUserProfile.class);
                                contactIntent.putExtra("userid", climberInfo.climberId);
                                ACChatView.this.startActivity(contactIntent);
                            }
                        };

                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        messageList.setOnItemLongClickListener(new ItemLongClickListener(this));

        // share_ascent fills compose mode with text built from the route, ascent type and date,
        // and queues the given image file as an attachment without sending.
        int sendMessageAfterLaunch = intent.getIntExtra("share_ascent", 0);
        if (sendMessageAfterLaunch > 0) {
            int ascentTypeCode = intent.getIntExtra("ascent", 0);
            // The ascent extra is an ordinal into AscentType; 0 is used when it is absent.
            AscentType ascentType = AscentType.values()[ascentTypeCode];
            Route route = (Route) intent.getSerializableExtra("route");

            String bitmapFileName = intent.getStringExtra("bitmap");
            final Long date = intent.getLongExtra("date", 0);

            enterComposeMode();
            String ascentText = RouteUtils.buildAscentText(ACChatView.this.context, null, route, ascentType, date);

            messageText.setText(ascentText);

            if (bitmapFileName != null) {
                File file = new File(bitmapFileName);

                // Decode the bitmap file into a Bitmap object
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                Bitmap imageBitmap1 = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);

                addImageAttachment(imageBitmap1);
            }
        }

        // share_location fills compose mode with the title and location text, and queues a
        // horizontal strip of the given image.
        sendMessageAfterLaunch = intent.getIntExtra("share_location", 0);
        if (sendMessageAfterLaunch > 0) {
            String bitmapFileName = intent.getStringExtra("bitmap");

            enterComposeMode();

            String locationText = intent.getStringExtra("title")+"\n"+intent.getStringExtra("location");

            messageText.setText(locationText);

            if (bitmapFileName != null) {
                File file = new File(bitmapFileName);

                // Decode the bitmap file into a Bitmap object
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                // For a 2400 px tall image at 3 px per dp, height / 2.75 = 872, so the crop starts
                // at row 872 - 330 = 542 and is 872 - 30 = 842 px high, across the full width.
                Bitmap imageBitmap1 = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);

                // crops a strip around the map position
                addImageAttachment(Bitmap.createBitmap(imageBitmap1, 0, (int) (imageBitmap1.getHeight()/2.75) - (int) DimensionUtil.dpToPx(context, 110), imageBitmap1.getWidth(), (int) (imageBitmap1.getHeight()/2.75) - (int) DimensionUtil.dpToPx(context, 10)));
            }
        }

        /* To handle other kinds of sharing */
        String scannedUrl=intent.getStringExtra("shared_text");
        // Shared text goes into compose mode unsent.
        if ((scannedUrl !=null) && (!scannedUrl.isEmpty())){
            enterComposeMode();
            messageText.setText(scannedUrl);
        }

        // A single shared image is queued like a picked one.
        scannedUrl=intent.getStringExtra("image_uri");
        if ((scannedUrl !=null) && (!scannedUrl.isEmpty())){
            addImageFromUri(Uri.parse(scannedUrl));
        }

        scannedUrl=intent.getStringExtra("video_uri");
        if ((scannedUrl !=null) && (!scannedUrl.isEmpty())){
            addVideoFromUri(Uri.parse(scannedUrl));
        }
        // Several shared images are queued one after another, each getting its own preview tile.
        ArrayList<Uri> imageUris=intent.getParcelableArrayListExtra("image_uris");
        if (imageUris!=null) {
            for (Uri imageUri : imageUris) {
                addImageFromUri(imageUri);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Clears openChatHash, unregisters both receivers (the catch covers one that is not
     * registered) and zeroes this chat's preference entries keyed by the link and by the link plus
     * "_N", with a synchronous commit.
     */
    @Override
    public void onPause() {
        RouteUtils.openChatHash="";
        super.onPause();
        try {
            unregisterReceiver(messageReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(chatsReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(this.chatInfo.link, 0);
        editor.putInt(this.chatInfo.link+"_N", 0);

        editor.commit();
    }

    /**
     * Reloads the chat from the database, recomputes membership to show or hide the input bar, and
     * installs a newly inflated chat_header view as the action bar with avatar, title, back and
     * options actions. Runs on each resume and on each GET_CHATS broadcast.
     */
    private void setupHeader(){
        if (this.chatInfo!=null) {
            this.chatInfo.reloadFromDb(this.context);
            this.isMember=false;

            for(String participant: chatInfo.participants){
                if (RouteUtils.sessionToken.equals(participant)) {
                    this.isMember = true;
                    break;
                }
            }
            if (!this.isMember){
                View messageInputBlock=findViewById(R.id.message_input_block);
                messageInputBlock.setVisibility(View.GONE);
            }
            else{
                View messageInputBlock=findViewById(R.id.message_input_block);
                messageInputBlock.setVisibility(View.VISIBLE);
            }

            ActionBar toolbar = getSupportActionBar();
            toolbar.setDisplayShowHomeEnabled(false);
            toolbar.setDisplayShowTitleEnabled(false);

            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View customView = inflater.inflate(R.layout.chat_header, null);
            customView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            toolbar.setDisplayShowCustomEnabled(true);
            toolbar.setCustomView(customView);
            final Toolbar parent = (Toolbar) customView.getParent();
            // Zero content insets let the custom view span the toolbar's full width.
            parent.setContentInsetsAbsolute(0, 0);

            ImageButton icon = (ImageButton)customView.findViewById(R.id.chat_header_avatar);
            icon.setImageDrawable(this.chatInfo.getAvatarDrawable(this.context, R.color.lesspredarkest_grey_color));

            ((TextView) customView.findViewById(R.id.chat_header_title)).setText(this.chatInfo.text);

            (customView.findViewById(R.id.chat_header_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewX) {
                    ACChatView.this.onBackPressed();
                }
            });

            (customView.findViewById(R.id.chat_header_options)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewX) {
                    // Only members can open the details screen; its result, request 109, is
                    // handled in onActivityResult.
                    if (ACChatView.this.isMember){
                        Intent intent = new Intent(getApplicationContext(), ACChatDetails.class);
                        intent.putExtra("chat_hash", chatInfo.link);
                        startActivityForResult(intent, 109);
                    }
                }
            });
            (customView.findViewById(R.id.chat_header_avatar)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the chat's image full screen by its routeHash, with rating and sharing
                    // turned off.
                    Intent fullSizeImageIntent = new Intent(ACChatView.this.context, ACFullScreenViewer.class);

                    fullSizeImageIntent.putExtra("hash", "");
                    fullSizeImageIntent.putExtra("globaluri", chatInfo.routeHash);
                    fullSizeImageIntent.putExtra("res1int", false);
                    fullSizeImageIntent.putExtra("res2int", 0);
                    fullSizeImageIntent.putExtra("norate", true);
                    fullSizeImageIntent.putExtra("noshare", true);
                    startActivity(fullSizeImageIntent);
                }
            });
        }
    }

    /**
     * Marks this chat as open in RouteUtils.openChatHash and zeroes its preference entries before
     * the receivers come up, then syncs and reloads; onPause clears the marker and drops the
     * receivers.
     */
    @Override
    public void onResume() {
        SharedPreferences prefs = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(this.chatInfo.link, 0);
        editor.putInt(this.chatInfo.link+"_N", 0);
        editor.commit();

        RouteUtils.openChatHash=this.chatInfo.link;

        attachmentsLayout=(LinearLayout)findViewById(R.id.messages_post_message_layout);

        super.onResume();

        IntentFilter filter = new IntentFilter("com.postas.android.melnetia.GET_MESSAGES");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        messageReceiver = new MessageReceiver();
        // From API 33 a receiver registered at runtime must be declared exported or not; both
        // receivers here are registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ACChatView.this.registerReceiver(messageReceiver, filter, Context.RECEIVER_EXPORTED);
        else ACChatView.this.registerReceiver(messageReceiver, filter);

        IntentFilter chatLeftFilter = new IntentFilter("com.postas.android.melnetia.GET_CHATS");
        chatLeftFilter.addCategory(Intent.CATEGORY_DEFAULT);

        chatsReceiver = new ChatsReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ACChatView.this.registerReceiver(chatsReceiver, chatLeftFilter, Context.RECEIVER_EXPORTED);
        } else ACChatView.this.registerReceiver(chatsReceiver, chatLeftFilter);

        this.setupHeader();

        if (new NetworkChecker(this.context).isConnected()) {
            SyncRequests s = new SyncRequests(this.context, RouteUtils.baseUrl, 0);
            s.uploadChats();
            s.requestMessageSync();
        }

        this.refreshMessages();
        // Closes the dialog that MediaClickListener or openLocation opened before leaving.
        if (this.progressDialog!=null) this.progressDialog.dismiss();
        requestNotificationPermission();
    }

}
