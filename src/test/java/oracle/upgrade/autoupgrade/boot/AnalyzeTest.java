/*
 * Runs the program's analyze mode in a JVM of its own through BootRun, then checks its exit code,
 * what it prints and the files it leaves under the temp directory's logs folder. The first test
 * lets both jobs finish, then checks that DB2 alone carries the failing checks in its reports, in
 * status.log and in its failure marker. The second renames the entry prefixes of the config. The
 * third shows that a closed database or a missing home is reported as the program's own message,
 * with no stack trace.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyzeTest {

    @Test
    void analyzeTwoJobsWritesTheReportsAndFlagsTheBrokenCheck(@TempDir Path dir) throws Exception {
        Path cfg = StandIn.setUp(dir);
        // a table cell holding the letters TT: DB1's user MATT owns invalid objects
        Files.writeString(dir.resolve("home/stub/answers.DB1.txt"), "bitand\\(u\\.spare1, 384\\) <> 384 group by owner\tMATT:_:2\n");
        BootRun run = BootRun.run(dir, "-config", cfg.toString(), "-mode", "analyze", "-noconsole");
        // A zero exit with both jobs finished shows that a failing precheck on DB2 does not fail
        // the analyze run itself.
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Jobs finished: 2"), run.output);
        // Each pair is a sid and the job number the run gives it; reports sit under
        // logs/SID/JOB/prechecks, with file names led by the sid in lower case, for example
        // logs/DB1/101/prechecks/db1_checklist.json.
        for (String[] job : new String[][]{{"DB1", "101"}, {"DB2", "100"}}) {
            Path pre = dir.resolve(Path.of("logs", job[0], job[1], "prechecks"));
            String sid = job[0].toLowerCase();
            for (String report : new String[]{"_preupgrade.html", "_preupgrade.log", "_checklist.json", "_checklist.cfg"}) {
                assertTrue(Files.isRegularFile(pre.resolve(sid + report)), pre.resolve(sid + report).toString());
            }
        }
        String clean = StandIn.read(dir, "logs", "DB1", "101", "prechecks", "db1_preupgrade.log");
        String broken = StandIn.read(dir, "logs", "DB2", "100", "prechecks", "db2_preupgrade.log");
        // DB1 is the database with no failing check: the transaction check has no text in its log,
        // while DB2's log holds its finding.
        assertFalse(clean.contains("distributed transactions"), clean);
        assertTrue(broken.contains("Pending distributed transactions exist"), broken);
        assertTrue(StandIn.read(dir, "logs", "DB2", "100", "prechecks", "db2_preupgrade.html").contains("TWO_PC_TXN_EXIST"));
        // the check data files: DB1's components are known and listed, DB2's obsolete parameter and reserved user found
        assertFalse(clean.contains("not upgraded by the standard upgrade"), clean);
        // (?s) lets .* span line breaks, so CATALOG must come before CATPROC anywhere in the log,
        // each with version and VALID split by spaces, as in "CATALOG   12.2.0.1.0   VALID".
        assertTrue(clean.matches("(?s).*CATALOG +12\\.2\\.0\\.1\\.0 +VALID.*CATPROC +12\\.2\\.0\\.1\\.0 +VALID.*"), clean);
        String html = StandIn.read(dir, "logs", "DB1", "101", "prechecks", "db1_preupgrade.html");
        assertTrue(html.contains("<td>Database Catalog Views</td><td>12.2.0.1.0</td><td>to be upgraded</td><td>VALID</td>"), html);
        assertTrue(html.contains("<td>Database Packages and Types</td>"), html);
        // The owner and the count from the answers line written above come out as a two-cell table
        // row in the HTML report.
        assertTrue(html.contains("<tr><td>MATT</td><td>2</td></tr>"), html);
        assertTrue(broken.contains("obsolete parameters are set:") && broken.contains("utl_file_dir") && broken.contains("[GGSYS]"), broken);
        // Both the HTML report and the JSON checklist must carry the ids of both findings.
        for (String report : new String[]{"db2_preupgrade.html", "db2_checklist.json"}) {
            String text = StandIn.read(dir, "logs", "DB2", "100", "prechecks", report);
            assertTrue(text.contains("PARAMETER_OBSOLETE") && text.contains("ORACLE_RESERVED_USERS"), report);
        }
        // The global status log names the failing check ids in this bracketed order;
        // PARAMETER_OBSOLETE is not required here.
        assertTrue(StandIn.read(dir, "logs", "cfgtoollogs", "upgrade", "auto", "status", "status.log")
                .contains("[ORACLE_RESERVED_USERS, TWO_PC_TXN_EXIST]"));
        // One marker file per job: DB1's prechecks end in success, DB2's in failure.
        assertTrue(Files.exists(dir.resolve("logs/cfgtoollogs/upgrade/auto/status/DB1_prechecks.success")));
        assertTrue(Files.exists(dir.resolve("logs/cfgtoollogs/upgrade/auto/status/DB2_prechecks.failure")));
        assertTrue(Files.exists(dir.resolve("logs/cfgtoollogs/upgrade/auto/status/progress.json")));
    }

    @Test
    void entryPrefixesMayHoldSidOrEndAnotherPrefix(@TempDir Path dir) throws Exception {
        Path cfg = StandIn.setUp(dir);
        // (?m) makes ^ match at each line start, so upg1. becomes xsid1. and upg2. becomes sid1.;
        // one prefix then holds the text sid and ends the other, and both jobs must still be
        // found.
        Files.writeString(cfg, Files.readString(cfg).replaceAll("(?m)^upg1\\.", "xsid1.").replaceAll("(?m)^upg2\\.", "sid1."));
        BootRun run = BootRun.run(dir, "-config", cfg.toString(), "-mode", "analyze", "-noconsole");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Jobs finished: 2"), run.output);
    }

    @Test
    void aClosedDatabaseOrAMissingHomeEndsWithTheProgramsOwnError(@TempDir Path dir) throws Exception {
        Path cfg = StandIn.setUp(dir);
        // Setting DB1's state file to CLOSED makes the run stop on DB1's status.
        Files.writeString(dir.resolve("home/stub/state.DB1"), "CLOSED|\n");
        BootRun closed = BootRun.run(dir, "-config", cfg.toString(), "-mode", "analyze", "-noconsole");
        assertNotEquals(0, closed.exitCode);
        assertTrue(closed.output.contains("currently has a status of CLOSED"), closed.output);
        // "\tat " opens each frame of a printed Java stack trace, so its absence shows the error
        // came out as a message only.
        assertFalse(closed.output.contains("\tat "), closed.output);

        // Every occurrence of the home path in the config now points to nohome, a directory that
        // does not exist.
        Files.writeString(cfg, Files.readString(cfg).replace(dir.resolve("home").toString(), dir.resolve("nohome").toString()));
        BootRun missing = BootRun.run(dir, "-config", cfg.toString(), "-mode", "analyze", "-noconsole");
        assertNotEquals(0, missing.exitCode);
        assertTrue(missing.output.contains("Invalid source_home directory"), missing.output);
        assertFalse(missing.output.contains("\tat "), missing.output);
    }
}
