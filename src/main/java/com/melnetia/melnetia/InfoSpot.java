/*
 * Shows one spot's details, read from ACContentProvider by the spot and region hashes passed in
 * the starting intent. onCreate first runs getSpotTypeLabel, which sets isGym, because the sector
 * list, the counts and the labels all depend on that flag. It then fills the text sections, lists
 * the sectors and loads the corner images through loadSpotImage. Images with no local file are
 * requested from the server and counted in the static pendingImageCount; a local broadcast
 * receiver counts them down and redraws the header photo when the count reaches zero. Layout and
 * scroll listeners position the header photo, the chat button and the recs button from the sizes
 * that showPhoto stores in fields.
 */
package com.melnetia.melnetia;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoSpot extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * Header photo view; showPhoto sizes it, the layout listener applies that size once, and the
	 * scroll listener shifts it upward.
	 */
	ImageView photoView;
	/**
	 * spotHash and regionHash come from the "hash" and "regionhash" intent extras and together key
	 * almost every provider query here.
	 */
	String spotHash;
	String regionHash;
	/**
	 * alarmManager and alarmIntent are rebuilt in onPause only to cancel the alarm aimed at
	 * AlarmReceiver.
	 */
	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;
	/**
	 * Filled in onCreate; savedSpotName and savedSpotIntName hold the region row's name and
	 * intname, not the spot's, and downloadSpot forwards them.
	 */
	private String savedSpotHash;
	private String savedRegionHash;
	private String savedSpotName;
	private String savedSpotIntName;
	/**
	 * Copied from the "countryid" extra (default 0) and forwarded by downloadSpot.
	 */
	private int countryId;
	private Context context;

	private ScrollView scrollView;
	/**
	 * Set by the scroll listener while scrollY is above 0; until then the layout listener keeps
	 * forcing the scroll position back to the top.
	 */
	private boolean isScrolled;
	/**
	 * Guards the one-time positioning in layoutListener so it runs on the first layout pass only.
	 */
	private boolean layoutDone;
	/**
	 * Set from the spot row's res1int by getSpotTypeLabel; false if that row is missing. It
	 * chooses the sector filter, the sector/zone labels and opening hours versus season.
	 */
	private boolean isGym;
	/**
	 * photoWidth and photoScaledHeight are written by showPhoto and give the header photo's box
	 * size; photoMeasuredHeight is read from the measured view after the first layout.
	 */
	private int photoWidth;
	private int photoMeasuredHeight;
	private int screenWidth;
	private int photoScaledHeight;
	private ImageView areasImage;
	/**
	 * Snapshot of the area image as drawn on screen, so touch coordinates on areasImage index its
	 * pixels directly.
	 */
	private Bitmap areasBitmap;
	private boolean hasTeaser;
	private boolean hasPaperMap;
	/**
	 * Created in onResume only on the first visit; the layout listener places its chat icon to
	 * line up with the real chat button.
	 */
	private Dialog firstTimeDialog;
	private ListView sectorList;
	private FrameLayout topLayout;
	private TextView infoView;
	private TextView intInfoView;
	private TextView approachView;
	private TextView intApproachView;
	
	/**
	 * One flag per collapsible text block; false means the block is clipped to 3 lines.
	 */
	private boolean infoExpanded;
	private boolean intInfoExpanded;
	private boolean approachExpanded;
	private boolean intApproachExpanded;
	
	private ImageView infoDisclosure;
	private ImageView intInfoDisclosure;
	private ImageView approachDisclosure;
	private ImageView intApproachDisclosure;
	/**
	 * Shared by the image-download wait in onCreate and the sector-open wait in the area touch
	 * handler; each replaces the previous instance.
	 */
	private AlertDialog progressDialog;
	/**
	 * Set when a sector is opened from the area image, so onResume knows to dismiss progressDialog
	 * on return.
	 */
	private boolean sectorDialogShown;
	/**
	 * Built from the "gpslat"/"gpslng" extras, each defaulting to 0, and used as the start point
	 * in getDirections.
	 */
	private LatLng gpsLatLng;

	/**
	 * Registered on topLayout in onCreate and called on every global layout pass. Positions that
	 * need measured sizes can only be computed here, not in onCreate.
	 */
	ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			FrameLayout.LayoutParams params;

			// Layout passes can move the ScrollView, so the view is pinned to the top until the
			// user has scrolled.
			if (!isScrolled)
				scrollView.setScrollY(0);

			if (!layoutDone) {

				// areasImage is set only for a gym that has both a plan image and an area image.
				if (areasImage != null) {
					areasImage.setDrawingCacheEnabled(true);
					areasImage.buildDrawingCache();
					// getDrawingCache can return null; captureView then draws the view straight
					// into a new bitmap.
					if (areasImage.getDrawingCache() == null) {
						areasBitmap = Bitmap.createBitmap(captureView(areasImage));
					}
					else {
						areasBitmap = Bitmap.createBitmap(areasImage.getDrawingCache());
					}
					if (areasBitmap != null) {
						Log.e("AAGF", "Areas!!! ");
					}
					areasImage.setDrawingCacheEnabled(false);
				}

				// Applies the box computed by showPhoto, photoWidth by photoScaledHeight, pinned
				// to the top-left.
				params = new FrameLayout.LayoutParams(photoWidth, photoScaledHeight);
				params.leftMargin = 0;
				params.topMargin = 0;

				photoView.setLayoutParams(params);

				photoMeasuredHeight = photoView.getMeasuredHeight();

				// The top spacer takes the photo's measured height, so the scrolling content
				// starts just below the photo.
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, photoMeasuredHeight);

				// Sort out position of topContent section
				FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params2.rightMargin = (int) DimensionUtil.dpToPx(context, 40);
				params2.gravity = Gravity.RIGHT;
				// Centres the chat button on the photo's bottom edge: a 480 px photo and a 112 px
				// button give a top margin of 480 - 56 = 424.
				params2.topMargin = photoMeasuredHeight - findViewById(R.id.start_spot_chat).getMeasuredHeight() / 2;

				FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params3.rightMargin = (int) DimensionUtil.dpToPx(context, 40);
				params3.gravity = Gravity.RIGHT;
				// Uses half the chat button's height, not the recs button's, as the recs button's
				// top offset.
				params3.topMargin = findViewById(R.id.start_spot_chat).getMeasuredHeight() / 2;

				findViewById(R.id.info_spot_top_padding).setLayoutParams(params1);
				findViewById(R.id.info_spot_top_padding).setFocusable(true);
				findViewById(R.id.info_spot_top_padding).requestFocus();

				findViewById(R.id.start_spot_chat).setLayoutParams(params2);
				findViewById(R.id.start_spot_recs).setLayoutParams(params3);

				// Places the first-time dialog's chat icon half a button below the photo edge,
				// using a 30 dp right margin instead of the 40 dp used for the real button.
				if (firstTimeDialog != null) {
					LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params4.rightMargin = (int) DimensionUtil.dpToPx(context, 30);
					params4.gravity = Gravity.RIGHT;
					params4.topMargin = photoMeasuredHeight + findViewById(R.id.start_spot_chat).getMeasuredHeight() / 2;
					firstTimeDialog.findViewById(R.id.first_time_area_chat_icon).setLayoutParams(params4);
				}
				layoutDone = true;
			}

		}
	};

	/**
	 * Returns true only when the spot has at least one sector row and every row has cached != 0.
	 * For example, rows cached 1, 0, 1 give false, and no rows also give false. Unlike the sector
	 * list, the query does not filter on res1int or res3int.
	 */
	private boolean isDownloaded(String regionHash, String spotHash) {

		ContentResolver resolver = getContentResolver();
		String where = "spothash = ? AND regionhash = ?";

		Cursor c = resolver.query(ACContentProvider.SECTORS_URI, null, where, new String[] { spotHash, regionHash }, null);
		boolean full = c.getCount() == 0 ? false : true;

		while (c.moveToNext()) {
			if (c.getInt(c.getColumnIndexOrThrow("cached")) == 0)
				full = false;
		}

		c.close();

		return full;
	}
	
	/**
	 * True only when the region row exists and its res7int is above 0; a missing row gives false.
	 */
	static boolean hasPaperGuide(Context context, String regionHash) {
		
		ContentResolver resolver = context.getContentResolver();
		String where = "hash = ?";
				
		Cursor c = resolver.query(ACContentProvider.REGIONS_URI, null, where, new String[] { regionHash }, null);
		
		boolean hasMap = (c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow("res7int")) > 0) ? true : false;
		
		c.close();
		return hasMap;
		
	}
	
	/**
	 * True only when the spot row exists and its res2int is above 0; onCreate combines this with
	 * hasPaperGuide to choose the download button's text.
	 */
	static boolean hasTeaser(Context context, String spotHash, String regionHash) {
		
		ContentResolver resolver = context.getContentResolver();
		
		String where = "regionhash = ?" +
						   " AND hash = ?";
				
		Cursor c = resolver.query(ACContentProvider.SPOTS_URI, null, where, new String[] { regionHash, spotHash }, null);
		
		boolean hasTeaser = (c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow("res2int")) > 0) ? true : false;
		
		c.close();
		return hasTeaser;
			
	}

	/**
	 * sendObj is normally built by buildImageRequest, and operation is appended to
	 * RouteUtils.baseUrl.
	 */
	static void startImageDownload(Context context, JSONObject sendObj, String operation, Uri pathUri) {

		Intent msgIntent = new Intent(context, ACIntentService.class);
		msgIntent.putExtra("URL", RouteUtils.baseUrl + operation);
		msgIntent.putExtra("SERVICE", 4);
		msgIntent.putExtra("URI", pathUri.toString());
		msgIntent.putExtra("DATA", sendObj.toString());
		msgIntent.putExtra("DOWNLOAD_IMAGE", true);
		msgIntent.putExtra("REALLY_DOWNLOAD_IMAGE", true);

		// The request itself goes through ApiService.syncGet with the same JSON body, operation
		// and target URI.
		ApiService.syncGet(context, sendObj, operation, pathUri, true);

	}

	/**
	 * Requires isGym to be set and the four disclosure fields to be looked up first; onCreate does
	 * both before calling this. Each text block whose field is null or empty is hidden together
	 * with its title and disclosure arrow.
	 */
	private void bindSpotViews(String name, String intname, String hash, String regionhash) {
		
		((TextView) findViewById(R.id.info_spot_title)).setText(name);
		
		TextView intview = ((TextView) findViewById(R.id.info_spot_inttitle));
		if (intname != null && !intname.isEmpty()) {
			intview.setText(intname);
		} else {
			intview.setVisibility(View.GONE);
		}
		TextView sectorsView = (TextView) findViewById(R.id.info_spot_sectors); 
		// The count comes from getSectorCountText, which also stores the estimated count in
		// this.sectorCount when no sector rows match.
		if (!isGym) {
			sectorsView.setText(getResources().getString(R.string.sectors) + " : " + getSectorCountText(hash, regionhash));
		}
		else {
			sectorsView.setText(getResources().getString(R.string.zones) + " : " + getSectorCountText(hash, regionhash));
		}

		TextView sectorsListTitleView = (TextView) findViewById(R.id.info_spot_sectors_list_title);
		if (!isGym) {
			sectorsListTitleView.setText(getResources().getString(R.string.sectors_list));
		}
		else {
			sectorsListTitleView.setText(getResources().getString(R.string.zones_list));
		}

		((TextView) findViewById(R.id.info_spot_routes)).setText(getResources().getString(R.string.routes) + " : " + getRouteCount(hash, regionhash));
		((TextView) findViewById(R.id.info_spot_grades)).setText(getResources().getString(R.string.grades) + " : " + getGradeRange(hash, regionhash));
		// Gyms show opening hours from formatOpenHours; other spots show the region's season.
		if (!isGym) {
			((TextView) findViewById(R.id.info_spot_season)).setText(getResources().getString(R.string.season) + " : " + getSeasonText(regionhash));
		}
		else {
			((TextView) findViewById(R.id.info_spot_season)).setText(getResources().getString(R.string.opened) + " : " + formatOpenHours(hash, regionhash));
		}

		// Info
		String info = getSpotInfoField(hash, regionhash, "info");
		
		infoView = (TextView) findViewById(R.id.info_spot_info);
		if (info != null && !info.isEmpty()) {
			infoView.setText(info);
		} else {
			infoView.setVisibility(View.GONE);
			((TextView) findViewById(R.id.info_spot_info_title)).setVisibility(View.GONE);
			if (infoDisclosure != null)
				infoDisclosure.setVisibility(View.GONE);
		}
		
		// Every block starts collapsed to 3 lines, the same limit that onClick restores when it
		// collapses a block.
		infoView.setMaxLines(3);
		infoExpanded = false;
		
		// IntInfo
		String intInfo = getSpotInfoField(hash, regionhash, "intinfo");
		
		intInfoView = (TextView) findViewById(R.id.info_spot_intinfo);
		if (intInfo != null && !intInfo.isEmpty()) {
			intInfoView.setText(intInfo);
		} else {
			intInfoView.setVisibility(View.GONE);
			((TextView) findViewById(R.id.info_spot_intinfo_title)).setVisibility(View.GONE);
			if (intInfoDisclosure != null)
				intInfoDisclosure.setVisibility(View.GONE);
		}
		
		intInfoView.setMaxLines(3);
		intInfoExpanded = false;

		// Approach
		String approach = getSpotInfoField(hash, regionhash, "approach");
		
		approachView = (TextView) findViewById(R.id.info_spot_approach);
		if (approach != null && !approach.isEmpty()) {
			approachView.setText(approach);
		} else {
			approachView.setVisibility(View.GONE);
			((TextView) findViewById(R.id.info_spot_approach_title)).setVisibility(View.GONE);
			if (approachDisclosure != null)
				approachDisclosure.setVisibility(View.GONE);
		}
		
		approachView.setMaxLines(3);
		approachExpanded = false;
		
		// IntApproach
		String intApproach = getSpotInfoField(hash, regionhash, "intapproach");
		
		intApproachView = (TextView) findViewById(R.id.info_spot_intapproach);
		if (intApproach != null && !intApproach.isEmpty()) {
			intApproachView.setText(intApproach);
		} else {
			intApproachView.setVisibility(View.GONE);
			((TextView) findViewById(R.id.info_spot_intapproach_title)).setVisibility(View.GONE);
			if (intApproachDisclosure != null)
				intApproachDisclosure.setVisibility(View.GONE);
		}
		
		intApproachView.setMaxLines(3);
		intApproachExpanded = false;

	}

	/**
	 * A ListView inside a ScrollView would show only a short scrolling window, so this sets the
	 * list's height to the sum of all rows. Each row comes from a fresh adapter.getView and is
	 * measured at the list's exact width with an unbounded height. Example: 3 rows of 100 px, 2 px
	 * dividers and no padding give 300 + 2 * 2 = 304 px.
	 */
	static final View.OnLayoutChangeListener fitListHeight = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			final ListView list = (ListView) view;
                final Adapter adapter = list.getAdapter();
                
                if (adapter == null) {
                    return;
                }
                
                int totalHeight = list.getPaddingTop() + list.getPaddingBottom();
                int targetWidth = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY);
                
                for (int i = 0; i < adapter.getCount(); i++) {
                    View item = adapter.getView(i, null, list);
                    if (item != null) {
                        // Rows from getView may carry no params or params for another parent, so
                        // plain WRAP_CONTENT LinearLayout params are set before measuring.
                        item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        item.measure(targetWidth, View.MeasureSpec.UNSPECIFIED);
                        totalHeight += item.getMeasuredHeight();
                    }
                }
                
                ViewGroup.LayoutParams params = list.getLayoutParams();
                // Adds one divider between each pair of rows: count - 1 dividers.
                params.height = totalHeight + (list.getDividerHeight() * (adapter.getCount() - 1));
                view.setLayoutParams(params);
		}
	};

	/**
	 * Rows are sorted by name, and outside gyms rows with res1int or res3int equal to 1 are left
	 * out. Positions in this list are what openSector and the area touch handler index into, so
	 * the filter and sort order must match getSectorCountText's filter.
	 */
	private void setupSectorList(String regionhash, String hash) {
		
		ContentResolver resolver = getContentResolver();
		
		String where = "spothash = ? AND regionhash = ?";
		if (!isGym) {
			where += " AND res1int != 1 AND res3int != 1"; 
		}
				
		Cursor sectors = resolver.query(ACContentProvider.SECTORS_URI, null, where, new String[] { hash, regionhash }, "name ASC");
		
		String[] dataColumns = new String[] { "name", "intname", "numroutes", "cached", "hash" };

		int[] viewIds = new int[] { R.id.sector_list_name, R.id.sector_list_intname, R.id.sector_list_routes, R.id.sector_list_state_pad };

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.sector_list_layout, sectors, dataColumns, viewIds, 0);
		
		// setViewValue receives the cursor column index of each bound column; returning false lets
		// SimpleCursorAdapter bind that column its default way.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// For index 1 the view gets the row's "name" value on both the gym and non-gym
				// paths.
				if (columnIndex == 1) {
					TextView sname = (TextView) view;
					String sectorName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					if (isGym) {
						sname.setText(sectorName);
					}
					else {
						sname.setText(sectorName);
					}
					return true;
				}
				else if (columnIndex == 2) {
					TextView sname = (TextView) view;
					String sectorIntname = cursor.getString(cursor.getColumnIndexOrThrow("intname"));
					// Wrap brackets around this string ONLY IF the string is not EMPTY
					if (sectorIntname != null && !sectorIntname.isEmpty()) {
						sectorIntname = "(" + sectorIntname + ")";
					}
					sname.setText(sectorIntname);
					return true;
				}
				else if (columnIndex == 76) {
					FrameLayout state = (FrameLayout) view;
					boolean down = cursor.getInt(cursor.getColumnIndexOrThrow("cached")) == 0 ? false : true;
					
					if (!down)
						state.setVisibility(View.INVISIBLE);
					else
						state.setVisibility(View.VISIBLE);
					
					return true;
				}
				else {
					return false;
				}
			}
			
		});

		sectorList = (ListView) findViewById(R.id.info_spot_sectors_list);
		sectorList.setAdapter(adapter);

		sectorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				openSector(position);
			}

		});
		
		// Resizes the list to fit all rows each time its layout changes.
		sectorList.addOnLayoutChangeListener(fitListHeight);
		
	}
	
    /**
     * Counts one broadcast per image download. At zero it stops listening, drops the progress
     * dialog and reloads the top photo. The receiver is registered only together with
     * progressDialog in onCreate, so the dialog exists here. pendingImageCount is static, so
     * it is shared by every instance of this screen; each instance keeps its own receiver.
     */
    private class SpotDownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	// Every receiver instance decrements the shared static count, and the reload runs only
        	// on the broadcast that brings it to exactly 0.
        	pendingImageCount--;
            if (pendingImageCount == 0) {
            	
                LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
                
                progressDialog.dismiss();
                
                ImageView imageView = (ImageView) findViewById(R.id.info_spot_photo);
	            
	            // Runs the same corner-0 query as onCreate so that a newly stored image file is
	            // decoded.
	            MarkerIcon topicon = loadSpotImage(context, buildCornerQuery(spotHash, regionHash, 0), 0);
	            
	            // For type 0, loadSpotImage returns null only when the images query returns no
	            // cursor; otherwise it returns an icon or the logo placeholder.
	            if (topicon == null) {
	            	imageView.setVisibility(View.GONE);
	            }
	            else {
	            	
	            	imageView.setVisibility(View.VISIBLE);
	            	
	            	// The bitmap can be null when the asset fallback failed; showPhoto then uses
	            	// the black bar image.
	            	Bitmap bm = topicon.iconBitmap;
	            	int mResizeType = topicon.sortOrder;
					showPhoto(bm, mResizeType, imageView);
	            }
            }
        }
    }	
	
	/**
	 * Besides returning the label, this sets isGym from the spot row's res1int and leaves it
	 * unchanged when the row is missing.
	 */
	private String getSpotTypeLabel(String spotHash, String rgHash) {
		ContentResolver resolver = getContentResolver();
		Cursor c;

		String where = "regionhash = ? AND hash = ?";
		c = resolver.query(ACContentProvider.SPOTS_URI, null, where, new String[] { rgHash, spotHash }, null);
		
		if (c.moveToFirst()) {	
			isGym = (c.getInt(c.getColumnIndexOrThrow("res1int")) > 0);
		}
		c.close();
		
		if (isGym) {
			return getResources().getString(R.string.gym);
		}
		else {
			return getResources().getString(R.string.spot);
		}
	}
	
	/**
	 * res1real and res2real hold decimal hours; the fraction times 60, truncated, gives minutes.
	 * Example: 9.5 and 18.25 give "9:30 - 18:15". A missing spot row gives "".
	 */
	private String formatOpenHours(String hash, String regionhash) {
		
		ContentResolver resolver = getContentResolver();
		Double _fromTime;
		Double _toTime;
		
		String formattedValue = "";
		
		String where = "regionhash = ?" +
				   " AND hash = ?";
		
		Cursor c = resolver.query(ACContentProvider.SPOTS_URI, null, where, new String[] { regionhash, hash }, null);
		
		if (c.moveToFirst()) {
			
			_fromTime = c.getDouble(c.getColumnIndexOrThrow("res1real"));
			_toTime = c.getDouble(c.getColumnIndexOrThrow("res2real"));
			
			Double jj = (_fromTime % 1)*60;
			
			formattedValue = Integer.toString(_fromTime.intValue()) + ":" + String.format("%02d", jj.intValue());
			
			jj = (_toTime % 1)*60;

			formattedValue += " - " + Integer.toString(_toTime.intValue()) + ":" + String.format("%02d", jj.intValue());
			
		}
		
		c.close();
		return formattedValue;
		
	}
	
	/**
	 * Uses only the first image row, ordered by dirty descending. A readable local file is
	 * returned directly. If the file cannot be decoded, the storage prefix is removed and the same
	 * relative path is loaded from the "images" assets folder. A row without a local uri requests
	 * a download and increments pendingImageCount. When no icon was returned, type 0 gets the logo
	 * placeholder and any other type gets null.
	 */
	static MarkerIcon loadSpotImage(Context context, String query, int type) {
		
		NetworkChecker nc = new NetworkChecker(context);
		
		ContentResolver resolver = context.getContentResolver();
		
		Cursor images = resolver.query(ACContentProvider.IMAGES_URI, null, query, null, "dirty DESC");
		if (images == null)
			return null;
		
		String hash;
		String uriString;
		String imagePath;
				
		// Read one row only
		if (images.moveToNext()) {
			hash = images.getString(images.getColumnIndexOrThrow("hash"));
			uriString = images.getString(images.getColumnIndexOrThrow("localuri"));
			
			if (uriString != null && !uriString.isEmpty()) {
				
				Uri localUri = Uri.parse(uriString);
				
				imagePath = localUri.getPath();
				if (imagePath != null && !imagePath.isEmpty()) {
				
					// decodeBitmapFile returning null sends the code to the bundled-asset
					// fallback.
					Bitmap location = ImageFiles.decodeBitmapFile(imagePath);
					
					if (location != null) {
						images.close();
						return new MarkerIcon(location, hash, type);
					}
					else {
						// Try getting image file from assets
						// eliminate storage path and search into ALLCLMB assets
						AssetManager assets = context.getAssets();
						
						SharedPreferences pref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
						String savedStoragePath = pref.getString("storagepath", "");
						
						// remove this from imagepath: savedStoragePath
						Pattern p = Pattern.compile(savedStoragePath);
						Matcher m;
						
						String assetPath = null;
						if (!savedStoragePath.isEmpty() && p.matcher(imagePath).find()) {
							m = p.matcher(imagePath);
							assetPath = m.replaceAll("");
						}
						else {
							// Used when no storage path is saved or it does not match: removes
							// everything up to the app's files directory.
							Pattern p1 = Pattern.compile("(^.*com.melnetia.melnetia/files)");
							if (p1.matcher(imagePath).find()) {
								m = p1.matcher(imagePath);
								assetPath = m.replaceAll("");
							}
						}
						
						try {
							InputStream is;
							is = assets.open("images" + assetPath);
							
							Bitmap icon = BitmapFactory.decodeStream(is);
							is.close();
							
							images.close();
							return new MarkerIcon(icon, hash, type);
						} catch (IOException e) {
							Log.e("ALLCLMB", e.getMessage());
							images.close();
							return new MarkerIcon(null, hash, type);
						}
					}
				}
			}
			else {
				
				SharedPreferences pref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
				
				// The download starts only when the network is connected, but the counter below is
				// incremented either way; onCreate registers the receiver only while connected.
				if (nc.isConnected()) {
					// The requested resolution is RouteUtils.screenWidths indexed by the
					// "imagequality" preference, defaulting to index 1.
					JSONObject sendImageObj =  InfoSpot.buildImageRequest(context, hash, RouteUtils.screenWidths[pref.getInt("imagequality", 1)]);
					InfoSpot.startImageDownload(context, sendImageObj, "/downloadnewestimages/", ACContentProvider.IMAGES_URI);
				}
				
				InfoSpot.pendingImageCount++;
			}

		}
		images.close();
		
		// Type 0 always gets the app logo as a placeholder, so the header photo has something to
		// show; other types return null when nothing was found.
		if (type == 0) {
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.hugelogo_back);
			return new MarkerIcon(icon, "", 0);
		}
		
		return null;
	}
	
	/**
	 * Reads through the context field, so it works only after onCreate has assigned it. Both
	 * entries stay null when the region row is missing.
	 */
	private String[] getRegionNames(String rgHash) {
		String[] regionNames = new String[2];
		
		ContentResolver resolver = context.getContentResolver();
		Cursor c;

		String[] reqColumns = new String[] { "name", "intname" };
		String where = "hash = ?";
		c = resolver.query(ACContentProvider.REGIONS_URI, reqColumns, where, new String[] { rgHash }, null);
		
		if (c.moveToFirst()) {	
			regionNames[0] = c.getString(c.getColumnIndexOrThrow("name"));	
			regionNames[1] = c.getString(c.getColumnIndexOrThrow("intname"));
		}
		c.close();

		return regionNames;
		
	}

	/**
	 * The spot row is expected to exist. gmin and gmax are both formatted with the same
	 * GradeLabels setting.
	 */
	private String getGradeRange(String spotHash, String regionHash) {
		
		ContentResolver resolver = getContentResolver();
		String where = "hash = ? AND regionhash = ?";
		
		Cursor query = resolver.query(ACContentProvider.SPOTS_URI, null, where, new String[] { spotHash, regionHash }, null);
		query.moveToFirst();	
		
		int minGrade = query.getInt(query.getColumnIndexOrThrow("gmin"));
		int maxGrade = query.getInt(query.getColumnIndexOrThrow("gmax"));
		
		String rangeStr = new GradeLabels(this, 3).getLabel(minGrade) + " - " + new GradeLabels(this, 3).getLabel(maxGrade);
	
		query.close();
		return rangeStr;
	}
	
	/**
	 * field is passed to getColumnIndexOrThrow, so a name that is not a spots column throws
	 * IllegalArgumentException. The spot row is expected to exist.
	 */
	private String getSpotInfoField(String spotHash, String regionHash, String field) {
		
		ContentResolver resolver = getContentResolver();
		String where = "hash = ? AND regionhash = ?";
		
		Cursor query = resolver.query(ACContentProvider.SPOTS_URI, null, where, new String[] { spotHash, regionHash }, null);
		query.moveToFirst();

		String fieldValue = query.getString(query.getColumnIndexOrThrow(field));

		query.close();
		return fieldValue;
		
	}
	
	/**
	 * Returns the spot row's numroutes as text, or "0" if the row is missing.
	 */
	private String getRouteCount(String spotHash, String regionHash) {
		// returns a count string
		ContentResolver resolver = getContentResolver();
		String where = "hash = ? AND regionhash = ?";
		
		Cursor query = resolver.query(ACContentProvider.SPOTS_URI, null, where, new String[] { spotHash, regionHash }, null);
		if (query.moveToFirst()) {
		
			String routeCount = String.valueOf(query.getInt(query.getColumnIndexOrThrow("numroutes")));
			query.close();
			return routeCount;	
		}
		else {
			query.close();
			return String.valueOf(0);
		}
	}
	
	/**
	 * seasonfrom and seasonto index MonthNames.monthNames directly. Equal values mean all year;
	 * for example 4 and 9 give monthNames[4] + " - " + monthNames[9]. The region row is expected
	 * to exist.
	 */
	private String getSeasonText(String regionHash) {
		// returns a season range string
		ContentResolver resolver = getContentResolver();
		String where = "hash = ?";
		
		Cursor query = resolver.query(ACContentProvider.REGIONS_URI, null, where, new String[] { regionHash }, null);
		query.moveToFirst();
		
		int lSeason = query.getInt(query.getColumnIndexOrThrow("seasonfrom"));
		int uSeason = query.getInt(query.getColumnIndexOrThrow("seasonto"));
		
		String seasonText;

		if (lSeason != uSeason) {
			seasonText = new MonthNames(this).monthNames[lSeason] + " - " + new MonthNames(this).monthNames[uSeason];	
		}
		else {
			seasonText = getResources().getString(R.string.all_year);
		}
		
		query.close();
		return seasonText;
	}
	
	/**
	 * Written only by the fallback branch of getSectorCountText (the local of the same name
	 * shadows it there), so it stays 0 whenever real sector rows matched. The area touch handler
	 * compares it with the list size.
	 */
	private int sectorCount = 0;
	/**
	 * First counts the sector rows with the same filter as setupSectorList, so the figure matches
	 * the list. Only when there are none does it fall back to the spot's numsectors estimate.
	 * Example: 0 matching rows and numsectors 7 return "7" and set this.sectorCount to 7.
	 */
	private String getSectorCountText(String hash, String regionhash) {
		
		String sectorCount;
		
		ContentResolver resolver = getContentResolver();

		String where = "spothash = ? AND regionhash = ?";
		if (!isGym) {
			where += " AND res1int != 1 AND res3int != 1"; 
		}
				
		// Try first the actual list
		Cursor realListQ = resolver.query(ACContentProvider.SECTORS_URI, null, where, new String[] { hash, regionhash }, null);
		int scCount = 0;
		
		while (realListQ.moveToNext()) {
			scCount++;
		}
		
		sectorCount = String.valueOf(scCount);
		
		realListQ.close();
		
		if (scCount > 0) {
			return sectorCount;
		}
		
		// Second use estimated number
		where = "hash = ? AND regionhash = ?";
		Cursor query = resolver.query(ACContentProvider.SPOTS_URI, null, where, new String[] { hash, regionhash }, null);

		// check on query validity
		if (query.moveToFirst()) {
			scCount = query.getInt(query.getColumnIndexOrThrow("numsectors"));
			sectorCount = String.valueOf(scCount);
			query.close();
			this.sectorCount = scCount;
			return sectorCount;	
		}
		else {
			query.close();
			return String.valueOf(0);
		}
	}
	
	/**
	 * maphash holds groups separated by ';' and names separated by ','; only the first group is
	 * used. Names are joined with ", " and the last pair with the localized "and". Example: "A, B,
	 * C; D" gives "A, B and C". A null maphash or a missing row gives "".
	 */
	static String getMapNames(Context context, String spotHash, String regionHash) {
		List<String> mapNamesArray = new ArrayList<String>();
		
		ContentResolver resolver = context.getContentResolver();

		String where = "regionhash = ? AND hash = ?";
		Cursor spotCursor = resolver.query(ACContentProvider.SPOTS_URI, null, where, new String[] { regionHash, spotHash }, null);
		String mapNames = "";
		
		if (spotCursor.moveToFirst()) {
			mapNames = spotCursor.getString(spotCursor.getColumnIndexOrThrow("maphash"));
		}
		
		spotCursor.close();
		
		if (mapNames != null) {
			String[] mapNamesPartsOuter = mapNames.split("\\s*;\\s*");
			String[] mapNamesParts = mapNamesPartsOuter[0].split("\\s*,\\s*");
			mapNamesArray.addAll(Arrays.asList(mapNamesParts));
		}
		
		String formattedMapNameString = "";
		
		for (int i = 0; i < mapNamesArray.size(); i++) {
			
			formattedMapNameString += mapNamesArray.get(i);
			
			// For n names, indexes 0..n-3 get ", ", index n-2 gets " and ", and the last name gets
			// nothing.
			if (i < mapNamesArray.size() - 2) {
				formattedMapNameString += ", ";
			}
			else {
				if (i < mapNamesArray.size() - 1) {
					formattedMapNameString += " " + context.getResources().getString(R.string.and) + " ";
				}
			}
		}
		
		return formattedMapNameString;		
	}
	
	/**
	 * Same as getMapNames but uses the second ';' group and joins with the localized "or".
	 * Example: "A; B, C" gives "B or C"; without a second group the result is "".
	 */
	static String getMapNamesOr(Context context, String spotHash, String regionHash) {
		List<String> mapNamesArray = new ArrayList<String>();
		
		ContentResolver resolver = context.getContentResolver();

		String where = "regionhash = ? AND hash = ?";
		Cursor spotCursor = resolver.query(ACContentProvider.SPOTS_URI, null, where, new String[] { regionHash, spotHash }, null);
		String mapNames = "";
		
		if (spotCursor.moveToFirst()) {
			mapNames = spotCursor.getString(spotCursor.getColumnIndexOrThrow("maphash"));
		}
		
		spotCursor.close();
		
		if (mapNames != null) {
			String[] mapNamesPartsOuter = mapNames.split("\\s*;\\s*");
			if (mapNamesPartsOuter.length > 1) {
				String[] mapNamesParts = mapNamesPartsOuter[1].split("\\s*,\\s*");
				mapNamesArray.addAll(Arrays.asList(mapNamesParts));
			}	
		}
		
		String formattedMapNameString = "";
		
		for (int i = 0; i < mapNamesArray.size(); i++) {
			
			formattedMapNameString += mapNamesArray.get(i);
			
			if (i < mapNamesArray.size() - 2) {
				formattedMapNameString += ", ";
			}
			else {
				if (i < mapNamesArray.size() - 1) {
					formattedMapNameString += " " + context.getResources().getString(R.string.or) + " ";
				}
			}
		}
		
		return formattedMapNameString;		
	}
	
	/**
	 * Builds a raw selection with SQL-escaped hashes that matches spot-level images (sectorhash
	 * empty or NULL) for the given corner. AND binds tighter than OR, so each half stands alone.
	 * Example: ("s", "r", 0) gives "corner = 0 AND spothash = 's' AND regionhash = 'r' AND
	 * sectorhash = '' OR corner = 0 AND ... AND sectorhash IS NULL".
	 */
	static String buildCornerQuery(String sH, String rH, int sortOrder) {
		
    	String spot = DatabaseUtils.sqlEscapeString(sH);
    	String region = DatabaseUtils.sqlEscapeString(rH);
    	return "corner = " + sortOrder + " AND spothash = " + spot + " AND regionhash = " + region + " AND sectorhash = ''" +
    			" OR " + "corner = " + sortOrder + " AND spothash = " + spot + " AND regionhash = " + region + " AND sectorhash IS NULL";
		
	}
	
	/**
	 * position indexes the sector list's cursor. Region name, country, spot name and the spot's
	 * res2int are looked up again for InfoSector.
	 */
	private void openSector(int position) {

		// getItemAtPosition returns the adapter's cursor moved to that row, so the reads below
		// come from the chosen sector.
		Cursor line = (Cursor) sectorList.getItemAtPosition(position);
		String sectorHash = line.getString(line.getColumnIndexOrThrow("hash"));
		String spotHash = line.getString(line.getColumnIndexOrThrow("spothash"));
		String regionHash = line.getString(line.getColumnIndexOrThrow("regionhash"));
		String sectorName = line.getString(line.getColumnIndexOrThrow("name"));
		String sectorIntname = line.getString(line.getColumnIndexOrThrow("intname"));
		
		ContentResolver resolver = getContentResolver();
		Cursor query;

		String where = "hash = ?";
		query = resolver.query(ACContentProvider.REGIONS_URI, null, where, new String[] { regionHash }, null);

		// These defaults are sent when the region or spot row is missing.
		int countryId = 0;
		String spotName = "";
		String regionName = "";
		int spotTeased = 0;
				
		if (query.moveToFirst()) {
			regionName = query.getString(query.getColumnIndexOrThrow("name"));
			countryId = query.getInt(query.getColumnIndexOrThrow("country"));
		}
		
		query.close();
		
		where = "hash = ? AND regionhash = ?";
		query = resolver.query(ACContentProvider.SPOTS_URI, null, where, new String[] { spotHash, regionHash }, null);
		
		if (query.moveToFirst()) {
			spotName = query.getString(query.getColumnIndexOrThrow("name"));
			spotTeased = query.getInt(query.getColumnIndexOrThrow("res2int"));
		}		
		
		query.close();
		
		Intent startSector = new Intent(context, InfoSector.class);
		startSector.putExtra("hash", sectorHash);
		startSector.putExtra("name", sectorName);
		startSector.putExtra("intname", sectorIntname);
		startSector.putExtra("regionname", regionName);
		startSector.putExtra("regionhash", regionHash);
		startSector.putExtra("spotname", spotName);
		startSector.putExtra("spothash", spotHash);
		startSector.putExtra("countryid", countryId);
		startSector.putExtra("page", 0);

		// "teased" and "nophoto" come from the sector row's res4int and res2int; "spotteased"
		// comes from the spot row's res2int.
		startSector.putExtra("teased", line.getInt(line.getColumnIndexOrThrow("res4int")));
		startSector.putExtra("spotteased", spotTeased);
		startSector.putExtra("nophoto", line.getInt(line.getColumnIndexOrThrow("res2int")));

		startActivity(startSector);

	}

	/**
	 * Produces {"data": [hash], "resolution": w, "deviceid": ANDROID_ID, "login": saved account or
	 * ""}. A JSONException is only printed, and the object is returned with whatever keys were
	 * added before it.
	 */
	static JSONObject buildImageRequest(Context context, String hash, int w) {

		JSONObject sendObj = new JSONObject();
		String deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		String userEmail;
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		userEmail = pref.getString("account", "");

		JSONArray array = new JSONArray();
		array.put(hash);

		try {
			sendObj.put("data", array);
			sendObj.put("resolution", w);
			sendObj.put("deviceid", deviceId);
			sendObj.put("login", userEmail);

		} catch (JSONException e) {

			e.printStackTrace();
		}
		return sendObj;
	}

	/**
	 * The bitmap takes the view's current size, but the view is laid out to its layout-param size
	 * before drawing. A current width or height of 0 makes Bitmap.createBitmap throw
	 * IllegalArgumentException.
	 */
	public static Bitmap captureView(View view) {
	    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap);
	    
	    view.layout(0, 0, view.getLayoutParams().width, view.getLayoutParams().height);
	    view.draw(canvas);
	    return bitmap;
	}
	
	/**
	 * Scales the bitmap so its height is screenWidth / 1.5, then scales it up again if it is still
	 * narrower than the screen. Example: screen 1080 and bitmap 800x600 give height 720 (factor
	 * 1.2, 960x720), then factor 1.125 gives a 1080x810 bitmap in a 1080x720 view box. It stores
	 * photoWidth and photoScaledHeight for the layout and scroll listeners.
	 */
	private void showPhoto(final Bitmap sourceBitmap, final int type, ImageView dstImageView) {
		
		FrameLayout.LayoutParams params;
		
		Bitmap bmpOriginal = sourceBitmap;
		// A null source, such as an asset that failed to load, is replaced by the black bar image
		// before any size is read.
		if (bmpOriginal == null) {
			bmpOriginal = BitmapFactory.decodeResource(getResources(), R.mipmap.black_bar);
		}
		photoWidth = bmpOriginal.getWidth();
		
		screenWidth = ScreenUtils.getScreenWidth(this);
		int bmpHeightOriginal = bmpOriginal.getHeight();

		photoScaledHeight = (int) (screenWidth / 1.5);
		float scaleFactor = (float) (photoScaledHeight) / (float) bmpHeightOriginal;
		Matrix matrix = new Matrix();
		
		photoWidth = (int) (photoWidth * scaleFactor);
		int photoHeight = (int) (bmpHeightOriginal * scaleFactor);
		
		float scaleFactor2 = 1.0f;
		if (photoWidth < screenWidth) {
			scaleFactor2 = (float) screenWidth / (float) photoWidth;
		}
		// recalculate
		photoWidth = (int) (photoWidth * scaleFactor2);
		photoHeight = (int) (photoHeight * scaleFactor2);
		matrix.postScale(scaleFactor, scaleFactor);
		matrix.postScale(scaleFactor2, scaleFactor2);

		Bitmap bmpScaled = Bitmap.createScaledBitmap(bmpOriginal, photoWidth, photoHeight, true);

		params = new FrameLayout.LayoutParams(photoWidth, photoScaledHeight);
		params.topMargin = 0;
		params.leftMargin = 0;

		// type selects which corner the box is anchored to: 0 top-left, 1 top-right, 2
		// bottom-left, 3 bottom-right. Any other value keeps the default gravity.
		switch (type) {
		case 0:
			params.gravity = Gravity.TOP | Gravity.LEFT;
			break;
		case 1:
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			break;
		case 2:
			params.gravity = Gravity.BOTTOM | Gravity.LEFT;
			break;
		case 3:
			params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			break;
		default:
			break;
		}

		dstImageView.setLayoutParams(params);
		dstImageView.setImageBitmap(bmpScaled);
	}
	
	/**
	 * Static, so it is shared by every InfoSpot instance; onCreate resets it to 0 before loading
	 * this screen's images.
	 */
	static int pendingImageCount;
	SpotDownloadReceiver downloadReceiver;
	
	/**
	 * Opens InfoRegion with the region hash as "hash" and the region names from the saved fields,
	 * then finishes this screen. The area dialog calls it with a null view.
	 */
	public void downloadSpot(View view) {
		
		Intent downloadDetails = new Intent(getApplicationContext(), InfoRegion.class);
		downloadDetails.putExtra("hash", savedRegionHash);
		downloadDetails.putExtra("name", savedSpotName);
		downloadDetails.putExtra("spothash", savedSpotHash);
		downloadDetails.putExtra("intname", savedSpotIntName);
		downloadDetails.putExtra("countryid", countryId);

		startActivity(downloadDetails);
		finish();
	}
	
	/**
	 * The spot row is expected to exist. The start address is the GPS point from the intent
	 * extras, which is "0.0,0.0" when none was passed.
	 */
	public void getDirections(View view) {
		
		String selection = "hash = ? AND regionhash = ?";
		
		ContentResolver resolver = getContentResolver();
		Cursor sector = resolver.query(ACContentProvider.SPOTS_URI, null, selection, new String[] { savedSpotHash, savedRegionHash }, null);
		sector.moveToFirst();
		
		double lat = sector.getDouble(sector.getColumnIndexOrThrow("lat"));
		double lng = sector.getDouble(sector.getColumnIndexOrThrow("lng"));
		
		sector.close();
		
		String saddr = String.valueOf(gpsLatLng.latitude) + "," + String.valueOf(gpsLatLng.longitude);
		String destAddr = String.valueOf(lat) + "," + String.valueOf(lng);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
	    Uri.parse("http://maps.google.com/maps?saddr=" + saddr +"&daddr="+destAddr));
		startActivity(intent);	
	}

	/**
	 * Each disclosure arrow toggles its block between the view's line count and the 3-line limit,
	 * and swaps the arrow icon to match the new state.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.spot_info_disclosure:	
			if (!infoExpanded) {
				infoView.setMaxLines(infoView.getLineCount());
				infoDisclosure.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_up));
				infoExpanded = true;
			}
			else {
				infoView.setMaxLines(3);
				infoDisclosure.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_down));
				infoExpanded = false;
			}
			break;
		case R.id.spot_intinfo_disclosure:
			if (!intInfoExpanded) {
				intInfoView.setMaxLines(intInfoView.getLineCount());
				intInfoDisclosure.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_up));
				intInfoExpanded = true;
			}
			else {
				intInfoView.setMaxLines(3);
				intInfoDisclosure.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_down));
				intInfoExpanded = false;
			}
			break;
		case R.id.spot_approach_disclosure:
			if (!approachExpanded) {
				approachView.setMaxLines(approachView.getLineCount());
				approachDisclosure.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_up));
				approachExpanded = true;
			}
			else {
				approachView.setMaxLines(3);
				approachDisclosure.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_down));
				approachExpanded = false;
			}
			break;
		case R.id.spot_intapproach_disclosure:
			if (!intApproachExpanded) {
				intApproachView.setMaxLines(intApproachView.getLineCount());
				intApproachDisclosure.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_up));
				intApproachExpanded = true;
			}
			else {
				intApproachView.setMaxLines(3);
				intApproachDisclosure.setImageDrawable(context.getResources().getDrawable(R.mipmap.disclorure_down));
				intApproachExpanded = false;
			}
			break;
		default:
			break;
		}

	}
	
    /**
     * The order of calls matters: getSpotTypeLabel sets isGym before the sector list and views are
     * bound, the disclosures are looked up before bindSpotViews may hide them, and
     * pendingImageCount is reset before loadSpotImage counts pending downloads.
     */
    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
          super.onCreate(savedInstanceState);

          setContentView(R.layout.info_spot);
		  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		  
		  context = this;
		  
		// Set actionbar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Intent startingIntent = getIntent();
		
		spotHash = startingIntent.getStringExtra("hash");	
		regionHash = startingIntent.getStringExtra("regionhash");
		
		String type = getSpotTypeLabel(spotHash, regionHash);
		String name = startingIntent.getStringExtra("name");	
		String title = type + ": " + name;
		String intname = startingIntent.getStringExtra("intname");
		
		if (intname != null && !intname.isEmpty()) {
			title += " (" + intname + ")";
		}
		setTitle(title);	
		
		// Both flags are read later: hasTeaser enables the teaser block, and together with
		// hasPaperMap it picks the download button's text.
		hasTeaser = hasTeaser(this, spotHash, regionHash);
		hasPaperMap = hasPaperGuide(this, regionHash);
		
		String[] regionNames = getRegionNames(regionHash);
		
		String regionName = regionNames[0];

		String intName = regionNames[1];
		int countryid = startingIntent.getIntExtra("countryid", 0);
		
		double lat = startingIntent.getDoubleExtra("gpslat", 0);
		double lng = startingIntent.getDoubleExtra("gpslng", 0);
	    
	    gpsLatLng = new LatLng(lat, lng);
	    
	    infoDisclosure = (ImageView) findViewById(R.id.spot_info_disclosure);
	    intInfoDisclosure = (ImageView) findViewById(R.id.spot_intinfo_disclosure);
	    approachDisclosure = (ImageView) findViewById(R.id.spot_approach_disclosure);
	    intApproachDisclosure = (ImageView) findViewById(R.id.spot_intapproach_disclosure);
	    
		setupSectorList(regionHash, spotHash);
		bindSpotViews(name, intname, spotHash, regionHash);
		
		savedSpotHash = spotHash;
		savedRegionHash = regionHash;
		// The region's name and intname, not the spot's, are kept for downloadSpot.
		savedSpotName = regionName;
		savedSpotIntName = intName;
		
		countryId = countryid;
		
		// Sort out recs
		int pubRecs = ACRecs.countRoutes(context, regionHash, spotHash, "");
		
		if (pubRecs > 0) {
			TextView recsTV = (TextView) findViewById(R.id.spot_recs_count);
			String numRecStr = Integer.toString(pubRecs);
			recsTV.setText(numRecStr);
		}
		else {
			findViewById(R.id.start_spot_recs).setVisibility(View.INVISIBLE);
		}
		
		scrollView = (ScrollView) findViewById(R.id.info_spot_scroll);
		
		// Starts the content at the top; the layout listener keeps it there until the user
		// scrolls.
		scrollView.setScrollY(0);
		scrollView.scrollTo(0, 0);
		
		topLayout = (FrameLayout) findViewById(R.id.info_spot_top_layout);
		topLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		
		photoView = (ImageView) findViewById(R.id.info_spot_photo);
		
		LinearLayout shadowLayout = (LinearLayout) findViewById(R.id.info_spot_photo_shadow);	
		
		// Init listener for scroll
		final InfoSpot spot = this;
		// Parallax while scrolling: the photo and its 10 dp shadow bar rise by scrollY / 1.5, the
		// chat button by scrollY / 1.3 and the recs button by scrollY / 2. Example: at scrollY 300
		// the photo's top margin is -200 and the shadow's is 240 dp minus 200 px. Scrolling back
		// to 0 only clears isScrolled.
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @SuppressWarnings("deprecation")
			@Override
            public void onScrollChanged() {
                int scrollY = scrollView.getScrollY();
                FrameLayout.LayoutParams params;
                FrameLayout.LayoutParams params1;
                FrameLayout.LayoutParams params2;
                FrameLayout.LayoutParams params3;
                
                if (scrollY > 0) {
                    
                    isScrolled = true;

                    params = new FrameLayout.LayoutParams(photoWidth, photoScaledHeight);

                    params.leftMargin = 0;
                    params.topMargin = 0 - (int)(scrollY/1.5);
                    
                    params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(DimensionUtil.dpToPx(spot.context, 10)));

                    params1.leftMargin = 0;
                    params1.topMargin = (int)(DimensionUtil.dpToPx(spot.context, 240)) - (int)(scrollY/1.5);

                    params2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params2.rightMargin = (int) DimensionUtil.dpToPx(context, 40);
                    params2.gravity = Gravity.RIGHT;
                    params2.topMargin = photoMeasuredHeight - (int)(scrollY/1.3) - findViewById(R.id.start_spot_chat).getMeasuredHeight() / 2;
                    
    				params3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    				params3.rightMargin = (int) DimensionUtil.dpToPx(context, 40);
    				params3.gravity = Gravity.RIGHT;
    				params3.topMargin = -(int)(scrollY/2.0) + findViewById(R.id.start_spot_recs).getMeasuredHeight() / 2;

                    photoView.setLayoutParams(params);
                    shadowLayout.setLayoutParams(params1);
                    findViewById(R.id.start_spot_chat).setLayoutParams(params2);
                    findViewById(R.id.start_spot_recs).setLayoutParams(params3);
                    
                } else {
                    
                	isScrolled = false;
                }
            }
		});
		
		infoDisclosure.setOnClickListener(this);
		intInfoDisclosure.setOnClickListener(this);
		approachDisclosure.setOnClickListener(this);
		intApproachDisclosure.setOnClickListener(this);
		
	    // Reset so that only this screen's missing images are counted by the calls below.
	    pendingImageCount = 0;
	    MarkerIcon topicon = loadSpotImage(context, buildCornerQuery(spotHash, regionHash, 0), 0);
	    
	    Bitmap bm = null;
	    int mResizeType = 0;
	    // A null icon, which happens only when the images query gives no cursor, falls back to the
	    // black bar image.
	    if (topicon == null) {
			bm = BitmapFactory.decodeResource(getResources(), R.mipmap.black_bar);
	    }
	    else {
	    	bm = topicon.iconBitmap;
	    	mResizeType = topicon.sortOrder;
	    }

		showPhoto(bm, mResizeType, photoView);

		// The receiver and a blocking progress dialog are used only when downloads are pending and
		// the device is online. Cancelling the dialog leaves the screen through onBackPressed.
		if (pendingImageCount > 0 && new NetworkChecker(this).isConnected()) {
			final IntentFilter pushFilter = new IntentFilter("com.postas.android.melnetia.BROADCAST_DOWNLOAD_IMAGE");
			pushFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new SpotDownloadReceiver();
			LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, pushFilter);
			
			progressDialog = new ProgressDialog(this, R.style.transparentDialog);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					onBackPressed();
				}
			});
			progressDialog.show();
		}

		// A fully cached spot shows "clear"; otherwise the text is "get paper" when the spot has a
		// teaser and the region a paper guide, and "download" in all other cases.
		if (isDownloaded(regionHash, spotHash)) {
			findViewById(R.id.info_spot_download_button).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_spot_clear_selector));
			((TextView) findViewById(R.id.info_spot_download_button_text)).setText(getResources().getString(R.string.clear));
		} else {
			findViewById(R.id.info_spot_download_button).setBackgroundDrawable(getResources().getDrawable(R.drawable.info_spot_downloads_selector));
			if (hasTeaser && hasPaperMap) {
				((TextView) findViewById(R.id.info_spot_download_button_text)).setText(getResources().getString(R.string.get_paper));
			}
			else {
				((TextView) findViewById(R.id.info_spot_download_button_text)).setText(getResources().getString(R.string.download));
			}
		}

		final FloatingActionButton spotChatStart = (FloatingActionButton) findViewById(R.id.start_spot_chat);
		spotChatStart.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Users whose userhasnick preference is below 1 get a login prompt instead of the
				// chat.
				SharedPreferences pref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);           
	            if (pref.getInt("userhasnick", 0) < 1) {
	                LoginPrompt login = new LoginPrompt(context);
	                login.show();
	                return;
	            }
				
				Intent spotChatIntent = new Intent(context, ACChats.class);
				// The chat is keyed by "regionHash_spotHash" and titled "spot name. region name".
				spotChatIntent.putExtra("spot_chat_hash", regionHash + "_" + spotHash);
				spotChatIntent.putExtra("spot_chat_name", name + ". " + regionName);
				startActivity(spotChatIntent);
			}
						
		});
		
		// RECS
		final FloatingActionButton recButton = (FloatingActionButton) findViewById(R.id.start_spot_recs_button);
		recButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, ACRecs.class);
				// An empty sectorhash asks ACRecs for the whole spot rather than one sector.
				intent.putExtra("sectorhash", "");
				intent.putExtra("spothash", spotHash);
		    	intent.putExtra("regionhash", regionHash);
		    	intent.putExtra("name", name);
				startActivity(intent);
			}
		});
		
		// For gyms, corner 1 is the plan image and corner 2 the tappable area image; the area
		// image is loaded only when a plan image exists.
		if (isGym) {
		    MarkerIcon gymicon = loadSpotImage(context, buildCornerQuery(spotHash, regionHash, 1), 1);	// Returns a gym plan image
		    
			if (gymicon != null) {
				findViewById(R.id.info_spot_gym_plan).setVisibility(View.VISIBLE);
				ImageView gymPlanImage = (ImageView) findViewById(R.id.info_spot_gym_plan_image);
				gymPlanImage.setImageBitmap(gymicon.iconBitmap);
				
			    MarkerIcon areaicon = loadSpotImage(context, buildCornerQuery(spotHash, regionHash, 2), 2);	// Returns Sector Areas image
				
				if (areaicon != null) {
					areasImage = (ImageView) findViewById(R.id.info_spot_selectable_areas);
					areasImage.setImageBitmap(areaicon.iconBitmap);
					
					// Returning true for every event consumes the gesture, which keeps ACTION_UP
					// coming. The tap is read from areasBitmap, the on-screen snapshot, so view
					// coordinates map straight to pixels.
					areasImage.setOnTouchListener(new View.OnTouchListener() {
			
						public boolean onTouch(View view, MotionEvent event) {
							
							switch (event.getAction()) {
								case MotionEvent.ACTION_UP:
				
									int touchX=(int)event.getX();
				                	int touchY=(int)event.getY();
				                	
				                	int pixel;
				                	try {
				                		pixel = areasBitmap.getPixel(touchX,touchY);
				                	}
				                	catch (Exception e) {
				                		// A null snapshot or a touch outside the bitmap throws;
				                		// pixel 0 is then treated as a miss.
				                		pixel = 0;
				                	}
				                	
				                	int idx = RouteUtils.findNearestColorIndex(pixel);
				                	
				                	Log.e("AREA", ": " 
				                		+ Integer.toString(Color.red(pixel)) + "," 
				                		+ Integer.toString(Color.green(pixel)) + "," 
				                		+ Integer.toString(Color.blue(pixel)) + " -- " 
				                		+ Integer.toString(RouteUtils.findNearestColorIndex(pixel)));
				                	
				                	if (pixel != 0) {	// Sector Hit
				                		// The nearest-colour index is used as a position in the
				                		// sector list, so the area colours follow the list's name
				                		// order.
				                		if (idx < sectorList.getCount()) {
											
				                			progressDialog = new ProgressDialog(context, R.style.transparentDialog);
											progressDialog.setCanceledOnTouchOutside(false);
											progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

												@Override
												public void onCancel(DialogInterface dialog) {
													onBackPressed();
												}
											});
											progressDialog.show();
											
											// Lets onResume dismiss this progress dialog when the
											// user returns from the sector screen.
											sectorDialogShown = true;
											openSector(idx);
				                		}
				                		else {
				                			// this.sectorCount is non-zero only when no sector
				                			// rows matched while the views were bound, so this
				                			// download offer appears only while the list is empty
				                			// and the spot reports an estimated count.
				                			if (sectorList.getCount() < sectorCount) {
				                				
				                				final MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
				                				
				                				if (isGym) {
				                					builder.content(R.string.download_zone);
				                				}
				                				else {
				                					builder.content(R.string.download_sector);
				                				}
				                				builder.positiveText(R.string.DOWNLOAD);
				                				builder.negativeText(R.string.cancel);
				                				builder.onPositive(new MaterialDialog.SingleButtonCallback() {
													@Override
													public void onClick(MaterialDialog dialog, DialogAction which) {
														downloadSpot(null);
													}
													
												})
				                				.show();
				                			}
				                		}	                	
				                	}
									break;
							}
							return true;
						}
					
					});
					
				}
			}
			
		}
		
		// Teaser spots reuse the corner-1 image as a preview plan; for a gym with a teaser the gym
		// branch has already set the same image view.
		if (hasTeaser) {
			
		    MarkerIcon gymicon = loadSpotImage(context, buildCornerQuery(spotHash, regionHash, 1), 1);	// Returns a gym plan image
		    
			if (gymicon != null) {
				
				String teaserMapNames = getMapNames(this, spotHash, regionHash);
				
				findViewById(R.id.info_spot_gym_plan).setVisibility(View.VISIBLE);
				findViewById(R.id.info_spot_teser_button_block).setVisibility(View.VISIBLE);
				ImageView gymPlanImage = (ImageView) findViewById(R.id.info_spot_gym_plan_image);
				gymPlanImage.setImageBitmap(gymicon.iconBitmap);
				findViewById(R.id.info_spot_teaser_block).setVisibility(View.VISIBLE);
				
				// name and the map names are wrapped in <strong>, which Html.fromHtml renders in
				// bold.
				String teaserString = String.format(Locale.getDefault(), "%s<strong>%s</strong>%s<strong>%s</strong>%s%s%s",
						              getResources().getString(R.string.teaser_text_1), " " + name + " ",
						              getResources().getString(R.string.teaser_text_2), " " + teaserMapNames,
						              getResources().getString(R.string.teaser_text_3), " " + name,
						              getResources().getString(R.string.teaser_text_4));
				
				Spanned spanned = Html.fromHtml(teaserString);
				
				TextView teaserTextView = ((TextView) findViewById(R.id.info_spot_teaser));
				
				teaserTextView.setText(spanned);
				
				findViewById(R.id.info_spot_teaser_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, TeaserDescriptionActivity.class);
						intent.putExtra("hash", spotHash);
						intent.putExtra("regionHash", regionHash);
						intent.putExtra("name", name);
						startActivity(intent);	
					}
				});
				
			}
		}
    }

    /**
     * The action bar's up arrow behaves like the back button.
     */
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
          switch (item.getItemId()) {
          case android.R.id.home:
            	onBackPressed();
	            return true;
	      default: 
				return super.onOptionsItemSelected(item);
          } 
    }

	/**
	 * The cancel works because PendingIntent matches on the request code (1) and
	 * Intent.filterEquals, which ignores extras. The broadcast target has to stay AlarmReceiver
	 * for the cancel to hit the alarm set in onResume.
	 */
	@Override
	public void onPause() {
		// Unregister for alarm.
		Intent alarmIntent1 = new Intent(this, AlarmReceiver.class);
		alarmIntent1.putExtra("code", 13);

		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			alarmIntent = PendingIntent.getBroadcast(this, 1, alarmIntent1, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		else
			alarmIntent = PendingIntent.getBroadcast(this, 1, alarmIntent1, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		alarmManager.cancel(alarmIntent);
		super.onPause();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-arms the alarm through AlarmReceiver.set; onPause cancels it.
		AlarmReceiver.set(this);
		
		// Closes the progress dialog shown when a sector was opened from the area image.
		if (progressDialog != null && sectorDialogShown) {
			sectorDialogShown = false;
			progressDialog.dismiss();
		}
			

		SharedPreferences sectorsFirstTimeSettings = this.context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sectorsFirstTimeSettings.edit();
		// The flag is saved as soon as the dialog is shown, so it appears once per install; any
		// touch inside it dismisses it.
		boolean activityVisitedFirstTime = sectorsFirstTimeSettings.getBoolean("spotchatfirstdescription______", false);
		
		if (!activityVisitedFirstTime) {
			firstTimeDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar) {			
			    @Override
			    public boolean onTouchEvent(MotionEvent event) {
			       dismiss();               
			       return true;
			    }
			};
			firstTimeDialog.setContentView(R.layout.first_time_spot_chat_description_dialog);

			firstTimeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
			firstTimeDialog.setCancelable(true);
			firstTimeDialog.show();
			editor.putBoolean("spotchatfirstdescription______", true);
			editor.apply();		
		}
		
		// The recs count is refreshed on each resume, since it may change while the user is on
		// another screen.
		if (context != null && regionHash != null && spotHash != null) {
			// Sort out recs
			int pubRecs = ACRecs.countRoutes(context, regionHash, spotHash, "");
			
			if (pubRecs > 0) {
				TextView recsTV = (TextView) findViewById(R.id.spot_recs_count);
				String numRecStr = Integer.toString(pubRecs);
				recsTV.setText(numRecStr);
			}
			else {
				findViewById(R.id.start_spot_recs).setVisibility(View.INVISIBLE);
			}
		}
		
	}
    
	@Override
	protected void onDestroy() {
		// downloadReceiver is non-null only when onCreate registered it.
		if (downloadReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
		}
		super.onDestroy();
	}
    
    public void sectorAreaClick(View view) {
		
		Log.e("AAAA!!!", "Click");
		
	}
}
