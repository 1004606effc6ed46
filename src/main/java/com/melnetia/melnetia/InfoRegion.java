package com.melnetia.melnetia;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Region screen: counts, spots and purchase state from the provider, the region purchase and the
 * offline cache (guide data through /cache_region/, /cache_spot/ or /cachenewestsector/, plus the
 * map cache).
 */
public class InfoRegion extends AppCompatActivity {

    /** SKUs bought while this screen is open (BillingHelper adds them). */
    public ArrayList<String> purchasedSkus;

    private String regionHash, regionName, spotHash, sectorHash, sku;
    private boolean regionOpen;
    private ArrayList keys;
    private SkuDetails skuDetails;
    private SimpleCursorAdapter spotAdapter;

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /**
     * A region or spot row is open when it is free or its sku is among the purchase keys. A region
     * whose free period is extended (res8int) is no longer free once the install has expired.
     */
    static boolean canAccessRegion(Context context, Cursor row, ArrayList purchaseKeys) {
        boolean expired = row.getInt(row.getColumnIndexOrThrow("res8int")) > 0 && RouteUtils.hasInstallExpired(context);
        return (!expired && row.getInt(row.getColumnIndexOrThrow("free")) == 1) || isBought(row, purchaseKeys);
    }

    static boolean canAccessSpot(Context context, Cursor row, ArrayList purchaseKeys) {
        return row.getInt(row.getColumnIndexOrThrow("free")) == 1 || isBought(row, purchaseKeys);
    }

    private static boolean isBought(Cursor row, ArrayList purchaseKeys) {
        String sku = row.getString(row.getColumnIndexOrThrow("sku"));
        return !TextUtils.isEmpty(sku) && purchaseKeys.contains(sku);
    }

    /**
     * InfoSector page of the route's image: its corner minus 1, or 0 when the image is not stored.
     */
    static int findRouteCorner(ContentResolver resolver, String routeHash, String imageHash, String sectorHash, String spotHash, String regionHash) {
        Cursor c = resolver.query(ACContentProvider.IMAGES_URI, null, "hash = ? AND sectorhash = ? AND spothash = ? AND regionhash = ?",
                new String[]{imageHash, sectorHash, spotHash, regionHash}, null);
        int page = c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow("corner")) - 1 : 0;
        c.close();
        return page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_region);
        Intent iin = getIntent();
        regionHash = iin.getStringExtra("hash");
        spotHash = iin.getStringExtra("spothash");
        sectorHash = iin.getStringExtra("sectorhash");

        spotAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"name", "numroutes"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        spotAdapter.setViewBinder((view, cursor, columnIndex) -> {
            if (view.getId() != android.R.id.text2) return false;
            ((TextView) view).setText(counts(cursor) + ", " + getString(regionOpen || canAccessSpot(this, cursor, keys) ? R.string.opened : R.string.paid_content));
            return true;
        });
        ListView spots = findViewById(R.id.info_region_spots);
        spots.setAdapter(spotAdapter);
        spots.setOnItemClickListener((parent, view, position, id) -> openSpot((Cursor) parent.getItemAtPosition(position)));

        findViewById(R.id.info_region_download).setOnClickListener(v -> cache());
        findViewById(R.id.info_region_buy).setOnClickListener(v -> BillingHelper.getBillingClient(getApplicationContext())
                .launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()));

        IntentFilter filter = new IntentFilter("com.postas.android.melnetia.BROADCAST_CACHE_COMPLETED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(cacheReceiver, filter);

        refresh();
        BillingHelper.infoRegion = this;
        if (BillingHelper.getBillingClient(getApplicationContext()).isReady()) querySkuDetails();
        // Opened from the "new map cache" notification: fetch the new map cache at once.
        if (iin.getBooleanExtra("cachemap", false)) new SyncRequests(this, RouteUtils.baseUrl, 0).requestMapCache(regionHash, regionName);
    }

    @Override
    protected void onDestroy() {
        BillingHelper.infoRegion = null;
        unregisterReceiver(cacheReceiver);
        spotAdapter.changeCursor(null);
        super.onDestroy();
    }

    /** Opens the crag's screen with the extras that a tap on its map marker gives (MapController.buildLocationIntent). */
    private void openSpot(Cursor row) {
        SharedPreferences prefs = getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        Intent i = new Intent(this, InfoSpot.class);
        for (String column : new String[]{"hash", "name", "intname", "regionhash"}) i.putExtra(column, row.getString(row.getColumnIndexOrThrow(column)));
        i.putExtra("gpslat", Double.longBitsToDouble(prefs.getLong("lastgpsposlat", 0)));
        i.putExtra("gpslng", Double.longBitsToDouble(prefs.getLong("lastgpsposlng", 0)));
        startActivity(i);
    }

    private String counts(Cursor c) {
        return getString(R.string.sectors) + ": " + c.getInt(c.getColumnIndexOrThrow("numsectors")) + "  "
                + getString(R.string.routes) + ": " + c.getInt(c.getColumnIndexOrThrow("numroutes"));
    }

    /**
     * Re-reads the region and its spots and shows their purchase state. The download is offered
     * only for an open region, or an open spot when one was given.
     */
    public void refresh() {
        keys = RouteUtils.getPurchaseKeys(this);
        if (purchasedSkus != null) keys.addAll(purchasedSkus);
        ContentResolver resolver = getContentResolver();
        Cursor c = resolver.query(ACContentProvider.REGIONS_URI, null, "hash = ?", new String[]{regionHash}, null);
        if (c.moveToFirst()) {
            regionName = c.getString(c.getColumnIndexOrThrow("name"));
            String intName = c.getString(c.getColumnIndexOrThrow("intname"));
            setTitle(TextUtils.isEmpty(intName) ? regionName : regionName + " (" + intName + ")");
            sku = c.getString(c.getColumnIndexOrThrow("sku"));
            ((TextView) findViewById(R.id.info_region_counts)).setText(counts(c));
            regionOpen = canAccessRegion(this, c, keys);
        }
        c.close();
        boolean open = regionOpen;
        if (!open && !TextUtils.isEmpty(spotHash)) {
            c = resolver.query(ACContentProvider.SPOTS_URI, null, "hash = ? AND regionhash = ?", new String[]{spotHash, regionHash}, null);
            open = c.moveToFirst() && canAccessSpot(this, c, keys);
            c.close();
        }
        spotAdapter.changeCursor(resolver.query(ACContentProvider.SPOTS_URI, null, "regionhash = ?", new String[]{regionHash}, "name"));

        ((TextView) findViewById(R.id.info_region_state)).setText(open ? R.string.opened : R.string.paid_content);
        Button download = findViewById(R.id.info_region_download);
        download.setEnabled(open);
        download.setText(R.string.download);
        Button buy = findViewById(R.id.info_region_buy);
        buy.setVisibility(!regionOpen && skuDetails != null ? View.VISIBLE : View.GONE);
        if (skuDetails != null) buy.setText(skuDetails.getPrice());
    }

    /**
     * Asks the store for the region's product. A store answer records lastquerymarkettimetime,
     * after which InfoSector enforces its access check.
     */
    public void querySkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku))
                .setType(BillingClient.SkuType.INAPP).build();
        BillingHelper.getBillingClient(getApplicationContext()).querySkuDetailsAsync(params, (result, list) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
            getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE).edit()
                    .putLong("lastquerymarkettimetime", Calendar.getInstance().getTimeInMillis()).commit();
            skuDetails = list == null || list.isEmpty() ? null : list.get(0);
            runOnUiThread(this::refresh);
        });
    }

    /**
     * Downloads the sector, spot or region given (narrowest first) for offline use, and the
     * region's map cache; ApiService marks them cached and ImageFiles reports the map cache.
     */
    private void cache() {
        SyncRequests requests = new SyncRequests(this, RouteUtils.baseUrl, 0);
        requests.requestCacheSync(regionHash, spotHash, sectorHash, !TextUtils.isEmpty(sectorHash) ? ACContentProvider.SECTORS_URI
                : !TextUtils.isEmpty(spotHash) ? ACContentProvider.SPOTS_URI : ACContentProvider.REGIONS_URI);
        requests.requestMapCache(regionHash, regionName);
        Button download = findViewById(R.id.info_region_download);
        download.setEnabled(false);
        download.setText(R.string.downloading);
    }
}
