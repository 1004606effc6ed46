/*
 * Turns the current row of a database cursor into one map entry (a region, spot, sector or sign)
 * and answers grade filters on it. The constructor reads the columns every type shares and then
 * those of its own type. Sectors get 40 per-grade route counts and five totals, while start and
 * boulder signs queue a background task on the serial AsyncTask executor that fills ascentGrades
 * through content-provider queries. That list is shared between the task and callers of
 * hasGradeBetween, so each access locks on it. describe builds a one-line label for regions and
 * spots.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class MapItem {
    /**
     * Kept for use after construction: describe reads resources through it and the background
     * loaders reach the content resolver with it.
     */
    private Context context;
    /**
     * Read in this order into gradeValues, so list index 0 holds g01 and index 39 holds g40.
     * hasRoutesInRange indexes by that position; the grade totals read grade number n at n - 1.
     */
    private static final String[] gradeColumns = {"g01","g02","g03","g04","g05","g06","g07","g08","g09","g10","g11","g12",
        "g13","g14","g15","g16","g17","g18","g19","g20","g21","g22","g23","g24","g25","g26","g27","g28","g29","g30",
            "g31","g32","g33","g34","g35","g36","g37","g38","g39","g40"};

    public enum ItemType {REGION,SPOT,SECTOR,SIGN}
    /**
     * Order matters: stored sign ids index values() by position, ids from 100 are shifted down by
     * 85, and a contact type without contact data falls back ten positions.
     */
    public enum SignType {CAMP,SHOP,PARK,SHOWER,CASH,GAS,WATER,WINE,PASTURE,HOSPITAL,FOOD,HOTEL,HOTEL_DUMMY,
                          HOTEL_DUMMY_2,HOTEL_DUMMY_3,BUNGALO,CSHOP,SOS,BUS,CHOSPITAL,CFOOD,TRAIL,START,BOULDER,CHOTEL}

    public String hash;
    public ItemType itemType;
    public SignType signType;
    public String name;
    public String intName;
    public LatLng position;
    public LatLng mapPosition;
    public Float bearing;
    public Float zoom;
    public int tilt;
    public int routeTypes;

    public Boolean selected = Boolean.FALSE;
    public boolean visible;
    public int sortKey;

    public int seasonFrom;
    public int seasonTo;
    public int countryId;

    public String regionHash;
    public String sectorHash;
    public String spotHash;
    public String spotName;

    public String extra;
    public String detail;

    public int sunCount;
    public int slopeCount;
    public int approachTime;
    public int sectorRes1;
    public int sectorRes2;
    public int sectorRes3;
    public int sectorRes4;
    public byte[] approachPath;

    public int minGrade;
    public int maxGrade;
    /**
     * Set for spots whose res1int is positive. Such spots describe themselves by opening hours
     * instead of a grade range, and only then are openFrom, openTo and their texts filled;
     * otherwise they stay null.
     */
    public boolean hasOpenRange;
    public Double openFrom;
    public Double openTo;
    public String openFromText;
    public String openToText;

    public String imageHash;
    public String note;
    public int cornerFrom,cornerTo;
    /**
     * Untyped list of Integer grades, filled by the background loaders of start and boulder signs
     * and read by hasGradeBetween. Every access in this class synchronizes on the list itself.
     */
    public ArrayList ascentGrades;

    public String phone;
    public String email;
    public String url;

    /**
     * Sector route counts per grade, 40 Integer entries in gradeColumns order; empty for every
     * other item type.
     */
    public ArrayList gradeValues;
    /**
     * Five sums, one for each grade type index 0 to 4; they stay 0 unless the item is a sector.
     */
    public int[] gradeTotals;
    /**
     * Starts true and is replaced only for regions and spots, where it is true exactly when the
     * free column holds 1.
     */
    public boolean free = true;
    public boolean extended = false;
    public int extraValue5 = 0;
    public int extraValue6 = 0;

    public Marker callback;

    /**
     * The cursor must sit on a row that holds every column the chosen type reads. For start and
     * boulder signs the constructor returns while their grades are still loading, so ascentGrades
     * can be empty at first.
     */
    public MapItem(Context context, ItemType type, Cursor cursor, Marker cal) {
        this.gradeTotals = new int[5];
        this.gradeValues = new ArrayList<>();
        this.ascentGrades = new ArrayList();
        this.note = "";

        this.context = context;
        this.callback = cal;

        this.itemType = type;
        this.hash = cursor.getString(cursor.getColumnIndex("hash"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.intName = cursor.getString(cursor.getColumnIndex("intname"));
        this.routeTypes = cursor.getInt(cursor.getColumnIndex("routetypes"));
        this.position = new LatLng(cursor.getDouble(cursor.getColumnIndex("lat")),
                                   cursor.getDouble(cursor.getColumnIndex("lng")));
        this.mapPosition = new LatLng(cursor.getDouble(cursor.getColumnIndex("maplat")),
                cursor.getDouble(cursor.getColumnIndex("maplng")));
        this.zoom = cursor.getFloat(cursor.getColumnIndex("zoom"));
        this.bearing = cursor.getFloat(cursor.getColumnIndex("bearing"));
        this.tilt = cursor.getInt(cursor.getColumnIndex("tilt"));


        switch (type) {
            case REGION:
                this.seasonFrom = cursor.getInt(cursor.getColumnIndex("seasonfrom"));
                this.seasonTo = cursor.getInt(cursor.getColumnIndex("seasonto"));
                this.countryId = cursor.getInt(cursor.getColumnIndex("country"));
                this.free = cursor.getInt(cursor.getColumnIndex("free")) == 1;
                // Any positive res8int counts as extended.
                this.extended = cursor.getInt(cursor.getColumnIndex("res8int")) > 0;
                break;
            case SPOT:
                this.regionHash = cursor.getString(cursor.getColumnIndex("regionhash"));

                this.minGrade = cursor.getInt(cursor.getColumnIndex("gmin"));
                this.maxGrade = cursor.getInt(cursor.getColumnIndex("gmax"));
                this.hasOpenRange = cursor.getInt(cursor.getColumnIndex("res1int")) > 0;
                if(this.hasOpenRange) {

                    // Opening times are stored as hours with a fraction.
                    this.openFrom = cursor.getDouble(cursor.getColumnIndex("res1real"));
                    this.openTo = cursor.getDouble(cursor.getColumnIndex("res2real"));

                    // fractional hours are shown as h:mm
                    Double minutes = (this.openFrom % 1) * 60;
                    // For example 8.75 gives 0.75 * 60 = 45 minutes and the text "8:45"; intValue
                    // truncates, so 8.999 yields "8:59".
                    this.openFromText = Integer.toString(this.openFrom.intValue()) + ":" + String.format("%02d", minutes.intValue());

                    minutes = (this.openTo % 1) * 60;
                    this.openToText = Integer.toString(this.openTo.intValue()) + ":" + String.format("%02d", minutes.intValue());
                }

                this.free = cursor.getInt(cursor.getColumnIndex("free")) == 1;
                break;

            case SECTOR:
                this.regionHash = cursor.getString(cursor.getColumnIndex("regionhash"));
                this.spotHash = cursor.getString(cursor.getColumnIndex("spothash"));

                this.sunCount = cursor.getInt(cursor.getColumnIndex("suns"));
                this.slopeCount = cursor.getInt(cursor.getColumnIndex("slopes"));
                this.approachTime = cursor.getInt(cursor.getColumnIndex("approachtime"));
                this.sectorRes1 = cursor.getInt(cursor.getColumnIndex("res1int"));
                this.sectorRes2 = cursor.getInt(cursor.getColumnIndex("res2int"));
                this.sectorRes3 = cursor.getInt(cursor.getColumnIndex("res3int"));
                this.sectorRes4 = cursor.getInt(cursor.getColumnIndex("res4int"));

                this.extraValue5 = cursor.getInt(cursor.getColumnIndex("res5int"));
                this.extraValue6 = cursor.getInt(cursor.getColumnIndex("res6int"));
                this.note = cursor.getString(cursor.getColumnIndex("res6text"));

                // Read now but decoded only after the grade totals are built.
                String intApproach = cursor.getString(cursor.getColumnIndex("intapproach"));

                for (String column : gradeColumns) {
                    gradeValues.add(cursor.getInt(cursor.getColumnIndex(column)));
                }

                // Each type sums the g columns whose indices the primary grade system lists for
                // it, so the totals follow the grade setting at the time the item is built. Those
                // indices are grade numbers, g01 being 1, and must lie between 1 and 40.
                for(int gradeType = 0 ; gradeType < 5 ; gradeType++) {
                    // A fresh ColorHelper is built on every pass, so the preference is read five
                    // times for each sector.
                    GradeScale primarySystem = new ColorHelper(context).primarySystem;
                    int sum = 0;
                    for(int index : primarySystem.getGradeIds(gradeType)) {
                        // Grade number n sits at position n - 1: if getGradeIds(0) returns 5 and
                        // 6, total 0 is the count in g05 plus the count in g06.
                        sum += (Integer)gradeValues.get(index - 1);
                    }
                    gradeTotals[gradeType] = sum;
                }

                // Only non-empty text other than "undefined" is decoded; any exception from
                // decoding leaves approachPath null, just as absent text does.
                if(intApproach != null && !intApproach.isEmpty() && !intApproach.equals("undefined")) {
                    try {
                        this.approachPath = SplineCodec.hexToBytes(intApproach);
                    } catch (Exception e) {
                        approachPath = null;
                    }
                } else {
                    approachPath = null;
                }

                break;

            case SIGN:
                this.regionHash = cursor.getString(cursor.getColumnIndex("regionhash"));
                this.spotHash  = cursor.getString(cursor.getColumnIndex("spothash"));
                // Every sign starts with routeTypes 15; start signs change it to 13 and boulder
                // signs to 2 further down.
                this.routeTypes = 15;

                int signId = cursor.getInt(cursor.getColumnIndex("signtype"));
                SignType signType;

                // stored ids from 100 upwards continue the enum at BUNGALO
                if(signId >= 100) {
                    // Id 100 becomes 15 (BUNGALO) and 105 becomes 20 (CFOOD). Only ids 0 to 24 and
                    // 100 to 109 land inside the 25 constants; any other id makes the lookup below
                    // throw ArrayIndexOutOfBoundsException.
                    signId -= 85;
                }

                signType = SignType.values()[signId];

                // Matches BUNGALO, CSHOP, SOS, CHOSPITAL, CFOOD and CHOTEL. For these, the phone,
                // email and url values must be non-null strings, since isEmpty is called on each.
                if(signType.ordinal() >= SignType.BUNGALO.ordinal() && signType != SignType.TRAIL &&
                        signType != SignType.BOULDER && signType != SignType.START && signType != SignType.BUS) {
                    phone = cursor.getString(cursor.getColumnIndex("phone"));
                    email = cursor.getString(cursor.getColumnIndex("email"));
                    url = cursor.getString(cursor.getColumnIndex("url"));
                    boolean dummy_toggle = phone.isEmpty() && email.isEmpty() && url.isEmpty();
                    // For example CFOOD, at position 20, with all three fields empty becomes FOOD
                    // at position 10.
                    if(dummy_toggle) {
                        // without any contact data the type ten places earlier is used
                        signType = SignType.values()[signType.ordinal() - 10];
                    }
                }

                this.signType= signType;

                // Start and trail signs replace the sign's own names with the sector's names and
                // also record the sector and image hashes.
                if(this.signType == SignType.START || this.signType == SignType.TRAIL) {

                    this.name = cursor.getString(cursor.getColumnIndex("sectorname"));
                    this.intName= cursor.getString(cursor.getColumnIndex("sectorintname"));
                    this.sectorHash = cursor.getString(cursor.getColumnIndex("sectorhash"));
                    this.imageHash = cursor.getString(cursor.getColumnIndex("imghash"));

                    if(signType == SignType.START) {
                        this.routeTypes = 13;

                        // The serial executor runs these loads one at a time across all items. The
                        // task keeps this item referenced until loadSectorGrade finishes, and
                        // onPostExecute does nothing beyond the base call.
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                loadSectorGrade();
                                return true;
                            }

                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                super.onPostExecute(aBoolean);
                            }
                        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                }


                if (this.signType == SignType.BOULDER) {

                    sectorHash = cursor.getString(cursor.getColumnIndex("sectorhash"));
                    // Corner range for loadAscents, which queries corners cornerFrom + 1 through
                    // cornerTo + 1.
                    cornerFrom= cursor.getInt(cursor.getColumnIndex("res1int"));
                    cornerTo = cursor.getInt(cursor.getColumnIndex("res2int"));
                    routeTypes = 2;

                    // Queued on the same serial executor as the start-sign loads, so all of them
                    // complete in submission order.
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            loadAscents();
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                        }
                    }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }

                break;
        }
    }

    /**
     * Runs on the background thread and needs cornerFrom <= cornerTo, with sectorHash and spotHash
     * set. It first finds the images of this sector and spot at the listed corners, then adds the
     * grade of every route on any of those images to ascentGrades.
     */
    void loadAscents() {
        String corners = "(";
        // Corners are numbered from 1 in the table: cornerFrom 0 and cornerTo 2 build "(1,2,3,"
        // before the trailing comma is cut.
        for(int corner = cornerFrom ; corner <= cornerTo ; corner++) {
            corners += Integer.toString(corner + 1) + ",";
        }
        corners = corners.substring(0,corners.length()-1) + ")";
        ContentResolver resolver = context.getContentResolver();
        String selection = "sectorhash" + " = ? AND " +
                "spothash" + " = ? AND " + "corner" + " IN " + corners;
        Cursor imageQuery = resolver.query(ACContentProvider.IMAGES_URI, null, selection,
                new String[]{sectorHash, spotHash}, null);
        // With no image rows the text starts as "()", so the cut below still leaves "()".
        // Otherwise each row adds "?,", and three images give "(?,?,?)" after the cut.
        corners = (imageQuery.getCount() == 0) ? "(" + ")" : "(";
        ArrayList<String> imageHashes = new ArrayList<>();
        while(imageQuery.moveToNext()) {
            corners += "?,";
            imageHashes.add(imageQuery.getString(imageQuery.getColumnIndex("hash")));
        }
        corners = corners.substring(0, corners.length()-1) + ")";
        imageQuery.close();
        selection = "imghash" + " IN " + corners;
        // The collected image hashes are bound to those placeholders one to one, in row order.
        Cursor routeQuery = resolver.query(ACContentProvider.ROUTES_URI, null, selection,
                imageHashes.toArray(new String[0]), null);
        while(routeQuery.moveToNext()) {
            int gradeId = routeQuery.getInt(routeQuery.getColumnIndex("grade"));
            // Locked because hasGradeBetween may read the list on another thread while this adds
            // to it.
            synchronized (ascentGrades) {
                ascentGrades.add(gradeId);
            }
        }
        routeQuery.close();
    }

    /**
     * Finds the route in this sector whose hash equals imageHash and adds one grade to
     * ascentGrades. That grade is the route's grade column or, for rtype 5, the first value of the
     * pair SectorInfoFragment.queryGrades returns. Adds nothing when no row matches, and only the
     * first row is used.
     */
    void loadSectorGrade() {
        ContentResolver resolver = context.getContentResolver();
        String selection = "sectorhash" + " = ? AND " +
                "hash" + " = ?";
        Cursor routeQuery = resolver.query(ACContentProvider.ROUTES_URI, null, selection,
                new String[]{sectorHash, imageHash}, null);
        if(routeQuery.moveToFirst()) {
            int type = routeQuery.getInt(routeQuery.getColumnIndex("rtype"));
            if(type != 5) {
                int grade = routeQuery.getInt(routeQuery.getColumnIndex("grade"));
                synchronized (ascentGrades) {
                    ascentGrades.add(grade);
                }
            } else {
                IntPair pair = SectorInfoFragment.queryGrades(context, imageHash, sectorHash);
                synchronized (ascentGrades) {
                    ascentGrades.add(pair.getFirst());
                }
            }
        }
        routeQuery.close();
    }

    /**
     * Returns the empty string for sectors and signs.
     */
    public String describe() {
        String describe = "";
        switch(itemType) {
            case REGION:
                String season =  "";
                if(seasonFrom != seasonTo) {
                    // seasonFrom and seasonTo index monthNames directly, so both must be valid
                    // positions of that array; equal values mean the whole year.
                    season = new MonthNames(context).monthNames[seasonFrom] + " - " +
                            new MonthNames(context).monthNames[seasonTo];
                } else {
                    season = context.getResources().getString(R.string.all_year);
                }
                describe = context.getResources().getString(R.string.season) + ": " + season;
                break;
            case SPOT:
                if(!hasOpenRange) {
                    // minGrade and maxGrade come from the gmin and gmax columns and are labelled
                    // through GradeLabels built with 3.
                    String from = (new GradeLabels(context,3)).getLabel(minGrade);
                    String to = (new GradeLabels(context,3)).getLabel(maxGrade);
                    describe = context.getResources().getString(R.string.grades) + ": " +
                            from + " - " + to;
                } else {
                    describe = context.getResources().getString(R.string.opened) + ": " +
                            openFromText + " - " + openToText;
                }
                break;
        }

        return describe;
    }

    /**
     * from is inclusive and to is exclusive, both as list positions. For example (0, 3) checks g01
     * to g03 and is true when any of them holds a route, and from >= to gives false. Only sectors
     * fill gradeValues, so on other items any non-empty range throws IndexOutOfBoundsException.
     */
    public boolean hasRoutesInRange(int from, int to) {
        int sum = 0;
        for(int index=from ; index<to ; index++) {
            sum += (Integer)gradeValues.get(index);
        }
        return sum > 0;
    }

    /**
     * Both bounds are inclusive. It sees only the grades the background loader has added so far,
     * so it can return false for a sign whose load has not finished.
     */
    public boolean hasGradeBetween(int from, int to) {
        synchronized (ascentGrades) {
            for(int grade : (ArrayList<Integer>)ascentGrades) {
                if(grade >= from && grade <= to) return true;
            }
        }
        return false;
    }
}
