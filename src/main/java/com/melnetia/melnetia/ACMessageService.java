/*
 * Message worker that dispatches intents through ApiService exactly as ACIntentService does, under
 * its own thread name and log tag.
 */
package com.melnetia.melnetia;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

public class ACMessageService extends ACIntentService {

    public ACMessageService() {
        super("CGMessageService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String url = intent.getStringExtra("URL");
        if (url != null) {
            Log.i("# MIntentS FIRED: ", url);
        } else Log.i("# MIntentS FIRED: ", "NULL URL");

        ApiService handler = new ApiService(this);
        handler.dispatchServiceIntent(intent);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The flags combine to 3, START_REDELIVER_INTENT, as in ACIntentService.
        return Service.START_FLAG_RETRY|Service.START_REDELIVER_INTENT;
    }

}
