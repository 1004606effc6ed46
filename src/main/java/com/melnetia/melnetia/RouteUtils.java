/*
 * Holds app-wide static state and helpers: shared lists and flags, icon and color lookup tables,
 * and functions that read the app's content provider. buildAscentText turns a route ascent into
 * display text and pulls spot and region names by hash. hasUnlimitedAccess and getPurchaseKeys
 * scan crag report and purchase rows, and loadClimbers refills the shared climber lists from
 * relation rows. The color helpers map any color to the nearest entry in a fixed route palette.
 * Every field is static, so all callers in the process read and overwrite the same values.
 */
package com.melnetia.melnetia;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.CameraPosition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

abstract class RouteUtils {

    /**
     * Parallel to climberStatuses: index i in both lists describes the same relation row.
     */
    public static ArrayList<String> climberIds = new ArrayList<String>();
    public static ArrayList<Integer> climberStatuses = new ArrayList<Integer>();

    /**
     * These strings start empty and are shared by every caller in the process.
     */
    public static String searchText = "";
    public static String sessionToken = "";
    public static String ownNickname = "";
    public static Long lastSyncTime = 0L;

    public static final int[] screenWidths = {480,
            800,
            1280,
            1920};
    public static String openChatHash = "";

    public static boolean isLoading = false;
    public static boolean isSyncing = false;

    public static String baseUrl = "https://routes.example/app";

    public static int retryLimit = 2;

    /**
     * Kept in ascending order; the last entry is the largest long, so no finite duration can
     * exceed it.
     */
    public static final long[] cacheDurations = {
            3600000,
            21600000,
            86400000,
            Long.MAX_VALUE
    };

    public static final String[] profileFields = new String[]{
            "name",
            "given_name",
            "family_name",
            "locale",
            "display_name",
            "middle_name",
            "prefix",
            "suffix",
            "gender",
            "userid",
            "link",
            "picture"
    };

    /**
     * JSON keys of the password hash parts that /registernewclient/ sends, in order.
     */
    public static final String[] registrationKeys = {"password"};

    /**
     * Twelve icon ids, with several indexes sharing the same icon, so lookups by index must stay
     * within 0..11.
     */
    public static final int[] menuIcons = {R.mipmap.menusport,
            R.mipmap.menusport,
            R.mipmap.menuboulder,
            R.mipmap.menumultipitch,
            R.mipmap.menutrad,
            R.mipmap.menusport,
            R.mipmap.drt_ldpi,
            R.mipmap.menuboulder,
            R.mipmap.drt_ldpi,
            R.mipmap.drt_ldpi,
            R.mipmap.menusport,
            R.mipmap.menusport};

    /**
     * Lines up by index with signIconsSmall, 25 entries each. A new sign type must be added at the
     * same position in both arrays, or the large and small icons will disagree.
     */
    public static final int[] signIcons = {R.mipmap.sign_camp,
            R.mipmap.sign_shop,
            R.mipmap.sign_park,
            R.mipmap.sign_shower,
            R.mipmap.sing_cache,
            R.mipmap.sign_gas,
            R.mipmap.sign_water,
            R.mipmap.sign_wine,
            R.mipmap.sign_pasture,
            R.mipmap.sign_hospital,
            R.mipmap.sign_food,
            R.mipmap.sign_hotel,
            R.mipmap.sign_hotel,
            R.mipmap.sign_hotel,
            R.mipmap.sign_hotel,
            R.mipmap.csign_bungalo,
            R.mipmap.csign_cshop,
            R.mipmap.sign_book,
            R.mipmap.csign_bus,
            R.mipmap.csign_hospital,
            R.mipmap.csign_food,
            R.mipmap.csign_trail,
            R.mipmap.csign_start,
            R.mipmap.csign_boulder,
            R.mipmap.csign_hotel};

    public static final int[] signIconsSmall = {R.mipmap.sign_camp_small,
            R.mipmap.sign_shop_small,
            R.mipmap.sign_park_small,
            R.mipmap.sign_shower_small,
            R.mipmap.sign_cache_small,
            R.mipmap.sign_gas_small,
            R.mipmap.sign_water_small,
            R.mipmap.sign_wine_small,
            R.mipmap.sign_pasture_small,
            R.mipmap.sign_hospital_small,
            R.mipmap.sign_food_small,
            R.mipmap.sign_hotel_small,
            R.mipmap.sign_hotel_small,
            R.mipmap.sign_hotel_small,
            R.mipmap.sign_hotel_small,
            R.mipmap.csign_bungalo_small,
            R.mipmap.csign_cshop_small,
            R.mipmap.sign_book_small,
            R.mipmap.csign_bus_small,
            R.mipmap.csign_hospital_small,
            R.mipmap.csign_food_small,
            R.mipmap.csign_trail_small,
            R.mipmap.csign_start_small,
            R.mipmap.csign_boulder_small,
            R.mipmap.csign_hotel_small};


    /**
     * Raw HashMaps with no declared key or value type, so callers must cast whatever they read
     * back.
     */
    public static HashMap chatNotifications = new HashMap<>();
    public static HashMap notificationTitles = new HashMap<>();
    public static HashMap notificationTexts = new HashMap<>();


    public static NotificationCompat.Builder summaryNotification;

    /**
     * Each constant's ordinal follows declaration order, so inserting a constant in the middle
     * changes the ordinal of every later one.
     */
    public enum ChatEvent {
        NO_STATUS,
        EDITED,
        DELETED,
        RESERVED,
        ADDED_MEMBER,
        DELETED_MEMBER,
        LEAVE_CHAT,
        RENAME_CHAT,
        CHANGE_CHAT_AVATAR,
        ENTERED_CHAT
    }

    /**
     * Assembles the text from string resources in a fixed order: optional climber name, ascent
     * type, grade label(s), route name and optional international name. Then spot and region names
     * go in parentheses, followed by an optional date.
     */
    static String buildAscentText(Context context, String name, Route r, AscentType qualifier, long date) {

        // Redpointed is the default, and any qualifier other than ONSIGHT, FLASH or TOPROPE keeps
        // it.
        String ascentTypeString = context.getResources().getString(R.string.redpointed);
        switch (qualifier) {
            case ONSIGHT:
                ascentTypeString = context.getResources().getString(R.string.onsighted);
                break;
            case FLASH:
                ascentTypeString = context.getResources().getString(R.string.flashed);
                break;
            case TOPROPE:
                ascentTypeString = context.getResources().getString(R.string.toproped);
                break;
        }

        String gradeString = new GradeLabels(context, r.routeType).getLabel(r.grade);
        // A secondary grade of -1 or lower means there is none. Otherwise both labels are joined
        // by a slash; labels 6a and 6b, for example, give 6a/6b.
        if (r.secondaryGrade > -1)
            gradeString += "/" + new GradeLabels(context, r.routeType).getLabel(r.secondaryGrade);


        String ascentText = "";
        String separator = " ";
        // With a name the text spans lines and the spot part moves to its own line. Without a name
        // everything stays on one line, with a space before the spot.
        if (name != null && !name.isEmpty()) {
            ascentText = name + " " + context.getResources().getString(R.string.ascented) + " " + ascentTypeString + " " + context.getResources().getString(R.string.the) + " " + context.getResources().getString(R.string.smroute) + ":\n" +
                    gradeString + " " + r.name + " ";
            separator = "\n";
        } else {
            ascentText = ascentTypeString + " " + context.getResources().getString(R.string.the) + " " + context.getResources().getString(R.string.smroute) + ": " + gradeString + " " + r.name + " ";
        }
        if (r.intName != null && !r.intName.isEmpty()) {
            ascentText = ascentText + "(" + r.intName + ")";
        }

        ContentResolver contentResolver = context.getContentResolver();
        // Looks up the spot name by hash. When no row matches, the raw hash is printed instead, so
        // text is still built for spots missing from the local store.
        Cursor spotCursor = contentResolver.query(ACContentProvider.SPOTS_URI, null, "hash = ?", new String[]{String.valueOf(r.spotHash)}, null);
        if (spotCursor.moveToFirst()) {
            String spotname = spotCursor.getString(spotCursor.getColumnIndexOrThrow("name"));
            ascentText = ascentText + separator + "(" + spotname;
        } else {
            ascentText = ascentText + separator + "(" + r.spotHash;
        }
        spotCursor.close();
        // Looks up the region the same way, with the same hash fallback. It is appended after ". "
        // inside the parenthesis opened before the spot name.
        spotCursor = contentResolver.query(ACContentProvider.REGIONS_URI, null, "hash = ?", new String[]{String.valueOf(r.regionHash)}, null);
        if (spotCursor.moveToFirst()) {
            String regionname = spotCursor.getString(spotCursor.getColumnIndexOrThrow("name"));
            ascentText = ascentText + ". " + regionname;
        } else {
            ascentText = ascentText + ". " + r.regionHash;
        }
        spotCursor.close();
        ascentText = ascentText + ") \n";
        // A date of 0 means none, and nothing follows the final newline. Any other value is read
        // as epoch milliseconds and formatted in the default locale as day, short month name and
        // year.
        if (date != 0L) {
            Calendar newCalendar = Calendar.getInstance();
            newCalendar.setTimeInMillis(date);
            SimpleDateFormat outFormat = new SimpleDateFormat("d MMM, yyyy");
            String goal = outFormat.format(newCalendar.getTime());
            ascentText = ascentText + goal;

        }
        return ascentText;
    }

    /**
     * Returns true if any row in the three scans has an expiry time strictly later than now; an
     * expiry equal to now counts as expired. The loops do not stop at the first match, so every
     * row is read.
     */
    static boolean hasUnlimitedAccess(Context context) {
        long thisMoment = Calendar.getInstance().getTimeInMillis();
        ContentResolver contentResolver = context.getContentResolver();

        boolean hasAccess = false;
        // In the first pass the provider filters reporttext by the LIKE pattern, and res1int holds
        // the time compared with now.
        String selection = "reporttext LIKE '%unlimited%'";
        Cursor purchaseCursor = contentResolver.query(ACContentProvider.CRAGREPORTS_URI, null, selection, null, null);
        while (purchaseCursor.moveToNext()) {
            long validTime = purchaseCursor.getLong(purchaseCursor.getColumnIndexOrThrow("res1int"));
            if (validTime > thisMoment) hasAccess = true;
        }
        purchaseCursor.close();

        // The second pass reads every report row and tests for the substring in Java before
        // comparing res1int.
        purchaseCursor = contentResolver.query(ACContentProvider.CRAGREPORTS_URI, null, null, null, null);
        while (purchaseCursor.moveToNext()) {
            String status = purchaseCursor.getString(purchaseCursor.getColumnIndexOrThrow("reporttext"));
            if (status.contains("unlimited")) {
                long validTime = purchaseCursor.getLong(purchaseCursor.getColumnIndexOrThrow("res1int"));
                if (validTime > thisMoment) hasAccess = true;
            }
        }
        purchaseCursor.close();
        // Purchase rows match on sku and take their expiry from res4int rather than res1int.
        purchaseCursor = contentResolver.query(ACContentProvider.PURCHASES_URI, null, null, null, null);
        while (purchaseCursor.moveToNext()) {
            String sku = purchaseCursor.getString(purchaseCursor.getColumnIndexOrThrow("sku"));
            if (sku.contains("unlimited")) {
                long expireTime = purchaseCursor.getLong(purchaseCursor.getColumnIndexOrThrow("res4int"));
                if (expireTime > thisMoment) hasAccess = true;
            }
        }
        purchaseCursor.close();
        return hasAccess;
    }

    /**
     * Collects non-empty report texts first, then non-empty SKUs, skipping null or empty values.
     * Duplicates are kept, and the raw list holds only Strings.
     */
    static ArrayList getPurchaseKeys(Context context) {
        ArrayList result = new ArrayList();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor purchaseCursor = contentResolver.query(ACContentProvider.CRAGREPORTS_URI, null, null, null, null);
        while (purchaseCursor.moveToNext()) {
            String status = purchaseCursor.getString(purchaseCursor.getColumnIndexOrThrow("reporttext"));
            if (status!=null&&!status.isEmpty()) result.add(status);
        }
        purchaseCursor.close();

        purchaseCursor = contentResolver.query(ACContentProvider.PURCHASES_URI, null, null, null, null);
        while (purchaseCursor.moveToNext()) {
            String sku = purchaseCursor.getString(purchaseCursor.getColumnIndexOrThrow("sku"));
            if (sku!=null&&!sku.isEmpty()) result.add(sku);
        }
        purchaseCursor.close();
        return result;
    }

    public static double getZoomStep(CameraPosition cam) {
        double scaleStep = 0.05;
        return scaleStep;
    }


    /**
     * The fixed palette that findNearestColorIndex searches. An index into it stays meaningful
     * only while the entries keep their order.
     */
    static final int[] routeColors = new int[]{Color.rgb(230, 174, 161),
            Color.rgb(241, 12, 245),
            Color.rgb(209, 253, 17),
            Color.rgb(131, 121, 218),
            Color.rgb(214, 5, 106),
            Color.rgb(96, 194, 246),
            Color.rgb(58, 189, 85),
            Color.rgb(183, 168, 22),
            Color.rgb(218, 249, 145),
            Color.rgb(162, 45, 148),
            Color.rgb(78, 77, 150),
            Color.rgb(11, 19, 82),
            Color.rgb(244, 36, 82),
            Color.rgb(77, 243, 78),
            Color.rgb(119, 36, 212),
            Color.rgb(170, 249, 85),
            Color.rgb(144, 220, 84),
            Color.rgb(169, 72, 140),
            Color.rgb(68, 248, 44),
            Color.rgb(109, 11, 105),
            Color.rgb(11, 194, 57),
            Color.rgb(64, 94, 200),
            Color.rgb(99, 152, 222),
            Color.rgb(45, 249, 7),
            Color.rgb(255, 77, 121),
            Color.rgb(116, 39, 138),
            Color.rgb(122, 41, 205),
            Color.rgb(237, 56, 189),
            Color.rgb(241, 24, 183),
            Color.rgb(210, 21, 240),
            Color.rgb(193, 193, 16),
            Color.rgb(48, 144, 249),
            Color.rgb(179, 15, 3),
            Color.rgb(161, 42, 55),
            Color.rgb(114, 101, 110),
            Color.rgb(207, 126, 225),
            Color.rgb(239, 139, 228),
            Color.rgb(15, 100, 29),
            Color.rgb(90, 124, 247),
            Color.rgb(92, 92, 221),
            Color.rgb(197, 211, 90),
            Color.rgb(32, 227, 178),
            Color.rgb(220, 247, 197),
            Color.rgb(92, 233, 13),
            Color.rgb(221, 250, 176),
            Color.rgb(22, 250, 60),
            Color.rgb(198, 231, 142),
            Color.rgb(142, 38, 146),
            Color.rgb(48, 164, 204),
            Color.rgb(63, 77, 98),
            Color.rgb(104, 190, 85),
            Color.rgb(207, 117, 204),
            Color.rgb(76, 220, 231),
            Color.rgb(193, 65, 192),
            Color.rgb(249, 11, 21),
            Color.rgb(25, 181, 169),
            Color.rgb(166, 214, 119),
            Color.rgb(32, 94, 95),
            Color.rgb(5, 183, 137),
            Color.rgb(201, 170, 133),
            Color.rgb(242, 104, 101),
            Color.rgb(124, 52, 55),
            Color.rgb(192, 51, 207),
            Color.rgb(36, 25, 231),
            Color.rgb(182, 9, 31),
            Color.rgb(37, 20, 161),
            Color.rgb(142, 143, 176),
            Color.rgb(93, 48, 169),
            Color.rgb(180, 224, 46),
            Color.rgb(200, 64, 206),
            Color.rgb(172, 169, 172),
            Color.rgb(182, 233, 5),
            Color.rgb(103, 100, 62),
            Color.rgb(12, 38, 231),
            Color.rgb(40, 122, 37),
            Color.rgb(137, 228, 239),
            Color.rgb(4, 21, 196),
            Color.rgb(94, 80, 67),
            Color.rgb(129, 181, 39),
            Color.rgb(185, 201, 47),
            Color.rgb(184, 237, 224)};


    /**
     * The linear scan keeps the first index with the smallest distance, because with the strict
     * comparison a tie never replaces an earlier match. The starting value is larger than any RGB
     * distance, which is at most about 441.7, so the first entry always replaces it.
     */
    static int findNearestColorIndex(int aColor) {
        double shortestDistance = 9999999999.;
        int nearestIndex = 0;
        for (int index = 0; index < routeColors.length; index++) {
            double currentDistance = colorDistance(aColor, routeColors[index]);
            if (currentDistance < shortestDistance) {
                shortestDistance = currentDistance;
                nearestIndex = index;
            }
        }
        return nearestIndex;
    }

    /**
     * Euclidean distance in RGB, with alpha ignored. Squaring the square root just restores
     * dR²+dB², so the result is sqrt(dR²+dG²+dB²). For example, black against rgb(3,4,0) gives
     * sqrt(9+16)=5.
     */
    static double colorDistance(int aColor, int bColor) {
        double distR = Color.red(aColor);
        double distG = Color.green(aColor);
        double distB = Color.blue(aColor);

        double bDistR = Color.red(bColor);
        double bDistG = Color.green(bColor);
        double bDistB = Color.blue(bColor);

        double diffR = Math.abs(distR - bDistR);
        double diffG = Math.abs(distG - bDistG);
        double diffB = Math.abs(distB - bDistB);
        double distance = Math.pow(Math.sqrt(Math.pow(diffR, 2.) + Math.pow(diffB, 2.)), 2.) + Math.pow(diffG, 2.);

        return Math.sqrt(distance);
    }

    /**
     * On the first call this stores the current time as the install time. It uses commit, which
     * writes synchronously, so a later call reads that value back. It returns true only when the
     * stored time is greater than the fixed threshold.
     */
    static boolean hasInstallExpired(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.postas.melnetia.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        long time = Calendar.getInstance().getTimeInMillis();
        long installed = sharedPref.getLong("hasbeeninstalled", 0L);
        if (installed == 0) {  // First install so lets track that as install date
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("hasbeeninstalled", time);
            editor.commit();
            installed = time;
        }
        if (installed > 91547876400000L)
            return true;

        return false;
    }


    /**
     * Rebuilds the two shared climber lists from relation rows, adding each status next to its id.
     * With onlyShowNews set, only rows whose isactive equals the ordinal of EntityType.NEWS are
     * kept; otherwise every row is added.
     */
    public static void loadClimbers(Context context, boolean onlyShowNews) {
        ContentResolver contentResolver = context.getContentResolver();
        // Assigns new lists instead of clearing the old ones, so code that still holds the
        // previous references keeps the old contents.
        climberIds = new ArrayList<String>();
        climberStatuses = new ArrayList<Integer>();
        Cursor relationCursor = contentResolver.query(ACContentProvider.RELATIONS_URI, null, null, null, null);
        while (relationCursor.moveToNext()) {
            Integer isActive = relationCursor.getInt(relationCursor.getColumnIndexOrThrow("isactive"));
            if (onlyShowNews && (isActive != EntityType.NEWS.ordinal())) continue;
            climberIds.add(relationCursor.getString(relationCursor.getColumnIndexOrThrow("climberid")));
            climberStatuses.add(isActive);
        }
        relationCursor.close();
    }
}
