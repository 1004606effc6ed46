/*
 * Builds one in-memory record from the current row of a database cursor, copying text, numeric,
 * date and hash columns into package-visible fields. The constructor's finished flag decides
 * between two paths: the record becomes an ascent with a style, or it keeps the given type and
 * resolves a kind from a numeric column. Columns fetched with getColumnIndexOrThrow must exist,
 * while the later group is optional and leaves field defaults when absent.
 */
package com.melnetia.melnetia;

import android.database.Cursor;

class ClimbRecord {
    AscentType style;
    EntityType type;
    String primaryText;
    String secondaryText;
    String lastReporter;
    String lastReport;
    int primaryValue;
    int secondaryValue;
    long date;
    long lastReportDate;
    boolean flagOne;
    boolean flagTwo;
    /**
     * Raw bit field from res2int: bit 0 feeds flagOne and bit 1 feeds flagTwo, so a value of 3
     * sets both and 2 sets only flagTwo.
     */
    int flags;
    String climberId;
    String climberNick;
    String routeHash;
    String sectorHash;
    String spotHash;
    String regionHash;
    String reportText;
    boolean pending;
    long extraLong;
    int voteGrade1;
    int voteGrade2;
    String extraText;
    int kindCode;
    EntityType resolvedKind;

    public ClimbRecord(Cursor cursor, EntityType type, boolean finished) {
        this.type = type;
        primaryText = cursor.getString(cursor.getColumnIndexOrThrow("res1text"));
        secondaryText = cursor.getString(cursor.getColumnIndexOrThrow("res2text"));
        // The cast truncates toward zero, so a stored 4.9 becomes 4 and -4.9 becomes -4.
        primaryValue = (int)cursor.getFloat(cursor.getColumnIndexOrThrow("res1real"));
        secondaryValue = (int)cursor.getFloat(cursor.getColumnIndexOrThrow("res2real"));
        date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
        flags = cursor.getInt(cursor.getColumnIndexOrThrow("res2int"));
        flagTwo = (flags & 2) != 0;
        flagOne = (flags & 0x1) != 0;
        if( finished == true ) {
            this.type = EntityType.ASCENT;
            // The style is chosen by the passed type's ordinal, so a type at position 2 selects
            // the third AscentType constant. The two enums must keep matching order, and the
            // passed type must not be null here.
            this.style = AscentType.values()[type.ordinal()];
        }
        // Tests the parameter, not the field, so a finished record still reads the report columns.
        if( type != null ) {
            lastReporter = cursor.getString(cursor.getColumnIndexOrThrow("lastreporter"));
            lastReport = cursor.getString(cursor.getColumnIndexOrThrow("lastreport"));
            lastReportDate = cursor.getLong(cursor.getColumnIndexOrThrow("lastreportdate"));
        }
        climberId = cursor.getString(cursor.getColumnIndexOrThrow("climberid"));
        climberNick = cursor.getString(cursor.getColumnIndexOrThrow("climbernick"));
        routeHash = cursor.getString(cursor.getColumnIndexOrThrow("routehash"));
        sectorHash = cursor.getString(cursor.getColumnIndexOrThrow("sectorhash"));
        spotHash = cursor.getString(cursor.getColumnIndexOrThrow("spothash"));
        regionHash = cursor.getString(cursor.getColumnIndexOrThrow("regionhash"));

        // optional columns, read only when present in the cursor
        int expectedColIndex = cursor.getColumnIndex("reporttext");
        if (expectedColIndex>=0) reportText = cursor.getString(expectedColIndex);
        expectedColIndex = cursor.getColumnIndex("res8int");
        if (expectedColIndex>=0) this.pending = cursor.getInt(expectedColIndex)==1;
        expectedColIndex = cursor.getColumnIndex("res9int");
        if (expectedColIndex>=0) this.extraLong = cursor.getLong(expectedColIndex);
        expectedColIndex = cursor.getColumnIndex("votegrade1");
        int expectedColIndex2 = cursor.getColumnIndex("votegrade2");
        if(expectedColIndex>=0) voteGrade1 = cursor.getInt(expectedColIndex);
        if(expectedColIndex2>=0) voteGrade2 = cursor.getInt(expectedColIndex2);
        expectedColIndex = cursor.getColumnIndex("res10text");
        if (expectedColIndex>=0) extraText = cursor.getString(expectedColIndex);

        // resolve the 1-based kind column into an entity type
        int kindCol = cursor.getColumnIndex("res4int");
        if (kindCol>=0) kindCode = cursor.getInt(kindCol);
        if (!finished && kindCode>0) {
            try {
                // Codes are 1-based, so 3 picks EntityType.values()[2]. A code past the last
                // constant is logged and resolvedKind stays null.
                resolvedKind = EntityType.values()[kindCode - 1];
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
}
