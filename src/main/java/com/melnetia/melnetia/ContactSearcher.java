/*
 * Sends a contact search for the given text and records the climbers the server returns. The text
 * goes into a payload built by SyncRequests.buildPayload and is posted with retry. Each returned
 * name that is not already loaded locally gets a ClimberInfo load and a GET_SEARCH_CLIMBERS
 * broadcast with DATA 1. A final broadcast with DATA 0 follows. The method returns the reply code,
 * or null when the reply is empty or is not valid JSON.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSearcher extends SyncRequests {

    public ContactSearcher(Context aCxt,String aLogin,int aPasswordSize) {
        super(aCxt, aLogin, aPasswordSize);
    }

    public String searchContacts(String text) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("searchtext", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject objectToSend = SyncRequests.buildPayload(jsonObject, null, SyncRequests.context, 0);

        String resultStr = ApiService.postJsonWithRetry(SyncRequests.baseUrl + "/searchcontactrequest/"
                , objectToSend.toString());
        // An empty reply string stops the search before parsing, and no broadcast is sent.
        if (resultStr.isEmpty()) {
            return null;
        }
        JSONObject result = null;
        try {
            result = new JSONObject(resultStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        // Store every found climber that is not known yet and notify listeners
        String code = "";
        JSONArray climbers = new JSONArray();
        try {
            // code is read first, so if it is missing the JSONException skips reading climbers as
            // well. The loop then runs zero times, and "" is returned after the final broadcast.
            code = result.getString("code");
            climbers = result.getJSONArray("climbers");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String climberName;
        for (int i = 0; i < climbers.length(); i++) {
            // Resetting the name each pass means a failed getString skips this entry instead of
            // reusing the previous climber's name.
            climberName = null;
            try {
                climberName = climbers.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (climberName == null || climberName.isEmpty()) {
                continue;
            }
            ClimberInfo climber = new ClimberInfo(SyncRequests.context, climberName);
            // Only climbers whose ClimberInfo reports loaded as false trigger a load and a DATA 1
            // broadcast, once for each such climber.
            if (!climber.loaded) {
                new ClimberInfo(climberName).loadFromDatabase(SyncRequests.context);
                Intent aIntent = new Intent("com.postas.android.melnetia.GET_SEARCH_CLIMBERS");
                aIntent.putExtra("DATA", 1);
                SyncRequests.context.sendBroadcast(aIntent);
            }
        }
        // This DATA 0 broadcast is sent after every parsed reply, even with no climbers, so
        // listeners can treat it as the end of the results.
        Intent aIntent = new Intent("com.postas.android.melnetia.GET_SEARCH_CLIMBERS");
        aIntent.putExtra("DATA", 0);
        SyncRequests.context.sendBroadcast(aIntent);
        return code;
    }
}
