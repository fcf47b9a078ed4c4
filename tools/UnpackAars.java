/*
 * Unpacks each AAR in a directory so a Maven build can use its resources and classes. Each AAR
 * goes into its own folder under the exploded dir, and every jar found anywhere in that folder is
 * then unpacked into one shared classes dir.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build tool: Maven puts no AAR on a class path. Run by the pom as
 * {@code java tools/UnpackAars.java <aar dir> <classes dir> <exploded dir>}, it unzips each AAR
 * into the exploded dir (aapt reads res/ there) and the classes of its classes.jar and libs/*.jar
 * into the classes dir.
 */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[1]);
        // A missing AAR dir is not an error, so a project with no AARs simply does nothing.
        if (!Files.isDirectory(Paths.get(args[0]))) {
            return;
        }
        try (var aars = Files.newDirectoryStream(Paths.get(args[0]), "*.aar")) {
            for (Path aar : aars) {
                // Only a trailing ".aar" is removed, so "foo.aar" unpacks into exploded/foo.
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path exploded = Paths.get(args[2], name);
                unzip(Files.newInputStream(aar), exploded);
                // Files.walk recurses, so it finds both classes.jar at the top and the jars under
                // libs/. An entry from a later jar replaces one with the same path from an earlier
                // jar.
                try (var jars = Files.walk(exploded)) {
                    for (Path jar : (Iterable<Path>) jars.filter(p -> p.toString().endsWith(".jar"))::iterator) {
                        unzip(Files.newInputStream(jar), classes);
                    }
                }
            }
        }
    }

    private static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path target = dest.resolve(entry.getName());
                // Directory entries are skipped. Each file creates its own parent folders instead,
                // which also covers zips that have no directory entries.
                if (entry.isDirectory()) {
                    continue;
                }
                Files.createDirectories(target.getParent());
                // Files.copy reads the ZipInputStream only up to the end of the current entry, and
                // REPLACE_EXISTING lets a run overwrite the output of an earlier run.
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
