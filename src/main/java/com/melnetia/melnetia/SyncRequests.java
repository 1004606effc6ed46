/*
 * Builds JSON request bodies for the app's server API and sends them, either by blocking on
 * ApiService.postJsonWithRetry and applying the reply to local tables, or by handing the body to
 * an ApiService async helper or a started service. Every body comes from buildPayload,
 * createSyncIntent or an inline copy of them: device id, account, last position, OS level and
 * screen size, plus request fields and, for some service codes, columns of the cursor's current
 * row. Local rows are read and written through ACContentProvider URIs, and the "dirty" column
 * picks the rows to upload: 0 for new items, other values for deletions or pending groups.
 * runAutomaticUpdate is the main entry point. It replays pending local changes and asks for server
 * data newer than the per-entity timestamps kept in the shared preferences file.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncRequests {

	/**
	 * Static, so every instance shares it, and each constructor call replaces the value seen by
	 * instances built before it; request URLs are this prefix plus a path that starts with a
	 * slash.
	 */
	static String baseUrl;
	/**
	 * Static and shared like baseUrl; every content resolver query, preference read and service
	 * start below goes through the context given to the latest constructor call.
	 */
	static Context context;
	static int serviceFlag;

	/**
	 * Fills the three shared statics and copies the stored "account" preference into
	 * RouteUtils.sessionToken, giving an empty string when no account has been saved yet, so that
	 * queries keyed on the session id work right after construction.
	 */
	public SyncRequests(Context context, String baseUrl, int serviceFlag){
		this.baseUrl = baseUrl;
		this.context = context;
		this.serviceFlag = serviceFlag;
		SharedPreferences settings = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		RouteUtils.sessionToken = settings.getString("account", "");

	}

	/**
	 * Returns null both for a missing key and for an explicit JSON null, so the fetchAscent caller
	 * can store null columns directly; the value comes back uncast, and the caller's cast fixes
	 * the type it expects.
	 */
	private Object getJsonValue (JSONObject jObject, String key){
		if (!jObject.has(key) || jObject.isNull(key)) {
			return null;
		}
		try {
			return jObject.get(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Shorthand for createSyncIntent with isServiceOnline false, so the intent targets
	 * ACIntentService; callers in this class only read its DATA extra back out.
	 */
	private Intent createIntent (Context context, long updateTime, String requestURL, Uri contentURI){
		return createSyncIntent(context, updateTime, requestURL, contentURI, false);
	}

	/**
	 * Builds a sync-check body with the given update timestamp and an "entity" name matched from
	 * the content URI, wrapped in an intent whose URL is baseUrl plus requestURL and whose SERVICE
	 * is 3.
	 */
	private Intent createSyncIntent (Context context, long updateTime, String requestURL, Uri contentURI, boolean isServiceOnline){
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String deviceID = android_id;
		SharedPreferences settings = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		String account = settings.getString("account", "");
		// Coordinates are kept in preferences as raw long bits, so they are decoded with
		// longBitsToDouble; the default of 0 bits decodes to 0.0.
		double lastLat = Double.longBitsToDouble(settings.getLong("lastgpsposlat", 0));
		double lastLng = Double.longBitsToDouble(settings.getLong("lastgpsposlng", 0));
		int versionCode = android.os.Build.VERSION.SDK_INT;
		int x_resolution = ScreenUtils.getScreenWidth(context);
		int y_resolution = ScreenUtils.getScreenHeight(context);

		JSONObject mainObject = new JSONObject();

		try {
			mainObject.put("update", updateTime);
			// Each URI check stands alone; a null URI, or any URI not among these eight, leaves
			// "entity" out of the body, as in the delete requests that pass null.
			if (contentURI != null){
				if (contentURI.equals(ACContentProvider.REGIONS_URI))
					mainObject.put("entity", "Region");
				if (contentURI.equals(ACContentProvider.SPOTS_URI))
					mainObject.put("entity", "Spot");
				if (contentURI.equals(ACContentProvider.SECTORS_URI))
					mainObject.put("entity", "Sector");
				if (contentURI.equals(ACContentProvider.IMAGES_URI))
					mainObject.put("entity", "Image");
				if (contentURI.equals(ACContentProvider.LANDSIGNS_URI))
					mainObject.put("entity", "Landsign");
				if (contentURI.equals(ACContentProvider.ROUTES_URI))
					mainObject.put("entity", "Route");
				if (contentURI.equals(ACContentProvider.PITCHES_URI))
					mainObject.put("entity", "Pitch");
				if (contentURI.equals(ACContentProvider.TRACKS_URI))
					mainObject.put("entity", "Track");
			}

			mainObject.put("deviceid", deviceID);
			mainObject.put("login", account);
			mainObject.put("lat", lastLat);
			mainObject.put("lng", lastLng);
			mainObject.put("os", "android");
			mainObject.put("os_version", versionCode);
			mainObject.put("screensizex", x_resolution);
			mainObject.put("screensizey", y_resolution);
			// The stored image quality is an index into RouteUtils.screenWidths, default 1; an
			// index outside that array throws ArrayIndexOutOfBoundsException, which the
			// JSONException catch below does not stop.
			mainObject.put("resolution", RouteUtils.screenWidths[settings.getInt("imagequality", 1)]);
		} catch (JSONException e) {
			// A JSON failure only prints, so the body keeps the keys put before the failing one
			// and the intent is still built.
			e.printStackTrace();
		}

		Intent intent = null;
		// Only the online flag changes the target component; URL, SERVICE and DATA are filled the
		// same way for both.
		if (isServiceOnline){
		    intent = new Intent(context, ACOnlineService.class);
        }else {
			intent = new Intent(context, ACIntentService.class);
		}

		intent.putExtra("URL", baseUrl+requestURL);
		// Service code 3 is a default; requestCacheSync overwrites it with 6 after the intent is
		// built.
		intent.putExtra("SERVICE", 3);
		intent.putExtra("DATA", mainObject.toString());
		
		return intent;
	}

	/**
	 * Always targets ACMessageService; serviceCode is both the SERVICE extra and the switch that
	 * tells buildPayload which cursor columns to read, and URI is added only when a URI is given.
	 */
	private Intent createMessageIntent (Context context, Uri uri, String requestURL, Cursor cursor, JSONObject extraData, int serviceCode){
		Intent intent = null;
		intent = new Intent(context, ACMessageService.class);
		intent = intent.putExtra("URL", baseUrl+requestURL);
		intent.putExtra("SERVICE", serviceCode);
		intent.putExtra("DATA", buildPayload(extraData, cursor, context, serviceCode).toString());
		if (uri != null)
		    intent.putExtra("URI", uri.toString());

		return intent;
	}


    /**
     * The three news paths go to ACNewsService and every other path to ACOnlineService; most
     * callers only pass the DATA extra on to ApiService, so the target matters only when the
     * intent goes through startRequest.
     */
    private Intent createOnlineIntent (Context context, Uri uri, String requestURL, Cursor cursor, JSONObject extraData, int serviceCode){
        Intent intent = null;
        if (requestURL.equals("/getnews/") || requestURL.equals("/getrelations/") || requestURL.equals("/updatenewsgroups/")) {
            intent = new Intent(context, ACNewsService.class);
        }else{
            intent = new Intent(context, ACOnlineService.class);
        }
        intent = intent.putExtra("URL", baseUrl+requestURL);
        intent.putExtra("SERVICE", serviceCode);
        intent.putExtra("DATA", buildPayload(extraData, cursor, context, serviceCode).toString());
        if (uri != null)
            intent.putExtra("URI", uri.toString());

        return intent;
    }

	/**
	 * Builds one request body in three layers: columns of the cursor's current row chosen by
	 * serviceCode, then the device and account fields, then every key of extraData, which
	 * overwrites any earlier key with the same name. For example, code 8 with a ratings cursor
	 * sends the row's hierarchy hashes, then the device fields, then the caller's "vote". The
	 * cursor must already sit on the row to send, because nothing here moves it.
	 */
	static JSONObject buildPayload (JSONObject extraData, Cursor cursor, Context context, int serviceCode){
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String deviceID = android_id;
		SharedPreferences settings = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		String account = settings.getString("account", "");
		double lastLat = Double.longBitsToDouble(settings.getLong("lastgpsposlat", 0));
		double lastLng = Double.longBitsToDouble(settings.getLong("lastgpsposlng", 0));
		int versionCode = android.os.Build.VERSION.SDK_INT;
		int x_resolution = ScreenUtils.getScreenWidth(context);
		int y_resolution = ScreenUtils.getScreenHeight(context);

		JSONObject mainObject = new JSONObject();

		// Codes 14 and 17 skip this block even when a cursor is given, so uploadAccount (code 14)
		// sends no row columns; code 25 skips it too and reads its own columns below.
		if (cursor != null && serviceCode != 14 && serviceCode != 17){
			try{
				// The generic mapping for codes such as 8, 9, 21 and 23 sends the routehash column
				// as "hash", res2text as "tohash", res1int as "toentity" and res1text as
				// "ascenthash".
				if (serviceCode != 25) {
					mainObject.put("regionhash", cursor.getString(cursor.getColumnIndex("regionhash")));
					mainObject.put("spothash", cursor.getString(cursor.getColumnIndex("spothash")));
					mainObject.put("sectorhash", cursor.getString(cursor.getColumnIndex("sectorhash")));
					mainObject.put("hash", cursor.getString(cursor.getColumnIndex("routehash")));
					mainObject.put("tohash", cursor.getString(cursor.getColumnIndex("res2text")));
					mainObject.put("toentity", cursor.getInt(cursor.getColumnIndex("res1int")));
					mainObject.put("id", cursor.getLong(cursor.getColumnIndex("_id")));
					mainObject.put("ascenthash", cursor.getString(cursor.getColumnIndex("res1text")));
				}
			}catch (JSONException e) {
				e.printStackTrace();
				// A failure in the cursor block returns at once, so that body lacks the device and
				// account fields and any extraData.
				return mainObject;
			}
		}
		try {
			// Codes 17 and 25 read the cursor without a null check, so their callers must always
			// pass a cursor; here the picture's pictype column becomes "toentity".
			if (serviceCode == 17) {
				mainObject.put("hash", cursor.getString(cursor.getColumnIndex("res1text")));
				mainObject.put("tohash", cursor.getString(cursor.getColumnIndex("res2text")));
				mainObject.put("toentity", cursor.getInt(cursor.getColumnIndex("pictype")));
				mainObject.put("id", cursor.getLong(cursor.getColumnIndex("_id")));
			}
			// For videos the isactive column plays the role of "toentity", matching the "isactive
			// = MESSAGE" filter that uploadChats uses to pick message videos.
			if (serviceCode == 25) {
				mainObject.put("hash", cursor.getString(cursor.getColumnIndex("res1text")));
				mainObject.put("tohash", cursor.getString(cursor.getColumnIndex("res2text")));
				mainObject.put("toentity", cursor.getInt(cursor.getColumnIndex("isactive")));
				mainObject.put("sizex", cursor.getInt(cursor.getColumnIndex("sizex")));
				mainObject.put("sizey", cursor.getInt(cursor.getColumnIndex("sizey")));
				mainObject.put("id", cursor.getLong(cursor.getColumnIndex("_id")));
			}
			mainObject.put("deviceid", deviceID);
			mainObject.put("login", account);
			mainObject.put("lat", lastLat);
			mainObject.put("lng", lastLng);
			mainObject.put("os", "android");
			mainObject.put("os_version", versionCode);
			mainObject.put("screensizex", x_resolution);
			mainObject.put("screensizey", y_resolution);
			mainObject.put("resolution", RouteUtils.screenWidths[settings.getInt("imagequality", 1)]);
			// extraData is merged last, so its values win; extraData {"hash": "x"} replaces the
			// cursor's "hash", and an empty or null extraData leaves the body as built above.
			if (extraData != null){
				Iterator<String> iterator = extraData.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					mainObject.put(key, extraData.get(key));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


		return mainObject;
	}

	/**
	 * Enqueues ACSyncWorker every hour as unique work under the name "ACSyncWorker". REPLACE swaps
	 * out any existing schedule when forceOnLaunch is set. KEEP leaves an existing one in place,
	 * so repeated launches do not reset its period.
	 */
	public static void scheduleSync(Context _context, boolean forceOnLaunch) {

        PeriodicWorkRequest syncWorkRequest =
                (PeriodicWorkRequest) new PeriodicWorkRequest.Builder(ACSyncWorker.class, 1L, TimeUnit.HOURS)
                        .build();
		WorkManager.getInstance(_context).enqueueUniquePeriodicWork("ACSyncWorker",
				forceOnLaunch ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP, syncWorkRequest);

        Log.d("ALLCLF", "Registered!!!");
    }

	/**
	 * Turns one positional JSON array from the climbers response into a row and upserts it by
	 * climberid, returning that id. Element i is written to column i of
	 * FieldTables.CLIMBER_COLUMNS, using type code i of CLIMBER_TYPES. Other content URIs load no
	 * column tables, so their arrays produce no values at all.
	 */
	private String saveRecords (JSONArray jArray, URL downloadURL, Uri contentUri, boolean update, boolean isLastRecord, int modeSave)  {

			ContentResolver cResolver = context.getContentResolver();
			ContentValues entryValues = new ContentValues();
			String[] columnNames = new String[0];
			int[] entryTypes = new int[0];
			if (contentUri.equals(ACContentProvider.CLIMBERS_URI)) {
				columnNames = Arrays.copyOf(FieldTables.CLIMBER_COLUMNS, FieldTables.CLIMBER_COLUMNS.length);
				entryTypes = Arrays.copyOf(FieldTables.CLIMBER_TYPES, FieldTables.CLIMBER_TYPES.length);
			}
			// Elements past the length of the type table are skipped, and a JSONException on one
			// element drops only that element.
			for (int _i = 0; _i < jArray.length(); _i++) {
				try {
					if (_i < entryTypes.length) {
						// Type 0 stores a long, 1 a string, 2 a double, and any other code a
						// string.
						switch (entryTypes[_i]) {
							case 0:
								entryValues.put(columnNames[_i], jArray.getLong(_i));
								break;
							case 1:

								// Spline columns arrive as hex text and are stored as bytes
								// decoded by SplineCodec.
								if (columnNames[_i].equals("spline") || columnNames[_i].equals("trackspline")) {
									String stringSpline = jArray.getString(_i);
									entryValues.put(columnNames[_i], SplineCodec.hexToBytes(stringSpline));
								}else {
									// org.json returns the text "null" for a JSON null, so this
									// check leaves such columns unset instead of storing that
									// word.
									if (jArray.getString(_i) != null && !jArray.getString(_i).equals("null"))
										entryValues.put(columnNames[_i], jArray.getString(_i));
								}
								break;
							case 2:
								entryValues.put(columnNames[_i], jArray.getDouble(_i));
								break;
							default:
								if (jArray.getString(_i) != null && !jArray.getString(_i).equals("null"))
									entryValues.put(columnNames[_i], jArray.getString(_i));

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The server's actual_update value becomes the row's "dirty" value, which
			// sendClimberUpdates later reports back as this climber's last known update; a record
			// without actual_update makes getAsLong return null and the unboxing throw.
			entryValues.put("dirty", Long.valueOf(entryValues.getAsLong("actual_update").longValue()));
			if (!contentUri.equals(ACContentProvider.CLIMBERS_URI))
				entryValues.remove("update");
			entryValues.remove("actual_update");


		String wherePart = "climberid = ?";
		String[] whereArgs = new String[]{ entryValues.getAsString("climberid") };

			// For climbers with a remote avatar URL, the picture is downloaded and the column is
			// overwritten with the local path returned by ImageFiles.downloadScaledImage.
			if (contentUri.equals(ACContentProvider.CLIMBERS_URI)) {
				String avatarPath = entryValues.getAsString("climberavatarpath");
				String climberId = entryValues.getAsString("climberid");
				if (avatarPath != null && !avatarPath.isEmpty()) {
					String fileName = "";
					try {
						// The local file name is the Sha1Hasher hash of the climber id plus
						// ".jpg"; if hashing fails the name stays an empty string.
						fileName = new Sha1Hasher().hash(climberId).toString() + ".jpg";
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
					URL profileUrl = null;
					try {
						profileUrl = new URL(avatarPath);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					String localPicture = ImageFiles.downloadScaledImage(context, profileUrl, fileName, "", 80, 1.0);
					entryValues.put("climberavatarpath", localPicture);

				}


			}

			// The match is on climberid alone: an existing row is updated and a missing one is
			// inserted, and the cursor is closed before either write.
			Cursor constCursor = cResolver.query(contentUri, null, wherePart, whereArgs, null);
			if (constCursor.moveToFirst()) {
				constCursor.close();
				cResolver.update(contentUri, entryValues, wherePart, whereArgs);
			} else {
				constCursor.close();
				cResolver.insert(contentUri, entryValues);
			}
			if (contentUri.equals(ACContentProvider.CLIMBERS_URI))
				return entryValues.getAsString("climberid");
			else
				return entryValues.getAsString("regionhash");

	}


	/**
	 * Registers one more pending download with ApiService, then sends the sync-check body for one
	 * entity; the intent is built only to produce the DATA string, and the check itself goes
	 * through syncCheckForNewData.
	 */
	private void requestFullCheck(long maxUpdateTime, String requestURL, Uri contentUri) {

		ApiService.increaseDownloadsQueue(context);
		Intent intent = createIntent(context, maxUpdateTime, requestURL, contentUri);
		ApiService.syncCheckForNewData(context, intent.getStringExtra("DATA"), requestURL, contentUri);
	}


	/**
	 * Asks for the latest delete marker with update 0 and no entity; runAutomaticUpdate calls it
	 * only while "deleteupdate" is still 0.
	 */
	private void requestLastDelete() {
		Intent intent = createIntent(context, 0, "/getlastdelete/", null);
		intent.putExtra("URI", "/getlastdelete/");
		ApiService.syncCheckForLastDelete(context, intent.getStringExtra("DATA"), "/getlastdelete/");
	}

	private void requestLastReportDelete() {
		Intent intent = createIntent(context, 0, "/getlastreportdelete/", null);
		intent.putExtra("URI", "/getlastreportdelete/");
		ApiService.syncCheckForLastReportDelete(context, intent.getStringExtra("DATA"), "/getlastreportdelete/");
	}

	/**
	 * Sends the stored delete timestamp as "update", so the server reports deletions after that
	 * point.
	 */
	private void requestNewDeletes(long lastDelete) {
		Intent intent = createIntent(context, lastDelete, "/checkfornewdeletes/",  null);
		intent.putExtra("URI", "/checkfornewdeletes/");
		ApiService.syncCheckForDeletes(context, intent.getStringExtra("DATA"),"/checkfornewdeletes/");
	}

    /**
     * Checks routes only, starting from the stored "routeupdate" timestamp, which is 0 before the
     * first sync.
     */
    void requestRouteUpdates(){
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		long lastRouteUpdate = sharedPref.getLong("routeupdate", 0);
		requestFullCheck(lastRouteUpdate, "/checkforfullandroid/", ACContentProvider.ROUTES_URI);
    }

	/**
	 * Sends all eight per-entity timestamps in one body to the quantity endpoint, where
	 * runAutomaticUpdate sends one full check per entity; note that the "ntrackupdate" preference
	 * feeds "track_update" and "signupdate" feeds "sign_update".
	 */
	public void requestFullQuantity() {

		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

		sharedPref.getLong("deleteupdate", 0);
		long lrrEl = sharedPref.getLong("regionupdate", 0);
		long lsEl = sharedPref.getLong("spotupdate", 0);
		long lsrEl = sharedPref.getLong("sectorupdate", 0);
		long liEl = sharedPref.getLong("imageupdate", 0);
		long signEl = sharedPref.getLong("signupdate", 0);
		long rtEl = sharedPref.getLong("routeupdate", 0);
		long ptEl = sharedPref.getLong("pitchupdate", 0);
		long ttEl = sharedPref.getLong("ntrackupdate", 0);

		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String deviceID = android_id;
		String account = sharedPref.getString("account", "");
		double lastLat = Double.longBitsToDouble(sharedPref.getLong("lastgpsposlat", 0));
		double lastLng = Double.longBitsToDouble(sharedPref.getLong("lastgpsposlng", 0));
		int versionCode = android.os.Build.VERSION.SDK_INT;
		int x_resolution = ScreenUtils.getScreenWidth(context);
		int y_resolution = ScreenUtils.getScreenHeight(context);

		// The device and account fields are copied by hand from buildPayload, so a field added
		// there has to be added here as well.
		JSONObject mainObject = new JSONObject();

		try {
			mainObject.put("region_update", lrrEl);
			mainObject.put("spot_update", lsEl);
			mainObject.put("sector_update", lsrEl);
			mainObject.put("sign_update", signEl);
			mainObject.put("track_update", ttEl);
			mainObject.put("image_update", liEl);
			mainObject.put("route_update", rtEl);
			mainObject.put("pitch_update", ptEl);

			mainObject.put("deviceid", deviceID);
			mainObject.put("login", account);
			mainObject.put("lat", lastLat);
			mainObject.put("lng", lastLng);
			mainObject.put("os", "android");
			mainObject.put("os_version", versionCode);
			mainObject.put("screensizex", x_resolution);
			mainObject.put("screensizey", y_resolution);
			mainObject.put("resolution", RouteUtils.screenWidths[sharedPref.getInt("imagequality", 1)]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ApiService.syncCheckForNewQuantity(context, mainObject.toString(), "/checkforfullandroidquantity/");
	}


	/**
	 * startService throws IllegalStateException when Android refuses a background service start;
	 * the same intent is then queued through ACJobIntentService.enqueue.
	 */
	private void startRequest(Intent intent) {
		try {
			context.startService(intent);
		}catch (IllegalStateException e){
			e.printStackTrace();
			ACJobIntentService.enqueue(context, intent);
		}
	}

	/**
	 * Blocks until the server answers; the body carries only the device and account fields. It
	 * returns false for an empty reply or unparsable JSON, and true only when the reply code is 1.
	 */
	public boolean resetPassword() {

		String requestData = buildPayload(null, null, context, 0).toString();

		String urlText = baseUrl + "/resetpassword/";

		String connectionResult = ApiService.postJsonWithRetry(urlText, requestData);
		if (connectionResult.isEmpty())
			return false;

		int resultCode = 0;
		JSONObject codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		resultCode = ApiService.getCodeOrZero(codeObject);

		return resultCode == 1;
	}

	/**
	 * Rewrites the title of every group chat whose computed title has drifted from its stored
	 * text, then saves and uploads it. Each changed group starts its own async upload through
	 * uploadChat.
	 */
	public void refreshChatGroups() {
	    ContentResolver cResolver = context.getContentResolver();
		// The selection closes and reopens a parenthesis, so when it is wrapped as WHERE (...) it
		// reads WHERE (newslink) GROUP BY (newslink), giving one row per chat link.
		Cursor cursor = cResolver.query(ACContentProvider.NEWS_URI, null, "newslink) GROUP BY (newslink", null, null);
		while (cursor.moveToNext()){
			NewsItem cachedChat = new NewsItem(context, cursor);
			if (cachedChat.isGroup()){
				if (!cachedChat.getTitle(context).equals(cachedChat.text)){
					cachedChat.text = cachedChat.getTitle(context);
					// The avatar path sent by uploadChat comes from routeHash, so it is recomputed
					// before the save and the upload.
					cachedChat.routeHash = cachedChat.findSectorPath(context);
					cachedChat.save(context, true);
					uploadChat(context, cachedChat);
				}
			}
		}
		cursor.close();
	}

	/**
	 * Sends a map of every local group id to its "dirty" timestamp and blocks for the server's
	 * list of changed groups, then upserts each one by climberid. It returns true when the reply
	 * listed at least one group, even if some of them failed to store.
	 */
	public boolean fetchGroups() {

		JSONObject jsObject = new JSONObject();
		JSONObject jsIds = new JSONObject();
		ContentResolver cResolver = context.getContentResolver();

		Cursor cursor = cResolver.query(ACContentProvider.REDPOINTS_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			try {
				jsIds.put(cursor.getString(cursor.getColumnIndex("climberid")), cursor.getLong(cursor.getColumnIndex("dirty")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();

		try {
			jsObject.put("data", jsIds);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String requestData = buildPayload(jsObject, null, context, 0).toString();

		String urlText = baseUrl + "/get15groups/";

		String connectionResult = ApiService.postJsonWithRetry(urlText, requestData);
		if (connectionResult.isEmpty()) {
			return false;
		}

		int resultCode = 0;
		JSONObject codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		resultCode = ApiService.getCodeOrZero(codeObject);
		if (resultCode != 1){
			return false;
		}

		// If the reply has no "groups" array, the empty default keeps the loop from running and
		// the method returns false.
		JSONArray jGroups = new JSONArray();
		try {
			jGroups = codeObject.getJSONArray("groups");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		for (int i_ = 0; i_ < jGroups.length(); i_++) {
			try {
				JSONObject jsonObject = jGroups.getJSONObject(i_);
				ContentValues contentValues = new ContentValues();
				contentValues.put("climbernick", jsonObject.getString("name"));
				String externalId = jsonObject.getString("hash");
				contentValues.put("climberid", externalId);
				contentValues.put("sectorhash", jsonObject.getString("creator"));
				if (jsonObject.has("description") && !jsonObject.isNull("description"))
					contentValues.put("res1text", jsonObject.getString("description"));
				contentValues.put("dirty", jsonObject.getLong("update"));
				contentValues.put("res2text", jsonObject.getString("color"));
				contentValues.put("res1int", jsonObject.getInt("members"));
				contentValues.put("res2int", jsonObject.getInt("posts"));
				if (jsonObject.has("action_start") && !jsonObject.isNull("action_start"))
					contentValues.put("res1real", Float.valueOf(jsonObject.getInt("action_start")));
				if(jsonObject.has("action_end") && !jsonObject.isNull("action_end"))
					contentValues.put("res2real", Float.valueOf(jsonObject.getInt("action_end")));
				// Clearing routehash removes the stored small-avatar path, the column
				// fetchGroupAvatar fills, when the server reports a changed avatar.
				if (jsonObject.getInt("avatarchanged") == 1){
					contentValues.put("routehash", "");
				}

				Uri existingGroupURI = ACContentProvider.REDPOINTS_URI;
				Cursor existingGroup = cResolver.query(existingGroupURI, null,
						"climberid = ?", new String[]{ externalId }, null);
				if (existingGroup.getCount() > 0) {
					try {
						existingGroup.moveToFirst();
						int oldDirty = existingGroup.getInt(existingGroup.getColumnIndex("dirty"));
						// Groups marked -2 wait for uploadNewsGroups to send their delete, so
						// server data must not overwrite that marker; any other existing row is
						// updated in place.
						if (oldDirty != -2) {
							cResolver.update(existingGroupURI, contentValues,
									"climberid = ?", new String[]{ externalId });

						}
					}catch (CursorIndexOutOfBoundsException e){
						e.printStackTrace();
					}
					existingGroup.close();
				} else {
					existingGroup.close();
					cResolver.insert(existingGroupURI, contentValues);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jGroups.length() > 0;
	}

	/**
	 * Re-reads the chat's participants and sends the chat header through putChatAsync with
	 * routeHash as the image path. Null member lists become empty strings and a missing avatar
	 * becomes "None". Service code 32 reads no cursor columns, so the body is the device fields
	 * plus these keys.
	 */
	public void uploadChat(Context _context, NewsItem chat) {

	    // Resetting the flag makes loadParticipants read them again, so participantsText reflects
	    // the latest local membership.
	    chat.participantsLoaded = false;
        chat.loadParticipants(_context);
		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("name", chat.text);
			jsObject.put("creationdate", chat.date);
			jsObject.put("state", chat.picId);
			jsObject.put("title", chat.messageText);
			jsObject.put("hash", chat.link);
			jsObject.put("owner", chat.climberId);
			jsObject.put("participants", chat.participantsText);
			if (chat.sectorHash != null)
				jsObject.put("memberstoadd", chat.sectorHash);
			else
				jsObject.put("memberstoadd", "");
			if (chat.spotHash != null)
				jsObject.put("memberstoremove", chat.spotHash);
			else
				jsObject.put("memberstoremove", "");

			if (chat.routeHash != null && !chat.routeHash.isEmpty())
				jsObject.put("avatarpath", chat.routeHash);
			else
				jsObject.put("avatarpath", "None");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Uri imageUri = ACContentProvider.NEWS_URI;
		Intent intent = createMessageIntent(_context, imageUri, "/uploadchat/", null, jsObject, 32);

		intent.putExtra("IMAGEPATH", chat.routeHash);
		ApiService.putChatAsync(_context, intent.getStringExtra("DATA"), "/uploadchat/", imageUri, chat.routeHash);

	}

	/**
	 * Blocks for one ascent by hash and replaces the local ONSIGHTS rows whose res1text equals
	 * that hash with the server's copy. It returns true only when the insert yields a URI. An
	 * empty reply, bad JSON, code other than 1 or missing "data" returns false before anything is
	 * deleted.
	 */
	public boolean fetchAscent (Context context, String ascentHash){
		JSONObject jsObject = new JSONObject();

		try {
			jsObject.put("data", ascentHash);
		} catch (JSONException e) {
			e.printStackTrace();
		}


		String requestData = buildPayload(jsObject, null, context, 0).toString();

		String urlText = baseUrl + "/getascent/";

		String connectionResult = ApiService.postJsonWithRetry(urlText, requestData);
		if (connectionResult.isEmpty()) {
			return false;
		}

		int resultCode = 0;
		JSONObject codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		resultCode = ApiService.getCodeOrZero(codeObject);
		if (resultCode != 1){
			return false;
		}

		JSONObject jsFullAscent = new JSONObject();
		try {
			jsFullAscent = codeObject.getJSONObject("data");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		ContentValues ascentValues = new ContentValues();
		ascentValues.put("regionhash", (String)getJsonValue(jsFullAscent, "regionhash"));
		ascentValues.put("spothash", (String)getJsonValue(jsFullAscent, "spothash"));
		ascentValues.put("sectorhash", (String)getJsonValue(jsFullAscent, "sectorhash"));
		ascentValues.put("routehash", (String)getJsonValue(jsFullAscent, "routehash"));

		ascentValues.put("climberid", (String)getJsonValue(jsFullAscent, "climberid"));
		ascentValues.put("climbername", (String)getJsonValue(jsFullAscent, "climbername"));
		ascentValues.put("climbernick", (String)getJsonValue(jsFullAscent, "climbernick"));

		// Casts trust the server's types: org.json gives Integer for small whole numbers, so a
		// value it parsed as Long or Double would throw ClassCastException here.
		ascentValues.put("res1int", (Integer)getJsonValue(jsFullAscent, "ascent"));
		Object ascentDate = getJsonValue(jsFullAscent, "date");
		// The date may arrive as any Number and is narrowed to a long; pubdate is stored in
		// res3real as a double of its long value, so a fractional part is dropped.
		ascentValues.put("date", ascentDate == null ? null : Long.valueOf(((Number)ascentDate).longValue()));
		ascentValues.put("res1text", (String)getJsonValue(jsFullAscent, "hash"));
		Object pubDate = getJsonValue(jsFullAscent, "pubdate");
		ascentValues.put("res3real", pubDate == null ? null : Double.valueOf(((Number)pubDate).longValue()));
		ascentValues.put("res2real", (Integer)getJsonValue(jsFullAscent, "comments"));
		ascentValues.put("res1real", (Integer)getJsonValue(jsFullAscent, "rates"));
		ascentValues.put("res3text", (String)getJsonValue(jsFullAscent, "routename"));
		ascentValues.put("res4text", (String)getJsonValue(jsFullAscent, "locationname"));
		ascentValues.put("res3int", (Integer)getJsonValue(jsFullAscent, "routegrade"));
		ascentValues.put("res4int", (Integer)getJsonValue(jsFullAscent, "routesecgrade"));
		ascentValues.put("res2int", (Integer)getJsonValue(jsFullAscent, "routetype"));

		ascentValues.put("lastreport", (String)getJsonValue(jsFullAscent, "lastcomment"));
		ascentValues.put("lastreporter", (String)getJsonValue(jsFullAscent, "lastcommenter"));
		Object lastCommentDate = getJsonValue(jsFullAscent, "lastcommentdate");
		ascentValues.put("lastreportdate", lastCommentDate == null ? null : Long.valueOf(((Number)lastCommentDate).longValue()));

		String wherePart = "res1text = ?";
		// The delete runs before the insert, so if the insert fails the ascent is gone from the
		// local table until the next fetch.
		context.getContentResolver().delete(ACContentProvider.ONSIGHTS_URI, wherePart, new String[]{ ascentHash });

		Uri freshUri = context.getContentResolver().insert(ACContentProvider.ONSIGHTS_URI, ascentValues);
		return freshUri != null;

	}

	/**
	 * Sends the hash as a one-element "data" array with service code 24; the body is handed to
	 * submitCodeAsync rather than to the built intent.
	 */
	public void uploadActiveCode(String hash){

		JSONObject jsObject = new JSONObject();
		JSONArray jData = new JSONArray();
		jData.put(hash);
		try {
			jsObject.put("data", jData);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Uri imageUri = ACContentProvider.CODES_URI;
		Intent intent = createOnlineIntent(context, imageUri, "/010010110111/", null, jsObject, 24);
		ApiService.submitCodeAsync(context, intent.getStringExtra("DATA"), "/010010110111/", imageUri);

	}

	/**
	 * Asks for route search suggestions newer than the stored timestamp, 0 if none; an
	 * IllegalStateException from the async call only prints, so the caller is never interrupted.
	 */
	public void requestRouteSearch(){

		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		long lastSuggestionUpdate = sharedPref.getLong("routesearchupdate____", 0);

		Log.i("#### ", "RouteSearchUpdate: " + Long.toString(lastSuggestionUpdate));
		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("update", lastSuggestionUpdate);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Uri imageUri = ACContentProvider.SEARCH_ROUTE_SUGGESTIONS_URI;
		Intent intent = createOnlineIntent(context, imageUri, "/getroutesearch/", null, jsObject, 27);
		try {
			ApiService.syncGetSearchRoutes(context, intent.getStringExtra("DATA"), "/getroutesearch/", imageUri);
		}catch (IllegalStateException e){
			e.printStackTrace();
		}

	}

	/**
	 * Pages through global ascents in one direction. Both bounds start at -1 and only one is
	 * replaced: isNew sends the newest loaded date as "latest", otherwise the oldest as "first".
	 * With max 1000 and min 500 stored, isNew gives latest 1000 and first -1.
	 */
	public void requestGlobalAscents(boolean isNew){

		JSONObject jsObject = new JSONObject();
		SharedPreferences settings = context.getSharedPreferences ("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		long latestTimestamp = settings.getLong("maxloadedascentdate_________", -1);
		long earliestTimestamp = settings.getLong("minloadedascentdate_________", -1);
		long lastGlobalView = settings.getLong("lastseenascent", -1);
		try {
			jsObject.put("latest", -1);
			jsObject.put("first", -1);
			jsObject.put("lastseen", lastGlobalView);
			if (isNew)
				jsObject.put("latest", latestTimestamp);
			else
				jsObject.put("first", earliestTimestamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Uri imageUri = ACContentProvider.ONSIGHTS_URI;
		Intent intent = createOnlineIntent(context, imageUri, "/getglobalascents/", null, jsObject, 10);
		try {
			ApiService.syncGetUserAscents(context, intent.getStringExtra("DATA"), "/getglobalascents/", imageUri);
			Log.d("ALGLB", "Get Global Ascents");
		}catch (IllegalStateException e){
			e.printStackTrace();
		}

	}

	/**
	 * The argument goes out as "userid" and the reply is handled by the same syncGetUserAscents
	 * path as global ascents.
	 */
	public void requestClientAscents(String routeHash){

		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("userid", routeHash);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Uri imageUri = ACContentProvider.ONSIGHTS_URI;
		Intent intent = createOnlineIntent(context, imageUri, "/getclientascents/", null, jsObject, 10);
		ApiService.syncGetUserAscents(context, intent.getStringExtra("DATA"), "/getclientascents/", imageUri);

	}


	/**
	 * Passes the regions URI as text taken from the intent's URI extra, where most other requests
	 * pass the Uri itself.
	 */
	public void requestOwners(){
        Uri imageUri = ACContentProvider.REGIONS_URI;
        Intent intent = createOnlineIntent(context, imageUri, "/getowners/", null, null, 39);
		ApiService.syncGetOwners(context, intent.getStringExtra("DATA"), "/getowners/", intent.getStringExtra("URI"));
	}

	public void requestRecommendations(){
		Uri imageUri = ACContentProvider.PROJECTS_URI;
		Intent intent = createOnlineIntent(context, imageUri, "/getrecommendations/", null, null, 40);
		ApiService.syncGetCachedItems(context, intent.getStringExtra("DATA"), "/getrecommendations/", imageUri);
	}


	/**
	 * The caller's object is merged into the device fields, so its "ids" and "update" keys reach
	 * the server unchanged.
	 */
	public void requestClimbers(JSONObject jsObject){

		Uri imageUri = ACContentProvider.CLIMBERS_URI;
		Intent intent = createOnlineIntent(context, imageUri, "/getclimbers/", null, jsObject, 15);
		ApiService.updateClimbersAsync(context, intent.getStringExtra("DATA"), "/getclimbers/", imageUri);

	}

	/**
	 * Unlike most requests this one is started as a service, with the hash and name as extras
	 * beside DATA; the URI is null, so no URI extra is set.
	 */
	public void requestMapCache(String hash, String name){

		JSONObject jsObject = new JSONObject();

		Uri imageUri = null;
		Intent intent = createOnlineIntent(context, imageUri, "/getmapcache/", null, jsObject, 29);
		intent.putExtra("hash", hash);
		intent.putExtra("name", name);
		startRequest(intent);
	}

	/**
	 * Async counterpart of fetchVideo: the reply is handled by syncGetFullVideo against the videos
	 * URI instead of being returned.
	 */
	void requestVideo(String hash){

		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("hash", hash);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Uri imageUri = ACContentProvider.VIDEOS_URI;
		Intent intent = createOnlineIntent(context, imageUri, "/getvideo/", null, jsObject, 26);
		ApiService.syncGetFullVideo(context, intent.getStringExtra("DATA"), "/getvideo/", imageUri);

	}

	/**
	 * Async counterpart of fetchPicture, handled by syncGetFullPicture against the pictures URI.
	 */
	void requestPicture(String hash){

		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("hash", hash);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Uri imageUri = ACContentProvider.PICTURES_URI;
		Intent intent = createOnlineIntent(context, imageUri, "/getpicture/", null, jsObject, 18);
		ApiService.syncGetFullPicture(context, intent.getStringExtra("DATA"), "/getpicture/", imageUri);

	}

	/**
	 * Blocks for a video's thumbnail and video URLs and returns them as a pair; it returns null
	 * for an empty reply, bad JSON, a code other than 1 or either key missing.
	 */
	TextPair fetchVideo (String hash){
		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("hash", hash);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String requestData = buildPayload(jsObject, null, context, 0).toString();
		String urlText = baseUrl + "/getvideo/";
		String connectionResult = ApiService.postJsonWithRetry(urlText, requestData);
		if (connectionResult.isEmpty())
			return null;
		int resultCode = 0;
		JSONObject codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		resultCode = ApiService.getCodeOrZero(codeObject);
		if (resultCode == 1) {
			try {
				String previewUrl = codeObject.getString("thumburl");
				String itemUrl = codeObject.getString("videourl");
				return new TextPair(previewUrl, itemUrl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same flow as fetchVideo, but reads "smallurl" as the preview and "fullurl" as the item.
	 */
	TextPair fetchPicture (String hash){
		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("hash", hash);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String requestData = buildPayload(jsObject, null, context, 0).toString();
		String urlText = baseUrl + "/getpicture/";
		String connectionResult = ApiService.postJsonWithRetry(urlText, requestData);
		if (connectionResult.isEmpty())
			return null;
		int resultCode = 0;
		JSONObject codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		resultCode = ApiService.getCodeOrZero(codeObject);
		if (resultCode == 1) {
			try {
				String previewUrl = codeObject.getString("smallurl");
				String itemUrl = codeObject.getString("fullurl");
				return new TextPair(previewUrl, itemUrl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Sends the hash as "regionhash" and returns the map cache URL. A reply with code 1 but a
	 * missing or malformed "url" still yields null, the same as a failed request.
	 */
	public URL fetchMapCacheUrl (String hash){
		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("regionhash", hash);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String requestData = buildPayload(jsObject, null, context, 0).toString();
		String urlText = baseUrl + "/getmapcache/";
		String connectionResult = ApiService.postJsonWithRetry(urlText, requestData);
		if (connectionResult.isEmpty())
			return null;
		int resultCode = 0;
		JSONObject codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		resultCode = ApiService.getCodeOrZero(codeObject);
		if (resultCode == 1) {
			URL mapCacheUrl = null;
			String itemUrl = "";
			try {
				itemUrl = codeObject.getString("url");
				mapCacheUrl = new URL(itemUrl);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return mapCacheUrl;
		}else
			return null;
	}

	/**
	 * Downloads the full group avatar into the "groups" folder and stores its local path in the
	 * group's climbername column, the column uploadNewsGroup later sends as "avatarpath". It
	 * returns that path or "" when code 1 brings nothing usable. It returns null on failure or any
	 * other code.
	 */
	public String fetchGroupAvatarPath(String groupHash){
		String result = "";
		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("hash", groupHash);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String urlText = baseUrl + "/getgroupavatar/";

		String connectionResult = ApiService.postJsonWithRetry(urlText, buildPayload(jsObject, null, context, 0).toString());
		if (connectionResult.isEmpty())
			return null;

		int resultCode = 0;
		JSONObject codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		resultCode = ApiService.getCodeOrZero(codeObject);
		if (resultCode == 1) {
			String serverGroupAvatar = "";
			String avatarName = "";
			try {
				serverGroupAvatar = codeObject.getString("avatar");
				avatarName = codeObject.getString("avatarname");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ContentResolver cResolver = context.getContentResolver();
			Cursor groupCursor = cResolver.query(ACContentProvider.REDPOINTS_URI, null, "climberid = ?", new String[]{ groupHash }, null);
			// A group missing from the local table is skipped, and the method then returns the
			// empty string rather than null.
			if (groupCursor.moveToFirst()) {
				ContentValues values = new ContentValues();

				if (serverGroupAvatar != null && !serverGroupAvatar.isEmpty()) {

					URL remotePicture = null;
					try {
						remotePicture = new URL(serverGroupAvatar);
						result =  ImageFiles.downloadScaledImage(context, remotePicture, avatarName, "groups", 80, 1.0);
						values.put("climbername", result);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					cResolver.update(ACContentProvider.REDPOINTS_URI, values, "climberid = ?", new String[]{ groupHash });
				}
			}
			groupCursor.close();
		}else {
			// Code 2 removes the group and its relation rows locally before returning null.
			if (resultCode == 2){
				ContentResolver cResolver = context.getContentResolver();
				cResolver.delete(ACContentProvider.REDPOINTS_URI, "climberid = ?", new String[]{ groupHash });
				cResolver.delete(ACContentProvider.RELATIONS_URI, "climberid = ?", new String[]{ groupHash });
			}
			return null;
		}
		return result;
	}

	/**
	 * Updates the member and post counts of a stored group. The result is true only after code 2
	 * has removed the group and its relations; a successful count update returns false.
	 */
	public boolean fetchGroupStats(String groupHash){
		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("hash", groupHash);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String urlText = baseUrl + "/getgroupstats/";

		String connectionResult = ApiService.postJsonWithRetry(urlText, buildPayload(jsObject, null, context, 0).toString());
		if (connectionResult.isEmpty())
			return false;

		int resultCode = 0;
		JSONObject codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}
		resultCode = ApiService.getCodeOrZero(codeObject);
		if (resultCode == 1) {
			int members = 0;
			int posts = 0;

			// If either count is missing, its 0 default is still written to the row.
			try {
				members = codeObject.getInt("members");
				posts = codeObject.getInt("posts");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ContentResolver cResolver = context.getContentResolver();
			Uri imageUri = ACContentProvider.REDPOINTS_URI;
			Cursor groupCursor = cResolver.query(imageUri, null, "climberid = ?", new String[]{ groupHash }, null);
			if (groupCursor.moveToFirst()) {
				ContentValues values = new ContentValues();

				values.put("res1int", members);
				values.put("res2int", posts);

				cResolver.update(imageUri, values, "climberid = ?", new String[]{ groupHash });
			}
			groupCursor.close();
		}else if (resultCode == 2){
			ContentResolver cResolver = context.getContentResolver();
			cResolver.delete(ACContentProvider.REDPOINTS_URI, "climberid = ?", new String[]{ groupHash });
			cResolver.delete(ACContentProvider.RELATIONS_URI, "climberid = ?", new String[]{ groupHash });
			return true;
		}
		return false;
	}

	/**
	 * Downloads the small avatar, scaled for 130 dp, into "smallgroups" and stores its path in
	 * routehash. The return values follow fetchGroupStats: true only when code 2 removed the
	 * group.
	 */
	public boolean fetchGroupAvatar(String groupHash){

		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("hash", groupHash);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String requestData = buildPayload(jsObject, null, context, 0).toString();

		String urlText = baseUrl + "/getgroupavatar/";

		String connectionResult = ApiService.postJsonWithRetry(urlText, requestData);
		if (connectionResult.isEmpty())
			return false;

		int resultCode = 0;
		JSONObject codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}
		resultCode = ApiService.getCodeOrZero(codeObject);
		if (resultCode == 1) {
			String serverGroupAvatar = "";
			String avatarName = "";
			try {
				serverGroupAvatar = codeObject.getString("smallavatar");
				avatarName = codeObject.getString("avatarname");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ContentResolver cResolver = context.getContentResolver();
			Cursor groupCursor = cResolver.query(ACContentProvider.REDPOINTS_URI, null, "climberid = ?", new String[]{ groupHash }, null);
			if (groupCursor.moveToFirst()) {
				ContentValues values = new ContentValues();

				if (serverGroupAvatar != null && !serverGroupAvatar.isEmpty()) {

					URL remotePicture = null;
					try {
						remotePicture = new URL(serverGroupAvatar);
						values.put("routehash", ImageFiles.downloadAndScaleImage(context, remotePicture, avatarName, "smallgroups", 80, (int) DimensionUtil.dpToPx(context, 130)));
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					cResolver.update(ACContentProvider.REDPOINTS_URI, values, "climberid = ?", new String[]{ groupHash });
				}
			}
			groupCursor.close();
		}else if (resultCode == 2){
			ContentResolver cResolver = context.getContentResolver();
			cResolver.delete(ACContentProvider.REDPOINTS_URI, "climberid = ?", new String[]{ groupHash });
			cResolver.delete(ACContentProvider.RELATIONS_URI, "climberid = ?", new String[]{ groupHash });
			return true;
		}
		return false;
	}

	/**
	 * Refreshes the signed-in user's data. A background thread blocks on fetchClimbers, marks
	 * whether the account has a nickname, then fetches the FCM token. The calling thread meanwhile
	 * fires the social and message requests without waiting for that thread.
	 */
	public void syncClientData() {

		JSONObject jsObject = new JSONObject();
		Thread infoThread=new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sharedPref = context.getSharedPreferences(
						"com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
				String clientHash = sharedPref.getString("account", "");
				fetchClimbers(clientHash); // Sync client info
				ContentResolver cResolver = context.getContentResolver();
				// Looks the user up by RouteUtils.sessionToken while fetchClimbers used the
				// "account" preference; the constructor and the login methods keep the two equal.
				Cursor climberCursor = cResolver.query(ACContentProvider.CLIMBERS_URI, null, "climberid = '" + RouteUtils.sessionToken + "'", null, null);
				if (climberCursor.moveToFirst()) {
					String nickName = climberCursor.getString(climberCursor.getColumnIndexOrThrow("climbernick"));
					if (nickName != null && !nickName.isEmpty()) {
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putInt("userhasnick", 1);
						// userhasnick is only ever set to 1 here; a missing or empty nickname
						// leaves the stored flag unchanged.
						editor.commit();
					}
				}
				climberCursor.close();
				// The listener of a Play services Task runs on the main thread by default, where
				// updateFcmToken only queues an async request.
				FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) {
							Log.w("MELNETIA FCM", "Fetching FCM registration token failed", task.getException());
							return;
						}

						// Get new FCM registration token

						String token = (String) task.getResult();

						{
							Log.d("MELNETIA FCM (D)", " FCM token received");
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putString("firebaseid", token);
							editor.commit();
							updateFcmToken(token);
						}

					}
				});
			}
		});
		infoThread.start();
		// These requests start right after the thread, so they may run before the client record
		// and token are refreshed.
		requestActiveNews();
		Uri requestURI = ACContentProvider.VOTING_URI;
		// All four social requests share the same empty extra object, so each body is only the
		// device and account fields; the target URI tells ApiService where the reply goes.
		Intent intent = createOnlineIntent(context, requestURI, "/getclientvotes/", null, jsObject, 10);
		ApiService.syncGetSocial(context, intent.getStringExtra("DATA"), "/getclientvotes/", requestURI);

		requestURI = ACContentProvider.RATINGS_URI;
		intent = createOnlineIntent(context, requestURI, "/getclientratings/", null, jsObject, 10);
		ApiService.syncGetSocial(context, intent.getStringExtra("DATA"), "/getclientratings/", requestURI);

		requestURI = ACContentProvider.REPORTS_URI;
		intent = createMessageIntent(context, requestURI, "/getclientreports/", null, jsObject, 10);
		ApiService.syncGetSocial(context, intent.getStringExtra("DATA"), "/getclientreports/", requestURI);

		requestURI = ACContentProvider.ONSIGHTS_URI;
		intent = createOnlineIntent(context, requestURI, "/getclientascents/", null, jsObject, 10);
		ApiService.syncGetSocial(context, intent.getStringExtra("DATA"), "/getclientascents/", requestURI);

		startMessageService();
		requestMessageSync();

	}



	/**
	 * Blocks for one chat header after the given timestamp. On code 1 it saves it locally and
	 * broadcasts GET_CHATS so open screens can reload; every failure returns silently.
	 */
	public void fetchChat(String userHash, Long lastTimestamp) {

		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("hash", userHash);
			jsObject.put("timestamp", lastTimestamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String requestData = buildPayload(jsObject, null, context, 0).toString();

		String urlText = baseUrl + "/getchat/";

		String connectionResult = ApiService.postJsonWithRetry(urlText, requestData);
		if (connectionResult.isEmpty()){
			return;
		}

		int resultCode = 0;
		JSONObject codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		resultCode = ApiService.getCodeOrZero(codeObject);
		if (resultCode == 1){
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = codeObject.getJSONObject("chat");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			NewsItem cachedChat = new NewsItem(context, jsonObject, true);
			cachedChat.save(context, false);
			Intent pushIntent = new Intent("com.postas.android.melnetia.GET_CHATS");
			context.sendBroadcast(pushIntent);
		}
	}

	/**
	 * A null timestamp leaves "timestamp" out of the body; uploadChats uses that form after a user
	 * enters a chat.
	 */
	public void requestChatMessages(Context _context, String hash, Long lastTimeStamp){

		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("chathash", hash);
			if (lastTimeStamp != null)
				jsObject.put("timestamp", lastTimeStamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Intent intent = createMessageIntent(_context, ACContentProvider.NEWS_URI, "/getchatlastmessages/", null, jsObject, 34);
		startRequest (intent);
	}

	/**
	 * Returns the reply's "code" text as is: null when the request or its JSON fails, and an empty
	 * string when the reply lacks "code".
	 */
	public String preregisterEmail(String email) {
		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("email", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String requestData = buildPayload(jsObject, null, context, 0).toString();

		String urlText = baseUrl + "/preregisternewclientemail/";

		String connectionResult = ApiService.postJsonWithRetry(urlText, requestData);
		if (connectionResult.isEmpty()) {
			return null;
		}

		JSONObject codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		String resultCode = "";
		try {
			resultCode = codeObject.getString("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return resultCode;
	}

	/**
	 * fromMap is unboxed, so null throws NullPointerException; true sends "1" and false sends an
	 * empty string.
	 */
	public void sendAdClick (String adLink, Boolean fromMap) {
		JSONObject jsObject = new JSONObject();

		try {
			jsObject.put("url", adLink);
			if (fromMap)
				jsObject.put("frommap", "1");
			else
				jsObject.put("frommap", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Uri requestURI = null;
		Intent intent = createOnlineIntent(context, requestURI, "/putadclick/", null, jsObject, 30);
		ApiService.syncPutAdClick(context, intent.getStringExtra("DATA"), "/putadclick/");

	}

	/**
	 * Queues every stored purchase with "old" set to 1. It marks "purchasesuploaded" as soon as
	 * the requests are queued, not when the server confirms them. Preference mode 0 is
	 * MODE_PRIVATE.
	 */
	public void uploadPurchases() {
		ContentResolver cResolver = context.getContentResolver();

		Cursor purchaseCursor = cResolver.query(ACContentProvider.PURCHASES_URI, null, null, null, null);
		while (purchaseCursor.moveToNext()) {

			JSONObject jObject = new JSONObject();
			// The column mapping is res2int to time, res3int to state, res1text to order id,
			// res2text to token and res4int to expiration.
			try {
				jObject.put("sku", purchaseCursor.getString(purchaseCursor.getColumnIndex("sku")));
				jObject.put("time", purchaseCursor.getLong(purchaseCursor.getColumnIndex("res2int")));
				jObject.put("state", purchaseCursor.getInt(purchaseCursor.getColumnIndex("res3int")));
				jObject.put("orderid", purchaseCursor.getString(purchaseCursor.getColumnIndex("res1text")));
				jObject.put("token", purchaseCursor.getString(purchaseCursor.getColumnIndex("res2text")));
				jObject.put("id", purchaseCursor.getLong(purchaseCursor.getColumnIndex("_id")));
				jObject.put("expiration", purchaseCursor.getLong(purchaseCursor.getColumnIndex("res4int")));
				jObject.put("old", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Uri imageUri = ACContentProvider.PURCHASES_URI;
			Intent intent = createOnlineIntent(context, imageUri, "/np/", null, jObject, 12);
			ApiService.putNpAsync(context, intent.getStringExtra("DATA"), "/np/", imageUri);
		}
		purchaseCursor.close();
		SharedPreferences settings = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("purchasesuploaded", true);
		editor.commit();
	}

	/**
	 * Same body as uploadPurchases but only for rows with res1int 0, without the "old" flag, and
	 * without touching the uploaded preference.
	 */
	public void uploadPendingPurchases (){
		ContentResolver cResolver = context.getContentResolver();

		Cursor purchaseCursor = cResolver.query(ACContentProvider.PURCHASES_URI, null, "res1int = 0", null, null);
		while (purchaseCursor.moveToNext()) {

			JSONObject jObject = new JSONObject();
			try {
				jObject.put("sku", purchaseCursor.getString(purchaseCursor.getColumnIndex("sku")));
				jObject.put("time", purchaseCursor.getLong(purchaseCursor.getColumnIndex("res2int")));
				jObject.put("state", purchaseCursor.getInt(purchaseCursor.getColumnIndex("res3int")));
				jObject.put("orderid", purchaseCursor.getString(purchaseCursor.getColumnIndex("res1text")));
				jObject.put("token", purchaseCursor.getString(purchaseCursor.getColumnIndex("res2text")));
				jObject.put("id", purchaseCursor.getLong(purchaseCursor.getColumnIndex("_id")));
				jObject.put("expiration", purchaseCursor.getLong(purchaseCursor.getColumnIndex("res4int")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Uri imageUri = ACContentProvider.PURCHASES_URI;
			Intent intent = createOnlineIntent(context, imageUri, "/np/", null, jObject, 12);
			ApiService.putNpAsync(context, intent.getStringExtra("DATA"), "/np/", imageUri);
		}
		purchaseCursor.close();
	}



	/**
	 * Logs in an existing client: the climberid column is sent as "email" and fbAccount as
	 * "authcode". The reply's login becomes the session id, and the caller's ContentValues are
	 * filled in and upserted as the climber row. It returns null if the request or its JSON fails,
	 * a bare StatusHolder for a code other than 1, and otherwise the login with flag set when
	 * "existed" is 1.
	 */
	public StatusHolder authenticateClient (ContentValues entryValues, String fbAccount) {

		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("email", entryValues.getAsString("climberid"));
			if (fbAccount != null && !fbAccount.isEmpty())
				jsObject.put("authcode", fbAccount);
			if (entryValues.containsKey("res10text"))
				jsObject.put("fbaccount", entryValues.getAsString("res10text"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String requestData = buildPayload(jsObject, null, context, 0).toString();

		String urlText = baseUrl + "/authexistingclient/";

		String connectionResult = ApiService.postJsonWithRetry(urlText, requestData);
		if (connectionResult.isEmpty())
			return null;

		int resultCode = 0;
		JSONObject codeObject = null;
		StatusHolder result;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		resultCode = ApiService.getCodeOrZero(codeObject);
		if (resultCode != 1) {
			return new StatusHolder();
		}

		// One try covers all reply fields, so a missing "login" or a malformed avatar URL skips
		// every later field; a missing login leaves hash empty, and the steps below still store
		// that empty account.
		String hash = "";
		int existed = 0;
		try {
			hash = codeObject.getString("login");

			entryValues.put("climberid", hash);
			if (codeObject.has("nick"))
				entryValues.put("climbernick", codeObject.getString("nick"));
			if (codeObject.has("fbaccount"))
				entryValues.put("res10text", codeObject.getString("fbaccount"));
			if (codeObject.has("email"))
				entryValues.put("email", codeObject.getString("email"));

			if (codeObject.has("avatarurl")){
				String avatarURL = codeObject.getString("avatarurl");
				if (!avatarURL.isEmpty()) {
					URL clientPicture = new URL(avatarURL);
					String pictureFileName = codeObject.getString("login")+".jpg";
					String pictureName = ImageFiles.downloadScaledImage(context, clientPicture, pictureFileName, "avatars", 60, 1.0);
					entryValues.put("climberavatarpath", pictureName);
				}
			}

			if (codeObject.has("existed"))
				existed = codeObject.getInt("existed");

			// Both message timestamps are seeded from one server value; requestMessageSync reads
			// them as its starting point.
			if (codeObject.has("maxmessagetimestamp")){
				SharedPreferences settings = context.getSharedPreferences ("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("maxmessagetimestamp_", codeObject.getLong("maxmessagetimestamp"));
				editor.putLong("confirmmessagetimestamp", codeObject.getLong("maxmessagetimestamp"));

				editor.apply();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		ContentResolver cResolver = context.getContentResolver();
		Uri climberUri = ACContentProvider.CLIMBERS_URI;
		// Update first, insert only if no row matched, so logging in twice does not duplicate the
		// climber.
		int updateResult = cResolver.update(climberUri, entryValues,
				"climberid = ?", new String[]{ hash });
		if (updateResult == 0){
			cResolver.insert(climberUri, entryValues);
		}
		SharedPreferences settings = context.getSharedPreferences ("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("account", hash);
		editor.putInt("userhasnick", 1);

		editor.apply();
		String prevSession = RouteUtils.sessionToken;
		RouteUtils.sessionToken = hash;
		// The previous session's climber row is removed only when the id changed, so logging in
		// again as the same user keeps it.
		if (!hash.equals(prevSession))
			cResolver.delete(ACContentProvider.CLIMBERS_URI, "climberid = '" + prevSession + "'", null);

		result = new StatusHolder();
		result.text = hash;
		result.flag = existed == 1;

		return result;
	}


	/**
	 * Creates an anonymous account in two blocking steps. The first asks the server to generate a
	 * name; the second registers it with that name added as "login". The body is built by hand, so
	 * it carries no "resolution" key. It returns false if either step fails or yields an empty
	 * name or login.
	 */
	public Boolean createAnonymousClient (Boolean deleteOld, String oldHash){

		String resultHash = "";

		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String deviceID = android_id;
		double lastLat = Double.longBitsToDouble(sharedPref.getLong("lastgpsposlat", 0));
		double lastLng = Double.longBitsToDouble(sharedPref.getLong("lastgpsposlng", 0));
		int versionCode = android.os.Build.VERSION.SDK_INT;
		int x_resolution = ScreenUtils.getScreenWidth(context);
		int y_resolution = ScreenUtils.getScreenHeight(context);


		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("deviceid", deviceID);
			jsObject.put("name", "Andronymous");
			jsObject.put("lat", lastLat);
			jsObject.put("lng", lastLng);
			jsObject.put("os", "android");
			jsObject.put("os_version", versionCode);
			jsObject.put("screensizex", x_resolution);
			jsObject.put("screensizey", y_resolution);
		} catch (JSONException e) {
			e.printStackTrace();
		}


		String requestData = jsObject.toString();

		String urlText = baseUrl + "/generateanonymousclientname/";

		String connectionResult = ApiService.postJsonWithRetry(urlText, requestData);
		if (connectionResult.isEmpty())
			return false;

		int resultCode = 0;
		JSONObject codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		String clientNameValue = "";
		try {
			String codeText = codeObject.getString("code");
			// A "code" that is not numeric throws NumberFormatException, which the JSONException
			// catch does not stop.
			resultCode = codeText.isEmpty() ? 0 : Integer.parseInt(codeText);
			clientNameValue = codeObject.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (clientNameValue.isEmpty())
			return false;


		try {
			jsObject.put("login", clientNameValue);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		requestData = jsObject.toString();

		urlText = baseUrl + "/registernewclient/";

		connectionResult = ApiService.postJsonWithRetry(urlText, requestData);
		if (connectionResult.isEmpty()) {
			return false;
		}

		codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		try {
			String codeText = codeObject.getString("code");
			resultCode = codeText.isEmpty() ? 0 : Integer.parseInt(codeText);
			resultHash = codeObject.getString("login");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (resultHash.isEmpty())
			return false;

		// With deleteOld and a non-null oldHash, oldHash is passed to deleteAccount, and a failed
		// delete returns false before the new account is stored.
		if (deleteOld && oldHash != null) {
			if (!deleteAccount(oldHash))
				return false;
		}


			// The editor is applied once for the account keys and committed again after the
			// profile fields are added; profile keys missing from the reply are skipped one by
			// one.
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("account", resultHash);
			editor.putInt("userhasnick", 0);

			editor.apply();
			// The old session's climber row is deleted before sessionToken moves to the new login,
			// since the selection still holds the old id.
			context.getContentResolver().delete(ACContentProvider.CLIMBERS_URI, "climberid = '" + RouteUtils.sessionToken + "'", null);
			RouteUtils.sessionToken = resultHash;
			for (int i_ = 0; i_ < RouteUtils.profileFields.length; i_++) {
				try {
					editor.putString(RouteUtils.profileFields[i_], codeObject.getString(RouteUtils.profileFields[i_]));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		editor.commit();

		return true;
	}




	/**
	 * Sends the token with service code 31 through updateFcmTokenAsync; no URI goes with it, so
	 * the reply is not tied to a local table.
	 */
	public void updateFcmToken(String token){
		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Uri imageUri = null;
		Intent intent = createOnlineIntent(context, imageUri, "/updatefcmtoken/", null, jsObject, 31);
		ApiService.updateFcmTokenAsync(context, intent.getStringExtra("DATA"), "/updatefcmtoken/");
	}
	
	/**
	 * The password travels as "data" beside the device and account fields. A JSON error here is
	 * thrown as RuntimeException, and the result is true only for reply code 1.
	 */
	public boolean setPassword (String password){
        JSONObject jsObject = new JSONObject();
        try {
            jsObject.put("data", password);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        String requestData = buildPayload(jsObject, null, context, 0).toString();

        String urlText = baseUrl + "/setpassword/";

        String connectionResult = ApiService.postJsonWithRetry(urlText, requestData);
        if (connectionResult.isEmpty())
            return false;

        int resultCode = 0;
        JSONObject codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		resultCode = ApiService.getCodeOrZero(codeObject);

		return resultCode == 1;
	}

    /**
     * Blocks like setPassword: the argument is sent as "data" and the result is true only for
     * reply code 1, which createAnonymousClient checks before replacing the account.
     */
    public boolean deleteAccount (String password){

        JSONObject jsObject = new JSONObject();
        try {
            jsObject.put("data", password);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        String requestData = buildPayload(jsObject, null, context, 0).toString();

        String urlText = baseUrl + "/deleteaccount/";

        String connectionResult = ApiService.postJsonWithRetry(urlText, requestData);
        if (connectionResult.isEmpty())
            return false;

        int resultCode = 0;
        JSONObject codeObject = null;
        try {
            codeObject = new JSONObject(connectionResult);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        resultCode = ApiService.getCodeOrZero(codeObject);

		return resultCode == 1;
	}

	/**
	 * Sends every cleared-cache sector with dirty 0 as one "sectors" array; with no such rows it
	 * returns before any request is made.
	 */
	public void uploadClearedSectors() {

		JSONArray jData = new JSONArray();
		ContentResolver cResolver = context.getContentResolver();
		Cursor cursor = cResolver.query(ACContentProvider.DELETECACHED_URI, null, "dirty = 0", null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return;
		}

		while (cursor.moveToNext()) {
			JSONObject jItem = new JSONObject();
			try {
				jItem.put("regionhash", cursor.getString(cursor.getColumnIndex("regionhash")));
				jItem.put("spothash", cursor.getString(cursor.getColumnIndex("spothash")));
				jItem.put("sectorhash", cursor.getString(cursor.getColumnIndex("sectorhash")));
				jItem.put("id", cursor.getLong(cursor.getColumnIndex("_id")));
				jData.put(jItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();

		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("sectors", jData);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Uri imageUri = ACContentProvider.DELETECACHED_URI;
		Intent intent = createOnlineIntent(context, imageUri, "/clearcached/", null, jsObject, 11);
		ApiService.syncClearCached(context, intent.getStringExtra("DATA"), "/clearcached/", imageUri);

	}

	/**
	 * Picks the cache endpoint from the URI. Any URI other than regions, spots or sectors leaves
	 * the path empty, so the request goes to baseUrl alone. The hashes reach syncCache as
	 * arguments, not inside the body.
	 */
	public void requestCacheSync(String regionHash, String spotHash, String sectorHash, Uri imageUri){

		String urlPart = "";
		if (imageUri.equals(ACContentProvider.REGIONS_URI))
			urlPart = "/cache_region/";
		if (imageUri.equals(ACContentProvider.SPOTS_URI))
			urlPart = "/cache_spot/";
		if (imageUri.equals(ACContentProvider.SECTORS_URI))
			urlPart = "/cachenewestsector/";


		Intent intent = createIntent(context, 0, urlPart, null);
		intent.putExtra("SERVICE", 6);
		intent.putExtra("URI", imageUri.toString());
		intent.putExtra("REGIONHASH", regionHash);
		intent.putExtra("SPOTHASH", spotHash);
		intent.putExtra("SECTORHASH", sectorHash);

		ApiService.syncCache(context, intent.getStringExtra("DATA"), urlPart, imageUri, regionHash, spotHash, sectorHash);
	}

	/**
	 * Blocks for the climbers listed by id and stores each one through saveRecords. Sending 0 as
	 * the known update asks for the full record. A failed request or a reply without "climbers"
	 * saves nothing.
	 */
	public void fetchClimbers(String clientID) {

		JSONObject jsObject = new JSONObject();
		JSONObject jsIds = new JSONObject();
		try {
			jsIds.put(clientID, 0);
				jsObject.put("ids", jsIds);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String urlText = baseUrl + "/getclimbers/";

		String connectionResult = ApiService.postJsonWithRetry(urlText, buildPayload(jsObject, null, context, 0).toString());
		if (connectionResult.isEmpty())
			return;

		int resultCode = 0;
		JSONObject codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		resultCode = ApiService.getCodeOrZero(codeObject);

		if (resultCode == 1) {
			JSONObject jsTracks = new JSONObject();
			try {
				jsTracks = codeObject.getJSONObject("climbers");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Iterator<String> keys = jsTracks.keys();
			while (keys.hasNext()) {
				String currentKey = keys.next();
				JSONArray jArray = new JSONArray();
				try {
					jArray = jsTracks.getJSONArray(currentKey);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				saveRecords(jArray, null, ACContentProvider.CLIMBERS_URI, false, false, 0);

			}
		}
	}

	/**
	 * Asks for news or social entries for the given targets. It first queues all pending local
	 * changes through uploadRouteVotes. toHashes and toEntities must have the same length, and for
	 * "/getnews/" each target's hash selects its local reports.
	 */
	public void uploadNewsState(
			String[] toHashes,
			Integer[] toEntities,
			Uri imageUri,
			String urlPart,
			boolean forced) {

		uploadRouteVotes();

		Long[] lastDirty = new Long[0];
		Long[] lastBackupDirty = new Long[0];

		if (urlPart.equals("/getnews/")){

			// loadClimbers has to run before the body is built, because RouteUtils.climberIds and
			// climberStatuses fill the "following" arrays below.
			RouteUtils.loadClimbers(context, false);
			uploadNewsGroup();
			uploadNewsGroups();
			requestReportDeletes();

			ContentResolver cResolver = context.getContentResolver();
			lastDirty = new Long[toHashes.length];
			lastBackupDirty = new Long[toHashes.length];

			for (int i_ = 0; i_ < toHashes.length; i_++) {


				String hashPart = toHashes[i_];
				EntityType currentEntity = EntityType.values()[toEntities[i_]];
				String wherePart = "";
				wherePart = "res2text" + " ='" + hashPart + "'";

				// Reports are sorted by dirty descending, so the first row holds the newest
				// timestamp for this target and, when forced, the last row the oldest. Dirty
				// values 300, 200 and 100 give 300 and 100; with no reports the values are 0 and
				// -1.
				Cursor constCursor = cResolver.query(ACContentProvider.REPORTS_URI, null, wherePart, null,
						"dirty" + " DESC");
				if (constCursor.moveToFirst()) {
					lastDirty[i_] = constCursor.getLong(constCursor.getColumnIndex("dirty"));
				} else {
					lastDirty[i_] = 0L;
				}

				if (forced) {
					if (constCursor.moveToLast()) {
						lastBackupDirty[i_] = constCursor.getLong(constCursor.getColumnIndex("dirty"));
					} else {
						lastBackupDirty[i_] = -1L;
					}
				}else{
					lastBackupDirty[i_] = -1L;
				}
				constCursor.close();
			}
		}

		JSONObject jsStates = new JSONObject();
		try {

			// For other paths the dirty arrays stay empty, so "updates" and "backupdates" go out
			// as empty arrays beside the targets.
			JSONArray toArray = new JSONArray(Arrays.asList(toHashes));
			List<Integer> hashesArrayList = Arrays.asList(toEntities);
			List<Long> dirtyArrayList = Arrays.asList(lastDirty);
			List<Long> backupArrayList = Arrays.asList(lastBackupDirty);

			jsStates.put("tohash", toArray);
			jsStates.put("toentity", new JSONArray(hashesArrayList));
			jsStates.put("updates", new JSONArray(dirtyArrayList));
			jsStates.put("backupdates", new JSONArray(backupArrayList));

			if (urlPart.equals("/getnews/")) {
				jsStates.put("followinghashes", new JSONArray(RouteUtils.climberIds));
				jsStates.put("followingentities", new JSONArray(RouteUtils.climberStatuses));
			}else{
				jsStates.put("followinghashes", new JSONArray());
				jsStates.put("followingentities", new JSONArray());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


		ApiService.syncGetSocial(context, buildPayload(jsStates, null, context, 10).toString(), urlPart, imageUri);

	}

	/**
	 * Replays every pending local change as a started service request in a fixed order. It sends
	 * new ratings, grade votes and ascents, then deleted reports (-1), then new reports with their
	 * pictures and videos, then deleted ratings and ascents (2). If any row was sent, it asks for
	 * a route check and returns true.
	 */
	public boolean uploadRouteVotes(){

		Log.i("#### ClimbersGuide ", "RouteForVote: ");


		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

		long lrEl = sharedPref.getLong("routeupdate", 0);
		sharedPref.getLong("pitchupdate", 0);

		ContentResolver cResolver = context.getContentResolver();

		// uploadAccount runs first so that the account's own changes go out before the votes that
		// refer to it.
		uploadAccount();
		int uploadsCount = 0;

		Cursor rateCursor = cResolver.query(ACContentProvider.RATINGS_URI, null, "dirty = 0", null,
				null);
		while (rateCursor.moveToNext()) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("vote", rateCursor.getFloat(rateCursor
						.getColumnIndexOrThrow("rate")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Uri imageUri = ACContentProvider.RATINGS_URI;
			// The intent is built while the cursor sits on the row, because buildPayload reads
			// that row's hashes for service code 8.
			Intent intent = createOnlineIntent(context, imageUri, "/putrouteratevote/", rateCursor, jObject, 8);
			startRequest(intent);
		}
		uploadsCount += rateCursor.getCount();
		rateCursor.close();

		Cursor gradeCursor = cResolver
				.query(ACContentProvider.VOTING_URI, null, "dirty = 0", null, null);
		while (gradeCursor.moveToNext()) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("gradevote", gradeCursor.getInt(gradeCursor.getColumnIndexOrThrow("votegrade1")));
				jObject.put("secgradevote", gradeCursor.getInt(gradeCursor.getColumnIndexOrThrow("votegrade2")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Uri imageUri = ACContentProvider.VOTING_URI;
			Intent intent = createOnlineIntent(context, imageUri, "/putroutegradevote/", gradeCursor, jObject, 8);
			startRequest(intent);
		}
		uploadsCount += gradeCursor.getCount();
		gradeCursor.close();

		Cursor ascentCursor = cResolver
				.query(ACContentProvider.ONSIGHTS_URI, null, "dirty = 0", null, null);
		while (ascentCursor.moveToNext()) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("ascent", ascentCursor.getInt(ascentCursor.getColumnIndexOrThrow("res1int")));
				jObject.put("date", ascentCursor.getLong(ascentCursor.getColumnIndexOrThrow("date")));
				jObject.put("grade", ascentCursor.getInt(ascentCursor.getColumnIndexOrThrow("res3int")));
				jObject.put("secgrade", ascentCursor.getInt(ascentCursor.getColumnIndexOrThrow("res4int")));
				jObject.put("type", ascentCursor.getInt(ascentCursor.getColumnIndexOrThrow("res2int")));

			} catch (JSONException e) {
				e.printStackTrace();
			}

			Uri imageUri = ACContentProvider.ONSIGHTS_URI;
			Intent intent = createOnlineIntent(context, imageUri, "/putascent/", ascentCursor, jObject, 8);
			startRequest(intent);
		}
		uploadsCount+= ascentCursor.getCount();
		ascentCursor.close();


		Cursor deletedReportCursor = cResolver.query(ACContentProvider.REPORTS_URI,
				null, "dirty = -1", null, null);
		while (deletedReportCursor.moveToNext()) {
			String reportHash = deletedReportCursor
					.getString(deletedReportCursor.getColumnIndexOrThrow("res1text"));


			JSONObject jObject = new JSONObject();
			try {
				jObject.put("hash", reportHash);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Uri imageUri = ACContentProvider.REPORTS_URI;
			Intent intent = createOnlineIntent(context, imageUri, "/deleteroutereport/", deletedReportCursor, jObject, 8);
			startRequest(intent);
		}
		uploadsCount += deletedReportCursor.getCount();
		deletedReportCursor.close();

		Cursor reportCursor = cResolver
				.query(ACContentProvider.REPORTS_URI, null, "dirty = 0", null, null);
		while (reportCursor.moveToNext()) {
			String reportHash = reportCursor.getString(reportCursor.getColumnIndexOrThrow("res1text"));

			// A report's pictures and videos are matched by res2text equal to the report hash and
			// are queued before the report itself.
			Cursor pictureCursor = cResolver
					.query(ACContentProvider.PICTURES_URI, null,
							"dirty = 0 AND res2text = '" + reportHash + "'", null, null);
			while (pictureCursor.moveToNext()) {
				JSONObject jObject = new JSONObject();
				Uri imageUri = ACContentProvider.PICTURES_URI;
				Intent intent = createOnlineIntent(context, imageUri, "/putreportpicture/", pictureCursor,
						jObject, 17);
				intent.putExtra("IMAGEPATH", pictureCursor.getString(pictureCursor.getColumnIndexOrThrow("globaluri")));
				startRequest(intent);

			}
			pictureCursor.close();

			Cursor videoCursor = cResolver
					.query(ACContentProvider.VIDEOS_URI, null,
							"dirty = 0 AND res2text = '" + reportHash + "'", null, null);
			while (videoCursor.moveToNext()) {
				JSONObject jObject = new JSONObject();
				Uri imageUri = ACContentProvider.VIDEOS_URI;
				Intent intent = createOnlineIntent(context, imageUri, "/putreportvideo/", videoCursor, jObject, 25);

				intent.putExtra("THUMBPATH", videoCursor.getString(videoCursor.getColumnIndexOrThrow("thumbnail")));
				intent.putExtra("VIDEOPATH", videoCursor.getString(videoCursor.getColumnIndexOrThrow("localuri")));
				intent.putExtra("DESTPATH", videoCursor.getString(videoCursor.getColumnIndexOrThrow("res3text")));
				intent.putExtra("HASH", videoCursor.getString(videoCursor.getColumnIndexOrThrow("res4text")));
				intent.putExtra("SIZEX", videoCursor.getInt(videoCursor.getColumnIndexOrThrow("sizex")));
				intent.putExtra("SIZEY", videoCursor.getInt(videoCursor.getColumnIndexOrThrow("sizey")));
				startRequest(intent);
			}
			videoCursor.close();

			JSONObject jObject = new JSONObject();
			try {
				jObject.put("reporttext", reportCursor.getString(reportCursor.getColumnIndexOrThrow("reporttext")));
				jObject.put("entity", reportCursor.getInt(reportCursor.getColumnIndexOrThrow("res1int")));
				jObject.put("creationhash", reportHash);
				jObject.put("type", reportCursor.getInt(reportCursor.getColumnIndexOrThrow("res4int")));
				jObject.put("edited", reportCursor.getInt(reportCursor.getColumnIndexOrThrow("res8int")));
				// When res3int is 1, res3text holds target hashes separated by spaces; "a b"
				// becomes ["a","b"].
				if (reportCursor.getInt(reportCursor.getColumnIndexOrThrow("res3int")) == 1){
					String toHashesText = reportCursor.getString(reportCursor.getColumnIndexOrThrow("res3text"));
					String[] toHashes = toHashesText.split(" ");
					JSONArray toArray = new JSONArray(Arrays.asList(toHashes));
					jObject.put("tohash", toArray);
				}
				int isEntity = reportCursor.getInt(reportCursor.getColumnIndexOrThrow("res4int"));
				if (isEntity > 0){

					// res4int is a 1-based EntityType index with 0 for none: 3 selects
					// values()[2], and only ASCENT adds the action hashes and ascent date.
					EntityType currentEntity = EntityType.values()[isEntity-1];
					switch (currentEntity) {
						case ASCENT:
							jObject.put("actionregionhash", reportCursor.getString(reportCursor.getColumnIndexOrThrow("res4text")));
							jObject.put("actionspothash", reportCursor.getString(reportCursor.getColumnIndexOrThrow("res5text")));
							jObject.put("actionsectorhash", reportCursor.getString(reportCursor.getColumnIndexOrThrow("res6text")));
							jObject.put("actionroutehash", reportCursor.getString(reportCursor.getColumnIndexOrThrow("res7text")));
							jObject.put("actionitemhash", reportCursor.getString(reportCursor.getColumnIndexOrThrow("res8text")));
							jObject.put("ascentdate", reportCursor.getLong(reportCursor.getColumnIndexOrThrow("date")));
							break;
						default:
							break;
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Uri imageUri = ACContentProvider.REPORTS_URI;
			Intent intent = createOnlineIntent(context, imageUri, "/putroutereport/", reportCursor, jObject, 8);
			startRequest(intent);

		}
		uploadsCount += reportCursor.getCount();
		reportCursor.close();

		Cursor deletedRateCursor = cResolver.
				query(ACContentProvider.RATINGS_URI, null, "dirty = 2", null, null);
		while (deletedRateCursor.moveToNext()) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("vote", deletedRateCursor.getFloat(deletedRateCursor
						.getColumnIndex("rate")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Uri imageUri = ACContentProvider.RATINGS_URI;
			Intent intent = createOnlineIntent(context, imageUri, "/deleterouteratevote/", deletedRateCursor, jObject, 9);
			startRequest(intent);
		}
		uploadsCount += deletedRateCursor.getCount();
		deletedRateCursor.close();

		Cursor deletedAscentCursor = cResolver.
				query(ACContentProvider.ONSIGHTS_URI, null, "dirty = 2", null, null);
		while (deletedAscentCursor.moveToNext()) {
			JSONObject jObject = new JSONObject();
			Uri imageUri = ACContentProvider.ONSIGHTS_URI;
			Intent intent = createOnlineIntent(context, imageUri, "/deleterouteascent/", deletedAscentCursor, jObject, 9);
			startRequest(intent);
		}
		uploadsCount += deletedAscentCursor.getCount();
		deletedAscentCursor.close();

		Log.i("#### ClimbersGuide ", "RouteForVote: " + "Services FIRED");
		if (uploadsCount <= 0){
			return false;
		}else {
			// The route check starts from the stored "routeupdate" value read at the top, which
			// lets the server reflect the changes just sent.
			requestFullCheck(lrEl, "/checkforfullandroid/", ACContentProvider.ROUTES_URI);

			return true;
		}
	}

	/**
	 * Hands chat fetching to ApiService.syncGetChats.
	 */
	public void startMessageService(){


		Intent intent = new Intent(context, ACMessageService.class);
		intent.putExtra("SERVICE", 36);
		ApiService.syncGetChats(context);

	}

	/**
	 * Blocks on the server time and stores the clock offset as local minus server milliseconds.
	 * Offsets of 5000 ms or less are stored as 0. Local 1,000,010,000 against server 1,000,000,000
	 * stores 10,000.
	 */
	public void syncServerTime() {

		String urlText = baseUrl + "/gettime/";

		String connectionResult = ApiService.postJsonWithRetry(urlText, "");
		if (connectionResult.isEmpty())
			return;

		int resultCode = 0;
		JSONObject codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		resultCode = ApiService.getCodeOrZero(codeObject);

		if (resultCode == 1) {
			// A "time" value that does not parse as a long makes parseLong throw, and no offset is
			// stored.
			long serverTime = Long.parseLong(ApiService.getStringOrEmpty(codeObject, "time"));
			Log.e("@@@@@@", "ALLCLIM<B " + Long.toString(serverTime));
			Calendar calendar = Calendar.getInstance();
			Log.e("######", "ALLCLIM<B " + Long.toString(calendar.getTimeInMillis()));
			Long delta = calendar.getTimeInMillis() - serverTime;
			Log.e("------", "ALLCLIM<B " + Long.toString(delta));
			SharedPreferences sharedPref = context.getSharedPreferences(
					"com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			if (Math.abs(delta) > 5000L){
				editor.putLong("timedelta", delta);
				editor.commit();
				// uploadChats subtracts RouteUtils.lastSyncTime from message dates, so this value
				// has to be set before messages are uploaded.
				RouteUtils.lastSyncTime = delta;
			}else{
				editor.putLong("timedelta", 0);
				editor.commit();
				RouteUtils.lastSyncTime = 0L;
			}
		}
	}

	/**
	 * Both timestamps default to 0 and are seeded by authenticateClient; they are passed straight
	 * to syncGetNewMessages, and the intent only mirrors them.
	 */
	public void requestMessageSync(){
		SharedPreferences settings = context.getSharedPreferences ("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		long maxMessageTimestamp = settings.getLong("maxmessagetimestamp_", 0);
		long confirmTimestamp = settings.getLong("confirmmessagetimestamp", 0);
		Intent mIntent = new Intent(context, ACMessageService.class);
		mIntent.putExtra("SERVICE", 35);
		mIntent.putExtra("DATA", maxMessageTimestamp);
		mIntent.putExtra("EXTRA", confirmTimestamp);
		ApiService.syncGetNewMessages(context, maxMessageTimestamp, confirmTimestamp);
	}

	/**
	 * Sends every local group's id with its dirty timestamp so the server can answer with changed
	 * groups; the path routes to ACNewsService, and an IllegalStateException from the async call
	 * only prints.
	 */
	public void uploadNewsGroupUpdates(){
		JSONObject jsIds = new JSONObject();
		JSONObject jsObject = new JSONObject();
		Uri cursorURI = ACContentProvider.REDPOINTS_URI;
		ContentResolver cResolver = context.getContentResolver();
		Cursor cursor = cResolver.query(cursorURI, null, null, null, null);
		while (cursor.moveToNext()){
			try {
						jsIds.put(cursor.getString(cursor.getColumnIndex("climberid")), cursor.getLong(cursor.getColumnIndex("dirty")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();

		try {
			jsObject.put("data", jsIds);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Uri imageUri = ACContentProvider.REDPOINTS_URI;
		Intent intent = createOnlineIntent(context, imageUri, "/updatenewsgroups/", null, jsObject, 19);
		try{
			ApiService.syncGetGroups(context, intent.getStringExtra("DATA"), "/updatenewsgroups/", imageUri);
		}catch (IllegalStateException e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends the delete of only the first group marked -2 per call; later rows wait for later
	 * calls. Whenever such rows exist, group updates and relations are requested too, and the
	 * method returns true.
	 */
	public boolean uploadNewsGroups() {

		ContentResolver cResolver = context.getContentResolver();
		Cursor groupCursor = cResolver.query(ACContentProvider.REDPOINTS_URI,
				null, "dirty = -2", null, null);
		if (groupCursor.moveToNext()) {
			String hashPart = groupCursor.getString(groupCursor.getColumnIndex("climberid"));
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("hash", hashPart);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Uri imageUri = ACContentProvider.REDPOINTS_URI;
			// Service code 23 with the group cursor adds that row's hierarchy columns to the body.
			Intent intent = createOnlineIntent(context, imageUri, "/deletenewsgroup/", groupCursor, jObject, 23);
			ApiService.syncDeleteGroup(context, intent.getStringExtra("DATA"), "/deletenewsgroup/", imageUri);
		}
		if (groupCursor.getCount() > 0) {
			groupCursor.close();
			uploadNewsGroupUpdates();
			requestRelations();
			return true;

		}

		groupCursor.close();
		return false;
	}

	/**
	 * Uploads only the first new group marked -1 per call, with its avatar path taken from
	 * climbername. When any such row exists it also requests group updates and relations and
	 * returns true.
	 */
	public boolean uploadNewsGroup() {

		ContentResolver cResolver = context.getContentResolver();
		Cursor newsgroupCursor = cResolver.query(ACContentProvider.REDPOINTS_URI,
				null, "dirty = -1", null, null);
		if (newsgroupCursor.moveToNext()) {
			String avatarPath = newsgroupCursor.getString(newsgroupCursor.getColumnIndex("climbername"));

			String regionHash = newsgroupCursor.getString(newsgroupCursor.getColumnIndex("regionhash"));
			String spotHash = newsgroupCursor.getString(newsgroupCursor.getColumnIndex("spothash"));
			long eventStart = newsgroupCursor.getLong(newsgroupCursor.getColumnIndex("res1real"));
			long eventEnd = newsgroupCursor.getLong(newsgroupCursor.getColumnIndex("res2real"));
			JSONObject jObject = new JSONObject();

			try {
				jObject.put("name", newsgroupCursor.getString(newsgroupCursor.getColumnIndex("climbernick")));
				jObject.put("description", newsgroupCursor.getString(newsgroupCursor.getColumnIndex("res1text")));
				jObject.put("hash", newsgroupCursor.getString(newsgroupCursor.getColumnIndex("climberid")));

				if (avatarPath != null && !avatarPath.isEmpty())
					jObject.put("avatarpath", avatarPath);

				if (regionHash != null && !regionHash.isEmpty())
					jObject.put("regionhash", regionHash);

				if (spotHash != null && !spotHash.isEmpty())
					jObject.put("spothash", spotHash);
				// Event dates of 0 or less are treated as not set and are left out of the body.
				if(eventStart > 0){
					jObject.put("startdate", eventStart);
				}
				if(eventEnd > 0){
					jObject.put("enddate", eventEnd);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Uri imageUri = ACContentProvider.REDPOINTS_URI;
			Intent intent = createOnlineIntent(context, imageUri, "/uploadnewsgroup/", newsgroupCursor, jObject, 21);
			if (avatarPath == null || avatarPath.isEmpty())
				avatarPath = "";

			intent.putExtra("IMAGEPATH", avatarPath);
			ApiService.uploadGroupAsync(context, intent.getStringExtra("DATA"), "/uploadnewsgroup/", imageUri, avatarPath);
		}
		if (newsgroupCursor.getCount() > 0) {
			newsgroupCursor.close();
			uploadNewsGroupUpdates();
			requestRelations();
			return true;

		}

		newsgroupCursor.close();
		return false;

	}

	/**
	 * Two requests with device fields only: active news under code 38 and news activities under
	 * code 37. The URIs only feed createOnlineIntent and are not passed on.
	 */
	public void requestActiveNews(){
		Uri imageUri = ACContentProvider.CODES_URI;
		Intent intent = createOnlineIntent(context, imageUri, "/getactivenews/", null, null, 38);
		ApiService.syncGetCodes(context, intent.getStringExtra("DATA"), "/getactivenews/");

		imageUri = ACContentProvider.CRAGREPORTS_URI;
		intent = createOnlineIntent(context, imageUri, "/getnewsactivities/", null, null, 37);
		ApiService.syncGetPurchases(context, intent.getStringExtra("DATA"), "/getnewsactivities/");
	}

	/**
	 * Uploads the current session's climber row when it is still marked dirty 0, sending the
	 * nickname, the climberpasshash value under the key shown and any avatar path. Service code 14
	 * keeps buildPayload from adding row columns.
	 */
	public void uploadAccount() {

		ContentResolver cResolver = context.getContentResolver();
		Cursor climberCursor = cResolver.query(ACContentProvider.CLIMBERS_URI,
				null, "climberid" + " = '" + RouteUtils.sessionToken + "' AND dirty = 0", null, null);
		if (climberCursor.moveToFirst()) {
			String avatarPath = climberCursor.getString(climberCursor.getColumnIndex("climberavatarpath"));
			JSONObject jObject = new JSONObject();

			try {
				jObject.put("nickname", climberCursor.getString(climberCursor
						.getColumnIndex("climbernick")));
				jObject.put("01001110", climberCursor.getString(climberCursor
						.getColumnIndex("climberpasshash")));


				if (avatarPath != null && !avatarPath.isEmpty())
					jObject.put("avatarpath", avatarPath);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			Uri requestURI = ACContentProvider.CLIMBERS_URI;
			Intent intent = createOnlineIntent(context, requestURI, "/uploadaccount/", climberCursor, jObject, 14);
			if (avatarPath == null || avatarPath.isEmpty())
				avatarPath = "";

			intent.putExtra("IMAGEPATH", avatarPath);
			ApiService.uploadAccountAsync(context, intent.getStringExtra("DATA"), "/uploadaccount/", requestURI, avatarPath);
		}
		climberCursor.close();

	}

	/**
	 * Uploads every unsent message. First each changed chat header (dirty 1) goes once through
	 * uploadChat, since the map keyed by chat link removes repeats. Then each message's pictures
	 * and videos are queued before its text. Finally messages are requested for every chat a user
	 * has just entered.
	 */
	public void uploadChats(){

		Context _context = context;
		ContentResolver cResolver = _context.getContentResolver();
		Cursor messageCursor = cResolver.query(ACContentProvider.MESSAGES_URI, null, "dirty = 0", null, null);

		ArrayList<ChatMessage> freshChats = new ArrayList<>();
		HashMap<String, NewsItem> freshGroupsData = new HashMap<>();
		HashMap<String, Boolean> freshUsers = new HashMap<>();

		while (messageCursor.moveToNext()) {
			freshChats.add(new ChatMessage(_context, messageCursor));
			NewsItem messageHeader = freshChats.get(freshChats.size()-1).loadPicture(_context);
			if (messageHeader.dirty == 1) {
				freshGroupsData.put(messageHeader.link, messageHeader);
			}
			if (freshChats.get(freshChats.size() - 1).specialStatus == RouteUtils.ChatEvent.ENTERED_CHAT.ordinal()){
				freshUsers.put(messageHeader.link, true);
			}
		}
		messageCursor.close();

		for (NewsItem JChatHeader: freshGroupsData.values()){
			uploadChat(_context, JChatHeader);
		}

		for (ChatMessage chatMessage: freshChats){

			int picturesFound = 0;
			int videosFound = 0;
			Cursor pictureCursor = cResolver
					.query(ACContentProvider.PICTURES_URI, null,
							"dirty = 0 AND res2text = '" + chatMessage.hash + "' AND pictype = " + EntityType.MESSAGE.ordinal(), null, null);
			if (pictureCursor != null) {
				picturesFound = pictureCursor.getCount();
				while (pictureCursor.moveToNext()) {

					JSONObject jObject = new JSONObject();
					Uri imageUri = ACContentProvider.PICTURES_URI;
					Intent intent = createMessageIntent(_context, imageUri, "/putreportpicture/", pictureCursor,
							jObject, 17);
					intent.putExtra("IMAGEPATH", pictureCursor.getString(pictureCursor.getColumnIndexOrThrow("globaluri")));
					startRequest(intent);

				}
			}
			pictureCursor.close();

			Cursor videoCursor = cResolver
					.query(ACContentProvider.VIDEOS_URI, null, "dirty = 0 AND res2text = '" + chatMessage.hash + "' AND isactive = " + EntityType.MESSAGE.ordinal(), null, null);
			if (videoCursor != null) {
				videosFound = videoCursor.getCount();
				while (videoCursor.moveToNext()) {

					JSONObject jObject = new JSONObject();
					Uri imageUri = ACContentProvider.VIDEOS_URI;
					Intent intent = createMessageIntent(_context, imageUri, "/putreportvideo/", videoCursor,
							jObject, 25);
					intent.putExtra("THUMBPATH", videoCursor.getString(videoCursor.getColumnIndex("thumbnail")));
					intent.putExtra("VIDEOPATH", videoCursor.getString(videoCursor.getColumnIndex("localuri")));
					intent.putExtra("DESTPATH", videoCursor.getString(videoCursor.getColumnIndex("res3text")));
					intent.putExtra("HASH", videoCursor.getString(videoCursor.getColumnIndex("res4text")));
					intent.putExtra("SIZEX", videoCursor.getInt(videoCursor.getColumnIndex("sizex")));
					intent.putExtra("SIZEY", videoCursor.getInt(videoCursor.getColumnIndex("sizey")));
					startRequest(intent);

				}
			}
			videoCursor.close();

			JSONObject jObject= new JSONObject();
			try {
				jObject.put("chat_hash", chatMessage.picHash);
				// The local date is moved onto the server clock using the offset from
				// syncServerTime: date 1,000,000 with offset 10,000 sends 990,000 and timedelta
				// 10,000.
				jObject.put("creationdate", chatMessage.date - RouteUtils.lastSyncTime);
				jObject.put("timedelta", RouteUtils.lastSyncTime);
				jObject.put("text", chatMessage.message);
				jObject.put("hash", chatMessage.hash);
				jObject.put("special_status", chatMessage.specialStatus);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Uri imageUri = ACContentProvider.MESSAGES_URI;
			Intent intent = createMessageIntent(_context, imageUri, "/uploadmessage/", null, jObject, 33);
			// A message with media goes through startRequest like its attachments; a text-only
			// message goes through putMessageAsync.
			if (picturesFound > 0 || videosFound > 0) {
				startRequest(intent);
			}else{
				ApiService.putMessageAsync(_context, intent.getStringExtra("DATA"), "/uploadmessage/", imageUri);
			}
		}

		for (String chatHash: freshUsers.keySet()){
			requestChatMessages(_context, chatHash, null);
		}

	}

	/**
	 * Sends pending local changes through syncRouteVotes first, then asks for the social entries
	 * of one route; service code 10 with no cursor keeps the body to these hashes plus the device
	 * fields.
	 */
	public void uploadReportEntry(String regionHash, String spotHash, String sectorHash, String routeHash, Uri imageUri, String urlPart){


		syncRouteVotes();


		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("hash", routeHash);
			jsObject.put("regionhash", regionHash);
			jsObject.put("spothash", spotHash);
			jsObject.put("sectorhash", sectorHash);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ApiService.syncGetSocial(context, buildPayload(jsObject, null, context, 10).toString(), urlPart, imageUri);

	}

	/**
	 * Returns null when the request fails or the code is not 1; code 1 without a "count" key
	 * returns 0.
	 */
	public Integer fetchRoutesCount() {

		Integer routesCount = null;

		JSONObject jsObject = new JSONObject();

		String requestData = buildPayload(jsObject, null, context, 0).toString();

		String urlText = baseUrl + "/getroutescount/";

		String connectionResult = ApiService.postJsonWithRetry(urlText, requestData);
		if (connectionResult.isEmpty())
			return routesCount;

		int resultCode = 0;
		JSONObject codeObject = null;
		try {
			codeObject = new JSONObject(connectionResult);
		} catch (JSONException e) {
			e.printStackTrace();
			return routesCount;
		}
		resultCode = ApiService.getCodeOrZero(codeObject);

		if (resultCode == 1) {

			routesCount = 0;
			try {
				routesCount = codeObject.getInt("count");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return routesCount;
	}

	/**
	 * The "/getrelations/" path makes createOnlineIntent target ACNewsService; the body is only
	 * the device fields, and an IllegalStateException from the async call only prints.
	 */
	public void requestRelations(){
		JSONObject jsObject = new JSONObject();

		Uri imageUri = ACContentProvider.RELATIONS_URI;
		Intent intent = createOnlineIntent(context, imageUri, "/getrelations/", null, jsObject, 20);
		try {
			ApiService.syncGetRelations(context, intent.getStringExtra("DATA"), "/getrelations/", imageUri);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for report deletions after the stored "reportdeleteupdate_" timestamp, 0 before the
	 * first one.
	 */
	public void requestReportDeletes(){
		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

		long deleteReportsTime = sharedPref.getLong("reportdeleteupdate_", 0);
		JSONObject jsObject = new JSONObject();
		try {
			jsObject.put("update", deleteReportsTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Uri requestURI = ACContentProvider.REPORTS_URI;
		Intent intent = createOnlineIntent(context, requestURI, "/getreportdeletes/", null, jsObject, 22);
		ApiService.syncGetReportDeletes(context, intent.getStringExtra("DATA"), "/getreportdeletes/", requestURI);
	}

	/**
	 * Runs one full background sync. It stamps the run time, has the provider create its extra
	 * tables, then handles deletes, per-entity full checks, pending uploads, groups and global
	 * ascents. Owners, recommendations and climber updates run at most once a day.
	 */
	public void runAutomaticUpdate (){

		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		Calendar calendar = Calendar.getInstance();
		editor.putLong("lastautomaticupdatetime", calendar.getTimeInMillis());
		editor.commit();

		// The provider call comes before any request so that tables filled by replies exist before
		// those replies arrive.
		context.getContentResolver().call(ACContentProvider.BASE_URI, "createaddtables", null, null);

		long lrEl = sharedPref.getLong("deleteupdate", 0);
		long lrrEl = sharedPref.getLong("regionupdate", 0);
		long lsEl = sharedPref.getLong("spotupdate", 0);
		long lsrEl = sharedPref.getLong("sectorupdate", 0);
		long liEl = sharedPref.getLong("imageupdate", 0);
		long signEl = sharedPref.getLong("signupdate", 0);
		long rtEl = sharedPref.getLong("routeupdate", 0);
		long ptEl = sharedPref.getLong("pitchupdate", 0);
		long ttEl = sharedPref.getLong("ntrackupdate", 0);

		boolean mergeActiveNews = sharedPref.getBoolean("weekpromostartdateupdate", false);
		if (mergeActiveNews){
			long activeNewsDate = sharedPref.getLong("weekpromostartdate", 0);
			Intent newIntent = createIntent(context, activeNewsDate, "/uploadactivenews/", null);
			newIntent.putExtra("URI", "/uploadactivenews/");
			startRequest(newIntent);
		}

		// A "deleteupdate" of 0 means deletes were never synced, so only the latest delete markers
		// are requested; after that, cleared sectors are uploaded and deletes since that time are
		// requested.
		if (lrEl == 0) {
			requestLastDelete();
			requestLastReportDelete();
		} else {
			uploadClearedSectors();
			requestNewDeletes(lrEl);
		}

		requestFullCheck(liEl, "/checkforfullandroid/", ACContentProvider.IMAGES_URI);
		requestFullCheck(lrrEl, "/checkforfullandroid/", ACContentProvider.REGIONS_URI);
		requestFullCheck(lsEl, "/checkforfullandroid/", ACContentProvider.SPOTS_URI);
		requestFullCheck(lsrEl, "/checkforfullandroid/", ACContentProvider.SECTORS_URI);
		requestFullCheck(signEl, "/checkforfullandroid/", ACContentProvider.LANDSIGNS_URI);
		requestFullCheck(ttEl, "/checkforfullandroid/", ACContentProvider.TRACKS_URI);

		// syncRouteVotes already requests the route check when it uploaded something, so the check
		// here runs only when it returned false, which avoids a second request.
		if (!syncRouteVotes())
			requestFullCheck(rtEl, "/checkforfullandroid/", ACContentProvider.ROUTES_URI);
			
		requestFullCheck(ptEl, "/checkforfullandroid/", ACContentProvider.PITCHES_URI);

		// Each group step runs only if the one before found nothing pending, because the first two
		// already request group updates and relations when they return true.
		if (!uploadNewsGroup()){
			if (!uploadNewsGroups()) {
				uploadNewsGroupUpdates();
				requestRelations();
			}
		}

		requestGlobalAscents(true);


		long lastLongUpdateTime = sharedPref.getLong("lastlongupdatetime", 0);
		long nowTime = calendar.getTimeInMillis();
		// The daily work runs when more than 86,400,000 ms have passed; with no stored time (0) it
		// runs on the first call.
		if (nowTime - lastLongUpdateTime > 1000 * 60 * 60 * 24){
			sendClimberUpdates();
			requestOwners();
			requestRecommendations();
			editor.putLong("lastlongupdatetime", nowTime);
			editor.apply();
		}

	}

	/**
	 * Sends every known climber id with its dirty timestamp, which saveRecords set from
	 * actual_update, plus the stored "climbersupdate", so the reply covers only climbers the
	 * server holds as newer.
	 */
	private void sendClimberUpdates() {

		JSONObject jsIds = new JSONObject();
		JSONObject jsObject = new JSONObject();
		ContentResolver cResolver = context.getContentResolver();
		Cursor cursor = cResolver.query(ACContentProvider.CLIMBERS_URI, null, null, null, null);
		while (cursor.moveToNext()){
			try {
				jsIds.put(cursor.getString(cursor.getColumnIndex("climberid")), cursor.getLong(cursor.getColumnIndex("dirty")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		Long climbersUpdate = sharedPref.getLong(("climbersupdate"), 0);

		try {
			jsObject.put("ids", jsIds);
			jsObject.put("update", climbersUpdate);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		requestClimbers(jsObject);
	}

	/**
	 * Replays pending local changes like uploadRouteVotes, in the same order and with the same
	 * dirty markers. Ratings, votes, ascents, report deletions and reports without media go
	 * through ApiService.putSyncAsync. Media, reports with media and rating and ascent deletions
	 * still go through startRequest. It returns true and requests a route check when any row was
	 * found.
	 */
	public boolean syncRouteVotes(){

		Log.i("#### ClimbersGuide ", "RouteForVoteSync: ");


		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

		long lrEl = sharedPref.getLong("routeupdate", 0);
		sharedPref.getLong("pitchupdate", 0);

		ContentResolver cResolver = context.getContentResolver();

		uploadAccount();
		int uploadsCount = 0;

		Cursor rateCursor = cResolver.query(ACContentProvider.RATINGS_URI, null, "dirty = 0", null,
				null);
		while (rateCursor.moveToNext()) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("vote", rateCursor.getFloat(rateCursor
						.getColumnIndexOrThrow("rate")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// putSyncAsync takes the JSONObject itself, built from the cursor's current row, where
			// the service intents carry it as text.
			ApiService.putSyncAsync(context, buildPayload(jObject, rateCursor, context, 8), "/putrouteratevote/", ACContentProvider.RATINGS_URI);
		}
		uploadsCount += rateCursor.getCount();
		rateCursor.close();

		Cursor gradeCursor = cResolver
				.query(ACContentProvider.VOTING_URI, null, "dirty = 0", null, null);
		while (gradeCursor.moveToNext()) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("gradevote", gradeCursor.getInt(gradeCursor.getColumnIndexOrThrow("votegrade1")));
				jObject.put("secgradevote", gradeCursor.getInt(gradeCursor.getColumnIndexOrThrow("votegrade2")));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ApiService.putSyncAsync(context, buildPayload(jObject, gradeCursor, context, 8), "/putroutegradevote/", ACContentProvider.VOTING_URI);
		}
		uploadsCount += gradeCursor.getCount();
		gradeCursor.close();

		Cursor ascentCursor = cResolver
				.query(ACContentProvider.ONSIGHTS_URI, null, "dirty = 0", null, null);
		while (ascentCursor.moveToNext()) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("ascent", ascentCursor.getInt(ascentCursor.getColumnIndexOrThrow("res1int")));
				jObject.put("date", ascentCursor.getLong(ascentCursor.getColumnIndexOrThrow("date")));
				jObject.put("grade", ascentCursor.getInt(ascentCursor.getColumnIndexOrThrow("res3int")));
				jObject.put("secgrade", ascentCursor.getInt(ascentCursor.getColumnIndexOrThrow("res4int")));
				jObject.put("type", ascentCursor.getInt(ascentCursor.getColumnIndexOrThrow("res2int")));

			} catch (JSONException e) {
				e.printStackTrace();
			}

			ApiService.putSyncAsync(context, buildPayload(jObject, ascentCursor, context, 8), "/putascent/", ACContentProvider.ONSIGHTS_URI);
		}
		uploadsCount+= ascentCursor.getCount();
		ascentCursor.close();


		Cursor deletedReportCursor = cResolver.query(ACContentProvider.REPORTS_URI,
				null, "dirty = -1", null, null);
		while (deletedReportCursor.moveToNext()) {
			String reportHash = deletedReportCursor
					.getString(deletedReportCursor.getColumnIndexOrThrow("res1text"));


			JSONObject jObject = new JSONObject();
			try {
				jObject.put("hash", reportHash);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ApiService.putSyncAsync(context, buildPayload(jObject, deletedReportCursor, context, 8), "/deleteroutereport/", ACContentProvider.REPORTS_URI);
		}
		uploadsCount += deletedReportCursor.getCount();
		deletedReportCursor.close();

		Cursor reportCursor = cResolver
				.query(ACContentProvider.REPORTS_URI, null, "dirty = 0", null, null);
		while (reportCursor.moveToNext()) {
			String reportHash = reportCursor.getString(reportCursor.getColumnIndexOrThrow("res1text"));

			int picturesFound = 0;
			Cursor pictureCursor = cResolver
					.query(ACContentProvider.PICTURES_URI, null,
							"dirty = 0 AND res2text = '" + reportHash + "'", null, null);
			if (pictureCursor != null) {
				picturesFound = pictureCursor.getCount();
				while (pictureCursor.moveToNext()) {
					JSONObject jObject = new JSONObject();
					Uri imageUri = ACContentProvider.PICTURES_URI;
					Intent intent = createOnlineIntent(context, imageUri, "/putreportpicture/", pictureCursor,
							jObject, 17);
					intent.putExtra("IMAGEPATH", pictureCursor.getString(pictureCursor.getColumnIndexOrThrow("globaluri")));
					startRequest(intent);

				}
			}
			pictureCursor.close();

			int videosFound = 0;
			Cursor videoCursor = cResolver
					.query(ACContentProvider.VIDEOS_URI, null, "dirty = 0 AND res2text = '" + reportHash + "'", null, null);
			if (videoCursor != null) {
				videosFound = videoCursor.getCount();
				while (videoCursor.moveToNext()) {
					JSONObject jObject = new JSONObject();
					videoCursor.getString(videoCursor.getColumnIndexOrThrow("thumbnail"));
					videoCursor.getString(videoCursor.getColumnIndexOrThrow("localuri"));
					videoCursor.getString(videoCursor.getColumnIndexOrThrow("res3text"));
					videoCursor.getString(videoCursor.getColumnIndexOrThrow("res4text"));
					Uri imageUri = ACContentProvider.VIDEOS_URI;
					Intent intent = createOnlineIntent(context, imageUri, "/putreportvideo/", videoCursor, jObject, 25);

					intent.putExtra("THUMBPATH", videoCursor.getString(videoCursor.getColumnIndexOrThrow("thumbnail")));
					intent.putExtra("VIDEOPATH", videoCursor.getString(videoCursor.getColumnIndexOrThrow("localuri")));
					intent.putExtra("DESTPATH", videoCursor.getString(videoCursor.getColumnIndexOrThrow("res3text")));
					intent.putExtra("HASH", videoCursor.getString(videoCursor.getColumnIndexOrThrow("res4text")));
					intent.putExtra("SIZEX", videoCursor.getInt(videoCursor.getColumnIndexOrThrow("sizex")));
					intent.putExtra("SIZEY", videoCursor.getInt(videoCursor.getColumnIndexOrThrow("sizey")));
					startRequest(intent);

				}
			}
			videoCursor.close();

			JSONObject jObject = new JSONObject();
			try {
				jObject.put("reporttext", reportCursor.getString(reportCursor
						.getColumnIndexOrThrow("reporttext")));
				jObject.put("entity", reportCursor.getInt(reportCursor
						.getColumnIndexOrThrow("res1int")));
				jObject.put("creationhash",  reportHash);
				jObject.put("type", reportCursor.getInt(reportCursor.getColumnIndexOrThrow("res4int")));
				jObject.put("edited", reportCursor.getInt(reportCursor.getColumnIndexOrThrow("res8int")));
				if (reportCursor.getInt(reportCursor.getColumnIndexOrThrow("res3int")) == 1){
					String toHashesText = reportCursor.getString(reportCursor.getColumnIndexOrThrow("res3text"));
					String[] toHashes = toHashesText.split(" ");
					JSONArray toArray = new JSONArray(Arrays.asList(toHashes));
					jObject.put("tohash", toArray);
				}
				int isEntity = reportCursor.getInt(reportCursor.getColumnIndexOrThrow("res4int"));
				if (isEntity > 0){

					EntityType currentEntity = EntityType.values()[isEntity-1];
					switch (currentEntity) {
						case ASCENT:
							jObject.put("actionregionhash", reportCursor.getString(reportCursor.getColumnIndexOrThrow("res4text")));
							jObject.put("actionspothash", reportCursor.getString(reportCursor.getColumnIndexOrThrow("res5text")));
							jObject.put("actionsectorhash", reportCursor.getString(reportCursor.getColumnIndexOrThrow("res6text")));
							jObject.put("actionroutehash", reportCursor.getString(reportCursor.getColumnIndexOrThrow("res7text")));
							jObject.put("actionitemhash", reportCursor.getString(reportCursor.getColumnIndexOrThrow("res8text")));
							jObject.put("ascentdate", reportCursor.getLong(reportCursor.getColumnIndexOrThrow("date")));
							break;
						default:
							break;
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A report with pictures or videos is sent as a started service like its attachments;
			// a report without them uses putSyncAsync.
			if (videosFound == 0 && picturesFound == 0) {
				ApiService.putSyncAsync(context, buildPayload(jObject, reportCursor, context, 8), "/putroutereport/", ACContentProvider.REPORTS_URI);
			}else{
				Uri imageUri = ACContentProvider.REPORTS_URI;
				Intent intent = createOnlineIntent(context, imageUri, "/putroutereport/", reportCursor, jObject, 8);
				startRequest(intent);
			}

		}
		uploadsCount += reportCursor.getCount();
		reportCursor.close();

		Cursor deletedRateCursor = cResolver.
				query(ACContentProvider.RATINGS_URI, null, "dirty = 2", null, null);
		while (deletedRateCursor.moveToNext()) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("vote", deletedRateCursor.getFloat(deletedRateCursor
						.getColumnIndex("rate")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			startRequest(createOnlineIntent(context, ACContentProvider.RATINGS_URI, "/deleterouteratevote/", deletedRateCursor, jObject, 9));
		}
		uploadsCount += deletedRateCursor.getCount();
		deletedRateCursor.close();

		Cursor deletedAscentCursor = cResolver.
				query(ACContentProvider.ONSIGHTS_URI, null, "dirty = 2", null, null);
		while (deletedAscentCursor.moveToNext()) {
			JSONObject jObject = new JSONObject();
			startRequest(createOnlineIntent(context, ACContentProvider.ONSIGHTS_URI, "/deleterouteascent/", deletedAscentCursor, jObject, 9));
		}
		uploadsCount += deletedAscentCursor.getCount();
		deletedAscentCursor.close();

		if (uploadsCount <= 0){
			return false;
		}else {
			// Same closing step as uploadRouteVotes: the route check starts from the "routeupdate"
			// value read before the uploads were queued.
			requestFullCheck(lrEl, "/checkforfullandroid/", ACContentProvider.ROUTES_URI);
			return true;
		}
	}

}
