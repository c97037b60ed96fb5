/*
 * Runs the one-shot command-line options of AutoUpgrade against the host that StandIn.setUp lays
 * out, and checks their exit codes, messages and output files. The recovery-data test first builds
 * the state file itself with KaiserWriter and ObjectSerializer. It then runs the option several
 * times in turn, each run seeing what the previous one left. The zip, preupgrade and config_values
 * tests check which files a run writes or gathers. The settings test edits the sample that
 * -create_sample_file writes, to cover a missing file, a missing value and a custom value.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.utils.collector.state.KaiserWriter;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Stage;

/** The one-shot options, each run as a user runs them against the stand-in. */
class OptionsTest {

    @Test
    void clearRecoveryDataResetsTheNamedJobsOrRemovesTheStateFile(@TempDir Path dir) throws Exception {
        Path cfg = StandIn.setUp(dir);
        // the recovery data an interrupted deploy leaves: job 100 of DB2 in DBUPGRADE
        Path state = dir.resolve("logs/cfgtoollogs/upgrade/auto/config_files/upgradeJobs.bin");
        Files.createDirectories(state.getParent());
        Job job = new Job(100, "DB2");
        job.setStage(Stage.DBUPGRADE);
        // The map of job number to Job is serialized as one write, and the files are closed so
        // that the runs below can open them.
        KaiserWriter writer = KaiserWriter.newInstance(state.toString(), 4);
        writer.saveData(ObjectSerializer.serialize(new ConcurrentHashMap<>(Map.of(100, job))));
        writer.closeFiles();

        // Each run reads the file as the previous one left it, so order matters: the two refused
        // lists must leave job 100 in place for the single-job clear.
        BootRun badList = BootRun.run(dir, "-config", cfg.toString(), "-clear_recovery_data", "-jobs", "1x");
        assertNotEquals(0, badList.exitCode);
        assertTrue(badList.output.contains("Invalid job list given to -clear_recovery_data"), badList.output);
        // 555 is a well-formed list, but it names no job in the file.
        BootRun unknown = BootRun.run(dir, "-config", cfg.toString(), "-clear_recovery_data", "-jobs", "555");
        assertNotEquals(0, unknown.exitCode);
        assertTrue(unknown.output.contains("Jobs not found in the recovery data: 555"), unknown.output);

        BootRun one = BootRun.run(dir, "-config", cfg.toString(), "-clear_recovery_data", "-jobs", "100");
        assertEquals(0, one.exitCode, one.output);
        assertTrue(one.output.contains("The recovery data of the given jobs was removed"), one.output);
        // Reads back the last write: job 100 is kept, but its stage goes from DBUPGRADE back to
        // SETUP.
        KaiserWriter reader = KaiserWriter.newRecoveryInstance(state.toString());
        Map<?, ?> jobs = (Map<?, ?>) ObjectSerializer.deserialize(reader.readData(reader.getLastWrite()));
        reader.closeFiles();
        assertEquals(Stage.SETUP, ((Job) jobs.get(100)).getStage());

        // Without -jobs the whole state file is deleted.
        BootRun all = BootRun.run(dir, "-config", cfg.toString(), "-clear_recovery_data");
        assertEquals(0, all.exitCode, all.output);
        assertTrue(all.output.contains("The recovery data was removed"), all.output);
        assertFalse(Files.exists(state));
    }

    @Test
    void zipHoldsTheLogsConfigAlertLogAndPfilesOfTheNamedSid(@TempDir Path dir) throws Exception {
        Path cfg = StandIn.setUp(dir);
        // An analyze run first produces the logs and prechecks that the zip gathers.
        assertEquals(0, BootRun.run(dir, "-config", cfg.toString(), "-mode", "analyze", "-noconsole").exitCode);
        // The alert log goes under a lower-case database folder and an upper-case SID folder,
        // where the zip finds it for DB1.
        Path trace = Files.createDirectories(dir.resolve("base/diag/rdbms/db1/DB1/trace"));
        Files.writeString(trace.resolve("alert_DB1.log"), "alert\n");
        Files.writeString(dir.resolve("add.ora"), "processes=300\n");
        // The config is changed after analyze has run; the zip takes add.ora from it and stores it
        // under custom_pfiles/DB1.
        Files.writeString(cfg, "upg1.add_during_upgrade_pfile=" + dir.resolve("add.ora") + "\n",
                java.nio.file.StandardOpenOption.APPEND);

        BootRun run = BootRun.run(dir, "-config", cfg.toString(), "-zip", "-sid", "DB1", "-d", dir.resolve("out").toString());
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Adding the alert log of DB1"), run.output);
        List<String> names;
        // The zip is the first entry listed in out, which holds only what the -zip run wrote.
        try (Stream<Path> zips = Files.list(dir.resolve("out")); ZipFile zip = new ZipFile(zips.findFirst().orElseThrow().toFile())) {
            names = zip.stream().map(ZipEntry::getName).collect(Collectors.toList());
        }
        for (String name : new String[]{"analyze.cfg", "cfgtoollogs/upgrade/auto/autoupgrade.log", "trace/alert_DB1.log",
                "custom_pfiles/DB1/add.ora"}) {
            assertTrue(names.contains(name), name + " not in " + names);
        }
        // DB1's prechecks log is matched by prefix and suffix because the job folder between them
        // is not fixed here, and no DB2 entry may be included.
        assertTrue(names.stream().anyMatch(n -> n.startsWith("DB1/") && n.endsWith("/prechecks/db1_preupgrade.log")), names.toString());
        assertFalse(names.stream().anyMatch(n -> n.startsWith("DB2/")), names.toString());
    }

    @Test
    void preupgradeWritesItsConfigFromTheEnvironmentAndRunsTheClassicChecks(@TempDir Path dir) throws Exception {
        StandIn.setUp(dir);
        Path out = dir.resolve("pre");
        // With no -config, ORACLE_HOME and ORACLE_SID name the database, and the option's value
        // gives the target version and the output folder.
        BootRun run = BootRun.run(dir, Map.of("ORACLE_HOME", dir.resolve("home").toString(), "ORACLE_SID", "DB2"), null,
                "-preupgrade", "target_version=19,dir=" + out);
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Jobs finished: 1"), run.output);
        String written;
        try (Stream<Path> files = Files.list(out)) {
            // The written config is found by its name pattern: autoupgrade followed by fourteen
            // digits and .cfg.
            written = Files.readString(files.filter(f -> f.getFileName().toString().matches("autoupgrade\\d{14}\\.cfg"))
                    .findFirst().orElseThrow());
        }
        // Keys of the single database use the AutoUpgrade1 prefix.
        assertTrue(written.contains("AutoUpgrade1.source_home=" + dir.resolve("home")), written);
        assertTrue(written.contains("AutoUpgrade1.sid=DB2"), written);
        assertTrue(StandIn.read(out, "DB2", "100", "prechecks", "db2_preupgrade.log").contains("Pending distributed transactions exist"));
        assertTrue(Files.isRegularFile(out.resolve("DB2/temp/preupgrade/before_upgrade_pfile_db2.ora")));
    }

    @Test
    void configValuesGiveTwoDatabasesOnTheCommandLine(@TempDir Path dir) throws Exception {
        StandIn.setUp(dir);
        Path out = dir.resolve("cv");
        String home = dir.resolve("home").toString();
        // The value is one comma list: global keys come first, and each * ends one database's keys
        // and starts the next, giving DB1 and DB2 with the same home.
        BootRun run = BootRun.run(dir, "-config_values", "global.autoupg_log_dir=" + out + ",sid=DB1,source_home=" + home
                + ",target_version=19,restoration=no,*,sid=DB2,source_home=" + home + ",target_version=19,restoration=no", "-mode", "analyze", "-noconsole");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Jobs finished: 2"), run.output);
        try (Stream<Path> files = Files.list(out)) {
            String written = Files.readString(files.filter(f -> f.toString().endsWith(".cfg")).findFirst().orElseThrow());
            // The config written to the log folder numbers the databases AutoUpgrade1 and
            // AutoUpgrade2 in the order given.
            assertTrue(written.contains("AutoUpgrade1.sid=DB1") && written.contains("AutoUpgrade2.sid=DB2"), written);
        }
        for (String sid : new String[]{"DB1", "DB2"}) {
            try (Stream<Path> logs = Files.walk(out.resolve(sid))) {
                // Each database gets its own folder under out, with a prechecks log named after
                // its lower-case SID, e.g. db1_preupgrade.log for DB1.
                assertTrue(logs.anyMatch(f -> f.toString().endsWith("/prechecks/" + sid.toLowerCase() + "_preupgrade.log")), sid);
            }
        }
        // without -mode, the home taken from ORACLE_HOME: the zip of one database's files
        BootRun zip = BootRun.run(dir, Map.of("ORACLE_HOME", home), null, "-config_values",
                "global.autoupg_log_dir=" + out + ",sid=DB1,target_version=19", "-zip", "-d", dir.resolve("zip").toString());
        assertEquals(0, zip.exitCode, zip.output);
        // The message gives the zip's path, which starts with dir/zip.
        assertTrue(zip.output.contains("Zip file created: " + dir.resolve("zip")), zip.output);
    }

    @Test
    void settingsAreReadFromTheUsersFile(@TempDir Path dir) throws Exception {
        Path cfg = StandIn.setUp(dir);
        // The -settings path does not exist.
        BootRun missing = BootRun.run(dir, "-config", cfg.toString(), "-settings", dir.resolve("none.cfg").toString(),
                "-mode", "analyze", "-noconsole");
        assertNotEquals(0, missing.exitCode);
        assertTrue(missing.output.contains("Unable to read the internal settings file"), missing.output);
        // The error must be a message only, without stack trace lines, which start with a tab and
        // "at ".
        assertFalse(missing.output.contains("\tat "), missing.output);

        // -create_sample_file settings writes sample_autoupg.cfg into DIR, where the next line
        // reads it.
        assertEquals(0, BootRun.run(dir, "-create_sample_file", "settings").exitCode);
        Path settings = dir.resolve("sample_autoupg.cfg");
        String sample = Files.readString(settings);
        // (?m) makes ^ and $ match at each line, so only the skipPrefixupsDayLimit line is emptied
        // and the rest of the sample stays as written.
        Files.writeString(settings, sample.replaceAll("(?m)^skipPrefixupsDayLimit=.*$", ""));
        BootRun partial = BootRun.run(dir, "-config", cfg.toString(), "-settings", settings.toString(), "-mode", "analyze", "-noconsole");
        assertNotEquals(0, partial.exitCode);
        // The missing key is reported by its internal name, SKIP_PREFIXUPS_DAY_LIMIT, not by the
        // file's key name.
        assertTrue(partial.output.contains("Internal setting SKIP_PREFIXUPS_DAY_LIMIT has no value"), partial.output);

        // Starts again from the untouched sample, so only dbGrpAbortTimer is changed.
        Files.writeString(settings, sample.replaceAll("(?m)^dbGrpAbortTimer=.*$", "dbGrpAbortTimer=42"));
        BootRun run = BootRun.run(dir, "-config", cfg.toString(), "-settings", settings.toString(), "-mode", "analyze", "-noconsole");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("launched with custom internal options") && run.output.contains("Jobs finished: 2"), run.output);
        // The run's log records the custom value.
        assertTrue(StandIn.read(dir, "logs", "cfgtoollogs", "upgrade", "auto", "autoupgrade.log").contains("dbGrpAbortTimer=42"));
    }
}
