/*
 * Checks that the program refuses bad command lines and bad config files before any job starts,
 * each case going through refused. refused runs the program with the given arguments and asserts a
 * non-zero exit and the expected message. It then asserts that the status folder under logs, the
 * one a job run fills, was never created.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the program refuses before any job starts: wrong command lines and wrong config files. */
class CommandLineErrorsTest {

    private static void refused(Path dir, String message, String... args) throws Exception {
        BootRun run = BootRun.run(dir, args);
        assertNotEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains(message), message + " not in:\n" + run.output);
        // This is the folder where an analyze run writes status.log and its marker files, so its
        // absence shows that no job began.
        assertFalse(Files.exists(dir.resolve("logs/cfgtoollogs/upgrade/auto/status")), run.output);
    }

    @Test
    void theCommandLineRulesRefuseWithTheirOwnMessage(@TempDir Path dir) throws Exception {
        String cfg = StandIn.setUp(dir).toString();
        // The arguments are joined with spaces and split again, so -mode analyze becomes two
        // arguments; this relies on the config path holding no spaces.
        for (String other : new String[]{"-mode analyze", "-zip", "-clear_recovery_data"}) {
            refused(dir, "-restore cannot be used with -mode, -zip or -clear_recovery_data",
                    ("-config " + cfg + " -restore -jobs 100 " + other).split(" "));
        }
        // A job number listed twice makes the job list invalid.
        refused(dir, "Invalid job list given to -restore", "-config", cfg, "-restore", "-jobs", "100,100");
        // -job, the singular form, does not satisfy the rule that -restore needs -jobs.
        refused(dir, "-restore needs -jobs followed by a list of job numbers", "-config", cfg, "-restore", "-job", "100");
        // -console comes first on the line, so it is the option named as already selected when
        // -noconsole follows.
        refused(dir, "an option from this group has already been selected: 'console'",
                "-config", cfg, "-mode", "analyze", "-console", "-noconsole");
        refused(dir, "The option -config is required", "-noconsole");
        refused(dir, "Invalid value for -create_sample_file: nosuch", "-create_sample_file", "nosuch");
        // An unknown kind is refused even after a valid kind and a file name.
        refused(dir, "Invalid value for -create_sample_file: nosuch", "-create_sample_file", "config", "x.cfg", "nosuch");
        refused(dir, "Invalid value for -mode: NOSUCH", "-config", cfg, "-mode", "nosuch");
    }

    @Test
    void configFileErrorsStopTheRunBeforeAnyJob(@TempDir Path dir) throws Exception {
        String cfg = Files.readString(StandIn.setUp(dir));
        Path bad = dir.resolve("bad.cfg");
        // (?m) with the trailing \n removes every upgN.sid line whole, so entries are left without
        // a sid and the message names the edited file.
        Files.writeString(bad, cfg.replaceAll("(?m)^upg\\d\\.sid=.*\n", ""));
        refused(dir, "An entry of the config file " + bad + " has no sid", "-config", bad.toString(), "-mode", "analyze", "-noconsole");
        Files.writeString(bad, cfg.replace("upg1.target_version=19", "upg1.target_version=24"));
        // Release 24 is not a target for DB1's 12.2.0.1.0, and the message gives both versions.
        refused(dir, "The source version must be upgradable to the target version\nDB1 cannot be upgraded from version 12.2.0.1.0 to version 24",
                "-config", bad.toString(), "-mode", "analyze", "-noconsole");
        refused(dir, "Unable to read the file " + dir.resolve("none.cfg"), "-config", dir.resolve("none.cfg").toString(), "-mode", "analyze", "-noconsole");
    }
}
