package com.melnetia.melnetia;

/**
 * Maps the server's positional rows onto the provider's tables: element i of a row goes into
 * column X_COLUMNS[i] as type X_TYPES[i] (0 long, 1 text, hex bytes for spline and trackspline,
 * 2 double). The columns are those ACContentProvider creates, dirty arriving as actual_update and
 * routeorder as order. Image rows lead with actual_update so that hash is element 2 and sectorhash
 * element 15, where syncImages reads them.
 */
public final class FieldTables {
    private static final String RES = " res1int res2int res3int res4int res5int res6int res7int"
            + " res8int res9int res10int res1real res2real res3real res4real res5real res6real"
            + " res7real res8real res9real res10real res1text res2text res3text res4text res5text"
            + " res6text res7text res8text res9text res10text";
    private static final String BLOB = " res1blob res2blob res3blob res4blob res5blob res6blob"
            + " res7blob res8blob res9blob res10blob";
    private static final String RES_T = "000000000022222222221111111111";
    private static final String BLOB_T = "1111111111";

    public static final String[] REGION_COLUMNS = ("name intname hash country seasonfrom seasonto"
            + " lat lng maplat maplng zoom bearing tilt actual_update loggerid date routetypes"
            + " numspots numsectors numroutes numimages sku free cachesize cachesize0 cachesize1"
            + " cachesize2 cached" + RES + BLOB).split(" ");
    public static final int[] REGION_TYPES = ("1110002222222000000001000000" + RES_T + BLOB_T)
            .chars().map(c -> c - '0').toArray();
    public static final String[] SPOT_COLUMNS = ("name intname hash regionhash regionname country"
            + " lat lng maplat maplng zoom bearing tilt slopes suns gmin gmax photohash maphash"
            + " info infolang intinfo approach intapproach actual_update loggerid date routetypes"
            + " numsectors numroutes numimages sku free cachesize cachesize0 cachesize1 cachesize2"
            + " cached" + RES + BLOB).split(" ");
    public static final int[] SPOT_TYPES = ("11111022222220000111011100000001000000" + RES_T
            + BLOB_T).chars().map(c -> c - '0').toArray();
    public static final String[] SECTOR_COLUMNS = ("name intname hash spothash spotname regionhash"
            + " regionname country lat lng maplat maplng zoom bearing tilt slopes suns g01 g02 g03"
            + " g04 g05 g06 g07 g08 g09 g10 g11 g12 g13 g14 g15 g16 g17 g18 g19 g20 g21 g22 g23"
            + " g24 g25 g26 g27 g28 g29 g30 g31 g32 g33 g34 g35 g36 g37 g38 g39 g40 info infolang"
            + " intinfo approach intapproach actual_update loggerid date routetypes numroutes"
            + " numimages sku free approachtime cachesize cachesize0 cachesize1 cachesize2 cached"
            + RES + BLOB).split(" ");
    public static final int[] SECTOR_TYPES = ("11111110222222200000000000000000000000000000000000"
            + "00000001011100000010000000" + RES_T + BLOB_T).chars().map(c -> c - '0').toArray();
    public static final String[] SIGN_COLUMNS = ("name intname signtype hash spothash regionhash"
            + " spotname regionname sectorhash sectorname sectorintname imghash lat lng maplat"
            + " maplng zoom bearing tilt routetypes actual_update loggerid date info intinfo url"
            + " email phone" + RES + BLOB).split(" ");
    public static final int[] SIGN_TYPES = ("1101111111112222222000011111" + RES_T + BLOB_T)
            .chars().map(c -> c - '0').toArray();
    public static final String[] IMAGE_COLUMNS = ("actual_update name hash sectorname spotname"
            + " regionname spothash regionhash ispitch lat lng maplat maplng zoom bearing sectorhash"
            + " corner localuri globaluri loggerid date imagesize imagesize0 imagesize1 imagesize2"
            + RES + BLOB).split(" ");
    public static final int[] IMAGE_TYPES = ("0111111102222221011000000" + RES_T + BLOB_T)
            .chars().map(c -> c - '0').toArray();
    public static final String[] ROUTE_COLUMNS = ("name intname hash sectorhash spothash regionhash"
            + " regionname spotname country slopes suns rtype mtype grade secgrade length pitches"
            + " bolts toptype starttype spline creationdate author authorid imghash pitchimghash"
            + " info infolang intinfo actual_update loggerid date sectorname order" + RES + BLOB)
            .split(" ");
    public static final int[] ROUTE_TYPES = ("1111111100000000000010101110100010" + RES_T + BLOB_T)
            .chars().map(c -> c - '0').toArray();
    public static final String[] PITCH_COLUMNS = ("pitchnum name intname hash routehash sectorhash"
            + " spothash regionhash slopes suns rtype grade secgrade length bolts toptype spline"
            + " creationdate author authorid imghash detimghash info infolang intinfo actual_update"
            + " loggerid date" + RES + BLOB).split(" ");
    public static final int[] PITCH_TYPES = ("0111111100000000101011101000" + RES_T + BLOB_T)
            .chars().map(c -> c - '0').toArray();
    public static final String[] TRACK_COLUMNS = ("hash regionhash actual_update name intname length"
            + " starttime endtime approachtime res1int res2int res1real res2real res1text res2text"
            + " loggerid trackspline date").split(" ");
    public static final int[] TRACK_TYPES = "110112000002211010".chars().map(c -> c - '0').toArray();
    public static final String[] CLIMBER_COLUMNS = ("climbername climbernick date climberid"
            + " climberpasshash climberdob climbercountry climberopts climberlvl climberrats"
            + " climberasc climberreports climbervotes actual_update url email phone" + RES
            + " climberstatus climberavatar climberavatarpath").split(" ");
    public static final int[] CLIMBER_TYPES = ("11011010000000111" + RES_T + "111")
            .chars().map(c -> c - '0').toArray();
}
