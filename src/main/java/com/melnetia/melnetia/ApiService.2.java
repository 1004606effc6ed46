package com.melnetia.melnetia;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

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

public class ApiService {
    Context context;
    boolean running = false;

    private ContentValues buildLandsignValues(ContentValues values, Uri sourceUri) {
        ContentValues landValues = new ContentValues();
        landValues.put("name", ((String) values.get("name")).toLowerCase());
        String intName = (String) values.get("intname");
        if (intName != null && !intName.isEmpty()) {
            landValues.put("intname", intName.toLowerCase());
        } else {
            intName = "";
        }
        landValues.put("hash", values.get("hash") + "|" + sourceUri.toString());
        landValues.put("origin_table", sourceUri.toString());
        int iSignType = ((Long) values.get("signtype")).intValue();
        // Sign types of 100 and above are folded down by 91 so they follow the low types in
        // signTitles. For example, type 100 reads index 9 and 101 reads index 10, so the array
        // holds types 0 to 8 first and then the 100-series types in order.
        if (iSignType >= 100) iSignType = (iSignType - 91);
        String[] signTitles = context.getResources().getStringArray(R.array.signTitles);
        String signName = signTitles[iSignType];
        String name = (String) values.get("name");
        String text = name;
        if (!intName.isEmpty()) text += " (" + intName + ")";
        // text1 keeps the original letter case, while the name and intname columns hold lowercase
        // copies. The shape is "name (intname) : title", and the bracket part is dropped when
        // intname is empty.
        landValues.put("text1", text + " : " + signName);
        return landValues;
    }

    /**
     * Each async helper starts its own unjoined thread with a fresh ApiService, and prefixes
     * ApiConfig.baseUrl to the endpoint. The caller gets no result or completion signal.
     */
    public static void putChatAsync(Context context, String sync_data, String endpoint, Uri uri, String postdata) {
        Thread thread = new Thread(() -> {
            Log.d("ALLCF_SYNC_PUT_CHAT", endpoint);
            (new ApiService(context)).clearNewsLinkDirty(ApiConfig.baseUrl + endpoint, sync_data, uri.toString(), postdata);
        });
        thread.start();
    }

    private String wrapDataArray(JSONArray array, String postData) {
        JSONObject postObj = null;
        try {
            postObj = new JSONObject(postData);
            // This sets or overwrites the "data" key and keeps every other field of postData.
            postObj.put("data", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postObj.toString();
    }

    private ContentValues buildTextValues(ContentValues values, Uri sourceUri, String label) {
        ContentValues textValues = new ContentValues();
        textValues.put("name", ((String) values.get("name")).toLowerCase());
        try {
            textValues.put("intname", ((String) values.get("intname")).toLowerCase());
        } catch (NullPointerException ex) {
            textValues.put("intname", "");
        }
        textValues.put("hash", (String) values.get("hash") + "|" + sourceUri.toString());
        textValues.put("origin_table", sourceUri.toString());
        String name = (String) values.get("name");
        String finalName = name;
        if (values.get("intname") != null && !((String) values.get("intname")).isEmpty())
            finalName = name + " (" + (String) values.get("intname") + ")";
        // This uses the same text1 layout as landsign rows, but the caller supplies the label. A
        // missing intname is stored as an empty string.
        textValues.put("text1", finalName + " : " + label);
        return textValues;
    }

    public static void putMessageAsync(Context context, String sync_data, String endpoint, Uri uri) {
        Thread thread = new Thread(() -> {
            Log.d("ALLCF_SYNC_PUT_MESSAGE", endpoint);
            (new ApiService(context)).markMessageSynced(ApiConfig.baseUrl + endpoint, sync_data, uri.toString(), "");
        });
        thread.start();
    }

    public static void putNpAsync(Context context, String sync_data, String endpoint, Uri uri) {
        Thread thread = new Thread(() -> {
            Log.d("ALLCF_SYNC_NP", endpoint);
            (new ApiService(context)).markRowSynced(ApiConfig.baseUrl + endpoint, sync_data, uri.toString());
        });
        thread.start();
    }

    private void deleteEntity(JSONObject postObj) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection = buildHashWhere(postObj);
        Uri targetUri = entityUri(postObj);
        // Image rows also have a local file, which is removed along with the row.
        if (targetUri.equals(ACContentProvider.IMAGES_URI)) {
            deleteLocalImage(postObj);
        }
        contentResolver.delete(targetUri, selection, null);
        String actual_update = "";
        try {
            actual_update = postObj.getString("actual_update");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Long.decode accepts decimal, "0x" hex and leading-zero octal, so "0x10" gives 16 and
        // "010" gives 8.
        long updatetime = Long.decode(actual_update);
        // The deletion's server timestamp is kept under "deleteupdate", separate from other update
        // times.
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
            // Passing null key and trust managers makes the context use the platform defaults.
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
        int code = -1;
        int i = 0;
        do {
            try {
                // A plain http URL fails the cast to HttpsURLConnection, so the ClassCastException
                // branch opens an HttpURLConnection on conn2 instead.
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
                // Reads time out after 50 s and connects after 20 s.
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
                    // respString is replaced only when the status is 200. Any other status leaves
                    // the value it had before.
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
                    code = Integer.parseInt(ApiService.getStringOrEmpty(postObj, "code"));
                }
            }

            // A JSON array counts as success whatever it holds. A JSON object counts only if its
            // code is 0 or higher.
            if (postArr != null || (postObj != null && code >= 0)) {
                break;
            }

            // Each failed attempt waits 1 s and then drops both connections before the next try.
            try {
                TimeUnit.SECONDS.sleep(1);
                if (conn != null) conn.disconnect();
                if (conn2 != null) conn2.disconnect();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            i++;
        } while (i <= ApiConfig.defaultSortMode);
        return respString;
    }

    /**
     * postObj is serialized inside the thread, so changes made to it after this call returns can
     * still reach the request.
     */
    public static void putSyncAsync(Context context, JSONObject postObj, String endpoint, Uri sourceUri) {
        Thread thread = new Thread(() -> {
            Log.d("ALLCL_PUT_SYNC", endpoint);
            (new ApiService(context)).applyServerResult(ApiConfig.baseUrl + endpoint, postObj.toString(), sourceUri.toString());
        });
        thread.start();
    }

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
        if (localPath != null && !localPath.isEmpty()) {
            bitmap = ImageFiles.decodeBitmapFile(localPath);
            // If the file can't be decoded, the bundled asset with the same relative path is tried
            // instead.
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
                if (pattern.matcher(localPath).find()) {
                    localfile = pattern.matcher(localPath).replaceAll("");
                } else {
                    Pattern pattern2 = Pattern.compile("(^.*com.melnetia.melnetia/files)");
                    if (pattern2.matcher(localPath).find()) {
                        localfile = pattern2.matcher(localPath).replaceAll("");
                    }
                }

                try {
                    // When neither pattern matched, localfile is null and the open fails. The
                    // failure is logged, bitmap stays null, and the upload goes out without an
                    // image part.
                    InputStream stream = am.open("images" + localfile);
                    bitmap = BitmapFactory.decodeStream(stream);
                } catch (IOException ex) {
                    Log.e("ALLCLMB", ex.getMessage());
                }
            }
        }
        Bitmap scaledBitmap = bitmap;
        if (bitmap != null) {
            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();
            // The longer side is capped at 1920 px and the aspect ratio is kept. For example,
            // 4000×3000 becomes 1920×1440 and 3000×4000 becomes 1440×1920. A square image is
            // handled by the height branch.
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
            // The image is sent as JPEG at quality 90, so even a PNG source is uploaded as JPEG.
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
            // The local path is sent as the file name of the "image" part. The part is left out
            // when there is no bitmap.
            builder.addBinaryBody("image", byteArray, ContentType.create("image/jpeg"), localPath);
        }
        // The JSON payload always goes in a "data" text part, with or without an image.
        builder.addTextBody("data", postData, ContentType.APPLICATION_JSON);

        post.setEntity(builder.build());

        HttpResponse response2 = null;

        i = 0;
        while (true) {
            try {
                // The same built entity is re-sent on every attempt.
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
                        code = Integer.parseInt(ApiService.getStringOrEmpty(jsonObj, "code"));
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
            // The attempt limit is checked before the success test. result is set only when the
            // loop leaves through the success branch, and otherwise it stays "".
            if (i > ApiConfig.defaultSortMode) {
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

    public static void submitCodeAsync(Context context, String sync_data, String endpoint, Uri sourceUri) {
        Thread thread = new Thread(() -> {
            Log.d("ALLCF_SYNC_SUBMIT_CODE", endpoint);
            (new ApiService(context)).handleCodeResponse(ApiConfig.baseUrl + endpoint, sync_data, sourceUri.toString());
        });
        thread.start();
    }

    public static JSONObject postJsonResult(String endpoint, String payload) {
        JSONObject syncData = null;
        String syncStr = ApiService.postJsonWithRetry(ApiConfig.baseUrl + endpoint, payload);
        if (!syncStr.isEmpty()) {
            try {
                syncData = new JSONObject(syncStr);
                String stat = ApiService.getStringOrEmpty(syncData, "code");
                // Only a reply whose code is exactly 1 is returned. Empty, non-JSON and other-code
                // replies all give null.
                if (Integer.parseInt(stat) == 1) return syncData;
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public static void updateClimbersAsync(Context context, String sync_data, String endpoint, Uri sourceUri) {
        Thread thread = new Thread(() -> {
            Log.d("ALLCF_UPDATE_CLIMBERS", endpoint);
            (new ApiService(context)).downloadClimbers(ApiConfig.baseUrl + endpoint, sync_data, sourceUri.toString());
        });
        thread.start();
    }

    private String postVideoMultipart(String endpoint, String payload, String thumbnailPath, String videoPath) {
        Log.i("########## POST: ", endpoint);
        Log.i("########## POST: ", payload);

        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(endpoint);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        // FileBody reads the files when the request is sent, so both paths must still exist
        // through every retry.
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
                        code = Integer.parseInt(ApiService.getStringOrEmpty(jsonObj, "code"));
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
            if (i > ApiConfig.defaultSortMode) {
                // When the attempts run out, the empty result is returned, not the last reply.
                return result;
            }
        } while (jsonObj == null || code < 0);
        result = respString;
        return result;
    }

    public static void updateFcmTokenAsync(Context context, String payload, String endpoint) {
        Thread thread = new Thread(() -> {
            Log.d("ALLCF_SYNC_UPDATE_FCM_TOKEN", endpoint);
            (new ApiService(context)).checkStatusCode(ApiConfig.baseUrl + endpoint, payload);
        });
        thread.start();
    }

    private Uri entityUri(JSONObject postObj) {
        String entity = "";
        try {
            entity = postObj.getString("entity");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        Uri targetUri = null;
        // Any entity name outside this list leaves targetUri null.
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

    private String buildHashWhere(JSONObject postObj) {
        String hash = "";
        String regionhash = "";
        String spothash = "";
        String sectorhash = "";
        String entity = "";
        try {
            // The fields are read in order, and one missing key stops the reads after it. If
            // regionhash is absent, spothash, sectorhash and entity all stay "", and an empty
            // entity takes every AND branch below.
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
        // Region and image rows are matched by hash alone. Spot and track rows add regionhash,
        // sector and landsign rows add spothash, and all other entities add sectorhash as well.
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

}
