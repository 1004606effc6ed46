/*
 * Keeps one lazily created BillingClient for the app and turns Play Billing purchase events into
 * local rows through the app's content provider. getBillingClient builds the client once. Its
 * purchase listener stores each purchased SKU in the purchases table, flags a sync, acknowledges
 * the purchase, tries an upload and then calls restorePurchases. Once the connection is set up, it
 * asks infoRegion (when set) for SKU details and also restores purchases. restorePurchases copies
 * every purchased in-app SKU into the crag reports table and into infoRegion.purchasedSkus. The
 * static infoRegion may be null, so each use of it is guarded.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

/**
 * Single instance of a BillingClient shared across all activities.
 */
public abstract class BillingHelper {

    /**
     * Screen that receives purchase updates; each use below checks it for null first.
     */
    public static InfoRegion infoRegion;

    /**
     * Created on the first getBillingClient call and reused afterwards; restorePurchases reads it
     * directly, so getBillingClient must have run before restorePurchases is called.
     */
    private static BillingClient billingClient;

    /**
     * Builds the client and starts its connection only when none exists yet. Later calls ignore
     * their context, because the listeners keep the context passed on that first call.
     */
    public static BillingClient getBillingClient(Context context) {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .setListener(((billingResult, list) -> {

                        // Only an OK result with at least one purchase is handled; cancelled or
                        // failed results fall through with no message.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                list != null && !list.isEmpty()) {

                            // Handle the purchases
                            for (Purchase purchase: list) {

                                // A purchase may carry several SKUs, so a row is written for each
                                // one; pending purchases only get a toast and nothing is stored.
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                                    ContentResolver contentResolver = context.getContentResolver();

                                    ArrayList<String> subscriptions = purchase.getSkus();

                                    for (String sku : subscriptions) {

                                        ContentValues cv = new ContentValues();

                                        cv.put("sku", sku);
                                        // Always stored as 0 here, while res3int receives the
                                        // state, which is PURCHASED on this branch.
                                        cv.put("res1int", 0);

                                        //insert purchase time
                                        cv.put("res2int", purchase.getPurchaseTime());

                                        //insert purchaseState
                                        cv.put("res3int", purchase.getPurchaseState());

                                        // The order id doubles as the key used by the lookup just
                                        // below.
                                        cv.put("res1text", purchase.getOrderId());

                                        //insert purchaseToken
                                        cv.put("res2text", purchase.getPurchaseToken());

                                        //update purchase status in purchases table (insert new purchase if none found)
                                        Uri purchaseUri = ACContentProvider.PURCHASES_URI;
                                        // Purchase rows are matched on res1text holding
                                        // purchase.getOrderId(). A match is updated; otherwise a new row is
                                        // inserted.
                                        Cursor c = contentResolver.query(purchaseUri, null, "res1text = " + DatabaseUtils.sqlEscapeString(String.valueOf(purchase.getOrderId())), null, null);

                                        if (c != null && c.getCount() > 0) {

                                            contentResolver.update(purchaseUri, cv, "res1text = " + DatabaseUtils.sqlEscapeString(String.valueOf(purchase.getOrderId())), null);

                                            c.close();

                                        } else {

                                            // The cursor is closed on both branches before the
                                            // write.
                                            if (c != null) c.close();

                                            contentResolver.insert(purchaseUri, cv);
                                        }

                                        //remember the sku on the region screen
                                        if (infoRegion != null) {

                                            // The list is created on first use; it may hold the
                                            // same SKU more than once, since restorePurchases
                                            // later appends all purchased SKUs again.
                                            if (infoRegion.purchasedSkus != null) infoRegion.purchasedSkus.add(sku);
                                            else {

                                                infoRegion.purchasedSkus = new ArrayList<>();
                                                infoRegion.purchasedSkus.add(sku);
                                            }
                                        }
                                    }
                                    //need to sync!
                                    RouteUtils.isSyncing = true;

                                    //acknowledge the order if is it not already acknowledged
                                    if (!purchase.isAcknowledged()) {
                                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                        .build();
                                        // Acknowledgement runs asynchronously and its callback
                                        // logs without inspecting ackPurchaseResult.
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchaseResult -> {
                                            Log.d("ALLCLP", "Purchase Acknowledged");
                                        });
                                    }

                                    //immediately upload purchases to the server
                                    NetworkChecker networkChecker = new NetworkChecker(context);
                                    // The upload is skipped when there is no network; the rows
                                    // just written stay in the purchases table either way.
                                    if (networkChecker.isConnected()) {
                                        SyncRequests requestBuilder = new SyncRequests(context, RouteUtils.baseUrl, 0);
                                        requestBuilder.uploadPendingPurchases();
                                    }

                                    //update local purchase data
                                    restorePurchases(context);

                                    // Shown once for each purchased item in the list.
                                    Toast.makeText(context, context.getResources().getString(R.string.purchase_successful), Toast.LENGTH_LONG).show();

                                    if (infoRegion != null) infoRegion.refresh();

                                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {

                                    Toast.makeText(context, context.getResources().getString(R.string.purchase_pending), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    })).enablePendingPurchases().build();
            // The connection is started only when the client is first built; the disconnect
            // callback only logs, so nothing here reconnects.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready.
                        Log.d("ALLCLV", "Billing Service Connected!");

                        // Runs inside the setup callback, so SKU details are requested only after
                        // setup reports OK.
                        if (infoRegion != null) {

                            infoRegion.querySkuDetails();
                        }

                        //query purchases
                        restorePurchases(context);
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    Log.d("ALLCLV", "Billing Service DISConnected!");
                }
            });
        }
        return billingClient;
    }

    /**
     * Asks Play for owned in-app purchases asynchronously and mirrors their SKUs locally; the
     * callback runs after this method has returned. It reads the static billingClient, so
     * getBillingClient must have been called first.
     */
    public static void restorePurchases(Context context) {

        billingClient.queryPurchasesAsync("inapp", (billingResult, list) -> {

            ArrayList<String> allSubscriptions = new ArrayList<String> ();

            for (Purchase p: list) {
                // Only PURCHASED items count, and each contributes all of its SKUs; two owned
                // purchases with one SKU each yield a list of two.
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) allSubscriptions.addAll(p.getSkus());
            }

            ContentResolver contentResolver = context.getContentResolver();

            for (String subscription: allSubscriptions) {

                ContentValues cv = new ContentValues();
                cv.put("reporttext", subscription);

                // The update writes reporttext with its own value, so it only tests whether a
                // matching row exists. A count of 0 means none, and one is inserted, so a call
                // adds at most one row per distinct SKU.
                if (contentResolver.update(ACContentProvider.CRAGREPORTS_URI, cv,
                        "reporttext = " +
                                DatabaseUtils.sqlEscapeString(subscription), null) == 0) {

                    //no row was found, insert a new one

                    contentResolver.insert(ACContentProvider.CRAGREPORTS_URI, cv);
                }
            }

            if (infoRegion != null) {

                // When the screen has no list yet, it takes this list object itself rather than a
                // copy.
                if (infoRegion.purchasedSkus != null) infoRegion.purchasedSkus.addAll(allSubscriptions);
                else infoRegion.purchasedSkus = allSubscriptions;
            }

            // Refreshes the screen even when no purchases were found.
            if (infoRegion != null) infoRegion.refresh();
        });
    }
}
