/*
 * Represents one chat message and converts it between three forms: a row of the messages provider
 * table, a server JSON object, and a locally composed outgoing message. Rows and JSON fill the
 * same fields. The cursor path also derives timeText and isOwn, and builds the display text by
 * running parseGps and then parseContact. loadAttachments and loadNick fetch pictures, videos and
 * the sender's nick on demand, once each, keyed by hash and author. save upserts the row by hash;
 * on a fresh insert it also updates the linked news item's preview and a per-chat counter in
 * shared preferences, then advances the stored timestamp markers.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ChatMessage {
    public ChatMessage(Context context, Cursor cursor) {
        readCursor(context, cursor);
    }

    /**
     * Column names differ from field names: messagelink holds the hash, climberid the author,
     * messagepicid the linked news item, dirty the status, res1int the timestamp and res2int the
     * special status.
     */
    private void readCursor(Context context, Cursor cursor) {
        hash = cursor.getString(cursor.getColumnIndex("messagelink"));
        message = cursor.getString(cursor.getColumnIndex("message"));
        author = cursor.getString(cursor.getColumnIndex("climberid"));
        date = cursor.getLong(cursor.getColumnIndex("date"));
        picHash = cursor.getString(cursor.getColumnIndex("messagepicid"));
        status = cursor.getInt(cursor.getColumnIndex("dirty"));
        timestamp = cursor.getLong(cursor.getColumnIndex("res1int"));
        specialStatus = cursor.getInt(cursor.getColumnIndex("res2int"));

        if (author.equals(RouteUtils.sessionToken))
            isOwn = true;
        else isOwn = false;

        // timeText shows the timestamp as 24-hour hours and minutes in the device's default time
        // zone, e.g. 13:05.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        timeText = new SimpleDateFormat("HH:mm").format(cal.getTime());
        displayText = message;
        // parseContact must run after parseGps: it rebuilds displayText from the raw message, so
        // when both markers are present its layout replaces the GPS-stripped text.
        parseGps();
        parseContact();
    }

    /**
     * Builds an outgoing message from the current user for the given news item. date and timestamp
     * are both the current time, and hash is Sha1Hasher's result for that time's decimal string;
     * if the algorithm is unavailable, hash stays empty. Status, special status, timeText, isOwn
     * and the GPS and contact parsing keep their defaults.
     */
    public ChatMessage(String message, NewsItem newsItem) {
        this.message = message;
        displayText = message;

        long timestamp = Calendar.getInstance().getTimeInMillis();
        String hash = "";
        try {
            hash = new Sha1Hasher().hash(Long.toString(timestamp)).toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        date = timestamp;
        this.timestamp = timestamp;
        this.hash = hash;
        picHash = newsItem.link;
        this.author = RouteUtils.sessionToken;
    }

    /**
     * Loads the row whose messagelink equals hash; if there is none, every field keeps its
     * default, so message and author stay null.
     */
    public ChatMessage(Context context, String hash) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ACContentProvider.MESSAGES_URI, null,
                "messagelink = ?",
                new String[]{hash}, null);

        if (cursor.moveToFirst()) {
            readCursor(context, cursor);
        }
        cursor.close();
    }

    /**
     * A special status of 1 or 2 sets timestamp to -1 without reading the timestamp key, which
     * also stops save from writing res1int. date is the server value shifted by
     * RouteUtils.lastSyncTime.
     */
    public ChatMessage(Context context, JSONObject jsonObject) {
        try {
            hash = jsonObject.getString("hash");
            message = jsonObject.getString("text");
            author = jsonObject.getString("author");
            picHash = jsonObject.getString("chathash");
            status = jsonObject.getInt("status");
            specialStatus = jsonObject.getInt("special_status");
            if (specialStatus == 1 || specialStatus == 2) {
                timestamp = -1;
            } else
                timestamp = jsonObject.getLong("timestamp");
            date = jsonObject.getLong("date") + RouteUtils.lastSyncTime;

            // Attached pictures and videos are written to their provider tables here, as a side
            // effect of parsing; loadAttachments later finds them by res2text matching this hash.
            if (jsonObject.has("pics") && !jsonObject.isNull("pics")) {
                JSONArray jsonArray = jsonObject.getJSONArray("pics");
                for (int j=0; j<jsonArray.length(); j++) {
                    PhotoInfo chatPhoto = new PhotoInfo(jsonArray.getJSONObject(j));
                    chatPhoto.save(context);
                }
            }

            if (jsonObject.has("videos") && !jsonObject.isNull("videos")) {
                JSONArray jsonArray = jsonObject.getJSONArray("videos");
                for (int j=0; j<jsonArray.length(); j++) {
                    MediaItem mediaItem = new MediaItem(jsonArray.getJSONObject(j));
                    mediaItem.save(context);
                }
            }

            // displayText is set only after every key has parsed, so a JSONException earlier
            // leaves it null and the later fields at their defaults.
            displayText = message;

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs once per instance; the flag stops repeated calls from appending duplicates to pictures
     * and videos.
     */
    public void loadAttachments(Context context) {
        if (attachmentsLoaded) return;
        ContentResolver contentResolver = context.getContentResolver();
        // The selection matches res2text to this message's hash and embeds GROUP BY res1text, so
        // rows that share a res1text are grouped into one.
        Cursor cursor = contentResolver.query(ACContentProvider.PICTURES_URI, null,
                "res2text = ?) GROUP BY (res1text",
                new String[]{hash}, null);

        while (cursor.moveToNext()) {
            pictures.add(new PhotoInfo(cursor));
        }
        cursor.close();

        cursor = contentResolver.query(ACContentProvider.VIDEOS_URI, null,
                "res2text = ?) GROUP BY (res1text",
                new String[]{hash}, null);

        while (cursor.moveToNext()) {
            videos.add(new MediaItem(cursor));
        }
        cursor.close();

        attachmentsLoaded = true;
    }

    /**
     * Resolves the sender's nick through ClimberInfo for author, once per instance.
     */
    public void loadNick(Context context) {
        if (nickLoaded) return;
        senderName = new ClimberInfo(context, author).nick;
        nickLoaded = true;
    }

    /**
     * Returns the news item this message belongs to, looked up by picHash.
     */
    public NewsItem loadPicture(Context context) {
        return new NewsItem(context, picHash);
    }

    /**
     * Takes the line just before the first line containing "#Contact:" as a name, and the line
     * just after it as contactLine. displayText becomes the marker line plus the name, or the
     * whole message when the name or the contact line is missing or empty. Example:
     * "Ann\n#Contact:\n12345" gives displayText "#Contact:\nAnn" and contactLine "12345". The
     * marker contains no newline, so the loop always stops on a real line.
     */
    public void parseContact() {
        if (message.contains("#Contact:")) {
            String[] contactMessage = message.split("\n");
            int counter = 0;
            String name = "";

            while (counter < contactMessage.length && !contactMessage[counter].contains("#Contact:")) {
                name = contactMessage[counter];
                counter++;
            }

            displayText = contactMessage[counter];
            counter++;
            if (counter < contactMessage.length) {
                contactLine = contactMessage[counter];
            }

            if (contactLine == null || contactLine.isEmpty() || name.isEmpty())
                displayText = message;
            else
                displayText += "\n" + name;
        }
    }

    /**
     * Keeps every line except #ZOOM: lines in displayText. latitude and longitude come from the
     * first two signed decimals on a #GPS: line, and zoom from the number after #ZOOM:; a later
     * marker line overwrites earlier values. hasGps stays true even when no coordinates match,
     * leaving latitude and longitude null.
     */
    public void parseGps() {
        if (message.contains("#GPS:")) {
            hasGps = true;
            String[] gpsMessage = message.split("\n");
            String tmpDisplay = "";
            String lon = null;
            String lat = null;
            String zoomStr = null;
            // Example: "#GPS: 46.05, -14.5" gives latitude 46.05 and longitude -14.5; the lazy
            // \D*? skips the separator but stops before a minus sign.
            Pattern pattern = Pattern.compile(".*#GPS:\\s*(-?\\d+(\\.\\d+)?)\\D*?(-?\\d+(\\.\\d+)?).*");
            Matcher matcher;
            for (String line : gpsMessage) {
                if (line.contains("#GPS:")) {
                    matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        lat = matcher.group(1);
                        lon = matcher.group(3);
                    }
                    if (!tmpDisplay.isEmpty()) tmpDisplay += "\n";
                    tmpDisplay += line;
                } else if (line.contains("#ZOOM:")) {
                    matcher = Pattern.compile(".*#ZOOM:\\s*(\\d+(\\.\\d+)?).*").matcher(line);
                    if (matcher.find()) {
                        zoomStr = matcher.group(1);
                    }
                } else {
                    if (!tmpDisplay.isEmpty()) tmpDisplay += "\n";
                    tmpDisplay += line;
                }
            }
            displayText = tmpDisplay;
            try {
                if (lat != null && !lat.isEmpty()) latitude = Double.parseDouble(lat);
                if (lon != null && !lon.isEmpty()) longitude = Double.parseDouble(lon);
                if (zoomStr != null && !zoomStr.isEmpty()) zoom = Float.parseFloat(zoomStr);
            } catch (NumberFormatException e) {
                // A parse failure clears hasGps; values parsed before the failure stay set.
                hasGps = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * Upserts by hash and returns true only when a new row was inserted.
     */
    public boolean save(Context context, boolean notify) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        ContentValues cv = new ContentValues();
        boolean result = false;

        cv.put("message", message);
        cv.put("messagelink", hash);
        cv.put("date", date);
        cv.put("dirty", status);
        cv.put("climberid", author);
        cv.put("messagepicid", picHash);
        // Special statuses 1 and 2 carry no timestamp, so res1int is left out and an existing row
        // keeps its stored value.
        if (specialStatus != 1 && specialStatus != 2)
            cv.put("res1int", timestamp);
        cv.put("res2int", specialStatus);

        ContentResolver contentResolver = context.getContentResolver();

        int nrchanges = contentResolver.update(ACContentProvider.MESSAGES_URI,
                cv,
                "messagelink = ?",
                new String[]{hash});
        // Only a first insert touches the news row and the counter, so saving the same message
        // again does not count it twice.
        if (nrchanges == 0) {
            contentResolver.insert(ACContentProvider.MESSAGES_URI, cv);
            cv.clear();
            cv.put("res2text", message);
            cv.put("date", date);

            // The news row for picHash takes this message as its preview only if its date is
            // older, so a late-arriving older message does not replace a newer preview.
            contentResolver.update(ACContentProvider.NEWS_URI, cv,
                    "newslink = ? AND date < " + Long.toString(date),
                    new String[]{picHash});

            if (notify) {
                // The counter stored under key picHash gains one for each message from another
                // author and resets to 0 on the user's own message. The account preference falls
                // back to the session token.
                String account = sharedPreferences.getString("account", RouteUtils.sessionToken);
                if (!account.equals(author)) {
                    int nrTimesFired = sharedPreferences.getInt(picHash, 0);
                    editor.putInt(picHash, nrTimesFired+1);
                } else {
                    editor.putInt(picHash, 0);
                }
            }
            result = true;

        } else if (author.equals(RouteUtils.sessionToken)) {
            long confirmTimestamp = sharedPreferences.getLong("confirmmessagetimestamp", 0);
            if (confirmTimestamp < timestamp) {
                editor.putLong("confirmmessagetimestamp", timestamp + 1000);
                editor.commit();
            }
        }

        // This local shadows the field, hence this.timestamp below. maxmessagetimestamp_ rises to
        // the newest timestamp plus 1000 on both insert and update, and never goes down.
        long timestamp = sharedPreferences.getLong("maxmessagetimestamp_", 0);
        if (timestamp < this.timestamp) {
            editor.putLong("maxmessagetimestamp_", this.timestamp + 1000);
        }

        editor.commit();

        return result;
    }

    boolean isOwn;
    boolean hasGps;
    /**
     * date is compared with the news row's date; timestamp is the send time shown in timeText and
     * used for the preference markers.
     */
    long date;
    int status;
    /**
     * specialStatus 1 or 2 marks a message without a timestamp.
     */
    int specialStatus;
    long timestamp;
    String hash;
    String message;
    String timeText;
    String senderName;
    /**
     * Links the message to its news item; it comes from the news item's link or the JSON chathash.
     */
    String picHash;
    String contactLine;
    /**
     * Message text as shown; on the cursor path it has been through GPS and contact parsing.
     */
    String displayText;
    String author;
    Double latitude;
    Double longitude;
    /**
     * Zoom used when a GPS message has no #ZOOM: line.
     */
    float zoom = 14;
    ArrayList<PhotoInfo> pictures = new ArrayList<>();
    ArrayList<MediaItem> videos = new ArrayList<>();
    /**
     * Once-only guards for loadAttachments and loadNick.
     */
    boolean attachmentsLoaded;
    boolean nickLoaded;
}
