/*
 * Shows regions, spots, sectors, signs and recorded tracks from the app's content provider on a
 * Google Map, with icons that change with zoom. onMapReady sets up icons and listeners, restores
 * the stored camera and map type, loads regions and calls refreshMapContent, which each camera
 * change repeats: it queries a box around the camera target, keeps markers whose hash is already
 * loaded, drops those that left, redraws tracks when the regions in view change and restyles every
 * marker. The markers map ties each marker id to its MapItem; selectMarker sets selectedItem from
 * it for the info window, its click handler and the contact dialog.
 */
package com.melnetia.melnetia;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.melnykov.fab.FloatingActionButton;


import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Drives the map screen. It keeps one MapItem per map object in markers, keyed by the id from
 * callback.getId(), and reloads spots, sectors, signs and tracks from the content provider whenever
 * refreshMapContent runs. The static fields are shared by every instance.
 */
public class MapController implements OnMapReadyCallback {
    /**
     * Only fine location is asked for, in checkLocationPermission under request code 1339,
     * although startLocationUpdates also goes ahead with coarse location alone.
     */
    private static final String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
    private static final PatternItem dotPattern = new Dot();
    private static final PatternItem dashPattern10 = new Dash(10);
    private static final PatternItem gapPattern2 = new Gap(2);
    /**
     * Gap first, then dot; every track polyline drawn by loadTracks gets this dotted look.
     */
    private static final List patternList = Arrays.asList(gapPattern2, dotPattern);
    /**
     * Static, so it is shared by every controller. loadTracks removes each pin's line from the map
     * before replacing this list, and updateTrackWidths restyles the pins it holds. Each pin pairs
     * a track polyline with the average of that track's points.
     */
    public static List trackPins;
    /**
     * Static outline of the selected sector's approach path. selectMarker removes the old one
     * whenever any item is selected and draws a new one only for sectors that have path data.
     */
    public static Polygon sectorCurve;
    /**
     * Static handle to the offline tile layer, kept so setMapType can remove it before adding
     * another.
     */
    public static TileOverlay tileOverlay;
    private static String storagePath = "";
    /**
     * When a clicked marker is this one, selectMarker uses pinItem instead of looking the marker
     * up in markers; a map click takes it off the map.
     */
    public Marker currentMarker;
    public MapItem pinItem;
    /**
     * Pink pin placed by moveToLocation; the next marker click or map click removes it.
     */
    public Marker pinMarker;
    public GoogleMap map;
    /**
     * Starts from the stored last GPS position in onMapReady and is then overwritten by each
     * location update. zoomToCurrentLocation, buildLocationIntent and the region info window read
     * it, so they expect onMapReady to have run first.
     */
    public Location lastLocation;
    private BitmapDescriptor redSmallIcon;
    private BitmapDescriptor redIcon;
    private BitmapDescriptor orangeSmallIcon;
    private BitmapDescriptor graySmallIcon;
    private BitmapDescriptor orangeIcon;
    private BitmapDescriptor grayIcon;
    private BitmapDescriptor greenSmallIcon;
    private BitmapDescriptor greenIcon;
    private BitmapDescriptor blueIcon;
    private BitmapDescriptor pinkIcon;
    private BitmapDescriptor bookIcon;
    BitmapDescriptor bearingIcon;
    Marker bearingMarker, userLocationMarker;
    Circle accuracyCircle;
    ArrayList spotList;
    ArrayList signList;
    /**
     * Set when a REGION is selected. refreshMapContent clears it and hides the route-count bar
     * once no spot of that region lies in the ±3 degree spot box around the camera.
     */
    MapItem selectedRegion;
    /**
     * Set by selectMarker and cleared by a map click. The info window adapter, the info-window
     * click handler and ContactDialogListener read it directly, so each of them relies on a marker
     * having been selected first.
     */
    MapItem selectedItem;
    /**
     * currentZoom is the zoom of the latest refresh. previousZoom only moves when the zoom has
     * changed by more than one level since it was last set, so updateTrackWidths compares against
     * the last large jump, not the last refresh.
     */
    float currentZoom;
    float previousZoom;
    /**
     * Start point passed by the caller; onMapReady jumps there and drops a pin unless both
     * coordinates are 0.
     */
    Double startLatitude, startLongitude;
    float startZoom;
    /**
     * Folder segment of the tile path in getTileUrl. selectMarker sets it to the hash of the
     * selected region, so offline tiles come from the last region the user picked.
     */
    private String regionHash = "";
    Context context;
    /**
     * Raw contact values behind the dialog rows. buildContactOptions writes only as many slots as
     * the item has contacts, so with two contacts slots 0 and 1 are rewritten and slot 2 keeps
     * whatever an earlier item left there.
     */
    String[] contactOptions = new String[3];
    CameraPosition cameraPosition;
    FloatingActionButton zoomInFab;
    FloatingActionButton zoomOutFab;
    FloatingActionButton locateFab;
    /**
     * Marker id to MapItem. Being a ConcurrentHashMap, its key-set iterator tolerates the removals
     * the loaders make inside their loops, so no ConcurrentModificationException is thrown.
     */
    ConcurrentHashMap markers;
    /**
     * Region hashes of the sectors found by the last loadSectorsInView. refreshMapContent reloads
     * tracks only when a new set differs from this one.
     */
    HashSet loadedRegions;
    boolean myLocationEnabled;
    MapViewActivity activity;
    /**
     * Hashes of spots the user cannot open. The spot loaders add to it and sector icons turn gray
     * when their spothash is listed; entries are only ever added in this class.
     */
    ArrayList hiddenSpotHashes;
    TileProvider tileProvider;
    public MapTileCache tileCache;
    private BitmapDescriptor userDotIcon;
    /**
     * Small (typeIcons) and large (selectedTypeIcons) sign icons whose list index equals the
     * SignType ordinal. onMapReady fills both, and index 23 is also used for sectors whose res3int
     * is not 0.
     */
    private ArrayList selectedTypeIcons;
    private ArrayList typeIcons;
    LocationRequest locationRequest;
    public boolean showSos;
    SupportMapFragment mapFragment;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private int accuracyFillColor;
    private int accuracyStrokeColor;
    /**
     * Purchase keys from RouteUtils, handed to every InfoRegion access check in the loaders.
     */
    ArrayList excludedRegions;
    /**
     * -1 means no route-type filter. Any other value is a bit mask ANDed with each item's
     * routeTypes in updateMarkerVisibility, and it is also passed on under "filter" by
     * buildBaseIntent.
     */
    int filter;
    /**
     * With the defaults 3 and 31 isVisibleAtZoom skips every grade check; any other pair filters
     * spots, sectors and boulder or start signs by grade range.
     */
    int minLevel;
    int maxLevel;

    public MapController(SupportMapFragment mapFragment, FloatingActionButton locateFab, FloatingActionButton zoomInFab, FloatingActionButton zoomOutFab, Context context, Double startLatitude, Double startLongitude, float startZoom) {
        this.loadedRegions = new HashSet();
        this.selectedTypeIcons = new ArrayList();
        this.typeIcons = new ArrayList();
        this.myLocationEnabled = false;
        this.locateFab = locateFab;
        this.zoomInFab = zoomInFab;
        this.zoomOutFab = zoomOutFab;
        this.mapFragment = mapFragment;
        this.markers = new ConcurrentHashMap();
        this.context = context;
        this.startLatitude = startLatitude;
        this.startLongitude = startLongitude;
        this.startZoom = startZoom;
        this.showSos = false;
        this.hiddenSpotHashes = new ArrayList();
        this.accuracyStrokeColor = Color.argb(80, 130, 182, 228);
        this.accuracyFillColor = Color.argb(81, 130, 182, 228);

        // The context must be a MapViewActivity or this cast throws; showRouteCount, hideInfoBar,
        // the map click handler and selectMarker use its views and sheet.
        this.activity = ((MapViewActivity) context);
        this.filter = -1;
        this.minLevel = 3;
        this.maxLevel = 31;
        this.excludedRegions = RouteUtils.getPurchaseKeys(this.context);
        // Tiles of 256 pixels are resolved to local JPEG files. addTileOverlay wraps this provider
        // in a MapTileCache before handing it to the map, so the map never calls it directly.
        this.tileProvider = new UrlTileProvider(256, 256) {
            @Override
            public synchronized URL getTileUrl(int x, int y, int zoom) {
                // Example: storagePath "/s", regionHash "r1", zoom 12, x 2200, y 1400 gives
                // /s/mapcache/r1/12/2200/1400.jpg. storagePath is static and only set in onMapReady(), so
                // paths built before that start from an empty prefix.
                String path = String.format(Locale.US, "%s/%s/%d/%d/%d.jpg", MapController.storagePath + File.separator + "mapcache", MapController.this.regionHash, zoom, x, y);
                try {
                    return new File(path).toURI().toURL();
                } catch (MalformedURLException muf) {
                    // The checked exception is rethrown unchecked, which keeps getTileUrl within
                    // the provider's signature.
                    throw new AssertionError(muf);
                }
            }
        };
    }

    /**
     * Same extras as buildBaseIntent; used for sectors without child hashes.
     */
    private Intent buildPlainIntent(Class cls, MapItem selectedItem) {
        Intent i = this.buildBaseIntent(cls, selectedItem);
        return i;
    }

    /**
     * Same extras as buildBaseIntent plus the page range that a boulder sign points at.
     */
    private Intent buildPagedIntent(Class cls, MapItem selectedItem, int pageStart, int pageEnd) {
        Intent i = this.buildBaseIntent(cls, selectedItem);
        i.putExtra("pagestart", pageStart);
        i.putExtra("pageend", pageEnd);
        return i;
    }

    /**
     * Putting "page" again replaces the 0 written by buildBaseIntent with the page given here.
     */
    private Intent buildRouteIntent(Class cls, MapItem selectedItem, int page, String routeHash) {
        Intent i = this.buildBaseIntent(cls, selectedItem);
        i.putExtra("page", page);
        i.putExtra("routehash", routeHash);
        return i;
    }

    /**
     * For sectors that have child hashes: the item's note travels as "childhashes" and extraValue5
     * and extraValue6 as "numboulders" and "numroutes", without the filter and flag extras that
     * buildBaseIntent adds.
     */
    private Intent buildSpotIntent(Class cls, MapItem selectedItem) {
        Intent i = new Intent(this.context, cls);
        i.putExtra("hash", selectedItem.hash);
        i.putExtra("name", selectedItem.name);
        i.putExtra("intname", selectedItem.intName);
        i.putExtra("regionhash", selectedItem.regionHash);
        i.putExtra("spotname", selectedItem.spotName);
        i.putExtra("spothash", selectedItem.spotHash);
        i.putExtra("childhashes", selectedItem.note);
        i.putExtra("numboulders", selectedItem.extraValue5);
        i.putExtra("numroutes", selectedItem.extraValue6);
        return i;
    }

    /**
     * Extras shared by the sector screens. spotname and spotteased carry spotName and sortKey,
     * which loadSpotInfo fills from the spot row, so callers run loadSpotInfo on the item before
     * building this intent.
     */
    private Intent buildBaseIntent(Class cls, MapItem selectedItem) {
        Intent i = new Intent(this.context, cls);
        i.putExtra("hash", selectedItem.hash);
        i.putExtra("name", selectedItem.name);
        i.putExtra("intname", selectedItem.intName);
        i.putExtra("regionhash", selectedItem.regionHash);
        i.putExtra("spotname", selectedItem.spotName);
        i.putExtra("spothash", selectedItem.spotHash);
        i.putExtra("countryid", selectedItem.countryId);
        i.putExtra("page", 0);
        i.putExtra("filter", this.filter);
        i.putExtra("nophoto", selectedItem.sectorRes2);
        i.putExtra("isforboulder", selectedItem.sectorRes1);
        i.putExtra("teased", selectedItem.sectorRes4);
        i.putExtra("spotteased", selectedItem.sortKey);
        return i;
    }

    /**
     * Adds the last GPS fix, so lastLocation must be set; onMapReady restores it from preferences
     * before any marker can be clicked.
     */
    private Intent buildLocationIntent(Class cls, MapItem selectedItem) {
        Intent i = new Intent(this.context, cls);
        i.putExtra("hash", selectedItem.hash);
        i.putExtra("name", selectedItem.name);
        i.putExtra("intname", selectedItem.intName);
        i.putExtra("regionhash", selectedItem.regionHash);
        i.putExtra("countryid", selectedItem.countryId);
        i.putExtra("gpslat", this.lastLocation.getLatitude());
        i.putExtra("gpslng", this.lastLocation.getLongitude());
        return i;
    }

    /**
     * Smallest intent: identity and country only, used when opening a region.
     */
    private Intent buildCountryIntent(Class cls, MapItem selectedItem) {
        Intent i = new Intent(this.context, cls);
        i.putExtra("hash", selectedItem.hash);
        i.putExtra("name", selectedItem.name);
        i.putExtra("intname", selectedItem.intName);
        i.putExtra("countryid", selectedItem.countryId);
        return i;
    }

    /**
     * Used by ContactDialogListener to build the mail intent from the item's email field.
     */
    final String getMailtoUri(MapItem item) {
        return "mailto:" + item.email;
    }

    private void detectCountry(Location lastLocation) {
        // Runs the geocoder on the shared AsyncTask pool, off the main thread; onPostExecute then
        // writes preferences on the main thread. The location callback starts one task per fix
        // until the flag is stored, so several lookups may be in flight at once.
        new AsyncTask<Void, Void, String>() {
            final float latitude;
            final float longitude;
            List addresses = null;
            Geocoder geocoder;
            String countryCode = null;

            {
                // The instance initializer copies the coordinates while still on the calling
                // thread, before the task is queued.
                this.latitude = (float) lastLocation.getLatitude();
                this.longitude = (float) lastLocation.getLongitude();
                this.geocoder = new Geocoder(MapController.this.context);
            }

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    // Asks for at most one address. An empty result makes get(0) throw
                    // IndexOutOfBoundsException, which is caught and leaves countryCode null.
                    this.addresses = this.geocoder.getFromLocation(this.latitude, this.longitude, 1);
                    this.countryCode = ((Address) this.addresses.get(0)).getCountryCode();
                } catch (IOException ioe) {
                    // Catch network or other I/O problems...
                    ioe.printStackTrace();
                    return this.countryCode;
                } catch (IndexOutOfBoundsException ioobe) {
                    // No address found for this location...
                    ioobe.printStackTrace();
                    return this.countryCode;
                }
                // We have a valid address...
                return this.countryCode;
            }

            @Override
            protected void onPostExecute(String countryCode) {
                // A null code writes nothing, not even the flag, so the next fix tries the lookup
                // again.
                if (countryCode != null) {
                    Log.d("ALGPSC", countryCode);
                    SharedPreferences prefs = MapController.this.context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    // US, CA and MX set gradesys 1 and DE sets 2. Any other country leaves
                    // gradesys as it was but still stores first_time_location__, which stops
                    // further lookups.
                    if (countryCode.equals("US") || countryCode.equals("CA") || countryCode.equals("MX")) {
                        editor.putInt("gradesys", 1);
                    }
                    if (countryCode.equals("DE")) {
                        editor.putInt("gradesys", 2);
                    }
                    editor.putBoolean("first_time_location__", true);
                    editor.commit();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Coordinates are stored as the raw bits of a double in a long. A missing key gives bits 0,
     * which decode to 0.0, so with nothing stored lastLocation is the point 0,0.
     */
    private void restoreLastLocation() {
        SharedPreferences prefs = this.context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        double lastlat = Double.longBitsToDouble(prefs.getLong("lastgpsposlat", 0));
        double lastlng = Double.longBitsToDouble(prefs.getLong("lastgpsposlng", 0));
        this.lastLocation = new Location("");
        this.lastLocation.setLatitude(lastlat);
        this.lastLocation.setLongitude(lastlng);
    }

    /**
     * Same long-bits encoding as restoreLastLocation; with nothing stored the camera goes to 0,0
     * at zoom 0 until refreshMapContent or a start point moves it.
     */
    private void restoreCameraPosition() {
        SharedPreferences prefs = this.context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        double lastlat = Double.longBitsToDouble(prefs.getLong("lastposlat", 0));
        double lastlng = Double.longBitsToDouble(prefs.getLong("lastposlng", 0));
        float lastzoom = prefs.getFloat("lastposzoom", 0f);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(lastlat, lastlng)).zoom(lastzoom).build();
        this.map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Calls marker.remove() on every existing pin and starts a new trackPins list before the null
     * check, so a null regions set leaves the list empty.
     */
    private void loadTracks(CameraPosition position, HashSet<String> regions) {
        List<MapPin> pins = MapController.trackPins;
        if (pins != null && pins.size() > 0) {
            for (MapPin pin : pins) {
                pin.marker.remove();
            }
        }
        MapController.trackPins = new ArrayList();
        if (regions == null) {
            return;
        }
        // Builds an SQL IN list as text. Regions a and b give "('a','b',"; dropping the last
        // character and adding ")" gives "('a','b')". An empty set first becomes "()", the
        // substring cuts it back to "(" and the final ")" restores "()", which matches no row.
        String regionsStr = "(";
        if (regions.isEmpty()) {
            regionsStr = regionsStr + ")";
        }
        for (String region : regions) {
            regionsStr = regionsStr + "'" + region + "',";
        }
        regionsStr = regionsStr.substring(0, regionsStr.length() - 1) + ")";
        String WHERE = "regionhash IN " + regionsStr;
        final ContentResolver contentResolver = this.context.getContentResolver();
        Cursor cursor = contentResolver.query(ACContentProvider.TRACKS_URI, null, WHERE, null, null);

        // One polyline per row; each row is one recorded track.
        while (cursor.moveToNext()) {
            byte[] trackSpline = cursor.getBlob(cursor.getColumnIndexOrThrow("trackspline"));

            // The blob is read as 16-byte records with latitude as a double at offset 0 and
            // longitude at offset 8, in ByteBuffer's default big-endian order. A 48-byte blob
            // yields three points read at offsets 0, 16 and 32.
            ByteBuffer bb = ByteBuffer.wrap(trackSpline);
            long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("starttime"));
            String trackName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            int res1int = cursor.getInt(cursor.getColumnIndexOrThrow("res1int"));

            PolylineOptions trackPolylineOptions = new PolylineOptions().width((float) 6);
            // res1int above 0 selects the red track color, 0 or less the normal track color.
            if (res1int > 0) {
                trackPolylineOptions.color(this.context.getResources().getColor(com.melnetia.melnetia.R.color.red_track_color));
            } else {
                trackPolylineOptions.color(this.context.getResources().getColor(com.melnetia.melnetia.R.color.track_color));
            }
            double avg_lat = 0;
            double avg_lng = 0;
            for (int i = 0; i < trackSpline.length; i = i + (4 * 4)) {
                double lat = bb.getDouble(i);
                double lng = bb.getDouble(i + 8);
                trackPolylineOptions.add(new LatLng(lat, lng));
                avg_lat += lat;
                avg_lng += lng;
            }
            // Divides the sums by the record count, so for a 48-byte blob both sums are divided by
            // 3. The average becomes the pin position from which updateTrackWidths measures
            // distance to the camera.
            avg_lat = avg_lat / (trackSpline.length / (4 * 4));
            avg_lng = avg_lng / (trackSpline.length / (4 * 4));

            Polyline polyline = this.map.addPolyline(trackPolylineOptions);

            MapPin mapPin = new MapPin(polyline, new LatLng(avg_lat, avg_lng));
            MapController.trackPins.add(mapPin);
            // A z-index of 1000 draws tracks above shapes with lower values, such as the sector
            // outline at 5.
            polyline.setZIndex(1000);
            polyline.setVisible(true);
            polyline.setJointType(2);
            polyline.setPattern(patternList);
        }
        cursor.close();
    }

    /**
     * Replaces every REGION marker with one per row of the regions table; regions are not limited
     * to the camera box and are loaded only from onMapReady.
     */
    private void loadRegions() {
        this.removeMarkersOfType(MapItem.ItemType.REGION);
        final ContentResolver contentResolver = this.context.getContentResolver();
        Cursor cursor = contentResolver.query(ACContentProvider.REGIONS_URI, null, null, null, null);

        while (cursor.moveToNext()) {
            MapItem.ItemType itemType = MapItem.ItemType.REGION;
            Marker callback = this.createMarker(itemType, cursor);
            MapItem item = new MapItem(this.context, itemType, cursor, callback);
            // A region is access-checked only when it is not free, or when it is extended and
            // RouteUtils reports the install expired; if InfoRegion then refuses access,
            // item.visible is set.
            if ((item.extended && RouteUtils.hasInstallExpired(this.context)) || !item.free) {
                if (!InfoRegion.canAccessRegion(this.context, cursor, this.excludedRegions)) {
                    item.visible = true;
                }
            }
            // The key is the id returned by callback.getId(). selectMarker looks items up by the same
            // id.
            this.markers.put(callback.getId(), item);
        }

        cursor.close();
    }

    /**
     * Copies name and res2int of the item's spot into spotName and sortKey; with no matching row
     * both keep their previous values.
     */
    private void loadSpotInfo(MapItem selectedItem) {
        final ContentResolver contentResolver = this.context.getContentResolver();
        String WHERE = "regionhash = '" + selectedItem.regionHash + "' AND hash = '" + selectedItem.spotHash + "'";
        Cursor cursor = contentResolver.query(ACContentProvider.SPOTS_URI, null, WHERE, null, null);

        if (cursor.moveToFirst()) {
            selectedItem.spotName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            selectedItem.sortKey = cursor.getInt(cursor.getColumnIndexOrThrow("res2int"));
        }
        cursor.close();
    }

    /**
     * Removes the map marker first, then the entry, so no drawn marker is left without its
     * MapItem.
     */
    private void removeMarkersOfType(MapItem.ItemType itemType) {
        for (Object o : this.markers.keySet()) {
            String key = (String) o;
            if (((MapItem) this.markers.get(key)).itemType == itemType) {
                ((MapItem) this.markers.get(key)).callback.remove();
                this.markers.remove(key);
            }
        }
    }

    /**
     * Reloads every sector of the given regions and spots. createSpotMarker reads
     * hiddenSpotHashes, so spots must be loaded first for the gray icons to be right.
     */
    void loadSectors(ArrayList<MapItem> regionList, ArrayList<MapItem> spotList) {
        this.removeMarkersOfType(MapItem.ItemType.SECTOR);

        String regionsStr = "(";
        if (regionList.isEmpty()) {
            regionsStr = regionsStr + ")";
        }
        for (MapItem item : regionList) {
            regionsStr = regionsStr + "'" + item.hash + "',";
        }
        regionsStr = regionsStr.substring(0, regionsStr.length() - 1) + ")";

        String spotsStr = "(";
        if (spotList.isEmpty()) {
            spotsStr = spotsStr + ")";
        }
        for (MapItem item : spotList) {
            spotsStr = spotsStr + "'" + item.hash + "',";
        }
        spotsStr = spotsStr.substring(0, spotsStr.length() - 1) + ")";

        // Both lists must match; an empty list on either side gives "IN ()", which matches no row.
        String WHERE = "regionhash IN " + regionsStr + " AND spothash IN " + spotsStr;
        final ContentResolver contentResolver = this.context.getContentResolver();
        Cursor cursor = contentResolver.query(ACContentProvider.SECTORS_URI, null, WHERE, null, null);

        while (cursor.moveToNext()) {
            Marker callback = this.createSpotMarker(cursor, this.hiddenSpotHashes);
            MapItem item = new MapItem(this.context, MapItem.ItemType.SECTOR, cursor, callback);
            this.markers.put(callback.getId(), item);
        }

        cursor.close();
    }

    /**
     * Same list building as loadSectors; here the old SIGN markers are removed only after the
     * lists are built.
     */
    void loadSigns(ArrayList<MapItem> regionList, ArrayList<MapItem> spotList) {

        String regionsStr = "(";
        if (regionList.isEmpty()) {
            regionsStr = regionsStr + ")";
        }
        for (MapItem item : regionList) {
            regionsStr = regionsStr + "'" + item.hash + "',";
        }
        regionsStr = regionsStr.substring(0, regionsStr.length() - 1) + ")";

        String spotsStr = "(";
        if (spotList.isEmpty()) {
            spotsStr = spotsStr + ")";
        }
        for (MapItem item : spotList) {
            spotsStr = spotsStr + "'" + item.hash + "',";
        }
        spotsStr = spotsStr.substring(0, spotsStr.length() - 1) + ")";

        this.removeMarkersOfType(MapItem.ItemType.SIGN);
        String WHERE = "regionhash IN " + regionsStr + " AND spothash IN " + spotsStr;
        final ContentResolver contentResolver = this.context.getContentResolver();
        Cursor cursor = contentResolver.query(ACContentProvider.LANDSIGNS_URI, null, WHERE, null, null);

        while (cursor.moveToNext()) {
            MapItem.ItemType itemType = MapItem.ItemType.SIGN;
            Marker callback = this.createMarker(itemType, cursor);
            MapItem item = new MapItem(this.context, itemType, cursor, callback);
            this.markers.put(callback.getId(), item);
        }

        cursor.close();
    }

    /**
     * Reloads every spot of the given regions and records the ones the user cannot open.
     */
    void loadSpots(ArrayList<MapItem> regionList) {
        this.removeMarkersOfType(MapItem.ItemType.SPOT);

        String regionsStr = "(";
        if (regionList.isEmpty()) {
            regionsStr = regionsStr + ")";
        }
        for (MapItem item : regionList) {
            regionsStr = regionsStr + "'" + item.hash + "',";
        }
        regionsStr = regionsStr.substring(0, regionsStr.length() - 1) + ")";

        String WHERE = "regionhash IN " + regionsStr;
        final ContentResolver contentResolver = this.context.getContentResolver();
        Cursor cursor = contentResolver.query(ACContentProvider.SPOTS_URI, null, WHERE, null, null);

        while (cursor.moveToNext()) {
            MapItem.ItemType itemType = MapItem.ItemType.SPOT;
            Marker callback = this.createMarker(itemType, cursor);
            MapItem item = new MapItem(this.context, itemType, cursor, callback);
            MapItem mapRegion = null;
            // mapRegion ends as the last listed region whose hash equals the spot's regionHash.
            for (MapItem _item : regionList) {
                if (item.regionHash.equals(_item.hash)) {
                    mapRegion = _item;
                }
            }
            // A spot ends up flagged, with its hash added to hiddenSpotHashes, when it is not free
            // and canAccessSpot refuses it. Unlike loadSpotsInView this does not check for a hash
            // already in the list.
            if (((mapRegion != null && !mapRegion.free) || !item.free) && !item.free
                    && !InfoRegion.canAccessSpot(this.context, cursor, this.excludedRegions)) {
                item.visible = true;
                this.hiddenSpotHashes.add(item.hash);
            }
            this.markers.put(callback.getId(), item);
        }

        cursor.close();
    }

    /**
     * Below zoom 10.5 it returns loadedRegions itself, so refreshMapContent sees an equal set and
     * keeps the drawn tracks.
     */
    HashSet loadSectorsInView(CameraPosition position) {
        if (position.zoom < 10.5d) {
            return this.loadedRegions;
        }
        HashSet hashSet = new HashSet();
        ArrayList oldLocations = new ArrayList();
        // A square of ±getZoomStep degrees around the camera target. If the step were 0.1 with the
        // target at 45, 7, the box would run from latitude 44.9 to 45.1 and longitude 6.9 to 7.1.
        String WHERE = "lat > " + (position.target.latitude - ((double) RouteUtils.getZoomStep(position))) + " AND " + "lat" + " < " + (position.target.latitude + ((double) RouteUtils.getZoomStep(position))) + " AND " + "lng" + " < " + (position.target.longitude + ((double) RouteUtils.getZoomStep(position))) + " AND " + "lng" + " > " + (position.target.longitude - ((double) RouteUtils.getZoomStep(position)));

        final ContentResolver contentResolver = this.context.getContentResolver();
        Cursor cursor = contentResolver.query(ACContentProvider.SECTORS_URI, null, WHERE, null, null);

        cursor_while_loop:
        while (cursor.moveToNext()) {
            // The region hash is collected before the duplicate check, so sectors already on the
            // map still count toward the returned set.
            hashSet.add(cursor.getString(cursor.getColumnIndexOrThrow("regionhash")));

            String cursorHash = cursor.getString(cursor.getColumnIndexOrThrow("hash"));

            // A sector already held, matched by hash, keeps its marker and style; the labeled
            // continue skips creating a second marker. Each row scans the whole map, so cost grows
            // with rows times markers.
            for (Object o : this.markers.keySet()) {
                String key = (String) o;
                MapItem item = (MapItem) this.markers.get(key);
                if ((item != null) && (item.itemType == MapItem.ItemType.SECTOR) && (Objects.equals(item.hash, cursorHash))) {
                    oldLocations.add(item);
                    continue cursor_while_loop;
                }
            }

            // New sectors use createSpotMarker, which styles them from the row's spot hash and
            // hiddenSpotHashes.
            Marker callback = this.createSpotMarker(cursor, this.hiddenSpotHashes);
            MapItem item = new MapItem(this.context, MapItem.ItemType.SECTOR, cursor, callback);

            this.markers.put(callback.getId(), item);
            oldLocations.add(item);
        }

        cursor.close();

        // Any SECTOR item this query did not match has left the window and is removed from markers
        // after callback.remove().
        for (Object o : this.markers.keySet()) {
            String key = (String) o;
            MapItem item = (MapItem) this.markers.get(key);
            if ((item != null) && (item.itemType == MapItem.ItemType.SECTOR) && !oldLocations.contains(item)) {
                item.callback.remove();
                this.markers.remove(key);
            }
        }
        return hashSet;
    }

    /**
     * Below zoom 10.5 sign markers are left as they are; updateMarkerVisibility hides them at that
     * zoom.
     */
    void loadSignsInView(CameraPosition position) {
        if (position.zoom < 10.5d) {
            return;
        } else {
            ArrayList oldLocations = new ArrayList();
            // Same box and keep-or-create steps as loadSectorsInView, but for SIGN items and
            // without collecting region hashes.
            String WHERE = "lat > " + (position.target.latitude - ((double) RouteUtils.getZoomStep(position))) + " AND " + "lat" + " < " + (position.target.latitude + ((double) RouteUtils.getZoomStep(position))) + " AND " + "lng" + " < " + (position.target.longitude + ((double) RouteUtils.getZoomStep(position))) + " AND " + "lng" + " > " + (position.target.longitude - ((double) RouteUtils.getZoomStep(position)));

            final ContentResolver contentResolver = this.context.getContentResolver();
            Cursor cursor = contentResolver.query(ACContentProvider.LANDSIGNS_URI, null, WHERE, null, null);

            cursor_while_loop:
            while (cursor.moveToNext()) {
                String cursorHash = cursor.getString(cursor.getColumnIndexOrThrow("hash"));

                for (Object o : this.markers.keySet()) {
                    String key = (String) o;
                    MapItem item = (MapItem) this.markers.get(key);
                    if ((item != null) && (item.itemType == MapItem.ItemType.SIGN) && (Objects.equals(item.hash, cursorHash))) {
                        oldLocations.add(item);
                        continue cursor_while_loop;
                    }
                }

                MapItem.ItemType itemType = MapItem.ItemType.SIGN;
                Marker callback = this.createMarker(itemType, cursor);
                MapItem item = new MapItem(this.context, itemType, cursor, callback);

                this.markers.put(callback.getId(), item);
                oldLocations.add(item);
            }
            cursor.close();

            // Signs outside the new box are taken off the map and out of markers.
            for (Object o : this.markers.keySet()) {
                String key = (String) o;
                MapItem item = (MapItem) this.markers.get(key);
                if ((item != null) && (item.itemType == MapItem.ItemType.SIGN) && !oldLocations.contains(item)) {
                    item.callback.remove();
                    this.markers.remove(key);
                }
            }
        }
    }

    /**
     * Unlike the sector and sign loaders this runs at every zoom and uses a fixed box of ±3
     * degrees: a target at 45, 7 covers latitude 42 to 48 and longitude 4 to 10. It returns the
     * region hashes of all spots in the box.
     */
    HashSet loadSpotsInView(CameraPosition position) {

        HashSet hashSet = new HashSet();
        ArrayList oldLocations = new ArrayList();
        String WHERE = "lat > " + (position.target.latitude - ((double) 3.0)) + " AND " + "lat" + " < " + (position.target.latitude + ((double) 3.0)) + " AND " + "lng" + " < " + (position.target.longitude + ((double) 3.0)) + " AND " + "lng" + " > " + (position.target.longitude - ((double) 3.0));

        final ContentResolver contentResolver = this.context.getContentResolver();
        Cursor cursor = contentResolver.query(ACContentProvider.SPOTS_URI, null, WHERE, null, null);

        cursor_while_loop:
        while (cursor.moveToNext()) {
            hashSet.add(cursor.getString(cursor.getColumnIndexOrThrow("regionhash")));

            String cursorHash = cursor.getString(cursor.getColumnIndexOrThrow("hash"));

            for (Object o : this.markers.keySet()) {
                String key = (String) o;
                MapItem item = (MapItem) this.markers.get(key);
                if ((item != null) && (item.itemType == MapItem.ItemType.SPOT) && (Objects.equals(item.hash, cursorHash))) {
                    oldLocations.add(item);
                    continue cursor_while_loop;
                }
            }

            MapItem.ItemType itemType = MapItem.ItemType.SPOT;
            Marker callback = this.createMarker(itemType, cursor);
            MapItem item = new MapItem(this.context, itemType, cursor, callback);
            MapItem mapRegion = null;

            // Looks up the spot's region among loaded REGION markers, so it depends on
            // loadRegions; if several match, the last one wins.
            for (Object o : this.markers.keySet()) {
                String key = (String) o;
                MapItem _item = (MapItem) this.markers.get(key);
                if ((_item.itemType == MapItem.ItemType.REGION) && (item.regionHash.equals(_item.hash))) {
                    mapRegion = _item;
                }
            }

            // Flagged only if the region is loaded, at least one of (region extended with expired
            // install, region not free, spot not free) holds, the spot is not free or the region
            // is extended, and canAccessSpot refuses. Example: a free spot in an extended region
            // after expiry is checked; a free spot in a free, non-extended region is never
            // flagged.
            if (mapRegion != null
                    && ((mapRegion.extended && RouteUtils.hasInstallExpired(this.context)) || !mapRegion.free || !item.free)
                    && (!item.free || mapRegion.extended)
                    && !InfoRegion.canAccessSpot(this.context, cursor, this.excludedRegions)) {
                item.visible = true;
                // Duplicates are avoided here because the same spots come back on every camera
                // change.
                if (!this.hiddenSpotHashes.contains(item.hash)) {
                    this.hiddenSpotHashes.add(item.hash);
                }
            }
            this.markers.put(callback.getId(), item);
            oldLocations.add(item);
        }
        cursor.close();

        // SPOT entries this query did not match have left the box and are removed from map and
        // markers.
        for (Object o : this.markers.keySet()) {
            String key = (String) o;
            MapItem item = (MapItem) this.markers.get(key);
            if ((item != null) && (item.itemType == MapItem.ItemType.SPOT) && !oldLocations.contains(item)) {
                item.callback.remove();
                this.markers.remove(key);
            }
        }

        return hashSet;
    }

    /**
     * Zooms in to at least 14 but never out: zoom 11 becomes 14, zoom 16 stays 16, and before the
     * first refresh it uses 14.
     */
    public void zoomToCurrentLocation() {
        if (this.map != null) {
            float zoom = this.cameraPosition != null ? this.cameraPosition.zoom : 0f;
            if (zoom < 14f) {
                zoom = 14f;
            }
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude())).zoom(zoom).build();
            this.map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Moves to the point and places a pink pin there. The pin stays until a marker click or a map
     * click calls pinMarker.remove().
     */
    public void moveToLocation(Double lat, Double lng, float zoom) {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(zoom).build();
        this.map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        LatLng latLng = new LatLng(lat, lng);
        // Anchor 0.5, 1.0 places the bottom centre of the pin image on the point.
        MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(this.pinkIcon).anchor(0.5f, 1.0f);
        this.pinMarker = this.map.addMarker(markerOptions);
    }

    /**
     * Changes the icons of SOS signs already loaded; signs loaded later get the book icon from
     * createMarker only while showSos is set.
     */
    void showSosMarkers() {
        for (Object o : this.markers.values()) {
            MapItem item = (MapItem) o;
            if (item.itemType == MapItem.ItemType.SIGN && item.signType == MapItem.SignType.SOS) {
                item.callback.setIcon(this.bookIcon);
            }
        }
    }

    /**
     * Builds the request and checks location settings. On success it starts updates and, when
     * myLocationEnabled is set, calls map.setMyLocationEnabled(true).
     */
    public void requestLocationUpdates() {
        // Updates every 3 s and at most every 1 s, priority 100
        // (LocationRequest.PRIORITY_HIGH_ACCURACY). The request is stored before the settings
        // check so startLocationUpdates can use it at once.
        this.locationRequest = LocationRequest.create();
        this.locationRequest.setInterval(3000);
        this.locationRequest.setFastestInterval(1000);
        this.locationRequest.setPriority(100);

        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(this.locationRequest);
        final Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this.context).checkLocationSettings(builder.build());
        // Listeners registered with the activity are removed when it stops, so neither callback
        // runs for a stopped screen.
        task.addOnSuccessListener((Activity) this.context, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                MapController.this.startLocationUpdates();
                if (MapController.this.map != null) {
                    try {
                        if (MapController.this.myLocationEnabled) {
                            MapController.this.map.setMyLocationEnabled(true);
                        }
                    } catch (SecurityException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        task.addOnFailureListener((Activity) this.context, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only ResolvableApiException failures get startResolutionForResult(activity, 1330). Any
                // other failure, and a failing resolution call, is dropped silently.
                if (e instanceof ResolvableApiException) {
                    try {
                        ((ResolvableApiException) e).startResolutionForResult((Activity) MapController.this.context, 1330);
                    } catch (IntentSender.SendIntentException sendIntentException) {
                    }
                }
            }
        });
    }

    /**
     * Runs when the map is handed over, and the order matters. The icon lists must exist before
     * any sector or sign marker is made. REGION items must exist before loadSpotsInView looks up
     * regions. The camera is restored before refreshMapContent reads map.getCameraPosition().
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Marker icons need the maps factory, which is initialised once the map is handed over.
        this.redSmallIcon = BitmapDescriptorFactory.fromResource(com.melnetia.melnetia.R.mipmap.red_marker_small);
        this.redIcon = BitmapDescriptorFactory.fromResource(com.melnetia.melnetia.R.mipmap.red_marker);
        this.orangeSmallIcon = BitmapDescriptorFactory.fromResource(com.melnetia.melnetia.R.mipmap.orange_marker_small);
        this.graySmallIcon = BitmapDescriptorFactory.fromResource(com.melnetia.melnetia.R.mipmap.gray_marker_small);
        this.orangeIcon = BitmapDescriptorFactory.fromResource(com.melnetia.melnetia.R.mipmap.orange_marker);
        this.grayIcon = BitmapDescriptorFactory.fromResource(com.melnetia.melnetia.R.mipmap.gray_marker);
        this.greenSmallIcon = BitmapDescriptorFactory.fromResource(com.melnetia.melnetia.R.mipmap.green_marker_small);
        this.greenIcon = BitmapDescriptorFactory.fromResource(com.melnetia.melnetia.R.mipmap.green_marker);
        this.blueIcon = BitmapDescriptorFactory.fromResource(com.melnetia.melnetia.R.mipmap.blue_marker);
        this.pinkIcon = BitmapDescriptorFactory.fromResource(com.melnetia.melnetia.R.mipmap.pink_marker);
        this.bookIcon = BitmapDescriptorFactory.fromResource(com.melnetia.melnetia.R.mipmap.bsign_book_big);
        this.userDotIcon = BitmapDescriptorFactory.fromResource(com.melnetia.melnetia.R.mipmap.red_circle);
        this.bearingIcon = BitmapDescriptorFactory.fromResource(com.melnetia.melnetia.R.mipmap.bearing_radial_1);
        // One small and one large icon per SignType in ordinal order, so list index equals
        // ordinal; RouteUtils.signIconsSmall and signIcons need an entry for every constant.
        for (MapItem.SignType signType : MapItem.SignType.values()) {
            this.typeIcons.add(BitmapDescriptorFactory.fromResource(RouteUtils.signIconsSmall[signType.ordinal()]));
            this.selectedTypeIcons.add(BitmapDescriptorFactory.fromResource(RouteUtils.signIcons[signType.ordinal()]));
        }

        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this.context, com.melnetia.melnetia.R.raw.style));
        // Every method that draws or moves the camera needs map, which is first set here.
        this.map = googleMap;
        this.map.setOnMarkerClickListener(this.createMarkerClickListener());
        // Each camera change runs refreshMapContent with its several provider queries.
        this.map.setOnCameraChangeListener(this.createCameraIdleListener());
        this.map.setOnMapClickListener(this.createMapClickListener());
        this.map.setInfoWindowAdapter(this.createInfoWindowAdapter());
        this.map.setOnInfoWindowClickListener(this.createInfoWindowClickListener());

        final SharedPreferences prefs = this.context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);

        // Read before the first tile request so getTileUrl builds paths under the stored folder.
        storagePath = prefs.getString("storagepath", "");
        // With no stored type this shows type 1 (GoogleMap.MAP_TYPE_NORMAL), while onMapLoaded
        // takes 4 as its default and switches to it, adding the tile layer.
        googleMap.setMapType(prefs.getInt("lastmaptype", 1));
        // Only type 4 (GoogleMap.MAP_TYPE_HYBRID) with usecache enabled gets the offline layer.
        this.addTileOverlay(googleMap.getMapType(), prefs);
        this.loadRegions();

        this.restoreCameraPosition();
        this.restoreLastLocation();
        this.refreshMapContent();

        // Unboxes both Doubles; 0 for both means no start point was given.
        if (this.startLongitude != 0 || this.startLatitude != 0) {
            this.moveToLocation(this.startLatitude, this.startLongitude, this.startZoom);
        }

        // A marker chosen before the map existed is selected now that map and markers are set up.
        if (this.currentMarker != null) {
            this.selectMarker(MapController.this.currentMarker, true);
        }

        this.locationClient = LocationServices.getFusedLocationProviderClient(this.context);

        // Each fix in a batch replaces lastLocation, so the newest wins; the first result also
        // shows locateFab.
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    if (!locateFab.isVisible()) {
                        locateFab.show(true);
                    }
                    for (Location location : (List<Location>) locationResult.getLocations()) {
                        lastLocation = location;
                        // prefs points at the same file detectCountry commits to, so once its flag
                        // is stored later fixes skip geocoding.
                        if (!prefs.getBoolean("first_time_location__", false)) {
                            detectCountry(location);
                        }
                    }
                }
            }
        };
        // After the first full render it asks for permission or starts updates, then applies the
        // stored map type if it differs from what onMapReady set.
        this.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                MapController.this.checkLocationPermission();
                SharedPreferences prefs = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
                int type = prefs.getInt("lastmaptype", 4);
                if (MapController.this.map.getMapType() != type) {
                    MapController.this.map.setMapType(type);
                    MapController.this.addTileOverlay(type, prefs);
                }
            }
        });
        // Starts updates at once when permission is already granted; otherwise
        // startLocationUpdates returns early and onMapLoaded asks for permission.
        startLocationUpdates();
    }

    /** Stores the type picked on the map screen and shows it, with the offline tiles as onMapReady draws them. */
    void setMapType(int type) {
        SharedPreferences prefs = this.context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        // commit writes synchronously, so the choice is stored before the layer changes.
        prefs.edit().putInt("lastmaptype", type).commit();
        this.map.setMapType(type);
        if (MapController.tileOverlay != null) {
            MapController.tileOverlay.remove();
            MapController.tileOverlay = null;
        }
        this.addTileOverlay(type, prefs);
    }

    private void addTileOverlay(int type, SharedPreferences prefs) {
        if ((type == 4) && prefs.getBoolean("usecache", true)) {
            // Each call wraps the same tileProvider in a new MapTileCache.
            this.tileCache = new MapTileCache(this.tileProvider);
            MapController.tileOverlay = this.map.addTileOverlay(new TileOverlayOptions().tileProvider(this.tileCache));
        }
    }

    private GoogleMap.OnMarkerClickListener createMarkerClickListener() {
        return new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Clears the pin left by moveToLocation before selecting.
                if (pinMarker != null) {
                    pinMarker.remove();
                }
                MapController.this.selectMarker(marker, true);
                // Returning true consumes the click, so the map's own centering and info window do
                // not run; selectMarker shows the window and moves the camera itself.
                return true;
            }
        };
    }

    /**
     * Without either location permission, this returns before touching the map.
     * requestLocationUpdates sets locationRequest before it returns, so locationClient.requestLocationUpdates below runs at once,
     * and its success callback later calls this method again.
     */
    void startLocationUpdates() {
        if (this.locationClient != null) {
            // 0 is PackageManager.PERMISSION_GRANTED; either fine or coarse permission lets
            // updates start.
            if (ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") == 0 || ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                if (this.locationRequest == null) {
                    this.requestLocationUpdates();
                }
                if (this.locationRequest != null) {
                    this.locationClient.requestLocationUpdates(this.locationRequest, this.locationCallback, null);
                }
            } else {
                return;
            }
        }
        if (this.map != null) {
            try {
                if (this.myLocationEnabled) {
                    this.map.setMyLocationEnabled(true);
                }
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Mirrors startLocationUpdates, and only calls map.setMyLocationEnabled(false) when myLocationEnabled is set.
     */
    void stopLocationUpdates() {
        if (this.locationClient != null) {
            this.locationClient.removeLocationUpdates(this.locationCallback);
        }
        if (this.map != null) {
            try {
                if (this.myLocationEnabled) {
                    this.map.setMyLocationEnabled(false);
                }
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
    }

    public Marker createMarker(MapItem.ItemType itemType, Cursor cursor) {
        MapItem.SignType signType;
        int res2 = 0;
        // Every table passed in needs lat and lng columns; getColumnIndexOrThrow throws when one
        // is missing.
        double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
        double lng = cursor.getDouble(cursor.getColumnIndexOrThrow("lng"));
        LatLng latLng = new LatLng(lat, lng);
        MarkerOptions markerOptions = new MarkerOptions().position(latLng);

        switch (itemType) {
            case REGION:
                markerOptions = markerOptions.icon(blueIcon).anchor(0.5f, 1.0f);
                break;
            case SPOT:
                int res1 = cursor.getInt(cursor.getColumnIndexOrThrow("res1int"));
                // Spots: above zoom 8 full size, above 6 up to 8 small, at 6 or below small and
                // hidden. Example: zoom 7 with res1int 0 gives a small green marker; zoom 9 with
                // res1int 2 gives a large red one.
                if (cameraPosition.zoom > 6f) {
                    if (cameraPosition.zoom > 8f) {
                        if (res1 == 0) {
                            markerOptions = markerOptions.icon(greenIcon).anchor(0.5f, 1.0f);
                        } else {
                            markerOptions = markerOptions.icon(redIcon).anchor(0.5f, 1.0f);
                        }
                    } else {
                        if (res1 == 0) {
                            markerOptions = markerOptions.icon(greenSmallIcon).anchor(0.5f, 0.5f);
                        } else {
                            markerOptions = markerOptions.icon(redSmallIcon).anchor(0.5f, 0.5f);
                        }
                    }
                } else {
                    if (res1 == 0) {
                        markerOptions = markerOptions.icon(greenSmallIcon).anchor(0.5f, 0.5f).visible(false);
                    } else {
                        markerOptions = markerOptions.icon(redSmallIcon).anchor(0.5f, 0.5f).visible(false);
                    }
                }
                break;
            case SECTOR:
                int res3 = cursor.getInt(cursor.getColumnIndexOrThrow("res3int"));
                // Sectors: above 16 large, above 10.5 up to 16 small, otherwise small and hidden;
                // a non-zero res3int swaps in sign icon 23 at either visible size.
                if (cameraPosition.zoom > 10.5d) {
                    if (cameraPosition.zoom > 16f) {
                        if (res3 == 0) {
                            markerOptions = markerOptions.icon(orangeIcon).anchor(0.5f, 1.0f);
                        } else {
                            markerOptions = markerOptions.icon((BitmapDescriptor) selectedTypeIcons.get(23)).anchor(0.5f, 0.5f);
                        }
                    } else {
                        if (res3 == 0) {
                            markerOptions = markerOptions.icon(orangeSmallIcon).anchor(0.5f, 0.5f);
                        } else {
                            markerOptions = markerOptions.icon((BitmapDescriptor) typeIcons.get(23)).anchor(0.5f, 0.5f);
                        }
                    }
                } else {
                    markerOptions = markerOptions.icon(orangeSmallIcon).anchor(0.5f, 0.5f).visible(false);
                }
                break;
            case SIGN:
                int sType = cursor.getInt(cursor.getColumnIndexOrThrow("signtype"));
                // Codes of 100 and above map to ordinal code − 85, so 101 gives 16 and 105 gives
                // 20; lower codes are the ordinal itself. A result past the last constant throws
                // ArrayIndexOutOfBoundsException.
                if (sType >= 100) {
                    signType = MapItem.SignType.values()[sType - 85];
                } else {
                    signType = MapItem.SignType.values()[sType];
                }
                // From BUNGALO on, TRAIL, BOULDER, START and BUS keep their ordinal; the rest move
                // 10 ordinals down when phone, email and url are all empty, so ordinal 30 becomes
                // 20. Those three columns must not be null, since isEmpty is called on them.
                if (signType.ordinal() >= MapItem.SignType.BUNGALO.ordinal()) {
                    if (signType != MapItem.SignType.TRAIL && signType != MapItem.SignType.BOULDER && signType != MapItem.SignType.START && signType != MapItem.SignType.BUS) {
                        String phone = cursor.getString(cursor.getColumnIndexOrThrow("phone"));
                        String email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
                        String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                        // signs without any contact data use the plain variant of the type
                        if (phone.isEmpty() && email.isEmpty() && url.isEmpty()) {
                            res2 = 10;
                        }
                    }
                    signType = MapItem.SignType.values()[signType.ordinal() - res2];
                }
                // Sign thresholds match sectors: above 16 the large icon, above 10.5 the small
                // one, otherwise small and hidden.
                if (cameraPosition.zoom > 10.5d) {
                    if (cameraPosition.zoom > 16f) {
                        markerOptions = markerOptions.icon((BitmapDescriptor) selectedTypeIcons.get(signType.ordinal())).anchor(0.5f, 0.5f);
                    } else {
                        markerOptions = markerOptions.icon((BitmapDescriptor) typeIcons.get(signType.ordinal())).anchor(0.5f, 0.5f);
                    }
                } else {
                    markerOptions = markerOptions.icon((BitmapDescriptor) typeIcons.get(signType.ordinal())).anchor(0.5f, 0.5f).visible(false);
                }
                // With showSos set an SOS sign starts hidden with the book icon at any zoom;
                // updateMarkerVisibility later shows it and keeps the book icon.
                if (this.showSos && signType == MapItem.SignType.SOS) {
                    markerOptions = markerOptions.icon(BitmapDescriptorFactory.fromResource(com.melnetia.melnetia.R.mipmap.bsign_book_big)).anchor(0.5f, 0.5f).visible(false);
                }
                break;
            default:
                break;
        }
        // Markers are added on the calling thread; the loaders run from onMapReady and the camera
        // listener, both on the main thread.
        return this.map.addMarker(markerOptions);
    }

    /**
     * Only runs while locateFab.isVisible() is true. The three overlays are created on the first call and
     * moved on later calls. The circle radius follows getAccuracy.
     */
    public void updateUserLocationMarker(float bearing) {
        if (this.lastLocation != null && this.map != null && this.locateFab != null && this.locateFab.isVisible()) {
            double lat = this.lastLocation.getLatitude();
            double lng = this.lastLocation.getLongitude();
            float accuracy = this.lastLocation.getAccuracy();

            if (this.bearingMarker == null) {
                // The bearing becomes the marker rotation in degrees around its centre; later
                // calls only move and rotate the same marker.
                MarkerOptions bearingOptions = new MarkerOptions().position(new LatLng(lat, lng)).icon(this.bearingIcon).rotation(bearing).anchor(0.5f, 0.5f);
                this.bearingMarker = this.map.addMarker(bearingOptions);
            } else {
                this.bearingMarker.setPosition(new LatLng(lat, lng));
                this.bearingMarker.setRotation(bearing);
            }

            if (this.userLocationMarker == null) {
                MarkerOptions locationOptions = new MarkerOptions().position(new LatLng(lat, lng)).icon(this.userDotIcon).anchor(0.5f, 0.5f);
                this.userLocationMarker = this.map.addMarker(locationOptions);
            } else {
                this.userLocationMarker.setPosition(new LatLng(lat, lng));
            }

            if (this.accuracyCircle == null) {
                // Radius in metres equals the fix accuracy, which Location.getAccuracy reports in
                // metres.
                CircleOptions circleOptions = new CircleOptions().center(new LatLng(lat, lng)).radius(accuracy).fillColor(this.accuracyStrokeColor).strokeColor(this.accuracyFillColor).strokeWidth(0.0f);
                this.accuracyCircle = this.map.addCircle(circleOptions);
            } else {
                this.accuracyCircle.setCenter(new LatLng(lat, lng));
                this.accuracyCircle.setRadius(accuracy);
            }
        }
    }

    /**
     * Used for sector rows. hiddenSpots is matched against the row's spothash, so sectors take
     * gray icons from spots the user cannot open.
     */
    public Marker createSpotMarker(Cursor cursor, ArrayList hiddenSpots) {

        double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
        double lng = cursor.getDouble(cursor.getColumnIndexOrThrow("lng"));

        LatLng latLng = new LatLng(lat, lng);
        MarkerOptions markerOptions = new MarkerOptions().position(latLng);

        int res3int = cursor.getInt(cursor.getColumnIndexOrThrow("res3int"));
        int res4int = cursor.getInt(cursor.getColumnIndexOrThrow("res4int"));
        int res2int = cursor.getInt(cursor.getColumnIndexOrThrow("res2int"));

        // res4int above 0 marks a teased sector, res2int above 0 one without a photo.
        boolean isTeased = res4int > 0;
        boolean isNoPhoto = res2int > 0;
        String hash = cursor.getString(cursor.getColumnIndexOrThrow("spothash"));

        if (cameraPosition.zoom > 10.5d) {
            // A teased sector gets the large icon from just above zoom 10.5, not only above 16.
            if (cameraPosition.zoom > 16f || isTeased) {
                if (res3int == 0) {
                    // Orange when the spot is not hidden and the sector has a photo, or when it is
                    // teased; gray otherwise. Example: zoom 12, hidden spot, res4int 0 gives small
                    // gray; the same with res4int 1 gives large orange.
                    markerOptions = (!hiddenSpots.contains(hash) && !isNoPhoto) || isTeased ? markerOptions.icon(orangeIcon).anchor(0.5f, 1.0f) : markerOptions.icon(grayIcon).anchor(0.5f, 1.0f);
                } else {
                    markerOptions = markerOptions.icon((BitmapDescriptor) selectedTypeIcons.get(23)).anchor(0.5f, 0.5f);
                }
            } else {
                if (res3int == 0) {
                    markerOptions = (!hiddenSpots.contains(hash) && !isNoPhoto) || isTeased ? markerOptions.icon(orangeSmallIcon).anchor(0.5f, 0.5f) : markerOptions.icon(graySmallIcon).anchor(0.5f, 0.5f);
                } else {
                    markerOptions = markerOptions.icon((BitmapDescriptor) typeIcons.get(23)).anchor(0.5f, 0.5f);
                }
            }
        } else {
            // At zoom 10.5 and below the marker starts hidden; updateMarkerVisibility shows and
            // restyles it once the zoom rises.
            markerOptions = markerOptions.icon(orangeSmallIcon).anchor(0.5f, 0.5f).visible(false);
        }

        // Создаем новый маркер
        return this.map.addMarker(markerOptions);
    }

    public void zoomBy(boolean up) {
        // Does nothing before the first refresh has stored a camera snapshot.
        if (this.cameraPosition == null) {
            return;
        }

        // cameraPosition is the snapshot from the last refreshMapContent, so taps made before the
        // next refresh step from the same zoom.
        LatLng ll = new LatLng(this.cameraPosition.target.latitude, this.cameraPosition.target.longitude);
        float bearing = this.cameraPosition.bearing;
        float tilt = this.cameraPosition.tilt;
        float zoom = this.cameraPosition.zoom;
        if (up) {
            zoom += 1.0f;
        } else {
            zoom += -1.0f;
        }

        CameraPosition camPos = new CameraPosition.Builder().target(ll).zoom(zoom).bearing(bearing).tilt(tilt).build();
        // Keeps target, bearing and tilt and animates over 100 ms; the resulting camera change
        // triggers a refresh.
        this.map.animateCamera(CameraUpdateFactory.newCameraPosition(camPos), 100, null);
    }

    /**
     * Обновляет состояние маркеров на основе текущей позиции камеры.
     */
    void updateMarkerStates(CameraPosition cameraPosition) {
        // Создаем пул потоков
        ThreadFactory threadFactory = Executors.defaultThreadFactory();
        // A new pool each refresh. With an unbounded LinkedBlockingQueue a ThreadPoolExecutor
        // never starts threads beyond its 5 core ones, so the maximum of 10 is not reached.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                5, // Основные потоки
                10, // Максимальные потоки
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                threadFactory
        );
        // Обрабатываем каждый маркер асинхронно
        for (Object marker : markers.values()) {
            // Each item gets its own AsyncTask on this pool: the visibility decision runs off the
            // main thread and the marker changes run in onPostExecute on it.
            updateMarkerVisibility((MapItem) marker, cameraPosition, executor);
        }

        // shutdown lets already queued tasks finish and refuses new ones, so the threads end once
        // the queue drains.
        executor.purge();
        executor.shutdown();

    }

    public void checkLocationPermission() {
        // With either permission it goes on to request updates; otherwise it asks only for fine
        // location under request code 1339.
        if (ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") == 0 || ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
            this.requestLocationUpdates();
        } else if (!this.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            ActivityCompat.requestPermissions((Activity) this.context, locationPermissions, 1339);
        }
    }

    private boolean hasPermission(String permission) {
        return this.context.checkSelfPermission(permission) == 0;
    }

    void showFirstTimeDialog() {
        final SharedPreferences prefs = this.context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0);
        SharedPreferences.Editor editor = prefs.edit();
        // Shown only once: the flag is written right after the dialog opens.
        if (prefs.getBoolean("popularsfirstdescription", false)) {
            return;
        }

        // Full-screen dialog that closes on any touch on it.
        final Dialog dialog = new Dialog(this.context, android.R.style.Theme_Black_NoTitleBar) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                dismiss();
                return true;
            }
        };
        dialog.setContentView(com.melnetia.melnetia.R.layout.first_time_populars_description_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(this.context.getResources().getColor(com.melnetia.melnetia.R.color.transparent)));
        dialog.setCancelable(true);
        dialog.show();

        editor.putBoolean("popularsfirstdescription", true);
        editor.commit();
    }

    void updateTrackWidths(CameraPosition position) {
        // Below zoom 13 tracks get width 0, but only when previousZoom was above 13, that is, on
        // the way down.
        if (position.zoom < 13d) {
            if (this.previousZoom > 13) {
                if (MapController.trackPins != null) {
                    for (MapPin pin : (List<MapPin>) MapController.trackPins) {
                        pin.marker.setWidth((float) 0);
                    }
                }
            }
        } else {
            if (MapController.trackPins != null) {
                // At 13 and above widths change only when the zoom differs by more than one level
                // from previousZoom, which refreshMapContent updates only after this call.
                if ((this.currentZoom != this.previousZoom)) {
                    if (Math.abs(currentZoom - previousZoom) > 1.0f) {
                        for (MapPin pin : (List<MapPin>) MapController.trackPins) {
                            // Width grows with zoom. At zoom 15, if dpToPx(this.context, 1) gave
                            // 2, thickness = 4.5 × 2 × 0.7 = 6.3, the width becomes min(6.3, 12) =
                            // 6.3 and alpha round(6.3 / 15 × 255) = 107, capped at 200.
                            float thickness = (position.zoom - 10.5f) * DimensionUtil.dpToPx(this.context, 1) * 0.7f;

                            final float[] distance = {0};
                            Location.distanceBetween(pin.position.latitude, pin.position.longitude, position.target.latitude, position.target.longitude, distance);
                            // Only tracks whose averaged point is within 10 km of the camera
                            // target change; farther ones keep their width and color.
                            if (distance[0] < 10 * 1000) {
                                pin.marker.setWidth(Math.min(thickness, 12));

                                int color = pin.marker.getColor();
                                int alpha = Math.min(Math.round(thickness / 15 * 255), 200);
                                int red = android.graphics.Color.red(color);
                                int green = android.graphics.Color.green(color);
                                int blue = android.graphics.Color.blue(color);
                                int color1 = android.graphics.Color.argb(alpha, red, green, blue);
                                pin.marker.setColor(color1);

                            }
                        }
                    }
                }
            }
        }
    }

    public void selectMarker(Marker marker, boolean zoomTo) {
        // The marker held in currentMarker has no markers entry, so pinItem stands in for it.
        if (marker == this.currentMarker) {
            this.selectedItem = this.pinItem;
        } else {
            this.selectedItem = (MapItem) this.markers.get(marker.getId());
        }

        if (this.selectedItem != null) {
            if (MapController.sectorCurve != null) {
                // Any successful selection removes the last sector outline, whatever the new
                // item's type.
                MapController.sectorCurve.remove();
            }
            // Every item type after the first declared ItemType constant shows the zoom buttons;
            // zoom-in only appears while locateFab is visible.
            if (this.selectedItem.itemType.ordinal() > 0) {
                if (!this.zoomInFab.isVisible()) {
                    if (this.locateFab.isVisible()) {
                        this.zoomInFab.show(true);
                    }
                }
                if (!this.zoomOutFab.isVisible()) {
                    this.zoomOutFab.show(true);
                }
            }
            if (this.selectedItem.itemType == MapItem.ItemType.SIGN) {
                Arrays.asList(this.context.getResources().getStringArray(com.melnetia.melnetia.R.array.signTitles)).indexOf("Camping");
            }
            // Signs with an ordinal below 15 get no sheet, info window or camera move.
            if (this.selectedItem.itemType != MapItem.ItemType.SIGN || this.selectedItem.signType.ordinal() >= 15) {
                this.activity.animateSheetHeight(200, 200);
                marker.showInfoWindow();
                LatLng location;
                // Selecting a region also points the tile path at that region through regionHash
                // and refreshes the route count.
                if (this.selectedItem.itemType == MapItem.ItemType.REGION) {
                    this.showRouteCount(this.selectedItem.hash);
                    this.selectedRegion = this.selectedItem;
                    this.regionHash = this.selectedItem.hash;
                }
                if (this.selectedItem.itemType != MapItem.ItemType.SIGN) {
                    // Non-sign items aim the camera at mapPosition, except sectors, which aim at
                    // position.
                    location = this.selectedItem.mapPosition;
                    if (this.selectedItem.itemType == MapItem.ItemType.SECTOR) {
                        location = this.selectedItem.position;
                        // Same 16-byte record layout as track blobs, drawn as a filled polygon at
                        // z-index 5.
                        byte[] path = this.selectedItem.approachPath;
                        if (path != null && path.length > 0) {
                            ByteBuffer bb = ByteBuffer.wrap(path);
                            PolygonOptions sectorCurvePolylineOptions = new PolygonOptions().strokeColor(this.context.getResources().getColor(com.melnetia.melnetia.R.color.sector_curve_stroke_color)).fillColor(this.context.getResources().getColor(com.melnetia.melnetia.R.color.sector_curve_color)).strokeWidth(4).strokeJointType(2).zIndex(5);
                            for (int i = 0; i < this.selectedItem.approachPath.length; i += 4 * 4) {
                                double lat = bb.getDouble(i);
                                double lng = bb.getDouble(i + 8);
                                sectorCurvePolylineOptions.add(new LatLng(lat, lng));
                            }
                            MapController.sectorCurve = this.map.addPolygon(sectorCurvePolylineOptions);
                        }
                    }
                    if (this.selectedItem.itemType == MapItem.ItemType.SECTOR) {
                        CameraPosition position = this.map.getCameraPosition();
                        // At zoom 15 or closer, when the camera target is under 500 m from the
                        // sector's marker, the camera stays put; zoom 16 and 300 m away returns
                        // here.
                        if (position.zoom >= 15f) {
                            final float[] distance = {0};
                            Location.distanceBetween(position.target.latitude, position.target.longitude, this.selectedItem.callback.getPosition().latitude, this.selectedItem.callback.getPosition().longitude, distance);
                            if (distance[0] < 500) {
                                return;
                            }
                        }
                    }

                    // Otherwise the camera takes the item's own zoom, bearing and tilt.
                    CameraPosition position = new CameraPosition.Builder().target(location).zoom(this.selectedItem.zoom).bearing(this.selectedItem.bearing).tilt(this.selectedItem.tilt).build();
                    this.map.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                }
            }
        }
    }

    private void updateMarkerVisibility(final MapItem item, final CameraPosition cameraPosition, ThreadPoolExecutor executor) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Without a filter only the grade check applies. Otherwise filter & routeTypes
                // must be non-zero: filter 0b0101 with routeTypes 0b0100 gives 4 and passes,
                // routeTypes 0b0010 gives 0 and hides. Signs other than BOULDER that pass the mask
                // skip the grade check.
                if (filter == -1) {
                    return isVisibleAtZoom(item);
                } else {
                    if ((filter & item.routeTypes) != 0) {
                        if ((item.itemType == MapItem.ItemType.SIGN) && (item.signType != MapItem.SignType.BOULDER)) {
                            return true;
                        } else {
                            return isVisibleAtZoom(item);
                        }
                    } else {
                        return false;
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // onPostExecute runs on the main thread, where marker calls are allowed.
                super.onPostExecute(result);
                switch (item.itemType) {
                    case SIGN:
                        if (!result) {
                            if (item.callback.isVisible()) {
                                item.callback.setVisible(false);
                            }
                        } else {
                            // At exactly zoom 10.5 none of the three cases fires, so sign and
                            // sector markers keep their current state; spots behave the same way
                            // at exactly 6.
                            if (cameraPosition.zoom >= 16f) {
                                showFullMarker(item);
                            }
                            if (cameraPosition.zoom > (float) 10.5 && cameraPosition.zoom < (float) 16) {
                                showSmallMarker(item);
                            }
                            if (cameraPosition.zoom < (float) 10.5) {
                                hideMarker(item);
                            }
                        }
                        break;
                    case SPOT:
                        if (!result) {
                            if (item.callback.isVisible()) {
                                item.callback.setVisible(false);
                            }
                        } else {
                            if (cameraPosition.zoom >= 8f) {
                                showFullMarker(item);
                            }
                            if (cameraPosition.zoom > (float) 6 && cameraPosition.zoom < (float) 8) {
                                showSmallMarker(item);
                            }
                            if (cameraPosition.zoom < (float) 6) {
                                hideMarker(item);
                            }
                        }
                        break;
                    case REGION:
                        if (!result) {
                            if (item.callback.isVisible()) {
                                item.callback.setVisible(false);
                            }
                        } else {
                            if (!item.callback.isVisible()) {
                                item.callback.setVisible(true);
                            }
                        }
                        break;
                    case SECTOR:
                        // sectorRes1 of 1 hides the sector marker at every zoom and filter.
                        if (item.sectorRes1 == 1) {
                            item.callback.setVisible(false);
                        } else {
                            if (!result) {
                                if (item.callback.isVisible()) {
                                    item.callback.setVisible(false);
                                }
                            } else {
                                if (cameraPosition.zoom >= 16f) {
                                    showFullMarker(item);
                                }
                                if (cameraPosition.zoom > 10.5 && cameraPosition.zoom < 16f) {
                                    showSmallMarker(item);
                                }
                                if (cameraPosition.zoom < 10.5) {
                                    hideMarker(item);
                                }
                            }
                        }
                        break;
                }
            }
        }.executeOnExecutor(executor);
    }

    private boolean isVisibleAtZoom(MapItem item) {
        // 3 and 31 are the defaults set by the constructor, where no grade range applies.
        if (maxLevel == 31 && minLevel == 3) {
            return true;
        } else if (item.itemType == MapItem.ItemType.REGION) {
            return true;
        } else if (item.itemType == MapItem.ItemType.SPOT) {
            // Overlap test of two ranges: with levels 5 to 10 a spot graded 8 to 14 passes, since
            // 8 ≤ 10 and 14 ≥ 5; one graded 11 to 14 fails.
            if (item.minGrade <= maxLevel && item.maxGrade >= minLevel) {
                return true;
            }
        } else if (item.itemType == MapItem.ItemType.SECTOR) {
            if (item.hasRoutesInRange(minLevel, maxLevel)) {
                return true;
            }
        } else if (item.itemType == MapItem.ItemType.SIGN) {
            // Only BOULDER and START signs are graded; every other sign passes.
            if (item.signType == MapItem.SignType.BOULDER || item.signType == MapItem.SignType.START) {
                if (item.hasGradeBetween(minLevel, maxLevel)) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * selected works as "needs the large icon": it is true after showSmallMarker or when the
     * marker has just been made visible, and cleared once the large icon is set, so refreshes at
     * the same zoom leave the icon alone.
     */
    private void showFullMarker(MapItem item) {

        if (item != null) {
            if (!item.callback.isVisible()) {
                item.callback.setVisible(true);
                item.selected = true;
            }

            if (item.selected) {
                switch (item.itemType) {
                    case SIGN:
                        if (item.signType == MapItem.SignType.SOS && this.showSos) {
                            item.callback.setIcon(this.bookIcon);
                        } else {
                            item.callback.setIcon((BitmapDescriptor) this.selectedTypeIcons.get(item.signType.ordinal()));
                        }
                        break;
                    case SECTOR:
                        if (item.sectorRes3 == 0) {
                            // && binds tighter than ||: gray when the spot is hidden and the
                            // sector is not teased, or when the sector has no photo.
                            if (this.hiddenSpotHashes.contains(item.spotHash) && item.sectorRes4 == 0 || item.sectorRes2 == 1) {
                                item.callback.setIcon(this.grayIcon);
                            } else {
                                item.callback.setIcon(this.orangeIcon);
                            }
                            item.callback.setAnchor(0.5f, 1.0f);
                        } else {
                            item.callback.setIcon((BitmapDescriptor) this.selectedTypeIcons.get(23));
                        }
                        break;
                    case SPOT:
                        if (!item.hasOpenRange) {
                            item.callback.setIcon(this.greenIcon);
                        } else {
                            item.callback.setIcon(this.redIcon);
                        }
                        item.callback.setAnchor(0.5f, 1.0f);
                        break;
                }
                item.selected = false;
                // Reopens the info window for the selected item, matched by hash, after its icon
                // has changed.
                if (this.selectedItem != null && Objects.equals(item.hash, this.selectedItem.hash)) {
                    item.callback.showInfoWindow();
                }
            }
        }
    }

    /**
     * Clearing selected makes the next showSmallMarker apply small icons again.
     */
    private void hideMarker(MapItem item) {
        if (item.callback.isVisible()) {
            item.callback.setVisible(false);
        }
        item.selected = false;
    }

    private void showSmallMarker(MapItem item) {
        if (item != null) {
            if (!item.callback.isVisible()) {
                item.callback.setVisible(true);
            }
            // Runs only when selected is false, that is, after a large icon or hideMarker; it then
            // sets selected so showFullMarker swaps to the large icon next.
            if (!item.selected && item.callback != null) {
                switch (item.itemType) {
                    case SIGN:
                        try {
                            if (item.signType == MapItem.SignType.SOS && this.showSos) {
                                item.callback.setIcon(this.bookIcon);
                            } else {
                                item.callback.setIcon((BitmapDescriptor) this.typeIcons.get(item.signType.ordinal()));
                            }
                        } catch (IllegalArgumentException iae) {
                            iae.printStackTrace();
                        }
                        break;
                    case SECTOR:
                        if (item.callback != null) {
                            try {
                                if (item.sectorRes3 == 0) {
                                    // Mirrors createSpotMarker: a hidden spot or missing photo
                                    // gives a small gray icon, except a teased sector with a
                                    // photo, which keeps the large orange icon anchored at its
                                    // foot.
                                    if (this.hiddenSpotHashes.contains(item.spotHash) || item.sectorRes2 == 1) {
                                        if (item.sectorRes4 == 0 || item.sectorRes2 == 1) {
                                            item.callback.setIcon(this.graySmallIcon);
                                            item.callback.setAnchor(0.5f, 0.5f);
                                        } else {
                                            item.callback.setIcon(this.orangeIcon);
                                            item.callback.setAnchor(0.5f, 1.0f);
                                        }
                                    } else {
                                        item.callback.setIcon(this.orangeSmallIcon);
                                        item.callback.setAnchor(0.5f, 0.5f);
                                    }
                                } else {
                                    item.callback.setIcon((BitmapDescriptor) this.typeIcons.get(23));
                                }
                            } catch (IllegalArgumentException iae) {
                                iae.printStackTrace();
                            }
                        }
                        break;
                    case SPOT:
                        // hasOpenRange picks red, otherwise green, the same split as
                        // showFullMarker.
                        if (item.hasOpenRange) {
                            item.callback.setIcon(this.redSmallIcon);
                        } else {
                            item.callback.setIcon(this.greenSmallIcon);
                        }
                        item.callback.setAnchor(0.5f, 0.5f);
                        break;
                }
                item.selected = true;
            }
        }
    }


    private GoogleMap.OnMapClickListener createMapClickListener() {
        return new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {
                // Clears the selection: removes the current and pin markers, hides the zoom
                // buttons and collapses the sheet.
                if (MapController.this.currentMarker != null) {
                    MapController.this.currentMarker.remove();
                }
                if (pinMarker != null) {
                    pinMarker.remove();
                }
                if (MapController.this.zoomInFab.isVisible()) {
                    MapController.this.zoomInFab.hide(true);
                }
                if (MapController.this.zoomOutFab.isVisible()) {
                    MapController.this.zoomOutFab.hide(true);
                }
                MapController.this.activity.animateSheetHeight(0, 50);
                // Info-window reads after this need a new selectMarker call.
                MapController.this.selectedItem = null;
            }
        };
    }

    private GoogleMap.OnCameraChangeListener createCameraIdleListener() {
        return new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Each change rebuilds the visible content on the main thread.
                MapController.this.refreshMapContent();
            }
        };
    }

    /**
     * Called when the camera stops, and once from onMapReady(). cameraPosition is set before loading
     * because createMarker reads it. Spots load before sectors so that hiddenSpotHashes is current
     * for the sector icons.
     */
    private void refreshMapContent() {
        CameraPosition cameraPosition = map.getCameraPosition();
        currentZoom = cameraPosition.zoom;
        this.cameraPosition = cameraPosition;

        // The region set from spots decides below whether the selected region is still near;
        // sectors below 10.5 return the old set.
        HashSet<String> regions = this.loadSpotsInView(cameraPosition);
        HashSet<String> sectors = this.loadSectorsInView(cameraPosition);
        this.loadSignsInView(cameraPosition);

        // Hides the route-count bar and forgets the region when none of its spots lies within ±3
        // degrees of the target.
        if (selectedRegion != null) {
            String regionHash = selectedRegion.hash;
            if (regionHash != null) {
                if (regions != null) {
                    if (!regions.contains(regionHash)) {
                        hideInfoBar();
                        selectedRegion = null;
                    }
                }
            }
        }

        // Below zoom 10.5 both sets are the same object, so tracks stay. When panning brings
        // sectors of another region into the box, tracks are redrawn for the new set.
        if (!sectors.equals(this.loadedRegions)) {
            this.loadedRegions = sectors;
            this.loadTracks(cameraPosition, sectors);
        }

        // Restyling finishes asynchronously after this method returns.
        this.updateMarkerStates(cameraPosition);
        this.updateTrackWidths(cameraPosition);

        // Example: previousZoom 12 and current 12.6 keep 12; a later 13.3 differs by 1.3 and
        // becomes the new previousZoom.
        if (Math.abs(currentZoom - previousZoom) > 1.0f) {
            previousZoom = currentZoom;
        }
    }

    private void hideInfoBar() {
        // INVISIBLE keeps the bar's space in the layout, unlike GONE.
        this.activity.recsCountView.setVisibility(View.INVISIBLE);
        this.activity.recsButton.hide();
    }

    private GoogleMap.InfoWindowAdapter createInfoWindowAdapter() {
        return new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoContents(Marker marker) {
                View view = LayoutInflater.from(MapController.this.context).inflate(com.melnetia.melnetia.R.layout.info_window, null);
                String s = "";
                // Signs get no type prefix; the other three types get a label from resources
                // followed by ": ".
                switch (MapController.this.selectedItem.itemType) {
                    case REGION:
                        s = MapController.this.context.getResources().getString(com.melnetia.melnetia.R.string.region);
                        break;
                    case SECTOR:
                        if (MapController.this.selectedItem.sectorRes3 == 0) {
                            s = MapController.this.context.getResources().getString(com.melnetia.melnetia.R.string.sector);
                            break;
                        } else {
                            s = MapController.this.context.getResources().getStringArray(com.melnetia.melnetia.R.array.signTitles)[23];
                            break;
                        }
                    case SPOT:
                        if (!MapController.this.selectedItem.hasOpenRange) {
                            s = MapController.this.context.getResources().getString(com.melnetia.melnetia.R.string.spot);
                            break;
                        } else {
                            s = MapController.this.context.getResources().getString(com.melnetia.melnetia.R.string.gym);
                            break;
                        }
                }

                if (MapController.this.selectedItem.itemType != MapItem.ItemType.SIGN) {
                    s += ": ";
                }
                // long names are shown without the type prefix
                if (MapController.this.selectedItem.name != null && MapController.this.selectedItem.name.length() > 15) {
                    s = "";
                }
                if (MapController.this.selectedItem.itemType == MapItem.ItemType.SIGN && MapController.this.selectedItem.signType == MapItem.SignType.TRAIL) {
                    // TRAIL signs show the name alone when intName is null or has 6 or more
                    // characters, otherwise prefixed with the sector label.
                    if (MapController.this.selectedItem.intName == null || MapController.this.selectedItem.intName.length() >= 6) {
                        ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_name)).setText(MapController.this.selectedItem.name);
                    } else {
                        ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_name)).setText(MapController.this.context.getResources().getString(com.melnetia.melnetia.R.string.sector) + ": " + MapController.this.selectedItem.name);
                    }
                } else {
                    ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_name)).setText(s + MapController.this.selectedItem.name);
                }

                if (MapController.this.selectedItem.itemType == MapItem.ItemType.SIGN && MapController.this.selectedItem.signType == MapItem.SignType.START) {
                    ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_name)).setText(MapController.this.selectedItem.name);
                }
                if (MapController.this.selectedItem.itemType == MapItem.ItemType.SIGN && MapController.this.selectedItem.signType == MapItem.SignType.BUS) {
                    view.findViewById(com.melnetia.melnetia.R.id.info_add_text3).setVisibility(View.GONE);
                    view.findViewById(com.melnetia.melnetia.R.id.infowindow_arrow_image).setVisibility(View.INVISIBLE);
                    ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_name)).setText(MapController.this.selectedItem.name);
                }

                TextView it = ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_int_name));
                String intName = MapController.this.selectedItem.intName;
                if (intName == null) {
                    intName = "";
                }
                // A non-empty intName is shown in parentheses; otherwise the line is removed.
                if (!intName.equals("")) {
                    it.setText("(" + intName + ")");
                } else {
                    if ((MapController.this.selectedItem.signType == MapItem.SignType.TRAIL || MapController.this.selectedItem.signType == MapItem.SignType.START)) {
                        if (MapController.this.selectedItem.intName != null && !MapController.this.selectedItem.intName.equals("") && !MapController.this.selectedItem.intName.equals("null")) {
                            it.setText("(" + MapController.this.selectedItem.intName + ")");
                        } else {
                            it.setVisibility(View.GONE);
                        }
                    } else {
                        it.setVisibility(View.GONE);
                    }
                }
                // Regions with countryId 0 or more show the country name from CountryList.
                if (MapController.this.selectedItem.countryId >= 0 && MapController.this.selectedItem.itemType == MapItem.ItemType.REGION) {
                    ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_add_text1)).setText(MapController.this.context.getResources().getString(com.melnetia.melnetia.R.string.country) + ": " + new CountryList(MapController.this.context).getCountryName(MapController.this.selectedItem.countryId));
                    ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_add_text1)).setVisibility(View.VISIBLE);

                    LatLng coords = new LatLng(MapController.this.lastLocation.getLatitude(), MapController.this.lastLocation.getLongitude());
                    if (MapController.this.selectedItem.name.equals("Крым") && (coords.longitude < 27.3d && coords.latitude < 40.8d)) {
                        ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_add_text1)).setVisibility(View.GONE);
                    }
                } else {
                    ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_add_text1)).setVisibility(View.GONE);
                }
                // describe() text is shown only when non-empty.
                if (!MapController.this.selectedItem.describe().isEmpty()) {
                    ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_add_text2)).setText(MapController.this.selectedItem.describe());
                } else {
                    ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_add_text2)).setVisibility(View.GONE);
                }
                // Signs show only their title, taken from signTitles at the sign's ordinal; other
                // types drop that line.
                if (MapController.this.selectedItem.itemType != MapItem.ItemType.SIGN) {
                    ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_add_text3)).setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_add_text1)).setVisibility(View.GONE);
                    ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_add_text2)).setVisibility(View.GONE);
                    ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_add_text3)).setText(MapController.this.context.getResources().getStringArray(com.melnetia.melnetia.R.array.signTitles)[MapController.this.selectedItem.signType.ordinal()]);
                }

                if (MapController.this.selectedItem.itemType == MapItem.ItemType.SECTOR) {
                    // A sector with res3int 1 is labeled like sign 23 and loses the sun, slope and
                    // walk row.
                    if (MapController.this.selectedItem.sectorRes3 == 1) {
                        ((LinearLayout) view.findViewById(com.melnetia.melnetia.R.id.info_picto_rownew)).setVisibility(View.GONE);
                        ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_add_text1)).setVisibility(View.GONE);
                        ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_add_text2)).setVisibility(View.GONE);
                        ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_add_text3)).setText(MapController.this.context.getResources().getStringArray(com.melnetia.melnetia.R.array.signTitles)[23]);
                    } else {
                        ((ImageView) view.findViewById(com.melnetia.melnetia.R.id.info_suns)).setImageResource(com.melnetia.melnetia.R.mipmap.sunall);
                        ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_suns_text)).setText(MapController.this.context.getResources().getStringArray(com.melnetia.melnetia.R.array.suns)[MapController.this.selectedItem.sunCount]);

                        ImageView slope1 = (ImageView) view.findViewById(com.melnetia.melnetia.R.id.info_slope_1);
                        ImageView slope2 = (ImageView) view.findViewById(com.melnetia.melnetia.R.id.info_slope_2);
                        ImageView slope3 = (ImageView) view.findViewById(com.melnetia.melnetia.R.id.info_slope_3);

                        // slopeCount is a 3-bit mask with one icon per bit: 5 (binary 101) keeps
                        // slope1 and slope3 and hides slope2.
                        if ((MapController.this.selectedItem.slopeCount & 1) == 0) {
                            slope1.setVisibility(View.GONE);
                        }
                        if ((MapController.this.selectedItem.slopeCount & 2) == 0) {
                            slope2.setVisibility(View.GONE);
                        }
                        if ((MapController.this.selectedItem.slopeCount & 4) == 0) {
                            slope3.setVisibility(View.GONE);
                        }

                        ImageView walk_rune = (ImageView) view.findViewById(com.melnetia.melnetia.R.id.info_approach);
                        TextView walk_text = ((TextView) view.findViewById(com.melnetia.melnetia.R.id.info_approach_time));

                        // A negative approachTime hides the walk time; 0 or more shows it in
                        // minutes.
                        if (MapController.this.selectedItem.approachTime < 0) {
                            walk_rune.setVisibility(View.INVISIBLE);
                            walk_text.setVisibility(View.INVISIBLE);
                        } else {
                            walk_rune.setVisibility(View.VISIBLE);
                            walk_text.setVisibility(View.VISIBLE);
                            walk_text.setText(Integer.toString(MapController.this.selectedItem.approachTime) + " " + MapController.this.context.getResources().getString(com.melnetia.melnetia.R.string.mins));
                        }
                    }

                    // The largest of the five grade totals sets the scale of the bars.
                    int max = 0;
                    for (int i = 0; i < 5; i++) {
                        if (max < MapController.this.selectedItem.gradeTotals[i]) {
                            max = MapController.this.selectedItem.gradeTotals[i];
                        }
                    }

                    ImageView[] bars = new ImageView[]{(ImageView) view.findViewById(com.melnetia.melnetia.R.id.info_route_bar_1), (ImageView) view.findViewById(com.melnetia.melnetia.R.id.info_route_bar_2), (ImageView) view.findViewById(com.melnetia.melnetia.R.id.info_route_bar_3), (ImageView) view.findViewById(com.melnetia.melnetia.R.id.info_route_bar_4), (ImageView) view.findViewById(com.melnetia.melnetia.R.id.info_route_bar_5)};
                    TextView[] quantities = new TextView[]{(TextView) view.findViewById(com.melnetia.melnetia.R.id.info_route_quantity_1), (TextView) view.findViewById(com.melnetia.melnetia.R.id.info_route_quantity_2), (TextView) view.findViewById(com.melnetia.melnetia.R.id.info_route_quantity_3), (TextView) view.findViewById(com.melnetia.melnetia.R.id.info_route_quantity_4), (TextView) view.findViewById(com.melnetia.melnetia.R.id.info_route_quantity_5)};
                    TextView[] titles = new TextView[]{(TextView) view.findViewById(com.melnetia.melnetia.R.id.info_route_title_1), (TextView) view.findViewById(com.melnetia.melnetia.R.id.info_route_title_2), (TextView) view.findViewById(com.melnetia.melnetia.R.id.info_route_title_3), (TextView) view.findViewById(com.melnetia.melnetia.R.id.info_route_title_4), (TextView) view.findViewById(com.melnetia.melnetia.R.id.info_route_title_5)};

                    float barHeight = ((float) ((int) MapController.this.context.getResources().getDimension(com.melnetia.melnetia.R.dimen.route_bar_height))) - 2.0f;
                    // Each bar is padded from the top by barHeight − count × barHeight / max.
                    // Example: a dimension of 42 gives barHeight 40; totals 2, 4, 0 with max 4
                    // give d = 10 and paddings 20, 0 and 40. When every total is 0, d is 0 and
                    // each bar is padded by its full height.
                    float d = max == 0 ? 0f : barHeight / ((float) max);
                    int i2 = 0;
                    while (i2 < 5) {
                        int topPadding = (int) (barHeight - ((float) MapController.this.selectedItem.gradeTotals[i2]) * d);
                        bars[i2].setPadding(0, topPadding, 2, 0);
                        // res3int 1 sectors title their bars with the secondary grade system in
                        // upper case, others with the primary system.
                        if (MapController.this.selectedItem.sectorRes3 == 1) {
                            titles[i2].setText(new ColorHelper(MapController.this.context).secondarySystem.getBunchName(i2).toUpperCase());
                        } else {
                            titles[i2].setText(new ColorHelper(MapController.this.context).primarySystem.getBunchName(i2));
                        }
                        quantities[i2].setText(Integer.toString(MapController.this.selectedItem.gradeTotals[i2]));
                        i2++;
                    }
                } else {
                    ((LinearLayout) view.findViewById(com.melnetia.melnetia.R.id.info_picto_rownew)).setVisibility(View.GONE);
                    ((LinearLayout) view.findViewById(com.melnetia.melnetia.R.id.info_routes_row)).setVisibility(View.GONE);
                }
                return view;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                // null lets the map draw its default frame around getInfoContents.
                return null;
            }
        };
    }

    private GoogleMap.OnInfoWindowClickListener createInfoWindowClickListener() {
        return marker -> {
            switch (MapController.this.selectedItem.itemType) {
                case REGION:
                    ((AppCompatActivity) MapController.this.context).startActivityForResult(MapController.this.buildCountryIntent(InfoRegion.class, MapController.this.selectedItem), 12367);
                    return;
                case SECTOR:
                    // Fills spotName and sortKey first so the spotname and spotteased extras carry
                    // values.
                    MapController.this.loadSpotInfo(MapController.this.selectedItem);
                    // A non-empty note opens the boulder sector screen instead of the sector info.
                    if (MapController.this.hasChildHashes(MapController.this.selectedItem)) {
                        MapController.this.context.startActivity(MapController.this.buildSpotIntent(ACBoulderSector.class, MapController.this.selectedItem));
                        return;
                    } else {
                        ((AppCompatActivity) MapController.this.context).startActivityForResult(MapController.this.buildPlainIntent(InfoSector.class, MapController.this.selectedItem), 12365);
                        return;
                    }
                case SIGN: {
                    MapItem sectorMarker = null;
                    // These three sign types lead to their sector, found among loaded SECTOR
                    // markers by sectorHash; a sector outside the current box is not found and
                    // nothing opens.
                    if (MapController.this.selectedItem.signType == MapItem.SignType.START || MapController.this.selectedItem.signType == MapItem.SignType.BOULDER || MapController.this.selectedItem.signType == MapItem.SignType.TRAIL) {
                        for (Object o : MapController.this.markers.values()) {
                            MapItem item = (MapItem) o;
                            if (item.itemType == MapItem.ItemType.SECTOR && item.hash.equals(MapController.this.selectedItem.sectorHash)) {
                                sectorMarker = item;
                                break;
                            }
                        }
                    }
                    switch (MapController.this.selectedItem.signType) {
                        case TRAIL:
                            if (sectorMarker != null) {
                                MapController.this.selectMarker(sectorMarker.callback, true);
                            }
                            return;
                        case START: {
                            if (sectorMarker != null) {
                                ContentResolver contentResolver = MapController.this.context.getContentResolver();
                                // The route with the sign's imageHash in that sector gives an
                                // image hash, and that image's corner minus 1 is the page: corner
                                // 3 opens page 2.
                                Cursor cursor = contentResolver.query(ACContentProvider.ROUTES_URI, null, "hash = '" + MapController.this.selectedItem.imageHash + "' AND sectorhash = '" + MapController.this.selectedItem.sectorHash + "'", null, null);
                                if (cursor.moveToFirst()) {
                                    Cursor imageCursor = contentResolver.query(ACContentProvider.IMAGES_URI, null, "hash = '" + cursor.getString(cursor.getColumnIndexOrThrow("imghash")) + "'", null, null);
                                    if (imageCursor.moveToFirst()) {
                                        int corner = imageCursor.getInt(imageCursor.getColumnIndexOrThrow("corner"));
                                        MapController.this.loadSpotInfo(sectorMarker);
                                        ((AppCompatActivity) MapController.this.context).startActivityForResult(MapController.this.buildRouteIntent(InfoSector.class, sectorMarker, corner - 1, MapController.this.selectedItem.imageHash), 12365);
                                    }
                                    imageCursor.close();
                                }
                                cursor.close();
                                // The sector is selected after the screen starts, even when no
                                // route or image matched.
                                MapController.this.selectMarker(sectorMarker.callback, true);
                                return;
                            }
                            return;
                        }
                        case BOULDER: {
                            if (sectorMarker != null) {
                                // Copies the spot's name and intname into the sector item, then
                                // opens the sector at the sign's corner range.
                                Cursor cursor = MapController.this.context.getContentResolver().query(ACContentProvider.SPOTS_URI, null, "hash = '" + MapController.this.selectedItem.spotHash + "' AND regionhash = '" + MapController.this.selectedItem.regionHash + "'", null, null);
                                if (cursor.moveToFirst()) {
                                    sectorMarker.spotName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                                    sectorMarker.extra = cursor.getString(cursor.getColumnIndexOrThrow("intname"));
                                    ((AppCompatActivity) MapController.this.context).startActivityForResult(MapController.this.buildPagedIntent(InfoSector.class, sectorMarker, MapController.this.selectedItem.cornerFrom, MapController.this.selectedItem.cornerTo), 12365);
                                }
                                cursor.close();
                                return;
                            }
                            return;
                        }
                        default:
                            // Every other sign type opens a contact dialog; buildContactOptions
                            // also fills contactOptions, which ContactDialogListener matches by
                            // row.
                            new MaterialDialog.Builder(MapController.this.context)
                                    .title(MapController.this.getSpotTitle(MapController.this.selectedItem))
                                    .content(MapController.this.getSpotLabel(MapController.this.selectedItem))
                                    .items(MapController.this.buildContactOptions(MapController.this.selectedItem))
                                    .itemsCallback(new ContactDialogListener(MapController.this))
                                    .show();
                            return;
                    }
                }
                case SPOT:
                    ((AppCompatActivity) MapController.this.context).startActivityForResult(MapController.this.buildLocationIntent(InfoSpot.class, MapController.this.selectedItem), 15365);
                    return;
            }
        };
    }

    private boolean hasChildHashes(MapItem item) {
        String childHashes = item.note;
        return childHashes != null && !childHashes.isEmpty();
    }

    /**
     * Rows appear in the order phone, url, email, each only when non-empty. An item with phone and
     * email gives two rows, contactOptions[0] = phone and [1] = email, leaving [2] as before.
     */
    private String[] buildContactOptions(MapItem item) {
        List optionsList = new ArrayList();
        List contactList = new ArrayList();
        if (!(item.phone == null || item.phone.isEmpty())) {
            optionsList.add(this.context.getResources().getString(com.melnetia.melnetia.R.string.new_sign_phone) + ": " + item.phone);
            contactList.add(item.phone);
        }
        if (!(item.url == null || item.url.isEmpty())) {
            optionsList.add(this.context.getResources().getString(com.melnetia.melnetia.R.string.sign_url) + ": " + item.url);
            contactList.add(item.url);
        }
        if (!(item.email == null || item.email.isEmpty())) {
            optionsList.add(this.context.getResources().getString(com.melnetia.melnetia.R.string.new_sign_mail) + ": " + item.email);
            contactList.add(item.email);
        }
        String[] result = (String[]) optionsList.toArray(new String[optionsList.size()]);
        String[] contacts = (String[]) contactList.toArray(new String[contactList.size()]);
        for (int i = 0; i < contacts.length; i++) {
            this.contactOptions[i] = contacts[i];
        }
        return result;
    }

    /**
     * Like getSpotTitle, a null intName keeps the label as the bare name.
     */
    private String getSpotLabel(MapItem selectedItem) {
        try {
            String label = selectedItem.name;
            if (selectedItem.intName != null && !selectedItem.intName.isEmpty()) {
                label = label + " (" + selectedItem.intName + ")";
            }
            return label;
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * Returns the same text as getSpotLabel.
     */
    private String getSpotTitle(MapItem selectedItem) {
        try {
            String title = selectedItem.name;
            if (selectedItem.intName != null && !selectedItem.intName.isEmpty()) {
                return title + " (" + selectedItem.intName + ")";
            }
            return title;
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * hashes[0] is the sector hash, [2] the route, [3] the spot and [4] the region; index 1 is not
     * read here. All three cursors must already sit on a row, and they are closed before the
     * screen starts, so callers must not use them afterwards.
     */
    static void startSectorActivity(Context context, String[] hashes, Cursor sectorCursor, Cursor regionCursor, Cursor spotCursor, int page, int pageStart, int pageEnd) {
        Intent intent = new Intent(context, InfoSector.class);
        intent.putExtra("hash", hashes[0]);
        intent.putExtra("name", sectorCursor.getString(sectorCursor.getColumnIndexOrThrow("name")));
        intent.putExtra("intname", sectorCursor.getString(sectorCursor.getColumnIndexOrThrow("intname")));
        intent.putExtra("regionname", regionCursor.getString(regionCursor.getColumnIndexOrThrow("name")));
        intent.putExtra("regionhash", hashes[4]);
        intent.putExtra("spotname", spotCursor.getString(spotCursor.getColumnIndexOrThrow("name")));
        intent.putExtra("spothash", hashes[3]);
        intent.putExtra("countryid", sectorCursor.getInt(sectorCursor.getColumnIndexOrThrow("country")));
        intent.putExtra("routehash", hashes[2]);
        intent.putExtra("page", page);
        intent.putExtra("pagestart", pageStart);
        intent.putExtra("pageend", pageEnd);
        intent.putExtra("teased", sectorCursor.getInt(sectorCursor.getColumnIndexOrThrow("res4int")));
        intent.putExtra("nophoto", sectorCursor.getInt(sectorCursor.getColumnIndexOrThrow("res2int")));
        intent.putExtra("spotteased", spotCursor.getInt(spotCursor.getColumnIndexOrThrow("res2int")));
        sectorCursor.close();
        spotCursor.close();
        regionCursor.close();
        ((AppCompatActivity) context).startActivityForResult(intent, 12365);
    }

    private void showRouteCount(String regionHash) {
        // The bar is hidden first so a region without routes leaves it hidden.
        this.activity.recsCountView.setVisibility(View.INVISIBLE);
        this.activity.recsButton.hide();
        // Counted on the main thread before any delay.
        final int count = ACRecs.countRoutes(this.context, regionHash, "", "");
        if (count > 0) {
            this.showFirstTimeDialog();
            // After 2 s the count and button are shown on the UI thread through runOnUiThread.
            new Thread(() -> {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                activity.runOnUiThread(() -> {
                    activity.recsCountView.setVisibility(View.VISIBLE);
                    activity.recsCountView.setText(Integer.toString(count));
                    activity.recsButton.show();
                });
            }).start();
        }
    }
}
