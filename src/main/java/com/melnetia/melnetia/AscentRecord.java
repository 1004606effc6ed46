/*
 * Holds one ascent row read from a database cursor. The constructor fills the fields only when the
 * kind is ASCENT, builds a display date, and marks the record invalid when the dirty column is 2.
 * formatGrade turns the stored grade integers into a label using the route type kept in
 * numericResult. The no-argument constructor makes a placeholder whose data fields keep their
 * defaults.
 */
package com.melnetia.melnetia;

import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class AscentRecord {
	EntityType kind;
	String climberId;
	String regionHash;
	String res1Text;
	AscentType gradeScale;
	String spotHash;
	String sectorHash;
	String routeHash;
	String res3Text;
	String res4Text;
	Long res3Real;
	int res3Int;
	int res4Int;
	int numericResult=0;
	Long date;
    String formattedDate;
    boolean isValid=true;
    boolean isPlaceholder;

	public AscentRecord(Context context, EntityType type, Cursor cursor) {
		kind=type;
        isPlaceholder=false;
		switch (kind) {
            case ASCENT:
			res1Text =cursor.getString(cursor.getColumnIndex("res1text"));
			// res1int is used as an index into the AscentType constants, so a value outside that
			// range makes values() indexing throw.
			gradeScale =AscentType.values()[cursor.getInt(cursor.getColumnIndex("res1int"))];
			regionHash =cursor.getString(cursor.getColumnIndex("regionhash"));
			spotHash =cursor.getString(cursor.getColumnIndex("spothash"));
			sectorHash =cursor.getString(cursor.getColumnIndex("sectorhash"));
			routeHash =cursor.getString(cursor.getColumnIndex("routehash"));
			climberId =cursor.getString(cursor.getColumnIndex("climberid"));
			res3Text =cursor.getString(cursor.getColumnIndex("res3text"));
			res4Text =cursor.getString(cursor.getColumnIndex("res4text"));
			res3Int =cursor.getInt(cursor.getColumnIndex("res3int"));
			res4Int =cursor.getInt(cursor.getColumnIndex("res4int"));
			// Server rows carry the route type in res2text (res2int holds their comment/rate bits);
			// local writers store it in res2int only.
			try {
				// Integer.parseInt also throws NumberFormatException on a null string, so rows
				// with no res2text fall back to res2int too.
				numericResult=Integer.parseInt(cursor.getString(cursor.getColumnIndex("res2text")));
			} catch (NumberFormatException e) {
				numericResult=cursor.getInt(cursor.getColumnIndex("res2int"));
			}

				// The double is truncated toward zero, so 12.9 is stored as 12.
				res3Real =(long) cursor.getDouble(cursor.getColumnIndex("res3real"));
			date = cursor.getLong(cursor.getColumnIndex("date"));
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date);
	    	// The date is in epoch milliseconds and is shown in the default locale and time zone
	    	// as day, short month name and four-digit year.
	    	SimpleDateFormat dateFormat=new SimpleDateFormat("d MMM, yyyy");
            formattedDate = dateFormat.format(cal.getTime() );
			cursor.getInt(cursor.getColumnIndex("dirty"));
				// Only a dirty value of exactly 2 makes the record invalid; every other value
				// keeps it valid.
				isValid = cursor.getInt(cursor.getColumnIndex("dirty"))!=2;
		}
	}

	String formatGrade(Context context) {
		String grade=new GradeLabels(context,numericResult).getLabel(res3Int);
		// A negative res4Int means a single grade. A value of 0 or more appends a second label
		// after a slash, labelled with the same route type.
		if (res4Int>-1) {
			grade += '/' + new GradeLabels(context,numericResult).getLabel(res4Int);
		}
		return grade;
	}

    public AscentRecord() {
        isValid=true;
        isPlaceholder=true;
    }

}
