// A stand-in for the app's server, for tests and the start command: https on localhost with a certificate made at start.
package melnetiastub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    static final char[] PASS = "changeit".toCharArray();
    private final HttpsServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final KeyStore trust;
    private final Path seed;
    final Path media;
    final Api api;

    private StubServer(int port) throws Exception {
        Path dir = Files.createTempDirectory("melnetiastub");
        media = Files.createDirectory(dir.resolve("media"));
        Path keys = dir.resolve("stub.p12");
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-validity", "30", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", keys.toString(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(Files.newInputStream(keys), PASS);
        trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stub", ks.getCertificate("stub"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.setExecutor(pool);
        seed = Paths.get(System.getProperty("melnetiastub.seed", "stubs/seed"));
        api = new Api(new Store(new JSONObject(Files.readString(seed.resolve("guide.json")))),
                "https://localhost:" + http.getAddress().getPort() + "/app", media);
        http.createContext("/app/", this::serve);
    }

    /** Starts on the given port (0 = a free one), with the seed data from stubs/seed. */
    public static StubServer start(int port) throws Exception {
        StubServer s = new StubServer(port);
        s.http.start();
        return s;
    }

    /** The value for RouteUtils.baseUrl; the app posts to baseUrl() + "/<endpoint>/". */
    public String baseUrl() {
        return api.base;
    }

    /** An SSL context that trusts this server's certificate. */
    public SSLContext clientSslContext() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(null, tmf.getTrustManagers(), null);
        return c;
    }

    /** Writes a PKCS12 trust store (password "changeit") with this server's certificate, for javax.net.ssl.trustStore. */
    public Path writeTrustStore(Path file) throws Exception {
        try (OutputStream o = Files.newOutputStream(file)) {
            trust.store(o, PASS);
        }
        return file;
    }

    /** The first stored row of table whose key holds value, or null (for tests). */
    public JSONObject row(String table, String key, String value) {
        synchronized (api) {
            return api.store.get(table, key, value);
        }
    }

    /** Stores row in table with a new update stamp, as the server's own changes would (for tests). */
    public JSONObject put(String table, JSONObject row) throws Exception {
        synchronized (api) {
            return api.store.put(table, row);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdown();
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/app".length());
        byte[] out;
        String type = "application/json";
        try {
            if (path.startsWith("/media/")) {
                out = media(path.substring(7));
                type = path.endsWith(".zip") ? "application/zip" : path.endsWith(".mp4") ? "video/mp4" : "image/png";
            } else {
                byte[] body = ex.getRequestBody().readAllBytes();
                String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                Map<String, byte[]> parts = ct.startsWith("multipart/") ? parts(body, ct) : Map.of("data", body);
                String json = new String(parts.getOrDefault("data", new byte[0]), StandardCharsets.UTF_8).trim();
                Object reply = api.handle(path, new JSONObject(json.isEmpty() ? "{}" : json), parts);
                out = reply == null ? null : reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = null;
        }
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    /** Uploaded files, then seed files; mapcache/<regionhash>.zip holds the region's tiles. */
    private byte[] media(String name) throws Exception {
        Matcher m = Pattern.compile("mapcache/(.+)\\.zip").matcher(name);
        if (!m.matches()) {
            Path f = Files.exists(media.resolve(name)) ? media.resolve(name) : seed.resolve(name);
            return !name.contains("..") && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
        }
        JSONObject region;
        synchronized (api) {
            region = api.store.get("region", "hash", m.group(1));
        }
        JSONArray tiles = region == null ? null : region.optJSONArray("tiles");
        if (tiles == null) return null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            Map<String, Boolean> made = new HashMap<>();
            for (int i = 0; i < tiles.length(); i++) {
                JSONArray t = tiles.getJSONArray(i);
                // Folder entries before their files, as zip tools write them: the app makes folders only from these.
                String[] dirs = {m.group(1) + "/", m.group(1) + "/" + t.get(0) + "/", m.group(1) + "/" + t.get(0) + "/" + t.get(1) + "/"};
                for (String d : dirs) if (made.put(d, true) == null) z.putNextEntry(new ZipEntry(d));
                z.putNextEntry(new ZipEntry(dirs[2] + t.get(2) + ".jpg"));
                z.write(Files.readAllBytes(seed.resolve("tile.png")));
            }
        }
        return b.toByteArray();
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> parts(byte[] body, String contentType) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        Map<String, byte[]> out = new HashMap<>();
        for (String p : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = p.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : p.substring(0, h));
            if (n.find()) out.put(n.group(1), p.substring(h + 4, p.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return out;
    }

    /** Starts standalone: java ... melnetiastub.StubServer PORT [TRUSTSTORE_FILE]. */
    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) s.writeTrustStore(Paths.get(args[1]));
        System.out.println(s.baseUrl());
    }
}
