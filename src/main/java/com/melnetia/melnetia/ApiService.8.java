package com.melnetia.melnetia;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.net.FieldTables;
import app.net.NetworkChecker;
import app.net.VideoReencoder;
import com.facebook.FacebookSdk;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiService {
    Context context;

    ContentValues buildValuesFromJson(JSONArray j, Uri uri, int resolution, boolean saveProgress,
            SharedPreferences settings, SharedPreferences.Editor editor) {
        ContentValues v = new ContentValues();
        String[] columns = Arrays.copyOf(FieldTables.IMAGE_COLUMNS,
                FieldTables.IMAGE_COLUMNS.length);
        int[] variables = Arrays.copyOf(FieldTables.IMAGE_TYPES,
                FieldTables.IMAGE_TYPES.length);
        for (int i = 0; i < j.length(); i++) {
            // Elements beyond the type table are ignored, and columns absent from the array are
            // left out of the values.
            if (i < variables.length) {
                try {
                    switch (variables[i]) {
                        case 0: // long

                            v.put(columns[i], j.getLong(i));
                            break;
                        case 1: // String
                            // Only spline and trackspline pass through SplineCodec.decode. Other
                            // strings are stored as received.
                            if (columns[i].equals("spline") || columns[i].equals("trackspline")) {
                                String d = j.getString(i);
                                d = SplineCodec.decode(d);
                                v.put(columns[i], d);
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
            // A row without actual_update is rejected: unboxing the missing Integer throws, and
            // the method returns null. Its value is copied into dirty.
            Long a = (long) v.getAsInteger("actual_update");
            v.put("dirty", a);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            return null;
        }
        // Both update keys are dropped from the values so that neither is written. Only their copy
        // in dirty remains.
        v.remove("update");
        v.remove("actual_update");
        // res1int stores the resolution taken from the request parameter, or 0.
        v.put("res1int", Integer.valueOf(resolution));

        if (saveProgress)
            updateDownloadProgress(settings, editor, uri.toString(),
                    "null", "");
        return v;
    }

    void processDownload(String url, String parameter, String downloadUri, boolean saveProgress, boolean thumbnail,
            int code, boolean notfirstupdate, Uri parentUri) {
        int resolution = 0;

        Uri uri = Uri.parse(downloadUri);
        // resolution is read only for image downloads. For other uris, or when the key is missing,
        // it stays 0.
        if (Uri.parse(downloadUri).equals(ACContentProvider.IMAGES_URI)) {
            JSONObject object = null;
            try {
                object = new JSONObject(parameter);
                resolution = Integer.parseInt(object.getString("resolution"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String json = postJsonWithRetry(url, parameter);

        // An empty response is treated as failure. Only the image-routes request reports it, with
        // error=true, so receivers learn of it. Other requests end silently.
        if (json.isEmpty()) {
            if (url.equals(ApiConfig.baseUrl + "/getimageroutes/")) {
                Intent i = new Intent("com.example.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
                i.putExtra("error", true);
                LocalBroadcastManager.getInstance( context ).sendBroadcast(i);
                Log.e("### AC Download Data : ", "ERROR Downloading Image");
            }
            return;
        }

        JSONArray dataArray = null;
        // Dispatch order matters. Image routes are checked first, then routes with a parent, then
        // newest images without a parent. Everything else goes through the generic row loop.
        if (url.equals(ApiConfig.baseUrl + "/getimageroutes/"))
        {
            Uri downloadUri2 = Uri.parse(downloadUri);
            syncRouteImage(json, downloadUri2, url, -1, null);
            return;
        }

        if ((parentUri != null) && (Uri.parse(downloadUri).equals(ACContentProvider.ROUTES_URI))) {
            syncRouteImage(json, Uri.parse(downloadUri), url, code, parentUri);
            return;
        }

        if ((parentUri == null) && (url.equals(ApiConfig.baseUrl + "/downloadnewestimages/"))) {
            syncImages(json, Uri.parse(downloadUri), url, notfirstupdate, thumbnail, resolution);
            return;
        }

        dataArray = parseDataArray(json);
        URL returnUri;


        SharedPreferences settings = context.getSharedPreferences("com.example.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        for (int i = 0; i < dataArray.length(); i++) {
            String datahash;
            // If an element is not an array, j stays empty and applyUpdate still runs for that
            // index.
            JSONArray j = new JSONArray();
            try {
                j = dataArray.getJSONArray(i);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            returnUri = parseImageUrl(json, i, Uri.parse(downloadUri));

            datahash = applyUpdate(j, returnUri, uri, saveProgress, thumbnail, resolution);

            if (notfirstupdate)
                updateDownloadProgress(settings, editor, uri.toString(),
                        datahash,
                        "o");
            if (saveProgress) {
                Intent i2 = new Intent("com.example.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
                i2.putExtra("com.example.android.melnetia.DATA", datahash);
                i2.putExtra("com.example.android.melnetia.URI", uri.toString());
                i2.putExtra("com.example.android.melnetia.CODE", code);
                LocalBroadcastManager.getInstance( context ).sendBroadcast(i2);
            }
        }
        // Route downloads end with one broadcast with empty DATA, even when no rows came back.
        if (Uri.parse(downloadUri).equals(ACContentProvider.ROUTES_URI)) {
            Intent i3 = new Intent("com.example.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
            i3.putExtra("com.example.android.melnetia.DATA", "");
            i3.putExtra("com.example.android.melnetia.URI", uri.toString());
            i3.putExtra("com.example.android.melnetia.CODE", code);
            LocalBroadcastManager.getInstance( context ).sendBroadcast(i3);
        }
    }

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
                                d = SplineCodec.decode(d);
                                v.put(columns[i], d);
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
            // A row without actual_update yields null. This is also the result for any uri other
            // than routes or pitches, because their empty column tables leave every element
            // unread.
            Long a = (long) v.getAsInteger("actual_update");
            v.put("dirty", a);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            return null;
        }
        v.remove("update");
        v.remove("actual_update");


        // The server's order field is stored as routeorder. The original key is removed.
        if (uri.equals(ACContentProvider.ROUTES_URI)) {
            v.put("routeorder", v.getAsInteger("order"));
            v.remove("order");
        }

        return v;
    }

    void markCachedRegions() {
        final SharedPreferences settings =
                context.getSharedPreferences("com.example.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit() writes synchronously, so receivers of FINISH_DOWNLOAD already see
        // notfirstupdate = 1.
        editor.putInt("notfirstupdate", 1);
        editor.commit();
        Intent localIntent =
                new Intent("com.example.android.melnetia.FINISH_DOWNLOAD");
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
                if (markSpotCachedIfComplete(regionhash, spothash))
                    i++;
            }

            selection = "hash" + " = ?";
            // A region is marked cached only when every one of its spots passed
            // markSpotCachedIfComplete. A region with no spots (0 >= 0) is marked cached too.
            if (i >= s.getCount())
                resolver.update(ACContentProvider.REGIONS_URI, v, selection, new String[]{regionhash});
        }

    }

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
        }

        int c = -1;
        String hash = "";
        Long update = 0L;
        try {
            c = Integer.parseInt(getStringOrEmpty(data, "code"));
            update = Long.parseLong(data.getString("update"));
            hash = data.getString("climberid");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only code 1 writes the server's update time into dirty. When parsing fails, c stays -1
        // and nothing changes.
        if (c == 1) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues v = new ContentValues();
            v.put("dirty", update);
            String selection = "climberid" + " = ?";
            resolver.update(Uri.parse(uri), v, selection, new String[]{hash});

        }
    }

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
        }

        Integer.parseInt(getStringOrEmpty(data, "code"));


    }

    ContentValues buildRouteValues(ContentValues v) {
        ContentValues r = buildTextValues(v, ACContentProvider.ROUTES_URI, context.getResources().getString(R.string.route));

        // Composite key joined by "|": sectorhash|SECTORS_URI|hash|spothash|regionhash|imghash,
        // for example "s1|<sectors uri>|r9|p2|g4|i7".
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
            GradePair boundedgrades = GradeLookup.queryGrades(FacebookSdk.getApplicationContext(),
                    (String) v.get("hash"),
                    (String) v.get("sectorhash"));

            // A bound of -1 means no grade. The lower bound sets the text, and the upper bound is
            // appended after "/".
            if (boundedgrades.getFirst() > -1) {
                GradeFormatter table = new GradeFormatter(FacebookSdk.getApplicationContext(),
                        ((Long) v.get("rtype")).intValue());
                grade = table.getGradeName(boundedgrades.getFirst());
            }

            if (boundedgrades.getSecond() > -1) {
                GradeFormatter table = new GradeFormatter(FacebookSdk.getApplicationContext(),
                        ((Long) v.get("rtype")).intValue());
                grade = grade + "/" + table.getGradeName(boundedgrades.getSecond());
            }
        } else {

            if ((Long) v.get("grade") > -1) {
                grade = new GradeFormatter(FacebookSdk.getApplicationContext(), ((Long) v.get("rtype")).intValue()).getGradeName(((Long) v.get("grade")).intValue());
            }

            if (((Long) v.get("secgrade")).intValue() > -1) {
                grade = grade + "/" + new GradeFormatter(FacebookSdk.getApplicationContext(), ((Long) v.get("rtype")).intValue()).getGradeName(((Long) v.get("secgrade")).intValue());
            }
        }


        if (((Long) v.get("rtype")).intValue() == 5) { // multipitch
            // Both type tables are indexed from 2: rtype 2 and mtype 2 map to entry 0, and rtype 5
            // to entry 3.
            type = FacebookSdk.getApplicationContext().getResources().getStringArray(R.array.multipitchtypes)[((Long) v.get("mtype")).intValue() - 2] + " ";
        }
        type = type + FacebookSdk.getApplicationContext().getResources().getStringArray(R.array.spinnerroutetypes)[((Long) v.get("rtype")).intValue() - 2];


        // A negative country drops the whole entry (null) after the grade and type have been
        // built.
        if (((Long) v.get("country")).intValue() < 0)
            return null;

        String text = type + ". " + (String) v.get("regionname") + ". " +
                new CountryNames(context).getCountryName(((Long) v.get("country")).intValue());

        // The result is "grade, type. region. country". The comma is added only when a grade
        // exists, giving for example "6a/6b, <type>. <region>. <country>".
        r.put("text2", grade + ((grade.isEmpty()) ? "" : ", ") + text);

        return r;
    }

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
        }


        Integer.parseInt(getStringOrEmpty(data, "code"));

    }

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

        // Codes 0 and 1 clear weekpromostartdateupdate. Any code above 1 leaves it set.
        if (c > 1)
            return;

        SharedPreferences settings = FacebookSdk.getApplicationContext().getSharedPreferences("com.example.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("weekpromostartdateupdate", false);
        editor.commit();

    }

    void uploadVideo(String url, String parameter, String videoUri, String imgUri, String filename, String outfilename, int duration, int position, String id) {

        String hash = "";
        String hash2 = "";
        String id2 = "res4text = ?";


        ContentResolver resolver = context.getContentResolver();
        Cursor cate = resolver.query(ACContentProvider.VIDEOS_URI, null, id2, new String[]{id}, null);
        // A video row whose dirty is already positive has been uploaded (see the update below,
        // which sets dirty to 1). It is not sent again.
        if (cate.moveToFirst() && (((long) cate.getLong(cate.getColumnIndexOrThrow("dirty")) > 0))) {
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
        // The notification is ongoing and not auto-cancelled, so only the cancel call with this
        // same id removes it.
        mNotifyManager.notify(234567890, b.build());

        File inFile = new File(filename);
        String outFilePath = outfilename;
        File outputFile = new File(outfilename);
        // A leftover output file is deleted first. Otherwise the existence and length check after
        // reencoding could accept a stale file from an earlier run.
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

        // A missing or empty reencoded file makes the upload use the original input path.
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
        }

        int c = -1;
        try {
            c = Integer.parseInt(getStringOrEmpty(data, "code"));
            hash = data.getString("hash");
            hash2 = data.getString("tohash");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Code 2 deletes the local video row whose localuri equals the path that was sent. That
        // path is the reencoded file when reencoding succeeded.
        if (c == 2) {
            String selection = "localuri" + " = ?";
            resolver.delete(Uri.parse(videoUri), selection, new String[]{outFilePath});
            Log.i("######", "Delete stray video");
            return;
        }

        // dirty = 1 marks this row as uploaded for the duplicate check at the top of this method.
        // res1text and res2text keep the server's hash and tohash.
        ContentValues v = new ContentValues();
        v.put("dirty", 1);
        v.put("res1text", hash);
        v.put("res2text", hash2);
        String selection = "res4text = ?";
        resolver.update(ACContentProvider.VIDEOS_URI, v, selection, new String[]{id});


        mNotifyManager.cancel(234567890);


    }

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
        }

        int c = -1;
        String hash = "";
        try {
            c = Integer.parseInt(getStringOrEmpty(data, "code"));
            hash = data.getString("hash");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On code 1 the row for this newslink is marked clean and its sector and spot hashes are
        // emptied.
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
        }

        int c = -1;
        String hash = "";
        String hash2 = "";
        String hash3 = "";
        Long update = 0L;
        try {
            c = Integer.parseInt(getStringOrEmpty(data, "code"));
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
            // The server's final climber id replaces the temporary id. The row is found by
            // temphash, so this update must use the old id.
            v.put("dirty", update);
            v.put("climberid", hash);
            v.put("sectorhash", hash3);
            String selection = "climberid" + " = ?";
            resolver.update(Uri.parse(uri), v, selection, new String[]{hash2});
            // Relations still point at the temporary id, so they are re-pointed only when the
            // server actually changed it.
            if (!hash2.equals(hash)) {
                v = new ContentValues();
                v.put("climberid", hash);
                resolver.update(ACContentProvider.RELATIONS_URI, v, "climberid = ?", new String[]{hash2});
            }

        }
    }

}
