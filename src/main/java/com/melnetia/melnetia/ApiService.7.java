package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import b1.a_2;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the request-and-store steps selected by a service Intent. running and batchComplete drive
 * the download-finished test in updateDownloadProgress. cache is sent with each successful image
 * broadcast.
 */
public class ApiService {
	Context context;
	boolean running = false;
	boolean batchComplete = false;
	HashMap cache = new HashMap();
	
	void handleTempIdAcquired(String url, String payload, String uri) {
		
		String responseJson = postJsonWithRetry(url, payload);
		
		if (responseJson.isEmpty()) return;
		
		JSONObject responseJson2 = null;
		
		try {
			responseJson2 = new JSONObject(responseJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		int code = -1;
		String data = "";
		
		try
	     {	         
	         code = Integer.parseInt(ApiService.getStringOrEmpty(responseJson2,"code"));
	         data = responseJson2.getString("name");
	         
	         if (responseJson2.has("weekpromostart") && !responseJson2.isNull("weekpromostart"))
	         {
	        	 long weekpromostartdate = Long.parseLong(responseJson2.getString("weekpromostart"));
	        	 // Only a positive start date is stored; zero or negative leaves the previous
	        	 // value. commit writes synchronously before the broadcast.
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
		// The broadcast is sent even when parsing failed; receivers get an empty name unless code
		// is positive.
		broadcastIntent.putExtra("com.postas.android.melnetia.DATA", (code > 0 ? data : ""));

		context.sendBroadcast(broadcastIntent);
	}
	
	void markRowsDirty(String url, String payload, String uri)
	{
		String responseJson = postJsonWithRetry(url, payload);

		if (responseJson.isEmpty()) return;
		JSONObject responseJson2 = null;
		
		try {
			responseJson2 = new JSONObject(responseJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		    
		JSONArray ids = new JSONArray();
		int code = -1;
		
		try
	     {	         
	         code = Integer.parseInt(ApiService.getStringOrEmpty(responseJson2,"code"));
	         ids = responseJson2.getJSONArray("id");
	     }
	     catch (JSONException e)
	     {
	         e.printStackTrace();
	     }

		// ids starts as an empty array, so a response without "id" marks nothing. Each id is
		// updated with its own call.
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
	
	public void fetchChatLastMessages(String chatHash, Long timestamp) {
		String url = ApiConfig.baseUrl + "/getchatlastmessages/";

	    JSONObject finalJson = new JSONObject();

	    try {
		    finalJson.put("chathash", chatHash);
		    
		    // A null timestamp omits the field rather than sending null.
		    if (timestamp != null)
		    	finalJson.put("timestamp", timestamp);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	    
	    finalJson = RequestBuilder.buildPayload(finalJson, null, context, 0);

	    String responseJson = postJsonWithRetry(url, finalJson.toString());

		if (responseJson.isEmpty()) return;
		JSONObject responseJson2 = null;
		
		try {
			responseJson2 = new JSONObject(responseJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		    
		int code = Integer.parseInt(ApiService.getStringOrEmpty(responseJson2,"code"));

		if (code == 1) {
			JSONArray messages = new JSONArray();
			
			try {
				messages = responseJson2.getJSONArray("messages");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Keyed by climberId so each author without a nick is loaded once, however many of
			// their messages arrive. Loading runs only after every message is saved.
			HashMap map = new HashMap();
			
			for (int i = 0; i < messages.length(); i++)
		    {
				// An entry that is not an object falls through as an empty JSONObject and is still
				// saved.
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
				ChatMessageUpload upload = new ChatMessageUpload(context, msg.author);
				
				if (upload.nick == null || upload.nick.isEmpty())
				{
					map.put(upload.climberId, upload);
				}
				
				msg.save(context, false);
		    }
			
			for (ChatMessageUpload upload : (Collection<ChatMessageUpload>) map.values())
			{
				upload.loadFromDatabase(context);
			}
			
			Intent broadcastIntent = new Intent("com.postas.android.melnetia.GET_MESSAGES");
			context.sendBroadcast(broadcastIntent);
		}
	}
	
	void deleteClimberRows(String url, String payload, String uri)
	{
		String responseJson = postJsonWithRetry(url, payload);

		if (responseJson.isEmpty()) return;
		JSONObject responseJson2 = null;
		
		try {
			responseJson2 = new JSONObject(responseJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		    
		int code = -1;
		String climberId = "";

		try
	     {	         
	         code = Integer.parseInt(ApiService.getStringOrEmpty(responseJson2,"code"));
	         climberId = responseJson2.getString("hash");
	     }
	     catch (JSONException e)
	     {
	         e.printStackTrace();
	     }

		// Removes every redpoint row of that climber. If "hash" is missing, the selection matches
		// climberid = "".
		if (code == 1) {
			ContentResolver resolver = context.getContentResolver();
			
			Uri contentUri = ACContentProvider.REDPOINTS_URI;
			resolver.delete(contentUri, "climberid = ?", new String[] { climberId });
		}
	}

	public void dispatchServiceIntent(Intent intent) {
		
		Log.v("ALLCWWW", "SERVICE: " + intent.getStringExtra("URL"));
		
		// SERVICE defaults to 0 when absent. Cases 3 onward read their arguments from string
		// extras keyed "URL", "DATA" and "URI".
		switch (intent.getIntExtra("SERVICE", 0)) {
		case 0:
			placeholder();
			break;
		case 3:
			// The URI extra must be present for case 3, since equals is called on it directly. The
			// three delete URIs are matched first. Any other URI, except the news upload, falls
			// through to downloadIdList.
			if (intent.getStringExtra("URI").equals("/checkfornewdeletes/") || intent.getStringExtra("URI").equals("/getlastdelete/") || intent.getStringExtra("URI").equals("/getlastreportdelete/")) {
				if (intent.getStringExtra("URI").equals("/checkfornewdeletes/"))
					syncObjects(intent.getStringExtra("URL"), intent.getStringExtra("DATA"));
				
				if (intent.getStringExtra("URI").equals("/getlastdelete/"))
					handleDeleteResponse(intent.getStringExtra("URL"), intent.getStringExtra("DATA"));
				
				if (intent.getStringExtra("URI").equals("/getlastreportdelete/"))
					handleReportDeleteResponse(intent.getStringExtra("URL"), intent.getStringExtra("DATA"));
			} else if (intent.getStringExtra("URI").equals("/uploadactivenews/")) {
				fetchChats2(intent.getStringExtra("URL"), intent.getStringExtra("DATA"));
			} else {
				downloadIdList(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			}
			break;
		case 4:
			processDownload(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"), intent.getBooleanExtra("DOWNLOAD_IMAGE", false), intent.getBooleanExtra("REALLY_DOWNLOAD_IMAGE", false), 0, true, null);
			break;
		case 5:

			broadcastRegisterResult(intent.getStringExtra("URL"), intent.getStringExtra("DATA"), intent.getStringExtra("URI"));
			break;
		case 6:
			try {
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
			// Missing long extras default to 0.
			fetchMessages(intent.getLongExtra("DATA", 0), intent.getLongExtra("EXTRA", 0));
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
	 * Paths are read and files deleted before the rows go, because the rows hold the only record
	 * of the paths. Null or empty paths are skipped.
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
	    
	    // Closed before the delete so the cursor is released before its rows are removed.
	    cursor.close();
	    
	    resolver.delete(ACContentProvider.PICTURES_URI, "res2text = ?", new String[] { hash });
	}

	void applyReportDeletes(String url, String payload, String uri)
	{
		String responseJson = postJsonWithRetry(url, payload);

		if (responseJson.isEmpty()) return;
		JSONObject responseJson2 = null;
		
		try {
			responseJson2 = new JSONObject(responseJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		    
		JSONObject hashes = new JSONObject();
		int code = -1;
		
		try
	     {	         
	         // getInt accepts the code as a number or a numeric string; other handlers parse it
	         // from a string.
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
    	    
    	    // Every key is a hash whose report rows, picture files and picture rows are removed.
    	    // The timestamp goes to one shared preference key, so the value kept is that of the
    	    // last key iterated, not necessarily the largest. Committing per key keeps the
    	    // progress of keys already handled.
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
	
	void deleteRowById(String url, String payload, String uri)
	{
		String responseJson = postJsonWithRetry(url, payload);

		if (responseJson.isEmpty()) return;
		JSONObject responseJson2 = null;
		
		try {
			responseJson2 = new JSONObject(responseJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		    
		Long id = 0L;
		int code = -1;
		
		try
	     {	         
	         code = Integer.parseInt(ApiService.getStringOrEmpty(responseJson2,"code"));
	         id = Long.parseLong(responseJson2.getString("id"));
	     }
	     catch (JSONException e)
	     {
	         e.printStackTrace();
	     }

		if (code == 1) {
			ContentResolver resolver = context.getContentResolver();

			Uri contentUri = Uri.parse(uri);
			
			// The id is a parsed long, so concatenating it into the selection yields only digits.
			// If "id" is absent, the selection targets _id = 0.
			resolver.delete(contentUri, "_id = " + Long.toString(id), null);
		}
	}

	/**
	 * Counts one finished item and persists three counters: overall ("downloaded"), per hash
	 * ("downloaded"+hash) and per hash2 within hash ("downloaded"+hash2+hash, plain
	 * concatenation). Synchronized so that concurrent callers on this instance do not read the
	 * same count and lose an increment.
	 */
	synchronized void updateDownloadProgress(SharedPreferences preferences, SharedPreferences.Editor editor, String column, String hash, String hash2)
	{
		int downloaded = preferences.getInt("downloaded", 0) + 1;
		int todownload = preferences.getInt("tobedownloaded", 0);
		
		int downloadedUri = preferences.getInt("downloaded" + hash, 0) + 1;
		int todownloadUri = preferences.getInt("todownload" + hash, 0);
		
    	int downloadedHash = preferences.getInt("downloaded" + hash2 + hash, 0) + 1;
    	int todownloadHash = preferences.getInt("todownload" + hash2 + hash, 0);

		// Once set, batchComplete stays true for this instance here, so while running is true
		// every later call also takes the finished path.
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
		
		if (downloadedUri >= todownloadUri)
	    {
	    	finishDownload();
	    }
	}
	
	/**
	 * mImageValuesArray and mUrlValuesArray are parallel lists; index i of one must match index i
	 * of the other. A malformed URL throws before any value is built for that index.
	 */
	ContentValues[] downloadImageValues(ArrayList mImageValuesArray, ArrayList mUrlValuesArray, int time, boolean rebuildHash, SharedPreferences preferences, SharedPreferences.Editor editor) throws MalformedURLException {
		
	    ContentValues[] mContentValuesArray = new ContentValues[mImageValuesArray.size()];
	    URL url;
	    
		for (int i = 0; i < mImageValuesArray.size(); i++)
	    {
			url = new URL((String) mUrlValuesArray.get(i));
			
			mContentValuesArray[i] = buildValuesFromJson((JSONArray) mImageValuesArray.get(i), ACContentProvider.IMAGES_URI, time, rebuildHash, preferences, editor);
			
			File file = ImageFiles.downloadAndSaveImage(com.facebook.s_2.f(), url,
					mContentValuesArray[i].getAsString("hash"),
					mContentValuesArray[i].getAsString("regionhash"),
					mContentValuesArray[i].getAsString("spothash"),
					mContentValuesArray[i].getAsString("sectorhash"));

			// On the first failed image the whole call returns null and values built for earlier
			// indices are discarded. Both actions carry CODE -1 so listeners of either one see the
			// failure.
			if (file == null) {
				Intent broadcastIntent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
				broadcastIntent.putExtra("com.postas.android.melnetia.DATA", "");
				broadcastIntent.putExtra("com.postas.android.melnetia.URI", "");
				broadcastIntent.putExtra("com.postas.android.melnetia.CODE", -1);
				a_2.b(context).d(broadcastIntent);
				
				Intent globalBroadcastIntent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD");
				globalBroadcastIntent.putExtra("com.postas.android.melnetia.DATA", "");
				globalBroadcastIntent.putExtra("com.postas.android.melnetia.URI", "");
				globalBroadcastIntent.putExtra("com.postas.android.melnetia.CODE", -1);
				a_2.b(context).d(globalBroadcastIntent);
				return null;
			}
			
			mContentValuesArray[i].put("localuri", Uri.fromFile(file).toString());
			
			Intent broadcastIntent = new Intent("com.postas.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
			broadcastIntent.putExtra("com.postas.android.melnetia.DATA", "");
			broadcastIntent.putExtra("com.postas.android.melnetia.URI", "");
			// CODE here carries the cache map, not an int as in the failure intents.
			broadcastIntent.putExtra("com.postas.android.melnetia.CODE", cache);
			a_2.b(context).d(broadcastIntent);
	    }
	    
	    return mContentValuesArray;
	}

}
