package com.melnetia.melnetia;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import broadcast.BroadcastHelper;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import support.Notifications.NotificationBuilder;

/**
 * Posts requests to the server, writes the answers into content-provider tables and announces
 * results with broadcasts. A response counts as success only when its "code" field is 1, except in
 * uploadPicture, where only code 2 has a meaning of its own. The context field must be set before
 * any method is called.
 */
public class ApiService {
    String downloadStatus;
    DownloadCompleteReceiver receiver;
    private final Object lock = new Object();
    boolean primaryFlag = false;
    boolean secondaryFlag = false;
    Context context;

    public void handleActivePurchases(String url, String body) {
        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
            // Any code other than 1 leaves local data untouched and sends no broadcast.
            if (Integer.parseInt(getStringOrEmpty(json, "code")) == 1) {
                JSONObject purchases = new JSONObject();
                try {
                    purchases = json.getJSONObject("purchases");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ContentResolver resolver = context.getContentResolver();
                // replace the stored purchases with the server's list
                resolver.delete(ACContentProvider.PURCHASES_URI, null, null);
                // Each key is a SKU, stored in reporttext with its long value in res1int. A value
                // that is not a long is stored as 0.
                Iterator<String> keys = purchases.keys();
                while (keys.hasNext()) {
                    ContentValues values = new ContentValues();
                    String sku = keys.next();
                    values.put("reporttext", sku);
                    long purchaseValue;
                    try {
                        purchaseValue = purchases.getLong(sku);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        purchaseValue = 0L;
                    }
                    values.put("res1int", Long.valueOf(purchaseValue));
                    resolver.insert(ACContentProvider.PURCHASES_URI, values);
                }
                // The query time, in milliseconds, is recorded only after the purchases table has
                // been rebuilt.
                long now = Calendar.getInstance().getTimeInMillis();
                SharedPreferences.Editor editor = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0)
                        .edit();
                editor.putLong("lastqueryactivepurchases", now);
                editor.commit();
                Intent intent = new Intent("com.postas.android.melnetia.ACTIVE_PURCHASES_UPDATED");
                context.sendBroadcast(intent);
                return;
            }
        }
    }

    void markMessageSynced(String url, String body, String tableUri, String guid) {
        String response = postWithGuid(url, body, guid);
        if (!response.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
            String hash = "";
            int code = -1;
            try {
                code = Integer.parseInt(getStringOrEmpty(json, "code"));
                hash = json.getString("hash");
                // The timestamp value is not kept. Because code and hash are assigned before this
                // lookup, they keep their values even when it throws.
                json.getLong("timestamp");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (code == 1) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                // Setting dirty to 1 is the same mark that uploadPicture reads as "server already
                // has this row". Rows are matched by the hash in messagelink.
                values.put("dirty", Integer.valueOf(1));
                resolver.update(Uri.parse(tableUri), values, "messagelink = ?", new String[]{hash});
                Intent intent = new Intent("com.postas.android.melnetia.GET_MESSAGES");
                context.sendBroadcast(intent);
                return;
            }
        }
    }

    public void fetchChatLastMessages(String hash, Long timestamp) {
        JSONObject json = new JSONObject();
        try {
            json.put("hash", hash);
            // With org.json, putting a null value removes the key, so a null timestamp leaves it
            // out of the request.
            json.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String chatURL = RouteUtils.baseUrl + "/getchat/";
        Context appContext = context;
        JSONObject result = null;
        String response = postJsonWithRetry(chatURL, SyncRequests.buildPayload(json, null, appContext, 0).toString());
        if (!response.isEmpty()) {
            try {
                result = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Integer.parseInt(getStringOrEmpty(result, "code")) == 1) {
                JSONObject chat = new JSONObject();
                try {
                    chat = result.getJSONObject("chat");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Without a "chat" object, nothing is saved and no broadcast is sent.
                    return;
                }
                new Chat(context, chat, true).save(context, false);
                Intent intent = new Intent("com.postas.android.melnetia.GET_CHATS");
                context.sendBroadcast(intent);
                return;
            }
        }
    }

    void markRowSynced(String url, String body, String tableUri) {
        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
            Long id = 0L;
            int code = -1;
            try {
                code = Integer.parseInt(getStringOrEmpty(json, "code"));
                // If "id" is missing, id stays 0 and the update below selects _id = 0.
                id = Long.parseLong(json.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (code == 1) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("res1int", Integer.valueOf(1));
                // id comes from Long.parseLong, so the selection string holds only digits and an
                // optional sign.
                resolver.update(Uri.parse(tableUri), values, "_id = " + Long.toString(id.longValue()), null);
                return;
            }
        }
    }

    public void handleMessages(String url, String body) {
        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
            if (Integer.parseInt(getStringOrEmpty(json, "code")) == 1) {
                JSONArray messages = new JSONArray();
                try {
                    messages = json.getJSONArray("messages");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // climbers that are not known locally yet, fetched once each after the loop
                HashMap unknownClimbers = new HashMap<>();
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject messageJson = new JSONObject();
                    try {
                        messageJson = messages.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Every message is saved whether or not its sender is known.
                    ChatMessage message = new ChatMessage(context, messageJson);
                    Climber climber = new Climber(context, message.senderId);
                    String climberName = climber.name;
                    if (climberName == null || climberName.isEmpty()) {
                        unknownClimbers.put(climber.id, climber);
                    }
                    message.save(context, false);
                }
                // Each unknown climber is downloaded only after every message is saved, and before
                // the broadcast.
                for (Climber climber : (Collection<Climber>) unknownClimbers.values()) {
                    climber.download(context);
                }
                Intent intent = new Intent("com.postas.android.melnetia.GET_MESSAGES");
                context.sendBroadcast(intent);
                return;
            }
        }
    }

    void uploadPicture(String url, String body, String tableUri, String guid) {
        String toHash = "";
        String selection = "globaluri = ?";
        String[] selectionArgs = new String[]{guid};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ACContentProvider.PICTURES_URI, null, selection, selectionArgs, null);
        // A dirty value above 0 on the row for this guid means a previous run already stored the
        // server's answer. Returning here, before the notification and the post, keeps a repeated
        // job from uploading twice. An empty cursor counts as not yet uploaded.
        boolean alreadyUploaded = cursor.moveToFirst() && cursor.getLong(cursor.getColumnIndexOrThrow("dirty")) > 0L;
        cursor.close();
        if (alreadyUploaded) {
            Log.i("****", "Early catch picture duplicating...");
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        NotificationBuilder builder = new NotificationBuilder(context);
        builder.setContentText(context.getResources().getString(R.string.uploading_picture_description));
        builder.setContentTitle(context.getResources().getString(R.string.uploading_picture));
        builder.setSmallIcon(R.mipmap.upload_notification);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        // The ongoing notification uses id 234567890, which must match the cancel call at the end
        // of this method.
        notificationManager.notify(234567890, builder.build());
        String response = postWithGuid(url, body, guid);
        if (response.isEmpty()) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        int code = -1;
        String hash = "";
        try {
            code = Integer.parseInt(getStringOrEmpty(json, "code"));
            hash = json.getString("hash");
            toHash = json.getString("tohash");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Code 2 removes the local row for this guid from tableUri and ends the method before the
        // row is marked as uploaded.
        if (code == 2) {
            resolver.delete(Uri.parse(tableUri), "globaluri = ?", new String[]{guid});
            Log.i("######", "Delete stray picture");
            return;
        }
        // res1text gets the picture's server hash and res2text the "tohash" value, which is what
        // applyServerResult matches against a report's hash.
        ContentValues values = new ContentValues();
        values.put("dirty", Integer.valueOf(1));
        values.put("res1text", hash);
        values.put("res2text", toHash);
        resolver.update(ACContentProvider.PICTURES_URI, values, selection, selectionArgs);
        notificationManager.cancel(234567890);
    }

    public void fetchChats() {
        HashMap newChats = new HashMap<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        JSONObject json = new JSONObject();
        ContentResolver resolver = context.getContentResolver();
        String login = sharedPreferences.getString("account", "");
        // The request carries the res1text of every avatar row for the logged-in account. The
        // array is empty when there are none.
        Cursor cursor = resolver.query(ACContentProvider.AVATARS_URI, null, "climberid = ?", new String[]{login}, null);
        JSONArray hashes = new JSONArray();
        while (cursor.moveToNext()) {
            hashes.put(cursor.getString(cursor.getColumnIndexOrThrow("res1text")));
        }
        cursor.close();
        try {
            // The key must be spelled with its trailing underscores. It reads 0 when it was never
            // stored.
            json.put("maxchattimestamp", sharedPreferences.getLong("maxchattimestamp___", 0L));
            json.put("hashes", hashes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String response = postJsonWithRetry(RouteUtils.baseUrl + "/getchats/", SyncRequests.buildPayload(json, null, context, 0).toString());
        if (!response.isEmpty()) {
            JSONObject result;
            try {
                result = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                result = null;
            }
            if (Integer.parseInt(getStringOrEmpty(result, "code")) == 1) {
                JSONArray chats = new JSONArray();
                try {
                    chats = result.getJSONArray("chats");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                for (int i = 0; i < chats.length(); i++) {
                    try {
                        JSONObject chatJson = chats.getJSONObject(i);
                        // remember chats that were not stored locally before
                        if (new Chat(context, chatJson.getString("hash")).name == null) {
                            newChats.put(chatJson.getString("hash"), Boolean.TRUE);
                        }
                        new Chat(context, chatJson, true).save(context, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Messages are loaded only for chats that were new. This runs after all chats are
                // saved, so each chat row exists first.
                for (String hash : (Set<String>) newChats.keySet()) {
                    loadChatMessages(hash, null);
                }
                // The broadcast is sent only when at least one chat arrived.
                if (chats.length() > 0) {
                    Intent intent = new Intent("com.postas.android.melnetia.GET_CHATS");
                    context.sendBroadcast(intent);
                }
            }
        }
    }

    void applyServerResult(String url, String body, String tableUri) {
        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
            Long id = 0L;
            String hash = "";
            int code = -1;
            try {
                code = Integer.parseInt(getStringOrEmpty(json, "code"));
                id = Long.parseLong(json.getString("id"));
                if (json.has("hash") && !json.isNull("hash")) {
                    hash = json.getString("hash");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (code == 1) {
                ContentResolver resolver = context.getContentResolver();
                Uri uri = Uri.parse(tableUri);
                Uri reportsUri = ACContentProvider.REPORTS_URI;
                // Report rows, except on delete, first relink their pictures. This must run before
                // the row's res1text is overwritten below, because the local hash read here is the
                // only link between the pictures and the report.
                if (uri.equals(reportsUri) && !url.contains("/deleteroutereport/")) {
                    Cursor cursor = resolver.query(Uri.parse(tableUri), null, "_id = " + Long.toString(id.longValue()),
                            null, null);
                    if (cursor.moveToFirst()) {
                        String localHash = cursor.getString(cursor.getColumnIndexOrThrow("res1text"));
                        cursor.close();
                        // point pictures of this report at the server's hash
                        ContentValues values = new ContentValues();
                        values.put("res2text", hash);
                        // Pictures carry their report's hash in res2text, as uploadPicture writes
                        // it. For example, a picture stored with the local report hash moves to
                        // the hash the server returned.
                        resolver.update(ACContentProvider.PICTURES_URI, values, "res2text = ?", new String[]{localHash});
                    }
                }
                if (!url.contains("/deleteroutereport/")) {
                    ContentValues values = new ContentValues();
                    values.put("dirty", Integer.valueOf(1));
                    values.put("res1text", hash);
                    resolver.update(Uri.parse(tableUri), values, "_id = " + Long.toString(id.longValue()), null);
                } else {
                    // Deletes match the report by the server's hash and always act on the reports
                    // table, whatever tableUri was passed.
                    resolver.delete(reportsUri, "res1text = ?", new String[]{hash});
                }
            }
        }
    }

    public void syncSkus(String url, String body) {
        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {
            try {
                // This endpoint answers with a top-level array, not an object with a "code" field.
                JSONArray skus = new JSONArray(response);
                ContentResolver resolver = context.getContentResolver();
                // The table is cleared before the inserts. A JSONException partway through leaves
                // only the rows inserted so far.
                resolver.delete(ACContentProvider.SKUS_URI, null, null);
                for (int i = 0; i < skus.length(); i++) {
                    JSONObject skuJson = skus.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("sku", skuJson.getString("sku"));
                    resolver.insert(ACContentProvider.SKUS_URI, values);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    void downloadClimbers(String url, String body, String tableUri) {
        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
            if (Integer.parseInt(getStringOrEmpty(json, "code")) == 1) {
                JSONObject climbers = new JSONObject();
                try {
                    climbers = json.getJSONObject("climbers");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Iterator<String> keys = climbers.keys();
                while (keys.hasNext()) {
                    String climberKey = keys.next();
                    JSONArray climberData = new JSONArray();
                    try {
                        climberData = climbers.getJSONArray(climberKey);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONArray data = climberData;
                    // Each climber key is imported on its own thread. The threads are not joined,
                    // so the broadcast below can go out before the imports finish.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ApiService.this.importClimbers(data, null, Uri.parse(tableUri), false, false, 0);
                        }
                    }).start();
                }
                SharedPreferences sharedPreferences = com.facebook.s_2.f()
                        .getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
                Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
                // The extra carries the "tobedownloaded" count as stored at broadcast time, or 0
                // when it was never stored.
                intent.putExtra("com.postas.android.melnetia.EXTRA", sharedPreferences.getInt("tobedownloaded", 0));
                context.sendBroadcast(intent);
                return;
            }
        }
    }

    void registerClient(String url, String body, String tableUri) {
        String response = postJsonWithRetry(url, body);
        if (response.isEmpty()) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        int code = -1;
        String login;
        try {
            code = Integer.parseInt(getStringOrEmpty(json, "code"));
            login = json.getString("login");
        } catch (JSONException e) {
            e.printStackTrace();
            login = "";
        }
        Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_REGISTER_CLIENT");
        // The login is passed only for a positive code. A code that could not be parsed stays -1
        // and sends an empty string.
        intent.putExtra("com.postas.android.melnetia.DATA", code <= 0 ? "" : login);
        int index = 0;
        // Each name in registrationFields is copied from the response into an extra of the same
        // name. A field missing from the response is sent as an empty string, so receivers always
        // find every key.
        while (true) {
            String[] fields = RouteUtils.registrationFields;
            if (index >= fields.length) {
                break;
            }
            try {
                String field = fields[index];
                intent.putExtra(field, json.getString(field));
            } catch (JSONException e) {
                intent.putExtra(RouteUtils.registrationFields[index], "");
            }
            index++;
        }
        context.sendBroadcast(intent);
    }

    void downloadPicture(String url, String body, String tableUri) {
        String hash = "";
        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
            if (Integer.parseInt(getStringOrEmpty(json, "code")) == 1) {
                String fullUrl = "";
                try {
                    fullUrl = json.getString("fullurl");
                    hash = json.getString("hash");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (fullUrl != null && !fullUrl.isEmpty()) {
                    ContentResolver resolver = context.getContentResolver();
                    ContentValues values = new ContentValues();
                    String selection = "res1text = ?";
                    URL pictureUrl;
                    try {
                        pictureUrl = new URL(fullUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        pictureUrl = null;
                    }
                    // The file is named after the server hash, for example "abc" gives "abc.jpg".
                    String localUri = MediaDownloader.downloadImage(context, pictureUrl, hash + ".jpg", "", 80, 1.0);
                    values.put("globaluri", localUri);
                    // The picture row is found by its server hash in res1text and gets the local
                    // location in globaluri.
                    resolver.update(ACContentProvider.PICTURES_URI, values, selection, new String[]{hash});
                    Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
                    intent.putExtra("com.postas.android.melnetia.EXTRA", localUri);
                    context.sendBroadcast(intent);
                }
            }
        }
    }

    void downloadVideo(String url, String body, String tableUri) {
        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
            if (Integer.parseInt(getStringOrEmpty(json, "code")) == 1) {
                String videoUrl = "";
                String hash;
                try {
                    videoUrl = json.getString("videourl");
                    hash = json.getString("hash");
                } catch (JSONException e) {
                    e.printStackTrace();
                    hash = "";
                }
                if (videoUrl != null && !videoUrl.isEmpty()) {
                    ContentResolver resolver = context.getContentResolver();
                    ContentValues values = new ContentValues();
                    String selection = "res1text = ?";
                    URL remoteUrl;
                    try {
                        remoteUrl = new URL(videoUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        remoteUrl = null;
                    }
                    // The file is named after the hash with ".mp4" added. The video row is matched
                    // by res1text, and its local location is stored in localuri.
                    String localUri = MediaDownloader.downloadFile(context, remoteUrl, hash + ".mp4", "");
                    values.put("localuri", localUri);
                    resolver.update(ACContentProvider.VIDEOS_URI, values, selection, new String[]{hash});
                    Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
                    intent.putExtra("com.postas.android.melnetia.EXTRA", localUri);
                    context.sendBroadcast(intent);
                }
            }
        }
    }

    void broadcastError(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("error", true);
        context.sendBroadcast(intent);
    }

    void finishDownload() {
        Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD_COMPLETE");
        // This goes through BroadcastHelper rather than context.sendBroadcast, so only receivers
        // registered with BroadcastHelper get it. downloadStatus changes after the send.
        BroadcastHelper.getInstance(context).sendBroadcast(intent);
        downloadStatus = "finished";
    }

    /**
     * A one-shot receiver that runs markCached with the four values set on it.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        String prefix;
        String hash;
        String body;
        String endpoint;

        @Override
        public void onReceive(Context context, Intent intent) {
            // unregister ourselves
            BroadcastHelper.getInstance(context).unregisterReceiver(ApiService.this.receiver);
            // markCached runs on its own thread, so onReceive returns without waiting for it. The
            // unregister above removes whatever ApiService.this.receiver points to, so that field
            // must hold this instance when the broadcast arrives.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ApiService.this.markCached(prefix, hash, body, endpoint);
                }
            }).start();
        }
    }
}
