/*
 * Background worker that logs the "URL" extra of each intent and passes the whole intent to
 * ApiService.dispatchServiceIntent on the IntentService worker thread. Subclasses reuse this under
 * other thread names.
 */
package com.melnetia.melnetia;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.util.Log;

public class ACIntentService extends IntentService {

    public ACIntentService() {
        // The string only names the worker thread.
        super("CGIntentService");
    }

    public ACIntentService(String s) {
        super(s);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String url = intent.getStringExtra("URL");
        if (url != null) {
            Log.i("# IntentService FIRED: ", url);
        } else Log.i("# IntentService FIRED: ", "NULL URL");

        ApiService handler = new ApiService(this);
        handler.dispatchServiceIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_FLAG_RETRY (2) | START_REDELIVER_INTENT (3) is 3, so the service asks for the
        // intent to be redelivered if the process is killed.
        return Service.START_FLAG_RETRY|Service.START_REDELIVER_INTENT;
    }
}
