/*
 * Kinds of records the app handles; their ordinals are stored in rows and intent extras.
 */
package com.melnetia.melnetia;

enum EntityType{
    REGION,
    SPOT,
    SECTOR,
    IMAGE,
    ROUTE,
    PITCH,
    SIGN,
    TRACK,
    REPORT,
    NEWS,
    VOTE,
    ASCENT,
    PICTURE,
    CLIMBER,
    VIDEO,
    MAPAD,
    MESSAGE
}
