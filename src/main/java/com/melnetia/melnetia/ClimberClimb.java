/*
 * Holds one climber's climb of a route, read from a cursor row: climber id, nick and name, route
 * and sector hashes, grade and attempts. The no-argument constructor leaves every field at its
 * default for callers to fill.
 */
package com.melnetia.melnetia;

import android.database.Cursor;

class ClimberClimb {
    String climberId;
    String climberName;
    String climberNick;
    String routeHash;
    String routeName;
    String sectorHash;
    String sectorName;
    String name;
    String hash;
    int grade;
    int attempts;
    boolean ownSector;
    boolean synced;
    boolean visible;
    boolean selected;
    long timestamp;
    long lastUpdate;

    public ClimberClimb(Cursor cursor) {
        climberId = cursor.getString(cursor.getColumnIndex("climberid"));
        climberNick = cursor.getString(cursor.getColumnIndex("climbernick"));
        // grade comes from res1int, attempts from res2int, and routeName from res2text.
        grade = cursor.getInt(cursor.getColumnIndex("res1int"));
        attempts = cursor.getInt(cursor.getColumnIndex("res2int"));
        climberName = cursor.getString(cursor.getColumnIndex("climbername"));
        routeHash = cursor.getString(cursor.getColumnIndex("routehash"));
        routeName = cursor.getString(cursor.getColumnIndex("res2text"));
        sectorHash = cursor.getString(cursor.getColumnIndex("sectorhash"));
        // A dirty value of -2 marks the row as not synced; every other value counts as synced.
        if (cursor.getInt(cursor.getColumnIndex("dirty")) == -2) synced = false; else synced = true;
        // ownSector compares sectorHash, not the climber id, with the current session token.
        if (sectorHash.equals(RouteUtils.sessionToken)) ownSector = true;
        else ownSector = false;
        selected = false;
    }

    public ClimberClimb() {}
}
