// The endpoints of a stand-in for the app's server (for tests and the start command): each stores what the app sends and answers from what it holds.
package melnetiastub;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    interface H {
        Object run(JSONObject b, Map<String, byte[]> files) throws Exception;
    }

    private static final String[] GUIDE = {"region", "spot", "sector", "landsign", "track", "image", "route", "pitch"};
    final Store store;
    final String base;
    private final Path media;
    private final Map<String, H> handlers = new HashMap<>();

    Api(Store store, String base, Path media) {
        this.store = store;
        this.base = base;
        this.media = media;
        startup();
        guide();
        social();
        chats();
        account();
    }

    synchronized Object handle(String path, JSONObject b, Map<String, byte[]> files) throws Exception {
        H h = handlers.get(path);
        return h == null ? null : h.run(b, files);
    }

    private void on(String path, H h) {
        handlers.put(path, h);
    }

    private void startup() {
        on("/gettime/", (b, f) -> ok("time", System.currentTimeMillis()));
        on("/generateanonymousclientname/", (b, f) -> ok("name", "Andronymous" + (store.rows("climber").size() + 1)));
        on("/registernewclient/", (b, f) -> {
            JSONObject c = store.put("climber", o("climberid", hash(), "climbername", b.optString("login"),
                    "climbernick", "", "deviceid", b.optString("deviceid"), "date", System.currentTimeMillis()));
            return ok("login", c.getString("climberid"), "name", c.getString("climbername"), "userid", c.getString("climberid"));
        });
        on("/updatefcmtoken/", (b, f) -> {
            JSONObject c = climber(b.optString("login"));
            if (c != null) store.put("climber", c.put("fcmtoken", b.optString("token")));
            return ok();
        });
        on("/checkforfullandroidquantity/", (b, f) -> {
            int n = 0;
            for (String t : GUIDE) n += newer(t, b.optLong((t.equals("landsign") ? "sign" : t) + "_update")).size();
            return ok("data", n);
        });
        on("/checkforfullandroid/", (b, f) -> {
            JSONArray ids = new JSONArray();
            for (JSONObject r : newer(b.optString("entity").toLowerCase(), b.optLong("update"))) ids.put(r.getString("hash"));
            return ok("idlist", ids);
        });
        for (String t : GUIDE) {
            String path = t.equals("image") ? "newestimages" : t.equals("landsign") ? "signs" : t.equals("pitch") ? "pitches" : t + "s";
            on("/download" + path + "/", (b, f) -> {
                List<String> hashes = strings(b.optJSONArray("data"));
                return download(t, b, r -> hashes.contains(r.optString("hash")));
            });
        }
    }

    private void guide() {
        on("/getimageroutes/", (b, f) -> {
            List<String> images = strings(b.optJSONArray("data"));
            return download("route", b, r -> images.contains(r.optString("imghash")));
        });
        on("/getsectorpitches/", (b, f) -> {
            Set<String> sectors = new HashSet<>();
            for (String h : strings(b.optJSONArray("data"))) {
                JSONObject i = store.get("image", "hash", h);
                if (i != null) sectors.add(i.optString("sectorhash"));
            }
            return download("pitch", b, r -> sectors.contains(r.optString("sectorhash")));
        });
        on("/getlastdelete/", (b, f) -> ok("data", String.valueOf(store.now())));
        on("/getlastreportdelete/", (b, f) -> ok("data", String.valueOf(store.now())));
        on("/checkfornewdeletes/", (b, f) -> ok("data", new JSONArray(newer("delete", b.optLong("update")))));
        on("/getreportdeletes/", (b, f) -> {
            JSONObject hashes = new JSONObject();
            for (JSONObject r : newer("reportdelete", b.optLong("update"))) hashes.put(r.getString("hash"), r.getLong("actual_update"));
            return ok("hashes", hashes);
        });
        H cache = (b, f) -> {
            JSONArray held = b.optJSONArray("sectors");
            String region = held == null || held.length() == 0 ? "" : held.getJSONArray(0).optString(2);
            if (!open(b.optString("login"), region)) return o("code", 3);
            Predicate<JSONObject> in = r -> r.optString("regionhash").equals(region);
            return ok("first", hashes("image", in, b.optJSONArray("images")), "second", hashes("route", in, b.optJSONArray("routes")),
                    "last", hashes("pitch", in, b.optJSONArray("pitches")), "another", hashes("landsign", in, null),
                    "oncemore", hashes("track", in, null));
        };
        on("/cache_region/", cache);
        on("/cache_spot/", cache);
        on("/cachenewestsector/", cache);
        on("/reportcachedsectors/", (b, f) -> ok("id", store.put("cachedsectors", o("login", b.optString("login"),
                "sectors", b.optJSONArray("sectors"))).getLong("actual_update")));
        on("/clearcached/", (b, f) -> {
            JSONArray sectors = b.optJSONArray("sectors"), ids = new JSONArray();
            for (int i = 0; sectors != null && i < sectors.length(); i++) ids.put(sectors.getJSONObject(i).opt("id"));
            store.put("clearcached", o("login", b.optString("login"), "sectors", sectors));
            return ok("id", ids);
        });
        on("/getmapcache/", (b, f) -> !open(b.optString("login"), b.optString("regionhash")) ? o("code", 0)
                : ok("url", base + "/media/mapcache/" + b.optString("regionhash") + ".zip"));
        on("/getroutesearch/", (b, f) -> {
            JSONArray list = new JSONArray();
            long last = 0;
            List<JSONObject> routes = newer("route", b.optLong("update"));
            routes.sort((x, y) -> Long.compare(x.optLong("actual_update"), y.optLong("actual_update")));
            for (JSONObject r : routes) {
                last = r.getLong("actual_update");
                list.put(o("n", r.optString("name"), "i", r.optString("intname"), "g", r.optInt("grade"), "s", r.optInt("secgrade", -1),
                        "t", r.optInt("rtype"), "d", store.rows("route").indexOf(r) + 1, "c", r.optString("spotname"),
                        "r", r.optString("regionname"), "u", last));
            }
            return ok("list", list, "last", last);
        });
        on("/getroutescount/", (b, f) -> ok("count", store.rows("route").size()));
        on("/getowners/", (b, f) -> {
            JSONArray owners = new JSONArray();
            for (JSONObject r : store.find("region", r -> r.has("owner_name")))
                owners.put(o("hash", r.optString("hash"), "owner_email", r.optString("owner_email"), "owner_name", r.optString("owner_name")));
            return ok("owners", owners);
        });
        on("/getrecommendations/", (b, f) -> {
            String login = b.optString("login");
            List<JSONObject> recs = new ArrayList<>();
            for (JSONObject r : store.rows("route")) {
                String h = r.optString("hash");
                List<JSONObject> rates = store.find("rating", x -> x.optString("routehash").equals(h) && x.optString("tohash").isEmpty());
                List<JSONObject> ascents = store.find("ascent", x -> x.optString("routehash").equals(h));
                double score = 0;
                for (JSONObject x : rates) score += x.optDouble("rate", 0) / rates.size();
                recs.add(o("regionhash", r.optString("regionhash"), "spothash", r.optString("spothash"), "sectorhash", r.optString("sectorhash"),
                        "hash", h, "grade", r.optInt("grade"), "secgrade", r.optInt("secgrade", -1), "rates_count", rates.size(),
                        "ascents_count", ascents.size(), "score", score, "rtype", r.optInt("rtype"), "name", r.optString("name"),
                        "intname", r.optString("intname"), "location", r.optString("spotname"), "imghash", r.optString("imghash"),
                        "ascented_by_self", ascents.stream().anyMatch(x -> x.optString("climberid").equals(login)) ? "1" : "0"));
            }
            recs.sort((x, y) -> Double.compare(y.optDouble("score"), x.optDouble("score")));
            return ok("recommendations", new JSONArray(recs.subList(0, Math.min(10, recs.size()))));
        });
    }

    private void social() {
        on("/putrouteratevote/", (b, f) -> {
            String login = b.optString("login"), route = b.optString("hash"), to = toHash(b);
            JSONObject r = first(store.find("rating", x -> x.optString("climberid").equals(login)
                    && x.optString("routehash").equals(route) && x.optString("tohash").equals(to)));
            return saved("rating", (r == null ? located(b) : r).put("rate", b.optDouble("vote")), b);
        });
        on("/putroutegradevote/", (b, f) -> {
            String login = b.optString("login"), route = b.optString("hash");
            JSONObject r = first(store.find("vote", x -> x.optString("climberid").equals(login) && x.optString("routehash").equals(route)));
            return saved("vote", (r == null ? located(b) : r).put("gradevote1", b.optInt("gradevote"))
                    .put("gradevote2", b.optInt("secgradevote", -1)), b);
        });
        on("/putascent/", (b, f) -> {
            // A new ascent keeps the app's hash, so a repeated post updates its row; that hash is the ascent day's, alike for the
            // day's other ascents, so the row is also the climber's on this route, and a hash already taken gives way to a new one.
            String h = b.optString("ascenthash");
            JSONObject a = first(store.find("ascent", x -> x.optString("hash").equals(h) && x.optString("climberid").equals(b.optString("login"))
                    && x.optString("routehash").equals(b.optString("hash"))));
            if (a == null) a = located(b).put("hash", h.isEmpty() || store.get("ascent", "hash", h) != null ? hash() : h)
                    .put("pubdate", System.currentTimeMillis());
            JSONObject route = store.get("route", "hash", b.optString("hash"));
            a.put("ascent", b.optInt("ascent")).put("date", b.optLong("date")).put("routegrade", b.optInt("grade"))
                    .put("routesecgrade", b.optInt("secgrade", -1)).put("routetype", b.optInt("type"));
            // A route the guide doesn't hold: the app sends its name as the route hash, its crag and region names as the spot and region hashes.
            if (route != null) a.put("routename", route.optString("name")).put("locationname", route.optString("sectorname"));
            else a.put("routename", b.optString("hash")).put("locationname", b.optString("spothash") + ". " + b.optString("regionhash"));
            return saved("ascent", a, b);
        });
        on("/putroutereport/", (b, f) -> {
            JSONObject r = store.get("report", "hash", b.optString("creationhash"));
            if (r == null) r = located(b).put("hash", b.optString("creationhash").isEmpty() ? hash() : b.optString("creationhash"));
            else r.put("editdate", String.valueOf(System.currentTimeMillis()));
            r.put("reporttext", b.optString("reporttext")).put("toentity", b.optInt("entity")).put("type", b.optInt("type"))
                    .put("edited", b.optInt("edited") > 0).put("tohashes", b.optJSONArray("tohash"));
            for (String k : new String[]{"actionregionhash", "actionspothash", "actionsectorhash", "actionroutehash", "actionitemhash", "ascentdate"})
                r.put(k, b.opt(k));
            return saved("report", r, b);
        });
        on("/putreportpicture/", (b, f) -> {
            String h = b.optString("hash").isEmpty() ? hash() : b.optString("hash");
            BufferedImage image = f.get("image") == null ? null : ImageIO.read(new ByteArrayInputStream(f.get("image")));
            JSONObject p = store.get("picture", "hash", h);
            p = (p == null ? o("hash", h) : p).put("tohash", toHash(b)).put("toentity", b.optInt("toentity"))
                    .put("climberid", b.optString("login")).put("file", file(h + ".jpg", f.get("image")))
                    .put("sizex", image == null ? 0 : image.getWidth()).put("sizey", image == null ? 0 : image.getHeight());
            store.put("picture", p);
            return ok("hash", h, "tohash", toHash(b), "id", b.opt("id"));
        });
        on("/putreportvideo/", (b, f) -> {
            String h = b.optString("hash").isEmpty() ? hash() : b.optString("hash");
            JSONObject v = store.get("video", "hash", h);
            store.put("video", (v == null ? o("hash", h) : v).put("tohash", toHash(b)).put("toentity", b.optInt("toentity"))
                    .put("sizex", b.optInt("sizex")).put("sizey", b.optInt("sizey")).put("climberid", b.optString("login"))
                    .put("file", file(h + ".mp4", f.get("video"))).put("thumb", file(h + ".png", f.get("thumbnail"))));
            return ok("hash", h, "tohash", toHash(b), "id", b.opt("id"));
        });
        on("/deleterouteratevote/", (b, f) -> {
            String login = b.optString("login"), route = b.optString("hash"), to = toHash(b);
            for (JSONObject r : store.find("rating", x -> x.optString("climberid").equals(login)
                    && x.optString("routehash").equals(route) && x.optString("tohash").equals(to))) {
                store.remove("rating", r);
                touch(r);
            }
            return ok("id", b.opt("id"));
        });
        on("/deleterouteascent/", (b, f) -> {
            JSONObject a = store.get("ascent", "hash", b.optString("ascenthash"));
            if (a != null && a.optString("climberid").equals(b.optString("login"))) {
                store.remove("ascent", a);
                touch(a);
            }
            return ok("id", b.opt("id"));
        });
        on("/deleteroutereport/", (b, f) -> {
            JSONObject r = store.get("report", "hash", b.optString("hash"));
            if (r == null || !r.optString("climberid").equals(b.optString("login"))) return o("code", 0);
            store.remove("report", r);
            touch(r);
            store.put("reportdelete", o("hash", r.getString("hash")));
            return ok("id", b.opt("id"), "hash", r.getString("hash"));
        });
        String[][] lists = {{"rating", "/getrouteratings/", "/getitemratings/", "/getclientratings/"},
                {"report", "/getroutereports/", "/getitemreports/", "/getclientreports/"},
                {"vote", "/getvotes/", null, "/getclientvotes/"}, {"ascent", "/getascents/", null, "/getclientascents/"}};
        for (String[] l : lists) {
            on(l[1], (b, f) -> {
                String route = b.optString("hash");
                return ok("type", "route", "regionhash", b.optString("regionhash"), "spothash", b.optString("spothash"),
                        "sectorhash", b.optString("sectorhash"), "routehash", route, "list",
                        items(l[0], x -> x.optString("routehash").equals(route) && x.optString("tohash").isEmpty(), b));
            });
            if (l[2] != null) on(l[2], (b, f) -> {
                List<String> to = strings(b.optJSONArray("tohash"));
                JSONArray entities = b.optJSONArray("toentity");
                return ok("tohash", to.isEmpty() ? "" : to.get(0), "toentity", entities == null ? null : entities.opt(0),
                        "list", items(l[0], x -> to.contains(x.optString("tohash")), b));
            });
            on(l[3], (b, f) -> {
                String user = b.has("userid") ? b.optString("userid") : b.optString("login");
                return ok("type", "client", "userid", user, "list", items(l[0], x -> x.optString("climberid").equals(user), b));
            });
        }
        on("/getglobalascents/", (b, f) -> {
            long latest = b.optLong("latest", -1), earliest = b.optLong("first", -1);
            return ok("type", "all", "list", items("ascent", x -> (latest < 0 || x.optLong("pubdate") > latest)
                    && (earliest < 0 || x.optLong("pubdate") < earliest), b));
        });
        on("/getascent/", (b, f) -> {
            JSONObject a = store.get("ascent", "hash", b.optString("data"));
            return a == null ? o("code", 0) : ok("data", item(a, b.optString("login")));
        });
        on("/getnews/", (b, f) -> {
            String login = b.optString("login");
            JSONObject rel = store.get("relation", "climberid", login);
            store.put("relation", (rel == null ? o("climberid", login) : rel).put("hashes", b.optJSONArray("followinghashes"))
                    .put("entities", b.optJSONArray("followingentities")));
            List<String> to = strings(b.optJSONArray("tohash")), followed = strings(b.optJSONArray("followinghashes"));
            return ok("list", items("report", x -> followed.contains(x.optString("climberid")) || to.contains(x.optString("tohash"))
                    || to.contains(x.optString("routehash")) || to.contains(x.optString("sectorhash"))
                    || to.contains(x.optString("spothash")) || to.contains(x.optString("regionhash")), b));
        });
        on("/getrelations/", (b, f) -> {
            JSONObject rel = store.get("relation", "climberid", b.optString("login"));
            JSONArray out = new JSONArray(), hashes = rel == null ? null : rel.optJSONArray("hashes");
            for (int i = 0; hashes != null && i < hashes.length(); i++)
                out.put(o("hash", hashes.getString(i), "entity", rel.getJSONArray("entities").optInt(i), "restricted", 0));
            return ok("relations", out);
        });
        on("/getpicture/", (b, f) -> {
            JSONObject p = store.get("picture", "hash", b.optString("hash"));
            return p == null ? o("code", 0) : ok("hash", p.getString("hash"), "smallurl", url(p), "fullurl", url(p));
        });
        on("/getvideo/", (b, f) -> {
            JSONObject v = store.get("video", "hash", b.optString("hash"));
            return v == null ? o("code", 0) : ok("hash", v.getString("hash"), "thumburl", base + "/media/" + v.optString("thumb"),
                    "videourl", url(v));
        });
    }

    private void chats() {
        on("/getchats/", (b, f) -> {
            String login = b.optString("login");
            long since = b.optLong("maxchattimestamp");
            JSONArray chats = new JSONArray();
            for (JSONObject c : store.find("chat", x -> member(x, login) && ms(x) > since)) chats.put(chat(c));
            return ok("chats", chats);
        });
        on("/getchat/", (b, f) -> {
            JSONObject c = store.get("chat", "hash", b.optString("hash"));
            return c == null ? o("code", 0) : ok("chat", chat(c));
        });
        on("/uploadchat/", (b, f) -> {
            JSONObject c = store.get("chat", "hash", b.optString("hash"));
            Set<String> members = new LinkedHashSet<>(Arrays.asList(b.optString("participants").trim().split("\\s+")));
            members.addAll(Arrays.asList(b.optString("memberstoadd").trim().split("\\s+")));
            members.removeAll(Arrays.asList(b.optString("memberstoremove").trim().split("\\s+")));
            members.remove("");
            c = (c == null ? o("hash", b.optString("hash")) : c).put("name", b.optString("name")).put("date", b.optLong("creationdate"))
                    .put("status", b.optInt("state")).put("title", b.optString("title")).put("owner", b.optString("owner"))
                    .put("participants", String.join(" ", members));
            if (f.get("image") != null) c.put("file", file(c.getString("hash") + ".jpg", f.get("image")));
            return ok("hash", store.put("chat", c).getString("hash"));
        });
        on("/uploadmessage/", (b, f) -> {
            JSONObject m = store.get("message", "hash", b.optString("hash"));
            m = (m == null ? o("hash", b.optString("hash")) : m).put("text", b.optString("text")).put("author", b.optString("login"))
                    .put("chathash", b.optString("chat_hash")).put("status", 1).put("special_status", b.optInt("special_status"))
                    .put("date", b.optLong("creationdate"));
            store.put("message", m);
            JSONObject c = store.get("chat", "hash", m.getString("chathash"));
            if (c != null) store.put("chat", c);
            return ok("hash", m.getString("hash"), "timestamp", ms(m));
        });
        on("/getchatlastmessages/", (b, f) -> messages(x -> x.optString("chathash").equals(b.optString("chathash"))
                && ms(x) > b.optLong("timestamp"), b));
        on("/getmessages/", (b, f) -> messages(x -> member(store.get("chat", "hash", x.optString("chathash")), b.optString("login"))
                && ms(x) > b.optLong("maxtimestamp"), b));
        on("/get15groups/", (b, f) -> {
            // Up to 15 groups the app does not hold yet or holds older (data: hash -> its update stamp).
            JSONObject known = b.optJSONObject("data") == null ? new JSONObject() : b.getJSONObject("data");
            JSONArray groups = new JSONArray();
            for (JSONObject g : store.rows("group"))
                if (groups.length() < 15 && g.getLong("actual_update") > known.optLong(g.getString("hash"), -1)) groups.put(group(g));
            return ok("groups", groups);
        });
        on("/updatenewsgroups/", (b, f) -> {
            JSONObject known = b.optJSONObject("data") == null ? new JSONObject() : b.getJSONObject("data");
            JSONArray groups = new JSONArray(), gone = new JSONArray();
            int members = 0;
            for (Iterator<String> it = known.keys(); it.hasNext(); ) {
                String h = it.next();
                JSONObject g = store.get("group", "hash", h);
                if (g == null) gone.put(h);
                else if (g.getLong("actual_update") > known.optLong(h)) groups.put(group(g));
                members += g == null ? 0 : group(g).getInt("members");
            }
            return ok("groups", groups, "obsolette", gone, "allmembers", members);
        });
        on("/uploadnewsgroup/", (b, f) -> {
            JSONObject g = store.get("group", "hash", b.optString("hash"));
            if (g == null) {
                g = o("hash", hash(), "creator", b.optString("login"), "color", "#3366cc");
                // Its creator follows it, as a news group (the entity of EntityType.NEWS).
                JSONObject rel = store.get("relation", "climberid", b.optString("login"));
                store.put("relation", (rel == null ? o("climberid", b.optString("login"), "hashes", new JSONArray(), "entities", new JSONArray()) : rel)
                        .accumulate("hashes", g.getString("hash")).accumulate("entities", 9));
            }
            g.put("name", b.optString("name")).put("description", b.optString("description")).put("regionhash", b.optString("regionhash"))
                    .put("spothash", b.optString("spothash")).put("action_start", b.optLong("startdate")).put("action_end", b.optLong("enddate"));
            if (f.get("image") != null) g.put("file", file(g.getString("hash") + ".jpg", f.get("image")));
            store.put("group", g);
            return ok("update", g.getLong("actual_update"), "finalhash", g.getString("hash"), "temphash", b.optString("hash"),
                    "owner", g.getString("creator"));
        });
        on("/deletenewsgroup/", (b, f) -> {
            JSONObject g = store.get("group", "hash", b.optString("hash"));
            if (g != null && g.optString("creator").equals(b.optString("login"))) store.remove("group", g);
            return ok("hash", b.optString("hash"));
        });
        on("/getgroupavatar/", (b, f) -> {
            JSONObject g = store.get("group", "hash", b.optString("hash"));
            String avatar = g == null || !g.has("file") ? "" : url(g);
            return g == null ? o("code", 2) : ok("avatar", avatar, "smallavatar", avatar, "avatarname", g.getString("hash") + ".jpg");
        });
        on("/getgroupstats/", (b, f) -> {
            JSONObject g = store.get("group", "hash", b.optString("hash"));
            return g == null ? o("code", 2) : ok("members", group(g).getInt("members"), "posts", group(g).getInt("posts"));
        });
    }

    private void account() {
        on("/getclimbers/", (b, f) -> {
            JSONObject ids = b.optJSONObject("ids") == null ? new JSONObject() : b.getJSONObject("ids"), out = new JSONObject();
            for (Iterator<String> it = ids.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject c = climber(id);
                if (c != null && c.getLong("actual_update") > ids.optLong(id))
                    out.put(id, Store.positional("climber", new JSONObject(c.toString()).put("climberavatarpath",
                            c.has("file") ? url(c) : ""), b.optString("deviceid")));
            }
            return ok("climbers", out);
        });
        on("/searchcontactrequest/", (b, f) -> {
            String text = b.optString("searchtext").toLowerCase();
            JSONArray ids = new JSONArray();
            for (JSONObject c : store.find("climber", x -> !text.isEmpty() && x.optString("climbernick").toLowerCase().contains(text)))
                ids.put(c.getString("climberid"));
            return ok("climbers", ids);
        });
        on("/authexistingclient/", (b, f) -> {
            JSONObject c = store.get("climber", "email", b.optString("email"));
            if (c != null && !c.optString("passhash").isEmpty() && !c.optString("passhash").equals(b.optString("authcode"))) return o("code", 0);
            boolean existed = c != null;
            if (c == null) c = o("climberid", hash(), "email", b.optString("email"), "climbernick", "", "date", System.currentTimeMillis());
            if (b.has("fbaccount")) c.put("fbaccount", b.optString("fbaccount"));
            store.put("climber", c);
            return ok("login", c.getString("climberid"), "nick", c.optString("climbernick"), "email", c.optString("email"),
                    "existed", existed ? 1 : 0, "avatarurl", c.has("file") ? url(c) : "");
        });
        on("/preregisternewclientemail/", (b, f) -> {
            JSONObject c = climber(b.optString("login"));
            if (c == null || store.get("climber", "email", b.optString("email")) != null) return o("code", 0);
            store.put("climber", c.put("email", b.optString("email")));
            return ok();
        });
        on("/setpassword/", (b, f) -> {
            JSONObject c = climber(b.optString("login"));
            if (c == null) return o("code", 0);
            store.put("climber", c.put("passhash", b.optString("data")));
            return ok();
        });
        on("/resetpassword/", (b, f) -> climber(b.optString("login")) == null ? o("code", 0) : ok());
        on("/deleteaccount/", (b, f) -> {
            JSONObject c = climber(b.optString("login"));
            if (c == null) return o("code", 0);
            store.remove("climber", c);
            return ok();
        });
        on("/uploadaccount/", (b, f) -> {
            String login = b.optString("login");
            JSONObject c = climber(login);
            c = c == null ? o("climberid", login) : c;
            c.put("climbernick", b.optString("nickname")).put("passhash", b.optString("01001110", c.optString("passhash")));
            if (f.get("image") != null) c.put("file", file(login + ".jpg", f.get("image")));
            return ok("update", store.put("climber", c).getLong("actual_update"), "climberid", login);
        });
        on("/np/", (b, f) -> {
            String login = b.optString("login");
            JSONObject p = first(store.find("purchase", x -> x.optString("login").equals(login)
                    && x.optString("orderid").equals(b.optString("orderid"))));
            p = p == null ? o("login", login, "orderid", b.optString("orderid")) : p;
            for (String k : new String[]{"deviceid", "sku", "time", "state", "token", "expiration"}) p.put(k, b.opt(k));
            store.put("purchase", p);
            return ok("id", b.opt("id"));
        });
        on("/getnewsactivities/", (b, f) -> {
            JSONObject bought = new JSONObject();
            for (JSONObject p : store.find("purchase", x -> x.optString("login").equals(b.optString("login")) && x.optInt("state") == 1))
                bought.put(p.optString("sku"), p.optLong("expiration") > 0 ? p.optLong("expiration") : p.optLong("time"));
            return ok("purchases", bought);
        });
        on("/getactivenews/", (b, f) -> {
            JSONArray codes = new JSONArray();
            for (JSONObject c : store.find("code", x -> x.optString("login").equals(b.optString("login")))) codes.put(o("sku", c.optString("sku")));
            return codes;
        });
        on("/010010110111/", (b, f) -> o("code", 2));
        on("/putadclick/", (b, f) -> {
            store.put("adclick", o("login", b.optString("login"), "url", b.optString("url"), "frommap", b.optString("frommap")));
            return ok();
        });
        on("/uploadactivenews/", (b, f) -> ok());
    }

    private List<JSONObject> newer(String table, long since) {
        return store.find(table, r -> r.optLong("actual_update") > since);
    }

    private JSONObject download(String table, JSONObject b, Predicate<JSONObject> which) throws JSONException {
        JSONArray data = new JSONArray(), urls = new JSONArray();
        for (JSONObject r : store.find(table, which)) {
            data.put(Store.positional(table, table.equals("route") ? counted(r) : r, b.optString("deviceid")));
            urls.put(url(r));
        }
        JSONObject reply = ok("data", data);
        return table.equals("image") ? reply.put("url", urls) : reply;
    }

    private JSONArray hashes(String table, Predicate<JSONObject> in, JSONArray held) {
        List<String> have = strings(held);
        JSONArray out = new JSONArray();
        for (JSONObject r : store.find(table, in)) if (!have.contains(r.optString("hash"))) out.put(r.optString("hash"));
        return out;
    }

    /** Whether the user may cache this region: it is free, or the user reported buying its sku. */
    private boolean open(String login, String region) {
        Set<String> bought = new HashSet<>();
        for (JSONObject p : store.find("purchase", x -> x.optString("login").equals(login) && x.optInt("state") == 1))
            bought.add(p.optString("sku"));
        JSONObject r = store.get("region", "hash", region);
        return r != null && (r.optInt("free") == 1 || bought.contains(r.optString("sku")));
    }

    /** A new social row on the route the request names. */
    private JSONObject located(JSONObject b) throws JSONException {
        return o("hash", hash(), "climberid", b.optString("login"), "regionhash", b.optString("regionhash"),
                "spothash", b.optString("spothash"), "sectorhash", b.optString("sectorhash"), "routehash", b.optString("hash"),
                "tohash", toHash(b), "toentity", b.optInt("toentity"), "date", System.currentTimeMillis());
    }

    private JSONObject saved(String table, JSONObject row, JSONObject b) throws JSONException {
        touch(store.put(table, row));
        return ok("id", b.opt("id"), "hash", row.getString("hash"));
    }

    /** Re-stamps the route a social row is on and the group it is posted to, so the app's next route or group check fetches their counts. */
    private void touch(JSONObject row) throws JSONException {
        JSONObject r = store.get("route", "hash", row.optString("routehash"));
        if (r != null) store.put("route", r);
        JSONObject g = store.get("group", "hash", row.optString("tohash"));
        if (g != null) store.put("group", g);
    }

    /** The route row with its votes, people's grade, ratings, comments and ascents in the res columns Route reads. */
    private JSONObject counted(JSONObject r) throws JSONException {
        Predicate<JSONObject> on = x -> x.optString("routehash").equals(r.optString("hash")) && x.optString("tohash").isEmpty();
        List<JSONObject> votes = store.find("vote", on), comments = store.find("report", on), ascents = store.find("ascent", on);
        JSONObject c = new JSONObject(r.toString()).put("res1int", votes.size()).put("res2int", store.find("rating", on).size())
                .put("res5int", comments.size()).put("res6int", ascents.size());
        double g1 = 0, g2 = 0;
        for (JSONObject v : votes) {
            g1 += v.optInt("gradevote1");
            g2 += Math.max(v.optInt("gradevote1"), v.optInt("gradevote2"));
        }
        if (!votes.isEmpty()) c.put("res3int", Math.round(g1 / votes.size())).put("res4int", Math.round(g2 / votes.size()));
        if (!comments.isEmpty()) {
            JSONObject last = comments.get(comments.size() - 1), who = climber(last.optString("climberid"));
            c.put("res1text", last.optString("reporttext")).put("res2text", who == null ? "" : who.optString("climbernick"))
                    .put("res2real", last.optLong("date") / 1000.0).put("res4text", last.optString("climberid"));
        }
        if (!ascents.isEmpty()) {
            JSONObject last = ascents.get(ascents.size() - 1), who = climber(last.optString("climberid"));
            c.put("res7int", last.optInt("ascent")).put("res3text", who == null ? "" : who.optString("climbernick"))
                    .put("res3real", last.optLong("date") / 1000.0).put("res5text", last.optString("climberid"));
        }
        return c;
    }

    private JSONArray items(String table, Predicate<JSONObject> which, JSONObject b) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : store.find(table, which)) out.put(item(r, b.optString("login")));
        return out;
    }

    /** A social row as the app's list parser reads it, with its likes, comments and media. */
    private JSONObject item(JSONObject r, String login) throws JSONException {
        String h = r.optString("hash");
        JSONObject i = new JSONObject(r.toString()), c = climber(r.optString("climberid"));
        List<JSONObject> rates = store.find("rating", x -> x.optString("tohash").equals(h));
        List<JSONObject> comments = store.find("report", x -> x.optString("tohash").equals(h));
        i.put("update", r.optLong("actual_update")).put("climbernick", c == null ? "" : c.optString("climbernick"))
                .put("climbername", c == null ? "" : c.optString("climbername")).put("rates", rates.size())
                .put("rated", rates.stream().anyMatch(x -> x.optString("climberid").equals(login)) ? 1 : 0)
                .put("comments", comments.size())
                .put("commented", comments.stream().anyMatch(x -> x.optString("climberid").equals(login)) ? 1 : 0);
        if (!comments.isEmpty()) {
            JSONObject last = comments.get(comments.size() - 1);
            i.put("lastcomment", last.optString("reporttext")).put("lastcommenter", last.optString("climberid"))
                    .put("lastcommentdate", last.optLong("date"));
        }
        attach(i, h, login);
        int type = r.optInt("type");
        if (type < 1 || type > 17) return i;
        if (type == 5 || type == 12) {
            JSONObject route = store.get("route", "hash", r.optString("actionroutehash", r.optString("routehash")));
            if (route == null) return i;
            JSONObject a = store.get("ascent", "hash", r.optString("actionitemhash"));
            i.put("actionroutename", route.optString("name")).put("actionrouteintname", route.optString("intname"))
                    .put("actionregionhash", route.optString("regionhash")).put("actionspothash", route.optString("spothash"))
                    .put("actionsectorhash", route.optString("sectorhash")).put("actionroutehash", route.optString("hash"))
                    .put("actionroutegrade", route.optInt("grade")).put("actionroutesecgrade", route.optInt("secgrade", -1))
                    .put("actionroutetype", route.optInt("rtype")).put("reporttitle", route.optString("name"))
                    .put("actionascent", a == null ? 0 : a.optInt("ascent")).put("actionascentclimber", i.optString("climbernick"))
                    .put("actionascentdate", r.optLong("ascentdate", r.optLong("date")));
        }
        return i.put("activity", type);
    }

    /** The pictures and videos posted with item h, as "pics" and "videos". */
    private void attach(JSONObject into, String h, String login) throws JSONException {
        JSONArray pics = new JSONArray(), videos = new JSONArray();
        for (String t : new String[]{"picture", "video"})
            for (JSONObject p : store.find(t, x -> x.optString("tohash").equals(h))) {
                String ph = p.optString("hash");
                List<JSONObject> rates = store.find("rating", x -> x.optString("tohash").equals(ph));
                JSONObject m = o("hash", ph, "tohash", h, "sizex", p.optInt("sizex"), "sizey", p.optInt("sizey"), "rates", rates.size(),
                        "rated", rates.stream().anyMatch(x -> x.optString("climberid").equals(login)) ? 1 : 0);
                (t.equals("picture") ? pics : videos).put(t.equals("picture") ? m.put("activity", p.optInt("activity")).put("fullurl", url(p)) : m);
            }
        into.put("pics", pics).put("videos", videos);
    }

    private JSONObject chat(JSONObject c) throws JSONException {
        return o("hash", c.getString("hash"), "name", c.optString("name"), "participants", c.optString("participants"),
                "owner", c.optString("owner"), "date", c.optLong("date"), "timestamp", ms(c),
                "status", c.optInt("status"), "avatar", c.has("file") ? url(c) : null);
    }

    /** Chat and message stamps in milliseconds, the unit of the app's own message times. */
    private static long ms(JSONObject row) {
        return row.optLong("actual_update") * 1000;
    }

    private static boolean member(JSONObject chat, String login) {
        return chat != null && Arrays.asList(chat.optString("participants").split("\\s+")).contains(login);
    }

    private JSONObject messages(Predicate<JSONObject> which, JSONObject b) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject m : store.find("message", which)) {
            JSONObject j = o("hash", m.getString("hash"), "text", m.optString("text"), "author", m.optString("author"),
                    "chathash", m.optString("chathash"), "status", m.optInt("status"), "special_status", m.optInt("special_status"),
                    "timestamp", ms(m), "date", m.optLong("date"));
            attach(j, m.getString("hash"), b.optString("login"));
            out.put(j);
        }
        return ok("messages", out);
    }

    /** A group as the app reads it; its members are the climbers who follow it, its posts its news rows. */
    private JSONObject group(JSONObject g) throws JSONException {
        String h = g.getString("hash");
        return o("name", g.optString("name"), "hash", h, "creator", g.optString("creator"),
                "description", g.optString("description"), "update", g.getLong("actual_update"), "color", g.optString("color"),
                "members", store.find("relation", r -> strings(r.optJSONArray("hashes")).contains(h)).size(),
                "posts", store.find("report", r -> r.optString("tohash").equals(h)).size(), "action_start", g.optLong("action_start"),
                "action_end", g.optLong("action_end"), "avatarchanged", 0);
    }

    private JSONObject climber(String id) {
        return store.get("climber", "climberid", id);
    }

    /** Saves an uploaded file under media and returns its name. */
    private String file(String name, byte[] content) throws Exception {
        if (content != null) Files.write(media.resolve(name), content);
        return name;
    }

    private String url(JSONObject row) {
        return base + "/media/" + row.optString("file");
    }

    private static String toHash(JSONObject b) {
        JSONArray a = b.optJSONArray("tohash");
        return a != null ? a.optString(0) : b.optString("tohash");
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    private static JSONObject first(List<JSONObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String hash() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static JSONObject o(Object... kv) throws JSONException {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    private static JSONObject ok(Object... kv) throws JSONException {
        return o(kv).put("code", 1);
    }
}
