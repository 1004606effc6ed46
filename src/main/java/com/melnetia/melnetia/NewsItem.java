/*
 * Represents one chat entry of the news feed and keeps it in sync with the content provider's
 * news, avatars and messages tables. An entry can be built from a news row, from a server JSON
 * object or as an empty shell. Participants are stored as avatar rows keyed by the chat link and
 * cached in participants and participantsText until a participant change or reloadFromDb clears
 * participantsLoaded. loadLastMessage fills the preview text and time label once per instance, and
 * save upserts the news row after calling it. The JSON constructor also rewrites the avatar rows,
 * starts nickname loads, fetches or resolves the avatar and may advance the stored chat timestamp.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

//
// An item of the news feed: a chat with its participants and its last message.
// A link containing "_" (region hash and spot hash) marks a group chat.

class NewsItem {
    /**
     * Chat key: stored as newslink in the news table, as res1text in avatar rows and as
     * messagepicid in message rows.
     */
    String link;
    /**
     * Chat name. The JSON constructor only sets it when the user participates, and
     * resolveOtherParticipant may replace it with the other person's nick.
     */
    String text;
    String climberId;
    /**
     * Avatar reference. getAvatar decodes it as a file path and falls back to an asset. The JSON
     * constructor first sets it to the server's avatar value.
     */
    String routeHash;
    /**
     * Space-separated ids appended by addParticipant and saved in the sectorhash column.
     */
    String sectorHash;
    /**
     * Space-separated ids appended by removeParticipant when a row was deleted. getSpotHash reads
     * link, not this field.
     */
    String spotHash;
    /**
     * Copied from the dirty column of the last message, but only when that message belongs to the
     * current session user.
     */
    int dirtyCount;
    /**
     * Read from newspicid, or from the JSON status field when that field is present.
     */
    int picId;
    /**
     * Rewritten by loadParticipants from the avatar row count and by the JSON constructor from the
     * list size. Above 2, it selects the group picture for non-group links.
     */
    int participantCount;
    /**
     * Read from the row, but save writes its dirtyFlag argument instead of this value.
     */
    int dirty;
    int state = 1; // active: chats made here or sent by the server are listed
    /**
     * Status of the last message shown; 2 means deleted.
     */
    int messageState;

    // Calculated fields
    boolean isOwn;

    //
    // Extended data fields
    //
    boolean detailsLoaded;
    /**
     * Guards loadParticipants and is cleared before each forced reload.
     */
    boolean participantsLoaded;
    /**
     * Server timestamp from JSON; in this class it is used only to advance maxchattimestamp.
     */
    long timestamp;
    /**
     * Time of the last message in milliseconds, taken from JSON or from the newest message's
     * res1int. It feeds timeLabel and the date column.
     */
    long date;
    String timeLabel;
    String messageText;
    ArrayList<String> participants;
    /**
     * Ids joined by spaces: from the database each id is followed by a space, while JSON gives the
     * raw participants string.
     */
    String participantsText;

    /**
     * The cursor must already point at a news row; this constructor neither moves nor closes it.
     */
    public NewsItem(Context context, Cursor cursor)
    {
        loadFromCursor(context, cursor);
    }

    /**
     * Reads the row at the cursor's current position, and climberId must be non-null for the isOwn
     * test. The preview and participant fields are reset to empty, while the loaded flags keep
     * their values.
     */
    private void loadFromCursor(Context context, Cursor itemsCursor)
    {
        link = itemsCursor.getString(itemsCursor.getColumnIndex("newslink"));
        text = itemsCursor.getString(itemsCursor.getColumnIndex("newstext"));
        climberId = itemsCursor.getString(itemsCursor.getColumnIndex("climberid"));
        picId = itemsCursor.getInt(itemsCursor.getColumnIndex("newspicid"));
        participantCount = itemsCursor.getInt(itemsCursor.getColumnIndex("res1int"));
        routeHash = itemsCursor.getString(itemsCursor.getColumnIndex("routehash"));
        dirty = itemsCursor.getInt(itemsCursor.getColumnIndex("dirty"));
        // res2int holds the active state as written by save: 1 or 0.
        state = itemsCursor.getInt(itemsCursor.getColumnIndex("res2int"));
        sectorHash = itemsCursor.getString(itemsCursor.getColumnIndex("sectorhash"));
        spotHash = itemsCursor.getString(itemsCursor.getColumnIndex("spothash"));

        if (climberId.equals(RouteUtils.sessionToken)) {
            isOwn = true;
        } else {
            isOwn = false;
        }

        messageText = "";
        participants = new ArrayList<String>();
        participantsText = "";
    }

    /**
     * Rereads the row for this link, keeping the current values when no row matches. It then
     * forces a fresh participant load from the avatars table.
     */
    public void reloadFromDb(Context context)
    {
        final ContentResolver contentResolver = context.getContentResolver();

        Cursor itemsCursor = contentResolver.query(ACContentProvider.NEWS_URI, null, "newslink = ?", new String[]{link}, null);

        if (itemsCursor.moveToFirst()) {
            loadFromCursor(context, itemsCursor);
        }
        itemsCursor.close();

        participantsLoaded = false;
        loadParticipants(context);
    }

    /**
     * Builds participants and participantsText from the avatar rows whose res1text is this link,
     * and overwrites participantCount with the row count. It runs at most once until
     * participantsLoaded is cleared. Example: rows a and b give [a, b], text "a b " and a count of
     * 2.
     */
    void loadParticipants(Context context)
    {
        if (participantsLoaded) return;

        final ContentResolver contentResolver = context.getContentResolver();

        participants = new ArrayList<>();
        participantsText = "";

        // Load participants
        Cursor participantsCursor = contentResolver.query(ACContentProvider.AVATARS_URI, null, "res1text = ?) GROUP BY (climberid", new String[]{link}, null);
        // The selection above closes and reopens a parenthesis so that, once wrapped as WHERE
        // (...), it also groups by climberid. This yields one row, and one count, per distinct
        // participant.
        participantCount =  participantsCursor.getCount();
        while(participantsCursor.moveToNext()) {
            participants.add(participantsCursor.getString(participantsCursor.getColumnIndex("climberid")));
            // Every id is followed by a space, so the text ends with one.
            participantsText += participantsCursor.getString(participantsCursor.getColumnIndex("climberid")) + " ";
        }
        participantsCursor.close();

        participantsLoaded = true;
    }

    String findSectorPath(Context context)
    {
        if (isGroup()) {

            // Find the spot's picture that does not belong to a sector
            ContentResolver contentResolver = context.getContentResolver();
            Cursor imagesCursor = contentResolver.query(
                    ACContentProvider.IMAGES_URI,
                    null,
                    "regionhash = ?" +
                            " AND hash = ?" +
                            " AND corner = 0",
                    new String[]{this.getRegionHash(), this.getSpotHash()}, null);

            if (imagesCursor == null) {
                return null;
            }

            String sector = "";

            while (imagesCursor.moveToNext()) {
                sector = imagesCursor.getString(imagesCursor.getColumnIndex("sectorhash"));
                String spot = imagesCursor.getString(imagesCursor.getColumnIndex("hash"));

                // A null sector hash counts as empty, so such rows qualify as spot-level pictures.
                if (sector == null) sector = "";
                if (sector.isEmpty()) {
                    String picturePath = imagesCursor.getString(imagesCursor.getColumnIndex("localuri"));
                    if (picturePath != null && !picturePath.isEmpty()) {
                        String path = Uri.parse(picturePath).getPath();
                        if (path != null && !path.isEmpty()) {
                            // The cursor is closed here because the return skips the close after
                            // the loop.
                            imagesCursor.close();
                            return path;
                        }
                    }
                }

            }
            imagesCursor.close();
        }

        return null;
    }

    /**
     * A group chat is titled with the spot name, a period and a space, then the region name: spot
     * Crag in region Valley gives "Crag. Valley". A missing spot leaves ". Valley", and a missing
     * region leaves just the spot name. Non-group links give an empty string.
     */
    String getTitle(Context context)
    {
        String title = "";

        if (isGroup()) {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor spotsCursor = contentResolver.query(ACContentProvider.SPOTS_URI, null, "hash = ?", new String[]{this.getSpotHash()}, null);

            if (spotsCursor.moveToFirst()) {
                title = spotsCursor.getString(spotsCursor.getColumnIndex("name"));
            }

            spotsCursor.close();

            Cursor regionsCursor = contentResolver.query(ACContentProvider.REGIONS_URI, null, "hash = ?", new String[]{this.getRegionHash()}, null);
            if (regionsCursor.moveToFirst()) {
                title += ". " + regionsCursor.getString(regionsCursor.getColumnIndex("name"));
            }
            regionsCursor.close();
        }

        return title;
    }

    /**
     * Loads by link; when no row matches, every field keeps its default, link included.
     */
    public NewsItem(Context context, String link)
    {
        final ContentResolver contentResolver = context.getContentResolver();

        Cursor itemsCursor = contentResolver.query(ACContentProvider.NEWS_URI, null, "newslink = ?", new String[]{link}, null);

        if (itemsCursor.moveToFirst()) {
            loadFromCursor(context, itemsCursor);
        }
        itemsCursor.close();

    }

    /**
     * Example: link r1_s9 gives r1, while a link with no underscore gives an empty string.
     */
    String getRegionHash()
    {
        if (isGroup() && link.split("_").length > 1) {
            return link.split("_")[0];
        } else {
            return "";
        }
    }

    /**
     * Returns the second underscore-separated part: r1_s9 gives s9, and r1_s9_x also gives s9.
     */
    String getSpotHash()
    {
        if (isGroup() && link.split("_").length > 1) {
            return link.split("_")[1];
        } else {
            return "";
        }
    }

    /**
     * Center-crops the avatar to a square, scales it to 50 dp, and stacks on top a circle drawable
     * tinted with borderColor, a color resource id. Example: a 200x100 image is cropped from x=50
     * to 100x100, and a 100x160 image from y=30 to 100x100.
     */
    public LayerDrawable getAvatarDrawable(Context context, int borderColor)
    {
        final Bitmap avatar = getAvatar(context);

        Bitmap thumbnail = null;
        // Crop to a centered square
        if (avatar.getHeight() < avatar.getWidth()) {
            thumbnail = Bitmap.createBitmap(avatar, (avatar.getWidth() - avatar.getHeight()) / 2, 0, avatar.getHeight(), avatar.getHeight());
        } else {
            thumbnail = avatar;
        }

        // Only portrait images reach this step with unequal sides, because a landscape crop is
        // already square.
        if (thumbnail.getHeight() > thumbnail.getWidth()) {
            thumbnail = Bitmap.createBitmap(thumbnail, 0, (thumbnail.getHeight() - thumbnail.getWidth()) / 2, thumbnail.getWidth(), thumbnail.getWidth());
        }

        final Bitmap avatarScaled = ImageFiles.scaleBitmapToSize(thumbnail, DimensionUtil.dpToPx(context, 50),true);
        final BitmapDrawable avatarDrawable = new BitmapDrawable(context.getResources(), avatarScaled);

        Drawable d = context.getResources().getDrawable(com.melnetia.melnetia.R.drawable.circle);
        // SRC_ATOP paints the color only over the circle's own opaque pixels, so its transparent
        // parts stay clear.
        d.setColorFilter(context.getResources().getColor(borderColor), PorterDuff.Mode.SRC_ATOP);

        // Order matters: index 1 is drawn over the avatar, framing it.
        Drawable[] layers = new Drawable[2];
        layers[0] = avatarDrawable;
        layers[1] = d;

        return new LayerDrawable(layers);
    }

    /**
     * Tries routeHash as a file path, then as an asset under images. If both fail, or routeHash is
     * empty, it falls back to a bundled picture chosen by link type and participant count.
     */
    public Bitmap getAvatar(Context context)
    {
        Bitmap avatar = null;

        if (routeHash != null && !routeHash.isEmpty()) {
            avatar = BitmapFactory.decodeFile(routeHash);
            if (avatar == null) {
                AssetManager assetManager = context.getAssets();
                SharedPreferences sharedPref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                String storagePath = sharedPref.getString("storagepath", "");
                String remoteFile;
                String pattern = storagePath;
                // The stored storage path is compiled as a regular expression, so any regex
                // characters in it are interpreted rather than matched literally.
                Pattern p = Pattern.compile(pattern);

                if (!storagePath.isEmpty() && p.matcher(routeHash).find()) {
                    remoteFile = p.matcher(routeHash).replaceAll("");
                } else {
                    // Otherwise everything up to the app's files directory is stripped. For
                    // example, .../com.melnetia.melnetia/files/chatavatars/x.jpg leaves
                    // /chatavatars/x.jpg, which is opened as asset images/chatavatars/x.jpg.
                    pattern = "(^.*com.melnetia.melnetia/files)";
                    p = Pattern.compile(pattern);

                    if (p.matcher(routeHash).find()) {
                        remoteFile = p.matcher(routeHash).replaceAll("");
                    } else {
                        remoteFile = null;
                    }
                }

                try {
                    InputStream istr = assetManager.open("images" + remoteFile);
                    avatar = BitmapFactory.decodeStream(istr);
                    istr.close();
                } catch (IOException e) {
                    // A failed asset open leaves avatar null for the fallback below.
                    Log.e("ALLCLMB", e.getMessage());
                }
            }
        } else { // Picture not set, use default for group or user
            // Non-group chats with more than two participants get the group picture and others the
            // single-user one, while group links use the logo.
            if (!isGroup()) {
                if (participantCount > 2) avatar =  BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_avatar); else avatar = BitmapFactory.decodeResource(context.getResources(), R.mipmap.avatar_w_back);
            } else { // Group chat
                avatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.newest_logo_maxi_outline);
            }
        }

        // Also reached when a file or asset failed to decode, and applies the same defaults.
        if (avatar == null) {
            if (!isGroup()) {
                if (participantCount > 2) avatar =  BitmapFactory.decodeResource(context.getResources(), R.mipmap.group_avatar); else avatar = BitmapFactory.decodeResource(context.getResources(), R.mipmap.avatar_w_back);
            } else { // Group chat
                avatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.newest_logo_maxi_outline);
            }
        }
        return avatar;
    }

    /**
     * Requires at least one loaded participant. Picks the second id when the first is the current
     * session user and there are two or more, otherwise the first. For example, [me, bob] gives
     * bob, [bob, me] gives bob, and [me] gives me.
     */
    void resolveOtherParticipant(Context context)
    {
        String chatOwner = (String) participants.get(0);
        String otherParticipant;

        // Establish who is the other participant and grab their details
        if (chatOwner.equals(RouteUtils.sessionToken) && participants.size() > 1) {
            otherParticipant = (String) participants.get(1);
        } else {
            otherParticipant = chatOwner;
        }

        final ClimberInfo climber = new ClimberInfo(context, otherParticipant);
        // The load runs on a new thread, but join waits for it, so the caller blocks until it
        // finishes. An interrupt returns with text and routeHash unchanged.
        if (climber.nick == null || climber.nick.isEmpty()) {
            // Create a thread with this code and run it
            // via the thread's start() method.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    climber.loadFromDatabase(context);
                }
            });
            t.start();

            try {
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }

        // If the link is a grouplink then it doesn't make sense to load the name of the other participant

        if (link.split("_").length > 1) return;

        // A direct chat takes the other person's nick as its name and their avatar path as its
        // avatar.
        text = climber.nick;
        routeHash = climber.avatarPath;
    }

    public boolean isActive()
    {
        return (state == 1) ? true : false;
    }

    public void join(Context context, ClimberInfo climber)
    {
        addParticipant(context, climber.climberId);
    }

    /**
     * Upserts the avatar row for this link and id, inserting only when the update matched nothing.
     * It then appends the id to sectorHash and reloads participants. Adding the same id twice
     * keeps one row but appends it again: "a" becomes "a a". The news table is unchanged until
     * save.
     */
    public void addParticipant(Context context, String climberId)
    {
        final ContentResolver contentResolver = context.getContentResolver();

        String avatarSelect = "res1text = ? AND climberid = ?";

        ContentValues itemValues = new ContentValues();
        itemValues.put("climberid", climberId);
        itemValues.put("res1text", link);

        if (contentResolver.update(ACContentProvider.AVATARS_URI, itemValues, avatarSelect, new String[]{link, climberId}) == 0) {
            contentResolver.insert(ACContentProvider.AVATARS_URI, itemValues);
        }
        if (sectorHash == null || sectorHash.isEmpty()) {
            sectorHash = climberId;
        } else {
            sectorHash += " " + climberId;
        }

        participantsLoaded = false;
        loadParticipants(context);
    }

    /**
     * Deletes this link's avatar row for the climber. Only when a row was removed is the id
     * appended to spotHash and the list reloaded, so unknown ids change nothing. spotHash reaches
     * the database only through save.
     */
    public void removeParticipant(Context context, ClimberInfo climber)
    {
        final ContentResolver contentResolver = context.getContentResolver();

        String avatarSelect = "res1text = ? AND climberid = ?";
        int nRows = contentResolver.delete(ACContentProvider.AVATARS_URI, avatarSelect, new String[]{link, climber.climberId});
        if (nRows > 0) {
            if (spotHash == null || spotHash.isEmpty()) {
                spotHash = climber.climberId;
            } else {
                spotHash += " " + climber.climberId;
            }

            participantsLoaded = false;
            loadParticipants(context);
        }
    }

    /**
     * activate and deactivate both persist at once with dirty set to 0, and save loads the last
     * message first if it has not been loaded yet.
     */
    public void activate(Context context)
    {
        this.state = 1;
        save(context, false);
    }

    public void deactivate(Context context)
    {
        this.state = 0;
        save(context, false);
    }

    /**
     * Reads this link's messages sorted by res1int descending, so the first row is the newest.
     * Builds messageText from an optional nick prefix, the body or the deleted label, and any
     * photo or video labels, then sets date, dirtyCount and timeLabel.
     */
    public void loadLastMessage(Context context)
    {
        if (detailsLoaded) return; // Detailed data is only loaded once
        messageText = "";

        final ContentResolver contentResolver = context.getContentResolver();
        Cursor latestMessageCursor = contentResolver.query(ACContentProvider.MESSAGES_URI, null, "messagepicid = ?", new String[]{link}, "res1int DESC");

        if (latestMessageCursor.moveToFirst()) {
            int messageState = latestMessageCursor.getInt(latestMessageCursor.getColumnIndex("res2int"));
            final String owner = latestMessageCursor.getString(latestMessageCursor.getColumnIndex("climberid"));

            // Show the nick if we have a group or we are dealing with a group link
            // Owner will only show for message owners that have loaded their nicknames
            if (participantCount > 2 || isGroup()) {
                final ClimberInfo climber = new ClimberInfo(context, owner);
                if (climber.nick == null || climber.nick.isEmpty()) {
                    // Load the nick in a background thread so it is available next time the newsitem is invoked
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            climber.loadFromDatabase(context);
                        }
                    });
                    // The thread is not joined, so the preview built now has no nick prefix.
                    t.start();
                } else {
                    messageText = climber.nick + ": ";
                }
            }

            String body = latestMessageCursor.getString(latestMessageCursor.getColumnIndex("message"));

            // State 2 marks a deleted message
            if (messageState == 2) {
                messageText += context.getResources().getString(R.string.deleted_message);
            } else {
                messageText += body;
            }

            this.messageState = messageState;

            // A body of a single space marks an attachment-only message. The photo and video
            // labels are appended after that space and after any nick prefix.
            if(body.equals(" ")) {
                ChatMessage message = new ChatMessage(context, latestMessageCursor.getString(latestMessageCursor.getColumnIndex("messagelink")));
                message.loadAttachments(context);
                if (message.pictures.size() > 0) {
                    messageText += context.getResources().getString(R.string.photo);
                }
                if (message.videos.size() > 0) {
                    messageText += context.getResources().getString(R.string.video);
                }
            }

            // The same res1int value used for sorting becomes the date. With no messages, date
            // keeps its previous value.
            date = latestMessageCursor.getLong(latestMessageCursor.getColumnIndex("res1int"));

            String owner1 = latestMessageCursor.getString(latestMessageCursor.getColumnIndex("climberid"));
            // Other senders leave dirtyCount unchanged.
            if (owner1.equals(RouteUtils.sessionToken)) {
                dirtyCount = latestMessageCursor.getInt(latestMessageCursor.getColumnIndex("dirty"));
            }
        }
        latestMessageCursor.close();

        //
        // Calculate time label (newsitems)
        //
        final SimpleDateFormat simpleDateFormat;
        final Calendar cal;
        final long nowTimestamp;
        long itemTimestamp;

        nowTimestamp = Calendar.getInstance().getTimeInMillis();
        itemTimestamp = date;

        cal = Calendar.getInstance();
        cal.setTimeInMillis(itemTimestamp);

        simpleDateFormat = new SimpleDateFormat("d MMM");
        // The thresholds are 24 hours and 6 days. A message 3 hours old shows HH:mm, 3 days old
        // the weekday abbreviation, and 10 days old the day and short month name, using the
        // default locale and time zone. A future time also gives HH:mm because the difference is
        // negative.
        if (nowTimestamp - itemTimestamp < 1000L*60*60*24) {
            simpleDateFormat.applyPattern("HH:mm");
        } else if (nowTimestamp - itemTimestamp < 1000L*60*60*24*6) {
            simpleDateFormat.applyPattern("EEE");
        }
        timeLabel = simpleDateFormat.format(cal.getTime());

        detailsLoaded = true;
    }

    /**
     * Upserts the news row keyed by link, updating first and inserting only when no row matched.
     * The preview is refreshed only if loadLastMessage has not already run on this instance.
     * dirtyFlag is stored as 1 or 0.
     */
    public void save(Context context, boolean dirtyFlag)
    {
        final ContentResolver contentResolver = context.getContentResolver();

        String linkSelect = "newslink = ?";

        // Refresh the last message before saving
        loadLastMessage(context);

        ContentValues itemValues = new ContentValues();

        itemValues.put("newslink", link);
        if (text != null) itemValues.put("newstext", text);
        itemValues.put("res2text", messageText);
        itemValues.put("climberid", climberId);
        itemValues.put("newspicid", picId);
        itemValues.put("date", date);
        itemValues.put("res1int", participantCount);
        itemValues.put("res2int", state);
        // Empty id lists are left out, so an update keeps the stored column values.
        if (sectorHash != null && !sectorHash.isEmpty()) itemValues.put("sectorhash", sectorHash);
        if (spotHash != null && !spotHash.isEmpty()) itemValues.put("spothash", spotHash);
        // routehash is written under the same non-null test on text as newstext.
        if (text != null) itemValues.put("routehash", routeHash);
        itemValues.put("dirty", dirtyFlag ? 1 : 0);

        if (contentResolver.update(ACContentProvider.NEWS_URI, itemValues, linkSelect, new String[]{link}) == 0) {
            contentResolver.insert(ACContentProvider.NEWS_URI, itemValues);
        }
    }

    /**
     * Loads participants if needed, then checks whether the stored account id occurs within
     * participantsText. The session token is used when no account id is stored.
     */
    boolean isParticipant(Context context)
    {
        // Read the user's login details
        SharedPreferences sharedPref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        loadParticipants(context);

        String userId = sharedPref.getString("account", RouteUtils.sessionToken);
        return participantsText.contains(userId);
    }

    /**
     * Example: r1_s9 and _s9 are groups, but r1_ is not, because split drops the trailing empty
     * part.
     */
    boolean isGroup()
    {
        return (link.split("_").length > 1);
    }

    /**
     * Builds the item from a server chat object and rewrites this link's avatar rows; nothing is
     * written to the news table here. allowOlderItems decides whether maxchattimestamp may be
     * advanced.
     */
    public NewsItem(Context context, JSONObject json, boolean allowOlderItems)
    {
        // Read the user's login details
        SharedPreferences sharedPref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        boolean isPrivateChat = true;
        // Load items parsed-in
        try {
            // Splitting on runs of whitespace turns "a  b" into [a, b].
            participants = new ArrayList<>(Arrays.asList(json.getString("participants").split("\\s+")));
            participantsText = json.getString("participants");

            // isPrivateChat is true when the user's id is absent from the participants text. It
            // decides whether the name is taken and whether the other participant is resolved.
            isPrivateChat = !participantsText.contains(sharedPref.getString("account", RouteUtils.sessionToken));

            link = json.getString("hash");

            // Only take the name from the response when the user participates in the chat
            if (!isPrivateChat) {
                this.text = json.getString("name");
            }
            this.climberId = json.getString("owner");
            this.date = json.getLong("date");
            this.timestamp = json.getLong("timestamp");
            this.participantCount = participants.size();

            // A missing or JSON-null avatar leaves routeHash null, which later selects a default
            // picture.
            if (!json.has("avatar") || json.isNull("avatar")) {
                routeHash = null;
            } else {
                routeHash = json.getString("avatar");
            }

            if (json.has("status")) {
                picId = json.getInt("status");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //
        // Populate the avatars table with the participants of the chat
        //
        final ContentResolver contentResolver = context.getContentResolver();

        // delete the existing entries
        String whereClause = "res1text = ?";

        // All rows for the link are removed first, so the update below only matches an id repeated
        // in the list, which keeps one row per id.
        contentResolver.delete(ACContentProvider.AVATARS_URI, whereClause, new String[]{link});

        // Insert the participant records
        for (String participant : (ArrayList<String>) participants) {
            String avatarSelect = "res1text = ? AND climberid = ?";

            ContentValues itemValues = new ContentValues();
            itemValues.put("climberid", participant);
            itemValues.put("res1text", link);

            if (contentResolver.update(ACContentProvider.AVATARS_URI, itemValues, avatarSelect, new String[]{link, participant}) == 0) {
                contentResolver.insert(ACContentProvider.AVATARS_URI, itemValues);
            }
        }

        // Resolve private chat name
        if (participants.size() != 2 || link.split("_").length >= 2) {
            // Preload information for the nicknames while we are in the background
            for (final String participant : (ArrayList<String>) participants) {
                // Chats other than two-person direct ones only preload nicks here, each on its own
                // thread that is not waited for.
                final ClimberInfo climber = new ClimberInfo(context, participant);
                if (climber.nick == null || climber.nick.isEmpty()) {
                    // Create a thread with this code and run it
                    // via the thread's start() method.
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            climber.loadFromDatabase(context);
                        }
                    });
                    t.start();
                }
            }

            // Make a local copy of the avatar picture if it exists
            if (routeHash != null && !routeHash.isEmpty()) {
                String fileName;
                Sha1Hasher hasher = null;
                try {
                    hasher = new Sha1Hasher();
                    // The file name is the Sha1Hasher hash of link plus .jpg, giving one file per
                    // chat. If hashing fails, the name is empty.
                    fileName = hasher.hash(link).toString() + ".jpg";
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    fileName = "";
                }
                // A malformed avatar value leaves remoteAddress null. Whatever downloadScaledImage
                // returns replaces routeHash.
                URL remoteAddress = null;
                try {
                    remoteAddress = new URL(routeHash);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // Make a copy of the remote picture locally
                routeHash = ImageFiles.downloadScaledImage(context, remoteAddress, fileName, "chatavatars", 90, 1.0);
            }
        } else {
            // A two-person direct chat that the user belongs to takes its name and avatar from the
            // other person, blocking until their nick is loaded.
            if (!isPrivateChat) {
                resolveOtherParticipant(context);
            }
        }

        //
        // Update maxchattimestamp on the client
        //
        if (allowOlderItems) {
            SharedPreferences sharedPref2 = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            final SharedPreferences.Editor pref = sharedPref2.edit();
            // Example: a stored value of 5000 and an item timestamp of 7000 store 8000, while a
            // stored value of 7000 or more is left as is. commit writes synchronously.
            long maxChatTimestamp = sharedPref2.getLong("maxchattimestamp___", 0);

            if (maxChatTimestamp < this.timestamp) {
                final long maxResults = this.timestamp + 1000L;

                pref.putLong("maxchattimestamp___", maxResults);
                pref.commit();
            }
        }
    }
    /**
     * Leaves every field at its default. Because link is null, it must be set before any method
     * that reads it.
     */
    public NewsItem()
    {
    }
}
