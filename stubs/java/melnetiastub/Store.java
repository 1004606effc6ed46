// The data a stand-in for the app's server holds (for tests and the start command): tables of rows, in memory.
package melnetiastub;

import com.melnetia.melnetia.FieldTables;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    static final Map<String, String[]> COLUMNS = Map.of("region", FieldTables.REGION_COLUMNS,
            "spot", FieldTables.SPOT_COLUMNS, "sector", FieldTables.SECTOR_COLUMNS,
            "landsign", FieldTables.SIGN_COLUMNS, "image", FieldTables.IMAGE_COLUMNS,
            "route", FieldTables.ROUTE_COLUMNS, "pitch", FieldTables.PITCH_COLUMNS,
            "track", FieldTables.TRACK_COLUMNS, "climber", FieldTables.CLIMBER_COLUMNS);
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private long last;

    /** Loads every table of the seed object; its rows get rising update stamps in the seconds up to the start. */
    Store(JSONObject seed) throws JSONException {
        List<JSONObject> seeded = new ArrayList<>();
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String table = it.next();
            JSONArray rows = seed.optJSONArray(table);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                rows(table).add(rows.getJSONObject(i));
                seeded.add(rows.getJSONObject(i));
            }
        }
        last = System.currentTimeMillis() / 1000 - seeded.size();
        for (JSONObject r : seeded) r.put("actual_update", ++last);
    }

    /** Update stamps are seconds, strictly rising, so they fit the app's int reads, and never ahead of the clock: a second write within a second waits for the next. */
    long stamp() {
        while (System.currentTimeMillis() / 1000 <= last) LockSupport.parkNanos((1000 - System.currentTimeMillis() % 1000) * 1000000);
        return last = System.currentTimeMillis() / 1000;
    }

    long now() {
        return last;
    }

    List<JSONObject> rows(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    List<JSONObject> find(String table, Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : rows(table)) if (p.test(r)) out.add(r);
        return out;
    }

    JSONObject get(String table, String key, String value) {
        List<JSONObject> l = find(table, r -> r.optString(key).equals(value));
        return l.isEmpty() ? null : l.get(0);
    }

    JSONObject put(String table, JSONObject row) throws JSONException {
        row.put("actual_update", stamp());
        if (!rows(table).contains(row)) rows(table).add(row);
        return row;
    }

    void remove(String table, JSONObject row) {
        rows(table).remove(row);
    }

    /** The row as the app's FieldTables read it; splines are encoded with the device's key. */
    static JSONArray positional(String table, JSONObject row, String key) throws JSONException {
        JSONArray a = new JSONArray();
        for (String c : COLUMNS.get(table)) {
            Object v = row.opt(c);
            if (v instanceof JSONArray) v = c.equals("spline") ? spline((JSONArray) v, key) : coords((JSONArray) v);
            a.put(v != null ? v : c.endsWith("spline") ? "" : JSONObject.NULL);
        }
        return a;
    }

    /** 16-bit values (width, height, then x and y per point), each as SplineCodec.decodeByte reads it. */
    static String spline(JSONArray values, String key) throws JSONException {
        if (key == null || key.isEmpty()) key = "0";
        StringBuilder s = new StringBuilder();
        for (int n = 0; n < values.length(); n++) {
            int v = values.getInt(n), i = 2 * n, len = key.length();
            int code1 = Math.max(0, Character.digit(key.charAt(i % len), 16));
            int code2 = i % len + 2 <= len ? Math.max(0, Character.digit(key.charAt((i + 1) % len), 16)) : 0;
            s.append(String.format("%02x%02x", rotl(v & 0xFF, code1), rotl(v >> 8 & 0xFF, 8 - code2 % 8)));
        }
        return s.toString();
    }

    private static int rotl(int v, int f) {
        f %= 8;
        return (v << f | v >> (8 - f)) & 0xFF;
    }

    /** Latitude and longitude pairs as 16-byte records of two doubles, the track and approach format. */
    static String coords(JSONArray values) throws JSONException {
        ByteBuffer b = ByteBuffer.allocate(8 * values.length());
        for (int i = 0; i < values.length(); i++) b.putDouble(values.getDouble(i));
        StringBuilder s = new StringBuilder();
        for (byte x : b.array()) s.append(String.format("%02x", x));
        return s.toString();
    }
}
