/*
 * Extends a climb record for report rows. It always builds the base as a non-finished REPORT, then
 * pulls several extra text columns and the last-report values into its own fields.
 */
package com.melnetia.melnetia;

import android.database.Cursor;

class ReportRecord extends ClimbRecord {
    String pendingNote;
    String thirdReal;
    String auxTextSix;
    String lastReportText;
    String lastReporterName;
    long  lastReportTime;
    String auxTextOne;
    String auxTextNine;
    String auxTextFive;
    String auxTextSeven;
    String auxTextFour;

    public ReportRecord(Cursor cursor) {
        super(cursor,EntityType.REPORT,false);

        pendingNote = cursor.getString(cursor.getColumnIndex("res8text"));
        thirdReal = cursor.getString(cursor.getColumnIndex("res3real"));

        // The base constructor already reads these three columns into lastReport, lastReporter and
        // lastReportDate, and these are separate copies. Lookups here use getColumnIndex without a
        // presence check, so the columns must exist.
        lastReportText = cursor.getString(cursor.getColumnIndex("lastreport"));
        lastReporterName = cursor.getString(cursor.getColumnIndex("lastreporter"));
        lastReportTime = cursor.getLong(cursor.getColumnIndex("lastreportdate"));

        auxTextSeven = cursor.getString(cursor.getColumnIndex("res7text"));
        auxTextSix = cursor.getString(cursor.getColumnIndex("res6text"));
        auxTextFive = cursor.getString(cursor.getColumnIndex("res5text"));
        auxTextFour = cursor.getString(cursor.getColumnIndex("res4text"));
        auxTextNine = cursor.getString(cursor.getColumnIndex("res9text"));
        auxTextOne = cursor.getString(cursor.getColumnIndex("res1text"));
    }
}
