/*
 * Queues work through JobIntentService and handles it on its worker thread the same way
 * ACIntentService does: it logs the "URL" extra and passes the intent to
 * ApiService.dispatchServiceIntent.
 */
package com.melnetia.melnetia;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

public class ACJobIntentService extends JobIntentService {

    NotificationManager notificationManager;
    ACIntentService intentService;
    static void enqueue(Context context, Intent work) {
        // JobIntentService requires the same job ID, here 1000, on every enqueue for this service
        // class.
        JobIntentService.enqueueWork(context, ACJobIntentService.class, 1000, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        String url = intent.getStringExtra("URL");
        if (url != null) {
            Log.i("# JobIS FIRED: ", url);
        } else Log.i("# JobIS FIRED: ", "NULL URL");

        ApiService handler = new ApiService(this);
        handler.dispatchServiceIntent(intent);

    }
    @Override
    public void onCreate() {
        super.onCreate();
        intentService = new ACIntentService();

        getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
