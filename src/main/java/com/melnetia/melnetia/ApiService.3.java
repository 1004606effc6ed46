package com.melnetia.melnetia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import androidx.core.app.NotificationCompat;
import com.facebook.FacebookSdk;
import app.net.FieldTables;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiService {

    SyncReceiver receiver;
    boolean finished = false;
    HashMap requestMap = new HashMap<>();
    Context context;

    /**
     * Maps one positional result row onto the columns for contentUri, then updates or inserts it.
     * Returns the row's regionhash, or climberid for climbers. Returns "" when there is no
     * actual_update or nothing was written, and null when an image download fails.
     */
    private String applyUpdate(JSONArray resultArray, URL regionImgUrl, Uri contentUri, boolean emptyDownload, boolean deleteRequest, int code){
        String entityHash = "";

        ContentResolver resolver = context.getContentResolver();

        ContentValues update = new ContentValues();

        String[] arr = new String[0];
        int[] types = new int[0];
        // Element i of resultArray belongs to column arr[i] with type code types[i]. If contentUri
        // matches none of these, both arrays stay empty, no values are put and the method returns
        // "" below.
        if (contentUri.equals(ACContentProvider.REGIONS_URI))
        {
            arr = Arrays.copyOf(FieldTables.REGION_COLUMNS, FieldTables.REGION_COLUMNS.length);
            types = Arrays.copyOf(FieldTables.REGION_TYPES, FieldTables.REGION_TYPES.length);
        }
        if (contentUri.equals(ACContentProvider.SPOTS_URI))
        {
            arr = Arrays.copyOf(FieldTables.SPOT_COLUMNS, FieldTables.SPOT_COLUMNS.length);
            types = Arrays.copyOf(FieldTables.SPOT_TYPES, FieldTables.SPOT_TYPES.length);
        }
        if (contentUri.equals(ACContentProvider.SECTORS_URI))
        {
            arr = Arrays.copyOf(FieldTables.SECTOR_COLUMNS, FieldTables.SECTOR_COLUMNS.length);
            types = Arrays.copyOf(FieldTables.SECTOR_TYPES, FieldTables.SECTOR_TYPES.length);
        }
        if (contentUri.equals(ACContentProvider.SIGNS_URI))
        {
            arr = Arrays.copyOf(FieldTables.SIGN_COLUMNS, FieldTables.SIGN_COLUMNS.length);
            types = Arrays.copyOf(FieldTables.SIGN_TYPES, FieldTables.SIGN_TYPES.length);
        }
        if (contentUri.equals(ACContentProvider.IMAGES_URI))
        {
            arr = Arrays.copyOf(FieldTables.IMAGE_COLUMNS, FieldTables.IMAGE_COLUMNS.length);
            types = Arrays.copyOf(FieldTables.IMAGE_TYPES, FieldTables.IMAGE_TYPES.length);
        }
        if (contentUri.equals(ACContentProvider.ROUTES_URI))
        {
            arr = Arrays.copyOf(FieldTables.ROUTE_COLUMNS, FieldTables.ROUTE_COLUMNS.length);
            types = Arrays.copyOf(FieldTables.ROUTE_TYPES, FieldTables.ROUTE_TYPES.length);
        }
        if (contentUri.equals(ACContentProvider.PITCHES_URI))
        {
            arr = Arrays.copyOf(FieldTables.PITCH_COLUMNS, FieldTables.PITCH_COLUMNS.length);
            types = Arrays.copyOf(FieldTables.PITCH_TYPES, FieldTables.PITCH_TYPES.length);
        }
        if (contentUri.equals(ACContentProvider.TRACKS_URI))
        {
            arr = Arrays.copyOf(FieldTables.TRACK_COLUMNS, FieldTables.TRACK_COLUMNS.length);
            types = Arrays.copyOf(FieldTables.TRACK_TYPES, FieldTables.TRACK_TYPES.length);
        }
        if (contentUri.equals(ACContentProvider.CLIMBERS_URI))
        {
            arr = Arrays.copyOf(FieldTables.CLIMBER_COLUMNS, FieldTables.CLIMBER_COLUMNS.length);
            types = Arrays.copyOf(FieldTables.CLIMBER_TYPES, FieldTables.CLIMBER_TYPES.length);
        }

        for (int ii=0; ii < resultArray.length(); ii++) {
            // Elements past the end of the type table are ignored.
            if (ii < types.length) {
                try {
                    switch (types[ii]) {
                        case 0:
                            update.put(arr[ii], resultArray.getLong(ii));
                            break;
                        case 1:
                            // Spline columns arrive as hex text and are stored as bytes.
                            if ((!arr[ii].equals("spline")) && (!arr[ii].equals("trackspline"))) {
                                // The literal text "null" is not put, so an update leaves that
                                // column as it was.
                                if ((resultArray.getString(ii) == null) || (!resultArray.getString(ii).equals("null"))) {
                                    update.put(arr[ii], resultArray.getString(ii));
                                }
                            } else {
                                String sp = resultArray.getString(ii);
                                update.put(arr[ii], SplineCodec.hexToBytes(sp));
                            }
                            break;
                        case 2:
                            update.put(arr[ii], resultArray.getDouble(ii));
                            break;
                        default:
                            if ((resultArray.getString(ii) == null) || (!resultArray.getString(ii).equals("null"))) {
                                update.put(arr[ii], resultArray.getString(ii));
                            }
                    }
                } catch (JSONException e) {
                    // A bad element is logged and skipped; the remaining columns are still
                    // processed.
                    e.printStackTrace();
                }
            }
        }

        long updatems = 0;

        try {
            // A missing actual_update unboxes null and throws here. The row is then dropped and ""
            // is returned.
            updatems = update.getAsInteger("actual_update");
        } catch (NullPointerException e) {
            e.printStackTrace();
            return entityHash;
        }

        // The row's dirty marker carries the server update time.
        update.put("dirty", updatems);

        // The "update" column is kept only for climbers.
        if (!contentUri.equals(ACContentProvider.CLIMBERS_URI)) update.remove("update");

        update.remove("actual_update");

        if (contentUri.equals(ACContentProvider.ROUTES_URI))
        {
            // The server's "order" is stored as routeorder; if it is absent, null is stored.
            update.put("routeorder", update.getAsInteger("order"));
            update.remove("order");
        }

        String where = buildWhereClause(contentUri, update);
        String[] whereArgs = buildWhereArgs(contentUri, update);


        Cursor cursor;
        if (contentUri.equals(ACContentProvider.IMAGES_URI))
        {
            cursor =  resolver.query(contentUri, null, where, whereArgs, null);

            String localuri = "";
            // With no stored row or no local file, emptyDownload is forced off. This affects only
            // the decision below.
            if (!cursor.moveToFirst()
                    || (localuri = cursor.getString(cursor.getColumnIndexOrThrow("localuri"))) == null
                    || localuri.isEmpty()) {
                emptyDownload = false;
            }
            File destFile;
            String sectorHash = update.getAsString("sectorhash");
            // Sector images are only fetched when already downloaded or explicitly requested
            if ((sectorHash == null || sectorHash.isEmpty()) || emptyDownload || deleteRequest) {
                destFile  = ImageFiles.downloadAndSaveImage(FacebookSdk.getApplicationContext(),
                        regionImgUrl,
                        update.getAsString("hash"),
                        update.getAsString("regionhash"),
                        update.getAsString("spothash"),
                        update.getAsString("sectorhash"));
                if (destFile != null) {
                    update.put("localuri", Uri.fromFile(destFile).toString());
                }
                else
                {
                    Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
                    intent.putExtra("com.postas.android.melnetia.EXTRA", -1);
                    context.sendBroadcast(intent);

                    // Returns null rather than "" so the caller can tell a failed download from a
                    // skipped row. The -1 broadcast reports the failure.
                    return null;
                }
            }
            else
            {
                update.put("localuri", "");
                clearCachedFlags(update);
            }
            // Stores the caller's code with the image row.
            update.put("res1int", code);
            cursor.close();
        }

        if (contentUri.equals(ACContentProvider.CLIMBERS_URI))
        {
            String climberavatarpath = update.getAsString("climberavatarpath");
            String climberid = update.getAsString("climberid");

            URL imgURL = null;
            String hash="";

            if (!climberavatarpath.isEmpty()) {
                try {
                    // The avatar file is named from a hash of climberid plus ".jpg".
                    hash = new HashUtil().hash(climberid).toString() +".jpg";
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }

                try {
                    imgURL = new URL(climberavatarpath);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                String fullPath = ImageFiles.downloadScaledImage(FacebookSdk.getApplicationContext(),
                        imgURL,
                        hash,
                        "",
                        80, 1.0);
                update.put("climberavatarpath", fullPath);
            }
        }

        //region info report
        if (contentUri.equals(ACContentProvider.REGIONS_URI)) {

            Cursor cursor1 = resolver.query(ACContentProvider.REGIONS_URI, null, "hash = ?", new String[]{String.valueOf(update.get("hash"))}, null);
            int res1Real = 0;
            int regionCached = 0;
            int res9int = 0;
            if (cursor1.moveToFirst()) {
                res1Real= (int)cursor1.getDouble(cursor1.getColumnIndexOrThrow("res1real"));
                regionCached = cursor1.getInt(cursor1.getColumnIndexOrThrow("cached"));
                res9int= cursor1.getInt(cursor1.getColumnIndexOrThrow("res9int"));
            }
            // This must run before the update below, because it compares the stored
            // res9int/res1real with the incoming res9int. Example: stored res1real 3 and incoming
            // res9int 5 posts the notification.
            if ((res1Real>0 && res1Real< update.getAsInteger("res9int")) || (regionCached>0 && res9int< update.getAsInteger("res9int")))
            {
                Intent intent = new Intent(context, InfoRegion.class);
                intent.putExtra("hash", update.getAsString("hash"));
                intent.putExtra("name", update.getAsString("name"));
                intent.putExtra("intname", update.getAsString("intname"));
                intent.putExtra("countryid", update.getAsInteger("country"));
                intent.putExtra("cachemap", true);
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentText(context.getResources().getString(R.string.new_map_cache_description)+ " " +update.getAsString("name"));
                builder.setContentTitle(context.getResources().getString(R.string.new_map_cache));
                builder.setContentIntent(pIntent);
                builder.setAutoCancel(true);
                builder.setSmallIcon(R.mipmap.smalllogofornotifications);
                Notification notification = builder.build();
                // The fixed id means each new notification replaces the previous one.
                notificationManager.notify(34567890, notification);
            }
            cursor1.close();
        }

        Uri inserteduri = null;
        // Update is tried first and insert runs only when no row matched. A row is therefore never
        // written twice, but it is only found again if the where clause matches it.
        int updates = resolver.update(contentUri, update, where, whereArgs);
        if (updates == 0) {
            inserteduri = resolver.insert(contentUri, update);
            // Only newly inserted sectors get their cached flags cleared.
            if (inserteduri != null && contentUri.equals(ACContentProvider.SECTORS_URI)) {
                clearCachedFlags(update);
            }
        }

        // Nothing was written, so no update time is recorded.
        if ((inserteduri == null) && (updates==0))
        {
            return entityHash;
        }
        else
        {
            if (contentUri.equals(ACContentProvider.REGIONS_URI)) {
                // Update times are recorded only after a successful write, so a row that failed to
                // store is not counted as synced.
                saveUpdateTime("regionupdate", updatems);

                upsertRegion(update);
            }
            if (contentUri.equals(ACContentProvider.SPOTS_URI)) {
                saveUpdateTime("spotupdate", updatems);
                upsertSpot(update);
            }
            if (contentUri.equals(ACContentProvider.SECTORS_URI)) {
                saveUpdateTime("sectorupdate", updatems);

                upsertSector(update);
            }

            if (contentUri.equals(ACContentProvider.SIGNS_URI)) {
                saveUpdateTime("signupdate", updatems);
                upsertSign(update);
            }

            if (contentUri.equals(ACContentProvider.IMAGES_URI)) {
                saveUpdateTime("imageupdate", updatems);
            }

            if (contentUri.equals(ACContentProvider.ROUTES_URI)) {
                saveUpdateTime("routeupdate", updatems);
                upsertRow(update);
            }

            if (contentUri.equals(ACContentProvider.PITCHES_URI)) {
                saveUpdateTime("pitchupdate", updatems);
            }


            if (contentUri.equals(ACContentProvider.TRACKS_URI)) {
                // This entity uses the key "ntrackupdate".
                saveUpdateTime("ntrackupdate", updatems);
            }

            if (contentUri.equals(ACContentProvider.CLIMBERS_URI)) {
                saveUpdateTime("climbersupdate", updatems);
            }
        }

        if (contentUri.equals(ACContentProvider.CLIMBERS_URI)) return update.getAsString("climberid");

        return update.getAsString("regionhash");
    }

    /**
     * Each call starts a new thread. The image uri's text is passed as the body.
     */
    public static void uploadAccountAsync(Context context, String hash,
                                          String url, Uri imguri,
                                          String publickey) {
        new Thread(() -> {
            Log.d("ALLCF_SyNC_UPLOAD_ACCOUNT", url);

            ApiService api = new ApiService(context);

            String fullUrl = ApiConfig.baseUrl + url;

            // The uri text is what is sent as the body.
            String json = imguri.toString();

            api.handleClimberUpdate(fullUrl, hash, json, publickey);
        }).start();
    }

    private void deleteLocalImage(JSONObject result){
        ContentResolver resolver = context.getContentResolver();

        String imghash = "";
        try {
            imghash = result.getString("hash");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String where = "hash = ?";
        String localuri = "";

        Cursor cursor = resolver.query(ACContentProvider.IMAGES_URI, null, where, new String[]{imghash}, null);
        if (cursor.moveToFirst()) {
            localuri = cursor.getString(cursor.getColumnIndexOrThrow("localuri"));
        }
        cursor.close();

        String filename = "";
        if ((localuri != null) && (!localuri.isEmpty())){
            // For a file uri, getPath gives the filesystem path to delete.
            filename = Uri.parse(localuri).getPath();
        }
        if (filename!="") {
            File file = new File(filename);
            file.delete();
        }
    }

    public static void uploadGroupAsync(Context context,
                                        String deviceid,
                                        String url,
                                        Uri groupsjson,
                                        String publickey) {
        new Thread(() -> {
            Log.d("ALLCF_SYNC_UPLOAD_GROUP", url);

            ApiService api = new ApiService(context);

            String fullUrl = ApiConfig.baseUrl + url;

            String json = groupsjson.toString();

            api.handleClimberSync(fullUrl, deviceid, json, publickey);
        }).start();
    }

    private void sendRequest(JSONObject payload, String url, Uri contentUri, boolean sendhashes) {
        String erroruri = contentUri.toString();
        String fullUrl = ApiConfig.baseUrl + url;
        processDownload(fullUrl, payload.toString(), erroruri, true, false, 0, sendhashes, null);
    }

    /**
     * Returns "" for an unlisted uri, matching the null args from buildWhereArgs.
     */
    private String buildWhereClause(Uri contentUri, ContentValues update) {
        String where = "";
        if (contentUri.equals(ACContentProvider.CLIMBERS_URI)) {
            where = "climberid = ?";
            return where;
        } else {
            where = "hash=?";
            if (contentUri.equals(ACContentProvider.IMAGES_URI) ||
                    contentUri.equals(ACContentProvider.REGIONS_URI) ||
                    contentUri.equals(ACContentProvider.ROUTES_URI)) {
                return where;
            } else if (contentUri.equals(ACContentProvider.PITCHES_URI)) {
                return where + " AND routehash = ?";
            } else if (contentUri.equals(ACContentProvider.SPOTS_URI) ||
                    contentUri.equals(ACContentProvider.TRACKS_URI) ||
                    contentUri.equals(ACContentProvider.SECTORS_URI) ||
                    contentUri.equals(ACContentProvider.SIGNS_URI)) {
                // AND binds tighter than OR, so this matches rows with the same hash and name, or
                // the same hash and regionhash. The argument order in buildWhereArgs must follow
                // these four placeholders.
                return where + " AND name = ? OR " + where + " AND regionhash = ?";
            }
        }
        return "";
    }

    private String[] buildWhereArgs(Uri contentUri, ContentValues update) {
        if (contentUri.equals(ACContentProvider.CLIMBERS_URI)) {
            return new String[]{String.valueOf(update.getAsString("climberid"))};
        }
        // String.valueOf turns a missing value into the text "null", so bind arguments are never
        // null.
        String hash = String.valueOf(update.getAsString("hash"));
        if (contentUri.equals(ACContentProvider.IMAGES_URI) ||
                contentUri.equals(ACContentProvider.REGIONS_URI) ||
                contentUri.equals(ACContentProvider.ROUTES_URI)) {
            return new String[]{hash};
        } else if (contentUri.equals(ACContentProvider.PITCHES_URI)) {
            return new String[]{hash, String.valueOf(update.getAsString("routehash"))};
        } else if (contentUri.equals(ACContentProvider.SPOTS_URI) ||
                contentUri.equals(ACContentProvider.TRACKS_URI) ||
                contentUri.equals(ACContentProvider.SECTORS_URI) ||
                contentUri.equals(ACContentProvider.SIGNS_URI)) {
            String tempname = update.getAsString("name");
            // A missing name binds as "" rather than "null".
            if (tempname == null) tempname = "";
            return new String[]{hash, tempname, hash, String.valueOf(update.getAsString("regionhash"))};
        }
        return null;
    }

    /**
     * Adds the hashes the device already holds to payload. Scope is the region, or spot plus
     * region for the spots uri. Sectors with cached = 0 go in as [hash, spothash, regionhash]
     * triples; images need a non-empty localuri; routes and pitches need no extra filter.
     */
    private JSONObject addPendingHashes(JSONObject payload, String contentUri, String regionHash, String spotHash) {
        JSONArray sectors = new JSONArray();
        JSONArray photos = new JSONArray();
        JSONArray climbs = new JSONArray();
        JSONArray treks = new JSONArray();

        ContentResolver resolver = context.getContentResolver();

        String where;
        String[] projections;
        String select;
        String selection;

        projections = new String[]{"hash", "spothash", "regionhash"};
        select  = "regionhash = ?";
        String[] selectArgs = new String[]{String.valueOf(regionHash)};
        if (Uri.parse(contentUri).equals(ACContentProvider.SPOTS_URI)) {
            select  = "spothash = ? AND regionhash = ?";
            selectArgs = new String[]{String.valueOf(spotHash), String.valueOf(regionHash)};
        }
        selection = select + " AND cached = 0";

        Cursor cursor = resolver.query(ACContentProvider.SECTORS_URI, projections, selection, selectArgs, null);
        while (cursor.moveToNext()) {
            JSONArray sector = new JSONArray();

            String hash = cursor.getString(cursor.getColumnIndexOrThrow("hash"));
            String spot = cursor.getString(cursor.getColumnIndexOrThrow("spothash"));
            String region = cursor.getString(cursor.getColumnIndexOrThrow("regionhash"));

            sector.put(hash);
            sector.put(spot);
            sector.put(region);

            sectors.put(sector);
        }
        cursor.close();

        // The image, route and pitch queries read only the hash column.
        projections = new String[] { "hash" };
        where = "localuri IS NOT NULL AND localuri != ''";
        selection = select + " AND " + where;

        cursor = resolver.query(ACContentProvider.IMAGES_URI, projections, selection, selectArgs, null);
        while (cursor.moveToNext()) {
            String hash = cursor.getString(cursor.getColumnIndexOrThrow("hash"));
            photos.put(hash);
        }
        cursor.close();

        cursor = resolver.query(ACContentProvider.ROUTES_URI, projections, select, selectArgs, null);
        while (cursor.moveToNext()) {
            String hash = cursor.getString(cursor.getColumnIndexOrThrow("hash"));
            climbs.put(hash);
        }
        cursor.close();

        cursor = resolver.query(ACContentProvider.PITCHES_URI, projections, select, selectArgs, null);
        while (cursor.moveToNext()) {
            String hash = cursor.getString(cursor.getColumnIndexOrThrow("hash"));
            treks.put(hash);
        }
        cursor.close();

        try {
            payload.put("sectors", sectors);
            payload.put("images", photos);
            payload.put("routes", climbs);
            payload.put("pitches", treks);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Keeps the larger of the stored and new time, so results applied out of order never move it
     * backwards. commit writes synchronously.
     */
    private void saveUpdateTime(String updatekey, long updatems) {
        SharedPreferences sharedPref  = FacebookSdk.getApplicationContext().getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        long currentupdate = sharedPref.getLong(updatekey, 0);
        long newupdate = Math.max(updatems, currentupdate);
        editor.putLong(updatekey, newupdate);
        editor.commit();
    }

    /**
     * Counts down only while notfirstupdate is below 1. When the queue reaches 0 or less, the flag
     * is set and FINISH_DOWNLOAD is broadcast once; later calls do nothing.
     */
    private void decrementDownloadQueue() {
        SharedPreferences sharedPref =  context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        int notfirst = sharedPref.getInt("notfirstupdate", 0);
        if (notfirst<1) {
            int currentQueue = sharedPref.getInt("downloadsqueue", 0);
            currentQueue--;
            editor.putInt("downloadsqueue", currentQueue);
            Log.wtf("ALLCCQ Current Queue sub: ", Integer.toString(currentQueue));
            if (currentQueue <= 0) {
                editor.putInt("notfirstupdate", 1);
                Intent downloadComplete = new Intent("com.postas.android.melnetia.FINISH_DOWNLOAD");
                context.sendBroadcast(downloadComplete);
                Log.wtf("ALLCCQ Current Queue FINISH: ", Integer.toString(currentQueue));
            }
            editor.commit();
        }
    }

    /**
     * selection is used without arguments, so it must be complete SQL. Sends [hash, spothash]
     * pairs, then broadcasts code 9999999 with currentUrl.
     */
    private void reportCachedSectors(String selection, String currentUrl) {
        Cursor cursorSec = context.getContentResolver().query(ACContentProvider.SECTORS_URI, null,selection, null, null);
        JSONArray secArray = new JSONArray();

        while (cursorSec.moveToNext()) {
            JSONArray sectorArr = new JSONArray();
            String secHash = cursorSec.getString(cursorSec.getColumnIndexOrThrow("hash"));
            String spotHash = cursorSec.getString(cursorSec.getColumnIndexOrThrow("spothash"));

            sectorArr.put(secHash);
            sectorArr.put(spotHash);
            secArray.put(sectorArr);
        }
        cursorSec.close();

        JSONObject cached = new JSONObject();
        try {
            cached.put("sectors", secArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject request = RequestBuilder.buildPayload(cached, null, FacebookSdk.getApplicationContext(), -1);
        ApiService.postJsonWithRetry(ApiConfig.baseUrl + "/reportcachedsectors/", request.toString());
        Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
        intent.putExtra("com.postas.android.melnetia.DATA", currentUrl);
        intent.putExtra("com.postas.android.melnetia.CODE", 9999999);

        context.sendBroadcast(intent);
    }

    /**
     * endIndex is exclusive and elements are copied as strings. On a JSON error the copy stops and
     * the part done so far is returned.
     */
    private JSONArray sliceJsonArray(JSONArray source, int startIndex, int endIndex) {
        JSONArray result = new JSONArray();
        try {
            for (int i = startIndex; i < endIndex; i++) {
                result.put(source.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same range rule as sliceJsonArray. Adds the device's ANDROID_ID and the stored account, or
     * "" when no account is stored.
     */
    private JSONObject buildAuthPayload(JSONArray source, int startIndex, int endIndex) {
        JSONObject payload = new JSONObject();
        JSONArray dataArray = new JSONArray();

        try {
            for (int i = startIndex; i < endIndex; i++) {
                dataArray.put(source.getString(i));
            }
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            SharedPreferences sharedPref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
            String accountId = sharedPref.getString("account", "");

            payload.put("data", dataArray);
            payload.put("deviceid", deviceId);
            payload.put("login", accountId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Returns null when the text is not a JSON object or has no array under key.
     */
    private JSONArray parseJsonArray(String mApiResponse, String key) {
        JSONArray mPendingRequests = null;
        try {
            JSONObject responseBody = new JSONObject(mApiResponse);
            mPendingRequests = responseBody.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mPendingRequests;
    }
}
