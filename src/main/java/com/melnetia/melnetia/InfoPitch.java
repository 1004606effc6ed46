/*
 * Shows a route's pitches in a swipeable pager whose pages come from PitchPagerAdapter, built from
 * route details passed in the starting intent. onCreate reads those extras, counts the matching
 * pitch images through the content provider and starts ACIntentService for each image that has no
 * local file yet. If nothing is pending the pager is set up at once; otherwise a loading dialog
 * stays up while DownloadReceiver counts download broadcasts, and it builds the same pager when
 * the count reaches zero. The page change listener, onPitchSelected and onScrolledTo keep
 * PitchInfoFragment's static selection state in step with the pager.
 */
package com.melnetia.melnetia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives scroll and edge callbacks from ACHorizontalScrollView and pitch moves from
 * PitchInfoFragment through the two implemented interfaces.
 */
public class InfoPitch extends AppCompatActivity
	implements ACHorizontalScrollView.ScrollListener, PitchInfoFragment.PitchSelectListener {
	ACViewPager pitchPager;
	PitchPagerAdapter pitchAdapter;
	private String sectorHash;
	private String spot;
	private String region;
	private String routeHash;
	private String routeName;
	private String routeIntName;
	private String routeInfo;
	private String routeIntInfo;
	private String routeAuthor;
	private String detailImageHash;
	private String deviceId;
	private int routeGrade;
	private int routeSecGrade;
	private int pitchCount;
	private int imageCount;
	/**
	 * Zero-based page index, updated by the page change listener and read by onEdgeChanged.
	 */
	private int currentPitch;
	private int[] pitchGrades;
	private int[] pitchSecGrades;
	private boolean[] pitchFlags;
	/**
	 * Filled in onCreate with 0 followed by 1 to pitchCount, so three pitches give [0, 1, 2, 3].
	 */
	private ArrayList pitchIndexes = new ArrayList();
	private Context context;
	private AlertDialog loadingDialog;
	/**
	 * Number of downloads started but not yet reported by a broadcast; the pager is built only
	 * once this is zero.
	 */
	private int pendingDownloads;
	private int multiType;
	private String title;
	private boolean editMode;
	private boolean selectMode;
	private long routeCreationDate;
	/**
	 * Each instance of this activity keeps its own receiver.
	 */
	private InfoPitch.DownloadReceiver downloadReceiver;
	/**
	 * Static, so it is shared by every instance of this activity; each onCreate overwrites it from
	 * the page extra.
	 */
	private static int startPage;
	/**
	 * Defaults to 10 and is replaced in onCreate by the stored selectprecission preference before
	 * being passed to the adapter.
	 */
	private static int selectPrecision = 10;

	//===================================================================================================

	@Override
	public void onPitchSelected(int from, int to) {
		// Selected indexes are one-based (page position plus one), so from is shifted down to a
		// page index before the move.
		pitchAdapter.movePitch(from - 1, to);
	}

	//===================================================================================================

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			// The fragment keeps a one-based selection while currentPitch keeps the zero-based
			// position, so page 0 selects index 1.
			PitchInfoFragment.setSelectedIndex(position + 1);
			currentPitch = position;
		}
	};

	//===================================================================================================

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The receiver exists only when onCreate had to wait for downloads, so it is null when the
		// pager was built directly.
		if (downloadReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}

	//===================================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_pitch_pager);
		context = this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// An odd-length id gets a trailing 0, so a 15-character id becomes 16 characters before
		// being handed to PitchInfoFragment as photoKey.
		if (deviceId.length() % 2 != 0)
			deviceId += "0"; // pad to an even number of characters
		PitchInfoFragment.photoKey = deviceId;

		Intent intent = getIntent();
		region = intent.getStringExtra("region");
		spot = intent.getStringExtra("spot");
		sectorHash = intent.getStringExtra("sector");
		editMode = intent.getBooleanExtra("edit", false);
		selectMode = intent.getBooleanExtra("select", false);
		startPage = intent.getIntExtra("page", 0);
		routeHash = intent.getStringExtra("routehash");
		multiType = intent.getIntExtra("multitype", 0);
		pitchCount = intent.getIntExtra("numpitches", 0);
		routeName = intent.getStringExtra("routename");
		routeIntName = intent.getStringExtra("routeintname");
		routeInfo = intent.getStringExtra("routeinfo");
		routeIntInfo = intent.getStringExtra("routeintinfo");
		routeAuthor = intent.getStringExtra("routeauthor");
		routeCreationDate = intent.getLongExtra("routecreationdate", 0);
		routeGrade = intent.getIntExtra("routegrade", 0);
		routeSecGrade = intent.getIntExtra("routesecgrade", 0);
		PitchInfoFragment.placeholderText = intent.getStringExtra("pitchgradeslist");
		PitchInfoFragment.routeStatus = intent.getIntExtra("ratingvotes", 0);
		detailImageHash = intent.getStringExtra("detimghash");
		title = "";
		String spont = intent.getStringExtra("spotname");
		if (spont == null)
			spont = "";
		// A spot name longer than 15 characters is cut to its last dot-separated part, e.g.
		// Region.Valley.Crag (18 characters) becomes Crag.
		if (spont.length() > 15) {
			String[] names = spont.split("\\.");
			if (names.length > 0)
				spont = names[names.length - 1];
		}
		String name = intent.getStringExtra("name");
		if (name == null)
			name = "";
		// Only short names get the spot prefix: name Arete (5 characters) gives Crag: Arete, and
		// an intname X then makes it Crag: Arete (X).
		if (name.length() < 6)
			title += spont + ": ";
		title += name;
		String intName = intent.getStringExtra("intname");
		if (intName != null && !intName.isEmpty())
			title += " (" + intName + ")";

		final ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		setTitle(title);
		// The grade arrays are sized by pitchCount and filled from the extras pitchgrade_0,
		// pitchsecgrade_0 and so on; missing extras read as 0.
		pitchGrades = new int[pitchCount];
		pitchSecGrades = new int[pitchCount];
		pitchFlags = new boolean[pitchCount];
		pitchIndexes.add(0);
		for (int i = 0; i <pitchCount; i++) {
			String fld1 = "pitchgrade_" + Integer.toString(i);
			String fld2 = "pitchsecgrade_" + Integer.toString(i);
			pitchGrades[i] = intent.getIntExtra(fld1, 0);
			pitchSecGrades[i] = intent.getIntExtra(fld2, 0);
			pitchIndexes.add(i + 1);
		}

		pendingDownloads = 0;
		// Must run before the pendingDownloads check below, because it increments that counter for
		// each image it asks to download.
		imageCount = countAndDownloadImages(sectorHash, spot, region, detailImageHash);
		SharedPreferences preferences = getApplicationContext().getSharedPreferences(
				"com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		selectPrecision = preferences.getInt("selectprecission", 10);
		if (pendingDownloads == 0) {
			pitchAdapter = new PitchPagerAdapter(getSupportFragmentManager(),
											     sectorHash, spot, region, imageCount,
											     pitchCount, routeHash, detailImageHash,
											     multiType, editMode, selectMode, routeName,
				                                 routeIntName, routeInfo,
				                                 routeIntInfo, routeAuthor,
				                                 routeCreationDate, selectPrecision);
			pitchAdapter.routeGrade = routeGrade;
			pitchAdapter.routeSecGrade = routeSecGrade;
			for (int i = 0; i < pitchCount; i++)
				pitchAdapter.setPitchGrades(i, pitchGrades[i], pitchSecGrades[i]);
			pitchPager = findViewById(R.id.pitchpager);
			pitchPager.setAdapter(pitchAdapter);
			pitchPager.setOnPageChangeListener(pageChangeListener);
			pitchPager.setSwypable(true);
            // Selection is one-based, so page startPage maps to index startPage + 1.
            pitchPager.setCurrentItem(startPage, true);
			PitchInfoFragment.setSelectedIndex(startPage + 1);
			PitchInfoFragment.resetSelection();
		} else {
			// The receiver is registered only when something is pending; the dialog covers the
			// screen until the receiver builds the pager.
			IntentFilter downloadFilter = new IntentFilter("com.postas.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new InfoPitch.DownloadReceiver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, downloadFilter);
				} else {
					LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, downloadFilter);
				}
			loadingDialog = new ProgressDialog(this, R.style.transparentDialog);
			// Cancelling the loading dialog leaves the activity through onBackPressed rather than
			// showing a pager that was never built.
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onBackPressed();
				}
			});
			loadingDialog.show();
		}
	}

	//===================================================================================================

	private class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast with this action counts as one finished download, whatever its
			// content.
			pendingDownloads -= 1;
			if (pendingDownloads == 0) {
				// Unregistering here stops later broadcasts from driving the counter below zero or
				// rebuilding the adapter.
				LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
				loadingDialog.dismiss();
				pitchAdapter = new PitchPagerAdapter(getSupportFragmentManager(),
												     sectorHash, spot, region, imageCount,
												     pitchCount, routeHash, detailImageHash,
												     multiType, editMode, selectMode, routeName,
					                                 routeIntName, routeInfo,
					                                 routeIntInfo, routeAuthor,
					                                 routeCreationDate, selectPrecision);		
				pitchAdapter.routeGrade = routeGrade;
				pitchAdapter.routeSecGrade = routeSecGrade;
				for (int i = 0; i < pitchCount; i++)
					pitchAdapter.setPitchGrades(i, pitchGrades[i], pitchSecGrades[i]);
				pitchPager = findViewById(R.id.pitchpager);
				pitchPager.setAdapter(pitchAdapter);
				pitchPager.setOnPageChangeListener(pageChangeListener);
	            pitchPager.setCurrentItem(startPage, true);
				PitchInfoFragment.setSelectedIndex(startPage + 1);
				PitchInfoFragment.resetSelection();
			}
		}
	}

	//===================================================================================================

	private int countAndDownloadImages(String sectorHash, String spotHash, String regionHash, String detailImageHashId) {
		String whereClause = buildWhereClause(sectorHash, spotHash, regionHash, detailImageHashId);
		// Rows come from ACContentProvider, filtered by the clause from buildWhereClause.
		Cursor cursor = getContentResolver().query(ACContentProvider.IMAGES_URI, null, whereClause, null, null);

		int counter = 0;
		SharedPreferences preferences;
		JSONObject jsonParams;
		while (cursor.moveToNext()) {
			// Every matching row counts toward the returned image count whether or not its file is
			// already local; only rows with a null or empty localuri start a download.
			counter += 1;
			String localUri = cursor.getString(cursor.getColumnIndex("localuri"));
			if (localUri == null || localUri.isEmpty()) {
				preferences = getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
				jsonParams = buildImageRequest(
						cursor.getString(cursor.getColumnIndex("hash")),
						RouteUtils.screenWidths[preferences.getInt("imagequality", 1)]);
				startImageDownload(this, jsonParams, "/downloadnewestimages/", ACContentProvider.IMAGES_URI, true);
				pendingDownloads += 1;
			}
		}
		cursor.close();

		return counter;
	}

	//===================================================================================================

	private JSONObject buildImageRequest(String imageHash, int screenWidth) {
		// The request lists one hash in its data array, together with the width, the device id and
		// the stored account name, which is empty when no account is saved.
		JSONObject jsonParams = new JSONObject();
		String deviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		String account = preferences.getString("account", "");
		JSONArray data = new JSONArray();
		data.put(imageHash);
		try {
			jsonParams.put("data", data);
			jsonParams.put("resolution", screenWidth);
			jsonParams.put("deviceid", deviceID);
			jsonParams.put("login", account);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonParams;
	}

	//===================================================================================================

	static String buildWhereClause(String sectorHash, String spotHash, String regionHash, String detailImgHash) {
		// Example: sector ab, spot cd, region ef and no detail hash give sectorhash = 'ab' AND
		// spothash = 'cd' AND ispitch = 1 AND regionhash = 'ef'; a detail hash appends AND hash =
		// '...' and keeps only rows with that hash.
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("sectorhash = '");
		whereClause.append(escapeSql(sectorHash));
		whereClause.append("' AND spothash = '");
		whereClause.append(escapeSql(spotHash));
		whereClause.append("' AND ispitch = 1");
		whereClause.append(" AND regionhash = '");
		whereClause.append(escapeSql(regionHash));
		whereClause.append('\'');
		if (detailImgHash != null) {
			whereClause.append(" AND hash = '");
			whereClause.append(escapeSql(detailImgHash));
			whereClause.append('\'');
		}
		return whereClause.toString();
	}

	// doubles single quotes so a value cannot break out of its SQL string literal
	private static String escapeSql(String value) {
		// A value such as o'k becomes o''k.
		return String.valueOf(value).replace("'", "''");
	}

	//===================================================================================================

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		// Returns true for every item, so items other than home are also reported as handled.
		return true;
	}

	//===================================================================================================

	private void startImageDownload(Context context, JSONObject jsonParams,
	                                String dataClass, Uri callerContentUri, boolean getLocalUris) {
		Intent intent = new Intent(context, ACIntentService.class);
		// The endpoint is the base URL with the dataClass path appended, e.g.
		// /downloadnewestimages/ from countAndDownloadImages.
		intent.putExtra("URL", RouteUtils.baseUrl + dataClass);
		intent.putExtra("SERVICE", 4);
		intent.putExtra("URI", callerContentUri.toString());
		intent.putExtra("DATA", jsonParams.toString());
		intent.putExtra("DOWNLOAD_IMAGE", getLocalUris);
		intent.putExtra("REALLY_DOWNLOAD_IMAGE", true);
		// Returns as soon as the service is started; onCreate learns of completion only through
		// the broadcast that DownloadReceiver listens for.
		context.startService(intent);
	}

	//===================================================================================================

	@Override
	public void onScrolledTo(int xPosition) {
		// The horizontal scroll offset is only stored as PitchInfoFragment's pending pitch; the
		// pager itself is not moved here.
		PitchInfoFragment.setPendingPitch(xPosition);
	}

	//===================================================================================================

	@Override
	public void onEdgeChanged(boolean locked) {
		// This only ever turns swiping on. It does so when locked and the current page is before the
		// last image, or when unlocked and the current page is past the first.
		if((locked && currentPitch < imageCount - 1) || (!locked && currentPitch > 0))
			pitchPager.setSwypable(true);
	}

	//===================================================================================================

}
