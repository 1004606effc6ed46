/*
 * Moves one picture record between JSON, a cursor row and the pictures content provider, whose
 * generic columns hold its fields: res1text the hash, res2text toHash, res1int rated, res2int
 * rates, and res1real and res2real the size. A record built from JSON or from a cursor can be
 * written back with save, which matches rows by hash.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

class PhotoInfo {
    String hash;
    String toHash;
    String localUri;
    String globalUri;
    boolean rated;
    int rates;
    double sizeX;
    double sizeY;
    int lat;
    int activity;
    private boolean complete = true;

    public PhotoInfo(Cursor point) {
        loadFromCursor(point);
    }

    /**
     * On a JSONException the error is printed and the record is marked incomplete, so save()
     * stores nothing. toHash comes from the argument, not from the JSON. globalUri is read only when
     * activity is 1.
     */
    public PhotoInfo(JSONObject jsonObject, String toHash) {

        try {
            hash = jsonObject.getString("hash");

                this.toHash = toHash;
                // rated is true only for 1; the sizes below are read as integers and widened to
                // double.
                rated = jsonObject.getInt("rated") == 1 ? true : false;
                rates = jsonObject.getInt("rates");
                sizeX = jsonObject.getInt("sizex");
                sizeY = jsonObject.getInt("sizey");
                activity = jsonObject.getInt("activity");
                if(activity == 1) {
                    globalUri = jsonObject.getString("fullurl");
                }


        } catch (JSONException e) {
            e.printStackTrace();
            complete = false;
        }
    }

    /**
     * Unlike the other JSON constructor, this one takes toHash from the "tohash" key. A missing
     * key stops parsing there, keeps the fields read before it, and marks the record incomplete so
     * save skips it.
     */
    public PhotoInfo(JSONObject jsonObject) {

        try {
            hash = jsonObject.getString("hash");
            toHash = jsonObject.getString("tohash");
            rated = jsonObject.getInt("rated") == 1 ? true : false;
            rates = jsonObject.getInt("rates");
            sizeX = jsonObject.getInt("sizex");
            sizeY = jsonObject.getInt("sizey");
            activity = jsonObject.getInt("activity");
            if(activity == 1) {
                globalUri = jsonObject.getString("fullurl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            complete = false;
        }
    }

    /**
     * Expects the cursor on a row of the pictures table. activity is not read, so a cursor-built
     * record keeps activity 0 and is always complete.
     */
    private void loadFromCursor(Cursor point) {

            this.hash = point.getString(point.getColumnIndex("res1text"));
            this.toHash= point.getString(point.getColumnIndex("res2text"));
            this.localUri = point.getString(point.getColumnIndex("localuri"));
            this.globalUri=  point.getString(point.getColumnIndex("globaluri"));
            this.sizeX= point.getDouble(point.getColumnIndex("res1real"));
            this.sizeY = point.getDouble(point.getColumnIndex("res2real"));
            this.rated= point.getInt(point.getColumnIndex("res1int")) != 0;
            this.rates = point.getInt(point.getColumnIndex("res2int"));
            // The lat column holds what save writes from activity; here it is truncated to int and
            // kept in lat.
            this.lat = (int)point.getDouble(point.getColumnIndex("lat"));
    }

    /**
     * Updates the row with this hash, or inserts one when none matched. Returns true only for an
     * insert; an incomplete record is not saved. localUri is never written.
     */
    public boolean save(Context context) {
        if (!complete) return false;
        boolean result = true;
        ContentValues values = new ContentValues();

        values.put("res1text", hash);
        values.put("res2text", toHash);
        values.put("res1int", rated ? 1 : 0);
        values.put("res2int", rates);
        values.put("res1real", sizeX);
        values.put("res2real", sizeY);
        // activity is stored in the lat column as a double.
        values.put("lat", (double)activity);
        values.put("globaluri",globalUri);

        ContentResolver resolver = context.getContentResolver();

        // The update count decides the branch: any match, even of several rows, counts as an
        // update, and no row is inserted.
        if(resolver.update(ACContentProvider.PICTURES_URI, values, "res1text" + " = ?", new String[]{hash}) == 0) {
            resolver.insert(ACContentProvider.PICTURES_URI, values);
            result = true;
        } else {
            result = false;
        }

        return result;
    }
}
