/*
 * Checks restoring a deployed job, both with the -restore option and from the console. Each test
 * first deploys DB1 through StandIn.etcView on the host that StandIn.setUp lays out. It then
 * checks the database commands recorded in the trace file. For the option it also checks that the
 * upgrade mark and the deploy's tnsnames.ora block are gone.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Restoring deployed jobs to their restore point on the stand-in: the -restore option and the console's restore. */
class RestoreTest {

    @Test
    void restoreTakesADeployedJobBackToItsRestorePoint(@TempDir Path dir) throws Exception {
        StandIn.setUp(dir);
        String cfg = dir.resolve("deploy.cfg").toString();
        BootRun bad = BootRun.run(dir, "-config", cfg, "-restore", "-jobs", "1,a");
        // A list with a non-numeric entry is refused with exit code 1, and the message is the
        // output's last line.
        assertEquals(1, bad.exitCode, bad.output);
        assertTrue(bad.output.endsWith("Invalid job list given to -restore\n"), bad.output);
        // the target's tnsnames.ora is empty, so the deploy's block starts on its first line
        Files.createDirectories(dir.resolve("home/network/admin"));
        Files.writeString(dir.resolve("home/network/admin/tnsnames.ora"), "DB1 = (DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(HOST = localhost)))\n");
        Files.createDirectories(dir.resolve("target/network/admin"));
        Files.writeString(dir.resolve("target/network/admin/tnsnames.ora"), "");
        // The deploy must succeed; the restore test later checks that the target tnsnames.ora is
        // empty again.
        assertEquals(0, BootRun.run(StandIn.etcView(dir), dir, Map.of(), null, "-config", cfg, "-mode", "deploy", "-noconsole").exitCode);
        BootRun none = BootRun.run(StandIn.etcView(dir), dir, Map.of(), null, "-config", cfg, "-restore", "-jobs", "999");
        // A job number the deploy did not create cannot be restored, which leaves nothing to
        // restore.
        assertTrue(none.output.contains("Job 999 cannot be restored\nNo jobs to restore"), none.output);

        BootRun run = BootRun.run(StandIn.etcView(dir), dir, Map.of("AU_STUB_TRACE", "1"), null, "-config", cfg, "-restore", "-jobs", "100");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Jobs restored: 1"), run.output);
        String trace = StandIn.read(dir, "home", "stub", "trace.DB1.log");
        // The trace must show, in this order, an immediate shutdown, a mount with the
        // before-upgrade pfile, the flashback to the restore point, and an open with resetlogs.
        // The open comes after a state line of OPEN|READ WRITE.
        assertTrue(trace.matches("(?s).*\tshutdown immediate\n.*\tstartup mount pfile=.*before_upgrade_pfile_db1\\.ora'\n.*"
                + "\tflashback database to restore point autoupgrade_9212_db1122010\n"
                + "state OPEN\\|READ WRITE\talter database open resetlogs\n.*"), trace);
        // The restore removes the upgraded mark and leaves the target tnsnames.ora empty again.
        assertFalse(StandIn.read(dir, "home", "stub", "marks.DB1").contains("upgraded"));
        assertEquals("", StandIn.read(dir, "target", "network", "admin", "tnsnames.ora"));
    }

    @Test
    void theConsoleRestoresAJobWhoseUpgradeFailed(@TempDir Path dir) throws Exception {
        StandIn.setUp(dir);
        try (BootRun.Console c = BootRun.console(StandIn.etcView(dir), dir, Map.of("AU_STUB_UPGRADE_ERROR", "ORA-01722: invalid number", "AU_STUB_TRACE", "1"),
                "-config", dir.resolve("deploy.cfg").toString(), "-mode", "deploy")) {
            // AU_STUB_UPGRADE_ERROR makes DBUPGRADE fail; the console prints this line once the
            // job stops in error.
            c.await("Stage DBUPGRADE, operation STOPPED, status ERROR");
            c.type("restore -job 100");
            // Restoring a job in error asks for confirmation before the restore starts.
            assertTrue(c.await("[y|N] ").contains("Job 100 of database DB1 is in stage DBUPGRADE with status ERROR. Restore it anyway?"));
            c.type("y");
            c.await("upg> ");
            String lsj = "";
            // Polls lsj every 200 ms, at most 300 times (about a minute), until job 100 is back at
            // SETUP, STOPPED, FINISHED. The last listing must also say the restore finished.
            for (int i = 0; i < 300 && !lsj.contains("100  DB1     SETUP STOPPED   FINISHED"); i++) {
                Thread.sleep(200);
                c.type("lsj");
                lsj = c.await("upg> ");
            }
            assertTrue(lsj.contains("Restore finished"), lsj);
            c.type("exit");
            // exit still asks for confirmation here. After y the run ends with code 0 and one job
            // restored.
            c.await("[y|N] ");
            c.type("y");
            BootRun run = c.end();
            assertEquals(0, run.exitCode, run.output);
            assertTrue(run.output.contains("Jobs restored: 1"), run.output);
            assertTrue(StandIn.read(dir, "home", "stub", "trace.DB1.log").contains("\tflashback database to restore point "));
        }
    }
}
