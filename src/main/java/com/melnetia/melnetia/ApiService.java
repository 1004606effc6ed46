package com.melnetia.melnetia;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Semaphore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiService {

    /**
     * One permit with fair ordering: at most one holder at a time, granted in request order.
     */
    private static final Semaphore SEMAPHORE = new Semaphore(1, true);


    Context       context;
    private final Object lock = new Object();

    String hash;

    DownloadCompleteReceiver receiver;
    boolean running = false;

    boolean batchComplete = false;

    HashMap cache = new HashMap();

    public ApiService(Context context){
        this.context = context;
    }

    private void processDownloadResponse(String response, String uriString, long time, String key, boolean update, String url){

        // Mode 0 is MODE_PRIVATE; every method here uses this same preference file.
        SharedPreferences.Editor editor = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0).edit();
        // Written before the response is parsed, so the update time moves forward even when the
        // response has no data array.
        editor.putLong("lastupdatetime", Calendar.getInstance().getTimeInMillis());
        editor.commit();

        Uri uri = Uri.parse(uriString);
        JSONArray jsonArray = extractDataArray(response, key);

        if (jsonArray != null) {
            // Each type URI is compared in turn, so a URI that matches none of them only updates
            // the time and does the full check.
            if (uri.equals(ACContentProvider.REGIONS_URI))
                downloadRegions(jsonArray);

            if (uri.equals(ACContentProvider.SPOTS_URI))
                downloadSpots(jsonArray);

            if (uri.equals(ACContentProvider.SECTORS_URI))
                downloadSectors(jsonArray, update);

            if (uri.equals(ACContentProvider.LANDSIGNS_URI))
                downloadSigns(jsonArray);

            if (uri.equals(ACContentProvider.IMAGES_URI)) {
                // Stores the total image count before any batch is sent; the same editor is
                // committed again here.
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

            if (uri.equals(ACContentProvider.EXTRA_TRACKS_URI))
                downloadExtraTracks(jsonArray);
        }

        // Chosen by URL suffix alone, so it runs even when the data array was missing.
        if (url.endsWith("/checkforfullandroid/"))
            handleFullCheck();

    }

    /**
     * Each sync entry point starts its own thread with a fresh ApiService, so calls run in
     * parallel and the caller gets no result; a JSONException is only logged.
     */
    public static void syncCache(Context context, String body, String endpoint, Uri uri, String regionHash, String spotHash, String sectorHash){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_CACHE", endpoint);
            ApiService service = new ApiService(context);
            try {
                service.downloadCache(Constants.BASE_URL + endpoint, body, uri.toString(), regionHash, spotHash, sectorHash);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * A missing key or a value that cannot be read as a string gives "" after logging the stack
     * trace.
     */
    static String getStringOrEmpty(JSONObject jsonObject, String key){
        try {
            return jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void syncCheckForDeletes(Context context, String body, String endpoint){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_CHECK_FOR_DELETES", endpoint);
            new ApiService(context).checkForDeletes(Constants.BASE_URL + endpoint, body);
        }).start();
    }

    public static void syncCheckForLastDelete(Context context, String body, String endpoint){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_CHECK_FOR_LAST_DELETE", endpoint);
            new ApiService(context).checkForLastDelete(Constants.BASE_URL + endpoint, body);
        }).start();
    }

    public static void syncCheckForLastReportDelete(Context context, String body, String endpoint){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_CHECK_FOR_LAST_REPORT_DELETE", endpoint);
            new ApiService(context).checkForLastReportDelete(Constants.BASE_URL + endpoint, body);
        }).start();
    }

    public static void syncCheckForNewData(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_CHECK_FOR_NEW_DATA", endpoint);
            new ApiService(context).checkForNewData(Constants.BASE_URL + endpoint, body, uri.toString());
        }).start();
    }

    public static void syncCheckForNewQuantity(Context context, String body, String endpoint){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_CHECK_FOR_NEW_QUANTITY", endpoint);
            new ApiService(context).checkForNewQuantity(Constants.BASE_URL + endpoint, body);
        }).start();
    }

    public static void syncClearCached(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_CLEAR_CACHED", endpoint);
            new ApiService(context).clearCached(Constants.BASE_URL + endpoint, body, uri.toString());
        }).start();
    }

    public static void syncDeleteGroup(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_DELETE_GROUP", endpoint);
            new ApiService(context).deleteGroup(Constants.BASE_URL + endpoint, body, uri.toString());
        }).start();
    }

    /**
     * The body is turned into text here; the other entry points take it as text already.
     */
    public static void syncGet(Context context, JSONObject body, String endpoint, Uri uri, boolean update){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("ALLCL_GET_SYNC", endpoint);
                new ApiService(context).getSync(Constants.BASE_URL + endpoint, body.toString(), uri.toString(), update, true, 0, true, null);
            }
        }).start();
    }

    public static void syncGetSocial(Context context, String body, String endpoint, Uri uri){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("ALLCL_GET_SOCIAL_SYNC", endpoint);
                new ApiService(context).getUserAscents(Constants.BASE_URL + endpoint, body, uri.toString());
            }
        }).start();
    }

    public static void syncGetChats(Context context){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_CHATS", "");
            new ApiService(context).getChats();
        }).start();
    }

    public static void syncGetCodes(Context context, String body, String endpoint){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_CODES", endpoint);
            new ApiService(context).getCodes(Constants.BASE_URL + endpoint, body);
        }).start();
    }

    public static void syncGetGroups(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_GROUPS", endpoint);
            new ApiService(context).getGroups(Constants.BASE_URL + endpoint, body, uri.toString());
        }).start();
    }

    public static void syncGetNewMessages(Context context, Long fromId, Long toId){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_NEW_MESSAGES", "");
            new ApiService(context).getNewMessages(fromId, toId);
        }).start();
    }

    public static void syncGetOwners(Context context, String body, String endpoint, String hash){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_OWNERS", endpoint);
            new ApiService(context).getOwners(Constants.BASE_URL + endpoint, body, hash);
        }).start();
    }

    public static void syncGetFullPicture(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_FULL_PICTURE", endpoint);
            new ApiService(context).getFullPicture(Constants.BASE_URL + endpoint, body, uri.toString());
        }).start();
    }

    public static void syncGetPurchases(Context context, String body, String endpoint){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_PURCHASES", endpoint);
            new ApiService(context).getPurchases(Constants.BASE_URL + endpoint, body);
        }).start();
    }

    public static void syncGetCachedItems(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_CLEAR_CACHED", endpoint);
            new ApiService(context).getCachedItems(Constants.BASE_URL + endpoint, body, uri.toString());
        }).start();
    }

    public static void syncGetReportDeletes(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_REPORT_DELETES", endpoint);
            new ApiService(context).getReportDeletes(Constants.BASE_URL + endpoint, body, uri.toString());
        }).start();
    }

    public static void syncGetRelations(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_RELATIONS", endpoint);
            new ApiService(context).getRelations(Constants.BASE_URL + endpoint, body, uri.toString());
        }).start();
    }

    public static void syncGetSearchRoutes(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_SEARCH_ROUTES", endpoint);
            new ApiService(context).getSearchRoutes(Constants.BASE_URL + endpoint, body, uri.toString());
        }).start();
    }

    public static void syncGetUserAscents(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_USER_ASCENTS", endpoint);
            new ApiService(context).getUserAscents(Constants.BASE_URL + endpoint, body, uri.toString());
        }).start();
    }

    public static void syncGetFullVideo(Context context, String body, String endpoint, Uri uri){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_GET_FULL_VIDEO", endpoint);
            new ApiService(context).getFullVideo(Constants.BASE_URL + endpoint, body, uri.toString());
        }).start();
    }

    public static void syncPutAdClick(Context context, String body, String endpoint){
        new Thread(() -> {
            Log.d("ALLCF_SYNC_PUT_AD_CLICK", endpoint);
            new ApiService(context).putAdClick(Constants.BASE_URL + endpoint, body);
        }).start();
    }

    static void increaseDownloadsQueue(Context context){

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The queue only grows until notfirstupdate is set to 1 or more; after that, calls change
        // nothing.
        if (sharedPreferences.getInt("notfirstupdate", 0) < 1) {
            int queue = sharedPreferences.getInt("downloadsqueue", 0) + 1;
            editor.putInt("downloadsqueue", queue);
            editor.commit();
            Log.wtf("ALLCCQ Current Queue add: ", Integer.toString(queue));
        }

    }

    /**
     * Modifies the given object in place and returns it; if a put fails, the fields written before
     * the failure stay.
     */
    private JSONObject addDeviceInfo(JSONObject jsonObject){

        String deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);

        try {
            // The stored imagequality must be a valid index into IMAGE_RESOLUTIONS, or this
            // throws; the default is index 1.
            jsonObject.put("resolution", Constants.IMAGE_RESOLUTIONS[sharedPreferences.getInt("imagequality", 1)]);
            jsonObject.put("deviceid", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;

    }

    /**
     * Each value goes through String.valueOf, so a null hash becomes the literal text "null" and
     * matches only rows holding that text, not rows with a NULL column.
     */
    private static String[] selectionArgs(String... values){
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++)
            args[i] = String.valueOf(values[i]);
        return args;
    }

    /**
     * Updates by hash first and inserts only when no row matched, so repeated syncs rewrite a
     * suggestion row instead of adding another with the same hash.
     */
    private void upsertRow(ContentValues v){

        ContentResolver resolver = context.getContentResolver();

        ContentValues t =  buildRouteValues(v);

        Uri uri = ACContentProvider.SEARCH_SUGGESTIONS_URI;
        int up_count = resolver.update(uri, t, "hash = ?", selectionArgs(t.getAsString("hash")));

        if (up_count == 0)
            resolver.insert(uri, t);

    }

    private void upsertRegion(ContentValues v){

        ContentResolver resolver = context.getContentResolver();

        ContentValues t = buildTextValues(v,ACContentProvider.REGIONS_URI, context.getResources().getString(R.string.region));
        // The country value must be a Long; an Integer or a missing value throws instead of
        // writing the suggestion.
        String countryName = new CountryNames(context).getCountryName(((Long)v.get("country")).intValue());

        t.put("text2",countryName);

        Uri uri = ACContentProvider.SEARCH_SUGGESTIONS_URI;
        int up_count = resolver.update(uri, t, "hash = ?", selectionArgs(t.getAsString("hash")));

        if (up_count == 0)
            resolver.insert(uri, t);

    }

    private void upsertSpot(ContentValues v){

        ContentResolver resolver = context.getContentResolver();

        ContentValues t;


        String name = context.getResources().getString(R.string.spot);



        t = buildTextValues(v, ACContentProvider.SPOTS_URI, name);
        String countryName = new CountryNames(context).getCountryName(((Long)v.get("country")).intValue());

        String text2 = (String)v.get("regionname") + ", " + countryName;
        t.put("text2",text2);

        Uri uri = ACContentProvider.SEARCH_SUGGESTIONS_URI;
        int up_count = resolver.update(uri, t, "hash = ?", selectionArgs(t.getAsString("hash")));

        if (up_count == 0)
            resolver.insert(uri, t);

    }

    private void upsertSector(ContentValues v){

        ContentResolver resolver = context.getContentResolver();

        ContentValues t;

        String name = context.getResources().getString(R.string.sector);


        // A missing res3int throws when unboxed; when it is 1, the label comes from signTitles
        // entry 23, so that array needs at least 24 entries.
        if (v.getAsInteger("res3int") == 1){
            name = context.getResources().getStringArray(R.array.signTitles)[23];
        }

        t = buildTextValues(v, ACContentProvider.SECTORS_URI, name);

        String countryName = new CountryNames(context).getCountryName(((Long)v.get("country")).intValue());

        String text2 = (String)v.get("spotname") + ", " + countryName;
        t.put("text2",text2);

        Uri uri = ACContentProvider.SEARCH_SUGGESTIONS_URI;
        int up_count = resolver.update(uri, t, "hash = ?", selectionArgs(t.getAsString("hash")));

        if (up_count == 0)
            resolver.insert(uri, t);

    }

    /**
     * Unnamed signs and sign type 108 get no search suggestion.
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

        // Signs without a sector get an empty second line, not a region name.
        if (v.get("sectorhash") == null || ((String)v.get("sectorhash")).isEmpty()){
            text2 ="";
        } else {

            Cursor cursor2 = resolver.query(ACContentProvider.SECTORS_URI, null, "regionhash = ? AND hash = ?", selectionArgs((String) v.get("regionhash"), (String) v.get("sectorhash")), null);
            // A sign whose sector row is not stored yet gets no suggestion row at all.
            if (!cursor2.moveToFirst())
                return;

            int colIndex2 = cursor2.getColumnIndexOrThrow("name");

            text2 = cursor2.getString(colIndex2);

            cursor2 = resolver.query(ACContentProvider.REGIONS_URI, null, "hash = ?", selectionArgs((String) v.get("regionhash")), null);
            cursor2.moveToFirst();
            colIndex2 = cursor2.getColumnIndexOrThrow("name");

            // Example: sector "A" in region "B" gives the text2 "A. B".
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
        // One argument array serves both clauses, so the placeholder order must stay region,
        // sector, spot: the sector clause matches its own hash second, and the image clause
        // matches sectorhash second.
        String[] whereArgs = selectionArgs(regionHash, sectorHash, spotHash);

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
        Cursor cursor = resolver.query(ACContentProvider.SECTORS_URI, null, where, selectionArgs(regionHash, spotHash), null);

        int cachedCount = 0;
        while (cursor.moveToNext()) {
            if (markSectorCached(regionHash, spotHash, cursor.getString(cursor.getColumnIndexOrThrow("hash"))))
                cachedCount++;
        }

        String spotWhere = "regionhash = ? AND hash = ?";
        // A spot with no sector rows counts as cached, because 0 >= 0 holds.
        if (cachedCount >= cursor.getCount()) {
            resolver.update(ACContentProvider.SPOTS_URI, values1, spotWhere, selectionArgs(regionHash, spotHash));
            return true;
        }
        return false;

    }

    private void clearCachedFlags(ContentValues values){

        ContentValues values1 = new ContentValues();
        values1.put("cached", 0);

        ContentResolver resolver = context.getContentResolver();

        String where = "hash = ?";
        resolver.update(ACContentProvider.REGIONS_URI, values1, where, selectionArgs(values.getAsString("regionhash")));

        where = "regionhash = ? AND hash = ?";
        resolver.update(ACContentProvider.SPOTS_URI, values1, where, selectionArgs(values.getAsString("regionhash"), values.getAsString("spothash")));

        // The sector flag is cleared only when a sector hash is given; region and spot flags are
        // always cleared.
        if (values.getAsString("sectorhash") != null) {
            where = "regionhash = ? AND spothash = ? AND hash = ?";
            resolver.update(ACContentProvider.SECTORS_URI, values1, where, selectionArgs(values.getAsString("regionhash"), values.getAsString("spothash"), values.getAsString("sectorhash")));
        }

    }

    // Images are requested in batches of 20
    private void downloadImages(JSONArray jsonArray) {

        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {

            try {
                jsonArray.getString(start);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int length = jsonArray.length();
            // Example: 45 entries give the ranges [0,20), [20,40) and [40,45); the end is clamped
            // to the array length, and an empty array sends nothing.
            end = start + 20;
            // Only image batches carry device info, which adds the device id and image resolution.
            sendDownloadRequest(addDeviceInfo(buildBatchRequest(jsonArray, start, length < end ? jsonArray.length() : end)), "/downloadnewestimages/", ACContentProvider.IMAGES_URI, true);

        }

    }

    // Data is requested in batches of 50
    private void downloadPitches(JSONArray jsonArray) {
        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {
            int length = jsonArray.length();
            // Example: 120 entries give [0,50), [50,100) and [100,120); only the last batch is
            // short.
            end = start + 50;
            sendDownloadRequest(buildBatchRequest(jsonArray, start, length < end ? jsonArray.length() : end), "/downloadpitches/", ACContentProvider.PITCHES_URI, true);
        }
    }

    private void downloadRegions(JSONArray jsonArray) {
        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {
            int length = jsonArray.length();
            end = start + 50;
            sendDownloadRequest(buildBatchRequest(jsonArray, start, length < end ? jsonArray.length() : end), "/downloadregions/", ACContentProvider.REGIONS_URI, true);
        }
    }

    private void downloadRoutes(JSONArray jsonArray) {
        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {
            int length = jsonArray.length();
            end = start + 50;
            sendDownloadRequest(buildBatchRequest(jsonArray, start, length < end ? jsonArray.length() : end), "/downloadroutes/", ACContentProvider.ROUTES_URI, true);
        }
    }

    private void downloadSectors(JSONArray jsonArray, boolean update) {
        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {
            int length = jsonArray.length();
            end = start + 50;
            // Unlike the other batch downloads, the update flag is passed through instead of
            // always being true.
            sendDownloadRequest(buildBatchRequest(jsonArray, start, length < end ? jsonArray.length() : end), "/downloadsectors/", ACContentProvider.SECTORS_URI, update);
        }
    }

    private void downloadSigns(JSONArray jsonArray) {
        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {
            int length = jsonArray.length();
            end = start + 50;
            sendDownloadRequest(buildBatchRequest(jsonArray, start, length < end ? jsonArray.length() : end), "/downloadsigns/", ACContentProvider.LANDSIGNS_URI, true);
        }
    }

    private void downloadSpots(JSONArray jsonArray) {
        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {
            int length = jsonArray.length();
            end = start + 50;
            sendDownloadRequest(buildBatchRequest(jsonArray, start, length < end ? jsonArray.length() : end), "/downloadspots/", ACContentProvider.SPOTS_URI, true);
        }
    }

    private void downloadTracks(JSONArray jsonArray) {
        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {
            int length = jsonArray.length();
            end = start + 50;
            sendDownloadRequest(buildBatchRequest(jsonArray, start, length < end ? jsonArray.length() : end), "/downloadtracks/", ACContentProvider.TRACKS_URI, true);
        }
    }

    private void downloadExtraTracks(JSONArray jsonArray) {
        int end;
        for (int start = 0; start < jsonArray.length(); start = end) {
            int length = jsonArray.length();
            end = start + 50;
            // Uses the same endpoint and URI as downloadTracks, so these rows are stored and
            // handled as tracks.
            sendDownloadRequest(buildBatchRequest(jsonArray, start, length < end ? jsonArray.length() : end), "/downloadtracks/", ACContentProvider.TRACKS_URI, true);
        }
    }

    /**
     * Returns null for any URI other than images, and for a missing, out-of-range or malformed url
     * entry.
     */
    private URL parseImageUrl(String response, int position, Uri uri) {

        URL url = null;
        if (uri.equals(ACContentProvider.IMAGES_URI)){
            String string = "";
            try {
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
     * Returns null when the response is not a JSON object or has no "data" array; callers must
     * check for null.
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
     * Same lookup as parseDataArray, with the same null result on failure.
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
     * Like parseDataArray, but reads the "url" array.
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
     * Carries what markCached needs after the download-complete broadcast arrives.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        String prefix;
        String hash;
        String body;
        String endpoint;

        @Override
        public void onReceive(Context context, Intent intent) {

            // Removes whatever receiver the outer field holds, then runs markCached on a new
            // thread so onReceive returns quickly.
            b1.a_2.b(context).e(ApiService.this.receiver);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    outerInstance().markCached(prefix, hash, body, endpoint);
                }
            }).start();

        }

        /**
         * Gives the worker thread the enclosing ApiService.
         */
        final ApiService outerInstance() {
            return ApiService.this;
        }
    }


}
