package com.melnetia.melnetia;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ACJobIntentService extends z.h_2 {

    NotificationManager notificationManager;
    ACIntentService intentService;
    static void enqueue(Context context, Intent work) {
        z.h_2.d(context, ACJobIntentService.class, 1000, work);
    }

    @Override
    protected void g(Intent intent) {

        String url = intent.getStringExtra("URL");
        if (url != null) {
            Log.i("# JobIS FIRED: ", url);
        } else Log.i("# JobIS FIRED: ", "NULL URL");

        ServerSyncHandler handler = new ServerSyncHandler(this);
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
