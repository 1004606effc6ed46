package com.melnetia.melnetia;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.facebook.FacebookSdk;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiService {
    final private Object lock = new Object();
    boolean running = false;
    boolean batchComplete = false;
    HashMap cache = new HashMap();

    String hash;
    Context context;
    ApiService.DownloadCompleteReceiver receiver;


    void startDownload(String entry, String request, String uri, String hash, String arg2, String arg3) throws JSONException {
        JSONObject doc = new JSONObject();
        Intent intent = new Intent();

        try {
            // If the request is not valid JSON, doc stays an empty object, and the post carries
            // only the fields added by addPendingHashes.
            doc = new JSONObject(request);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        String hashes = postJsonWithRetry(
                entry,
                addPendingHashes(doc, uri, hash, arg2).toString());

        // An empty reply means nothing was received. The method returns without any broadcast.
        if(hashes.isEmpty()) {
            return;
        }
        JSONObject responseData = null;
        int queryResultCode = 0;
        try {
             responseData = new JSONObject(hashes);
             queryResultCode = responseData.getInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
            queryResultCode = 3;
        }

        // Code 3 covers both a server refusal and a reply that cannot be read. Listeners get DATA
        // 0 and the access-denied text in place of the hash.
        if(queryResultCode == 3){
            Toast.makeText(FacebookSdk.getApplicationContext(),
                    context.getResources().getString(R.string.access_denied), Toast.LENGTH_LONG).show();
            intent.setAction("com.example.android.melnetia.BROADCAST_INDEX_GOT");
            intent.putExtra("com.example.android.melnetia.DATA", 0);
            intent.putExtra("com.example.android.melnetia.HASH", context.getResources().getString(R.string.access_denied));
            context.sendBroadcast(intent);
            return;
        }
        // Reaching here means the reply parsed and had a code other than 3, so responseData is
        // set. A missing array key throws JSONException out of startDownload.
        JSONArray routehashes = responseData.getJSONArray("first");
        JSONArray imgroutehashes = responseData.getJSONArray("second");
        JSONArray projecthashes = responseData.getJSONArray("last");
        JSONArray anchorhashes = responseData.getJSONArray("another");
        JSONArray tracks = responseData.getJSONArray("oncemore");
        this.hash = hash;
        // Total number of entries across all five lists, for example 3+120+0+2+1 = 126. It is
        // broadcast as DATA.
        int dup = routehashes.length() + imgroutehashes.length() +projecthashes.length()+anchorhashes.length()+tracks.length();

        intent.setAction("com.example.android.melnetia.BROADCAST_INDEX_GOT");
        intent.putExtra("com.example.android.melnetia.DATA", dup);
        intent.putExtra("com.example.android.melnetia.HASH", hash);
        context.sendBroadcast(intent);
        SharedPreferences sharedPref = FacebookSdk.getApplicationContext().getSharedPreferences(
                "com.example.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // With nothing to fetch, the downloaded counters are set to 9999999 rather than 0, so they
        // exceed the zero totals. Progress is then updated at once and no batch or receiver is set
        // up.
        if(dup == 0) {
            editor.putInt("todownload" + hash, dup);
            editor.putInt("todownloadr" + hash, imgroutehashes.length());
            // The "o" total counts every list except the image-route list, which has its own "r"
            // total.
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
        RequestBuilder mInstance = new RequestBuilder(context, ApiConfig.baseUrl, 0);
        mInstance.uploadNewsGroupUpdates();
        mInstance.requestRelations();

        IntentFilter broadcastInten = new IntentFilter("com.example.android.melnetia.BROADCAST_DOWNLOAD_COMPLETE");
        broadcastInten.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new ApiService.DownloadCompleteReceiver();

        if (Build.VERSION.SDK_INT >= 33) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, broadcastInten);
        } else {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, broadcastInten);
        }

            // These fields are set before any batch starts, so a completion broadcast from a batch
            // always finds them filled.
            receiver.prefix = uri;
            receiver.hash = hash;
            receiver.body = arg2;
            receiver.endpoint = arg3;


        // Each list is requested in batches of 50 entries
        cache.put(hash,0);
        // Image-route batches each run on their own thread. The other lists below run their
        // batches one after another on the calling thread.
        for (int i = 0; i < imgroutehashes.length(); i=(i + 50)) {
            // A per-iteration copy is needed because the anonymous Runnable can only capture an
            // effectively final value.
            final int start = i;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The worker thread bumps the shared counter only when it runs, so the value
                    // it passes is whatever the counter holds at that moment, not a fixed value
                    // for this batch.
                    cache.put(hash,((Integer)cache.get(hash))+1);
                    processDownload(ApiConfig.baseUrl + "/downloadroutes/",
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
        for (int i = 0; i < routehashes.length(); i = (i+50)) {
            cache.put(hash,((Integer)cache.get(hash))+1);
            processDownload(ApiConfig.baseUrl + "/downloadnewestimages/",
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
            processDownload(ApiConfig.baseUrl + "/downloadpitches/",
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
            processDownload(ApiConfig.baseUrl + "/downloadsigns/",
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
            processDownload(ApiConfig.baseUrl + "/downloadtracks/",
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
        }
        if (Integer.parseInt(getStringOrEmpty(jObj, "code")) == 1){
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
                    // Recommendation fields are stored in the projects table's generic columns.
                    // For example, rtype goes into "dirty", rates_count into "date" and imghash
                    // into "climbername".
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
            // The whole projects table is replaced, so earlier recommendations are dropped even
            // when the new list is empty.
            mResolver.delete(ACContentProvider.PROJECTS_URI, null,null);
            mResolver.bulkInsert(ACContentProvider.PROJECTS_URI, entries);
            Log.d("ALLCMREC", "RECs SAVED!!");
        }
    }

    void syncObjects(String url, String dataUrl) {
        String response = postJsonWithRetry(url, dataUrl);
        if(response.isEmpty()) {
            return;
        }
        JSONArray idList = parseDataArrayFallback(response);
        // Each returned object is passed to deleteEntity. A malformed entry is skipped and the
        // rest are still processed.
        for(int i = 0; i < idList.length(); i++) {
            try {
                deleteEntity(idList.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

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
        }
        if (Integer.parseInt(getStringOrEmpty(jObj, "code")) == 1) {
            JSONArray relations = new JSONArray();
            try {
                relations = (JSONArray) jObj.getJSONArray("relations");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            ContentResolver mResolver = context.getContentResolver();
            String climberid;
            // The table is emptied first, so the query below finds a row only when the same
            // climberid appears twice in this response. In that case the later entry overwrites
            // the earlier one.
            mResolver.delete(Uri.parse(uri), null,null);
            for (int i = 0; i < relations.length(); i++) {
                try {
                    JSONObject rel = relations.getJSONObject(i);
                    ContentValues entry = new ContentValues();
                    climberid = rel.getString("hash");
                    entry.put("climberid", climberid);
                    entry.put("isactive", rel.getInt("entity"));
                    entry.put("res1int", rel.getInt("restricted"));
                    // Sector and spot are written only when sectorhash is present and non-null.
                    // spothash is read only in that case.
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
            // Climber lists are reloaded from the rewritten table so that uploadNewsState sends
            // the current ids and statuses.
            ApiConfig.loadClimbers(context, false);
            RequestBuilder mInstance = new RequestBuilder(context, ApiConfig.baseUrl, 0);
            mInstance.uploadNewsState(
                    (String[]) ApiConfig.climberIds.toArray(new String[ApiConfig.climberIds.size()]),
                    (Integer[]) ApiConfig.climberStatuses.toArray(new Integer[ApiConfig.climberStatuses.size()]),
                    ACContentProvider.REPORTS_URI, "/getnews/", false);
        }
    }

    void downloadIdList(String url, String dataUrl, String otherHash) {
        String response = postJsonWithRetry(url, dataUrl);
        if (response.isEmpty()) {
            return;
        }
        dispatchResponse(response, otherHash, 0L, "idlist", true, url);
    }

    void handleDownloadCount(String url, String data) {
        int totalEntities = 0;
        String response = postJsonWithRetry(url, data);
        if(response.isEmpty()) {
            return;
        }

        JSONObject doc = null;
        try {
            doc = new JSONObject(response);
            // If the reply lacks "data", totalEntities stays 0 and is treated the same as having
            // nothing to download.
            totalEntities = doc.getInt("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.example.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("tobedownloaded", totalEntities);
        editor.putInt("downloaded", 0);
        editor.commit();
        Intent mIntent = null;
        if(totalEntities == 0) {
            mIntent = new Intent("com.example.android.melnetia.BROADCAST_DOWNLOAD");
            mIntent.putExtra("com.example.android.melnetia.HASH", 0);
            mIntent.putExtra("com.example.android.melnetia.EXTRA", 0);
            context.sendBroadcast(mIntent);

            // FINISH_DOWNLOAD is sent only the first time a zero count is seen. After that, the
            // flag stays at 1 in preferences.
            int firstUpdate = sharedPref.getInt("notfirstupdate", 0);
            if(firstUpdate < 1) {
                editor.putInt("notfirstupdate", 1);
                editor.commit();
                mIntent = new Intent("com.example.android.melnetia.FINISH_DOWNLOAD");
                context.sendBroadcast(mIntent);
            }
        }
        else {
        /*
         * If we have at least one entity to download - start the automatic update
         * with the width that belongs to the chosen image quality
         */
            RequestBuilder mInstance = new RequestBuilder(context, ApiConfig.baseUrl,
                    ApiConfig.screenWidths[sharedPref.getInt("imagequality", 1)]);
            mInstance.runAutomaticUpdate();
        }
    }

    void syncRouteSearch(String url, String dataUrl, String uri) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.example.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Long searchLastUpdate = sharedPref.getLong("routesearchupdate____", 0L);
        int route_search_updated = sharedPref.getInt("routesearchupdated______", 0);
        // Once the flag has been set to 1, the search table is never requested again. Nothing in
        // this class resets the flag.
        if(route_search_updated > 0) {
            Log.i("@@@ SearchRoutes", " Skip");
            return;
        }
        JSONObject doc = null;
        try {
            doc = new JSONObject(dataUrl);
            // The last stored timestamp is sent with the request, so the reply can be limited to
            // changes after it.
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
        }
        if (Integer.parseInt(getStringOrEmpty(jObj, "code")) == 1){
            JSONArray dataarray = new JSONArray();
            long lastUpdate = -1L;
            try {
                dataarray = (JSONArray) jObj.getJSONArray("list");
                // This stays -1 if "last" is missing, and then the completion flag below is not
                // set from this reply.
                lastUpdate = (long) jObj.getLong("last");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            ContentValues values;
            ContentResolver mResolver = context.getContentResolver();
            for (int i = 0; i < dataarray.length(); i++) {
                try {
                    JSONObject obj = dataarray.getJSONObject(i);
                    values = new ContentValues();

                    String rpoint_name = obj.getString("n");
                    // Name and intname are stored in lower case for searching, while text1 keeps
                    // the server's casing. An example text1 is "<grade label> Name (Intname)".
                    values.put("name", rpoint_name.toLowerCase());
                    values.put("intname", obj.getString("i").toLowerCase());
                    values.put("grade", obj.getInt("g"));
                    values.put("secgrade", obj.getInt("s"));
                    values.put("rtype", obj.getInt("t"));
                    values.put("globalid", obj.getLong("d"));
                    values.put("spotname", obj.getString("c"));
                    values.put("regionname", obj.getString("r"));

                    GradeFormatter gradeFormat = new GradeFormatter(
                            context, values.getAsInteger("rtype"));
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

                    // Rows are matched by globalid. When no row is updated, a new one is inserted
                    // and result is forced to 1, so the timestamp still advances.
                    if(result == 0) {
                        result = 1;
                        mResolver.insert(Uri.parse(uri), values);
                    }
                    if(result > 0) {
                        // The stored timestamp advances row by row. The flag is set once a row's
                        // "u" equals the reply's "last".
                        editor.putLong("routesearchupdate____", new_update);
                        if(new_update == lastUpdate) {
                            editor.putInt("routesearchupdated______", 1);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Preferences are committed once after the loop, so the saved timestamp and flag
            // change only if the whole loop finishes.
            editor.commit();
        }
    }

    /**
     * Waits for a batch completion broadcast and then calls markCached with the values stored by
     * startDownload.
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        String prefix;
        String hash;
        String body;
        String endpoint;

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver unregisters itself on the first completion broadcast, so markCached
            // runs once per registration. It runs on a new thread because LocalBroadcastManager
            // delivers onReceive on the main thread.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(ApiService.this.receiver);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    markCached(prefix, hash, body, endpoint);
                }
            });
            thread.start();
        }
    }

}
