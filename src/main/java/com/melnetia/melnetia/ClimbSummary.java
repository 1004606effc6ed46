/*
 * Copies one cursor row into a flat summary of a climb, holding texts, climber and location
 * hashes, counts, a dirty marker and two real values. The constructor just delegates to
 * loadFromCursor.
 */
package com.melnetia.melnetia;

import android.database.Cursor;

class ClimbSummary {
  String primaryText;
  String climberId;
  String secondaryText;
  String climberNick;
  String routeHash;
  String sectorHash;
  String spotHash;
  String regionHash;
  String climberName;

  int primaryCount;
  int secondaryCount;
  int dirty;
  int date;
  int secondaryReal;
  Double primaryReal;

  public ClimbSummary( Cursor response ) {
    loadFromCursor(response);
  }

   /**
    * Looks up each column by name with no presence check, so the cursor must already be positioned
    * on a row that carries every column read here.
    */
   private void loadFromCursor( Cursor response ) {

       int colIndex;

       colIndex = response.getColumnIndex("res1text");
       this.primaryText = response.getString(colIndex);

       colIndex = response.getColumnIndex("climberid");
       this.climberId = response.getString(colIndex);

       colIndex = response.getColumnIndex("res2text");
       this.secondaryText = response.getString(colIndex);

       colIndex = response.getColumnIndex("climbernick");
       this.climberNick = response.getString(colIndex);

       colIndex = response.getColumnIndex("routehash");
       this.routeHash = response.getString(colIndex);

       colIndex = response.getColumnIndex("sectorhash");
       this.sectorHash = response.getString(colIndex);

       colIndex = response.getColumnIndex("spothash");
       this.spotHash = response.getString(colIndex);

       colIndex = response.getColumnIndex("regionhash");
       this.regionHash = response.getString(colIndex);

       colIndex = response.getColumnIndex("climbername");
       this.climberName = response.getString(colIndex);

       colIndex = response.getColumnIndex("res1int");
       // res1int and res2int become the two counts here, whereas ClimbRecord reads res2int as a
       // bit field.
       this.primaryCount = response.getInt(colIndex);

       colIndex = response.getColumnIndex("res2int");
       this.secondaryCount = response.getInt(colIndex);

       colIndex = response.getColumnIndex("dirty");
       this.dirty = response.getInt(colIndex);

       colIndex = response.getColumnIndex("date");
       this.date = response.getInt(colIndex);

       colIndex = response.getColumnIndex("res2real");
       // Truncates toward zero, so 7.8 becomes 7, while res1real below keeps its fraction in a
       // boxed Double.
       this.secondaryReal = (int)response.getDouble(colIndex);

       colIndex = response.getColumnIndex("res1real");
       this.primaryReal = response.getDouble(colIndex);

   }

}
