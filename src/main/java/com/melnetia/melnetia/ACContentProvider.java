/*
 * Serves two local SQLite databases under one content authority: a guide database seeded from the
 * bundled asset cgmain.db and an online database seeded from cgonline.db. Each request URI goes
 * through URI_MATCHER, and the match code decides both things a request needs: the database (codes
 * below 11 use the guide helper, all others the online helper) and, through getTableName, the
 * single table that insert, bulkInsert, query, update and delete act on. Two nested
 * SQLiteOpenHelper subclasses hold the schemas, and the provider's onCreate seeds both database
 * files before either helper is asked for a database. Writes are announced with notifyChange on
 * the request URI, and query registers every cursor on that same URI so observers reload. call
 * exposes named maintenance steps that create, drop or rebuild tables outside the helpers'
 * onCreate and onUpgrade pair.
 */
package com.melnetia.melnetia;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

public class ACContentProvider extends ContentProvider {

    /**
     * Root of the authority that every URI constant below and every URI_MATCHER pattern uses;
     * changing the authority means changing all of them and the matcher together.
     */
    public static final Uri BASE_URI = Uri.parse("content://com.melnetia.melnetia");
    /**
     * Guide URIs: each path under guide/ is registered with a match code below 11, so reads and
     * writes through these constants go to the guide database.
     */
    public static final Uri REGIONS_URI = Uri.parse("content://com.melnetia.melnetia/guide/regions");
    public static final Uri SPOTS_URI = Uri.parse("content://com.melnetia.melnetia/guide/spots");
    public static final Uri SECTORS_URI = Uri.parse("content://com.melnetia.melnetia/guide/sectors");
    public static final Uri ROUTES_URI = Uri.parse("content://com.melnetia.melnetia/guide/routes");
    public static final Uri PITCHES_URI = Uri.parse("content://com.melnetia.melnetia/guide/pitches");
    public static final Uri IMAGES_URI = Uri.parse("content://com.melnetia.melnetia/guide/images");
    public static final Uri SEARCH_SUGGESTIONS_URI = Uri.parse("content://com.melnetia.melnetia/guide/search_suggestions");
    public static final Uri LANDSIGNS_URI = Uri.parse("content://com.melnetia.melnetia/guide/landsigns");
    public static final Uri PURCHASES_URI = Uri.parse("content://com.melnetia.melnetia/guide/purchases");
    /**
     * The updates table behind this URI is built by createUpdatesTable, not by the guide helper's
     * onCreate, so it has a table only once call has created it or the seeded asset database
     * already holds one.
     */
    public static final Uri UPDATES_URI = Uri.parse("content://com.melnetia.melnetia/guide/updates");

    /**
     * Online URIs: each path under online/ is registered with a match code of 11 or more and goes
     * to the online database. The numeric code, not the path prefix, makes that choice.
     */
    public static final Uri CLIMBERS_URI = Uri.parse("content://com.melnetia.melnetia/online/climbers");
    public static final Uri AVATARS_URI = Uri.parse("content://com.melnetia.melnetia/online/avatars");
    public static final Uri RELATIONS_URI = Uri.parse("content://com.melnetia.melnetia/online/relations");
    public static final Uri MESSAGES_URI = Uri.parse("content://com.melnetia.melnetia/online/messages");
    public static final Uri NEWS_URI = Uri.parse("content://com.melnetia.melnetia/online/news");
    public static final Uri PICTURES_URI = Uri.parse("content://com.melnetia.melnetia/online/pictures");
    public static final Uri RATINGS_URI = Uri.parse("content://com.melnetia.melnetia/online/ratings");
    public static final Uri VOTING_URI = Uri.parse("content://com.melnetia.melnetia/online/voting");
    public static final Uri ONSIGHTS_URI = Uri.parse("content://com.melnetia.melnetia/online/onsights");
    public static final Uri REDPOINTS_URI = Uri.parse("content://com.melnetia.melnetia/online/redpoints");
    public static final Uri TRIES_URI = Uri.parse("content://com.melnetia.melnetia/online/tries");
    public static final Uri PROJECTS_URI = Uri.parse("content://com.melnetia.melnetia/online/projects");
    public static final Uri REPORTS_URI = Uri.parse("content://com.melnetia.melnetia/online/reports");
    public static final Uri CRAGREPORTS_URI = Uri.parse("content://com.melnetia.melnetia/online/cragreports");
    public static final Uri CRAGRATINGS_URI = Uri.parse("content://com.melnetia.melnetia/online/cragratings");
    public static final Uri DELETECACHED_URI = Uri.parse("content://com.melnetia.melnetia/online/deletecached");
    public static final Uri TRACKS_URI = Uri.parse("content://com.melnetia.melnetia/online/tracks");
    public static final Uri CODES_URI = Uri.parse("content://com.melnetia.melnetia/online/codes");
    public static final Uri VIDEOS_URI = Uri.parse("content://com.melnetia.melnetia/online/videos");
    /**
     * Without a search term segment this URI is served only when the projection is exactly the
     * single string "ordinary"; see query.
     */
    public static final Uri SEARCH_ROUTE_SUGGESTIONS_URI = Uri.parse("content://com.melnetia.melnetia/online/search_route_suggestions");

    /**
     * Maps the search framework's suggestion column names onto columns of the guide
     * search_suggestions table, so a cursor from query reports text1, text2, hash and _id under
     * the names SearchManager reads. With a null projection SQLiteQueryBuilder selects all four
     * mapped expressions; the suggestion's intent data id is the row's hash text.
     */
    private static final HashMap<String, String> GUIDE_SEARCH_PROJECTION;
    static {
        GUIDE_SEARCH_PROJECTION = new HashMap<String, String>();
        GUIDE_SEARCH_PROJECTION.put(SearchManager.SUGGEST_COLUMN_TEXT_1, "text1 AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        GUIDE_SEARCH_PROJECTION.put(SearchManager.SUGGEST_COLUMN_TEXT_2, "text2 AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
        GUIDE_SEARCH_PROJECTION.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "hash AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        GUIDE_SEARCH_PROJECTION.put(BaseColumns._ID, "_id AS " + BaseColumns._ID);
    }

    /**
     * Same mapping for the online search_route_suggestions table, except that the suggestion's
     * intent data id comes from the integer globalid column instead of a hash.
     */
    private static final HashMap<String, String> ROUTE_SEARCH_PROJECTION;
    static {
        ROUTE_SEARCH_PROJECTION = new HashMap<String, String>();
        ROUTE_SEARCH_PROJECTION.put(SearchManager.SUGGEST_COLUMN_TEXT_1, "text1 AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
        ROUTE_SEARCH_PROJECTION.put(SearchManager.SUGGEST_COLUMN_TEXT_2, "text2 AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
        ROUTE_SEARCH_PROJECTION.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "globalid AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        ROUTE_SEARCH_PROJECTION.put(BaseColumns._ID, "_id AS " + BaseColumns._ID);
    }


    // Match codes below 11 belong to the guide database, the rest to the online database.
    private static final UriMatcher URI_MATCHER;
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.melnetia.melnetia", "guide/regions", 2);
        URI_MATCHER.addURI("com.melnetia.melnetia", "guide/spots", 3);
        URI_MATCHER.addURI("com.melnetia.melnetia", "guide/sectors", 4);
        URI_MATCHER.addURI("com.melnetia.melnetia", "guide/routes", 5);
        URI_MATCHER.addURI("com.melnetia.melnetia", "guide/pitches", 6);
        URI_MATCHER.addURI("com.melnetia.melnetia", "guide/images", 7);
        URI_MATCHER.addURI("com.melnetia.melnetia", "guide/landsigns", 1);
        URI_MATCHER.addURI("com.melnetia.melnetia", "guide/purchases", 8);
        URI_MATCHER.addURI("com.melnetia.melnetia", "guide/updates", 9);


        URI_MATCHER.addURI("com.melnetia.melnetia", "online/ratings", 11);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/avatars", 12);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/voting", 13);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/messages", 14);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/news", 15);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/pictures", 16);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/relations", 17);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/onsights", 18);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/redpoints", 19);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/tries", 20);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/projects", 21);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/reports", 22);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/cragreports", 23);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/cragratings", 24);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/followingroutes", 25);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/deletecached", 26);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/tracks", 27);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/climbers", 28);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/codes", 29);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/videos", 30);

        URI_MATCHER.addURI("com.melnetia.melnetia", "guide/search_suggestions", 0);
        URI_MATCHER.addURI("com.melnetia.melnetia", SearchManager.SUGGEST_URI_PATH_QUERY, 0);
        URI_MATCHER.addURI("com.melnetia.melnetia", SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 0);
        URI_MATCHER.addURI("com.melnetia.melnetia", SearchManager.SUGGEST_URI_PATH_SHORTCUT, 0);
        URI_MATCHER.addURI("com.melnetia.melnetia", SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", 0);
        URI_MATCHER.addURI("com.melnetia.melnetia", "online/search_route_suggestions", 31);
        // Route suggestions sit under their own first segment, so the term is one segment deeper:
        // .../search_route_suggestions/search_suggest_query/abc gives [search_route_suggestions,
        // search_suggest_query, abc], and query reads the term at index 2.
        URI_MATCHER.addURI("com.melnetia.melnetia", "search_route_suggestions/" + SearchManager.SUGGEST_URI_PATH_QUERY, 31);
        URI_MATCHER.addURI("com.melnetia.melnetia", "search_route_suggestions/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 31);
        URI_MATCHER.addURI("com.melnetia.melnetia", "search_route_suggestions/" + SearchManager.SUGGEST_URI_PATH_SHORTCUT, 31);
        URI_MATCHER.addURI("com.melnetia.melnetia", "search_route_suggestions/" + SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", 31);
    }

    /**
     * Absolute paths resolved from the database names in onCreate; ensureDatabaseFile copies the
     * asset there, which is the same location SQLiteOpenHelper opens when it is given only the
     * name.
     */
    private File mainDbFile;
    private File onlineDbFile;
    /**
     * Built in onCreate; each helper opens its database lazily on the first getWritableDatabase
     * call, which comes after the asset seeding.
     */
    GuideDatabaseHelper guideHelper;
    OnlineDatabaseHelper onlineHelper;

    /**
     * Turns a match code into a table name. Both databases share one code space, so the database a
     * caller picks with the "< 11" test and the name returned here have to agree, and a new table
     * needs a matcher entry, a case here and a case in getType. Code 25 (followingroutes) has a
     * pattern but no URI constant in this class. Any code without a case, NO_MATCH included,
     * yields null.
     */
    private String getTableName(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case 0:
                return "search_suggestions";
            case 1:
                return "landsigns";
            case 2:
                return "regions";
            case 3:
                return "spots";
            case 4:
                return "sectors";
            case 5:
                return "routes";
            case 6:
                return "pitches";
            case 7:
                return "images";
            case 8:
                return "purchases";
            case 9:
                return "updates";
            case 11:
                return "ratings";
            case 12:
                return "avatars";
            case 13:
                return "voting";
            case 14:
                return "messages";
            case 15:
                return "news";
            case 16:
                return "pictures";
            case 17:
                return "relations";
            case 18:
                return "onsights";
            case 19:
                return "redpoints";
            case 20:
                return "tries";
            case 21:
                return "projects";
            case 22:
                return "reports";
            case 23:
                return "cragreports";
            case 24:
                return "cragratings";
            case 25:
                return "followingroutes";
            case 26:
                return "deletecached";
            case 27:
                return "tracks";
            case 28:
                return "climbers";
            case 29:
                return "codes";
            case 30:
                return "videos";
            case 31:
                return "search_route_suggestions";
            default:
                return null;
        }
    }

    /**
     * Inserts the whole array or nothing. A pass writes every row inside one transaction and marks
     * it successful only if every row got a row id above 0; otherwise endTransaction rolls the
     * pass back, so no partial batch is kept. The result is values.length on success and 0 on
     * failure, so a caller cannot tell how far a failed pass got. An empty array succeeds on the
     * first pass and also returns 0. This method sends no change notification.
     */
    public int bulkInsert(Uri url, ContentValues[] values) {
        final SQLiteDatabase db;
        // Same database choice as in insert, query, update and delete; the threshold of 11 must
        // stay in step with the codes given to URI_MATCHER.
        if (URI_MATCHER.match(url) < 11) {
            db = guideHelper.getWritableDatabase();
        } else {
            db = onlineHelper.getWritableDatabase();
        }
        int i;
        final String tableName = getTableName(url);
        int j = 0;
        int numInserted = 0;

        // Retries the whole batch until every row went in, each row itself a few times.
        do{

            // Each pass opens a fresh transaction, and a failed pass has been rolled back, so a
            // retry starts again from the state before the batch.
            db.beginTransaction();
            // Reset on every pass because the rows counted in the previous pass were rolled back
            // and are inserted again.
            numInserted = 0;
            for (i = 0; i < values.length; ++i) {
                int k = 0;
                long rowid;
                // A row gets up to six attempts (k runs from 0 to 5) while insert returns exactly
                // 0. SQLiteDatabase.insert reports an error as -1, which ends this loop at once
                // and leaves that row to the next whole pass. Example: rowid -1 on the first
                // attempt gives k = 1 with rowid not 0, so the loop exits and numInserted stays
                // one short.
                do {
                    rowid = db.insert(tableName, null, values[i]);
                    if (rowid > 0) {
                        numInserted++;
                    }
                    k++;
                } while ((k <= 5) && (rowid == 0));

            }
            // Only a complete pass is marked; endTransaction then commits it. Any shortfall leaves
            // the mark unset, and endTransaction rolls back every row of this pass.
            if (numInserted == values.length) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            // Passes are limited to ten (j runs from 0 to 9). Example: if row 3 of 5 keeps
            // failing, each pass stores 4 rows and rolls them back; after the tenth pass the loop
            // stops, nothing is stored and 0 is returned.
            j++;
        } while((j <= 9) && (numInserted < values.length));
        return (numInserted == values.length) ? numInserted : 0;
    }

    /**
     * Runs named maintenance steps on the schemas. Each name is tested on its own, an unknown name
     * does nothing, and the result is always null, so a caller learns nothing about success. The
     * tables made here (climbers, codes, updates, videos, search_route_suggestions) are built by
     * neither helper's onCreate, so their URIs have a table only after the matching step has run
     * or when the seeded asset database already contains it.
     */
    public Bundle call(String method, String arg, Bundle extras) {
        // All three statements use create table if not exists, so calling this again leaves
        // existing tables and their rows in place.
        if (method.equals("createaddtables")) {
            onlineHelper.createClimbersTable(onlineHelper.getWritableDatabase());
            onlineHelper.createCodesTable(onlineHelper.getWritableDatabase());
            guideHelper.createUpdatesTable(guideHelper.getWritableDatabase());
        }

        // Drops the climbers table itself rather than deleting its rows, so CLIMBERS_URI has no
        // table until createaddtables runs again.
        if (method.equals("deleteclimbers")) {
            onlineHelper.deleteClimbers(onlineHelper.getWritableDatabase());
        }

        // Drops onsights and builds it again empty with the shared column list, discarding every
        // row it held.
        if (method.equals("deleteascents")) {
            onlineHelper.recreateOnsightsTable(onlineHelper.getWritableDatabase());
        }

        // Rebuilds reports, onsights and voting empty; all of their rows are lost.
        if (method.equals("extendtables")) {
            onlineHelper.extendTables(onlineHelper.getWritableDatabase());
        }

        // Rebuilds only reports, empty; the other tables are untouched.
        if (method.equals("fixreportstable")) {
            onlineHelper.fixReportsTable(onlineHelper.getWritableDatabase());
        }

        // Rebuilds only onsights, empty; same statements as deleteascents.
        if (method.equals("fixonsightstable")) {
            onlineHelper.fixOnsightsTable(onlineHelper.getWritableDatabase());
        }

        // Uses if not exists, so existing video rows survive the call.
        if (method.equals("createvideostable")) {
            onlineHelper.createVideosTable(onlineHelper.getWritableDatabase());
        }

        // Uses if not exists, so existing route suggestion rows survive the call.
        if (method.equals("createroutesearchtable")) {
            onlineHelper.createRouteSearchTable(onlineHelper.getWritableDatabase());
        }

        return null;
    }

    /**
     * Deletes matching rows from the URI's table; where and whereArgs go straight to
     * SQLiteDatabase.delete, so a null where removes every row of that table. A full disk returns
     * 0 without any notification, and any other SQLite exception reaches the caller.
     */
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        SQLiteDatabase db;
        if (URI_MATCHER.match(url) < 11) {
            db = guideHelper.getWritableDatabase();
        } else {
            db = onlineHelper.getWritableDatabase();
        }
        final String tableName = getTableName(url);
        int count;
        try {
            count = db.delete(tableName, where, whereArgs);
        } catch (SQLiteFullException e) {
            e.printStackTrace();
            return 0;
        }
        // Observers of url are notified even when count is 0.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    /**
     * Unlike getTableName, which returns null, an unregistered URI is rejected here with
     * IllegalArgumentException. Every table is reported as a directory type; there is no
     * single-row type because no pattern carries a row id.
     */
    @Override
    public String getType(Uri uri) {
        String type;

        switch (URI_MATCHER.match(uri)) {
            case 0: {
                // guide search suggestions use the Android search suggestion MIME type
                type = SearchManager.SUGGEST_MIME_TYPE;
                break;
            }
            case 1: {
                type = "vnd.android.cursor.dir/landsigns";
                break;
            }
            case 2: {
                type = "vnd.android.cursor.dir/regions";
                break;
            }
            case 3: {
                type = "vnd.android.cursor.dir/spots";
                break;
            }
            case 4: {
                type = "vnd.android.cursor.dir/sectors";
                break;
            }
            case 5: {
                type = "vnd.android.cursor.dir/routes";
                break;
            }
            case 6: {
                type = "vnd.android.cursor.dir/pitches";
                break;
            }
            case 7: {
                type = "vnd.android.cursor.dir/images";
                break;
            }
            case 8: {
                type = "vnd.android.cursor.dir/purchases";
                break;
            }
            case 9: {
                type = "vnd.android.cursor.dir/updates";
                break;
            }
            case 11: {
                type = "vnd.android.cursor.dir/ratings";
                break;
            }
            case 12: {
                type = "vnd.android.cursor.dir/avatars";
                break;
            }
            case 13: {
                // Code 13 reports "votings" while its table is named voting; the MIME string and
                // the table name are set independently.
                type = "vnd.android.cursor.dir/votings";
                break;
            }
            case 14: {
                type = "vnd.android.cursor.dir/messages";
                break;
            }
            case 15: {
                type = "vnd.android.cursor.dir/news";
                break;
            }
            case 16: {
                type = "vnd.android.cursor.dir/pictures";
                break;
            }
            case 17: {
                type = "vnd.android.cursor.dir/relations";
                break;
            }
            case 18: {
                type = "vnd.android.cursor.dir/onsights";
                break;
            }
            case 19: {
                type = "vnd.android.cursor.dir/redpoints";
                break;
            }
            case 20: {
                type = "vnd.android.cursor.dir/tries";
                break;
            }
            case 21: {
                type = "vnd.android.cursor.dir/projects";
                break;
            }
            case 22: {
                type = "vnd.android.cursor.dir/reports";
                break;
            }
            case 23: {
                type = "vnd.android.cursor.dir/cragreports";
                break;
            }
            case 24: {
                type = "vnd.android.cursor.dir/cragratings";
                break;
            }
            case 25: {
                type = "vnd.android.cursor.dir/followingroutes";
                break;
            }
            case 26: {
                type = "vnd.android.cursor.dir/deletecached";
                break;
            }
            case 27: {
                type = "vnd.android.cursor.dir/tracks";
                break;
            }
            case 28: {
                type = "vnd.android.cursor.dir/climbers";
                break;
            }
            case 29: {
                type = "vnd.android.cursor.dir/codes";
                break;
            }
            case 30: {
                type = "vnd.android.cursor.dir/videos";
                break;
            }
            case 31: {
                // Spelled out as a literal; it is the same string as
                // SearchManager.SUGGEST_MIME_TYPE used for code 0, so both suggestion sources
                // report the framework's suggestion type.
                type = "vnd.android.cursor.dir/vnd.android.search.suggest";
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return type;
    }

    /**
     * Inserts one row and returns url with the new row id appended; for example .../online/news
     * and row id 42 give .../online/news/42. No matcher pattern takes that id segment, so the
     * returned URI identifies the row and carries the notification but cannot be queried again as
     * it stands. A row id that is not above 0 raises SQLException, so a failed insert never
     * returns normally.
     */
    @Override
    public Uri insert(Uri url, ContentValues values) {

        final SQLiteDatabase db;
        if (URI_MATCHER.match(url) < 11) {
            db = guideHelper.getWritableDatabase();
        } else {
            db = onlineHelper.getWritableDatabase();
        }
        final String tableName = getTableName(url);
        final long rowId = db.insert(tableName, null, values);
        if (rowId > 0) {
            final Uri insertUri = ContentUris.withAppendedId(url, rowId);
            // Notifying the child URI still reaches cursors registered on url, because
            // setNotificationUri registers its observer for descendants too.
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }
        throw new SQLException("Failed to insert row into " + url);
    }

    /**
     * Resolves both database paths and seeds each from assets when the file is missing, before
     * either helper opens anything; since the helpers open lazily, the first getWritableDatabase
     * finds the bundled file whenever the copy succeeded. The result is true even if seeding
     * failed, in which case SQLiteOpenHelper creates an empty file and the helper's onCreate
     * builds the schema.
     */
    @Override
    public boolean onCreate() {
        final Context context = getContext();

        mainDbFile = context.getDatabasePath(GuideDatabaseHelper.DATABASE_NAME);
        guideHelper = new GuideDatabaseHelper(context, GuideDatabaseHelper.DATABASE_NAME, null, GuideDatabaseHelper.VERSION);
        // A seeded file whose stored version is lower than the helper's VERSION goes to onUpgrade
        // on its first open, which rebuilds the content tables empty.
        guideHelper.ensureDatabaseFile(mainDbFile);

        onlineDbFile = context.getDatabasePath(OnlineDatabaseHelper.DATABASE_NAME);
        onlineHelper = new OnlineDatabaseHelper(context, OnlineDatabaseHelper.DATABASE_NAME, null, OnlineDatabaseHelper.VERSION);
        onlineHelper.ensureDatabaseFile(onlineDbFile);

        return true;
    }

    /**
     * Queries the URI's table through SQLiteQueryBuilder. The two suggestion codes add a LIKE
     * filter on name joined with intname and install a projection map; every other code runs the
     * caller's projection, selection and arguments unchanged. Group and having are always null,
     * and an empty or null sortOrder sorts by _id. A suggestion URI without a search term returns
     * null instead of a cursor, except for the "ordinary" route case.
     */
    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {

        final SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
        final SQLiteDatabase db;
        if (URI_MATCHER.match(url) < 11) {
            // A writable handle is taken even for reads; SQLiteOpenHelper keeps the opened
            // database, so queries share the connection the write methods use.
            db = guideHelper.getWritableDatabase();
        } else {
            db = onlineHelper.getWritableDatabase();
        }
        sqlBuilder.setTables(getTableName(url));
        // For code 0 the term is segment 1, e.g. search_suggest_query/abc. A bare
        // search_suggest_query URI has one segment and gets null rather than an unfiltered cursor.
        if( URI_MATCHER.match(url) == 0) {
            final List<String> segments = url.getPathSegments();
            if( segments.size() < 2 ) {
                return null;
            }
            // name and intname are joined with no separator, so a term can match across the join:
            // name "xa" with intname "bcy" gives "xabcy", which matches "%abc%". If either column
            // is NULL the joined value is NULL and the row never matches. appendWhereEscapeString
            // quotes the pattern and doubles single quotes, but % and _ typed by the user still
            // act as LIKE wildcards.
            sqlBuilder.appendWhere("(name || intname) LIKE ");
            sqlBuilder.appendWhereEscapeString("%" + segments.get(1) + "%");
            sqlBuilder.setProjectionMap(GUIDE_SEARCH_PROJECTION);
        }

        if( URI_MATCHER.match(url) == 31) {
            final List<String> segments = url.getPathSegments();
            // Fewer than three segments means there is no term: online/search_route_suggestions
            // has two, search_route_suggestions/search_suggest_query has two.
            if( segments.size() < 3 ) {

                // without a search term only an "ordinary" table query is served
                if (projectionIn != null && projectionIn.length == 1 && projectionIn[0].equals("ordinary")) {
                    // A null projection with no projection map selects every column of
                    // search_route_suggestions, and no LIKE filter is added, so the caller gets
                    // the plain table filtered only by selection.
                    projectionIn = null;
                } else {
                    return null;
                }
            }
            else {
                sqlBuilder.appendWhere("(name || intname) LIKE ");
                sqlBuilder.appendWhereEscapeString("%" + segments.get(2) + "%");
                // From here on requested columns are translated through the route map; a null
                // projection selects all four mapped suggestion expressions.
                sqlBuilder.setProjectionMap(ROUTE_SEARCH_PROJECTION);
            }
        }

        final Cursor ret = sqlBuilder.query(db, projectionIn, selection, selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? BaseColumns._ID : sortOrder);
        // Registering the cursor on the request URI is what lets the notifyChange calls in insert,
        // update and delete make it reload.
        ret.setNotificationUri(getContext().getContentResolver(), url);
        return ret;
    }

    /**
     * Works like delete: values, where and whereArgs go to SQLiteDatabase.update on the URI's
     * table, a null where updates every row, a full disk returns 0 without notification, and
     * observers of url are notified even when no row changed.
     */
    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db;
        if (URI_MATCHER.match(url) < 11) {
            db = guideHelper.getWritableDatabase();
        } else {
            db = onlineHelper.getWritableDatabase();
        }
        final String tableName = getTableName(url);
        int count;
        try {
            count = db.update(tableName, values, where, whereArgs);
        } catch (SQLiteFullException e) {
            e.printStackTrace();
            return 0;
        }
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    /**
     * Holds the guide schema in cgmain.db. Its onCreate and onUpgrade manage nine content tables
     * together, and a failed asset copy leaves onCreate to build them. The updates table is
     * outside that pair: this class builds it only in createUpdatesTable.
     */
    private static class GuideDatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "cgmain.db";

        /**
         * SQLiteOpenHelper compares this with the file's stored version on first open; raising it
         * makes every existing install run onUpgrade and lose the rows of all nine content tables.
         */
        private static final int VERSION = 22;
        /**
         * Kept to reach the bundled assets in copyFromAssets and the preferences file in onCreate.
         */
        private Context context;

        public GuideDatabaseHelper(Context ctx, String name, CursorFactory factory, int version) {
            super(ctx, name, factory, version);
            context = ctx;
        }

        /**
         * Wraps File.exists; a false result sends ensureDatabaseFile into the asset copy.
         */
        private boolean fileExists(File f) {
            boolean result;
            try {
                result = f.exists();
            } catch (android.database.SQLException e) {
                Log.e("MELNETIA", e.getMessage());
                return false;
            }
            return result;
        }

        /**
         * Copies the asset sqlite/ plus f's file name over f, so cgmain.db comes from
         * sqlite/cgmain.db. The copy moves 1024-byte chunks and stops when read returns 0 or -1.
         */
        private void copyFromAssets(File f) throws IOException {
            final OutputStream output = new FileOutputStream(f);
            final InputStream input = context.getAssets().open("sqlite/" + f.getName());
            final byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) > 0)
                output.write(buffer, 0, length);
            input.close();
            output.flush();
            output.close();
        }

        /**
         * Uses if not exists, so repeated calls keep existing rows. onCreate does not build this
         * table and onUpgrade does not drop it, so its rows survive guide version changes.
         */
        public void createUpdatesTable(SQLiteDatabase db) {
            db.execSQL("create table if not exists updates ("
                    +  "_id integer primary key autoincrement, "
                    +  "name TEXT, res1int INTEGER"
                    + ");");

        }

        // Seeds the database from the bundled asset copy when it does not exist yet.
        public void ensureDatabaseFile(File f) {
            // mkdirs is needed because the databases directory may not exist before any database
            // has been opened. An IOException is only logged; the helper then opens a fresh
            // database and onCreate builds the schema.
            if (!fileExists(f)) {
                try {
                    f.getParentFile().mkdirs();
                    copyFromAssets(f);
                    return;
                } catch (IOException ex) {
                    Log.e("MELNETIA", ex.getMessage());
                }
            }
        }

        /**
         * Builds the nine guide tables on a new or just-dropped database. Every statement uses if
         * not exists, so on a database that still has some tables only the missing ones are added
         * and existing ones keep their old columns. Each row below regions stores the hash of
         * every enclosing row: spots carry regionhash, sectors add spothash, routes add
         * sectorhash, pitches add routehash. Most tables end with forty numbered res columns, ten
         * each of int, real, text and blob, the blob ones declared TEXT.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // cached defaults to 0, so a region inserted without that key reads 0 instead of NULL;
            // spots and sectors declare the same default.
            db.execSQL("create table if not exists regions ("
                    +  "_id integer primary key autoincrement, "
                    +  "name TEXT, intname TEXT, hash TEXT, country INTEGER, "
                    +  "seasonfrom INTEGER, seasonto INTEGER, lat REAL, lng REAL, maplat REAL, maplng REAL, zoom REAL, bearing REAL, tilt REAL, "
                    +  "dirty INTEGER, loggerid INTEGER, date INTEGER, "
                    +  "routetypes INTEGER, numspots INTEGER, numsectors INTEGER, numroutes INTEGER, "
                    +  "numimages INTEGER, sku TEXT, free INTEGER, "
                    +  "cachesize INTEGER, cachesize0 INTEGER, cachesize1 INTEGER, cachesize2 INTEGER, cached INTEGER DEFAULT 0, "
                    +  "res1int INTEGER,  res2int INTEGER,  res3int INTEGER,  res4int INTEGER,  res5int INTEGER,  res6int INTEGER,  res7int INTEGER,  res8int INTEGER,  res9int INTEGER,  res10int INTEGER, "
                    +  "res1real REAL,  res2real REAL, res3real REAL, res4real REAL, res5real REAL, res6real REAL,  res7real REAL,  res8real REAL, res9real REAL, res10real REAL, "
                    +  "res1text TEXT,  res2text TEXT, res3text TEXT, res4text TEXT, res5text TEXT, res6text TEXT,  res7text TEXT,  res8text TEXT, res9text TEXT, res10text TEXT, "
                    +  "res1blob TEXT,res2blob TEXT, res3blob TEXT, res4blob TEXT, res5blob TEXT, res6blob TEXT,res7blob TEXT, res8blob TEXT, res9blob TEXT, res10blob TEXT"
                    + ");");



            db.execSQL("create table if not exists spots ("
                    +  "_id integer primary key autoincrement, "
                    +  "name TEXT, intname TEXT, hash TEXT, regionhash TEXT, regionname TEXT, country INTEGER, lat REAL, lng REAL, maplat REAL, maplng REAL, zoom REAL, bearing REAL, tilt REAL, "
                    +  "slopes INTEGER, suns INTEGER, gmin INTEGER, gmax INTEGER, photohash TEXT, maphash TEXT, info TEXT, infolang INTEGER, intinfo TEXT, approach TEXT, intapproach TEXT, dirty INTEGER, loggerid INTEGER, date INTEGER,"
                    +  "routetypes INTEGER,  numsectors INTEGER, numroutes INTEGER, "
                    +  "numimages INTEGER, sku TEXT, free INTEGER, "
                    +  "cachesize INTEGER, cachesize0 INTEGER, cachesize1 INTEGER, cachesize2 INTEGER, cached INTEGER DEFAULT 0, "
                    +  "res1int INTEGER,  res2int INTEGER,  res3int INTEGER,  res4int INTEGER,  res5int INTEGER,  res6int INTEGER,  res7int INTEGER,  res8int INTEGER,  res9int INTEGER,  res10int INTEGER, "
                    +  "res1real REAL,  res2real REAL, res3real REAL, res4real REAL, res5real REAL, res6real REAL,  res7real REAL,  res8real REAL, res9real REAL, res10real REAL, "
                    +  "res1text TEXT,  res2text TEXT, res3text TEXT, res4text TEXT, res5text TEXT, res6text TEXT,  res7text TEXT,  res8text TEXT, res9text TEXT, res10text TEXT, "
                    +  "res1blob TEXT,res2blob TEXT, res3blob TEXT, res4blob TEXT, res5blob TEXT, res6blob TEXT,res7blob TEXT, res8blob TEXT, res9blob TEXT, res10blob TEXT"
                    + ");");




            // g01 to g40 are forty separate integer columns; adding another needs both a schema
            // change here and a VERSION increase, which empties the guide tables.
            db.execSQL("create table if not exists sectors ("
                    +  "_id integer primary key autoincrement, "
                    +  "name TEXT, intname TEXT, hash TEXT, spothash TEXT, spotname TEXT, regionhash TEXT, regionname TEXT, country INTEGER, lat REAL, lng REAL, maplat REAL, maplng REAL, zoom REAL, bearing REAL, tilt REAL, "
                    +  "slopes INTEGER, suns INTEGER, "
                    +  "g01 INTEGER, g02 INTEGER, g03 INTEGER, g04 INTEGER, g05 INTEGER, g06 INTEGER, g07 INTEGER, g08 INTEGER, g09 INTEGER, g10 INTEGER, "
                    +  "g11 INTEGER, g12 INTEGER, g13 INTEGER, g14 INTEGER, g15 INTEGER, g16 INTEGER, g17 INTEGER, g18 INTEGER, g19 INTEGER, g20 INTEGER, "
                    +  "g21 INTEGER, g22 INTEGER, g23 INTEGER, g24 INTEGER, g25 INTEGER, g26 INTEGER, g27 INTEGER, g28 INTEGER, g29 INTEGER, g30 INTEGER, "
                    +  "g31 INTEGER, g32 INTEGER, g33 INTEGER, g34 INTEGER, g35 INTEGER, g36 INTEGER, g37 INTEGER, g38 INTEGER, g39 INTEGER, g40 INTEGER, "
                    +  "info TEXT, infolang INTEGER, intinfo TEXT, approach TEXT, intapproach TEXT, dirty INTEGER, loggerid INTEGER, date INTEGER,"
                    +  "routetypes INTEGER,  numroutes INTEGER, "
                    +  "numimages INTEGER, sku TEXT, free INTEGER, approachtime INTEGER, "
                    +  "cachesize INTEGER, cachesize0 INTEGER, cachesize1 INTEGER, cachesize2 INTEGER, cached INTEGER DEFAULT 0, "
                    +  "res1int INTEGER,  res2int INTEGER,  res3int INTEGER,  res4int INTEGER,  res5int INTEGER,  res6int INTEGER,  res7int INTEGER,  res8int INTEGER,  res9int INTEGER,  res10int INTEGER, "
                    +  "res1real REAL,  res2real REAL, res3real REAL, res4real REAL, res5real REAL, res6real REAL,  res7real REAL,  res8real REAL, res9real REAL, res10real REAL, "
                    +  "res1text TEXT,  res2text TEXT, res3text TEXT, res4text TEXT, res5text TEXT, res6text TEXT,  res7text TEXT,  res8text TEXT, res9text TEXT, res10text TEXT, "
                    +  "res1blob TEXT,res2blob TEXT, res3blob TEXT, res4blob TEXT, res5blob TEXT, res6blob TEXT,res7blob TEXT, res8blob TEXT, res9blob TEXT, res10blob TEXT"
                    + ");");




            // spline is declared BLOB; the numbered res*blob columns in this table are declared
            // TEXT, and SQLite's TEXT affinity stores numbers written there as text.
            db.execSQL("create table if not exists routes ("
                    +  "_id integer primary key autoincrement, "
                    +  "name TEXT, intname TEXT, hash TEXT, sectorhash TEXT, spothash TEXT, regionhash TEXT, regionname TEXT, spotname TEXT, country INTEGER, slopes INTEGER, suns INTEGER,"
                    +  "rtype INTEGER, mtype INTEGER, grade INTEGER, secgrade INTEGER, length INTEGER, pitches INTEGER, bolts INTEGER, toptype INTEGER, starttype INTEGER, spline BLOB, "
                    +  "creationdate INTEGER, author TEXT, authorid INTEGER, imghash TEXT, pitchimghash TEXT, info TEXT, infolang INTEGER, intinfo TEXT, dirty INTEGER, loggerid INTEGER, date INTEGER,  "
                    +  "sectorname TEXT, routeorder INTEGER, "
                    +  "res1int INTEGER,  res2int INTEGER,  res3int INTEGER,  res4int INTEGER,  res5int INTEGER,  res6int INTEGER,  res7int INTEGER,  res8int INTEGER,  res9int INTEGER,  res10int INTEGER, "
                    +  "res1real REAL,  res2real REAL, res3real REAL, res4real REAL, res5real REAL, res6real REAL,  res7real REAL,  res8real REAL, res9real REAL, res10real REAL, "
                    +  "res1text TEXT,  res2text TEXT, res3text TEXT, res4text TEXT, res5text TEXT, res6text TEXT,  res7text TEXT,  res8text TEXT, res9text TEXT, res10text TEXT, "
                    +  "res1blob TEXT,res2blob TEXT, res3blob TEXT, res4blob TEXT, res5blob TEXT, res6blob TEXT,res7blob TEXT, res8blob TEXT, res9blob TEXT, res10blob TEXT"
                    + ");");




            db.execSQL("create table if not exists pitches ("
                    +  "_id integer primary key autoincrement, "
                    +  "pitchnum INTEGER, name TEXT, intname TEXT, hash TEXT, routehash TEXT, sectorhash TEXT, spothash TEXT, regionhash TEXT, slopes INTEGER, suns INTEGER, "
                    +  "rtype INTEGER, grade INTEGER, secgrade INTEGER, length INTEGER, bolts INTEGER, toptype INTEGER, spline BLOB, creationdate INTEGER, "
                    +  "author TEXT, authorid INTEGER, imghash TEXT, detimghash TEXT, info TEXT, infolang INTEGER, intinfo TEXT, dirty INTEGER, loggerid INTEGER, date INTEGER, "
                    +  "res1int INTEGER,  res2int INTEGER,  res3int INTEGER,  res4int INTEGER,  res5int INTEGER,  res6int INTEGER,  res7int INTEGER,  res8int INTEGER,  res9int INTEGER,  res10int INTEGER, "
                    +  "res1real REAL,  res2real REAL, res3real REAL, res4real REAL, res5real REAL, res6real REAL,  res7real REAL,  res8real REAL, res9real REAL, res10real REAL, "
                    +  "res1text TEXT,  res2text TEXT, res3text TEXT, res4text TEXT, res5text TEXT, res6text TEXT,  res7text TEXT,  res8text TEXT, res9text TEXT, res10text TEXT, "
                    +  "res1blob TEXT,res2blob TEXT, res3blob TEXT, res4blob TEXT, res5blob TEXT, res6blob TEXT,res7blob TEXT, res8blob TEXT, res9blob TEXT, res10blob TEXT"
                    + ");");



            db.execSQL("create table if not exists images ("
                    +  "_id integer primary key autoincrement, "
                    +  "name TEXT, hash TEXT, sectorname TEXT, spotname TEXT, regionname TEXT, sectorhash TEXT, spothash TEXT, regionhash TEXT, ispitch INTEGER, lat REAL, lng REAL, maplat REAL, maplng REAL, zoom REAL, bearing REAL, corner INTEGER, localuri TEXT, globaluri TEXT, dirty INTEGER, loggerid INTEGER, date INTEGER, "
                    +  "imagesize INTEGER, imagesize0 INTEGER, imagesize1 INTEGER, imagesize2 INTEGER, "
                    +  "res1int INTEGER,  res2int INTEGER,  res3int INTEGER,  res4int INTEGER,  res5int INTEGER,  res6int INTEGER,  res7int INTEGER,  res8int INTEGER,  res9int INTEGER,  res10int INTEGER, "
                    +  "res1real REAL,  res2real REAL, res3real REAL, res4real REAL, res5real REAL, res6real REAL,  res7real REAL,  res8real REAL, res9real REAL, res10real REAL, "
                    +  "res1text TEXT,  res2text TEXT, res3text TEXT, res4text TEXT, res5text TEXT, res6text TEXT,  res7text TEXT,  res8text TEXT, res9text TEXT, res10text TEXT, "
                    +  "res1blob TEXT,res2blob TEXT, res3blob TEXT, res4blob TEXT, res5blob TEXT, res6blob TEXT,res7blob TEXT, res8blob TEXT, res9blob TEXT, res10blob TEXT"
                    + ");");



            // Backs suggestion code 0: query filters on name and intname and hands text1, text2
            // and hash to the framework under its suggestion column names, so rows carry those
            // values already prepared.
            db.execSQL("create table if not exists search_suggestions ("
                    +  "_id integer primary key autoincrement, "
                    +  "name TEXT, intname TEXT, hash TEXT, origin_table TEXT, text1 TEXT, text2 TEXT"
                    + ");");






            db.execSQL("create table if not exists landsigns ("
                    +  "_id integer primary key autoincrement, "
                    +  "name TEXT, intname TEXT, signtype INTEGER, hash TEXT, spothash TEXT, regionhash TEXT, spotname TEXT, regionname TEXT, sectorhash TEXT, sectorname TEXT, sectorintname TEXT, "
                    +  "imghash TEXT, lat REAL, lng REAL, maplat REAL, maplng REAL, zoom REAL, bearing REAL, tilt REAL, routetypes INTEGER, dirty INTEGER, loggerid INTEGER, date INTEGER, info TEXT, intinfo TEXT, url TEXT, email TEXT, phone TEXT, "
                    +  "res1int INTEGER,  res2int INTEGER,  res3int INTEGER,  res4int INTEGER,  res5int INTEGER,  res6int INTEGER,  res7int INTEGER,  res8int INTEGER,  res9int INTEGER,  res10int INTEGER, "
                    +  "res1real REAL,  res2real REAL, res3real REAL, res4real REAL, res5real REAL, res6real REAL,  res7real REAL,  res8real REAL, res9real REAL, res10real REAL, "
                    +  "res1text TEXT,  res2text TEXT, res3text TEXT, res4text TEXT, res5text TEXT, res6text TEXT,  res7text TEXT,  res8text TEXT, res9text TEXT, res10text TEXT, "
                    +  "res1blob TEXT,res2blob TEXT, res3blob TEXT, res4blob TEXT, res5blob TEXT, res6blob TEXT,res7blob TEXT, res8blob TEXT, res9blob TEXT, res10blob TEXT"
                    + ");");







            db.execSQL("create table if not exists purchases ("
                    +  "_id integer primary key autoincrement, "
                    +  "entity INTEGER, purchaseid INTEGER, sku TEXT, "
                    +  "res1int INTEGER, res2int INTEGER, res3int INTEGER, res4int INTEGER, res5int INTEGER, res6int INTEGER, res7int INTEGER, res8int INTEGER, res9int INTEGER, res10int INTEGER, "
                    +  "res1real REAL, res2real REAL, res3real REAL, res4real REAL, res5real REAL, res6real REAL, res7real REAL, res8real REAL, res9real REAL, res10real REAL, "
                    +  "res1text TEXT, res2text TEXT, res3text TEXT, res4text TEXT, res5text TEXT, res6text TEXT, res7text TEXT, res8text TEXT, res9text TEXT, res10text TEXT, "
                    +  "res1blob TEXT, res2blob TEXT, res3blob TEXT, res4blob TEXT, res5blob TEXT, res6blob TEXT, res7blob TEXT, res8blob TEXT, res9blob TEXT, res10blob TEXT"
                    + ");");

            // The online helper writes its own keys to the same preferences file.
            final SharedPreferences sharedPref = context.getSharedPreferences(
                    "com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

            final SharedPreferences.Editor editor = sharedPref.edit();

            // These eight stamps are reset to 0 every time the guide tables are built, including
            // after onUpgrade, so they are cleared together with the rows they refer to.
            editor.putLong("regionupdate", 0);
            editor.putLong("spotupdate", 0);
            editor.putLong("sectorupdate", 0);
            editor.putLong("signupdate", 0);
            editor.putLong("imageupdate", 0);
            editor.putLong("routeupdate", 0);
            editor.putLong("pitchupdate", 0);
            editor.putLong("deleteupdate", 0);

            // commit writes synchronously, so the zeroed values are stored before this onCreate
            // returns.
            editor.commit();

        }

        /**
         * Any upgrade drops the nine content tables, losing their rows, and rebuilds them empty
         * through onCreate; oldVersion and newVersion are not read, so an upgrade from any earlier
         * version has the same effect. The updates table is not dropped, and onCreate does not
         * touch it.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.execSQL("DROP TABLE IF EXISTS regions");
            db.execSQL("DROP TABLE IF EXISTS spots");
            db.execSQL("DROP TABLE IF EXISTS sectors");
            db.execSQL("DROP TABLE IF EXISTS routes");
            db.execSQL("DROP TABLE IF EXISTS pitches");
            db.execSQL("DROP TABLE IF EXISTS images");
            db.execSQL("DROP TABLE IF EXISTS search_suggestions");
            db.execSQL("DROP TABLE IF EXISTS landsigns");
            db.execSQL("DROP TABLE IF EXISTS purchases");

            this.onCreate(db);
        }

    }


    /**
     * Holds the online schema in cgonline.db. Unlike the guide helper, its onCreate uses plain
     * create table, so it succeeds only on an empty database or after onUpgrade has dropped every
     * table it builds. Climbers, codes, videos and search_route_suggestions, plus the table
     * rebuild steps, live in separate methods that call reaches by name.
     */
    private static class OnlineDatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "cgonline.db";

        /**
         * Raising this runs onUpgrade on existing installs, which empties the seventeen tables
         * onCreate builds and leaves the climbers table absent.
         */
        private static final int VERSION = 14;
        private Context context;

        public OnlineDatabaseHelper(Context ctx, String name, CursorFactory factory, int version) {
            super(ctx, name, factory, version);
            context = ctx;
        }

        private boolean fileExists(File f) {
            boolean result;
            try {
                result = f.exists();
            } catch (android.database.SQLException e) {
                Log.e("MELNETIA Online", e.getMessage());
                return false;
            }
            return result;
        }

        private void copyFromAssets(File f) throws IOException {
            final OutputStream output = new FileOutputStream(f);
            final InputStream input = context.getAssets().open("sqlite/" + f.getName());
            final byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) > 0)
                output.write(buffer, 0, length);
            input.close();
            output.flush();
            output.close();
        }

        /**
         * Drops reports, onsights and voting and recreates them with the column lists onCreate
         * uses, empty. These definitions exist in several copies: reports also in fixReportsTable,
         * onsights also in recreateOnsightsTable and fixOnsightsTable, and all three in onCreate.
         * A column change must be made in every copy, or the table's shape will depend on which
         * path built it.
         */
        public void extendTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS reports");
            db.execSQL("DROP TABLE IF EXISTS onsights");
            db.execSQL("DROP TABLE IF EXISTS voting");


            // Plain create table succeeds here because the drop above has just removed any earlier
            // table of that name.
            db.execSQL("create table reports ("
                    +     "_id integer primary key autoincrement, "
                    +     "climberid TEXT, climbernick TEXT, climbername TEXT, "
                    +     "date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER, "
                    +     "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT, reporttext TEXT, "
                    +     "res3text TEXT, res4text TEXT, res5text TEXT, res6text TEXT, res7text TEXT, res8text TEXT, res9text TEXT, res10text TEXT, "
                    +     "res3real TEXT, res4real TEXT, res3int INTEGER, res4int INTEGER, res5int INTEGER,  res6int INTEGER, res7int INTEGER, res8int INTEGER, res9int INTEGER, res10int INTEGER, "
                    +     "lastreport TEXT, lastreporter TEXT, lastreportdate INTEGER, "
                    +     "routehash TEXT, sectorhash TEXT, "
                    +     "spothash TEXT, regionhash TEXT"
                    + ");");

            db.execSQL("create table voting ("
                    +     "_id integer primary key autoincrement, "
                    +     "climberid TEXT, climbernick TEXT, climbername TEXT, "
                    +     "votegrade1 INTEGER, votegrade2 INTEGER, date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER, "
                    +     "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT, res3text TEXT, res4text TEXT, "
                    +     "res3real TEXT, res4real TEXT, res3int TEXT, res4int TEXT, "
                    +     "lastreport TEXT, lastreporter TEXT, lastreportdate INTEGER, "
                    +     "routehash TEXT, sectorhash TEXT, "
                    +     "spothash TEXT, regionhash TEXT"
                    + ");");

            db.execSQL("create table onsights ("
                    +     "_id integer primary key autoincrement, "
                    +     "climberid TEXT, climbernick TEXT, climbername TEXT, "
                    +     "date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER,  "
                    +     "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT,  "
                    +     "res3text TEXT, res4text TEXT, res3real REAL, res4real REAL, "
                    +     "res3int INTEGER, res4int INTEGER, "
                    +     "lastreport TEXT, lastreporter TEXT, lastreportdate INTEGER,  "
                    +     "routehash TEXT, sectorhash TEXT,  "
                    +     "spothash TEXT, regionhash TEXT "
                    + ");");
        }

        /**
         * Rebuilds reports empty with the same definition as onCreate and extendTables; no other
         * table is affected.
         */
        public void fixReportsTable(SQLiteDatabase db) {

            db.execSQL("DROP TABLE IF EXISTS reports");

            db.execSQL("create table reports ("
                    +     "_id integer primary key autoincrement, "
                    +     "climberid TEXT, climbernick TEXT, climbername TEXT, "
                    +     "date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER, "
                    +     "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT, reporttext TEXT, "
                    +     "res3text TEXT, res4text TEXT, res5text TEXT, res6text TEXT, res7text TEXT, res8text TEXT, res9text TEXT, res10text TEXT, "
                    +     "res3real TEXT, res4real TEXT, res3int INTEGER, res4int INTEGER, res5int INTEGER,  res6int INTEGER, res7int INTEGER, res8int INTEGER, res9int INTEGER, res10int INTEGER, "
                    +     "lastreport TEXT, lastreporter TEXT, lastreportdate INTEGER, "
                    +     "routehash TEXT, sectorhash TEXT, "
                    +     "spothash TEXT, regionhash TEXT"
                    + ");");
        }

        /**
         * Not built by onCreate, yet dropped by onUpgrade and by deleteClimbers; after either of
         * those the table is back only once this runs through call("createaddtables").
         */
        public void createClimbersTable(SQLiteDatabase db) {

            db.execSQL("create table if not exists climbers ("
                    + "_id integer primary key autoincrement, "
                    + "climbername TEXT, climbernick TEXT, date INTEGER, "
                    + "climberid TEXT, climberpasshash TEXT, climberdob INTEGER, "
                    + "climbercountry TEXT, climberopts INTEGER, climberlvl INTEGER, climberrats INTEGER, "
                    + "climberasc INTEGER, climberreports INTEGER, climbervotes INTEGER, "
                    + "dirty INTEGER, url TEXT, email TEXT, phone TEXT,"
                    + "res1int INTEGER,  res2int INTEGER, res3int INTEGER, res4int INTEGER,  res5int INTEGER,  res6int INTEGER,  res7int INTEGER,  res8int INTEGER,  res9int INTEGER,  res10int INTEGER, "
                    + "res1real REAL,  res2real REAL, res3real REAL, res4real REAL, res5real REAL, res6real REAL,  res7real REAL,  res8real REAL, res9real REAL, res10real REAL, "
                    + "res1text TEXT,  res2text TEXT, res3text TEXT, res4text TEXT, res5text TEXT, res6text TEXT,  res7text TEXT,  res8text TEXT, res9text TEXT, res10text TEXT, "
                    + "climberstatus TEXT, climberavatar TEXT, climberavatarpath TEXT"
                    + ");");

        }

        /**
         * Uses if not exists and is not dropped by onUpgrade, so existing code rows persist across
         * online version changes.
         */
        public void createCodesTable(SQLiteDatabase db) {

            db.execSQL("create table if not exists codes ("
                    + "_id integer primary key autoincrement, "
                    + "sku TEXT, regionhash TEXT, spothash TEXT, sectorhash TEXT, "
                    + "entity INTEGER, res1int INTEGER,  res2int INTEGER, "
                    + "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT"
                    + ");");

        }

        /**
         * Backs suggestion code 31: name joined with intname feeds the LIKE filter, text1 and
         * text2 are the displayed lines, and globalid becomes the suggestion's intent data id.
         * onUpgrade does not drop this table.
         */
        public void createRouteSearchTable(SQLiteDatabase db) {

            db.execSQL("create table if not exists search_route_suggestions ("
                    + "_id integer primary key autoincrement, "
                    + "name TEXT, intname TEXT, spotname TEXT, regionname TEXT, "
                    + "globalid INTEGER, grade INTEGER, secgrade INTEGER, rtype INTEGER, "
                    + "text1 TEXT,  text2 TEXT"
                    + ");");

        }

        /**
         * onUpgrade does not drop this table and if not exists leaves it alone when present, so
         * video rows survive online version changes.
         */
        public void createVideosTable(SQLiteDatabase db) {

            db.execSQL("create table if not exists videos ("
            +     "_id integer primary key autoincrement, "
            +     "isactive INTEGER, "
            +     "thumbnail TEXT, "
            +     "localuri TEXT, sizex INTEGER, sizey INTEGER, "
            +     "loggerid INTEGER, logdate INTEGER, "
            +     "dirty INTEGER, res1int INTEGER,  res2int INTEGER, "
            +     "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT, "
            +     "res3text TEXT, res4text TEXT, lat REAL, lng REAL"
            + ");");

        }

        /**
         * Builds seventeen tables with plain create table, which throws if a table already exists.
         * After onUpgrade it succeeds because each of the seventeen is on onUpgrade's drop list
         * first. Climbers, codes, videos and search_route_suggestions are not built here.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table avatars ("
                +     "_id integer primary key autoincrement, "
                +     "climberid INTEGER, date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER,  "
                +     "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT, localuri TEXT, globaluri TEXT"
                + ");");

        db.execSQL("create table messages ("
                +     "_id integer primary key autoincrement, "
                +     "climberid TEXT, climbernick TEXT, climbername TEXT, "
                +     "dirty INTEGER, date INTEGER,  res1int INTEGER,  res2int INTEGER,  "
                +     "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT, message TEXT, messagelink TEXT, messagepicid TEXT"
                + ");");

        db.execSQL("create table relations ("
                +     "_id integer primary key autoincrement, "
                +     "climberid TEXT, isactive INTEGER, "
                +     "dirty INTEGER, res1int INTEGER,  res2int INTEGER, "
                +     "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT, date INTEGER"
                + ");");

            db.execSQL("create table news ("
                    +     "_id integer primary key autoincrement, "
                    +     "climberid TEXT, climbernick TEXT, climbername TEXT, "
                    +     "date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER, "
                    +     "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT, "
                    +     "routehash TEXT, sectorhash TEXT, "
                    +     "spothash TEXT, regionhash TEXT, newstext TEXT, newslink TEXT, newspicid INTEGER"
                    + ");");

            // This onsights definition has to match the copies in extendTables,
            // recreateOnsightsTable and fixOnsightsTable, which rebuild the same table.
            db.execSQL("create table onsights ("
                    +      "_id integer primary key autoincrement, "
                    +      "climberid TEXT, climbernick TEXT, climbername TEXT, "
                    +      "date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER,  "
                    +      "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT,  "
                    +      "res3text TEXT, res4text TEXT, res3real REAL, res4real REAL,  "
                    +      "res3int INTEGER, res4int INTEGER,  "
                    +      "lastreport TEXT, lastreporter TEXT, lastreportdate INTEGER,  "
                    +      "routehash TEXT, sectorhash TEXT, "
                    +      "spothash TEXT, regionhash TEXT"
                    + ");");

        db.execSQL("create table redpoints ("
                +     "_id integer primary key autoincrement, "
                +     "climberid TEXT, climbernick TEXT, climbername TEXT, "
                +     "date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER,  "
                +     "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT,  "
                +     "routehash TEXT, sectorhash TEXT, "
                +     "spothash TEXT, regionhash TEXT"
                + ");");

        db.execSQL("create table tries ("
                +     "_id integer primary key autoincrement, "
                +     "climberid TEXT, climbernick TEXT, climbername TEXT, "
                +     "date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER,  "
                +     "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT,  "
                +     "routehash TEXT, sectorhash TEXT, "
                +     "spothash TEXT, regionhash TEXT"
                + ");");

        db.execSQL("create table projects ("
                +     "_id integer primary key autoincrement, "
                +     "climberid TEXT, climbernick TEXT, climbername TEXT, "
                +     "date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER,  "
                +     "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT,  "
                +     "routehash TEXT, sectorhash TEXT, "
                +     "spothash TEXT, regionhash TEXT"
                + ");");

        db.execSQL("create table ratings ("
                +      "_id integer primary key autoincrement, "
                +      "climberid TEXT, climbernick TEXT, climbername TEXT, "
                +      "rate REAL, date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER,  "
                +      "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT,  "
                +      "routehash TEXT, sectorhash TEXT,  "
                +      "spothash TEXT, regionhash TEXT"
                + ");");

        // In voting, res3int, res4int, res3real and res4real are declared TEXT, unlike their
        // namesakes in most other tables, so under SQLite's TEXT affinity a number written to them
        // is stored as text.
        db.execSQL("create table voting ("
                +      "_id integer primary key autoincrement, "
                +      "climberid TEXT, climbernick TEXT, climbername TEXT,  "
                +      "votegrade1 INTEGER, votegrade2 INTEGER, date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER,  "
                +      "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT, res3text TEXT, res4text TEXT,  "
                +      "res3real TEXT, res4real TEXT, res3int TEXT, res4int TEXT,  "
                +      "lastreport TEXT, lastreporter TEXT, lastreportdate INTEGER,  "
                +      "routehash TEXT, sectorhash TEXT,  "
                +      "spothash TEXT, regionhash TEXT"
                + ");");

        db.execSQL("create table pictures ("
                +      "_id integer primary key autoincrement, "
                +      "pictype INTEGER, localuri TEXT, globaluri TEXT, "
                +      "loggerid INTEGER, logdate INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER,  "
                +      "res1real REAL,  res2real REAL, res1text TEXT, res2text TEXT, lat REAL, lng REAL"
                + ");");


        db.execSQL("create table reports ("
                +      "_id integer primary key autoincrement, "
                +      "climberid TEXT, climbernick TEXT, climbername TEXT, "
                +      "date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER,  "
                +      "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT, reporttext TEXT,  "
                +      "res3text TEXT, res4text TEXT, res5text TEXT, res6text TEXT, res7text TEXT, res8text TEXT, res9text TEXT, res10text TEXT,  "
                +      "res3real TEXT, res4real TEXT, res3int INTEGER, res4int INTEGER, res5int INTEGER,  res6int INTEGER, res7int INTEGER, res8int INTEGER, res9int INTEGER, res10int INTEGER,  "
                +      "lastreport TEXT, lastreporter TEXT, lastreportdate INTEGER,  "
                +      "routehash TEXT, sectorhash TEXT,  "
                +      "spothash TEXT, regionhash TEXT"
                + ");");

        db.execSQL("create table cragratings ("
                +      "_id integer primary key autoincrement, "
                +      "climberid TEXT, climbernick TEXT, climbername TEXT, "
                +      "rate INTEGER, date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER,  "
                +      "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT,  "
                +      "spothash TEXT, regionhash TEXT"
                + ");");

        db.execSQL("create table cragreports ("
                +      "_id integer primary key autoincrement, "
                +      "climberid TEXT, climbernick TEXT, climbername TEXT, "
                +      "date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER,  "
                +      "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT, reporttext TEXT,  "
                +      "spothash TEXT, regionhash TEXT"
                + ");");

        // followingroutes is reached through the path online/followingroutes, match code 25; there
        // is no URI constant for it in this class.
        db.execSQL("create table followingroutes ("
                +      "_id integer primary key autoincrement, "
                +      "isactive INTEGER, routehash TEXT, sectorhash TEXT, spothash TEXT, regionhash TEXT, "
                +      "dirty INTEGER, info TEXT, intinfo TEXT, res1int INTEGER,  res2int INTEGER,  "
                +      "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT, date INTEGER"
                + ");");


            db.execSQL("create table deletecached ("
                    +      "_id integer primary key autoincrement, "
                    +      "date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER,  "
                    +      "sectorhash TEXT, spothash TEXT, regionhash TEXT"
                    + ");");

            db.execSQL("create table tracks ("
                    +     "_id integer primary key autoincrement, "
                    +     "hash TEXT, regionhash TEXT, dirty INTEGER, name TEXT,"
                    +     "intname TEXT,length REAL, starttime INTEGER, "
                    +     "endtime INTEGER, approachtime INTEGER, res1int INTEGER,  res2int INTEGER,  "
                    +     "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT,  "
                    +     "loggerid INTEGER, trackspline BLOB, date INTEGER"
                    + ");");


        // Same preferences file the guide helper uses, but only online keys are reset here, so
        // rebuilding one database leaves the other's stamps untouched.
        final SharedPreferences sharedPref = context.getSharedPreferences(
                "com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = sharedPref.edit();

        editor.putLong("avatarsupdate", 0);
        editor.putLong("messagesupdate", 0);
        editor.putLong("relationsupdate", 0);
        editor.putLong("newsupdate", 0);
        editor.putLong("reportsupdate", 0);
        editor.putLong("onsightsupdate", 0);
        editor.putLong("triesupdate", 0);
        editor.putLong("projectsupdate", 0);
        editor.putLong("ratingsupdate", 0);
        editor.putLong("votingupdate", 0);
        editor.putLong("picturesupdate", 0);
        editor.putLong("cragratingsupdate", 0);
        editor.putLong("ntrackupdate", 0);

        // commit writes synchronously, so the zeroed online stamps are stored before the database
        // open completes.
        editor.commit();
    }
        /**
         * Drops eighteen tables, climbers among them, then rebuilds seventeen of them empty
         * through onCreate; climbers stays absent until createaddtables. Codes, videos and
         * search_route_suggestions are neither dropped nor rebuilt, so their rows persist. The
         * version numbers are not read, so every upgrade has this same effect.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS climbers");
        db.execSQL("DROP TABLE IF EXISTS avatars");
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS relations");
        db.execSQL("DROP TABLE IF EXISTS news");
        db.execSQL("DROP TABLE IF EXISTS pictures");
        db.execSQL("DROP TABLE IF EXISTS onsights");
        db.execSQL("DROP TABLE IF EXISTS redpoints");
        db.execSQL("DROP TABLE IF EXISTS tries");
        db.execSQL("DROP TABLE IF EXISTS projects");
        db.execSQL("DROP TABLE IF EXISTS ratings");
        db.execSQL("DROP TABLE IF EXISTS voting");
        db.execSQL("DROP TABLE IF EXISTS reports");
        db.execSQL("DROP TABLE IF EXISTS cragratings");
        db.execSQL("DROP TABLE IF EXISTS cragreports");
        db.execSQL("DROP TABLE IF EXISTS followingroutes");
        db.execSQL("DROP TABLE IF EXISTS deletecached");
        db.execSQL("DROP TABLE IF EXISTS tracks");

        this.onCreate(db);
    }

        /**
         * Same effect as fixOnsightsTable: drops onsights and rebuilds it empty with the shared
         * column list; reached through call("deleteascents").
         */
        public void recreateOnsightsTable(SQLiteDatabase db) {

            db.execSQL("DROP TABLE IF EXISTS onsights");

            db.execSQL("create table onsights ("
                    +      "_id integer primary key autoincrement, "
                    +      "climberid TEXT, climbernick TEXT, climbername TEXT, "
                    +      "date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER,  "
                    +      "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT,  "
                    +      "res3text TEXT, res4text TEXT, res3real REAL, res4real REAL,  "
                    +      "res3int INTEGER, res4int INTEGER,  "
                    +      "lastreport TEXT, lastreporter TEXT, lastreportdate INTEGER,  "
                    +      "routehash TEXT, sectorhash TEXT,  "
                    +      "spothash TEXT, regionhash TEXT"
                    + ");");
        }

        /**
         * Removes the table itself, not just its rows; queries on CLIMBERS_URI then throw until
         * createClimbersTable runs again.
         */
        public void deleteClimbers(SQLiteDatabase db) {

            db.execSQL("DROP TABLE IF EXISTS climbers");

        }

        // Seeds the database from the bundled asset copy when it does not exist yet.
        public void ensureDatabaseFile(File f) {
            // Same seeding as the guide helper: mkdirs because the databases directory may not
            // exist yet, and on an IOException the failure is only logged and SQLiteOpenHelper
            // later creates an empty file that onCreate fills.
            if (!fileExists(f)) {
                try {
                    f.getParentFile().mkdirs();
                    copyFromAssets(f);
                    return;
                } catch (IOException ex) {
                    Log.e("MELNETIA Online", ex.getMessage());
                }
            }
        }

        /**
         * Reached through call("fixonsightstable"); runs the same two statements as
         * recreateOnsightsTable, so the onsights rows are discarded either way.
         */
        public void fixOnsightsTable(SQLiteDatabase db) {

            db.execSQL("DROP TABLE IF EXISTS onsights");

            db.execSQL("create table onsights ("
                    +      "_id integer primary key autoincrement, "
                    +      "climberid TEXT, climbernick TEXT, climbername TEXT, "
                    +      "date INTEGER, dirty INTEGER, res1int INTEGER,  res2int INTEGER,  "
                    +      "res1real REAL,  res2real REAL, res1text TEXT,  res2text TEXT,  "
                    +      "res3text TEXT, res4text TEXT, res3real REAL, res4real REAL,  "
                    +      "res3int INTEGER, res4int INTEGER,  "
                    +      "lastreport TEXT, lastreporter TEXT, lastreportdate INTEGER,  "
                    +      "routehash TEXT, sectorhash TEXT,  "
                    +      "spothash TEXT, regionhash TEXT"
                    + ");");
        }

    }


}
