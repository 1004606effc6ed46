/*
 * Gathers a device description and posts it to the server on a worker thread, then blocks the
 * caller until that thread finishes. The description holds the Android ID, the last position kept
 * in shared preferences, the SDK level and the screen size. One call asks the server for a
 * generated anonymous name. The other registers a login together with password hash fields. Both
 * return null when there is no connection, when the wait is interrupted, or when the reply lacks a
 * non-empty value, so callers must handle null.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientRegistrar {
    private Context context;

    public ClientRegistrar(Context aContext) {
        super();
        context = aContext;
    }

    String generateAnonymousName() {
        SharedPreferences sharedpref = context.getSharedPreferences(
                "com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Coordinates are stored as raw long bits and decoded here; with no stored position the
        // default 0 bits decode to 0.0.
        double latitude = Double.longBitsToDouble(sharedpref.getLong("lastgpsposlat", (long)0));
        double longitude = Double.longBitsToDouble(sharedpref.getLong("lastgpsposlng", (long)0));
        int androidVersion = Build.VERSION.SDK_INT;
        int x = ScreenUtils.getScreenWidth(context);
        int y = ScreenUtils.getScreenHeight(context);

        JSONObject mJsonObject = new JSONObject();
        try {
            mJsonObject.put("deviceid", deviceId);
            mJsonObject.put("name", "Andronymous");
            mJsonObject.put("lat", latitude);
            mJsonObject.put("lng", longitude);
            mJsonObject.put("os", "android");
            mJsonObject.put("os_version", androidVersion);
            mJsonObject.put("screensizex", x);
            mJsonObject.put("screensizey", y);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A final reference is needed so the anonymous Runnable below can capture the finished
        // payload.
        final JSONObject device = mJsonObject;

        // A one-element array gives the worker thread a slot to write its result into, which this
        // method reads after join.
        final String[] names = new String[1];
        NetworkChecker checker = new NetworkChecker(context);
        if (checker.isConnected()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject =
                            ApiService.postJsonResult(
                                    "/generateanonymousclientname/", device.toString());
                    if(jsonObject != null) {
                        names[0] = ApiService.getStringOrEmpty(jsonObject
                                , "name");
                    }
                }
            });
            thread.start();
            try {
                // join makes this call synchronous: the calling thread waits until the request
                // finishes, and whatever the worker wrote to names is visible afterwards.
                thread.join();
                // A failed request leaves the slot null, and a reply without a name gives an empty
                // string; both are reported as null.
                if(names[0] == null || names[0].isEmpty()) {
                    return null;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
        return names[0];
    }

    /**
     * Each passwordHash entry is stored under the key at the same index in
     * RouteUtils.registrationKeys, so passwordHash must not be longer than that array or the
     * lookup throws.
     */
    String registerNewClient(String name, String passwordHash[]) {
        SharedPreferences sharedpref = context.getSharedPreferences(
                "com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        double latitude = Double.longBitsToDouble(sharedpref.getLong("lastgpsposlat", (long)0));
        double longitude = Double.longBitsToDouble(sharedpref.getLong("lastgpsposlng", (long)0));
        int androidVersion = Build.VERSION.SDK_INT;
        int x = ScreenUtils.getScreenWidth(context);
        int y = ScreenUtils.getScreenHeight(context);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceid", deviceId);
            jsonObject.put("login", name);
            jsonObject.put("lat", latitude);
            jsonObject.put("lng", longitude);
            jsonObject.put("os", "android");
            jsonObject.put("os_version", androidVersion);
            jsonObject.put("screensizex", x);
            jsonObject.put("screensizey", y);
            for (int i = 0; i < passwordHash.length; i++) {
                jsonObject.put(RouteUtils.registrationKeys[i], passwordHash[i]);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent mServiceIntent = new Intent(context, ACIntentService.class);
        mServiceIntent.putExtra("URL", RouteUtils.baseUrl + "/registernewclient/");
        mServiceIntent.putExtra("SERVICE", 5);
        mServiceIntent.putExtra("DATA", jsonObject.toString());
        final JSONObject object = jsonObject;
        final String[] loginResult = new String[1];
        NetworkChecker checker = new NetworkChecker(context);
        if (checker.isConnected()) {
            // Same blocking pattern as generateAnonymousName: the worker fills loginResult[0] and
            // the join below waits for it.
            Thread thread = new Thread(() -> {
                JSONObject jsonObject1 =
                        ApiService.postJsonResult(
                                "/registernewclient/", object.toString());
                if (jsonObject1 != null) {
                    loginResult[0] = ApiService.getStringOrEmpty(jsonObject1
                            , "login");
                }
            });
            thread.start();
            try {
                thread.join();
                // Only a non-empty login in the reply counts as a successful registration;
                // anything else returns null.
                if (loginResult[0] == null || loginResult[0].isEmpty()) {
                    return null;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
        // Returns the login as the server sent it back, which may differ from the requested name.
        return loginResult[0];
    }
}
