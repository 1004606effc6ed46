/*
 * Background job that limits itself through a stored start time and, once the configured period
 * has passed, runs a fixed series of server sync calls followed by uploads. The start time is
 * written with commit before any request, so a run that starts inside the period returns at once.
 * The client-data sync waits for a 24-hour age of its own timestamp, the purchase upload runs only
 * while the purchasesuploaded flag is false, and chats are uploaded on every run that passes the
 * limit.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;

public final class ACSyncWorker extends Worker {
    public ACSyncWorker(@NonNull final Context appContext,
                        @NonNull final WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences("com.postas.melnetia.PREFERENCE_FILE_KEY",Context.MODE_PRIVATE);
        Calendar c = Calendar.getInstance();
        long lastQueryTime = sharedPref.getLong("lasttimedownloadstarted",0);
        // The stored updatescheckperiod is an index into RouteUtils.cacheDurations, with 0 as the
        // default. A missing timestamp reads as 0, so the elapsed time is the full epoch offset.
        if (c.getTimeInMillis() - lastQueryTime <RouteUtils.cacheDurations[sharedPref.getInt("updatescheckperiod",0)]) {
            return ListenableWorker.Result.success();
        }else{
            SharedPreferences.Editor editor = sharedPref.edit();
            // The start is recorded before any request, so a run that fails midway still counts
            // toward the period.
            editor.putLong("lasttimedownloadstarted",c.getTimeInMillis());
            editor.commit();
        }

        SyncRequests requests = new SyncRequests(context, RouteUtils.baseUrl,0);
        requests.syncServerTime();
        requests.runAutomaticUpdate();
        requests.requestRouteSearch();
        requests.refreshChatGroups();
        Log.e("ALLCMBL", "Notic!");
        long lastPurchQueryTime = sharedPref.getLong("lastqueryactivepurchases",0);
        // 1000*60*60*24 = 86,400,000 ms, which fits in int arithmetic.
        if (c.getTimeInMillis() - lastPurchQueryTime >=1000*60*60*24) {
            requests.syncClientData();
        }

        //выгружаем данные
        //выгрузить покупки

        if (!sharedPref.getBoolean("purchasesuploaded", false)){
            requests.uploadPurchases();
        }
        //выгрузить комменты!!!!
        requests.uploadChats();

        return ListenableWorker.Result.success();
    }

}
