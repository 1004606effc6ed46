package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service which provides API related functionality.
 */
public class ApiService {

    Context context;

    private void markCached(String uri, String regionHash, String spotHash, String sectorHash) {

        ContentResolver contentResolver = context.getContentResolver();
        ContentValues cachedValues = new ContentValues();
        cachedValues.put("cached", 1);

        String selection;
        if (Uri.parse(uri).equals(ACContentProvider.REGIONS_URI)) {
            // A cached region also marks all of its spots and sectors:
            selection = "hash = '" + regionHash + "'";
            String childSelection = "regionhash = '" + regionHash + "'";
            contentResolver.update(ACContentProvider.SPOTS_URI, cachedValues, childSelection, null);
            contentResolver.update(ACContentProvider.SECTORS_URI, cachedValues, childSelection, null);
            recordCacheUpdate(childSelection, regionHash);
        } else {
            selection = "hash = '";
        }

        if (Uri.parse(uri).equals(ACContentProvider.SPOTS_URI)) {
            // A cached spot also marks all of its sectors:
            selection = selection + spotHash + "'";
            String childSelection = "regionhash = '" + regionHash + "' AND spothash = '" + spotHash + "'";
            contentResolver.update(ACContentProvider.SECTORS_URI, cachedValues, childSelection, null);
            recordCacheUpdate(childSelection, regionHash);
        }

        if (Uri.parse(uri).equals(ACContentProvider.SECTORS_URI)) {
            selection = selection + sectorHash + "'";
            recordCacheUpdate(selection, regionHash);
        }

        contentResolver.update(Uri.parse(uri), cachedValues, selection, null);

        if (Uri.parse(uri).equals(ACContentProvider.SECTORS_URI)) {
            // Mark the spot as cached once all of its sectors are cached:
            Cursor cursor = contentResolver.query(ACContentProvider.SECTORS_URI, null,
                    "regionhash = ? AND spothash = ?", new String[]{regionHash, spotHash}, null);
            int cachedCount = 0;
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndexOrThrow("cached")) != 0) {
                    cachedCount++;
                }
            }
            if (cachedCount >= cursor.getCount()) {
                String spotSelection = "hash = ? AND regionhash = ?";
                contentResolver.update(ACContentProvider.SPOTS_URI, cachedValues, spotSelection,
                        new String[]{spotHash, regionHash});
            }
            cursor.close();
        }

        if (Uri.parse(uri).equals(ACContentProvider.SECTORS_URI) || Uri.parse(uri).equals(ACContentProvider.SPOTS_URI)) {
            // Mark the region as cached once all of its spots are cached:
            String spotsSelection = "regionhash = ?";
            Cursor cursor = contentResolver.query(ACContentProvider.SPOTS_URI, null, spotsSelection,
                    new String[]{regionHash}, null);
            int cachedCount = 0;
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndexOrThrow("cached")) != 0) {
                    cachedCount++;
                }
            }
            if (cachedCount >= cursor.getCount()) {
                String regionSelection = "hash = ?";
                contentResolver.update(ACContentProvider.REGIONS_URI, cachedValues, regionSelection,
                        new String[]{regionHash});
            }
            cursor.close();
        }
    }

    ContentValues[] prepareRouteValues(ContentValues[] values, Uri uri) {
        ContentValues[] searchSuggestions = new ContentValues[values.length];
        int i = 0;
        for (ContentValues routeValues : values) {
            if (uri.equals(ACContentProvider.ROUTES_URI)) {
                saveUpdateTime("routeupdate", routeValues.getAsLong("dirty"));
                searchSuggestions[i] = toSearchSuggestion(routeValues);
                i++;
            }
        }
        return searchSuggestions;
    }

    void handleCodeResponse(String url, String body, String uri) {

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

        int code = Integer.parseInt(getStringOrEmpty(json, "code"));
        String regionHash;
        String spotHash;
        if (code == 1) {
            String sku = getStringOrEmpty(json, "data");
            regionHash = getStringOrEmpty(json, "hash");
            spotHash = getStringOrEmpty(json, "spothash");
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put("sku", sku);
            contentValues.put("regionhash", regionHash);
            contentValues.put("spothash", spotHash);
            contentResolver.insert(Uri.parse(uri), contentValues);
        } else {
            regionHash = "";
            spotHash = "";
        }

        Intent intent = new Intent("com.sampledev.android.melnetia.CODE_RESPONSE");
        intent.putExtra("com.sampledev.android.melnetia.CODE", code);
        intent.putExtra("com.sampledev.android.melnetia.HASH", regionHash);
        intent.putExtra("com.sampledev.android.melnetia.EXTRA", spotHash);
        context.sendBroadcast(intent);
    }

    void handleDeleteResponse(String url, String body) {

        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {

            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }

            if (json != null && Integer.parseInt(getStringOrEmpty(json, "code")) <= 1) {
                String timestamp;
                try {
                    timestamp = json.getString("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                    timestamp = "";
                }
                saveUpdateTime("deleteupdate", Long.decode(timestamp));
            }
        }
    }

    void handleReportDeleteResponse(String url, String body) {

        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {

            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }

            if (json != null && Integer.parseInt(getStringOrEmpty(json, "code")) <= 1) {
                String timestamp;
                try {
                    timestamp = json.getString("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                    timestamp = "";
                }
                saveUpdateTime("reportdeleteupdate_", Long.decode(timestamp));
            }
        }
    }

    public void getMessages(long maxTimestamp, long confirmTimestamp) {

        SharedPreferences preferences = context.getSharedPreferences("com.sampledev.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        JSONObject request = new JSONObject();
        try {
            request.put("maxtimestamp", maxTimestamp);
            request.put("confirmtimestamp", confirmTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String response = postJsonWithRetry(ApiConfig.baseUrl + "/getmessages/",
                RequestBuilder.build(request, null, context, 0).toString());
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

                HashMap<String, Boolean> unknownGroups = new HashMap<>();
                HashMap<String, ChatGroup> groupsToSync = new HashMap<>();
                HashMap<Object, Climber> climbersToDownload = new HashMap<>();
                int unread = 0;

                for (int i = 0; i < messages.length(); i++) {
                    JSONObject messageJson = new JSONObject();
                    try {
                        messageJson = messages.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ChatMessage message = new ChatMessage(context, messageJson);
                    ChatGroup group = new ChatGroup(context, message.groupHash);
                    if (group.hash == null) {
                        // Group is not stored locally yet:
                        syncGroupMessages(message.groupHash, 0L);
                        unknownGroups.put(message.groupHash, Boolean.TRUE);
                    } else {
                        if (group.isOutdated()) {
                            group.refresh(context);
                        }
                        if (group.state == 0) {
                            groupsToSync.put(group.hash, group);
                        }
                    }

                    // Climbers without a stored name are downloaded afterwards:
                    Climber climber = new Climber(context, message.authorHash);
                    String climberName = climber.name;
                    if (climberName == null || climberName.isEmpty()) {
                        climbersToDownload.put(climber.id, climber);
                    }

                    if (message.save(context, true)) {
                        unread++;
                    }
                }

                for (Climber climber : climbersToDownload.values()) {
                    climber.download(context);
                }

                Long lastChatTimestamp = preferences.getLong("maxchattimestamp___", 0L);
                for (ChatGroup group : groupsToSync.values()) {
                    syncGroupMessages(group.hash, lastChatTimestamp);
                }

                for (String groupHash : unknownGroups.keySet()) {
                    syncGroup(groupHash, null);
                }

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("unreadmessages", preferences.getInt("unreadmessages", 0) + unread);
                editor.commit();

                Intent intent = new Intent("com.sampledev.android.melnetia.GET_MESSAGES");
                context.sendBroadcast(intent);
            }
        }
    }

    void syncImages(String data, Uri imagesUri, String regionsHash, boolean isChat, boolean downloadAll, int numberOfItemsToDownload) {

        // Get preferences:
        SharedPreferences preferences = context.getSharedPreferences("com.sampledev.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Parse the JSON:
        JSONArray jsonObjects = parseDataArray(data);
        JSONArray urlObjects = parseUrlArray(data);

        if (jsonObjects.length() != 0) {

            // Objects handed to the image download function:
            ArrayList<JSONArray> dataArrayJsons = new ArrayList<>();
            ArrayList<String> urlArrayJsons = new ArrayList<>();

            // Objects with an image which are not cached yet:
            ArrayList<JSONArray> notCachedJsons = new ArrayList<>();

            // Prepare variables for filtering the objects to download:
            String whereString = "(";
            ArrayList<String> hashes = new ArrayList<>();

            // Loop over the JSON response:
            for (int i = 0; i < jsonObjects.length(); i++) {
                JSONArray object = new JSONArray();
                try {
                    object = jsonObjects.getJSONArray(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    hashes.add(object.getString(2));
                    whereString += "?,";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            whereString = whereString.substring(0, whereString.length()-1) + ")";
            String[] hashArgs = hashes.toArray(new String[0]);

            // Get content resolver for later queries
            ContentResolver contentResolver = context.getContentResolver();

            if (!downloadAll) {

                // Get already cached objects:
                String[] projection = {"hash", "localuri"};
                String selection = "hash IN " + whereString + " AND localuri IS NOT NULL";
                String sortOrder = "dirty";

                Cursor cursor = contentResolver.query(ACContentProvider.IMAGES_URI, projection, selection, hashArgs, sortOrder);

                // List of downloaded files:
                ArrayList<String> downloadedHashes = new ArrayList<>();

                while(cursor.moveToNext()) {
                    // Add if the localuri is not empty
                    String urlstring = cursor.getString(cursor.getColumnIndexOrThrow("localuri"));
                    if (!urlstring.isEmpty()) {
                        downloadedHashes.add(cursor.getString(cursor.getColumnIndexOrThrow("hash")));
                    }
                }

                cursor.close();

                // Split the objects into not cached ones with an image and all the others:
                ListIterator<String> iter = hashes.listIterator();
                while (iter.hasNext()) {
                    try {
                        int index = iter.nextIndex();
                        String img = jsonObjects.getJSONArray(index).getString(15);

                        if (!downloadedHashes.contains(iter.next()) && img != null && !img.isEmpty()) {
                            notCachedJsons.add(jsonObjects.getJSONArray(index));
                            continue;
                        }
                        dataArrayJsons.add(jsonObjects.getJSONArray(index));
                        urlArrayJsons.add(urlObjects.getString(index));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    for (int i=0; i<jsonObjects.length(); i++) {
                        dataArrayJsons.add(jsonObjects.getJSONArray(i));
                        urlArrayJsons.add(urlObjects.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Delete entries to be replaced:
            String selection = "hash IN " + whereString;
            contentResolver.delete(ACContentProvider.IMAGES_URI, selection, hashArgs);

            // Try synchronizing the images:
            int counter;
            try {
                ContentValues[] urls = downloadImageValues(dataArrayJsons, urlArrayJsons,
                        numberOfItemsToDownload, isChat, preferences, editor);
                if (urls == null) {

                    Intent intent = new Intent("com.sampledev.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
                    intent.putExtra("com.sampledev.android.melnetia.DATA", "");
                    intent.putExtra("com.sampledev.android.melnetia.URI", "");
                    intent.putExtra("com.sampledev.android.melnetia.CODE", -1);
                    b1.a_2.b(context).d(intent);
                    Intent intent2 = new Intent("com.sampledev.android.melnetia.BROADCAST_DOWNLOAD");
                    intent2.putExtra("com.sampledev.android.melnetia.DATA", "");
                    intent2.putExtra("com.sampledev.android.melnetia.URI", "");
                    intent2.putExtra("com.sampledev.android.melnetia.CODE", -1);
                    b1.a_2.b(context).d(intent2);
                    return;
                }
                counter = contentResolver.bulkInsert(ACContentProvider.IMAGES_URI, urls);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                counter = 0;
            }

            // Prepare a storage for new, not-cached objects:
            ContentValues[] values = new ContentValues[notCachedJsons.size()];

            // In order to update the "cached" status in the sectors, spots and regions:
            HashMap<String, String> sectorSpotMap = new HashMap<>();
            HashMap<String, String> spotRegionMap = new HashMap<>();
            HashSet<String> regionSet = new HashSet<>();

            for (int i = 0; i < notCachedJsons.size(); i++) {
                values[i] = buildValuesFromJson(notCachedJsons.get(i), imagesUri, numberOfItemsToDownload, isChat,
                        preferences, editor);
                sectorSpotMap.put(values[i].getAsString("sectorhash"),
                        values[i].getAsString("spothash"));
                spotRegionMap.put(values[i].getAsString("spothash"),
                        values[i].getAsString("regionhash"));
                regionSet.add(values[i].getAsString("regionhash"));
            }

            // Set "cached" to false:
            ContentValues cachedValues = new ContentValues();
            cachedValues.put("cached", 0);

            // Update sectors:
            for (String s : sectorSpotMap.keySet()) {
                contentResolver.update(ACContentProvider.SECTORS_URI, cachedValues,
                        "hash = ? AND spothash = ?",
                        new String[]{s, sectorSpotMap.get(s)});
            }

            // Update spots:
            for (String s : spotRegionMap.keySet()) {
                contentResolver.update(ACContentProvider.SPOTS_URI, cachedValues,
                        "hash = ? AND regionhash = ?",
                        new String[]{s, spotRegionMap.get(s)});
            }

            // Update regions:
            for (String s : regionSet) {
                contentResolver.update(ACContentProvider.REGIONS_URI, cachedValues,
                        "hash = ?",
                        new String[]{s});
            }

            // Insert into database:
            counter += contentResolver.bulkInsert(imagesUri, values);

            if (counter == jsonObjects.length()) {
                // Save last update time if there's equal number of items:
                for (int i = 0; i < values.length; i++) {
                    saveUpdateTime("imageupdate", values[i].getAsLong("dirty"));
                }
            }
        }
    }

    void syncRoutes(String data, Uri uri, String urlPostfix, int continent, Uri searchSuggestionsUri) {

        // Parse the JSON:
        JSONArray jsonObjects = parseDataArray(data);

        // Get preferences:
        Context context = this.context;
        SharedPreferences preferences = context.getSharedPreferences("com.sampledev.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Prepare array of objects for filtering:
        ContentValues[] values = new ContentValues[jsonObjects.length()];

        // Filter the JSON data:
        for (int i = 0; i < jsonObjects.length(); i++) {

            // Get the JSON object:
            JSONArray object = new JSONArray();
            try {
                object = jsonObjects.getJSONArray(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Insert the object into array of filtered values:
            values[i] = buildValuesForUri(object, uri);

            // Track the download progress of the region:
            String region = values[i].getAsString("regionhash");
            if (continent >= 0) {
                updateDownloadProgress(preferences, editor, uri.toString(), region, "r");
            }

        }

        // Insert using bulk insert:
        int counter = 0;
        if (jsonObjects.length() > 0) {
            ContentResolver contentResolver = context.getContentResolver();
            counter = contentResolver.bulkInsert(uri, values);
            if (counter == jsonObjects.length()) {
                ContentValues[] searchSuggestions = prepareRouteValues(values, uri);
                contentResolver.bulkInsert(ACContentProvider.SEARCH_SUGGESTIONS_URI, searchSuggestions);
            }

        }

        // Send back a broadcast for image route requests:
        if (urlPostfix.equals(ApiConfig.baseUrl + "/getimageroutes/")) {
            Intent intent = new Intent("com.sampledev.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
            intent.putExtra("com.sampledev.android.melnetia.DATA", "");
            intent.putExtra("com.sampledev.android.melnetia.URI", uri);
            intent.putExtra("com.sampledev.android.melnetia.CODE", counter);
            b1.a_2.b(context).d(intent);
        }

    }

    void handleGroupsResponse(String url, String body, String uri) {

        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {

            JSONObject json = null;

            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int code = Integer.parseInt(getStringOrEmpty(json, "code"));
            if (code == 1) {

                JSONArray groups = new JSONArray();
                JSONArray obsollete = new JSONArray();

                try {
                    // Get objects:
                    groups = json.getJSONArray("groups");
                    obsollete = json.getJSONArray("obsolette");

                    int allMembers = json.getInt("allmembers");
                    if (allMembers > 0) {
                        SharedPreferences preferences = context.getSharedPreferences("com.sampledev.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("allfollowinggroupmembers", allMembers);
                        editor.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Insert the groups into the database:
                ContentResolver contentResolver = context.getContentResolver();
                for (int i = 0; i < groups.length(); i++) {

                    try {
                        JSONObject group = groups.getJSONObject(i);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("climbernick", group.getString("name"));
                        String hash = group.getString("hash");
                        contentValues.put("climberid", hash);
                        contentValues.put("sectorhash", group.getString("creator"));
                        if (group.has("description") && !group.isNull("description")) {
                            contentValues.put("res1text", group.getString("description"));
                        }
                        contentValues.put("dirty", group.getLong("update"));
                        contentValues.put("res2text", group.getString("color"));
                        contentValues.put("res1int", group.getInt("members"));
                        contentValues.put("res2int", group.getInt("posts"));
                        contentValues.put("res1real", group.getInt("action_start") > 0 ? 1.0 : 0.0);
                        contentValues.put("res2real", group.getInt("action_end") > 0 ? 1.0 : 0.0);

                        // If server returned that avatar changed - clear the avatars:
                        if (group.getInt("avatarchanged") == 1) {
                            contentValues.put("routehash", "");
                            contentValues.put("climbername", "");
                        }

                        // Update if the group exists or insert:
                        Cursor cursor = contentResolver.query(Uri.parse(uri), null,
                                "climberid = ?", new String[]{hash}, null);
                        if (cursor.getCount() > 0) {
                            cursor.close();
                            contentResolver.update(Uri.parse(uri), contentValues, "climberid = ?", new String[]{hash});
                        } else {
                            cursor.close();
                            contentResolver.insert(Uri.parse(uri), contentValues);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Delete the obsollete groups:
                for (int i = 0; i < obsollete.length(); i++) {
                    try {
                        String hash = obsollete.getString(i);
                        contentResolver.delete(ACContentProvider.REDPOINTS_URI, "climberid = ?", new String[]{hash});
                        contentResolver.delete(ACContentProvider.RELATIONS_URI, "climberid = ?", new String[]{hash});
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    void placeholder() {

    }

    void handleOwnersResponse(String url, String body, String uri) {

        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {

            JSONObject json = null;

            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int code = Integer.parseInt(getStringOrEmpty(json, "code"));
            if (code == 1) {

                JSONArray owners = new JSONArray();

                try {
                    owners = json.getJSONArray("owners");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ContentResolver contentResolver = context.getContentResolver();

                for (int i = 0; i < owners.length(); i++) {
                    try {
                        JSONObject object = owners.getJSONObject(i);
                        String hash = object.getString("hash");
                        String email = object.getString("owner_email");
                        String name = object.getString("owner_name");
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("hash", hash);
                        contentValues.put("res10text", email);
                        contentValues.put("res9text", name);
                        String selection = "hash = ?";
                        contentResolver.update(ACContentProvider.REGIONS_URI, contentValues, selection, new String[]{hash});
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

}
