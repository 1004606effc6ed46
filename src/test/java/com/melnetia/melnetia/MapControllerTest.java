package com.melnetia.melnetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.UrlTileProvider;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map screen through MapController, on a stand-in GoogleMap (open()): Google Play services, the real map's host, is absent here. */
@RunWith(RobolectricTestRunner.class)
public class MapControllerTest {
    /** The arguments of the last call of each method on the stand-in map, marker and camera factory. */
    private final Map<String, Object[]> calls = new HashMap<>();
    private Object standIn;

    @Test
    public void pickedMapTypeIsStoredAndDrawsTheSelectedRegionsOfflineTiles() throws Exception {
        MapViewActivity screen = open();
        select(screen, item(ACContentProvider.REGIONS_URI, MapItem.ItemType.REGION, "rg1"));
        // The region's popular-routes badge comes from a thread after 2 s; let it land in this test.
        assertTrue(StubHost.runUntil(() -> screen.recsCountView.getVisibility() == View.VISIBLE));
        shadowOf(screen).clickMenuItem(R.id.map_type);
        SettingsActivityTest.choose(3);
        assertEquals(4, screen.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", 0).getInt("lastmaptype", 0));
        assertEquals(4, calls.get("setMapType")[0]);
        assertNotNull(calls.get("addTileOverlay"));
        // The folder InfoRegion's download unpacks the region's tiles into.
        assertTrue(((UrlTileProvider) screen.mapController.tileProvider).getTileUrl(2003, 1543, 12).getPath().endsWith("/mapcache/rg1/12/2003/1543.jpg"));
    }

    @Test
    public void sectorCountsEachGradeInItsBand() throws Exception {
        StubHost.loadGuide();
        // se1 holds one 5b (g10) and one 6a (g12): bands 1–5c and 6a–6b+ of the French scale.
        assertEquals("[1, 1, 0, 0, 0]", Arrays.toString(item(ACContentProvider.SECTORS_URI, MapItem.ItemType.SECTOR, "se1").gradeTotals));
    }

    @Test
    public void hiddenButtonsStayOffTheMapUntilShown() throws Exception {
        MapViewActivity screen = open();
        // A sector raises the sheet and shows zoom out; zoom in waits for a location fix.
        select(screen, item(ACContentProvider.SECTORS_URI, MapItem.ItemType.SECTOR, "se2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(onScreen(screen, R.id.map_zoom_out));
        assertFalse(onScreen(screen, R.id.map_zoom_in));
        assertFalse(onScreen(screen, R.id.map_locate));
        assertFalse(onScreen(screen, R.id.map_recs_button));
    }

    /** The map screen on the stub's guide, with a stand-in map: Google Play services is absent here. */
    private MapViewActivity open() throws Exception {
        StubHost.loadGuide();
        MapViewActivity screen = Robolectric.buildActivity(MapViewActivity.class).setup().get();
        standIn = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IGoogleMapDelegate.class, zzt.class, ICameraUpdateFactoryDelegate.class}, (proxy, method, args) -> {
            calls.put(method.getName(), args);
            Class<?> type = method.getReturnType();
            if (type == CameraPosition.class) return new CameraPosition(new LatLng(40.5, -3.9), 10, 0, 0);
            if (type == IObjectWrapper.class) return ObjectWrapper.wrap(args);
            if (type == String.class) return "m0";
            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        });
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) standIn);
        screen.mapController.map = new GoogleMap((IGoogleMapDelegate) standIn);
        return screen;
    }

    /** A map item built from its stored row, as MapController builds its markers. */
    private static MapItem item(Uri uri, MapItem.ItemType type, String hash) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, "hash = ?", new String[]{hash}, null)) {
            assertTrue(c.moveToFirst());
            return new MapItem(RuntimeEnvironment.getApplication(), type, c, null);
        }
    }

    /** Taps the item's marker on the stand-in map, as MapController's marker click listener does. */
    private void select(MapViewActivity screen, MapItem item) {
        item.callback = new Marker((zzt) standIn);
        screen.mapController.markers.put(item.callback.getId(), item);
        screen.mapController.selectMarker(item.callback, true);
    }

    private static boolean onScreen(MapViewActivity screen, int id) {
        return screen.findViewById(id).getGlobalVisibleRect(new Rect());
    }
}
