package com.melnetia.melnetia;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ApiService {

    public static final String PREFERENCE_MAXLOADEDASCENTDATE = "maxloadedascentdate_________";
    public static final String PREFERENCE_MINLOADEDASCENTDATE = "minloadedascentdate_________";
    public static final String PREFERENCE_RELOADUSERSOCIALACTIVITY = "reloadusersocialactivity_______";
    public static final String PREFERENCE_UNREADNEWS = "unreadnews";
    /**
     * Every preference key below lives in this one private prefs file.
     */
    public static final String PREFERENCE_FILE_KEY = "com.postas.melnetia.PREFERENCE_FILE_KEY";
    public static final String PREFERENCE_UNREADASCENTS = "unreadascents";
    /**
     * Must be set before saveJsonToProvider. It supplies the resolver, prefs and resources.
     */
    Context context;

    // Handles a server reply with comments, ratings, reports and activity
    // and stores the parsed rows in the content provider.
    void saveJsonToProvider(String url, String body, String providerUri) {
        String result = postJsonWithRetry(url, body);

        if (result.isEmpty()) {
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

        // Only a reply whose "code" parses to 1 is stored; any other value sends the same
        // GET_COMMENTS broadcast as a success and returns.
        if (Integer.parseInt(getStringOrEmpty(resultData, "code")) != 1) {
            broadcastError("com.postas.android.melnetia.GET_COMMENTS");
            return;
        }

        // Stays an empty array when "list" is absent. The scope deletes below still run, nothing
        // is inserted, and GET_COMMENTS is still sent.
        JSONArray eventArray = new JSONArray();
        try {
            eventArray = resultData.getJSONArray("list");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //update or insert the returned events
        ContentValues[] arrayOfValues = new ContentValues[eventArray.length()];

        // Without a "type" value the reply takes the final else branch, which deletes only when
        // providerUri is the comments provider.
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

        // Declared outside the loop, so a row without "toentity" keeps the value of the previous
        // row, or the top-level "toentity" read below. With neither present it stays -1.
        int entityEnum = -1;
        String toHash;
        if (type.equals("route")) {
            if (Uri.parse(providerUri).equals(ACContentProvider.COMMENTS_URI) ||
                    Uri.parse(providerUri).equals(ACContentProvider.ACTIVITY_URI) ||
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
                // Clears every row for this route before the insert, so the returned list replaces
                // it. If a getString throws, the hashes not yet read keep their "" defaults.
                contentResolver.delete(Uri.parse(providerUri), whereStatement,
                        new String[]{regionHash, spotHash, sectorHash, routeHash});
            }


        } else {
            if (type.equals("client")) {
                    //delete all rows for this climber
                    String userId = "";
                    try {
                        userId = resultData.getString("userid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String whereStatement = "climberid" + " = ?";
                    // Runs for any provider URI, so all of this climber's rows in that table are
                    // replaced.
                    contentResolver.delete(Uri.parse(providerUri), whereStatement, new String[]{userId});

            }
            else {
                if (Uri.parse(providerUri).equals(ACContentProvider.COMMENTS_URI)) {
                    //delete the rows pointing to the returned target
                    toHash = "";
                    try {
                        toHash = resultData.getString("tohash");
                        entityEnum = resultData.getInt("toentity");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String whereStatement = "res2text" + " = ?";
                    // This also sets entityEnum from the top-level "toentity". The rows below
                    // inherit it when they have none.
                    contentResolver.delete(Uri.parse(providerUri), whereStatement, new String[]{toHash});
                }
            }
        }

        int unreadNews = 0;
        List<String> deleteRegions = new ArrayList<>();
        for (int i = 0; i < eventArray.length(); i++) {
            arrayOfValues[i] = new ContentValues();
            // Default used when the row has no "update" value.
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
                    entityEnum = data.getInt("toentity");
                }

                if (data.has("edited") && !data.isNull("edited")) {
                    arrayOfValues[i].put("res8int", data.getBoolean("edited") ? 1 : 0);
                }

                if (data.has("editdate") && !data.isNull("editdate")) {
                    arrayOfValues[i].put("res9int", Long.parseLong(data.getString("editdate")));
                }

                // For the activity provider res1int is left unset. An "ascent" value below
                // overwrites this entity value in any provider.
                if (!Uri.parse(providerUri).equals(ACContentProvider.ACTIVITY_URI)) {
                    arrayOfValues[i].put("res1int", entityEnum);
                }

                // getString throws if "climberid" is absent. The catch below then leaves this row
                // partly filled, but it is still inserted.
                arrayOfValues[i].put("climberid", data.getString("climberid"));

                if (data.has("climbername") && !data.isNull("climbername")) {
                    arrayOfValues[i].put("climbername", data.getString("climbername"));
                }

                arrayOfValues[i].put("climbernick", data.getString("climbernick"));
                // "date" arrives as a string and is stored as a long; the news sort date below
                // reads it back with getAsLong.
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
                        // Prefs are read and committed once per row, so the next row compares
                        // against the updated bounds.
                        SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        long maxLoadedAscentDate = sharedPref.getLong(PREFERENCE_MAXLOADEDASCENTDATE, -1);
                        // These defaults mean the first pubdate ever seen sets both the max and
                        // the min bound.
                        long minLoadedAscentDate = sharedPref.getLong(PREFERENCE_MINLOADEDASCENTDATE, Long.MAX_VALUE - 1);
                        long pubDate = data.getLong("pubdate");
                        if (pubDate > maxLoadedAscentDate) {
                            editor.putLong(PREFERENCE_MAXLOADEDASCENTDATE, pubDate);
                        }
                        if (pubDate < minLoadedAscentDate) {
                            editor.putLong(PREFERENCE_MINLOADEDASCENTDATE, pubDate);
                        }
                        // Counts every row that has a pubdate, one per row, whether or not it is
                        // new.
                        editor.putInt(PREFERENCE_UNREADASCENTS, sharedPref.getInt(PREFERENCE_UNREADASCENTS, 0) + 1);
                        editor.commit();
                    }
                }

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
                // Always written, and it replaces any res2int put above. Bit 1 means commented and
                // bit 2 means rated, so both together give 3.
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
                    // "activity" is 1-based, so 1 maps to the first EntityType. Values outside
                    // 1..values().length throw ArrayIndexOutOfBoundsException, which the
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
                    // Every action* field read here is required. A missing one throws
                    // JSONException, and the row keeps only what was put before.
                    if (theEntity == EntityType.ASCENT) {
                        Route r = new Route();
                        r.name = data.getString("actionroutename");
                        r.internationalName = data.getString("actionrouteintname");
                        r.regionHash = data.getString("actionregionhash");
                        r.spotHash = data.getString("actionspothash");
                        r.grade = data.getInt("actionroutegrade");
                        r.secondaryGrade = data.getInt("actionroutesecgrade");
                        r.routeType = data.getInt("actionroutetype");

                        String ascentString = RouteUtils.getAscentText(context,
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
                        String routeGradeString = (new GradeLabels(context, data.getInt("actionroutetype")))
                                .getLabel(data.getInt("actionroutegrade"));
                        // A secondary grade above -1 is appended after a slash, as in
                        // "<grade>/<secgrade>".
                        if (data.getInt("actionroutesecgrade") > -1) {
                            routeGradeString += "/" + (new GradeLabels(context, data.getInt("actionroutetype"))).getLabel(data.getInt("actionroutesecgrade"));
                        }
                        String newReportString = context.getResources().getString(R.string.new_comment) + "\n" +
                                routeGradeString + " " + data.getString("reporttitle");
                        // Prepends the header to whatever reporttext this row already holds.
                        arrayOfValues[i].put("reporttext", newReportString + "\n\n" +
                                arrayOfValues[i].getAsString("reporttext"));

                        arrayOfValues[i].remove("res10text");
                        arrayOfValues[i].put("res9text", data.getString("reporttitle"));
                    }
                }

                if (url.equals(RouteUtils.SITE_URL + "/getnews/")) {
                    // Runs before this row's delete and the deferred deletes below, so rows
                    // already in the news table are still found. Each match counts as already
                    // read.
                    Cursor c = contentResolver.query(ACContentProvider.NEWS_URI, null, "res1text" + " = ?",
                            new String[]{String.valueOf(arrayOfValues[i].get("res1text"))}, null);
                    if (c.getCount() > 0) {
                        unreadNews++;
                    }
                    c.close();
                }

                // Uses the carried-over entityEnum, so a row without "toentity" can still be
                // counted here from an earlier row.
                if (entityEnum == EntityType.MAPAD.ordinal()) {
                    unreadNews++;
                }

                // Rows are only collected here; the delete happens after the loop. Rows in the
                // comments provider are left alone.
                if (data.has("regionhash")) {
                    //remember the hashes of the rows to replace, except in the comments provider
                    if (!data.isNull("regionhash") && !Uri.parse(providerUri).equals(ACContentProvider.COMMENTS_URI)){
                        deleteRegions.add(String.valueOf(arrayOfValues[i].get("res1text")));
                    }
                }

                //delete the previous row for the same target
                if (data.has("tohash")) {
                    // Unlike the regionhash deletes, this delete runs at once, inside the loop,
                    // for rows carrying "tohash".
                    if (!data.isNull("tohash") && !Uri.parse(providerUri).equals(ACContentProvider.COMMENTS_URI)) {
                        String whereStatement = "res2text" + " = ?";
                        whereStatement += " AND " + "res1text" + " = ?";
                        String[] whereArgs = new String[]{
                                String.valueOf(arrayOfValues[i].get("res2text")),
                                String.valueOf(arrayOfValues[i].get("res1text"))};
                        if (!Uri.parse(providerUri).equals(ACContentProvider.COMMENTS_URI)) {
                            if (url.equals(RouteUtils.SITE_URL + "/getnews/")){
                                //this takes the most recent date between postdate or comment date
                                long sortDateInt = arrayOfValues[i].getAsLong("date");
                                long sortDateRep = 0;
                                // Same condition that set "lastreportdate" above, so getAsLong
                                // finds a value there.
                                if (data.has("lastcommentdate") && !data.isNull("lastcommentdate")) {
                                    sortDateRep = arrayOfValues[i].getAsLong("lastreportdate");
                                }
                                arrayOfValues[i].put("res10int", sortDateInt);

                                if (sortDateRep > sortDateInt) {
                                    arrayOfValues[i].put("res10int", sortDateRep);
                                }
                            }
                            contentResolver.delete(Uri.parse(providerUri), whereStatement, whereArgs);
                        }
                    }
                }

                //save the photos associated with this comment
                if (data.has("pics") && !data.isNull("pics")) {
                    JSONArray photoArray = data.getJSONArray("pics");
                    // A row with "pics" must also carry "hash", or getString throws before any
                    // photo is saved.
                    String hash = data.getString("hash");
                    for (int j=0; j<photoArray.length(); j++) {
                        (new PhotoInfo(photoArray.getJSONObject(j), hash)).save(context);
                    }
                }

                //save the videos associated with this comment
                if (data.has("videos") && !data.isNull("videos")) {
                    JSONArray videoArray = data.getJSONArray("videos");
                    // A row with "videos" must also carry "hash", or getString throws before any
                    // video is saved.
                    String hash = data.getString("hash");
                    for (int j=0; j<videoArray.length(); j++) {
                        (new MediaItem(videoArray.getJSONObject(j), hash)).save(context);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs after the loop and before bulkInsert, so old rows with the same res1text go and the
        // new ones survive. Running it after the insert would remove the new rows.
        for (String deleteRegion : deleteRegions) {
            contentResolver.delete(Uri.parse(providerUri), "res1text" + " = ?", new String[]{deleteRegion});
        }

        // Every slot is inserted, including rows whose parsing stopped at a JSONException. Such a
        // row keeps only the fields put before the failure.
        contentResolver.bulkInsert(Uri.parse(providerUri), arrayOfValues);

        if (url.equals(RouteUtils.SITE_URL + "/getnews/")) {
            SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Adds only rows not already stored. For example, 10 rows with 3 matches gives +7.
            // MAPAD rows are also subtracted.
            editor.putInt(PREFERENCE_UNREADNEWS, sharedPref.getInt(PREFERENCE_UNREADNEWS, 0) + eventArray.length() - unreadNews);
            editor.commit();

            Intent newsintent = new Intent("com.postas.android.melnetia.NEWS_PENDING");
            context.sendBroadcast(newsintent);
        }

        // Runs after bulkInsert, so incoming rows with res3int 1 are removed too.
        if (Uri.parse(providerUri).equals(ACContentProvider.NEWS_URI)) {
            //delete the news rows flagged with res3int = 1
            contentResolver.delete(ACContentProvider.NEWS_URI,
                    "res3int" + " = 1",
                    null);
        }

        // Only a client activity reload sets this flag, and nothing here resets it.
        if (type.equals("client") && Uri.parse(providerUri).equals(ACContentProvider.ACTIVITY_URI)) {
            //request a reload of the user's social activity
            SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(PREFERENCE_RELOADUSERSOCIALACTIVITY, 1);
            editor.commit();
        }

        // Same action as the error broadcasts above. Receivers cannot tell success from failure by
        // the action alone.
        Intent clIntent = new Intent("com.postas.android.melnetia.GET_COMMENTS");
        context.sendBroadcast(clIntent);
    }

}
