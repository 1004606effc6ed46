/*
 * Holds one climber's id, nick, name, text and avatar path as read from the climbers content
 * provider, and turns the avatar into bitmaps and drawables. The cursor and context constructors,
 * and loadFromDatabase, fill the fields through loadFromCursor, while the id-only constructor sets
 * just the id. Every avatar method goes through getAvatarBitmap, which falls back to a bundled
 * image.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.LayerDrawable;

class ClimberInfo {
    String climberId;
    String nick;
    String name;
    String avatarPath;
    String text;
    String extra;
    /**
     * Set true only by loadFromCursor, so it stays false when no matching row was found.
     */
    boolean loaded = false;
    public ClimberInfo( ) {
    }
    public ClimberInfo( Cursor ptr ) {
        loadFromCursor(ptr);
    }
    public ClimberInfo( Context c, String ci ) {
        this.climberId = ci;
        ContentResolver cr = c.getContentResolver();
        // The id is escaped with sqlEscapeString before it goes into the selection, so quotes in
        // it cannot break the query.
        Cursor climberCursor = cr.query(ACContentProvider.CLIMBERS_URI,null,"climberid = " + DatabaseUtils.sqlEscapeString(this.climberId),null,null);
        if (climberCursor.moveToFirst()) {
            loadFromCursor(climberCursor);
        }
        climberCursor.close();
    }
    public ClimberInfo( String ci ) {
        this.climberId = ci;
    }

    private void loadFromCursor( Cursor ptr ) {
        // Columns are looked up by name, so the cursor must come from a climbers query that
        // returns them. The text field is read from res10text.
        this.climberId = ptr.getString(ptr.getColumnIndex("climberid"));
        this.nick = ptr.getString(ptr.getColumnIndex("climbernick"));
        this.name = ptr.getString(ptr.getColumnIndex("climbername"));
        this.text = ptr.getString(ptr.getColumnIndex("res10text"));
        this.avatarPath = ptr.getString(ptr.getColumnIndex("climberavatarpath"));
        this.loaded = true;
    }

    public Bitmap getAvatarBitmap ( Context c ) {
        Bitmap img = null;
        // A null or empty path skips decoding, and decodeFile returns null for a missing or
        // unreadable file, which also reaches the fallback below.
        if ((this.avatarPath != null) && !this.avatarPath.isEmpty()) {
            img = BitmapFactory.decodeFile(this.avatarPath);
        }
        if (img == null) {
            img = BitmapFactory.decodeResource(c.getResources(), R.mipmap.avatar_w_back);
        }
        return img;
    }

    /* refreshes the climber from the server when the network is available */
    public void loadFromDatabase ( Context c ) {
        NetworkChecker nc = new NetworkChecker(c);
        boolean cnn = nc.isConnected();
        // Without a connection the method returns before the local query, so the fields keep their
        // current values.
        if (!cnn) { return; }
        SyncRequests rqs = new SyncRequests(c, RouteUtils.baseUrl, 0);
        rqs.fetchClimbers(climberId);

        ContentResolver cr = c.getContentResolver();
        Cursor climberCursor = cr.query(ACContentProvider.CLIMBERS_URI,null,"climberid = " + DatabaseUtils.sqlEscapeString(this.climberId),null,null);
        if (climberCursor.moveToFirst()) {
            loadFromCursor(climberCursor);
        }
        climberCursor.close();
    }

    public LayerDrawable getAvatarDrawable ( Context c, int color ) {
        return ImageFiles.createAvatarDrawable(c,getAvatarBitmap(c),color);
    }

    public Bitmap getAvatarThumbnail(Context c) {
        // The longer side becomes 100 px: a 400x200 avatar gives 100x50.
        return (ImageFiles.scaleBitmapToSize(getAvatarBitmap(c), 100, true));
    }

}
