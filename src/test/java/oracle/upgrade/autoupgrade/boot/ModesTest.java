/*
 * Runs AutoUpgrade in fixups, deploy, upgrade and postfixups modes with -noconsole on the host
 * that StandIn.setUp lays out. Each test then checks the exit code, the summary, and the files the
 * run leaves behind. stages turns the status.log under a log folder into a comma-separated list of
 * stage and status pairs, the main check of which stages ran and how they ended. file reads a log
 * whose name carries a time stamp by glob, and StandIn.read reads fixed report paths. Deploy runs
 * go through StandIn.etcView, and AU_STUB_ environment variables switch on tracing or an upgrade
 * error.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The run modes past analyze (fixups, deploy, upgrade, postfixups), each run as a user would on the stand-in. */
class ModesTest {

    /**
     * Captures the word after [Stage Name] and the word after [Status], allowing any whitespace
     * between the tags and the words.
     */
    private static final Pattern STAGE = Pattern.compile("\\[Stage Name\\]\\s+(\\w+)\\s+\\[Status\\]\\s+(\\w+)");

    /** Stage and status of every stage in the run's summary report, e.g. "GRP SUCCESS, ...". */
    static String stages(Path logs) throws Exception {
        // LOGS is a run's log folder, e.g. dir/logs for analyze.cfg and dir/deploy for deploy.cfg,
        // and status.log is read under it.
        Matcher m = STAGE.matcher(Files.readString(logs.resolve("cfgtoollogs/upgrade/auto/status/status.log")));
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // The separator is skipped only for the first pair. "[Stage Name] GRP [Status]
            // SUCCESS" followed by "[Stage Name] PREUPGRADE [Status] FAILURE" gives "GRP SUCCESS,
            // PREUPGRADE FAILURE", and a log with no matches gives an empty string.
            sb.append(sb.length() == 0 ? "" : ", ").append(m.group(1)).append(' ').append(m.group(2));
        }
        return sb.toString();
    }

    /** The file of DIR whose name matches GLOB (log names carry a time stamp). */
    private static String file(Path dir, String glob) throws Exception {
        // Reads the first match the directory stream yields. With several matches that order is
        // not defined, and with none next throws NoSuchElementException; try-with-resources closes
        // the stream.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, glob)) {
            return Files.readString(files.iterator().next());
        }
    }

    @Test
    void fixupsRunTheFixupsAndReportThem(@TempDir Path dir) throws Exception {
        Path cfg = StandIn.setUp(dir);
        // AU_STUB_TRACE is set so that the DB1 trace file read below is written.
        BootRun run = BootRun.run(dir, Map.of("AU_STUB_TRACE", "1"), null, "-config", cfg.toString(), "-mode", "fixups", "-noconsole");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Jobs finished: 2"), run.output);
        // Four pairs for the two jobs. One PRECHECKS ends in FAILURE, yet the run still exits 0
        // with both jobs finished.
        assertEquals("PRECHECKS FAILURE, PREFIXUPS SUCCESS, PRECHECKS SUCCESS, PREFIXUPS SUCCESS", stages(dir.resolve("logs")));
        // the fixups raise job_queue_processes (4 on the stand-in) while they run, then set it back
        String trace = StandIn.read(dir, "home", "stub", "trace.DB1.log");
        assertTrue(trace.contains("job_queue_processes=8 scope=memory"));
        assertTrue(trace.substring(trace.lastIndexOf("job_queue_processes=")).startsWith("job_queue_processes=4 scope=memory"));
        String fixed = StandIn.read(dir, "logs", "DB2", "100", "prefixups", "prefixups.xml");
        // The fixup report lists PURGE_RECYCLEBIN as finished without a runtime error, while the
        // prechecks.xml in the same folder no longer names it.
        assertTrue(fixed.contains("ID=\"PURGE_RECYCLEBIN\" RuntimeError=\"false\" Status=\"FINISHED\""), fixed);
        assertFalse(StandIn.read(dir, "logs", "DB2", "100", "prefixups", "prechecks.xml").contains("PURGE_RECYCLEBIN"));
        // the obsolete parameter leaves DB2's parameter files for the upgrade and after it, not the one before
        assertTrue(StandIn.read(dir, "logs", "DB2", "temp", "before_upgrade_pfile_db2.ora").contains("\n*.utl_file_dir="));
        // The leading newline in each pattern anchors the match at a line start other than the
        // file's first line. The db_name check shows each file is still a full parameter file, not
        // an empty one.
        for (String pfile : new String[]{"during_upgrade_pfile_db2.ora", "after_upgrade_pfile_db2.ora"}) {
            String text = StandIn.read(dir, "logs", "DB2", "temp", pfile);
            assertFalse(text.contains("\n*.utl_file_dir="), text);
            assertTrue(text.contains("\n*.db_name='DB2'"), text);
        }
    }

    @Test
    void fixupsRunInATurkishLocale(@TempDir Path dir) throws Exception {
        Path cfg = StandIn.setUp(dir);
        BootRun run = BootRun.run(dir, Map.of("JAVA_TOOL_OPTIONS", "-Duser.language=tr -Duser.country=TR"), null,
                "-config", cfg.toString(), "-mode", "fixups", "-noconsole");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Jobs finished: 2"), run.output);
    }

    @Test
    void deployTakesTheJobThroughEveryStage(@TempDir Path dir) throws Exception {
        StandIn.setUp(dir);
        // etcView gives the command prefix that runs the program through stubs/etcview.sh with
        // DIR's /etc files. deploy.cfg, written by setUp, puts the run's logs under dir/deploy.
        BootRun run = BootRun.run(StandIn.etcView(dir), dir, Map.of(), null,
                "-config", dir.resolve("deploy.cfg").toString(), "-mode", "deploy", "-noconsole");
        assertEquals(0, run.exitCode, run.output);
        // deploy.cfg holds a single job, and the output must include the DROP RESTORE POINT
        // statement.
        assertTrue(run.output.contains("Jobs finished: 1") && run.output.contains("DROP RESTORE POINT"), run.output);
        // All ten stages, in this order, each ending in SUCCESS.
        assertEquals("GRP SUCCESS, PREUPGRADE SUCCESS, PRECHECKS SUCCESS, PREFIXUPS SUCCESS, DRAIN SUCCESS, DBUPGRADE SUCCESS, "
                + "POSTCHECKS SUCCESS, POSTFIXUPS SUCCESS, POSTUPGRADE SUCCESS, SYSUPDATES SUCCESS", stages(dir.resolve("deploy")));
        Path job = dir.resolve("deploy/DB1/100");
        // Both the catupgrd log and the autoupgrade log of the upgrade stage must reach Phase #:5.
        assertTrue(file(job.resolve("dbupgrade"), "catupgrd*0.log").contains("Phase #:5"));
        assertTrue(file(job.resolve("dbupgrade"), "autoupgrade*.log").contains("Phase #:5"));
        String dashboard = StandIn.read(dir, "deploy", "cfgtoollogs", "upgrade", "auto", "state.html");
        // state.html is the dashboard, and the job's row must show it COMPLETED.
        assertTrue(dashboard.contains("<td>100</td><td>DB1</td><td>COMPLETED</td>"), dashboard);
    }

    @Test
    void aDeployWhoseUpgradeLogsHoldAnOraErrorEndsTheJobInError(@TempDir Path dir) throws Exception {
        StandIn.setUp(dir);
        // AU_STUB_UPGRADE_ERROR puts the given ORA text into the upgrade's logs, and the run must
        // treat it as a failure of DBUPGRADE.
        BootRun run = BootRun.run(StandIn.etcView(dir), dir, Map.of("AU_STUB_UPGRADE_ERROR", "ORA-01722: invalid number"), null,
                "-config", dir.resolve("deploy.cfg").toString(), "-mode", "deploy", "-noconsole");
        assertNotEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Jobs failed: 1") && run.output.contains("Stage DBUPGRADE"), run.output);
        // Only the tail is matched: everything through DRAIN succeeded, and DBUPGRADE is the
        // final, failing stage.
        assertTrue(stages(dir.resolve("deploy")).endsWith("DRAIN SUCCESS, DBUPGRADE FAILURE"));
        String userLog = file(dir.resolve("deploy/DB1/100"), "autoupgrade_*_user.log");
        // The per-job user log carries the error text as the reason.
        assertTrue(userLog.contains("Reason: ORA-01722: invalid number"), userLog);
    }

    @Test
    void aFailedBeforeActionLeavesThePreupgradeStageUnfinished(@TempDir Path dir) throws Exception {
        StandIn.setUp(dir);
        // A before_action script that exits with status 3; setExecutable lets it be run directly.
        Path fail = Files.writeString(dir.resolve("fail.sh"), "#!/bin/sh\nexit 3\n");
        fail.toFile().setExecutable(true);
        // The line is appended for upg1 at the end of deploy.cfg, with the trailing Y as part of
        // its value.
        Files.writeString(dir.resolve("deploy.cfg"), "upg1.before_action=" + fail + " Y\n", StandardOpenOption.APPEND);
        BootRun run = BootRun.run(StandIn.etcView(dir), dir, Map.of(), null,
                "-config", dir.resolve("deploy.cfg").toString(), "-mode", "deploy", "-noconsole");
        assertTrue(run.output.contains("UPG-1901"), run.output);
        // The job stops once PREUPGRADE fails, so no later stage appears.
        assertEquals("GRP SUCCESS, PREUPGRADE FAILURE", stages(dir.resolve("deploy")));
        String progress = StandIn.read(dir, "deploy", "cfgtoollogs", "upgrade", "auto", "status", "progress.json");
        // progress.json must still name PREUPGRADE with percentCompleted 1, the stage left
        // unfinished.
        assertTrue(progress.matches("(?s).*\"stage\": \"PREUPGRADE\",\\s+\"percentCompleted\": \"1\".*"), progress);
    }

    @Test
    void upgradeUpgradesADatabaseOpenForUpgradeAndRunsThePostUpgradeStages(@TempDir Path dir) throws Exception {
        StandIn.setUp(dir);
        // The state file gives DB1 as OPEN MIGRATE, so in upgrade mode the job starts at
        // DBUPGRADE.
        Files.writeString(dir.resolve("home/stub/state.DB1"), "OPEN MIGRATE|READ WRITE\n");
        BootRun run = BootRun.run(dir, "-config", dir.resolve("deploy.cfg").toString(), "-mode", "upgrade", "-noconsole");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Jobs finished: 1"), run.output);
        // No POSTUPGRADE stage is listed here, unlike the deploy run.
        assertEquals("DBUPGRADE SUCCESS, POSTCHECKS SUCCESS, POSTFIXUPS SUCCESS, SYSUPDATES SUCCESS", stages(dir.resolve("deploy")));
        assertTrue(file(dir.resolve("deploy/DB1/100/dbupgrade"), "catupgrd*0.log").contains("Phase #:5"));
    }

    @Test
    void postfixupsRunThePostChecksAndFixups(@TempDir Path dir) throws Exception {
        StandIn.setUp(dir);
        // marks.DB1 holding "upgraded" marks DB1 as already upgraded; the restore test checks that
        // this mark is gone after a restore.
        Files.writeString(dir.resolve("home/stub/marks.DB1"), "upgraded\n");
        BootRun run = BootRun.run(dir, "-config", dir.resolve("deploy.cfg").toString(), "-mode", "postfixups", "-noconsole");
        assertEquals(0, run.exitCode, run.output);
        assertEquals("POSTCHECKS SUCCESS, POSTFIXUPS SUCCESS", stages(dir.resolve("deploy")));
        assertTrue(StandIn.read(dir, "deploy", "DB1", "100", "postchecks", "db1_postupgrade.log").contains("OLD_TIME_ZONES_EXIST"));
        String fixed = StandIn.read(dir, "deploy", "DB1", "100", "postfixups", "postfixups.xml");
        // The postcheck finding OLD_TIME_ZONES_EXIST must show as finished in the postfixups
        // report.
        assertTrue(fixed.contains("ID=\"OLD_TIME_ZONES_EXIST\" RuntimeError=\"false\" Status=\"FINISHED\""), fixed);
    }
}
