/*
 * Broadcast receiver whose int extra "code" selects the work. Code 0, which is also the value for
 * intents without the extra, runs the automatic update and route search when online. Code 13,
 * repeated every 6 s by set, refreshes climbers, route updates, news state and global ascents, and
 * may start a route count fetch followed by a route search. Both branches do nothing without a
 * network connection.
 */
package com.melnetia.melnetia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

    // The 6 s refresh (code 13) that the screens' onPause cancels: request code 1, same intent.
    static void set(Context context) {
        // FLAG_CANCEL_CURRENT drops any matching pending alarm before this one is created.
        // ELAPSED_REALTIME starts counting 6 s from now and does not wake a sleeping device.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, AlarmReceiver.class).putExtra("code", 13),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 6000, 6000, alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent){
        int code = intent.getIntExtra("code",0);

        if(code == 0) {
            Log.i("$$$$","Get Alarm Update");

            if(!new NetworkChecker(context).isConnected()){
                return;
            }
            SyncRequests Requests = new SyncRequests(context, RouteUtils.baseUrl,0);
            Requests.runAutomaticUpdate();
            Requests.requestRouteSearch();
        }
        if(code == 13){
            Log.i("&&&&","Got 6sec alarm!");
            if(new NetworkChecker(context).isConnected()){
                final SyncRequests Requests = new SyncRequests(context, RouteUtils.baseUrl,0);
                RouteUtils.loadClimbers(context,false);
                Requests.requestRouteUpdates();
                // Climber ids and statuses go out as two parallel arrays, read right after
                // loadClimbers.
                Requests.uploadNewsState(RouteUtils.climberIds.toArray(new String[RouteUtils.climberIds.size()]),
                        RouteUtils.climberStatuses.toArray(new Integer[RouteUtils.climberStatuses.size()]),
                        ACContentProvider.REPORTS_URI,"/getnews/",false);

                Requests.requestGlobalAscents(true);
                SharedPreferences sharedPref0 = context.getSharedPreferences(
                        "com.postas.melnetia.PREFERENCE_FILE_KEY",Context.MODE_PRIVATE);
                // Runs only while this preference is still 0 (or absent). The count is fetched off
                // the main thread, its result is ignored, and the route search starts in
                // onPostExecute on the main thread.
                if (sharedPref0.getInt("routesearchupdated______", 0) == 0) {
                    new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... voids) {
                            return Requests.fetchRoutesCount();
                        }
                        @Override
                        protected void onPostExecute(Integer out) {
                            super.onPostExecute(out);
                            Requests.requestRouteSearch();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }
}
