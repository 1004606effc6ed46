/*
 * Records the app's one-time purchases in the local reports table once Play Billing has connected.
 * After a successful setup it asks MainActivity's billing client for the in-app purchase history.
 * For every product id in each record, it inserts a reporttext row unless one already exists, so
 * repeated starts add no duplicate rows. It reads billingClient and activityContext from the
 * activity, and billingClient must be assigned before startConnection is handed this listener.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

class BillingSetupListener implements BillingClientStateListener {

    final MainActivity mainActivity;

    BillingSetupListener(MainActivity mainActivityIn){
        mainActivity = mainActivityIn;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            // The history is fetched asynchronously, and only after the connection reported OK;
            // the lambda runs later on the library's callback.
            mainActivity.billingClient.queryPurchaseHistoryAsync("inapp", (purchaseResult, list) -> {

                Log.d("ALCP", "Purchases queried");
                // A failed query or a null list leaves the reports table untouched.
                if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    ContentResolver contentResolver = mainActivity.activityContext.getContentResolver();
                    // Stores every purchased product that is not recorded yet
                    for(Object purchase : list) {
                        for (String sku : (List<String>) ((PurchaseHistoryRecord) purchase).getSkus()) {
                            Cursor cursor = contentResolver.query(ACContentProvider.CRAGREPORTS_URI, null, "reporttext = '" + sku + "'", null, null);
                            // A null cursor is treated the same as no matching row, so the product
                            // is inserted.
                            if (cursor == null || !cursor.moveToFirst()) {
                                Log.d("ALCPPP", "Purchase STORED: " + sku);
                                if (cursor != null) cursor.close();
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("reporttext", sku);
                                contentResolver.insert(ACContentProvider.CRAGREPORTS_URI, contentValues);
                            } else {
                                cursor.close();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBillingServiceDisconnected(){

    }
}
