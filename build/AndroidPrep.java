// Build step run by maven-antrun (pom.xml): unpacks the AARs Maven resolved (jetifying those built on the
// old support library), links the resources with Debian's aapt into R sources and target/resources.ap_,
// and writes Robolectric's test_config.properties.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
    static final String PACKAGE = "com.melnetia.melnetia";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = base.resolve("target"), aars = target.resolve("aars");
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        for (String[] set : new String[][]{{"aar-main", "classes"}, {"aar-test", "test-classes"}}) {
            Path in = target.resolve(set[0]), out = target.resolve(set[1]);
            if (!Files.isDirectory(in)) continue;
            List<Path> files;
            try (Stream<Path> s = Files.list(in)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
            for (Path aar : files) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path dir = aars.resolve(name);
                if (!Files.exists(dir.resolve(".unpacked"))) {
                    unzip(Files.readAllBytes(usesSupportLibrary(aar) ? jetify(aar, target.resolve("jetified").resolve(name + ".aar")) : aar), dir);
                    rewriteIds(dir.resolve("res"));
                    Files.createFile(dir.resolve(".unpacked"));
                }
                Path marker = out.resolve(".aars").resolve(name);
                if (!Files.exists(marker)) {
                    for (Path jar : jars(dir)) unzip(Files.readAllBytes(jar), out);
                    Files.createDirectories(marker.getParent());
                    Files.createFile(marker);
                }
                if (set[0].equals("aar-main")) {
                    Path res = dir.resolve("res"), rtxt = dir.resolve("R.txt");
                    if (Files.isDirectory(res)) resDirs.add(res.toString());
                    if (Files.exists(rtxt) && Files.size(rtxt) > 0) packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
                }
            }
        }
        Path gen = target.resolve("generated-sources/r"), manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest.toString(),
                "-I", args[1], "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", new LinkedHashSet<>(packages))); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, List.of("android_merged_manifest=" + manifest, "android_resource_apk=" + apk,
                "android_merged_assets=" + base.resolve("src/main/assets"), "android_custom_package=" + PACKAGE));
    }

    static List<Path> jars(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) { s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add); }
        return jars;
    }

    static boolean usesSupportLibrary(Path aar) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            ZipEntry classes = zip.getEntry("classes.jar");
            if (classes == null) return false;
            try (ZipInputStream in = new ZipInputStream(zip.getInputStream(classes))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; )
                    if (new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("android/support/")) return true;
            }
        }
        return false;
    }

    static Path jetify(Path aar, Path out) throws IOException {
        Files.createDirectories(out.getParent());
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        processor.transform2(Set.of(new FileMapping(aar.toFile(), out.toFile())), true, false);
        return out;
    }

    static void unzip(byte[] zipBytes, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path f = dest.resolve(e.getName()).normalize();
                if (!f.startsWith(dest)) continue;
                if (e.isDirectory()) { Files.createDirectories(f); continue; }
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // aapt v1 rejects <id name="x"/> (written by newer AAR builds): rewrite it to <item type="id" name="x"/>.
    static void rewriteIds(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> values;
        try (Stream<Path> s = Files.walk(res)) { values = s.filter(f -> f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path f : values) {
            String xml = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
            String fixed = xml.replaceAll("<id name=", "<item type=\"id\" name=");
            if (!fixed.equals(xml)) Files.write(f, fixed.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }
}
