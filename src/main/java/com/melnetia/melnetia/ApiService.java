/*
 * Talks to the app's server and mirrors its answers into content-provider tables, preference
 * counters and broadcasts. Requests go through postJsonWithRetry or the multipart posters, which
 * retry up to a limit; handlers then parse the reply and write rows. dispatchServiceIntent picks a
 * handler by the SERVICE extra, and the static helpers run one handler on a new thread with a
 * fresh instance. For a region, startDownload fetches hash lists and feeds batches to
 * processDownload, which routes rows to syncRoutes, syncImages or applyUpdate.
 * updateDownloadProgress counts rows in preferences, and finishDownload's local broadcast makes
 * the registered receiver run markCached.
 */
package com.melnetia.melnetia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.facebook.FacebookSdk;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service which provides API related functionality.
 * Runs the request-and-store steps selected by a service Intent. running and batchComplete drive
 * the download-finished test in updateDownloadProgress. cache is sent with each successful image
 * broadcast.
 * Posts requests to the server, writes the answers into content-provider tables and announces
 * results with broadcasts. A response counts as success only when its "code" field is 1, except in
 * uploadPicture, where only code 2 has a meaning of its own. The context field must be set before
 * any method is called.
 */
public class ApiService {

    private static final Semaphore SEMAPHORE = new Semaphore(1, true);


    /**
     * Supplies the content resolver, resources, preferences and broadcast sender to every instance
     * method; the static helpers build a new instance around their caller's context each time.
     */
    Context       context;
    private final Object lock = new Object();

    /**
     * Region hash of the download begun by startDownload, set once the hash lists arrive; the same
     * value keys the per-hash progress preferences and the cache map.
     */
    String hash;

    /**
     * Completion listener that startDownload registers with the local broadcast manager; its
     * onReceive unregisters it, so each registration handles one completion broadcast.
     */
    DownloadCompleteReceiver receiver;
    /**
     * startDownload resets this and batchComplete to false before its batches start;
     * updateDownloadProgress sets batchComplete once a hash2 counter reaches its target.
     */
    boolean running = false;

    boolean batchComplete = false;

    /**
     * Maps a region hash to an Integer that startDownload advances by 1 before and by 50 after
     * each batch; each batch's processDownload call receives the value at that moment as its code.
     */
    HashMap cache = new HashMap();

    /**
     * Stores the context only; the instance has no receiver, an empty cache and both flags false
     * until startDownload runs.
     */
    public ApiService(Context context){
        this.context = context;
    }

    /**
     * Handles the reply to an id-list request: it stamps lastupdatetime, reads the array under key
     * (downloadIdList passes "idlist") and hands it to the batch downloader whose table equals
     * uriString. For example, a regions URI with 120 hashes leads to three /downloadregions/
     * requests of 50, 50 and 20.
     */
    private void processDownloadResponse(String response, String uriString, long time, String key, boolean update, String url){

        // The timestamp is written and committed before parsing, so it changes even when the reply
        // holds no usable array.
        SharedPreferences.Editor editor = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0).edit();
        editor.putLong("lastupdatetime", Calendar.getInstance().getTimeInMillis());
        editor.commit();

        Uri uri = Uri.parse(uriString);
        // parseJsonArray returns null for a non-JSON reply or a missing key, and then no table is
        // downloaded.
        JSONArray jsonArray = parseJsonArray(response, key);

        if (jsonArray != null) {
            if (uri.equals(ACContentProvider.REGIONS_URI))
                downloadRegions(jsonArray);

            if (uri.equals(ACContentProvider.SPOTS_URI))
                downloadSpots(jsonArray);

            if (uri.equals(ACContentProvider.SECTORS_URI))
                downloadSectors(jsonArray, update);

            if (uri.equals(ACContentProvider.LANDSIGNS_URI))
                downloadSigns(jsonArray);

            if (uri.equals(ACContentProvider.IMAGES_URI)) {
                // The image count is committed before downloadImages starts its blocking batch
                // requests, so readers of imagestoupdate see the total while images are still
                // arriving.
                editor.putInt("imagestoupdate", jsonArray.length());
                editor.commit();
                downloadImages(jsonArray);
            }

            if (uri.equals(ACContentProvider.ROUTES_URI))
                downloadRoutes(jsonArray);

            if (uri.equals(ACContentProvider.PITCHES_URI))
                downloadPitches(jsonArray);

            if (uri.equals(ACContentProvider.TRACKS_URI))
                downloadTracks(jsonArray);
        }

        // This runs whether or not an array was found, so a failed full check still counts against
        // the initial-download queue that increaseDownloadsQueue raised.
        if (url.endsWith("/checkforfullandroid/"))
            decrementDownloadQueue(context);

    }

    /**
     * Runs startDownload on a new thread for the given region, spot and sector hashes; a
     * JSONException from missing lists in the reply is only printed, and the caller is not told.
     */
    public static void syncCache(Context context, String body, String endpoint, Uri uri, String regionHash, String spotHash, String sectorHash){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_CACHE", endpoint);
            ApiService service = new ApiService(context);
            try {
                service.startDownload(RouteUtils.baseUrl + endpoint, body, uri.toString(), regionHash, spotHash, sectorHash);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /** The reply's "code" as a number; a reply without one counts as 0. */
    static int getCodeOrZero(JSONObject jsonObject){
        // Integer.parseInt throws NumberFormatException on a non-numeric code such as "ok", and
        // nothing here catches it.
        String code = getStringOrEmpty(jsonObject, "code");
        return code.isEmpty() ? 0 : Integer.parseInt(code);
    }

    /**
     * getString throws for a missing key, which is turned into ""; a JSON null comes back as the
     * text "null". A null object throws NullPointerException, since only JSONException is caught.
     */
    static String getStringOrEmpty(JSONObject jsonObject, String key){
        try {
            return jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Runs syncObjects on a new thread, which deletes the entities the server lists under "data".
     */
    public static void syncCheckForDeletes(Context context, String body, String endpoint){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_CHECK_FOR_DELETES", endpoint);
            new ApiService(context).syncObjects(RouteUtils.baseUrl + endpoint, body);
        }).start();
    }

    /**
     * Fetches the last delete timestamp on a new thread; handleDeleteResponse stores it as
     * deleteupdate only if it is newer than the stored one.
     */
    public static void syncCheckForLastDelete(Context context, String body, String endpoint){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_CHECK_FOR_LAST_DELETE", endpoint);
            new ApiService(context).handleDeleteResponse(RouteUtils.baseUrl + endpoint, body);
        }).start();
    }

    /**
     * Same as syncCheckForLastDelete, but the timestamp ends up under reportdeleteupdate_.
     */
    public static void syncCheckForLastReportDelete(Context context, String body, String endpoint){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_CHECK_FOR_LAST_REPORT_DELETE", endpoint);
            new ApiService(context).handleReportDeleteResponse(RouteUtils.baseUrl + endpoint, body);
        }).start();
    }

    /**
     * Runs downloadIdList on a new thread; uri names the table whose ids are asked for and later
     * selects the batch downloader.
     */
    public static void syncCheckForNewData(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_CHECK_FOR_NEW_DATA", endpoint);
            new ApiService(context).downloadIdList(RouteUtils.baseUrl + endpoint, body, uri.toString());
        }).start();
    }

    /**
     * Asks for the count of entities to download on a new thread; handleDownloadCount then either
     * finishes the first update or starts the automatic update.
     */
    public static void syncCheckForNewQuantity(Context context, String body, String endpoint){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_CHECK_FOR_NEW_QUANTITY", endpoint);
            new ApiService(context).handleDownloadCount(RouteUtils.baseUrl + endpoint, body);
        }).start();
    }

    /**
     * Runs markRowsDirty on a new thread, setting dirty to 1 on the rows of uri whose _id the
     * reply lists.
     */
    public static void syncClearCached(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_CLEAR_CACHED", endpoint);
            new ApiService(context).markRowsDirty(RouteUtils.baseUrl + endpoint, body, uri.toString());
        }).start();
    }

    /**
     * Runs deleteClimberRows on a new thread, which removes the REDPOINTS_URI rows of the climber
     * hash in a code-1 reply; the delete targets REDPOINTS_URI whatever uri is.
     */
    public static void syncDeleteGroup(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_DELETE_GROUP", endpoint);
            new ApiService(context).deleteClimberRows(RouteUtils.baseUrl + endpoint, body, uri.toString());
        }).start();
    }

    /**
     * Calls processDownload with update as saveProgress, thumbnail and notfirstupdate true, code 0
     * and no parent URI, so /downloadnewestimages/ goes to syncImages, /getimageroutes/ to
     * syncRoutes and other endpoints are applied row by row.
     */
    public static void syncGet(Context context, JSONObject body, String endpoint, Uri uri, boolean update){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("ALLCL_GET_SYNC", endpoint);
                new ApiService(context).processDownload(RouteUtils.baseUrl + endpoint, body.toString(), uri.toString(), update, true, 0, true, null);
            }
        }).start();
    }

    /**
     * Runs saveJsonToProvider on a new thread for the social list behind endpoint, storing the
     * rows in uri.
     */
    public static void syncGetSocial(Context context, String body, String endpoint, Uri uri){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("ALLCL_GET_SOCIAL_SYNC", endpoint);
                new ApiService(context).saveJsonToProvider(RouteUtils.baseUrl + endpoint, body, uri.toString());
            }
        }).start();
    }

    /**
     * Runs fetchChats on a new thread; no endpoint is taken because fetchChats builds its own
     * /getchats/ URL.
     */
    public static void syncGetChats(Context context){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_CHATS", "");
            new ApiService(context).fetchChats();
        }).start();
    }

    /**
     * Runs syncSkus on a new thread, which replaces the CODES_URI table with the reply's sku list.
     */
    public static void syncGetCodes(Context context, String body, String endpoint){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_CODES", endpoint);
            new ApiService(context).syncSkus(RouteUtils.baseUrl + endpoint, body);
        }).start();
    }

    /**
     * Runs handleGroupsResponse on a new thread; groups are upserted into uri and obsolete ones
     * removed from the redpoints and relations tables.
     */
    public static void syncGetGroups(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_GROUPS", endpoint);
            new ApiService(context).handleGroupsResponse(RouteUtils.baseUrl + endpoint, body, uri.toString());
        }).start();
    }

    /**
     * The Long arguments are unboxed when getMessages is called, so a null fromId or toId throws
     * NullPointerException on the new thread.
     */
    public static void syncGetNewMessages(Context context, Long fromId, Long toId){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_NEW_MESSAGES", "");
            new ApiService(context).getMessages(fromId, toId);
        }).start();
    }

    /**
     * The hash argument arrives in handleOwnersResponse's uri parameter; owner values are written
     * to REGIONS_URI rows whatever it holds.
     */
    public static void syncGetOwners(Context context, String body, String endpoint, String hash){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_OWNERS", endpoint);
            new ApiService(context).handleOwnersResponse(RouteUtils.baseUrl + endpoint, body, hash);
        }).start();
    }

    /**
     * Runs downloadPicture on a new thread; a DOWNLOAD_MEDIA broadcast follows whether or not a
     * file was saved.
     */
    public static void syncGetFullPicture(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_FULL_PICTURE", endpoint);
            new ApiService(context).downloadPicture(RouteUtils.baseUrl + endpoint, body, uri.toString());
        }).start();
    }

    /**
     * Runs handleActivePurchases on a new thread, which replaces the stored purchases when the
     * reply has code 1.
     */
    public static void syncGetPurchases(Context context, String body, String endpoint){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_PURCHASES", endpoint);
            new ApiService(context).handleActivePurchases(RouteUtils.baseUrl + endpoint, body);
        }).start();
    }

    /**
     * Runs fetchRecommendations on a new thread; a code-1 reply empties PROJECTS_URI and refills
     * it with the recommendations.
     */
    public static void syncGetCachedItems(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_CLEAR_CACHED", endpoint);
            new ApiService(context).fetchRecommendations(RouteUtils.baseUrl + endpoint, body, uri.toString());
        }).start();
    }

    /**
     * Runs applyReportDeletes on a new thread, removing each listed report row from uri along with
     * its pictures and their files.
     */
    public static void syncGetReportDeletes(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_REPORT_DELETES", endpoint);
            new ApiService(context).applyReportDeletes(RouteUtils.baseUrl + endpoint, body, uri.toString());
        }).start();
    }

    /**
     * Runs syncRelations on a new thread, which empties uri, refills it from the reply and then
     * uploads the news state.
     */
    public static void syncGetRelations(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_RELATIONS", endpoint);
            new ApiService(context).syncRelations(RouteUtils.baseUrl + endpoint, body, uri.toString());
        }).start();
    }

    /**
     * Runs syncRouteSearch on a new thread; it returns at once once the search list has been fully
     * loaded before.
     */
    public static void syncGetSearchRoutes(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_SEARCH_ROUTES", endpoint);
            new ApiService(context).syncRouteSearch(RouteUtils.baseUrl + endpoint, body, uri.toString());
        }).start();
    }

    /**
     * Same handler as syncGetSocial; the endpoint and uri decide which list is fetched and where
     * it is stored.
     */
    public static void syncGetUserAscents(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_USER_ASCENTS", endpoint);
            new ApiService(context).saveJsonToProvider(RouteUtils.baseUrl + endpoint, body, uri.toString());
        }).start();
    }

    /**
     * Runs downloadVideo on a new thread; a DOWNLOAD_MEDIA broadcast follows even when no file was
     * saved.
     */
    public static void syncGetFullVideo(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_FULL_VIDEO", endpoint);
            new ApiService(context).downloadVideo(RouteUtils.baseUrl + endpoint, body, uri.toString());
        }).start();
    }

    /**
     * Posts the ad click on a new thread through verifyResponseCode, which stores nothing whatever
     * the reply says.
     */
    public static void syncPutAdClick(Context context, String body, String endpoint){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_PUT_AD_CLICK", endpoint);
            new ApiService(context).verifyResponseCode(RouteUtils.baseUrl + endpoint, body);
        }).start();
    }

    /**
     * Raises downloadsqueue by one while notfirstupdate is below 1, so the counter tracks pending
     * full checks only during the first update; for example 2 becomes 3. Being static
     * synchronized, it shares the class lock with decrementDownloadQueue, so the read-modify-write
     * pairs do not interleave.
     */
    static synchronized void increaseDownloadsQueue(Context context){

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (sharedPreferences.getInt("notfirstupdate", 0) < 1) {
            int queue = sharedPreferences.getInt("downloadsqueue", 0) + 1;
            editor.putInt("downloadsqueue", queue);
            editor.commit();
            Log.wtf("ALLCCQ Current Queue add: ", Integer.toString(queue));
        }

    }

    /**
     * Adds resolution and deviceid to the given object and returns that same object, so callers
     * can chain it into a request.
     */
    private JSONObject addDeviceInfo(JSONObject jsonObject){

        // android_id is the key Settings.Secure.ANDROID_ID names; buildAuthPayload reads the same
        // value through the constant.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);

        try {
            // The stored imagequality must be a valid index into screenWidths, or this
            // throws; the default is index 1.
            jsonObject.put("resolution", RouteUtils.screenWidths[sharedPreferences.getInt("imagequality", 1)]);
            jsonObject.put("deviceid", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;

    }

    /**
     * Copies the values into a new array for selection arguments. String.valueOf turns a null
     * entry into the text "null", so a missing hash matches rows whose column holds "null" rather
     * than throwing.
     */
    private static String[] selectionArgs(String... values){
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++)
            args[i] = String.valueOf(values[i]);
        return args;
    }

    /**
     * Writes the route's search-suggestion row: buildRouteValues builds it, an update keyed by its
     * hash runs first, and an insert follows only when no row matched.
     */
    private void upsertRow(ContentValues v){

        ContentResolver resolver = context.getContentResolver();

        ContentValues t =  buildRouteValues(v);

        Uri uri = ACContentProvider.SEARCH_SUGGESTIONS_URI;
        int up_count = resolver.update(uri, t, "hash = ?", selectionArgs(t.getAsString("hash")));

        if (up_count == 0)
            resolver.insert(uri, t);

    }

    /**
     * Upserts the region's suggestion row with the country name as text2; country must be stored
     * as a Long, as applyUpdate's long columns are, or the cast throws.
     */
    private void upsertRegion(ContentValues v){

        ContentResolver resolver = context.getContentResolver();

        ContentValues t = buildTextValues(v,ACContentProvider.REGIONS_URI, context.getResources().getString(R.string.region));
        String countryName = new CountryList(context).getCountryName(((Long)v.get("country")).intValue());

        t.put("text2",countryName);

        Uri uri = ACContentProvider.SEARCH_SUGGESTIONS_URI;
        int up_count = resolver.update(uri, t, "hash = ?", selectionArgs(t.getAsString("hash")));

        if (up_count == 0)
            resolver.insert(uri, t);

    }

    /**
     * Upserts the spot's suggestion row with text2 made of the region name, a comma and the
     * country name; regionname "North" gives "North, " followed by the country.
     */
    private void upsertSpot(ContentValues v){

        ContentResolver resolver = context.getContentResolver();

        ContentValues t;


        String name = context.getResources().getString(R.string.spot);



        t = buildTextValues(v, ACContentProvider.SPOTS_URI, name);
        String countryName = new CountryList(context).getCountryName(((Long)v.get("country")).intValue());

        String text2 = (String)v.get("regionname") + ", " + countryName;
        t.put("text2",text2);

        Uri uri = ACContentProvider.SEARCH_SUGGESTIONS_URI;
        int up_count = resolver.update(uri, t, "hash = ?", selectionArgs(t.getAsString("hash")));

        if (up_count == 0)
            resolver.insert(uri, t);

    }

    /**
     * Upserts the sector's suggestion row with text2 "spot name, country". getAsInteger("res3int")
     * must not be null, since comparing it with 1 unboxes it.
     */
    private void upsertSector(ContentValues v){

        ContentResolver resolver = context.getContentResolver();

        ContentValues t;

        String name = context.getResources().getString(R.string.sector);


        // A res3int of 1 swaps the sector label for entry 23 of signTitles.
        if (v.getAsInteger("res3int") == 1){
            name = context.getResources().getStringArray(R.array.signTitles)[23];
        }

        t = buildTextValues(v, ACContentProvider.SECTORS_URI, name);

        String countryName = new CountryList(context).getCountryName(((Long)v.get("country")).intValue());

        String text2 = (String)v.get("spotname") + ", " + countryName;
        t.put("text2",text2);

        Uri uri = ACContentProvider.SEARCH_SUGGESTIONS_URI;
        int up_count = resolver.update(uri, t, "hash = ?", selectionArgs(t.getAsString("hash")));

        if (up_count == 0)
            resolver.insert(uri, t);

    }

    /**
     * Upserts the landsign's suggestion row. Signs without a name and those of type 108 get no
     * row, and neither does a sign whose sector row is not stored.
     */
    private void upsertSign(ContentValues v){

        if (v.get("name") == null || ((String)v.get("name") ).isEmpty())
            return;

        if (((Long)v.get("signtype")).intValue() == 108)
            return;

        ContentResolver resolver = context.getContentResolver();

        ContentValues t;

        t = buildLandsignValues(v, ACContentProvider.LANDSIGNS_URI);

        String text2 ;
        Uri uri;

        // A sign without a sector hash gets an empty text2; otherwise text2 is "sector name.
        // region name", looked up in the stored tables.
        if (v.get("sectorhash") == null || ((String)v.get("sectorhash")).isEmpty()){
            text2 ="";
        } else {

            Cursor cursor2 = resolver.query(ACContentProvider.SECTORS_URI, null, "regionhash = ? AND hash = ?", selectionArgs((String) v.get("regionhash"), (String) v.get("sectorhash")), null);
            // If the sector row is missing the method returns without writing any suggestion.
            if (!cursor2.moveToFirst())
                return;

            int colIndex2 = cursor2.getColumnIndexOrThrow("name");

            text2 = cursor2.getString(colIndex2);

            cursor2 = resolver.query(ACContentProvider.REGIONS_URI, null, "hash = ?", selectionArgs((String) v.get("regionhash")), null);
            cursor2.moveToFirst();
            colIndex2 = cursor2.getColumnIndexOrThrow("name");

            text2 += ". " + cursor2.getString(colIndex2);
        }

        t.put("text2",text2);
        uri = ACContentProvider.SEARCH_SUGGESTIONS_URI;

        int up_count = resolver.update(uri, t, "hash = ?", selectionArgs(t.getAsString("hash")));
        if (up_count == 0)
            resolver.insert(uri,t);

    }

    // Marks the sector as cached when images exist for it
    private boolean markSectorCached(String regionHash, String spotHash, String sectorHash){

        ContentResolver resolver = context.getContentResolver();

        ContentValues values1 = new ContentValues();
        values1.put("cached", 1);

        String sectorWhere = "regionhash = ? AND hash = ? AND spothash = ?";
        String imagesWhere = "regionhash = ? AND sectorhash = ? AND spothash = ?";
        // One argument array serves both selections because each lists region, sector, spot in
        // that order: the sector's own hash column sits where the image selection has sectorhash.
        String[] whereArgs = selectionArgs(regionHash, sectorHash, spotHash);

        // Only the image count decides: the sector is set cached and true returned when at least
        // one image row exists for it.
        if (resolver.query(ACContentProvider.IMAGES_URI, null, imagesWhere, whereArgs, null).getCount() > 0) {
            resolver.update(ACContentProvider.SECTORS_URI, values1, sectorWhere, whereArgs);
            return true;
        }
        return false;

    }

    // Marks the spot as cached when all of its sectors are cached
    private boolean markSpotCached(String regionHash, String spotHash){

        ContentResolver resolver = context.getContentResolver();

        ContentValues values1 = new ContentValues();
        values1.put("cached", 1);

        String where = "regionhash = ? AND spothash = ?";
        // Each sector is passed to markSectorCached, which also writes that sector's flag, so
        // sectors can be marked even when the spot is not.
        Cursor cursor = resolver.query(ACContentProvider.SECTORS_URI, null, where, selectionArgs(regionHash, spotHash), null);

        int cachedCount = 0;
        while (cursor.moveToNext()) {
            if (markSectorCached(regionHash, spotHash, cursor.getString(cursor.getColumnIndexOrThrow("hash"))))
                cachedCount++;
        }

        String spotWhere = "regionhash = ? AND hash = ?";
        // With no sectors the test is 0 >= 0, so an empty spot is marked cached and true is
        // returned.
        if (cachedCount >= cursor.getCount()) {
            resolver.update(ACContentProvider.SPOTS_URI, values1, spotWhere, selectionArgs(regionHash, spotHash));
            return true;
        }
        return false;

    }

    /**
     * Sets cached to 0 on the region and spot named in values, and on the sector when sectorhash
     * is present, so an image row stored without a file un-caches the levels above it.
     */
    private void clearCachedFlags(ContentValues values){

        ContentValues values1 = new ContentValues();
        values1.put("cached", 0);

        ContentResolver resolver = context.getContentResolver();

        String where = "hash = ?";
        // The region selection uses hash alone, while spots and sectors also need their parent
        // hashes.
        resolver.update(ACContentProvider.REGIONS_URI, values1, where, selectionArgs(values.getAsString("regionhash")));

        where = "regionhash = ? AND hash = ?";
        resolver.update(ACContentProvider.SPOTS_URI, values1, where, selectionArgs(values.getAsString("regionhash"), values.getAsString("spothash")));

        if (values.getAsString("sectorhash") != null) {
            where = "regionhash = ? AND spothash = ? AND hash = ?";
            resolver.update(ACContentProvider.SECTORS_URI, values1, where, selectionArgs(values.getAsString("regionhash"), values.getAsString("spothash"), values.getAsString("sectorhash")));
        }

    }

    // Images are requested in batches of 20
    private void downloadImages(JSONArray jsonArray) {

        // For example, 45 hashes give batches [0,20), [20,40) and [40,45); each request blocks
        // until processDownload has stored its rows.
        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {

            try {
                jsonArray.getString(start);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int length = jsonArray.length();
            end = start + 20;
            // addDeviceInfo adds the resolution field that processDownload reads back for image
            // requests, and true makes each row count towards download progress.
            sendRequest(addDeviceInfo(buildAuthPayload(jsonArray, start, length < end ? jsonArray.length() : end)), "/downloadnewestimages/", ACContentProvider.IMAGES_URI, true);

        }

    }

    // Data is requested in batches of 50
    private void downloadPitches(JSONArray jsonArray) {
        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {
            int length = jsonArray.length();
            end = start + 50;
            // sendRequest passes true as notfirstupdate, so each stored row advances the download
            // progress counters.
            sendRequest(buildAuthPayload(jsonArray, start, length < end ? jsonArray.length() : end), "/downloadpitches/", ACContentProvider.PITCHES_URI, true);
        }
    }

    private void downloadRegions(JSONArray jsonArray) {
        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {
            int length = jsonArray.length();
            end = start + 50;
            // Same 50-entry slicing as downloadPitches: 120 hashes give [0,50), [50,100) and
            // [100,120).
            sendRequest(buildAuthPayload(jsonArray, start, length < end ? jsonArray.length() : end), "/downloadregions/", ACContentProvider.REGIONS_URI, true);
        }
    }

    private void downloadRoutes(JSONArray jsonArray) {
        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {
            int length = jsonArray.length();
            end = start + 50;
            // Route batches reach processDownload without a parent URI, so rows are applied one at
            // a time by applyUpdate rather than bulk inserted by syncRoutes.
            sendRequest(buildAuthPayload(jsonArray, start, length < end ? jsonArray.length() : end), "/downloadroutes/", ACContentProvider.ROUTES_URI, true);
        }
    }

    private void downloadSectors(JSONArray jsonArray, boolean update) {
        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {
            int length = jsonArray.length();
            end = start + 50;
            // Unlike the other batch downloaders, this forwards the caller's update flag, so
            // progress is counted only when update is true.
            sendRequest(buildAuthPayload(jsonArray, start, length < end ? jsonArray.length() : end), "/downloadsectors/", ACContentProvider.SECTORS_URI, update);
        }
    }

    private void downloadSigns(JSONArray jsonArray) {
        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {
            int length = jsonArray.length();
            end = start + 50;
            sendRequest(buildAuthPayload(jsonArray, start, length < end ? jsonArray.length() : end), "/downloadsigns/", ACContentProvider.LANDSIGNS_URI, true);
        }
    }

    private void downloadSpots(JSONArray jsonArray) {
        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {
            int length = jsonArray.length();
            end = start + 50;
            sendRequest(buildAuthPayload(jsonArray, start, length < end ? jsonArray.length() : end), "/downloadspots/", ACContentProvider.SPOTS_URI, true);
        }
    }

    private void downloadTracks(JSONArray jsonArray) {
        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {
            int length = jsonArray.length();
            end = start + 50;
            sendRequest(buildAuthPayload(jsonArray, start, length < end ? jsonArray.length() : end), "/downloadtracks/", ACContentProvider.TRACKS_URI, true);
        }
    }

    /**
     * Returns the position-th entry of the reply's "url" array for the images table and null for
     * other tables. A missing entry leaves the text empty, new URL("") throws, and null is
     * returned.
     */
    private URL parseImageUrl(String response, int position, Uri uri) {

        URL url = null;
        if (uri.equals(ACContentProvider.IMAGES_URI)){
            String string = "";
            try {
                // The whole reply is parsed again for each row, since only the response text is
                // passed in.
                string = new JSONObject(response).getJSONArray("url").getString(position);
            }
            catch (JSONException jSONException1) {
                jSONException1.printStackTrace();
            }
            try {
                url = new URL(string);
            }
            catch (MalformedURLException malformedURLException) {
                malformedURLException.printStackTrace();
            }

        }
        return url;
    }

    /**
     * Returns the reply's "data" array, or null when the text is not a JSON object or has no such
     * array.
     */
    private JSONArray parseDataArray(String response) {
        JSONArray jsonArray = null;
        try{
            JSONObject jObject = new JSONObject(response);
            jsonArray = jObject.getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }
    /**
     * Same result as parseDataArray; syncObjects calls this one.
     */
    private JSONArray parseDataArrayFallback(String response) {
        JSONArray jsonArray = null;
        try{
            JSONObject jObject = new JSONObject(response);
            jsonArray = jObject.getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }
    /**
     * Returns the "url" array that runs parallel to "data" index by index in image replies, or
     * null.
     */
    private JSONArray parseUrlArray(String response) {
        JSONArray jsonArray = null;
        try{
            JSONObject jObject = new JSONObject(response);
            jsonArray = jObject.getJSONArray("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Listens for the local DOWNLOAD_COMPLETE broadcast that finishDownload sends. startDownload
     * fills the fields: prefix holds the table URI, hash the region hash, body the spot hash and
     * endpoint the sector hash, in markCached's parameter order.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        String prefix;
        String hash;
        String body;
        String endpoint;

        @Override
        public void onReceive(Context context, Intent intent) {

            // Unregistering before the work starts keeps a second completion broadcast from
            // running markCached again for this download.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(ApiService.this.receiver);

            // markCached queries and updates the provider and posts to the server, so it runs on a
            // new thread rather than the thread that delivers broadcasts.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    outerInstance().markCached(prefix, hash, body, endpoint);
                }
            }).start();

        }

        /**
         * Gives the runnable a reference to the enclosing ApiService whose markCached it calls.
         */
        final ApiService outerInstance() {
            return ApiService.this;
        }
    }

    /**
     * Builds a landsign's search-suggestion values: lowercased name and intname for matching, a
     * hash made unique per table, and text1 in original case with the sign title. For example,
     * name "Cave", intname "Grotte" and type 3 give "Cave (Grotte) : " followed by signTitles[3].
     */
    private ContentValues buildLandsignValues(ContentValues values, Uri sourceUri) {
        ContentValues landValues = new ContentValues();
        landValues.put("name", ((String) values.get("name")).toLowerCase());
        String intName = (String) values.get("intname");
        if (intName != null && !intName.isEmpty()) {
            landValues.put("intname", intName.toLowerCase());
        } else {
            intName = "";
        }
        // Appending the table URI keeps a sign's suggestion from colliding with another table's
        // row that has the same hash.
        landValues.put("hash", values.get("hash") + "|" + sourceUri.toString());
        landValues.put("origin_table", sourceUri.toString());
        int iSignType = ((Long) values.get("signtype")).intValue();
        // Types from 100 upward are shifted down by 91 to index signTitles, so 105 reads entry 14
        // while 99 reads entry 99.
        if (iSignType >= 100) iSignType = (iSignType - 91);
        String[] signTitles = context.getResources().getStringArray(R.array.signTitles);
        String signName = signTitles[iSignType];
        String name = (String) values.get("name");
        String text = name;
        if (!intName.isEmpty()) text += " (" + intName + ")";
        landValues.put("text1", text + " : " + signName);
        return landValues;
    }

    /**
     * Each async helper starts its own unjoined thread with a fresh ApiService, and prefixes
     * RouteUtils.baseUrl to the endpoint. The caller gets no result or completion signal.
     */
    public static void putChatAsync(Context context, String sync_data, String endpoint, Uri uri, String postdata) {
        Thread thread = new Thread(() -> {
            Log.d("ALLCF_SYNC_PUT_CHAT", endpoint);
            (new ApiService(context)).clearNewsLinkDirty(RouteUtils.baseUrl + endpoint, sync_data, uri.toString(), postdata);
        });
        thread.start();
    }

    /**
     * Parses postData as a JSON object, replaces its "data" with array and returns the text. If
     * postData is not a JSON object, postObj stays null and toString throws NullPointerException.
     */
    private String wrapDataArray(JSONArray array, String postData) {
        JSONObject postObj = null;
        try {
            postObj = new JSONObject(postData);
            postObj.put("data", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postObj.toString();
    }

    /**
     * Builds the shared suggestion values for regions, spots, sectors and routes. For name "Blue
     * Wall", intname "Mur Bleu" and label "Sector", text1 becomes "Blue Wall (Mur Bleu) : Sector",
     * while name and intname are stored lowercased.
     */
    private ContentValues buildTextValues(ContentValues values, Uri sourceUri, String label) {
        ContentValues textValues = new ContentValues();
        textValues.put("name", ((String) values.get("name")).toLowerCase());
        try {
            // A missing intname makes toLowerCase throw NullPointerException, caught here to store
            // an empty intname.
            textValues.put("intname", ((String) values.get("intname")).toLowerCase());
        } catch (NullPointerException ex) {
            textValues.put("intname", "");
        }
        // The table URI is appended to the hash so that rows from different tables stay apart in
        // the one suggestions table.
        textValues.put("hash", (String) values.get("hash") + "|" + sourceUri.toString());
        textValues.put("origin_table", sourceUri.toString());
        String name = (String) values.get("name");
        String finalName = name;
        if (values.get("intname") != null && !((String) values.get("intname")).isEmpty())
            finalName = name + " (" + (String) values.get("intname") + ")";
        textValues.put("text1", finalName + " : " + label);
        return textValues;
    }

    /**
     * The empty string given as image path makes postImageMultipart send only the data part.
     */
    public static void putMessageAsync(Context context, String sync_data, String endpoint, Uri uri) {
        Thread thread = new Thread(() -> {
            Log.d("ALLCF_SYNC_PUT_MESSAGE", endpoint);
            (new ApiService(context)).markMessageSynced(RouteUtils.baseUrl + endpoint, sync_data, uri.toString(), "");
        });
        thread.start();
    }

    /**
     * Runs markRowSynced on a new thread, which sets res1int to 1 on the row whose _id the reply
     * returns.
     */
    public static void putNpAsync(Context context, String sync_data, String endpoint, Uri uri) {
        Thread thread = new Thread(() -> {
            Log.d("ALLCF_SYNC_NP", endpoint);
            (new ApiService(context)).markRowSynced(RouteUtils.baseUrl + endpoint, sync_data, uri.toString());
        });
        thread.start();
    }

    /**
     * Removes one entity the server reports deleted, then records its actual_update as
     * deleteupdate. For images the file goes first, since deleteLocalImage finds the file through
     * the row this delete removes.
     */
    private void deleteEntity(JSONObject postObj) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection = buildHashWhere(postObj);
        Uri targetUri = entityUri(postObj);
        if (targetUri.equals(ACContentProvider.IMAGES_URI)) {
            deleteLocalImage(postObj);
        }
        // The selection carries its values inline, so no arguments are passed. An entity name
        // outside entityUri's list gives a null URI, and targetUri.equals above already throws
        // NullPointerException.
        contentResolver.delete(targetUri, selection, null);
        String actual_update = "";
        try {
            actual_update = postObj.getString("actual_update");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Long.decode of a missing actual_update, left as "", throws NumberFormatException;
        // saveUpdateTime keeps the larger of this and the stored value.
        long updatetime = Long.decode(actual_update);
        saveUpdateTime("deleteupdate", updatetime);
    }

    // Retries until the server answers with a JSON array or a JSON object with a non-negative code
    static String postJsonWithRetry(String endpoint, String payload) {
        Log.i("## ClimbersGuide POST: ", endpoint);
        Log.i("## ClimbersGuide POST: ", payload);
        URL url = null;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        //Create a new SSL Context
        SSLContext sslcontext = null;
        try {
            sslcontext = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            // Null key and trust managers make the context use the platform defaults, with a fresh
            // SecureRandom.
            sslcontext.init(
                    null,
                    null,
                    new SecureRandom()
            );
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        HttpsURLConnection conn = null;
        HttpURLConnection conn2 = null;
        JSONObject postObj = null;
        JSONArray postArr = null;
        String postData = payload;
        String respString = "";
        // code starts at -1 so that a reply that does not parse as an object counts as unusable.
        int code = -1;
        // i counts attempts; the loop runs while i <= RouteUtils.retryLimit, so a limit of 3
        // allows 4 attempts.
        int i = 0;
        do {
            try {
                // For an http URL openConnection returns a plain HttpURLConnection, the cast
                // throws ClassCastException and conn2 is opened instead; conn stays null, which
                // selects the second branch below.
                conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(sslcontext.getSocketFactory());
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (ClassCastException ex) {
                ex.printStackTrace();
                try {
                    conn2 = (HttpURLConnection) url.openConnection();
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }

            StringBuilder sb = new StringBuilder();

            int HttpResult;
            if (conn != null) {
                // Each attempt waits up to 20 s to connect and 50 s for data.
                conn.setReadTimeout(50000);
                conn.setConnectTimeout(20000);
                try {
                    conn.setRequestMethod("POST");
                } catch (ProtocolException ex) {
                    ex.printStackTrace();
                }
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept","application/json");
                try {
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter outputWriter = new OutputStreamWriter(os);
                    outputWriter.write(postData);
                    outputWriter.flush();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                try {
                    HttpResult = conn.getResponseCode();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    HttpResult = 0;
                }
                try {
                    // Only HTTP 200 replaces respString; otherwise it keeps the text of an earlier
                    // attempt, or "" if there was none.
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(conn.getInputStream(), "utf-8"));
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        br.close();
                        respString = sb.toString();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                conn2.setReadTimeout(50000);
                conn2.setConnectTimeout(20000);
                try {
                    conn2.setRequestMethod("POST");
                } catch (ProtocolException ex) {
                    ex.printStackTrace();
                }
                conn2.setDoInput(true);
                conn2.setDoOutput(true);
                conn2.setRequestProperty("Content-Type", "application/json");
                conn2.setRequestProperty("Accept","application/json");
                try {
                    OutputStream os = conn2.getOutputStream();
                    OutputStreamWriter outputWriter = new OutputStreamWriter(os);
                    outputWriter.write(postData);
                    outputWriter.flush();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                try {
                    HttpResult = conn2.getResponseCode();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    HttpResult = 0;
                }
                try {
                    if (HttpResult == HttpsURLConnection.HTTP_OK) {
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(conn2.getInputStream(), "utf-8"));
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        br.close();
                        respString = sb.toString();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            Log.i("## ClimbersGuide Resp: ", endpoint + ": " + postData + "|||" + respString);

            if (respString != null) {
                try {
                    postObj = new JSONObject(respString);
                } catch (JSONException ex) {
                    try {
                        postArr = new JSONArray(respString);
                    } catch (JSONException ex2) {
                        Log.e("## POST ERROR: ", endpoint);
                        ex2.printStackTrace();
                    }
                }

                if (postObj != null) {
                    // A reply object without code counts as 0, which ends the loop like a success;
                    // only a negative code makes another attempt.
                    code = getCodeOrZero(postObj);
                }
            }

            // A JSON array reply ends the retries at once, whatever it contains.
            if (postArr != null || (postObj != null && code >= 0)) {
                break;
            }

            // Between attempts the thread sleeps one second and drops both connections.
            try {
                TimeUnit.SECONDS.sleep(1);
                if (conn != null) conn.disconnect();
                if (conn2 != null) conn2.disconnect();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            i++;
        } while (i <= RouteUtils.retryLimit);
        // Returns "" when no attempt got a 200 reply, which callers test with isEmpty before
        // parsing.
        return respString;
    }

    /**
     * Runs applyServerResult on a new thread, which marks the local row with the server's hash or
     * deletes a report.
     */
    public static void putSyncAsync(Context context, JSONObject postObj, String endpoint, Uri sourceUri) {
        Thread thread = new Thread(() -> {
            Log.d("ALLCL_PUT_SYNC", endpoint);
            (new ApiService(context)).applyServerResult(RouteUtils.baseUrl + endpoint, postObj.toString(), sourceUri.toString());
        });
        thread.start();
    }

    /**
     * Posts payload as a JSON "data" part, plus the image at localPath re-encoded as JPEG no
     * larger than 1920 px on its long side, and retries until the reply is a JSON object with code
     * >= 0 or the attempt limit is passed.
     */
    private String postImageMultipart(String endpoint, String payload, String localPath) {
        Log.i("## ClimbersGuide POST: ", endpoint);
        Log.i("## ClimbersGuide POST: ", payload);
        int i;
        String postData = payload;
        String respString = "";
        String result = "";
        int code = -1;
        JSONObject jsonObj = null;
        Bitmap bitmap = null;
        // A null or empty path sends the data part alone.
        if (localPath != null && !localPath.isEmpty()) {
            bitmap = ImageFiles.decodeBitmapFile(localPath);
            if (bitmap == null) {
                // Fall back to the bundled asset with the same relative path
                AssetManager am = context.getAssets();
                SharedPreferences sharedPref = context.getSharedPreferences(
                        "com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                // The stored storagepath is compiled as a regular expression, so any regex
                // characters in the path take effect. Its match is cut out, and if it doesn't
                // match, everything up to ".../com.melnetia.melnetia/files" is cut instead. For
                // example, ".../com.melnetia.melnetia/files/a/b.jpg" opens asset "images/a/b.jpg".
                Pattern pattern = Pattern.compile(sharedPref.getString("storagepath", ""));
                String localfile = null;
                if (!pattern.pattern().isEmpty() && pattern.matcher(localPath).find()) {
                    localfile = pattern.matcher(localPath).replaceAll("");
                } else {
                    Pattern pattern2 = Pattern.compile("(^.*com.melnetia.melnetia/files)");
                    if (pattern2.matcher(localPath).find()) {
                        localfile = pattern2.matcher(localPath).replaceAll("");
                    }
                }

                try {
                    InputStream stream = am.open("images" + localfile);
                    bitmap = BitmapFactory.decodeStream(stream);
                } catch (IOException ex) {
                    Log.e("ALLCLMB", ex.getMessage());
                }
            }
        }
        // The long side is brought down to 1920 with the ratio kept: 3840x2160 gives 2160 / (3840
        // / 1920) = 1080, so 1920x1080. The EXIF orientation of the file is passed along, and
        // sides of 1920 or less are sent as they are.
        Bitmap scaledBitmap = bitmap;
        if (bitmap != null) {
            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();
            if (bitmap.getWidth() > bitmap.getHeight()) {
                if (bitmap.getWidth() > 1920) {
                    int scaledHeight = (int) (originalHeight / (bitmap.getWidth() / 1920f));
                    scaledBitmap = ImageFiles.scaleBitmapForDisplay(context, bitmap, ImageFiles.getExifOrientationFromPath(localPath), 1920, scaledHeight, true);
                }
            } else {
                if (bitmap.getHeight() > 1920) {
                    int scaledWidth = (int) (originalWidth / (bitmap.getHeight() / 1920f));
                    scaledBitmap = ImageFiles.scaleBitmapForDisplay(context, bitmap, ImageFiles.getExifOrientationFromPath(localPath), scaledWidth, 1920, true);
                }
            }
        }
        ByteArrayOutputStream stream = null;
        byte[] byteArray = null;
        if (bitmap != null) {
            stream = new ByteArrayOutputStream();
            // JPEG quality 90 is used; the bytes are captured before both bitmaps are recycled.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            byteArray = stream.toByteArray();
            bitmap.recycle();
            scaledBitmap.recycle();
        }
        HttpClient client = new DefaultHttpClient();

        HttpPost post = new HttpPost(endpoint);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        if (byteArray != null) {
            // localPath travels as the part's file name.
            builder.addBinaryBody("image", byteArray, ContentType.create("image/jpeg"), localPath);
        }
        builder.addTextBody("data", postData, ContentType.APPLICATION_JSON);

        post.setEntity(builder.build());

        HttpResponse response2 = null;

        i = 0;
        while (true) {
            try {
                // execute blocks until the reply arrives, and EntityUtils.toString reads the whole
                // body as text.
                response2 = client.execute(post);
                respString = EntityUtils.toString(response2.getEntity());
                if (respString != null) {
                    try {
                        Log.i("## ClimbersGuide Resp: (" + endpoint + "): ", respString);
                        jsonObj = new JSONObject(respString);
                    } catch (JSONException ex) {
                        Log.e("## ClimbersGuide JsonErr: ", endpoint);
                        ex.printStackTrace();
                    }
                    if (jsonObj != null) {
                        code = getCodeOrZero(jsonObj);
                    }
                }
                // The one-second pause follows only a reply that is not JSON or has a negative
                // code; an exception skips it and the next attempt starts at once.
                if (jsonObj == null || code < 0) {
                    try {
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            i++;
            // The attempts end at the limit unless the last one succeeded. result is set only when
            // the loop leaves through the success branch, and otherwise it stays "".
            if (i > RouteUtils.retryLimit && (jsonObj == null || code < 0)) {
                break;
            }
            if (jsonObj != null && code >= 0) {
                result = respString;
                break;
            }
        }


        if (bitmap != null) bitmap.recycle();
        if (stream != null) {
            try {
                stream.flush();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Runs handleCodeResponse on a new thread; a CODE_RESPONSE broadcast carries the result.
     */
    public static void submitCodeAsync(Context context, String sync_data, String endpoint, Uri sourceUri) {
        Thread thread = new Thread(() -> {
            Log.d("ALLCF_SYNC_SUBMIT_CODE", endpoint);
            (new ApiService(context)).handleCodeResponse(RouteUtils.baseUrl + endpoint, sync_data, sourceUri.toString());
        });
        thread.start();
    }

    /**
     * Posts to endpoint under RouteUtils.baseUrl and returns the reply object only when its code
     * is 1; an empty, unparsable or other-code reply gives null.
     */
    public static JSONObject postJsonResult(String endpoint, String payload) {
        JSONObject syncData = null;
        String syncStr = ApiService.postJsonWithRetry(RouteUtils.baseUrl + endpoint, payload);
        if (!syncStr.isEmpty()) {
            try {
                syncData = new JSONObject(syncStr);
                if (ApiService.getCodeOrZero(syncData) == 1) return syncData;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Runs downloadClimbers on a new thread, which applies each returned climber on a further
     * thread of its own.
     */
    public static void updateClimbersAsync(Context context, String sync_data, String endpoint, Uri sourceUri) {
        Thread thread = new Thread(() -> {
            Log.d("ALLCF_UPDATE_CLIMBERS", endpoint);
            (new ApiService(context)).downloadClimbers(RouteUtils.baseUrl + endpoint, sync_data, sourceUri.toString());
        });
        thread.start();
    }

    /**
     * Like postImageMultipart but sends the video and thumbnail files from disk as they are.
     * Returns the reply text once it is a JSON object with code >= 0, or "" after the last failed
     * attempt: with a limit of 3, the fourth failure returns.
     */
    private String postVideoMultipart(String endpoint, String payload, String thumbnailPath, String videoPath) {
        Log.i("########## POST: ", endpoint);
        Log.i("########## POST: ", payload);

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(endpoint);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        // FileBody reads its file when the request is written, so both files must still exist
        // during each attempt.
        FileBody videoBody = new FileBody(new File(videoPath));
        FileBody imageBody = new FileBody(new File(thumbnailPath));
        builder.addPart("video", videoBody);
        builder.addPart("thumbnail", imageBody);

        builder.addTextBody("data", payload, ContentType.APPLICATION_JSON);

        post.setEntity(builder.build());
        HttpResponse response2 = null;
        String result = "";
        JSONObject jsonObj = null;
        int code = -1;
        int i = 0;
        String respString = "";
        do {
            try {
                response2 = client.execute(post);
                respString = EntityUtils.toString(response2.getEntity());
                if (respString != null) {
                    try {
                        Log.i("## ClimbersGuide Resp: (" + endpoint + "): ", respString);
                        jsonObj = new JSONObject(respString);
                    } catch (JSONException ex) {
                        Log.e("## ClimbersGuide JsonErr: ", endpoint);
                        ex.printStackTrace();
                    }
                    if (jsonObj != null) {
                        code = getCodeOrZero(jsonObj);
                    }
                }
                if (jsonObj == null || code < 0) {
                    try {
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            i++;
            if (i > RouteUtils.retryLimit && (jsonObj == null || code < 0)) {
                return result;
            }
        } while (jsonObj == null || code < 0);
        result = respString;
        return result;
    }

    /**
     * Runs checkStatusCode on a new thread; nothing is stored from the reply.
     */
    public static void updateFcmTokenAsync(Context context, String payload, String endpoint) {
        Thread thread = new Thread(() -> {
            Log.d("ALLCF_SYNC_UPDATE_FCM_TOKEN", endpoint);
            (new ApiService(context)).checkStatusCode(RouteUtils.baseUrl + endpoint, payload);
        });
        thread.start();
    }

    /**
     * Maps the reply's entity name to its table URI; a missing or unlisted name yields null.
     */
    private Uri entityUri(JSONObject postObj) {
        String entity = "";
        try {
            entity = postObj.getString("entity");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        Uri targetUri = null;
        if (entity.equals("region")) targetUri = ACContentProvider.REGIONS_URI;
        if (entity.equals("spot")) targetUri = ACContentProvider.SPOTS_URI;
        if (entity.equals("sector")) targetUri = ACContentProvider.SECTORS_URI;
        if (entity.equals("image")) targetUri = ACContentProvider.IMAGES_URI;
        if (entity.equals("landsign")) targetUri = ACContentProvider.LANDSIGNS_URI;
        if (entity.equals("route")) targetUri = ACContentProvider.ROUTES_URI;
        if (entity.equals("pitch")) targetUri = ACContentProvider.PITCHES_URI;
        if (entity.equals("track")) targetUri = ACContentProvider.TRACKS_URI;
        return targetUri;
    }

    /**
     * Builds a literal WHERE clause from the deleted entity's hashes, adding parent columns by
     * entity: region and image use hash alone, spot and track add regionhash, sector and landsign
     * add spothash, and route and pitch add sectorhash too. For a route: hash = 'h' AND regionhash
     * = 'r' AND spothash = 's' AND sectorhash = 'c'.
     */
    private String buildHashWhere(JSONObject postObj) {
        String hash = "";
        String regionhash = "";
        String spothash = "";
        String sectorhash = "";
        String entity = "";
        try {
            // If a key is missing the remaining reads are skipped, so later hashes and entity stay
            // empty; an empty entity takes the route-style clause.
            hash = postObj.getString("hash");
            regionhash = postObj.getString("regionhash");
            spothash = postObj.getString("spothash");
            sectorhash = postObj.getString("sectorhash");
            entity = postObj.getString("entity");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Quotes are doubled so server values cannot break out of the SQL literals
        String where = "hash = '" + hash.replace("'", "''") + "'";
        if (!entity.equals("region") && !entity.equals("image")) {
            where += " AND regionhash = '" + regionhash.replace("'", "''") + "'";
            if (!entity.equals("spot") && !entity.equals("track")) {
                where += " AND spothash = '" + spothash.replace("'", "''") + "'";
                if (!entity.equals("landsign") && !entity.equals("sector") && !entity.equals("track"))
                    where += " AND sectorhash = '" + sectorhash.replace("'", "''") + "'";
            }
        }
        return where;
    }

    boolean finished = false;
    HashMap requestMap = new HashMap<>();

    /**
     * Writes one positional row from the server into contentUri and returns its regionhash, or
     * climberid for climbers. It returns "" when actual_update is missing or nothing was written,
     * and null when an image download fails. emptyDownload and deleteRequest decide whether a
     * sector image is fetched, and code is stored as the image's res1int.
     */
    private String applyUpdate(JSONArray resultArray, URL regionImgUrl, Uri contentUri, boolean emptyDownload, boolean deleteRequest, int code){
        String entityHash = "";

        ContentResolver resolver = context.getContentResolver();

        ContentValues update = new ContentValues();

        String[] arr = new String[0];
        int[] types = new int[0];
        // Each table has parallel arrays of column names and type codes in FieldTables; a URI not
        // listed leaves both empty, and then no column is filled.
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
        if (contentUri.equals(ACContentProvider.LANDSIGNS_URI))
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

        // Entries past the end of the type list are ignored, so a 30-entry row against 25 types
        // fills 25 columns.
        for (int ii=0; ii < resultArray.length(); ii++) {
            if (ii < types.length) {
                try {
                    // Type 0 is long, 1 text, 2 double and anything else text; a failing entry is
                    // logged and skipped, leaving that column out.
                    switch (types[ii]) {
                        case 0:
                            update.put(arr[ii], resultArray.getLong(ii));
                            break;
                        case 1:
                            // spline and trackspline arrive as hex text and are stored as the
                            // bytes SplineCodec.hexToBytes returns.
                            if ((!arr[ii].equals("spline")) && (!arr[ii].equals("trackspline"))) {
                                // A JSON null reads back as the text "null" and is not put, so on
                                // update the stored column keeps its value.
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
                    e.printStackTrace();
                }
            }
        }

        long updatems = 0;

        try {
            // A row without actual_update makes the unboxing throw, and the method returns ""
            // without writing.
            updatems = update.getAsLong("actual_update");
        } catch (NullPointerException e) {
            e.printStackTrace();
            return entityHash;
        }

        // dirty holds the server's update time for this row, the same value later stored as the
        // table's last update.
        update.put("dirty", updatems);

        // Climber rows keep their update column; other tables drop it.
        if (!contentUri.equals(ACContentProvider.CLIMBERS_URI)) update.remove("update");

        update.remove("actual_update");

        if (contentUri.equals(ACContentProvider.ROUTES_URI))
        {
            // The order column is renamed to routeorder before writing.
            update.put("routeorder", update.getAsInteger("order"));
            update.remove("order");
        }

        // buildWhereClause and buildWhereArgs pick the match for each table; they must stay in
        // step, as the clause's placeholders are filled by the args in order.
        String where = buildWhereClause(contentUri, update);
        String[] whereArgs = buildWhereArgs(contentUri, update);


        Cursor cursor;
        if (contentUri.equals(ACContentProvider.IMAGES_URI))
        {
            cursor =  resolver.query(contentUri, null, where, whereArgs, null);

            String localuri = "";
            if (!cursor.moveToFirst()
                    || (localuri = cursor.getString(cursor.getColumnIndexOrThrow("localuri"))) == null
                    || localuri.isEmpty()) {
                // Without a stored non-empty localuri, emptyDownload is forced false, so a sector
                // image with no file stays without one unless deleteRequest is set.
                emptyDownload = false;
            }
            File destFile;
            String sectorHash = update.getAsString("sectorhash");
            // Sector images are only fetched when already downloaded or explicitly requested
            if ((sectorHash == null || sectorHash.isEmpty()) || emptyDownload || deleteRequest) {
                // ImageFiles.downloadAndSaveImage files the image under its region, spot and
                // sector hashes and returns the saved file or null.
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
                    // A failed download broadcasts -1 and returns null before writing, leaving the
                    // stored row as it was.
                    Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
                    intent.putExtra("com.postas.android.melnetia.EXTRA", -1);
                    context.sendBroadcast(intent);

                    return null;
                }
            }
            else
            {
                // Skipping the file clears localuri and un-caches the region, spot and sector
                // above it.
                update.put("localuri", "");
                clearCachedFlags(update);
            }
            // processDownload passes the request's resolution here, so res1int records the
            // resolution the image was fetched at.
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
                    // The avatar file is named after the SHA-1 of climberid plus .jpg, so a
                    // climber keeps one file name across downloads.
                    hash = new Sha1Hasher().hash(climberid).toString() +".jpg";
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
                // The saved path replaces the URL; an empty climberavatarpath skips the download
                // and keeps the empty value.
                update.put("climberavatarpath", fullPath);
            }
        }

        //region info report
        if (contentUri.equals(ACContentProvider.REGIONS_URI)) {

            // The stored values are read before this update writes the new ones, so the test
            // compares old values against incoming ones.
            Cursor cursor1 = resolver.query(ACContentProvider.REGIONS_URI, null, "hash = ?", new String[]{String.valueOf(update.get("hash"))}, null);
            int res1Real = 0;
            int regionCached = 0;
            int res9int = 0;
            if (cursor1.moveToFirst()) {
                res1Real= (int)cursor1.getDouble(cursor1.getColumnIndexOrThrow("res1real"));
                regionCached = cursor1.getInt(cursor1.getColumnIndexOrThrow("cached"));
                res9int= cursor1.getInt(cursor1.getColumnIndexOrThrow("res9int"));
            }
            // A notification fires when the stored res1real is positive and below the incoming
            // res9int, or the region is cached and its stored res9int is lower. Example: stored
            // res1real 3 and incoming 5 notify; a stored 0 on an uncached region does not.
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
                // A fixed notification id means each new announcement replaces the previous one.
                notificationManager.notify(34567890, notification);
            }
            cursor1.close();
        }

        Uri inserteduri = null;
        // Update first and insert only when no row matched, so a row seen before is overwritten in
        // place.
        int updates = resolver.update(contentUri, update, where, whereArgs);
        if (updates == 0) {
            inserteduri = resolver.insert(contentUri, update);
            // A newly inserted sector is not cached yet, so its region and spot flags are cleared
            // too.
            if (inserteduri != null && contentUri.equals(ACContentProvider.SECTORS_URI)) {
                clearCachedFlags(update);
            }
        }

        if ((inserteduri == null) && (updates==0))
        {
            return entityHash;
        }
        else
        {
            if (contentUri.equals(ACContentProvider.REGIONS_URI)) {
                // Each table keeps its own last-update key; saveUpdateTime stores the larger of
                // the old value and this row's time.
                saveUpdateTime("regionupdate", updatems);

                // Region, spot, sector, landsign and route rows also refresh their
                // search-suggestion row; images, pitches, tracks and climbers do not.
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

            if (contentUri.equals(ACContentProvider.LANDSIGNS_URI)) {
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
     * Runs handleClimberUpdate on a new thread: hash is posted as the request data, imguri's text
     * names the table to update, and publickey is the local image path for the multipart post.
     */
    public static void uploadAccountAsync(Context context, String hash,
                                          String url, Uri imguri,
                                          String publickey) {
        new Thread(() -> {
            Log.d("ALLCF_SyNC_UPLOAD_ACCOUNT", url);

            ApiService api = new ApiService(context);

            String fullUrl = RouteUtils.baseUrl + url;

            String json = imguri.toString();

            api.handleClimberUpdate(fullUrl, hash, json, publickey);
        }).start();
    }

    /**
     * Deletes the image file behind the row whose hash the reply names; a missing row or empty
     * localuri deletes nothing. The row itself is left for the caller to remove.
     */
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
            // localuri holds a file URI, so its path part is the file to delete.
            filename = Uri.parse(localuri).getPath();
        }
        if (filename!="") {
            File file = new File(filename);
            file.delete();
        }
    }

    /**
     * Runs handleClimberSync on a new thread: deviceid is posted as the data, groupsjson's text
     * names the table and publickey is the local image path.
     */
    public static void uploadGroupAsync(Context context,
                                        String deviceid,
                                        String url,
                                        Uri groupsjson,
                                        String publickey) {
        new Thread(() -> {
            Log.d("ALLCF_SYNC_UPLOAD_GROUP", url);

            ApiService api = new ApiService(context);

            String fullUrl = RouteUtils.baseUrl + url;

            String json = groupsjson.toString();

            api.handleClimberSync(fullUrl, deviceid, json, publickey);
        }).start();
    }

    /**
     * Each batch call saves progress, leaves the thumbnail flag off and has code 0 and no parent;
     * sendhashes becomes processDownload's notfirstupdate, which turns on per-row progress
     * counting.
     */
    private void sendRequest(JSONObject payload, String url, Uri contentUri, boolean sendhashes) {
        String erroruri = contentUri.toString();
        String fullUrl = RouteUtils.baseUrl + url;
        processDownload(fullUrl, payload.toString(), erroruri, true, false, 0, sendhashes, null);
    }

    /**
     * For spots, tracks, sectors and landsigns the clause reads hash=? AND name = ? OR hash=? AND
     * regionhash = ?; since AND binds tighter than OR, a row matches with the same hash and either
     * the same name or the same region. An unlisted table gets "" here and null arguments.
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
                    contentUri.equals(ACContentProvider.LANDSIGNS_URI)) {
                return where + " AND name = ? OR " + where + " AND regionhash = ?";
            }
        }
        return "";
    }

    /**
     * Arguments in the order buildWhereClause's placeholders expect; a missing value becomes the
     * text "null" and a missing name becomes "". For a sector: {h, name, h, regionhash}.
     */
    private String[] buildWhereArgs(Uri contentUri, ContentValues update) {
        if (contentUri.equals(ACContentProvider.CLIMBERS_URI)) {
            return new String[]{String.valueOf(update.getAsString("climberid"))};
        }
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
                contentUri.equals(ACContentProvider.LANDSIGNS_URI)) {
            String tempname = update.getAsString("name");
            if (tempname == null) tempname = "";
            return new String[]{hash, tempname, hash, String.valueOf(update.getAsString("regionhash"))};
        }
        return null;
    }

    /**
     * Adds four lists to payload for the region, or for the spot when contentUri is the spots
     * table: sectors not yet cached as [hash, spothash, regionhash], images with a local file, and
     * the route and pitch hashes. The same selection runs on each table, so each needs regionhash
     * and spothash columns.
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
        // String.valueOf turns a null hash into "null", so the query then matches rows whose
        // regionhash is that text.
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

        // Only the hash column is read from the remaining tables.
        projections = new String[] { "hash" };
        where = "localuri IS NOT NULL AND localuri != ''";
        selection = select + " AND " + where;

        cursor = resolver.query(ACContentProvider.IMAGES_URI, projections, selection, selectArgs, null);
        while (cursor.moveToNext()) {
            String hash = cursor.getString(cursor.getColumnIndexOrThrow("hash"));
            photos.put(hash);
        }
        cursor.close();

        // Routes and pitches are listed without any cached or file condition.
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
     * Stores the larger of updatems and the stored value, so timestamps only move forward: stored
     * 1700 and new 1650 leave 1700. The FacebookSdk application context opens the same preferences
     * file that context would.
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
     * Counts down the initial-download queue while notfirstupdate is below 1. When it reaches zero
     * or less, notfirstupdate is set and FINISH_DOWNLOAD broadcast, after which calls change
     * nothing; a queue of 1 drops to 0 and finishes.
     */
    private static synchronized void decrementDownloadQueue(Context context) {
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
     * Sends [hash, spothash] of each sector matching selection to /reportcachedsectors/, ignoring
     * the reply, then broadcasts DOWNLOAD with code 9999999 and currentUrl, the region hash, as
     * DATA. selection is used as given, with no arguments.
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

        JSONObject request = SyncRequests.buildPayload(cached, null, FacebookSdk.getApplicationContext(), -1);
        ApiService.postJsonWithRetry(RouteUtils.baseUrl + "/reportcachedsectors/", request.toString());
        Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
        intent.putExtra("com.postas.android.melnetia.DATA", currentUrl);
        intent.putExtra("com.postas.android.melnetia.CODE", 9999999);

        context.sendBroadcast(intent);
    }

    /**
     * Copies entries [startIndex, endIndex) as strings; slicing 120 hashes from 50 to 100 gives 50
     * entries. A failed read stops the copy and returns what was copied so far.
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
     * Builds a batch request from entries [startIndex, endIndex) plus deviceid and the stored
     * account login, "" when none is stored.
     */
    private JSONObject buildAuthPayload(JSONArray source, int startIndex, int endIndex) {
        JSONObject payload = new JSONObject();
        JSONArray dataArray = new JSONArray();

        try {
            for (int i = startIndex; i < endIndex; i++) {
                dataArray.put(source.getString(i));
            }
            // This is the same android_id value addDeviceInfo sends.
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
     * Returns the array under key, or null when the reply is not an object or lacks that key.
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

    /**
     * Sets cached to 1 at the downloaded table level and cascades: a region marks its spots and
     * sectors, a spot marks its sectors, and a sector or spot completes its parent when each
     * sibling is cached. Sectors cached this way are reported to the server. The hashes are placed
     * in the selections literally.
     */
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
            reportCachedSectors(childSelection, regionHash);
        } else {
            // For non-region tables the selection is left open so the spot or sector branch can
            // append the hash and closing quote.
            selection = "hash = '";
        }

        if (Uri.parse(uri).equals(ACContentProvider.SPOTS_URI)) {
            // A cached spot also marks all of its sectors:
            selection = selection + spotHash + "'";
            String childSelection = "regionhash = '" + regionHash + "' AND spothash = '" + spotHash + "'";
            contentResolver.update(ACContentProvider.SECTORS_URI, cachedValues, childSelection, null);
            reportCachedSectors(childSelection, regionHash);
        }

        if (Uri.parse(uri).equals(ACContentProvider.SECTORS_URI)) {
            selection = selection + sectorHash + "'";
            // Only the sector's own row is reported here, before its cached flag is written.
            reportCachedSectors(selection, regionHash);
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
            // The spot is marked when no sector of it is left uncached; a spot whose query finds
            // no sectors also passes with 0 >= 0.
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
            // The region is marked once all its spots are cached; a spot marked above already
            // counts, since this query runs after that update.
            if (cachedCount >= cursor.getCount()) {
                String regionSelection = "hash = ?";
                contentResolver.update(ACContentProvider.REGIONS_URI, cachedValues, regionSelection,
                        new String[]{regionHash});
            }
            cursor.close();
        }
    }

    /**
     * For route values, stores the newest dirty as routeupdate and builds the suggestion rows; for
     * other tables the returned array holds only nulls of the same length.
     */
    ContentValues[] prepareRouteValues(ContentValues[] values, Uri uri) {
        ContentValues[] searchSuggestions = new ContentValues[values.length];
        int i = 0;
        for (ContentValues routeValues : values) {
            if (uri.equals(ACContentProvider.ROUTES_URI)) {
                saveUpdateTime("routeupdate", routeValues.getAsLong("dirty"));
                searchSuggestions[i] = buildRouteValues(routeValues);
                i++;
            }
        }
        return searchSuggestions;
    }

    /**
     * Posts a code and on code 1 stores a row of sku, regionhash and spothash in uri.
     * CODE_RESPONSE carries the code and, on code 1, the hashes; other codes send empty hashes.
     */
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

        Intent intent = new Intent("com.postas.android.melnetia.CODE_RESPONSE");
        intent.putExtra("com.postas.android.melnetia.CODE", code);
        intent.putExtra("com.postas.android.melnetia.HASH", regionHash);
        intent.putExtra("com.postas.android.melnetia.EXTRA", spotHash);
        context.sendBroadcast(intent);
    }

    /**
     * Stores the reply's "data" as deleteupdate when the code is 1 or less, a missing code
     * counting as 0; saveUpdateTime keeps the newer value.
     */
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

            if (json != null && getCodeOrZero(json) <= 1) {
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

    /**
     * Same as handleDeleteResponse, but the timestamp goes to reportdeleteupdate_.
     */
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

            if (json != null && getCodeOrZero(json) <= 1) {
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

    /**
     * Fetches new messages and saves them. Groups not stored yet get their latest messages and
     * then a syncGroup; stored groups in state 0 are refreshed from maxchattimestamp___; authors
     * without a stored name are reloaded. unreadmessages grows by the messages whose save returns
     * true, and GET_MESSAGES follows.
     */
    public void getMessages(long maxTimestamp, long confirmTimestamp) {

        SharedPreferences preferences = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        JSONObject request = new JSONObject();
        try {
            request.put("maxtimestamp", maxTimestamp);
            request.put("confirmtimestamp", confirmTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String response = postJsonWithRetry(RouteUtils.baseUrl + "/getmessages/",
                SyncRequests.buildPayload(request, null, context, 0).toString());
        if (!response.isEmpty()) {

            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            if (getCodeOrZero(json) == 1) {

                JSONArray messages = new JSONArray();
                try {
                    messages = json.getJSONArray("messages");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                HashMap<String, Boolean> unknownGroups = new HashMap<>();
                HashMap<String, NewsItem> groupsToSync = new HashMap<>();
                HashMap<Object, ClimberInfo> climbersToDownload = new HashMap<>();
                int unread = 0;

                for (int i = 0; i < messages.length(); i++) {
                    JSONObject messageJson = new JSONObject();
                    try {
                        messageJson = messages.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ChatMessage message = new ChatMessage(context, messageJson);
                    NewsItem group = new NewsItem(context, message.picHash);
                    if (group.link == null) {
                        // Group is not stored locally yet:
                        fetchChatLastMessages(message.picHash, 0L);
                        unknownGroups.put(message.picHash, Boolean.TRUE);
                    } else {
                        if (!group.participantsLoaded) {
                            group.reloadFromDb(context);
                        }
                        if (group.state == 0) {
                            // Keyed by link, so a group is refreshed once however many of its
                            // messages arrive.
                            groupsToSync.put(group.link, group);
                        }
                    }

                    // Climbers without a stored name are downloaded afterwards:
                    ClimberInfo climber = new ClimberInfo(context, message.author);
                    String climberName = climber.name;
                    if (climberName == null || climberName.isEmpty()) {
                        climbersToDownload.put(climber.climberId, climber);
                    }

                    // save's true result is what counts a message as unread.
                    if (message.save(context, true)) {
                        unread++;
                    }
                }

                for (ClimberInfo climber : climbersToDownload.values()) {
                    climber.loadFromDatabase(context);
                }

                Long lastChatTimestamp = preferences.getLong("maxchattimestamp___", 0L);
                for (NewsItem group : groupsToSync.values()) {
                    fetchChatLastMessages(group.link, lastChatTimestamp);
                }

                for (String groupHash : unknownGroups.keySet()) {
                    syncGroup(groupHash, null);
                }

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("unreadmessages", preferences.getInt("unreadmessages", 0) + unread);
                editor.commit();

                Intent intent = new Intent("com.postas.android.melnetia.GET_MESSAGES");
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Stores an image batch. Images already downloaded, or without an image value, are downloaded
     * now (all of them when downloadAll) and inserted with their files; the rest are inserted
     * without a file and their sector, spot and region un-cached. The batch's rows are deleted
     * before the inserts. Entry 2 of each object is its hash and entry 15 its image value.
     */
    void syncImages(String data, Uri imagesUri, String regionsHash, boolean isChat, boolean downloadAll, int numberOfItemsToDownload) {

        // Get preferences:
        SharedPreferences preferences = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Parse the JSON:
        JSONArray jsonObjects = parseDataArray(data);
        JSONArray urlObjects = parseUrlArray(data);

        if (jsonObjects != null && jsonObjects.length() != 0) {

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
                    // One placeholder per hash: three hashes give the list (?,?,?) once the
                    // trailing comma is cut.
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
                // Rows with a non-null localuri are fetched, and the loop below keeps only those
                // with a non-empty one as downloaded.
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

                        // A hash not among the downloaded ones with a non-empty image value goes
                        // to notCachedJsons and stays out of the download lists.
                        if (!downloadedHashes.contains(iter.next()) && img != null && !img.isEmpty()) {
                            notCachedJsons.add(jsonObjects.getJSONArray(index));
                            continue;
                        }
                        dataArrayJsons.add(jsonObjects.getJSONArray(index));
                        // The url entry at the same index is paired with the data entry, as the
                        // two reply arrays run in parallel.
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
            // Deletes every row of the batch from both lists, so the inserts below do not
            // duplicate them.
            contentResolver.delete(ACContentProvider.IMAGES_URI, selection, hashArgs);

            // Try synchronizing the images:
            int counter;
            try {
                // numberOfItemsToDownload is passed on as the resolution stored in res1int, and
                // isChat as the flag that counts each row in download progress.
                ContentValues[] urls = downloadImageValues(dataArrayJsons, urlArrayJsons,
                        numberOfItemsToDownload, isChat, preferences, editor);
                // null means a file failed to save; the error broadcasts go out and the method
                // returns before inserting any row of the batch.
                if (urls == null) {

                    Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
                    intent.putExtra("com.postas.android.melnetia.DATA", "");
                    intent.putExtra("com.postas.android.melnetia.URI", "");
                    intent.putExtra("com.postas.android.melnetia.CODE", -1);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    Intent intent2 = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
                    intent2.putExtra("com.postas.android.melnetia.DATA", "");
                    intent2.putExtra("com.postas.android.melnetia.URI", "");
                    intent2.putExtra("com.postas.android.melnetia.CODE", -1);
                    intent2.putExtra("com.postas.android.melnetia.HASH", preferences.getInt("downloaded", 0));
                    intent2.putExtra("com.postas.android.melnetia.EXTRA", preferences.getInt("tobedownloaded", 0));
                    context.sendBroadcast(intent2);
                    return;
                }
                counter = contentResolver.bulkInsert(ACContentProvider.IMAGES_URI, urls);
                // One broadcast per image, sent once the rows are stored so receivers can reload them.
                for (int i = 0; i < urls.length; i++) {
                    Intent done = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
                    done.putExtra("com.postas.android.melnetia.DATA", "");
                    done.putExtra("com.postas.android.melnetia.URI", "");
                    done.putExtra("com.postas.android.melnetia.CODE", cache);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(done);
                }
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

            // The maps collect each distinct sector, spot and region of the rows stored without
            // files.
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
                // Sector flags are matched together with their spot, and spot flags with their
                // region.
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

            // Timestamps are saved only when the two inserts together stored as many rows as the
            // reply had: 6 downloaded plus 4 without files for 10 objects passes. Only the rows
            // without files are read for times.
            if (counter == jsonObjects.length()) {
                // Save last update time if there's equal number of items:
                for (int i = 0; i < values.length; i++) {
                    saveUpdateTime("imageupdate", values[i].getAsLong("dirty"));
                }
            }
        }
    }

    /**
     * Parses route or pitch rows and bulk-inserts them into uri. continent is processDownload's
     * code; when it is zero or more each row advances the "r" progress of its region. For
     * /getimageroutes/ a BROADCAST_DOWNLOAD_IMAGE reports the inserted count, or an error flag
     * when the reply has no data.
     */
    void syncRoutes(String data, Uri uri, String urlPostfix, int continent, Uri searchSuggestionsUri) {

        // Parse the JSON:
        JSONArray jsonObjects = parseDataArray(data);
        if (jsonObjects == null) {
            if (urlPostfix.equals(RouteUtils.baseUrl + "/getimageroutes/"))
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD_IMAGE").putExtra("error", true));
            return;
        }

        // Get preferences:
        Context context = this.context;
        SharedPreferences preferences = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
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
            // Suggestion rows are added only when every row of the batch was inserted.
            if (counter == jsonObjects.length()) {
                ContentValues[] searchSuggestions = prepareRouteValues(values, uri);
                contentResolver.bulkInsert(ACContentProvider.SEARCH_SUGGESTIONS_URI, searchSuggestions);
            }

        }

        // Send back a broadcast for image route requests:
        if (urlPostfix.equals(RouteUtils.baseUrl + "/getimageroutes/")) {
            Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
            intent.putExtra("com.postas.android.melnetia.DATA", "");
            intent.putExtra("com.postas.android.melnetia.URI", uri);
            intent.putExtra("com.postas.android.melnetia.CODE", counter);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

    }

    /**
     * Upserts the groups of a code-1 reply into uri by climberid and removes obsolete groups from
     * the redpoints and relations tables. Group fields go to generic columns: name to climbernick,
     * hash to climberid, creator to sectorhash, update to dirty, color to res2text, members to
     * res1int and posts to res2int.
     */
    void handleGroupsResponse(String url, String body, String uri) {

        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {

            JSONObject json = null;

            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            int code = getCodeOrZero(json);
            if (code == 1) {

                JSONArray groups = new JSONArray();
                JSONArray obsollete = new JSONArray();

                try {
                    // Get objects:
                    groups = json.getJSONArray("groups");
                    // The key is read as spelled in the reply; if it is missing, the groups
                    // already read are still stored but allmembers is not read.
                    obsollete = json.getJSONArray("obsolette");

                    int allMembers = json.getInt("allmembers");
                    if (allMembers > 0) {
                        SharedPreferences preferences = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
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
                        // action_start and action_end become 1.0 when positive and 0.0 otherwise.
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

    /**
     * For a code-1 reply, writes each owner's email to res10text and name to res9text of the
     * region row with the same hash; regions not stored locally are not created.
     */
    void handleOwnersResponse(String url, String body, String uri) {

        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {

            JSONObject json = null;

            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            int code = getCodeOrZero(json);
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

    /**
     * Starts a full download. The reply to entry lists five hash sets; their totals go to per-hash
     * preferences, a DownloadCompleteReceiver is registered, and the sets are requested in batches
     * of 50. hash is the region hash, arg2 the spot hash and arg3 the sector hash. Code 3, or an
     * unreadable code, shows an access-denied toast and broadcasts INDEX_GOT with 0.
     */
    void startDownload(String entry, String request, String uri, String hash, String arg2, String arg3) throws JSONException {
        JSONObject doc = new JSONObject();
        Intent intent = new Intent();

        try {
            doc = new JSONObject(request);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        // The request also lists the sectors, images, routes and pitches already held for the
        // region or spot.
        String hashes = postJsonWithRetry(
                entry,
                addPendingHashes(doc, uri, hash, arg2).toString());

        if(hashes.isEmpty()) {
            return;
        }
        JSONObject responseData = null;
        int queryResultCode = 0;
        try {
             responseData = new JSONObject(hashes);
             // getInt throws when code is missing or not numeric, and that case is handled as code
             // 3.
             queryResultCode = responseData.getInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
            queryResultCode = 3;
        }

        if(queryResultCode == 3){
            // A Toast must be shown from the main looper, so it is posted there from this worker
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(FacebookSdk.getApplicationContext(),
                    context.getResources().getString(R.string.access_denied), Toast.LENGTH_LONG).show());
            intent.setAction("com.postas.android.melnetia.BROADCAST_INDEX_GOT");
            intent.putExtra("com.postas.android.melnetia.DATA", 0);
            intent.putExtra("com.postas.android.melnetia.HASH", context.getResources().getString(R.string.access_denied));
            context.sendBroadcast(intent);
            return;
        }
        // first goes to /downloadnewestimages/, second to /downloadroutes/, last to
        // /downloadpitches/, another to /downloadsigns/ and oncemore to /downloadtracks/. A
        // missing list throws JSONException to the caller.
        JSONArray routehashes = responseData.getJSONArray("first");
        JSONArray imgroutehashes = responseData.getJSONArray("second");
        JSONArray projecthashes = responseData.getJSONArray("last");
        JSONArray anchorhashes = responseData.getJSONArray("another");
        JSONArray tracks = responseData.getJSONArray("oncemore");
        this.hash = hash;
        // dup is the total of all five lists and is announced as DATA in INDEX_GOT.
        int dup = routehashes.length() + imgroutehashes.length() +projecthashes.length()+anchorhashes.length()+tracks.length();

        intent.setAction("com.postas.android.melnetia.BROADCAST_INDEX_GOT");
        intent.putExtra("com.postas.android.melnetia.DATA", dup);
        intent.putExtra("com.postas.android.melnetia.HASH", hash);
        context.sendBroadcast(intent);
        SharedPreferences sharedPref = FacebookSdk.getApplicationContext().getSharedPreferences(
                "com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // With nothing to fetch, the counters are set to the 9999999 finished marker and one
        // progress call reaches finishDownload; no receiver is registered on this path, so
        // markCached does not run.
        if(dup == 0) {
            editor.putInt("todownload" + hash, dup);
            editor.putInt("todownloadr" + hash, imgroutehashes.length());
            editor.putInt("todownloado" + hash, routehashes.length()+projecthashes.length()+anchorhashes.length()+tracks.length());
            editor.putInt("downloaded" + hash, 9999999);
            editor.putInt("downloadedr" + hash, 9999999);
            editor.putInt("downloadedo" + hash, 9999999);
            editor.commit();
            updateDownloadProgress(sharedPref, editor, uri, hash, "");
            return;
        }
        editor.putInt("todownload" + hash, dup);
        editor.putInt("todownloadr" + hash, imgroutehashes.length());
        editor.putInt("todownloado" + hash, routehashes.length()+projecthashes.length()+anchorhashes.length()+tracks.length());
        Log.e("#$ALALAL", "ToDownload " +  dup);
        editor.putInt("downloaded" + hash, 0);
        editor.putInt("downloadedr" + hash, 0);
        editor.putInt("downloadedo" + hash, 0);
        editor.commit();
        running = false;
        batchComplete = false;
        SyncRequests mInstance = new SyncRequests(context, RouteUtils.baseUrl, 0);
        mInstance.uploadNewsGroupUpdates();
        mInstance.requestRelations();

        // Registration comes before the first batch so that a finishDownload during the batches is
        // caught.
        IntentFilter broadcastInten = new IntentFilter("com.postas.android.melnetia.BROADCAST_DOWNLOAD_COMPLETE");
        broadcastInten.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new ApiService.DownloadCompleteReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, broadcastInten);
        } else {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, broadcastInten);
        }

            // These values become markCached's table URI, region, spot and sector hashes.
            receiver.prefix = uri;
            receiver.hash = hash;
            receiver.body = arg2;
            receiver.endpoint = arg3;


        // Each list is requested in batches of 50 entries
        cache.put(hash,0);
        // Route batches each run on their own thread. The +1 happens on the new thread and the +50
        // on this one, so the code a route batch receives depends on thread timing.
        for (int i = 0; i < imgroutehashes.length(); i=(i + 50)) {
            final int start = i;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    cache.put(hash,((Integer)cache.get(hash))+1);
                    processDownload(RouteUtils.baseUrl + "/downloadroutes/",
                            wrapDataArray(sliceJsonArray(imgroutehashes, start, imgroutehashes.length() < start + 50 ? imgroutehashes.length() : (start + 50)), request),
                            ACContentProvider.ROUTES_URI.toString(),
                            false,
                            false,
                            (Integer)cache.get(hash),
                            true,
                            Uri.parse(uri));

                }

            }).start();

            cache.put(hash,((Integer)cache.get(hash))+50);
        }
        // The first list goes to /downloadnewestimages/ with a parent URI set, so processDownload
        // applies each image row through applyUpdate with saveProgress and thumbnail true. This
        // loop and the ones after it run one batch after another on this thread.
        for (int i = 0; i < routehashes.length(); i = (i+50)) {
            cache.put(hash,((Integer)cache.get(hash))+1);
            // With no route batches and 120 image hashes, the batches get codes 1, 52 and 103 as
            // the counter moves 0, 1, 51, 52, 102, 103, 153.
            processDownload(RouteUtils.baseUrl + "/downloadnewestimages/",
                    wrapDataArray(sliceJsonArray(routehashes, i, routehashes.length() < i + 50 ? routehashes.length() : (i + 50)), request),
                    ACContentProvider.IMAGES_URI.toString(),
                    true,
                    true,
                    (Integer)cache.get(hash),
                    true,
                    Uri.parse(uri));
            cache.put(hash,((Integer)cache.get(hash))+50);
        }
        for (int i = 0; i < projecthashes.length(); i = i + 50) {
            cache.put(hash,((Integer)cache.get(hash))+1);
            processDownload(RouteUtils.baseUrl + "/downloadpitches/",
                    wrapDataArray(sliceJsonArray(projecthashes, i, projecthashes.length() < i + 50 ? projecthashes.length() : (i + 50)), request),
                    ACContentProvider.PITCHES_URI.toString(),
                    false,
                    false,
                    (Integer)cache.get(hash),
                    true,
                    null);
            cache.put(hash,((Integer)cache.get(hash))+50);
        }
        for (int i = 0; i < anchorhashes.length(); i = i+50) {
            cache.put(hash,((Integer)cache.get(hash))+1);
            processDownload(RouteUtils.baseUrl + "/downloadsigns/",
                    wrapDataArray(sliceJsonArray(anchorhashes, i, anchorhashes.length() < i + 50 ? anchorhashes.length() : (i + 50)), request),
                    ACContentProvider.LANDSIGNS_URI.toString(),
                    false,
                    false,
                    (Integer)cache.get(hash),
                    true,
                    null);
            cache.put(hash,((Integer)cache.get(hash))+50);
        }
        for (int i = 0; i < tracks.length(); i = i+50) {
            cache.put(hash,((Integer)cache.get(hash))+1);
            processDownload(RouteUtils.baseUrl + "/downloadtracks/",
                    wrapDataArray(sliceJsonArray(tracks, i, tracks.length() < i + 50 ? tracks.length() : (i + 50)), request),
                    ACContentProvider.TRACKS_URI.toString(),
                    false,
                    false,
                    (Integer)cache.get(hash),
                    true,
                    null);
            cache.put(hash,((Integer)cache.get(hash))+50);
        }

    }

    /**
     * For a code-1 reply, empties PROJECTS_URI and inserts one row per recommendation; fields land
     * in generic columns, such as score in res1real, name in res1text, intname in climberid and
     * imghash in climbername. A code-1 reply without the list still empties the table.
     */
    void fetchRecommendations(String endpoint, String requestBody, String uri){
        Log.d("ALLCMREC", "Start Getting Recs");
        String response = postJsonWithRetry(endpoint, requestBody);
        if (response.isEmpty()) {
            return;
        }
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (getCodeOrZero(jObj) == 1){
            Log.d("ALLCMREC", "GOT RECs!");
            JSONArray recs = new JSONArray();
            try {
                recs = (JSONArray) jObj.getJSONArray("recommendations");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            String regionhash="";
            String spothash="";
            String sectorhash="";
            String routehash="";
            Integer grade=0;
            Integer secgrade=0;
            Integer rates_count=0;
            Double ascents_count=0.0;
            Double score=0.0;
            Integer type=0;
            String name="";
            String intname="";
            String location="";
            String ascented_by_self="";
            String imghash="";
            ContentResolver mResolver = context.getContentResolver();
            ContentValues[] entries = new ContentValues[recs.length()];
            for (int i = 0; i < recs.length(); i++) {
                try {
                    JSONObject reco = recs.getJSONObject(i);
                    regionhash = reco.getString("regionhash");
                    spothash = reco.getString("spothash");
                    sectorhash = reco.getString("sectorhash");
                    routehash = reco.getString("hash");
                    grade = reco.getInt("grade");
                    secgrade = reco.getInt("secgrade");
                    rates_count = reco.getInt("rates_count");
                    ascents_count = reco.getDouble("ascents_count");
                    score = reco.getDouble("score");
                    type = reco.getInt("rtype");
                    name = reco.getString("name");
                    intname = reco.getString("intname");
                    location =reco.getString("location");
                    ascented_by_self =reco.getString("ascented_by_self");
                    imghash =reco.getString("imghash");

                    entries[i] = new ContentValues();
                    entries[i].put("regionhash", regionhash);
                    entries[i].put("spothash", spothash);
                    entries[i].put("sectorhash", sectorhash);
                    entries[i].put("routehash", routehash);
                    entries[i].put("res1int", grade);
                    entries[i].put("res2int", secgrade);
                    entries[i].put("dirty", type);
                    entries[i].put("date", rates_count);
                    entries[i].put("res2real", ascents_count);
                    entries[i].put("res1real", score);
                    entries[i].put("res1text", name);
                    entries[i].put("res2text", location);
                    entries[i].put("climberid", intname);
                    entries[i].put("climbernick", ascented_by_self);
                    entries[i].put("climbername", imghash);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log.d("ALLCMREC", "PRE SAVE...");
            mResolver.delete(ACContentProvider.PROJECTS_URI, null,null);
            mResolver.bulkInsert(ACContentProvider.PROJECTS_URI, entries);
            Log.d("ALLCMREC", "RECs SAVED!!");
        }
    }

    /**
     * Deletes each entity listed under "data" of the reply; a bad entry is logged and the rest
     * continue. A reply without "data" deletes nothing.
     */
    void syncObjects(String url, String dataUrl) {
        String response = postJsonWithRetry(url, dataUrl);
        if(response.isEmpty()) {
            return;
        }
        JSONArray idList = parseDataArrayFallback(response);
        if (idList == null) return;
        for(int i = 0; i < idList.length(); i++) {
            try {
                deleteEntity(idList.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces uri's contents with the reply's relations. Because the table is emptied first, the
     * lookup finds a row only when the reply repeats a hash, and the later entry then overwrites
     * it. Afterwards climbers are reloaded and their ids and statuses posted to /getnews/ for
     * REPORTS_URI.
     */
    void syncRelations(String url, String dataUrl, String uri) {
        String response = postJsonWithRetry(url, dataUrl);
        if (response.isEmpty()) {
            return;
        }
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (getCodeOrZero(jObj) == 1) {
            JSONArray relations = new JSONArray();
            try {
                relations = (JSONArray) jObj.getJSONArray("relations");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            ContentResolver mResolver = context.getContentResolver();
            String climberid;
            mResolver.delete(Uri.parse(uri), null,null);
            for (int i = 0; i < relations.length(); i++) {
                try {
                    JSONObject rel = relations.getJSONObject(i);
                    ContentValues entry = new ContentValues();
                    climberid = rel.getString("hash");
                    entry.put("climberid", climberid);
                    entry.put("isactive", rel.getInt("entity"));
                    entry.put("res1int", rel.getInt("restricted"));
                    if(rel.has("sectorhash") && !rel.isNull("sectorhash")) {
                        entry.put("res1text", rel.getString("sectorhash"));
                        entry.put("res2text", rel.getString("spothash"));
                    }

                    Cursor c = mResolver.query(Uri.parse(uri), null, "climberid = ?", new String[]{climberid}, null);
                    if (c.getCount() > 0) {
                        c.close();
                        mResolver.update(Uri.parse(uri), entry, "climberid = ?", new String[]{climberid});
                    }
                    else {
                        c.close();
                        mResolver.insert(Uri.parse(uri), entry);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            RouteUtils.loadClimbers(context, false);
            SyncRequests mInstance = new SyncRequests(context, RouteUtils.baseUrl, 0);
            mInstance.uploadNewsState(
                    (String[]) RouteUtils.climberIds.toArray(new String[RouteUtils.climberIds.size()]),
                    (Integer[]) RouteUtils.climberStatuses.toArray(new Integer[RouteUtils.climberStatuses.size()]),
                    ACContentProvider.REPORTS_URI, "/getnews/", false);
        }
    }

    /**
     * Broadcasts the raw id list with the target table and the request's start time, then
     * downloads the listed tables through processDownloadResponse under the key "idlist".
     */
    void downloadIdList(String url, String dataUrl, String otherHash) {
        long started = Calendar.getInstance().getTimeInMillis();
        String response = postJsonWithRetry(url, dataUrl);
        if (response.isEmpty()) {
            return;
        }
        context.sendBroadcast(new Intent("com.postas.android.melnetia.BROADCAST_CHECK").putExtra("com.postas.android.melnetia.DATA", response)
                .putExtra("com.postas.android.melnetia.URI", otherHash).putExtra("com.postas.android.melnetia.STARTED", started));
        processDownloadResponse(response, otherHash, 0L, "idlist", true, url);
    }

    /**
     * Stores the count from "data" as tobedownloaded and resets downloaded. A count of 0, also the
     * result when data is missing, broadcasts zero progress and, once, FINISH_DOWNLOAD with
     * notfirstupdate set; any other count starts SyncRequests.runAutomaticUpdate with the width
     * for the stored image quality.
     */
    void handleDownloadCount(String url, String data) {
        int totalEntities = 0;
        String response = postJsonWithRetry(url, data);
        if(response.isEmpty()) {
            return;
        }

        JSONObject doc = null;
        try {
            doc = new JSONObject(response);
            totalEntities = doc.getInt("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("tobedownloaded", totalEntities);
        editor.putInt("downloaded", 0);
        editor.commit();
        Intent mIntent = null;
        if(totalEntities == 0) {
            mIntent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
            mIntent.putExtra("com.postas.android.melnetia.HASH", 0);
            mIntent.putExtra("com.postas.android.melnetia.EXTRA", 0);
            context.sendBroadcast(mIntent);

            int firstUpdate = sharedPref.getInt("notfirstupdate", 0);
            if(firstUpdate < 1) {
                editor.putInt("notfirstupdate", 1);
                editor.commit();
                mIntent = new Intent("com.postas.android.melnetia.FINISH_DOWNLOAD");
                context.sendBroadcast(mIntent);
            }
        }
        else {
        /*
         * If we have at least one entity to download - start the automatic update
         * with the width that belongs to the chosen image quality
         */
            SyncRequests mInstance = new SyncRequests(context, RouteUtils.baseUrl,
                    RouteUtils.screenWidths[sharedPref.getInt("imagequality", 1)]);
            mInstance.runAutomaticUpdate();
        }
    }

    /**
     * Loads the route search list once. The request carries the last stored row time; each
     * returned row is upserted by globalid and its time saved, and when that time equals the
     * reply's "last" the done flag is set, so later calls return at once.
     */
    void syncRouteSearch(String url, String dataUrl, String uri) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Long searchLastUpdate = sharedPref.getLong("routesearchupdate____", 0L);
        int route_search_updated = sharedPref.getInt("routesearchupdated______", 0);
        if(route_search_updated > 0) {
            Log.i("@@@ SearchRoutes", " Skip");
            return;
        }
        JSONObject doc = null;
        try {
            doc = new JSONObject(dataUrl);
            doc.put("update", searchLastUpdate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String response = postJsonWithRetry(url, doc.toString());
        if(response.isEmpty()) {
            return;
        }
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (getCodeOrZero(jObj) == 1){
            JSONArray dataarray = new JSONArray();
            long lastUpdate = -1L;
            try {
                dataarray = (JSONArray) jObj.getJSONArray("list");
                lastUpdate = jObj.getLong("last");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            ContentValues values;
            ContentResolver mResolver = context.getContentResolver();
            for (int i = 0; i < dataarray.length(); i++) {
                try {
                    JSONObject obj = dataarray.getJSONObject(i);
                    values = new ContentValues();

                    // Keys map to columns: n to name, i to intname, g to grade, s to secgrade, t
                    // to rtype, d to globalid, c to spotname, r to regionname, and u gives the
                    // row's update time.
                    String rpoint_name = obj.getString("n");
                    values.put("name", rpoint_name.toLowerCase());
                    values.put("intname", obj.getString("i").toLowerCase());
                    values.put("grade", obj.getInt("g"));
                    values.put("secgrade", obj.getInt("s"));
                    values.put("rtype", obj.getInt("t"));
                    values.put("globalid", obj.getLong("d"));
                    values.put("spotname", obj.getString("c"));
                    values.put("regionname", obj.getString("r"));

                    GradeLabels gradeFormat = new GradeLabels(
                            context, values.getAsInteger("rtype"));
                    // text1 holds the grade label, the name and, when present, the intname in
                    // brackets; text2 is "spotname. regionname".
                    String txt1 = gradeFormat.getLabel(values.getAsInteger("grade"))
                            + " " + obj.getString("n");

                    if(!values.getAsString("intname").isEmpty()) {
                        txt1 += " (" + obj.getString("i") + ")";
                    }
                    values.put("text1", txt1);
                    values.put("text2",
                            values.getAsString("spotname") + ". "
                                    + values.getAsString("regionname"));

                    long new_update = obj.getLong("u");
                    int result = mResolver.update(Uri.parse(uri), values,
                            "globalid = " + values.getAsLong("globalid"),
                            null);

                    if(result == 0) {
                        // After an insert the result is forced to 1, so inserted rows also advance
                        // the saved time.
                        result = 1;
                        mResolver.insert(Uri.parse(uri), values);
                    }
                    if(result > 0) {
                        editor.putLong("routesearchupdate____", new_update);
                        if(new_update == lastUpdate) {
                            editor.putInt("routesearchupdated______", 1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // One commit after the loop; a failed row leaves the time of the last good row.
            editor.commit();
        }
    }

    public static final String PREFERENCE_MAXLOADEDASCENTDATE = "maxloadedascentdate_________";
    public static final String PREFERENCE_MINLOADEDASCENTDATE = "minloadedascentdate_________";
    public static final String PREFERENCE_RELOADUSERSOCIALACTIVITY = "reloadusersocialactivity_______";
    public static final String PREFERENCE_UNREADNEWS = "unreadnews";
    public static final String PREFERENCE_FILE_KEY = "com.postas.melnetia.PREFERENCE_FILE_KEY";
    public static final String PREFERENCE_UNREADASCENTS = "unreadascents";

    // Handles a server reply with comments, ratings, reports and activity
    // and stores the parsed rows in the content provider.
    void saveJsonToProvider(String url, String body, String providerUri) {
        String result = postJsonWithRetry(url, body);

        if (result.isEmpty()) {
            // An empty reply, an unparsable one or a code other than 1 each send GET_COMMENTS with
            // error set.
            broadcastError("com.postas.android.melnetia.GET_COMMENTS");
            return;
        }

        JSONObject resultData = null;
        try {
            resultData = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (resultData == null) {
            broadcastError("com.postas.android.melnetia.GET_COMMENTS");
            return;
        }

        if (getCodeOrZero(resultData) != 1) {
            broadcastError("com.postas.android.melnetia.GET_COMMENTS");
            return;
        }

        JSONArray eventArray = new JSONArray();
        try {
            eventArray = resultData.getJSONArray("list");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //update or insert the returned events
        ContentValues[] arrayOfValues = new ContentValues[eventArray.length()];

        String type = "";
        if (resultData.has("type") && !resultData.isNull("type")) {
            try {
                type = resultData.getString("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject data;
        ContentResolver contentResolver = context.getContentResolver();

        int entityEnum = -1;
        String toHash;
        // A route list first removes the rows stored for that exact region, spot, sector and route
        // in the ratings, onsights and reports tables, so the reply replaces them.
        if (type.equals("route")) {
            if (Uri.parse(providerUri).equals(ACContentProvider.RATINGS_URI) ||
                    Uri.parse(providerUri).equals(ACContentProvider.ONSIGHTS_URI) ||
                    Uri.parse(providerUri).equals(ACContentProvider.REPORTS_URI)){
                //delete all rows for this spot/sector/route
                String regionHash = "";
                String spotHash = "";
                String sectorHash = "";
                String routeHash = "";
                try {
                    regionHash = resultData.getString("regionhash");
                    spotHash = resultData.getString("spothash");
                    sectorHash = resultData.getString("sectorhash");
                    routeHash = resultData.getString("routehash");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String whereStatement = "regionhash" + " = ? AND " +
                        "spothash" + " = ? AND " +
                        "sectorhash" + " = ? AND " +
                        "routehash" + " = ?";
                contentResolver.delete(Uri.parse(providerUri), whereStatement,
                        new String[]{regionHash, spotHash, sectorHash, routeHash});
            }


        } else {
            // A client list removes every row of that user from the target table.
            if (type.equals("client")) {
                    //delete all rows for this climber
                    String userId = "";
                    try {
                        userId = resultData.getString("userid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String whereStatement = "climberid" + " = ?";
                    contentResolver.delete(Uri.parse(providerUri), whereStatement, new String[]{userId});

            }
            else {
                // Any other type on the ratings table removes the rows aimed at tohash and keeps
                // toentity as the default entity.
                if (Uri.parse(providerUri).equals(ACContentProvider.RATINGS_URI)) {
                    //delete the rows pointing to the returned target
                    toHash = "";
                    try {
                        toHash = resultData.getString("tohash");
                        entityEnum = resultData.getInt("toentity");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String whereStatement = "res2text" + " = ?";
                    contentResolver.delete(Uri.parse(providerUri), whereStatement, new String[]{toHash});
                }
            }
        }

        int unreadNews = 0;
        List<String> deleteRegions = new ArrayList<>();
        for (int i = 0; i < eventArray.length(); i++) {
            // dirty starts at 1 and is replaced by the row's update time when present.
            arrayOfValues[i] = new ContentValues();
            arrayOfValues[i].put("dirty", 1);

            try {
                data = eventArray.getJSONObject(i);

                if (data.has("update") && !data.isNull("update")) {
                    arrayOfValues[i].put("dirty", data.getLong("update"));
                }

                if (data.has("regionhash") && !data.isNull("regionhash")) {
                    arrayOfValues[i].put("regionhash", data.getString("regionhash"));
                }

                if (data.has("spothash") && !data.isNull("spothash")) {
                    arrayOfValues[i].put("spothash", data.getString("spothash"));
                }
                if (data.has("sectorhash") && !data.isNull("sectorhash")) {
                    arrayOfValues[i].put("sectorhash", data.getString("sectorhash"));
                }
                if (data.has("routehash") && !data.isNull("routehash")) {
                    arrayOfValues[i].put("routehash", data.getString("routehash"));
                }

                if (data.has("hash") && !data.isNull("hash")) {
                    arrayOfValues[i].put("res1text", data.getString("hash"));
                }

                if (data.has("tohash") && !data.isNull("tohash")) {
                    arrayOfValues[i].put("res2text", data.getString("tohash"));
                }

                if (data.has("toentity") && !data.isNull("toentity")) {
                    // A row without toentity keeps the value from the previous row or from the
                    // top-level reply.
                    entityEnum = data.getInt("toentity");
                }

                if (data.has("edited") && !data.isNull("edited")) {
                    arrayOfValues[i].put("res8int", data.getBoolean("edited") ? 1 : 0);
                }

                if (data.has("editdate") && !data.isNull("editdate")) {
                    arrayOfValues[i].put("res9int", Long.parseLong(data.getString("editdate")));
                }

                if (!Uri.parse(providerUri).equals(ACContentProvider.ONSIGHTS_URI)) {
                    arrayOfValues[i].put("res1int", entityEnum);
                }

                // climberid, climbernick and date must be present; a missing one jumps to the
                // catch, and the row is still inserted with the columns set so far.
                arrayOfValues[i].put("climberid", data.getString("climberid"));

                if (data.has("climbername") && !data.isNull("climbername")) {
                    arrayOfValues[i].put("climbername", data.getString("climbername"));
                }

                arrayOfValues[i].put("climbernick", data.getString("climbernick"));
                arrayOfValues[i].put("date", Long.parseLong(data.getString("date")));

                if (data.has("hash") && !data.isNull("hash")) {
                    arrayOfValues[i].put("res1text", data.getString("hash"));
                }
                if (data.has("reporttext") && !data.isNull("reporttext")) {
                    arrayOfValues[i].put("reporttext", data.getString("reporttext"));
                }
                if (data.has("importance") && !data.isNull("importance")) {
                    arrayOfValues[i].put("res7int", data.getInt("importance"));
                }

                //non comment related variables
                if (data.has("ascent") && !data.isNull("ascent")) {
                    // ascent overwrites the entity stored in res1int for ascent rows.
                    arrayOfValues[i].put("res1int", data.getInt("ascent"));
                }
                if (data.has("routename") && !data.isNull("routename")) {
                    arrayOfValues[i].put("res3text", data.getString("routename"));
                }
                if (data.has("locationname") && !data.isNull("locationname")) {
                    arrayOfValues[i].put("res4text", data.getString("locationname"));
                }

                if (data.has("routegrade") && !data.isNull("routegrade")) {
                    arrayOfValues[i].put("res3int", data.getInt("routegrade"));
                }
                if (data.has("routesecgrade") && !data.isNull("routesecgrade")) {
                    arrayOfValues[i].put("res4int", data.getInt("routesecgrade"));
                }
                if (data.has("routetype") && !data.isNull("routetype")) {
                    arrayOfValues[i].put("res2int", data.getInt("routetype"));
                    if (data.has("ascent")) {
                        //for ascents the route type is also stored as text
                        arrayOfValues[i].put("res2text", Integer.toString(data.getInt("routetype")));
                    }
                }

                if (data.has("pubdate") && !data.isNull("pubdate")) {
                    arrayOfValues[i].put("res3real", (double)data.getLong("pubdate"));

                    if (type.equals("all")) {
                        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // For type all, the oldest and newest pubdate bounds move outward and
                        // unreadascents rises by one per row; each row commits on its own.
                        long maxLoadedAscentDate = sharedPref.getLong(PREFERENCE_MAXLOADEDASCENTDATE, -1);
                        long minLoadedAscentDate = sharedPref.getLong(PREFERENCE_MINLOADEDASCENTDATE, Long.MAX_VALUE - 1);
                        long pubDate = data.getLong("pubdate");
                        if (pubDate > maxLoadedAscentDate) {
                            editor.putLong(PREFERENCE_MAXLOADEDASCENTDATE, pubDate);
                        }
                        if (pubDate < minLoadedAscentDate) {
                            editor.putLong(PREFERENCE_MINLOADEDASCENTDATE, pubDate);
                        }
                        editor.putInt(PREFERENCE_UNREADASCENTS, sharedPref.getInt(PREFERENCE_UNREADASCENTS, 0) + 1);
                        editor.commit();
                    }
                }

                // userState packs flags: commented adds 1 and rated adds 2, so both give 3. It
                // overwrites any routetype put into res2int above.
                int userState = 0;
                if (data.has("commented") && !data.isNull("commented")){
                    if (data.getInt("commented") > 0) {
                        userState += 1;
                    }
                }
                if (data.has("rated") && !data.isNull("rated")){
                    if (data.getInt("rated") > 0) {
                        userState += 2;
                    }
                }
                arrayOfValues[i].put("res2int", userState);

                if (data.has("comments") && !data.isNull("comments")) {
                    arrayOfValues[i].put("res2real", (float)data.getInt("comments"));
                }
                if (data.has("rates") && !data.isNull("rates")) {
                    arrayOfValues[i].put("res1real", (float)data.getInt("rates"));
                }
                if (data.has("lastcomment") && !data.isNull("lastcomment")) {
                    arrayOfValues[i].put("lastreport", data.getString("lastcomment"));
                }
                if (data.has("lastcommenter") && !data.isNull("lastcommenter")) {
                    arrayOfValues[i].put("lastreporter", data.getString("lastcommenter"));
                }
                if (data.has("lastcommentdate") && !data.isNull("lastcommentdate")) {
                    arrayOfValues[i].put("lastreportdate", Long.parseLong(data.getString("lastcommentdate")));
                }
                if (data.has("reporttitle") && !data.isNull("reporttitle")) {
                    arrayOfValues[i].put("res10text", data.getString("reporttitle"));
                }


                //not comment related attributes
                if (data.has("gradevote1") && !data.isNull("gradevote1")) {
                    arrayOfValues[i].put("votegrade1", data.getInt("gradevote1"));
                }

                if (data.has("gradevote2") && !data.isNull("gradevote2")) {
                    arrayOfValues[i].put("votegrade2", data.getInt("gradevote2"));
                }

                if (data.has("ad_url") && !data.isNull("ad_url")) {
                    arrayOfValues[i].put("res3real", data.getString("ad_url"));
                }
                if (data.has("ad_expiry") && !data.isNull("ad_expiry")) {
                    arrayOfValues[i].put("res6int", Long.parseLong(data.getString("ad_expiry")));
                }

                if (data.has("activity") && !data.isNull("activity")) {
                    int actionValue = data.getInt("activity");
                    // activity is 1-based, so 1 selects the first EntityType. An activity of 0
                    // gives index -1 and throws ArrayIndexOutOfBoundsException, which the
                    // JSONException catch does not handle.
                    EntityType theEntity = EntityType.values()[actionValue - 1];
                    arrayOfValues[i].put("res4int", actionValue);

                    if (data.has("actionregionhash") && !data.isNull("actionregionhash")) {
                        arrayOfValues[i].put("res4text", data.getString("actionregionhash"));
                    }
                    if (data.has("actionspothash") && !data.isNull("actionspothash")) {
                        arrayOfValues[i].put("res5text", data.getString("actionspothash"));
                    }
                    if (data.has("actionsectorhash") && !data.isNull("actionsectorhash")) {
                        arrayOfValues[i].put("res6text", data.getString("actionsectorhash"));
                    }
                    if (data.has("actionroutehash") && !data.isNull("actionroutehash")) {
                        arrayOfValues[i].put("res7text", data.getString("actionroutehash"));
                    }

                    if (data.has("actionascent") && !data.isNull("actionascent")) {
                        arrayOfValues[i].put("res5int", data.getInt("actionascent"));
                    }
                    if (theEntity == EntityType.ASCENT) {
                        Route r = new Route();
                        r.name = data.getString("actionroutename");
                        r.intName = data.getString("actionrouteintname");
                        r.regionHash = data.getString("actionregionhash");
                        r.spotHash = data.getString("actionspothash");
                        r.grade = data.getInt("actionroutegrade");
                        r.secondaryGrade = data.getInt("actionroutesecgrade");
                        r.routeType = data.getInt("actionroutetype");

                        // AscentType is picked by the 0-based actionascent value, unlike activity.
                        String ascentString = RouteUtils.buildAscentText(context,
                                (data.getString("actionascentclimber")),
                                r,
                                AscentType.values()[data.getInt("actionascent")],
                                data.getLong("actionascentdate"));

                        arrayOfValues[i].put("reporttext", ascentString);
                        if (data.has("activityhash") && !data.isNull("activityhash")) {
                            arrayOfValues[i].put("res8text", data.getString("activityhash"));
                        }
                        // For ascents the title moves from res10text to res9text.
                        if (data.has("reporttitle") && !data.isNull("reporttitle")) {
                            arrayOfValues[i].put("res9text", data.getString("reporttitle"));
                            arrayOfValues[i].remove("res10text");
                        }
                    }

                    if (theEntity == EntityType.ROUTE){
                        // Builds the grade label, adding "/" and the secondary grade when it is
                        // above -1; labels "6a" and "6b" give "6a/6b".
                        String routeGradeString = (new GradeLabels(context, data.getInt("actionroutetype")))
                                .getLabel(data.getInt("actionroutegrade"));
                        if (data.getInt("actionroutesecgrade") > -1) {
                            routeGradeString += "/" + (new GradeLabels(context, data.getInt("actionroutetype"))).getLabel(data.getInt("actionroutesecgrade"));
                        }
                        String newReportString = context.getResources().getString(R.string.new_comment) + "\n" +
                                routeGradeString + " " + data.getString("reporttitle");
                        // The new-comment header and grade line are put before the existing report
                        // text, separated by a blank line.
                        arrayOfValues[i].put("reporttext", newReportString + "\n\n" +
                                arrayOfValues[i].getAsString("reporttext"));

                        arrayOfValues[i].remove("res10text");
                        arrayOfValues[i].put("res9text", data.getString("reporttitle"));
                    }
                }

                if (url.equals(RouteUtils.baseUrl + "/getnews/")) {
                    // Runs before this row's delete and the deferred deletes below, so rows
                    // already stored are still found. Each match counts as already read.
                    Cursor c = contentResolver.query(ACContentProvider.REPORTS_URI, null, "res1text" + " = ?",
                            new String[]{String.valueOf(arrayOfValues[i].get("res1text"))}, null);
                    if (c.getCount() > 0) {
                        unreadNews++;
                    }
                    c.close();
                }

                // MAPAD rows are counted as read as well.
                if (entityEnum == EntityType.MAPAD.ordinal()) {
                    unreadNews++;
                }

                if (data.has("regionhash")) {
                    //remember the hashes of the rows to replace, except in the comments provider
                    if (!data.isNull("regionhash") && !Uri.parse(providerUri).equals(ACContentProvider.RATINGS_URI)){
                        // The res1text of rows with a regionhash is collected for deletion before
                        // the bulk insert; ratings rows are kept.
                        deleteRegions.add(String.valueOf(arrayOfValues[i].get("res1text")));
                    }
                }

                //delete the previous row for the same target
                if (data.has("tohash")) {
                    if (!data.isNull("tohash") && !Uri.parse(providerUri).equals(ACContentProvider.RATINGS_URI)) {
                        String whereStatement = "res2text" + " = ?";
                        whereStatement += " AND " + "res1text" + " = ?";
                        String[] whereArgs = new String[]{
                                String.valueOf(arrayOfValues[i].get("res2text")),
                                String.valueOf(arrayOfValues[i].get("res1text"))};
                        if (!Uri.parse(providerUri).equals(ACContentProvider.RATINGS_URI)) {
                            if (url.equals(RouteUtils.baseUrl + "/getnews/")){
                                //this takes the most recent date between postdate or comment date
                                long sortDateInt = arrayOfValues[i].getAsLong("date");
                                long sortDateRep = 0;
                                if (data.has("lastcommentdate") && !data.isNull("lastcommentdate")) {
                                    sortDateRep = arrayOfValues[i].getAsLong("lastreportdate");
                                }
                                arrayOfValues[i].put("res10int", sortDateInt);

                                if (sortDateRep > sortDateInt) {
                                    arrayOfValues[i].put("res10int", sortDateRep);
                                }
                            }
                            // The earlier row with the same target and hash is removed before the
                            // insert.
                            contentResolver.delete(Uri.parse(providerUri), whereStatement, whereArgs);
                        }
                    }
                }

                //save the photos associated with this comment
                if (data.has("pics") && !data.isNull("pics")) {
                    // Pictures and videos are saved right away with the row's hash as their owner
                    // key.
                    JSONArray photoArray = data.getJSONArray("pics");
                    String hash = data.getString("hash");
                    for (int j=0; j<photoArray.length(); j++) {
                        (new PhotoInfo(photoArray.getJSONObject(j), hash)).save(context);
                    }
                }

                //save the videos associated with this comment
                if (data.has("videos") && !data.isNull("videos")) {
                    JSONArray videoArray = data.getJSONArray("videos");
                    String hash = data.getString("hash");
                    for (int j=0; j<videoArray.length(); j++) {
                        (new MediaItem(videoArray.getJSONObject(j), hash)).save(context);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Deleting here, after the loop, keeps the read-state lookups above working against the
        // stored rows.
        for (String deleteRegion : deleteRegions) {
            contentResolver.delete(Uri.parse(providerUri), "res1text" + " = ?", new String[]{deleteRegion});
        }

        contentResolver.bulkInsert(Uri.parse(providerUri), arrayOfValues);

        if (url.equals(RouteUtils.baseUrl + "/getnews/")) {
            SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Unread news grows by the rows not seen before: 10 rows with 3 already stored add 7.
            editor.putInt(PREFERENCE_UNREADNEWS, sharedPref.getInt(PREFERENCE_UNREADNEWS, 0) + eventArray.length() - unreadNews);
            editor.commit();

            Intent newsintent = new Intent("com.postas.android.melnetia.NEWS_PENDING");
            context.sendBroadcast(newsintent);
        }

        if (Uri.parse(providerUri).equals(ACContentProvider.NEWS_URI)) {
            //delete the news rows flagged with res3int = 1
            contentResolver.delete(ACContentProvider.NEWS_URI,
                    "res3int" + " = 1",
                    null);
        }

        if (type.equals("client") && Uri.parse(providerUri).equals(ACContentProvider.ONSIGHTS_URI)) {
            //request a reload of the user's social activity
            SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(PREFERENCE_RELOADUSERSOCIALACTIVITY, 1);
            editor.commit();
        }

        Intent clIntent = new Intent("com.postas.android.melnetia.GET_COMMENTS");
        context.sendBroadcast(clIntent);
    }

	/**
	 * Posts for a temporary id and broadcasts its name when the code is positive, "" otherwise. A
	 * positive weekpromostart is also stored as weekpromostartdate.
	 */
	void handleTempIdAcquired(String url, String payload, String uri) {
		
		String responseJson = postJsonWithRetry(url, payload);
		
		if (responseJson.isEmpty()) return;
		
		JSONObject responseJson2 = null;
		
		try {
			responseJson2 = new JSONObject(responseJson);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		int code = -1;
		String data = "";
		
		try
	     {	         
	         code = getCodeOrZero(responseJson2);
	         // The code is read before name, so a reply without name still yields its code but
	         // broadcasts "".
	         data = responseJson2.getString("name");
	         
	         if (responseJson2.has("weekpromostart") && !responseJson2.isNull("weekpromostart"))
	         {
	        	 long weekpromostartdate = Long.parseLong(responseJson2.getString("weekpromostart"));
	        	 if (weekpromostartdate > 0)
	        	 {
	        		SharedPreferences preferences = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
	        	    SharedPreferences.Editor editor = preferences.edit();

		        	editor.putLong("weekpromostartdate", weekpromostartdate);
		    		editor.commit();
	        	 }
	         }
	     }
	     catch (JSONException e)
	     {
	         e.printStackTrace();
	     }
		
		Intent broadcastIntent = new Intent("com.postas.android.melnetia.BROADCAST_TEMP_ID_ACQUIRED");
		broadcastIntent.putExtra("com.postas.android.melnetia.DATA", (code > 0 ? data : ""));

		context.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * For a code-1 reply, sets dirty to 1 on each row of uri whose _id appears in the reply's "id"
	 * list.
	 */
	void markRowsDirty(String url, String payload, String uri)
	{
		String responseJson = postJsonWithRetry(url, payload);

		if (responseJson.isEmpty()) return;
		JSONObject responseJson2 = null;
		
		try {
			responseJson2 = new JSONObject(responseJson);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		    
		JSONArray ids = new JSONArray();
		int code = -1;
		
		try
	     {	         
	         code = getCodeOrZero(responseJson2);
	         ids = responseJson2.getJSONArray("id");
	     }
	     catch (JSONException e)
	     {
	         e.printStackTrace();
	     }

		if (code == 1) {
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("dirty", 1);
			
			for (int i = 0; i < ids.length(); i++)
		    {
				try {
					
					Uri contentUri = Uri.parse(uri);
					resolver.update(contentUri, values, "_id = ?", new String[] { ids.getString(i) });
					
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
		    }
		}
	}
	
	/**
	 * Fetches a chat's latest messages and saves them; a null timestamp leaves the field out of
	 * the request. Authors without a stored nick are reloaded once each, and GET_MESSAGES follows.
	 */
	public void fetchChatLastMessages(String chatHash, Long timestamp) {
		String url = RouteUtils.baseUrl + "/getchatlastmessages/";

	    JSONObject finalJson = new JSONObject();

	    try {
		    finalJson.put("chathash", chatHash);
		    
		    if (timestamp != null)
		    	finalJson.put("timestamp", timestamp);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	    
	    finalJson = SyncRequests.buildPayload(finalJson, null, context, 0);

	    String responseJson = postJsonWithRetry(url, finalJson.toString());

		if (responseJson.isEmpty()) return;
		JSONObject responseJson2 = null;
		
		try {
			responseJson2 = new JSONObject(responseJson);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		    
		int code = getCodeOrZero(responseJson2);

		if (code == 1) {
			JSONArray messages = new JSONArray();
			
			try {
				messages = responseJson2.getJSONArray("messages");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HashMap map = new HashMap();
			
			for (int i = 0; i < messages.length(); i++)
		    {
				JSONObject obj = new JSONObject();
				try
			     {	         
			         obj = messages.getJSONObject(i);
			     }
			     catch (JSONException e)
			     {
			         e.printStackTrace();
			     }
				
				ChatMessage msg = new ChatMessage(context, obj);
				ClimberInfo upload = new ClimberInfo(context, msg.author);
				
				if (upload.nick == null || upload.nick.isEmpty())
				{
					map.put(upload.climberId, upload);
				}
				
				// false is passed as save's flag here, while getMessages passes true and counts
				// the result.
				msg.save(context, false);
		    }
			
			for (ClimberInfo upload : (Collection<ClimberInfo>) map.values())
			{
				upload.loadFromDatabase(context);
			}
			
			Intent broadcastIntent = new Intent("com.postas.android.melnetia.GET_MESSAGES");
			context.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * For a code-1 reply, deletes the REDPOINTS_URI rows of the climber hash it returns; uri is
	 * not the target.
	 */
	void deleteClimberRows(String url, String payload, String uri)
	{
		String responseJson = postJsonWithRetry(url, payload);

		if (responseJson.isEmpty()) return;
		JSONObject responseJson2 = null;
		
		try {
			responseJson2 = new JSONObject(responseJson);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		    
		int code = -1;
		String climberId = "";

		try
	     {	         
	         code = getCodeOrZero(responseJson2);
	         climberId = responseJson2.getString("hash");
	     }
	     catch (JSONException e)
	     {
	         e.printStackTrace();
	     }

		if (code == 1) {
			ContentResolver resolver = context.getContentResolver();
			
			Uri contentUri = ACContentProvider.REDPOINTS_URI;
			resolver.delete(contentUri, "climberid = ?", new String[] { climberId });
		}
	}

	/**
	 * Runs the handler named by the SERVICE extra, with the URL, DATA and URI extras as arguments.
	 * Values not listed, such as 1, 2 or 13, do nothing.
	 */
	public void dispatchServiceIntent(Intent intent) {
		
		Log.v("ALLCWWW", "SERVICE: " + intent.getStringExtra("URL"));
		
		switch (intent.getIntExtra("SERVICE", 0)) {
		case 0:
			placeholder();
			break;
		case 3:
			// Service 3 picks by URI: the three delete checks, the news upload, or else an id list
			// download for that table. A missing URI extra throws NullPointerException.
			if (intent.getStringExtra("URI").equals("/checkfornewdeletes/") || intent.getStringExtra("URI").equals("/getlastdelete/") || intent.getStringExtra("URI").equals("/getlastreportdelete/")) {
				if (intent.getStringExtra("URI").equals("/checkfornewdeletes/"))
					syncObjects(intent.getStringExtra("URL"), intent.getStringExtra("DATA"));
				
				if (intent.getStringExtra("URI").equals("/getlastdelete/"))
					handleDeleteResponse(intent.getStringExtra("URL"), intent.getStringExtra("DATA"));
				
				if (intent.getStringExtra("URI").equals("/getlastreportdelete/"))
					handleReportDeleteResponse(intent.getStringExtra("URL"), intent.getStringExtra("DATA"));
			} else if (intent.getStringExtra("URI").equals("/uploadactivenews/")) {
				resetWeekPromoDate(intent.getStringExtra("URL"), intent.getStringExtra("DATA"));
			} else {
				downloadIdList(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			}
			break;
		case 4:
			// Service 4 reads its image flags from extras, with code 0, progress counting on and
			// no parent.
			processDownload(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"), intent.getBooleanExtra("DOWNLOAD_IMAGE", false), intent.getBooleanExtra("REALLY_DOWNLOAD_IMAGE", false), 0, true, null);
			break;
		case 5:

			registerClient(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 6:
			try {
				// The REGIONHASH, SPOTHASH and SECTORHASH extras become the receiver's hashes for
				// markCached.
				startDownload(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"), intent.getStringExtra("REGIONHASH"), intent.getStringExtra("SPOTHASH"), intent.getStringExtra("SECTORHASH"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 7:
			markCachedRegions();
			break;
		case 8:
			applyServerResult(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 9:
			deleteRowById(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 10:
			saveJsonToProvider(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 11:
			markRowsDirty(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 12:
			markRowSynced(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 14:
			handleClimberUpdate(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"), intent.getStringExtra("IMAGEPATH"));
			break;
		case 15:
			// Download climbers
			downloadClimbers(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 16:
			handleDownloadCount(intent.getStringExtra("URL"), intent.getStringExtra("DATA"));
			break;
		case 17:
			uploadPicture(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"), intent.getStringExtra("IMAGEPATH"));
			break;
		case 18:
			downloadPicture(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 19:
			handleGroupsResponse(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 20:
			syncRelations(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 21:
			handleClimberSync(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"), intent.getStringExtra("IMAGEPATH"));
			break;
		case 22:
			applyReportDeletes(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 23:
			deleteClimberRows(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 24:
			handleCodeResponse(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 25:
			// Extras map to uploadVideo as: URI the table for stray deletes, THUMBPATH the
			// thumbnail, VIDEOPATH the input file, DESTPATH the re-encoded output, SIZEX and SIZEY
			// the two ints, and HASH the row key in res4text.
			uploadVideo(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"), intent.getStringExtra("THUMBPATH"), intent.getStringExtra("VIDEOPATH"), intent.getStringExtra("DESTPATH"), intent.getIntExtra("SIZEX", 0), intent.getIntExtra("SIZEY", 0), intent.getStringExtra("HASH"));
			break;
		case 26:
			downloadVideo(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 27:
			syncRouteSearch(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 28:
			handleTempIdAcquired(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 29:
			ImageFiles.cacheMap(context, intent.getStringExtra("hash"), intent.getStringExtra("name"));
			break;
		case 30:
			verifyResponseCode(intent.getStringExtra("URL"), intent.getStringExtra("DATA"));
			break;
		case 31:
			checkStatusCode(intent.getStringExtra("URL"), intent.getStringExtra("DATA"));
			break;
		case 32:
			clearNewsLinkDirty(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"), intent.getStringExtra("IMAGEPATH"));
			break;
		case 33:
			
			markMessageSynced(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"), "");
			break;
		case 34:
			handleMessages(intent.getStringExtra("URL"), intent.getStringExtra("DATA"));
			break;
		case 35:
			// DATA and EXTRA are read as longs here, not as strings.
			getMessages(intent.getLongExtra("DATA", 0), intent.getLongExtra("EXTRA", 0));
			break;
		case 36:
			fetchChats();
			break;
		case 37:
			handleActivePurchases(intent.getStringExtra("URL"), intent.getStringExtra("DATA"));
			break;
		case 38:
			syncSkus(intent.getStringExtra("URL"), intent.getStringExtra("DATA"));
			break;
		case 39:
			handleOwnersResponse(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 40:
			fetchRecommendations(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		}
	}

	/**
	 * Deletes the files named in localuri and globaluri of every picture row whose res2text is
	 * hash, then the rows themselves. Both columns are used as plain file paths.
	 */
	void deleteResourceFilesAndRows(String hash) {
		ContentResolver resolver = context.getContentResolver();

		final Cursor cursor = resolver.query(ACContentProvider.PICTURES_URI, null, "res2text = ?", new String[] { hash }, null);
	    
	    while (cursor.moveToNext())
	    {
	    	String originFilePath = cursor.getString(cursor.getColumnIndexOrThrow("localuri"));
        	String destFilePath = cursor.getString(cursor.getColumnIndexOrThrow("globaluri"));
	    	
	    	if (originFilePath != null && !originFilePath.isEmpty())
			{
	    		File file = new File(originFilePath);
			    if (file.exists()) {
				    file.delete();
			    }
			}

			if (destFilePath != null && !destFilePath.isEmpty())
			{
				File file = new File(destFilePath);
				if (file.exists())
				{
					file.delete();
			    }
			}
	    }
	    
	    cursor.close();
	    
	    resolver.delete(ACContentProvider.PICTURES_URI, "res2text = ?", new String[] { hash });
	}

	/**
	 * For a code-1 reply, each key of "hashes" is a report hash mapped to a timestamp: its rows in
	 * uri, its pictures and their files are deleted, and the timestamp is committed as
	 * reportdeleteupdate_. Unlike saveUpdateTime this writes each value as it is, so the last key
	 * iterated sets the final value.
	 */
	void applyReportDeletes(String url, String payload, String uri)
	{
		String responseJson = postJsonWithRetry(url, payload);

		if (responseJson.isEmpty()) return;
		JSONObject responseJson2 = null;
		
		try {
			responseJson2 = new JSONObject(responseJson);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		    
		JSONObject hashes = new JSONObject();
		int code = -1;
		
		try
	     {	         
	         // The code is read with getInt here, so a missing code leaves -1 and nothing is
	         // deleted.
	         code = responseJson2.getInt("code");
	         hashes = responseJson2.getJSONObject("hashes");
	     }
	     catch (JSONException e)
	     {
	         e.printStackTrace();
	     }

		if (code == 1) {
			ContentResolver resolver = context.getContentResolver();
			SharedPreferences preferences = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
    	    SharedPreferences.Editor editor = preferences.edit();
    	    
    	    Iterator<?> keys = hashes.keys();

    	    while( keys.hasNext() ){
    	        String key = (String)keys.next();
    	        
    	        try {
					long timestamp = hashes.getLong(key);
					
					Uri contentUri = Uri.parse(uri);
					resolver.delete(contentUri, "res1text = ?", new String[] { key });	
					
					deleteResourceFilesAndRows(key);

					editor.putLong("reportdeleteupdate_", timestamp);
	    			editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
    	    }
			
		}
	}
	
	/**
	 * For a code-1 reply, deletes the row of uri whose _id the reply returns.
	 */
	void deleteRowById(String url, String payload, String uri)
	{
		String responseJson = postJsonWithRetry(url, payload);

		if (responseJson.isEmpty()) return;
		JSONObject responseJson2 = null;
		
		try {
			responseJson2 = new JSONObject(responseJson);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		    
		Long id = 0L;
		int code = -1;
		
		try
	     {	         
	         code = getCodeOrZero(responseJson2);
	         id = Long.parseLong(responseJson2.getString("id"));
	     }
	     catch (JSONException e)
	     {
	         e.printStackTrace();
	     }

		if (code == 1) {
			ContentResolver resolver = context.getContentResolver();

			Uri contentUri = Uri.parse(uri);
			
			resolver.delete(contentUri, "_id = " + Long.toString(id), null);
		}
	}

	synchronized void updateDownloadProgress(SharedPreferences preferences, SharedPreferences.Editor editor, String column, String hash, String hash2)
	{
		int downloaded = preferences.getInt("downloaded", 0) + 1;
		int todownload = preferences.getInt("tobedownloaded", 0);
		
		int downloadedUri = preferences.getInt("downloaded" + hash, 0) + 1;
		int todownloadUri = preferences.getInt("todownload" + hash, 0);
		
    	// hash2 "r" or "o" selects the route or other counters; "" makes this key the same as the
    	// per-hash one.
    	int downloadedHash = preferences.getInt("downloaded" + hash2 + hash, 0) + 1;
    	int todownloadHash = preferences.getInt("todownload" + hash2 + hash, 0);

		// batchComplete stays true once any hash2 counter reaches its target, until startDownload
		// resets it.
		if (downloadedHash >= todownloadHash)
		{
			batchComplete = true;
		}
		
		// a large value marks this download as finished
		if (downloadedUri >= todownloadUri || (batchComplete && running))
	    {
			downloadedUri = 9999999;
	    }

	    editor.putInt("downloaded" + hash, downloadedUri);
	    editor.putInt("downloaded" + hash2 + hash, downloadedHash);
		editor.putInt("downloaded", downloaded);
		editor.commit();
		
		Log.i("AALL", "Downloaded " + downloaded + " of " + todownload);
		
		Intent broadcastIntent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
		broadcastIntent.putExtra("com.postas.android.melnetia.DATA", hash);
		broadcastIntent.putExtra("com.postas.android.melnetia.URI", column);
		broadcastIntent.putExtra("com.postas.android.melnetia.CODE", downloadedUri);
		broadcastIntent.putExtra("com.postas.android.melnetia.HASH", downloaded);
		broadcastIntent.putExtra("com.postas.android.melnetia.EXTRA", todownload);
		context.sendBroadcast(broadcastIntent);
		
		// Once the marker is stored, later calls for the same hash read 10000000 and reach
		// finishDownload again.
		if (downloadedUri >= todownloadUri)
	    {
	    	finishDownload();
	    }
	}
	
	/**
	 * Builds values and downloads the file for each image in order, adding its file URI as
	 * localuri. The first failed download sends the error broadcasts and returns null; files
	 * already saved stay on disk. A malformed url throws to the caller.
	 */
	ContentValues[] downloadImageValues(ArrayList mImageValuesArray, ArrayList mUrlValuesArray, int time, boolean rebuildHash, SharedPreferences preferences, SharedPreferences.Editor editor) throws MalformedURLException {
		
	    ContentValues[] mContentValuesArray = new ContentValues[mImageValuesArray.size()];
	    URL url;
	    
		for (int i = 0; i < mImageValuesArray.size(); i++)
	    {
			url = new URL((String) mUrlValuesArray.get(i));
			
			mContentValuesArray[i] = buildValuesFromJson((JSONArray) mImageValuesArray.get(i), ACContentProvider.IMAGES_URI, time, rebuildHash, preferences, editor);
			
			File file = ImageFiles.downloadAndSaveImage(FacebookSdk.getApplicationContext(), url,
					mContentValuesArray[i].getAsString("hash"),
					mContentValuesArray[i].getAsString("regionhash"),
					mContentValuesArray[i].getAsString("spothash"),
					mContentValuesArray[i].getAsString("sectorhash"));

			if (file == null) {
				Intent broadcastIntent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
				broadcastIntent.putExtra("com.postas.android.melnetia.DATA", "");
				broadcastIntent.putExtra("com.postas.android.melnetia.URI", "");
				broadcastIntent.putExtra("com.postas.android.melnetia.CODE", -1);
				LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
				
				Intent globalBroadcastIntent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
				globalBroadcastIntent.putExtra("com.postas.android.melnetia.DATA", "");
				globalBroadcastIntent.putExtra("com.postas.android.melnetia.URI", "");
				globalBroadcastIntent.putExtra("com.postas.android.melnetia.CODE", -1);
				globalBroadcastIntent.putExtra("com.postas.android.melnetia.HASH", preferences.getInt("downloaded", 0));
				globalBroadcastIntent.putExtra("com.postas.android.melnetia.EXTRA", preferences.getInt("tobedownloaded", 0));
				context.sendBroadcast(globalBroadcastIntent);
				return null;
			}
			
			mContentValuesArray[i].put("localuri", Uri.fromFile(file).toString());
	    }
	    
	    return mContentValuesArray;
	}

    /**
     * Maps an image row by the image columns whatever uri is; uri only labels the progress
     * broadcast. Sets dirty from actual_update, stores resolution in res1int and, with
     * saveProgress, counts the row under the hash "null".
     */
    ContentValues buildValuesFromJson(JSONArray j, Uri uri, int resolution, boolean saveProgress,
            SharedPreferences settings, SharedPreferences.Editor editor) {
        ContentValues v = new ContentValues();
        String[] columns = Arrays.copyOf(FieldTables.IMAGE_COLUMNS,
                FieldTables.IMAGE_COLUMNS.length);
        int[] variables = Arrays.copyOf(FieldTables.IMAGE_TYPES,
                FieldTables.IMAGE_TYPES.length);
        for (int i = 0; i < j.length(); i++) {
            if (i < variables.length) {
                try {
                    switch (variables[i]) {
                        case 0: // long

                            v.put(columns[i], j.getLong(i));
                            break;
                        case 1: // String
                            // Only spline and trackspline go through SplineCodec.hexToBytes. Other
                            // strings are stored as received.
                            if (columns[i].equals("spline") || columns[i].equals("trackspline")) {
                                String d = j.getString(i);
                                v.put(columns[i], SplineCodec.hexToBytes(d));
                            } else if (j.getString(i) == null
                                    || !j.getString(i).equals("null"))
                                v.put(columns[i], j.getString(i));
                            break;
                        case 2: // double
                                v.put(columns[i], j.getDouble(i));
                            break;
                        default:
                            if (j.getString(i) == null
                                    || !j.getString(i).equals("null"))
                                v.put(columns[i], j.getString(i));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // A row without actual_update is rejected: unboxing the missing Long throws, and
            // the method returns null. Its value is copied into dirty.
            Long a = (long) v.getAsLong("actual_update");
            v.put("dirty", a);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            return null;
        }
        v.remove("update");
        v.remove("actual_update");
        v.put("res1int", Integer.valueOf(resolution));

        if (saveProgress)
            updateDownloadProgress(settings, editor, uri.toString(),
                    "null", "");
        return v;
    }

    /**
     * Posts a batch and routes the reply: /getimageroutes/ and route batches with a parent go to
     * syncRoutes, image batches without a parent to syncImages, and the rest row by row to
     * applyUpdate. For the images table the request's resolution is read first and passed on.
     */
    void processDownload(String url, String parameter, String downloadUri, boolean saveProgress, boolean thumbnail,
            int code, boolean notfirstupdate, Uri parentUri) {
        int resolution = 0;

        Uri uri = Uri.parse(downloadUri);
        if (Uri.parse(downloadUri).equals(ACContentProvider.IMAGES_URI)) {
            JSONObject object = null;
            try {
                object = new JSONObject(parameter);
                // A request without resolution leaves 0.
                resolution = Integer.parseInt(object.getString("resolution"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String json = postJsonWithRetry(url, parameter);

        if (json.isEmpty()) {
            // Only /getimageroutes/ callers hear about an empty reply, through the error extra.
            if (url.equals(RouteUtils.baseUrl + "/getimageroutes/")) {
                Intent i = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
                i.putExtra("error", true);
                LocalBroadcastManager.getInstance( context ).sendBroadcast(i);
                Log.e("### AC Download Data : ", "ERROR Downloading Image");
            }
            return;
        }

        JSONArray dataArray = null;
        if (url.equals(RouteUtils.baseUrl + "/getimageroutes/"))
        {
            Uri downloadUri2 = Uri.parse(downloadUri);
            // -1 as continent turns off per-row progress in syncRoutes.
            syncRoutes(json, downloadUri2, url, -1, null);
            return;
        }

        if ((parentUri != null) && (Uri.parse(downloadUri).equals(ACContentProvider.ROUTES_URI))) {
            // code becomes syncRoutes' continent, so these batches count "r" progress per row.
            syncRoutes(json, Uri.parse(downloadUri), url, code, parentUri);
            return;
        }

        if ((parentUri == null) && (url.equals(RouteUtils.baseUrl + "/downloadnewestimages/"))) {
            syncImages(json, Uri.parse(downloadUri), url, notfirstupdate, thumbnail, resolution);
            return;
        }

        dataArray = parseDataArray(json);
        if (dataArray == null) return;
        URL returnUri;


        SharedPreferences settings = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        for (int i = 0; i < dataArray.length(); i++) {
            String datahash;
            JSONArray j = new JSONArray();
            try {
                j = dataArray.getJSONArray(i);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            returnUri = parseImageUrl(json, i, Uri.parse(downloadUri));

            // saveProgress and thumbnail become applyUpdate's emptyDownload and deleteRequest, and
            // resolution its code.
            datahash = applyUpdate(j, returnUri, uri, saveProgress, thumbnail, resolution);

            if (notfirstupdate)
                updateDownloadProgress(settings, editor, uri.toString(),
                        datahash,
                        "o");
            if (saveProgress) {
                Intent i2 = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
                i2.putExtra("com.postas.android.melnetia.DATA", datahash);
                i2.putExtra("com.postas.android.melnetia.URI", uri.toString());
                i2.putExtra("com.postas.android.melnetia.CODE", code);
                LocalBroadcastManager.getInstance( context ).sendBroadcast(i2);
            }
        }
        // Route tables get one more broadcast with empty DATA after the loop.
        if (Uri.parse(downloadUri).equals(ACContentProvider.ROUTES_URI)) {
            Intent i3 = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
            i3.putExtra("com.postas.android.melnetia.DATA", "");
            i3.putExtra("com.postas.android.melnetia.URI", uri.toString());
            i3.putExtra("com.postas.android.melnetia.CODE", code);
            LocalBroadcastManager.getInstance( context ).sendBroadcast(i3);
        }
    }

    /**
     * Maps a route or pitch row by its table's columns; for any other uri the column list is empty
     * and, with no actual_update, null is returned.
     */
    ContentValues buildValuesForUri(JSONArray j, Uri uri) {
        ContentValues v = new ContentValues();

        String[] columns = new String[0];
        int[] variables = new int[0];

        if (uri.equals(ACContentProvider.ROUTES_URI)) {
            columns = Arrays.copyOf(FieldTables.ROUTE_COLUMNS,
                    FieldTables.ROUTE_COLUMNS.length);
            variables = Arrays.copyOf(FieldTables.ROUTE_TYPES,
                    FieldTables.ROUTE_TYPES.length);
        }
        if (uri.equals(ACContentProvider.PITCHES_URI)) {
            columns = Arrays.copyOf(FieldTables.PITCH_COLUMNS,
                    FieldTables.PITCH_COLUMNS.length);
            variables = Arrays.copyOf(FieldTables.PITCH_TYPES,
                    FieldTables.PITCH_TYPES.length);
        }

        for (int i = 0; i < j.length(); i++) {
            if (i < variables.length) {
                try {
                    switch (variables[i]) {
                        case 0: // long

                            v.put(columns[i], j.getLong(i));
                            break;
                        case 1: // String
                            if (columns[i].equals("spline") || columns[i].equals("trackspline")) {
                                String d = j.getString(i);
                                v.put(columns[i], SplineCodec.hexToBytes(d));
                            } else if (j.getString(i) == null
                                    || !j.getString(i).equals("null"))
                                v.put(columns[i], j.getString(i));
                            break;
                        case 2: // double
                                v.put(columns[i], j.getDouble(i));
                            break;
                        default:
                            if (j.getString(i) == null
                                    || !j.getString(i).equals("null"))
                                v.put(columns[i], j.getString(i));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        try {
            Long a = (long) v.getAsLong("actual_update");
            v.put("dirty", a);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            return null;
        }
        v.remove("update");
        v.remove("actual_update");


        if (uri.equals(ACContentProvider.ROUTES_URI)) {
            v.put("routeorder", v.getAsInteger("order"));
            v.remove("order");
        }

        return v;
    }

    /**
     * Marks the first update as done and broadcasts FINISH_DOWNLOAD before the walk, then marks
     * each region cached whose spots all pass markSpotCached, which marks spots and sectors that
     * have images on the way.
     */
    void markCachedRegions() {
        final SharedPreferences settings =
                context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("notfirstupdate", 1);
        editor.commit();
        Intent localIntent =
                new Intent("com.postas.android.melnetia.FINISH_DOWNLOAD");
        context.sendBroadcast(localIntent);
        ContentResolver resolver = context.getContentResolver();
        String selection;
        Cursor c = resolver.query(ACContentProvider.REGIONS_URI, null, null, null, null);
        ContentValues v = new ContentValues();
        v.put("cached", 1);
        while (c.moveToNext()) {
            String regionhash = c.getString(c.getColumnIndexOrThrow("hash"));
            String selectionspot = "regionhash" + " = ?";
            Cursor s = resolver.query(ACContentProvider.SPOTS_URI, null, selectionspot, new String[]{regionhash}, null);
            int i = 0;
            while (s.moveToNext()) {
                String spothash = s.getString(s.getColumnIndexOrThrow("hash"));
                if (markSpotCached(regionhash, spothash))
                    i++;
            }

            selection = "hash" + " = ?";
            // A region is marked cached only when every one of its spots passed
            // markSpotCached. A region with no spots (0 >= 0) is marked cached too.
            if (i >= s.getCount())
                resolver.update(ACContentProvider.REGIONS_URI, v, selection, new String[]{regionhash});
        }

    }

    /**
     * Uploads with the image at imgUri and, on code 1, sets dirty to the reply's update time on
     * the row of uri whose climberid the reply names.
     */
    void handleClimberUpdate(String url, String parameter, String uri, String imgUri) {
        String json = postImageMultipart(url, parameter, imgUri);

        if (json.isEmpty()) {
            return;
        }
        JSONObject data = null;
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        int c = -1;
        String hash = "";
        Long update = 0L;
        try {
            c = getCodeOrZero(data);
            update = Long.parseLong(data.getString("update"));
            hash = data.getString("climberid");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (c == 1) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues v = new ContentValues();
            v.put("dirty", update);
            String selection = "climberid" + " = ?";
            resolver.update(Uri.parse(uri), v, selection, new String[]{hash});

        }
    }

    /**
     * Posts and parses the reply; nothing is stored or broadcast whatever the code.
     */
    void checkStatusCode(String url, String parameter) {
        String json = postJsonWithRetry(url, parameter);

        if (json.isEmpty()) {
            return;
        }
        JSONObject data = null;
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        getCodeOrZero(data);


    }

    /**
     * Builds a route's suggestion values on top of buildTextValues: the hash joins the sector
     * hash, sectors URI, route, spot, region and image hashes with "|", and text2 reads "grade,
     * type. region. country". Returns null when country is negative.
     */
    ContentValues buildRouteValues(ContentValues v) {
        ContentValues r = buildTextValues(v, ACContentProvider.ROUTES_URI, context.getResources().getString(R.string.route));

        r.put("hash", v.get("sectorhash") + "|" +
                ACContentProvider.SECTORS_URI.toString() + "|" +
                v.get("hash") + "|" +
                v.get("spothash") + "|" +
                v.get("regionhash") + "|" +
                v.get("imghash"));


        String grade = "";
        String type = "";
        String name = "";

        if (v.getAsInteger("rtype") == 5) // multipitch
        {
            name = (String) v.get("name");
            // Multipitch grades come from SectorInfoFragment.queryGrades; first and second become
            // "first/second" labels when above -1.
            IntPair boundedgrades = SectorInfoFragment.queryGrades(FacebookSdk.getApplicationContext(),
                    (String) v.get("hash"),
                    (String) v.get("sectorhash"));

            if (boundedgrades.getFirst() > -1) {
                GradeLabels table = new GradeLabels(FacebookSdk.getApplicationContext(),
                        ((Long) v.get("rtype")).intValue());
                grade = table.getLabel(boundedgrades.getFirst());
            }

            if (boundedgrades.getSecond() > -1) {
                GradeLabels table = new GradeLabels(FacebookSdk.getApplicationContext(),
                        ((Long) v.get("rtype")).intValue());
                grade = grade + "/" + table.getLabel(boundedgrades.getSecond());
            }
        } else {

            // Other routes use their own grade and secgrade; a secgrade without grade gives
            // "/label".
            if ((Long) v.get("grade") > -1) {
                grade = new GradeLabels(FacebookSdk.getApplicationContext(), ((Long) v.get("rtype")).intValue()).getLabel(((Long) v.get("grade")).intValue());
            }

            if (((Long) v.get("secgrade")).intValue() > -1) {
                grade = grade + "/" + new GradeLabels(FacebookSdk.getApplicationContext(), ((Long) v.get("rtype")).intValue()).getLabel(((Long) v.get("secgrade")).intValue());
            }
        }


        if (((Long) v.get("rtype")).intValue() == 5) { // multipitch
            // multipitchtypes is indexed by mtype - 2 and spinnerroutetypes by rtype - 2, so rtype
            // 5 reads entry 3.
            type = FacebookSdk.getApplicationContext().getResources().getStringArray(R.array.multipitchtypes)[((Long) v.get("mtype")).intValue() - 2] + " ";
        }
        type = type + FacebookSdk.getApplicationContext().getResources().getStringArray(R.array.spinnerroutetypes)[((Long) v.get("rtype")).intValue() - 2];


        if (((Long) v.get("country")).intValue() < 0)
            return null;

        String text = type + ". " + (String) v.get("regionname") + ". " +
                new CountryList(context).getCountryName(((Long) v.get("country")).intValue());

        // Example: grade "6a", type "Sport", region "North" and a country name give "6a, Sport.
        // North. " plus the country; without a grade the leading comma is dropped.
        r.put("text2", grade + ((grade.isEmpty()) ? "" : ", ") + text);

        return r;
    }

    /**
     * Posts and parses the reply; nothing is stored or broadcast whatever the code.
     */
    void verifyResponseCode(String url, String parameter) {

        String json = postJsonWithRetry(url, parameter);

        if (json.isEmpty()) {
            return;
        }
        JSONObject data = null;
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }


        getCodeOrZero(data);

    }

    /**
     * Sets weekpromostartdateupdate to false when the reply's code is 1 or less; higher codes
     * leave it.
     */
    void resetWeekPromoDate(String url, String parameter) {
        String json = postJsonWithRetry(url, parameter);

        if (json.isEmpty()) {
            return;
        }
        JSONObject data = null;
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (data == null) {
            return;
        }
        int c = Integer.parseInt(getStringOrEmpty(data, "code"));

        if (c > 1)
            return;

        SharedPreferences settings = FacebookSdk.getApplicationContext().getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("weekpromostartdateupdate", false);
        editor.commit();

    }

    /**
     * Uploads a video once per row: a row keyed by id in res4text with positive dirty is skipped.
     * An ongoing notification shows while the file is re-encoded, the network awaited and the
     * upload retried. Code 2 deletes the row of videoUri whose localuri is the sent path;
     * otherwise dirty, hash and tohash are written and the notification removed.
     */
    void uploadVideo(String url, String parameter, String videoUri, String imgUri, String filename, String outfilename, int duration, int position, String id) {

        String hash = "";
        String hash2 = "";
        String id2 = "res4text = ?";


        ContentResolver resolver = context.getContentResolver();
        Cursor cate = resolver.query(ACContentProvider.VIDEOS_URI, null, id2, new String[]{id}, null);
        if (cate.moveToFirst() && cate.getLong(cate.getColumnIndexOrThrow("dirty")) > 0) {
            Log.i("****", "Early catch video duplicating...");
            return;
        }

        NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context);
        b.setContentText(context.getResources().getString(R.string.uploading_video_description));
        b.setContentTitle(context.getResources().getString(R.string.uploading_video));
        b.setSmallIcon(R.mipmap.upload_notification);
        b.setAutoCancel(false);
        b.setOngoing(true);
        mNotifyManager.notify(234567890, b.build());

        File inFile = new File(filename);
        String outFilePath = outfilename;
        File outputFile = new File(outfilename);
        // The output path is cleared first, so a failed re-encode leaves no file there and the
        // original is sent.
        if (outputFile.exists())
            outputFile.delete();

        if (inFile.exists() && inFile.length() > 0) {
            Log.i("****", "File Input Length = " + inFile.length());
            try {
                VideoReencoder tc = new VideoReencoder();
                outFilePath = tc.reencode(new File(filename));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }


        outputFile = new File(outFilePath);

        if (!outputFile.exists() || outputFile.length() <= 0) {
            Log.i("&&&&", "Reencoding failed. Uploading original");
            outFilePath = filename;
        }

        Log.i("****", "File Output Length = " + outputFile.length());
        NetworkChecker nv = new NetworkChecker(context);
        // wait until the network is available
        while (!nv.isConnected()) {
            try {
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        String json = postVideoMultipart(url, parameter, imgUri, outFilePath);


        if (json.isEmpty()) {
            return;
        }
        JSONObject data = null;
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        int c = -1;
        try {
            c = getCodeOrZero(data);
            hash = data.getString("hash");
            hash2 = data.getString("tohash");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (c == 2) {
            String selection = "localuri" + " = ?";
            // The delete matches localuri against the path actually sent, which is the original
            // file when re-encoding failed.
            resolver.delete(Uri.parse(videoUri), selection, new String[]{outFilePath});
            Log.i("######", "Delete stray video");
            return;
        }

        ContentValues v = new ContentValues();
        v.put("dirty", 1);
        v.put("res1text", hash);
        v.put("res2text", hash2);
        String selection = "res4text = ?";
        resolver.update(ACContentProvider.VIDEOS_URI, v, selection, new String[]{id});


        mNotifyManager.cancel(234567890);


    }

    /**
     * For a code-1 reply, resets dirty to 0 and empties sectorhash and spothash on the rows of uri
     * whose newslink is the returned hash.
     */
    void clearNewsLinkDirty(String url, String parameter, String uri, String imgUri) {
        String json = postImageMultipart(url, parameter, imgUri);

        if (json.isEmpty()) {
            return;
        }
        JSONObject data = null;
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        int c = -1;
        String hash = "";
        try {
            c = getCodeOrZero(data);
            hash = data.getString("hash");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (c == 1) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues v = new ContentValues();
            v.put("dirty", 0);
            v.put("sectorhash", "");
            v.put("spothash", "");
            String selection = "newslink" + " = ?";
            resolver.update(Uri.parse(uri), v, selection, new String[]{hash});

        }
    }

    /**
     * Uploads a climber entry with its image; on code 1 the row stored under temphash gets the
     * final hash, the owner as sectorhash and the update time as dirty. When temphash and
     * finalhash differ the relations are renamed too: temp t1 becoming f9 moves the row of uri and
     * the relations rows under t1 to f9.
     */
    void handleClimberSync(String url, String parameter, String uri, String imgUri) {
        String json = postImageMultipart(url, parameter, imgUri);

        if (json.isEmpty()) {
            return;
        }
        JSONObject data = null;
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        int c = -1;
        String hash = "";
        String hash2 = "";
        String hash3 = "";
        Long update = 0L;
        try {
            c = getCodeOrZero(data);
            update = Long.parseLong(data.getString("update"));
            hash = data.getString("finalhash");
            hash2 = data.getString("temphash");
            hash3 = data.getString("owner");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (c == 1) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues v = new ContentValues();
            v.put("dirty", update);
            v.put("climberid", hash);
            v.put("sectorhash", hash3);
            String selection = "climberid" + " = ?";
            resolver.update(Uri.parse(uri), v, selection, new String[]{hash2});
            if (!hash2.equals(hash)) {
                v = new ContentValues();
                v.put("climberid", hash);
                resolver.update(ACContentProvider.RELATIONS_URI, v, "climberid = ?", new String[]{hash2});
            }

        }
    }

    /**
     * Set to "finished" by finishDownload after its broadcast.
     */
    String downloadStatus;
    boolean primaryFlag = false;
    boolean secondaryFlag = false;

    /**
     * For a code-1 reply, replaces CRAGREPORTS_URI with one row per purchase key, sku in
     * reporttext and value in res1int, stamps lastqueryactivepurchases and broadcasts
     * ACTIVE_PURCHASES_UPDATED.
     */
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
            if (Integer.parseInt(getStringOrEmpty(json, "code")) == 1) {
                JSONObject purchases = new JSONObject();
                try {
                    purchases = json.getJSONObject("purchases");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ContentResolver resolver = context.getContentResolver();
                // replace the stored purchases with the server's list
                resolver.delete(ACContentProvider.CRAGREPORTS_URI, null, null);
                Iterator<String> keys = purchases.keys();
                while (keys.hasNext()) {
                    ContentValues values = new ContentValues();
                    String sku = keys.next();
                    values.put("reporttext", sku);
                    long purchaseValue;
                    try {
                        // A value that is not a number is stored as 0.
                        purchaseValue = purchases.getLong(sku);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        purchaseValue = 0L;
                    }
                    values.put("res1int", Long.valueOf(purchaseValue));
                    resolver.insert(ACContentProvider.CRAGREPORTS_URI, values);
                }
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

    /**
     * Posts a message, with guid as image path, and on code 1 sets dirty to 1 on rows of tableUri
     * whose messagelink is the returned hash, then broadcasts GET_MESSAGES.
     */
    void markMessageSynced(String url, String body, String tableUri, String guid) {
        String response = postImageMultipart(url, body, guid);
        if (!response.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            String hash = "";
            int code = -1;
            try {
                code = getCodeOrZero(json);
                hash = json.getString("hash");
                json.getLong("timestamp");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (code == 1) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("dirty", Integer.valueOf(1));
                resolver.update(Uri.parse(tableUri), values, "messagelink = ?", new String[]{hash});
                Intent intent = new Intent("com.postas.android.melnetia.GET_MESSAGES");
                context.sendBroadcast(intent);
                return;
            }
        }
    }

    /**
     * Fetches one chat by hash, saves it and broadcasts GET_CHATS. A null timestamp drops the key,
     * since org.json's put removes a name whose value is null.
     */
    public void syncGroup(String hash, Long timestamp) {
        JSONObject json = new JSONObject();
        try {
            json.put("hash", hash);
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
                return;
            }
            if (getCodeOrZero(result) == 1) {
                JSONObject chat = new JSONObject();
                try {
                    chat = result.getJSONObject("chat");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                new NewsItem(context, chat, true).save(context, false);
                Intent intent = new Intent("com.postas.android.melnetia.GET_CHATS");
                context.sendBroadcast(intent);
                return;
            }
        }
    }

    /**
     * On code 1, sets res1int to 1 on the row of tableUri whose _id the reply returns.
     */
    void markRowSynced(String url, String body, String tableUri) {
        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            Long id = 0L;
            int code = -1;
            try {
                code = getCodeOrZero(json);
                id = Long.parseLong(json.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (code == 1) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("res1int", Integer.valueOf(1));
                resolver.update(Uri.parse(tableUri), values, "_id = " + Long.toString(id.longValue()), null);
                return;
            }
        }
    }

    /**
     * Saves the messages of a code-1 reply, reloads authors without a stored name once each and
     * broadcasts GET_MESSAGES.
     */
    public void handleMessages(String url, String body) {
        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            if (getCodeOrZero(json) == 1) {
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
                    ChatMessage message = new ChatMessage(context, messageJson);
                    ClimberInfo climber = new ClimberInfo(context, message.author);
                    String climberName = climber.name;
                    if (climberName == null || climberName.isEmpty()) {
                        unknownClimbers.put(climber.climberId, climber);
                    }
                    message.save(context, false);
                }
                for (ClimberInfo climber : (Collection<ClimberInfo>) unknownClimbers.values()) {
                    climber.loadFromDatabase(context);
                }
                Intent intent = new Intent("com.postas.android.melnetia.GET_MESSAGES");
                context.sendBroadcast(intent);
                return;
            }
        }
    }

    /**
     * Uploads the picture whose globaluri is guid unless its row already has positive dirty. Code
     * 2 deletes that row from tableUri; any other parsed reply writes dirty 1, hash and tohash
     * into the picture row and removes the notification.
     */
    void uploadPicture(String url, String body, String tableUri, String guid) {
        String toHash = "";
        String selection = "globaluri = ?";
        String[] selectionArgs = new String[]{guid};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ACContentProvider.PICTURES_URI, null, selection, selectionArgs, null);
        boolean alreadyUploaded = cursor.moveToFirst() && cursor.getLong(cursor.getColumnIndexOrThrow("dirty")) > 0L;
        cursor.close();
        if (alreadyUploaded) {
            Log.i("****", "Early catch picture duplicating...");
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentText(context.getResources().getString(R.string.uploading_picture_description));
        builder.setContentTitle(context.getResources().getString(R.string.uploading_picture));
        builder.setSmallIcon(R.mipmap.upload_notification);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        notificationManager.notify(234567890, builder.build());
        String response = postImageMultipart(url, body, guid);
        if (response.isEmpty()) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        int code = -1;
        String hash = "";
        try {
            code = getCodeOrZero(json);
            hash = json.getString("hash");
            toHash = json.getString("tohash");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (code == 2) {
            resolver.delete(Uri.parse(tableUri), "globaluri = ?", new String[]{guid});
            Log.i("######", "Delete stray picture");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("dirty", Integer.valueOf(1));
        values.put("res1text", hash);
        values.put("res2text", toHash);
        resolver.update(ACContentProvider.PICTURES_URI, values, selection, selectionArgs);
        notificationManager.cancel(234567890);
    }

    /**
     * Posts the chat hashes stored for the signed-in account with maxchattimestamp___, saves each
     * returned chat, fetches the latest messages of chats not stored before, and broadcasts
     * GET_CHATS when at least one came back.
     */
    public void fetchChats() {
        HashMap newChats = new HashMap<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        JSONObject json = new JSONObject();
        ContentResolver resolver = context.getContentResolver();
        String login = sharedPreferences.getString("account", "");
        Cursor cursor = resolver.query(ACContentProvider.AVATARS_URI, null, "climberid = ?", new String[]{login}, null);
        JSONArray hashes = new JSONArray();
        while (cursor.moveToNext()) {
            hashes.put(cursor.getString(cursor.getColumnIndexOrThrow("res1text")));
        }
        cursor.close();
        try {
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
                return;
            }
            if (getCodeOrZero(result) == 1) {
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
                        if (new NewsItem(context, chatJson.getString("hash")).text == null) {
                            newChats.put(chatJson.getString("hash"), Boolean.TRUE);
                        }
                        new NewsItem(context, chatJson, true).save(context, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                for (String hash : (Set<String>) newChats.keySet()) {
                    fetchChatLastMessages(hash, null);
                }
                if (chats.length() > 0) {
                    Intent intent = new Intent("com.postas.android.melnetia.GET_CHATS");
                    context.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * On code 1, either marks the local row with the server's hash or, for report deletes, removes
     * the report. Example: a report saved locally as L and returned as S has its pictures moved
     * from res2text L to S, then its row gets dirty 1 and res1text S.
     */
    void applyServerResult(String url, String body, String tableUri) {
        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            Long id = 0L;
            String hash = "";
            int code = -1;
            try {
                code = getCodeOrZero(json);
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
                if (uri.equals(reportsUri) && !url.contains("/deleteroutereport/")) {
                    Cursor cursor = resolver.query(Uri.parse(tableUri), null, "_id = " + Long.toString(id.longValue()),
                            null, null);
                    // The lookup uses the row's old res1text, so it must run before the update
                    // below overwrites it.
                    if (cursor.moveToFirst()) {
                        String localHash = cursor.getString(cursor.getColumnIndexOrThrow("res1text"));
                        cursor.close();
                        // point pictures of this report at the server's hash
                        ContentValues values = new ContentValues();
                        values.put("res2text", hash);
                        resolver.update(ACContentProvider.PICTURES_URI, values, "res2text = ?", new String[]{localHash});
                    }
                }
                if (!url.contains("/deleteroutereport/")) {
                    ContentValues values = new ContentValues();
                    values.put("dirty", Integer.valueOf(1));
                    values.put("res1text", hash);
                    resolver.update(Uri.parse(tableUri), values, "_id = " + Long.toString(id.longValue()), null);
                } else {
                    resolver.delete(reportsUri, "res1text = ?", new String[]{hash});
                }
            }
        }
    }

    /**
     * The reply is a JSON array of objects with sku rather than the usual object; CODES_URI is
     * emptied and refilled. An element without sku stops the loop, leaving the earlier ones
     * stored.
     */
    public void syncSkus(String url, String body) {
        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {
            try {
                JSONArray skus = new JSONArray(response);
                ContentResolver resolver = context.getContentResolver();
                resolver.delete(ACContentProvider.CODES_URI, null, null);
                for (int i = 0; i < skus.length(); i++) {
                    JSONObject skuJson = skus.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("sku", skuJson.getString("sku"));
                    resolver.insert(ACContentProvider.CODES_URI, values);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * On code 1, applies each climber's row through applyUpdate on its own thread and broadcasts
     * progress at once, without waiting for those threads.
     */
    void downloadClimbers(String url, String body, String tableUri) {
        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            if (getCodeOrZero(json) == 1) {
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
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ApiService.this.applyUpdate(data, null, Uri.parse(tableUri), false, false, 0);
                        }
                    }).start();
                }
                SharedPreferences sharedPreferences = FacebookSdk.getApplicationContext()
                        .getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
                Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
                // The extras carry the "downloaded" and "tobedownloaded" counts as stored at
                // broadcast time, or 0 when never stored.
                intent.putExtra("com.postas.android.melnetia.HASH", sharedPreferences.getInt("downloaded", 0));
                intent.putExtra("com.postas.android.melnetia.EXTRA", sharedPreferences.getInt("tobedownloaded", 0));
                context.sendBroadcast(intent);
                return;
            }
        }
    }

    /**
     * Posts the registration and broadcasts REGISTER_CLIENT with the login when the code is
     * positive, plus every profile field.
     */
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
            return;
        }
        int code = -1;
        String login;
        try {
            code = getCodeOrZero(json);
            login = json.getString("login");
        } catch (JSONException e) {
            e.printStackTrace();
            login = "";
        }
        Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_REGISTER_CLIENT");
        // A reply without login also sends "" here.
        intent.putExtra("com.postas.android.melnetia.DATA", code <= 0 ? "" : login);
        int index = 0;
        // Each name in profileFields is copied from the response into an extra of the same
        // name. A field missing from the response is sent as an empty string, so receivers always
        // find every key.
        while (true) {
            String[] fields = RouteUtils.profileFields;
            if (index >= fields.length) {
                break;
            }
            try {
                String field = fields[index];
                intent.putExtra(field, json.getString(field));
            } catch (JSONException e) {
                intent.putExtra(RouteUtils.profileFields[index], "");
            }
            index++;
        }
        context.sendBroadcast(intent);
    }

    /**
     * On code 1, downloads the full picture at fullurl as hash.jpg and stores its local path in
     * globaluri of the picture row whose res1text is hash.
     */
    void downloadPicture(String url, String body, String tableUri) {
        String hash = "", localUri = null;
        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
            if ((json == null ? 0 : getCodeOrZero(json)) == 1) {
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
                    localUri = ImageFiles.downloadScaledImage(context, pictureUrl, hash + ".jpg", "", 80, 1.0);
                    values.put("globaluri", localUri);
                    resolver.update(ACContentProvider.PICTURES_URI, values, selection, new String[]{hash});
                }
            }
        }
        // Sent also when nothing came (path null), so the viewer stops waiting.
        Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD_MEDIA");
        intent.putExtra("com.postas.android.melnetia.EXTRA", localUri);
        context.sendBroadcast(intent);
    }

    /**
     * On code 1, downloads the video at videourl as hash.mp4 and stores its path in localuri of
     * the video row whose res1text is hash.
     */
    void downloadVideo(String url, String body, String tableUri) {
        String localUri = null;
        String response = postJsonWithRetry(url, body);
        if (!response.isEmpty()) {
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
            if ((json == null ? 0 : getCodeOrZero(json)) == 1) {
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
                    localUri = ImageFiles.downloadFile(context, remoteUrl, hash + ".mp4", "");
                    values.put("localuri", localUri);
                    resolver.update(ACContentProvider.VIDEOS_URI, values, selection, new String[]{hash});
                }
            }
        }
        // Sent also when nothing came (path null), so the viewer stops waiting.
        Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD_MEDIA");
        intent.putExtra("com.postas.android.melnetia.EXTRA", localUri);
        context.sendBroadcast(intent);
    }

    /**
     * Sends action with the error extra set to true.
     */
    void broadcastError(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("error", true);
        context.sendBroadcast(intent);
    }

    void finishDownload() {
        Intent intent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD_COMPLETE");
        // This goes through LocalBroadcastManager rather than context.sendBroadcast, so only
        // receivers registered with it get it. downloadStatus changes after the send.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        downloadStatus = "finished";
    }

}
