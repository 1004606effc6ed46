package com.melnetia.melnetia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

class MediaItem {
    String text;
    String caption;
    String thumbnail;
    String localUri;
    int sizeX;
    int sizeY;
    boolean rated;
    int rates;
    private boolean complete = true;

    /**
     * Reading stops at the first missing or mistyped key, and the item is marked incomplete, so
     * save() stores nothing. The "tohash" value becomes caption.
     */
    public MediaItem(JSONObject jsonObject) {
        try {
            text = jsonObject.getString("hash");
            caption = jsonObject.getString("tohash");
            rated = (jsonObject.getInt("rated") == 1);
            rates = jsonObject.getInt("rates");
            sizeX = jsonObject.getInt("sizex");
            sizeY = jsonObject.getInt("sizey");

        } catch (JSONException e) {
            e.printStackTrace();
            complete = false;
        }

    }

    public MediaItem(JSONObject jsonObject, String caption) {
        try {
            text = jsonObject.getString("hash");
            this.caption = caption;
            rated = (jsonObject.getInt("rated") == 1);
            rates = jsonObject.getInt("rates");
            sizeX = jsonObject.getInt("sizex");
            sizeY = jsonObject.getInt("sizey");

        } catch (JSONException e) {
            e.printStackTrace();
            complete = false;
        }

    }

    public MediaItem(Cursor cursor) {
        readCursor(cursor);
    }

    /**
     * res1text holds text, res2text caption, res1int the rated flag and res2int rates.
     */
    private void readCursor(Cursor cursor) {
        text = cursor.getString(cursor.getColumnIndex("res1text"));
        caption = cursor.getString(cursor.getColumnIndex("res2text"));
        thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
        localUri = cursor.getString(cursor.getColumnIndex("localuri"));
        sizeX = cursor.getInt(cursor.getColumnIndex("sizex"));
        sizeY = cursor.getInt(cursor.getColumnIndex("sizey"));
        // Any nonzero stored value counts as rated.
        rated = (cursor.getInt(cursor.getColumnIndex("res1int")) != 0);
        rates = cursor.getInt(cursor.getColumnIndex("res2int"));
    }

    /**
     * Upsert keyed on text: rows with a matching res1text are updated, and a row is inserted only
     * if none matched. Returns true only on insert; an incomplete item is not saved. thumbnail
     * and localUri are not written.
     */
    public boolean save(Context context) {
        if (!complete) return false;
        ContentValues contentValues = new ContentValues();

        contentValues.put("res1text", text);
        contentValues.put("res2text", caption);
        contentValues.put("res1int", rated);
        contentValues.put("res2int", rates);
        contentValues.put("sizex", sizeX);
        contentValues.put("sizey", sizeY);


        int numChanged = context.getContentResolver().update(ACContentProvider.VIDEOS_URI,
                contentValues,"res1text = ?",new String[]{text});

        if(numChanged==0) {
            context.getContentResolver().insert(ACContentProvider.VIDEOS_URI, contentValues);
            return true;
        }

        return false;
    }
}
