package oracle.upgrade.autoupgrade.boot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Lays the database host stand-in (stubs/setup.sh) under a test's temporary folder. */
public final class StandIn {
    private StandIn() {
    }

    /** Runs stubs/setup.sh DIR and returns the two-job analyze config it wrote. */
    public static Path setUp(Path dir) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("sh", Path.of("stubs", "setup.sh").toAbsolutePath().toString(), dir.toString())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("stubs/setup.sh failed: " + out);
        }
        return dir.resolve("analyze.cfg");
    }

    /** The command prefix that runs the program with the stand-in host's /etc files of DIR (stubs/etcview.sh). */
    public static List<String> etcView(Path dir) {
        return List.of("sh", Path.of("stubs", "etcview.sh").toAbsolutePath().toString(), dir.toString());
    }

    /** Reads a file of a finished run, e.g. a report. */
    public static String read(Path dir, String first, String... more) throws IOException {
        return Files.readString(dir.resolve(Path.of(first, more)));
    }
}
