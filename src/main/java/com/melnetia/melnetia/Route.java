/*
 * Holds one route read from a cursor row, plus derived data used for drawing and display. The
 * constructor copies columns into fields and clamps the res3int/res4int grades around the route
 * grade. For route type 5 it replaces the grades with the hardest pitch found by gradeSummary. It
 * also reads three dirty values for the current session through countDirty and decodes the spline
 * blob into points with SplineCodec. The scaling methods map those points onto the sizeX by sizeY
 * grid given to the constructor, getSortedPoints builds on them, and formatGrade labels the grades
 * through GradeLabels.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;

class Route implements Serializable {
    String name;
    String intName;

    String hash;
    String regionHash;
    String spotHash;
    String imageHash;
    String sectorHash;

    int length;

    int grade;
    int secondaryGrade;

    int routeType;
    int moveType;
    int startType;
    int pitches;
    int pitchCount;

    int topType;

    int bolts;

    long creationDate;

    String author;

    String info;
    String internalInfo;

    /**
     * Stays -1 when the row has no res6text colour string.
     */
    int color = -1;

    /**
     * Raw spline blob; width and height are decoded from offsets 0 and 2, and the point count
     * assumes four bytes per point after the first four.
     */
    private byte splineBytes[];

    int extraInt1;
    int extraInt2;
    int extraInt3;
    int extraInt4;

    String extraText7;

    double extraReal1;

    int extraInt5;

    String extraText1;
    String extraText2;
    String extraText4;

    long extraTime2;

    int extraInt6;

    //ascent type
    AscentType kind;

    String extraText3;

    long extraTime3;

    String extraText5;

    boolean selected;

    //layout
    GridPoint points[];
    int splineWidth;
    int splineHeight;
    int pointCount;
    int sizeX;
    int sizeY;
    GridPoint startPoint;

    /**
     * Dirty values from the ratings, voting and onsights tables for this route and session, or -1
     * when no row matches.
     */
    int dirtyInRegion;
    int dirtyInSector;
    int dirtyClimbs;

    /**
     * Returns the dirty value of the first row in the given table that matches this route's sector
     * hash, route hash and RouteUtils.sessionToken. -1 means no row, so callers can tell a missing
     * row from a stored 0. A null hash is matched as the text "null" because of String.valueOf.
     */
    private int countDirty(Context context, Uri uri) {

        ContentResolver contentResolver = context.getContentResolver();

        Cursor cursor = contentResolver.query(uri, null,
                "sectorhash = " +
                        DatabaseUtils.sqlEscapeString(String.valueOf(sectorHash)) +
                        " AND routehash = " +
                        DatabaseUtils.sqlEscapeString(String.valueOf(hash)) +
                        " AND climberid = " +
                        DatabaseUtils.sqlEscapeString(String.valueOf(RouteUtils.sessionToken)), null, null);

        if (cursor.moveToFirst()) {
            int dirty = cursor.getInt(cursor.getColumnIndex("dirty"));
            cursor.close();

            return dirty;
        }

        cursor.close();
        return -1;
    }

    public Route() {}

    /**
     * Finds the hardest pitch of a route by keeping, over all pitch rows for the sector and route
     * hashes, the highest grade and that pitch's secondary grade. Pitches graded 5/-1, 7/8 and 7/6
     * give (7, 8). With no pitch rows the pair is (-1, -1).
     */
    static IntPair gradeSummary(Context context, String routeHash, String sectorHash) {

        IntPair gradePair = new IntPair();

        int grade = -1;
        int secGrade = -1;

        ContentResolver contentResolver = context.getContentResolver();

        String selection = "sectorhash = " +
                DatabaseUtils.sqlEscapeString(String.valueOf(sectorHash)) + " AND routehash = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(routeHash));

        Cursor cursor = contentResolver.query(
                ACContentProvider.PITCHES_URI,
                null,
                selection,
                null,
                null
        );

        while (cursor.moveToNext()) {

            String hash = cursor.getString(cursor.getColumnIndex("hash"));

            int tmp_grade = cursor.getInt(cursor.getColumnIndex("grade"));
            int tmp_secGrade = cursor.getInt(cursor.getColumnIndex("secgrade"));

            String tmp_routeHash = cursor.getString(cursor.getColumnIndex("routehash"));

            // Strictly greater, so among pitches with equal grades the first one read keeps its
            // secondary grade.
            if (tmp_grade > grade) {
                grade = tmp_grade;
                secGrade = tmp_secGrade;
            }
        }

        cursor.close();

        gradePair.setValues(grade, secGrade);

        return gradePair;
    }

    /**
     * Adds the secondary label after a slash only when the secondary grade is set (not -1); both
     * labels come from the grade table for this route's type.
     */
    String formatGrade(Context context) {

        String gradeLabel = new GradeLabels(context, routeType).getLabel(grade);

        if (secondaryGrade > -1) {
            gradeLabel += "/" + new GradeLabels(context, routeType).getLabel(secondaryGrade);
        }

        return gradeLabel;
    }

    /**
     * Returns the spline point at index scaled to the grid; out-of-range indexes and null entries
     * give (0, 0). With no spline, points is empty and every index gives (0, 0).
     */
    public GridPoint getScaledPoint(int index) {

        // A negative index passes this check, throws below and is caught there.
        if (index >= points.length) return new GridPoint(0, 0);

        try {
            if (points == null || points[index] == null) return new GridPoint(0, 0);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return new GridPoint(0, 0);
        }

        // Float division keeps the fraction before scaling: col 50 on a spline 200 wide with sizeX
        // 800 gives 50 / 200 * 800 = 200.
        int scaledCol = (int)((float)points[index].col / splineWidth * sizeX);
        int scaledRow = (int)((float)points[index].row / splineHeight * sizeY);

        return new GridPoint(scaledCol, scaledRow);
    }

    /**
     * Same scaling as getScaledPoint for any given point, without bounds or null checks.
     */
    public GridPoint scalePoint(GridPoint point) {

        int scaledCol = (int)((float)point.col / splineWidth * sizeX);
        int scaledRow = (int)((float)point.row / splineHeight * sizeY);

        return new GridPoint(scaledCol, scaledRow);
    }

    /**
     * Returns the scaled points ordered by rowDistanceTo against (0, sizeY - 100), smallest first.
     * Points with col 10000 or more are dropped before scaling.
     */
    public ArrayList getSortedPoints() {

        ArrayList<GridPoint> sortedPoints = new ArrayList<>();

        for (GridPoint p: points) {

            if (p.col < 10000) {
                sortedPoints.add(scalePoint(p));
            }
        }

        //sort by distance from bottom
        for (int i = sortedPoints.size() - 1; i >= 0; i--) {

            // Bubble sort: each outer pass moves the largest remaining distance up to position i.
            // Only strictly larger values swap, so points at equal distance keep their order.
            for (int j = 0; j < i; j++) {

                if (sortedPoints.get(j).rowDistanceTo(new GridPoint(0, sizeY - 100)) >
                        sortedPoints.get(j + 1).rowDistanceTo(new GridPoint(0, sizeY - 100))) {

                    GridPoint temp = sortedPoints.get(j);

                    sortedPoints.set(j, sortedPoints.get(j+1));
                    sortedPoints.set(j+1, temp);
                }
            }
        }

        return sortedPoints;
    }

    /**
     * Reads the cursor's current row, so the cursor must already be positioned. gridSize sets the
     * grid that the scaling methods map onto, and userToken is passed to SplineCodec for every
     * decoded value.
     */
    public Route(Context context, Cursor cursor, GridPoint gridSize, String userToken) {

        name = cursor.getString(cursor.getColumnIndex("name"));
        intName = cursor.getString(cursor.getColumnIndex("intname"));


        hash = cursor.getString(cursor.getColumnIndex("hash"));
        regionHash = cursor.getString(cursor.getColumnIndex("regionhash"));
        spotHash = cursor.getString(cursor.getColumnIndex("spothash"));
        imageHash = cursor.getString(cursor.getColumnIndex("imghash"));
        sectorHash = cursor.getString(cursor.getColumnIndex("sectorhash"));


        length = cursor.getInt(cursor.getColumnIndex("length"));

        grade = cursor.getInt(cursor.getColumnIndex("grade"));
        secondaryGrade = cursor.getInt(cursor.getColumnIndex("secgrade"));
        routeType = cursor.getInt(cursor.getColumnIndex("rtype"));
        String androidColor = cursor.getString(cursor.getColumnIndex("res6text"));
        if (androidColor != null) color = Color.parseColor(androidColor);

        // If any of these three reads throws, the remaining ones are skipped and pitchCount is
        // read from pitchnum instead; otherwise pitchCount stays 0.
        try {
            moveType = cursor.getInt(cursor.getColumnIndex("mtype"));
            startType = cursor.getInt(cursor.getColumnIndex("starttype"));
            pitches = cursor.getInt(cursor.getColumnIndex("pitches"));
        }
        catch (Exception e) {
            //fall back to the pitch count
            pitchCount = cursor.getInt(cursor.getColumnIndex("pitchnum"));

            e.printStackTrace();
        }

        topType = cursor.getInt(cursor.getColumnIndex("toptype"));


        bolts = cursor.getInt(cursor.getColumnIndex("bolts"));
        creationDate = cursor.getLong(cursor.getColumnIndex("creationdate"));
        // A missing or non-positive date is stored as -1000.
        if (creationDate <= 0) creationDate = -1000;

        author = cursor.getString(cursor.getColumnIndex("author"));

        info = cursor.getString(cursor.getColumnIndex("info"));
        internalInfo = cursor.getString(cursor.getColumnIndex("intinfo"));


        //get the spline_blob byte array

        splineBytes = cursor.getBlob(cursor.getColumnIndex("spline"));

        extraInt1 = cursor.getInt(cursor.getColumnIndex("res1int"));
        extraInt2 = cursor.getInt(cursor.getColumnIndex("res2int"));
        extraInt3 = cursor.getInt(cursor.getColumnIndex("res3int"));
        extraInt4 = cursor.getInt(cursor.getColumnIndex("res4int"));
        extraText7 = cursor.getString(cursor.getColumnIndex("res7text"));

        // A zero res1int copies the route grades. Otherwise the stored values are kept within 3 of
        // the route grade, with res4int bounded by the secondary grade when one is set. With grade
        // 10 and no secondary grade, res3int 15 becomes 13 and res4int 4 becomes 7.
        if (extraInt1 == 0) {
            extraInt3 = grade;
            extraInt4 = secondaryGrade;
        }
        else {
            //may not be more than 3 above the route grades
            if (grade > -1 && extraInt3 > (grade + 3)) extraInt3 = grade + 3;
            if (secondaryGrade > -1 && extraInt4 > (secondaryGrade + 3)) extraInt4 = secondaryGrade + 3;
            else if (secondaryGrade == -1 && grade > -1 && extraInt4 > (grade + 3)) extraInt4 = grade + 3;

            //may not be more than 3 below the route grades
            if (grade > -1 && extraInt3 < (grade - 3)) extraInt3 = grade - 3;
            if (secondaryGrade > -1 && extraInt4 < (secondaryGrade - 3)) extraInt4 = secondaryGrade - 3;
            else if (secondaryGrade == -1 && grade > -1 && extraInt4 < (grade - 3)) extraInt4 = grade - 3;
        }

        extraReal1 = cursor.getDouble(cursor.getColumnIndex("res1real"));
        extraInt5 = cursor.getInt(cursor.getColumnIndex("res5int"));

        extraText1 = cursor.getString(cursor.getColumnIndex("res1text"));

        // With no res1text, the related text and time are reset and res2text, res2real and
        // res4text are not read, so extraText4 stays null.
        if (extraText1 == null || extraText1.isEmpty()) {
            extraText1 = "";
            extraText2 = "";

            extraTime2 = 0;
        }
        else {
            extraText2 = cursor.getString(cursor.getColumnIndex("res2text"));

            // res2real is multiplied by 1000 and truncated, so 1.5 becomes 1500.
            extraTime2 = (long)(cursor.getDouble(cursor.getColumnIndex("res2real")) * 1000);

            extraText4 = cursor.getString(cursor.getColumnIndex("res4text"));
        }

        extraInt6 = cursor.getInt(cursor.getColumnIndex("res6int"));

        //ascent type
        if (cursor.getInt(cursor.getColumnIndex("res7int")) > -1) {
            // A negative value leaves kind unset; a value of 0 or more is used as an index into
            // AscentType.
            kind = AscentType.values()[cursor.getInt(cursor.getColumnIndex("res7int"))];
        }

        // kind and the res3/res5 values are kept only when res6int is positive; otherwise kind is
        // cleared even if res7int set it.
        if (extraInt6 > 0) {
            extraText3 = cursor.getString(cursor.getColumnIndex("res3text"));
            extraTime3 = (long)(cursor.getDouble(cursor.getColumnIndex("res3real")) * 1000);

            extraText5 = cursor.getString(cursor.getColumnIndex("res5text"));
        }
        else kind = null;


        //route type 5 takes its grades from its pitches
        if (routeType == 5) {
            // Uses the hash and sectorHash read above, so it must stay after those assignments.
            IntPair gradePair = Route.gradeSummary(context, hash, sectorHash);
            grade = gradePair.getFirst();
            secondaryGrade = gradePair.getSecond();

            // Matching grades collapse to one, so a hardest pitch of 7/7 becomes grade 7 with
            // secondary -1.
            if (secondaryGrade == grade) secondaryGrade = -1;
        }

        dirtyInRegion = countDirty(context, ACContentProvider.RATINGS_URI);
        dirtyInSector = countDirty(context, ACContentProvider.VOTING_URI);

        dirtyClimbs = countDirty(context, ACContentProvider.ONSIGHTS_URI);

        // Starts empty so the scaling and sorting methods see zero points when there is no spline;
        // in that case sizeX and sizeY also stay 0.
        points = new GridPoint[0];

        if (splineBytes == null || splineBytes.length == 0) {

            return;
        }

        splineWidth = SplineCodec.decodeByte(splineBytes, 0, userToken);
        splineHeight = SplineCodec.decodeByte(splineBytes, 2, userToken);

        // One point per four bytes after the first four: a 20-byte blob gives (20 - 4) / 4 = 4
        // points, and leftover bytes are ignored.
        pointCount = (splineBytes.length - 4) / 4;

        points = new GridPoint[pointCount];

        for (int p = 0; p < pointCount; p++) {

            int pointX = SplineCodec.decodeEvenByte(splineBytes, p, userToken);
            int pointY = SplineCodec.decodeOddByte(splineBytes, p, userToken);

            points[p] = new GridPoint(pointX, pointY);
        }

        // Target grid size used by the scaling methods.
        sizeX = gridSize.col;
        sizeY = gridSize.row;
    }

}
