/*
 * Unpacks each AAR in target/aar into its own folder under target/aar-res and copies the classes
 * of its jars into target/classes. For each AAR named in the arguments that has a res folder, it
 * patches that folder's values XML and adds the folder and its manifest package to one aapt
 * command. That single aapt run writes the R sources and the resource package. A failing exit
 * stops the build before the properties file is written.
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by the pom before compiling): Maven has no AAR support, so this unpacks every
 * AAR in target/aar onto the class path, then links the app's resources with the resources of the
 * AARs whose R is reached at run time, using Debian's aapt, and writes the properties Robolectric
 * reads in its binary resource mode.
 *
 * Arguments: target dir, project dir, framework-res.apk, AAR names whose resources are linked.
 */
public class PrepareAndroid {
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]).toAbsolutePath();
        Path project = Path.of(args[1]).toAbsolutePath();
        String frameworkRes = args[2];
        // Everything after the third argument; with exactly three arguments no AAR resources are
        // linked.
        List<String> linked = Arrays.asList(args).subList(3, args.length);

        Path classes = target.resolve("classes");
        Path aarRes = target.resolve("aar-res");
        // aapt 1 takes the first match, left to right, among several -S folders, so the app's own
        // resources, listed first, win over an AAR's. --auto-add-overlay lets later folders add
        // names the app lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-I", frameworkRes,
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", project.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        // listFiles gives null when target/aar is missing; the loop then runs zero times, so aapt
        // links only the app.
        File[] aars = target.resolve("aar").toFile().listFiles((dir, name) -> name.endsWith(".aar"));
        for (File aar : aars == null ? new File[0] : aars) {
            // For example core-1.0.aar becomes core-1.0; a linked argument must equal this name
            // exactly.
            String name = aar.getName().replaceFirst("\\.aar$", "");
            Path out = aarRes.resolve(name);
            unzip(Files.readAllBytes(aar.toPath()), out, true);
            // Jars are flattened into one classes folder. An entry path already written by an
            // earlier jar is overwritten, and listFiles fixes no order.
            for (File jar : jars(out)) {
                unzip(Files.readAllBytes(jar.toPath()), classes, false);
            }
            if (linked.contains(name) && out.resolve("res").toFile().isDirectory()) {
                // Rewrites in place. This holds across runs because each run unpacks the AAR again
                // over these files first.
                rewriteValues(out.resolve("res"));
                command.add("-S");
                command.add(out.resolve("res").toString());
                String manifest = Files.readString(out.resolve("AndroidManifest.xml"));
                // Only the first package attribute counts. A manifest without one still has its
                // resources linked, but gets no R class of its own.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        // --extra-packages makes aapt write one more R class per package, joined by colons, for
        // example a.b:c.d.
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            command.add(String.join(":", packages));
        }
        command.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + command);
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Path assets = project.resolve("src/main/assets");
        Files.writeString(config, "android_custom_package=com.jalridex\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + assets + "\n");
    }

    private static List<File> jars(Path out) {
        List<File> jars = new ArrayList<>();
        File classesJar = out.resolve("classes.jar").toFile();
        if (classesJar.isFile()) {
            jars.add(classesJar);
        }
        File[] libs = out.resolve("libs").toFile().listFiles((dir, name) -> name.endsWith(".jar"));
        if (libs != null) {
            jars.addAll(Arrays.asList(libs));
        }
        return jars;
    }

    private static void unzip(byte[] zip, Path dest, boolean all) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            ZipEntry e;
            // Directories are skipped because each file's parents are created before writing. Any
            // name containing .. is dropped, so no entry lands outside dest. Jar copies also drop
            // META-INF and module-info.class.
            while ((e = in.getNextEntry()) != null) {
                String n = e.getName();
                if (e.isDirectory() || n.contains("..") || (!all && (n.startsWith("META-INF/") || n.endsWith("module-info.class")))) {
                    continue;
                }
                Path f = dest.resolve(n);
                Files.createDirectories(f.getParent());
                Files.write(f, in.readAllBytes());
            }
        }
    }

    /** aapt 1 reads neither the short id form nor API 31's android:lStar. */
    private static void rewriteValues(Path res) throws IOException {
        File[] dirs = res.toFile().listFiles((dir, name) -> name.startsWith("values"));
        for (File dir : dirs == null ? new File[0] : dirs) {
            File[] xmls = dir.listFiles((d, name) -> name.endsWith(".xml"));
            for (File xml : xmls == null ? new File[0] : xmls) {
                String s = Files.readString(xml.toPath(), StandardCharsets.UTF_8);
                // For example <id name="x"/> becomes <item type="id" name="x"/>, and android:lStar
                // is declared instead as a local float attribute named android_lStar.
                String t = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                if (!t.equals(s)) {
                    Files.writeString(xml.toPath(), t, StandardCharsets.UTF_8);
                }
            }
        }
    }
}
