/*
 * Copies one row of a sector query into plain fields. The cursor must already be positioned on a
 * row and contain every named column, because getColumnIndexOrThrow throws
 * IllegalArgumentException otherwise.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.database.Cursor;

class SectorRecord {
    String spotHash;
    String regionHash;
    String hash;
    String name;
    int routeCount;
    boolean cached;
    String internalName;

    public SectorRecord(Context context, Cursor cursor)
    {
        hash = cursor.getString(cursor.getColumnIndexOrThrow("hash"));
        spotHash = cursor.getString(cursor.getColumnIndexOrThrow("spothash"));
        regionHash = cursor.getString(cursor.getColumnIndexOrThrow("regionhash"));
        name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        internalName = cursor.getString(cursor.getColumnIndexOrThrow("intname"));
        routeCount = cursor.getInt(cursor.getColumnIndexOrThrow("numroutes"));
        // Only the value 1 means cached; 0 or any other number gives false.
        cached = (cursor.getInt(cursor.getColumnIndexOrThrow("cached")) == 1) ? true : false;
    }
}
