/*
 * Each test writes a one-job config through config, runs analyze or deploy, and then reads what
 * the run leaves behind. It checks the container order in the preupgrade log, the stage list that
 * ModesTest.stages pulls from the logs folder, and the pdbs.SID files that list each CDB's
 * containers afterwards. Deploy runs start the JVM through the StandIn.etcView command prefix; the
 * analyze run starts it with none.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Container databases on the stand-in (CDB1: 12.2 with PDB$SEED, PDB1, PDB2; CDB2: 19 and CDB3: 21 with the
 * seed alone; DB1: a 12.2 non-CDB): analyze of a CDB, and each deploy variant the config and the databases choose.
 */
class CdbTest {

    /** Lays the stand-in under dir and writes a one-job config: upg1.KEY=VALUE, HOME and TARGET the two homes. */
    private static Path config(Path dir, String... keyValues) throws Exception {
        StandIn.setUp(dir);
        // Sends every log into dir/logs, the tree that stages and StandIn.read look in later.
        StringBuilder cfg = new StringBuilder("global.autoupg_log_dir=" + dir.resolve("logs") + "\n");
        for (String kv : keyValues) {
            // The tokens are upper case, so keys such as target_home stay untouched;
            // "source_home=HOME" becomes "upg1.source_home=<dir>/home".
            cfg.append("upg1.").append(kv.replace("HOME", dir.resolve("home").toString())
                    .replace("TARGET", dir.resolve("target").toString())).append('\n');
        }
        return Files.writeString(dir.resolve("cdb.cfg"), cfg);
    }

    /** Deploys the one job of the config as a user would, and returns the stages it went through. */
    private static String deploy(Path dir, String... keyValues) throws Exception {
        Path cfg = config(dir, keyValues);
        BootRun run = BootRun.run(StandIn.etcView(dir), dir, Map.of(), null,
                "-config", cfg.toString(), "-mode", "deploy", "-noconsole");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Jobs finished: 1"), run.output);
        // Returns the stages as one comma-separated string, compared whole by each deploy test.
        return ModesTest.stages(dir.resolve("logs"));
    }

    /** The containers the CDB has now (the stand-in keeps them in stub/pdbs.SID). */
    private static String pdbs(Path dir, String cdb) throws Exception {
        // trim drops the trailing newline so the list compares to space-separated names such as
        // "PDB$SEED PDB2".
        return Files.readString(dir.resolve("home/stub/pdbs." + cdb)).trim();
    }

    @Test
    void analyzeOfACdbListsTheChecksOfEachContainer(@TempDir Path dir) throws Exception {
        Path cfg = config(dir, "sid=CDB1", "source_home=HOME", "target_version=19", "restoration=no");
        BootRun run = BootRun.run(dir, "-config", cfg.toString(), "-mode", "analyze", "-noconsole");
        assertEquals(0, run.exitCode, run.output);
        String log = StandIn.read(dir, "logs", "CDB1", "100", "prechecks", "cdb1_preupgrade.log");
        int root = log.indexOf("Container Name:  CDB$ROOT");
        int pdb1 = log.indexOf("Container Name:  PDB1");
        int pdb2 = log.indexOf("Container Name:  PDB2");
        // Requiring root >= 0 keeps a missing PDB heading (-1) from passing the ordering test.
        assertTrue(root >= 0 && root < pdb1 && pdb1 < pdb2, log);
        assertTrue(log.indexOf("Pending distributed transactions exist") > pdb2, log);
        // Together with the check above, this places the pending-transactions finding only after
        // the PDB2 heading, never in the root's or PDB1's section.
        assertEquals(-1, log.substring(0, pdb2).indexOf("Pending distributed transactions exist"), log);
        // Each PDB also gets a prechecks log of its own beside the report.
        assertTrue(Files.exists(dir.resolve("logs/CDB1/100/prechecks/prechecks_pdb1.log")));
    }

    @Test
    void aNonCdbIntoACdbOfItsReleaseIsPluggedInWithoutAnUpgrade(@TempDir Path dir) throws Exception {
        // Source and target home are the same, so no upgrade stage runs, only the plug-in and
        // SYSUPDATES.
        String stages = deploy(dir, "sid=DB1", "source_home=HOME", "target_home=HOME", "target_cdb=CDB1",
                "target_pdb_name=SALES", "restoration=no");
        assertEquals("NONCDBTOPDB SUCCESS, SYSUPDATES SUCCESS", stages);
        assertEquals("PDB$SEED PDB1 PDB2 SALES", pdbs(dir, "CDB1"));
    }

    @Test
    void aNonCdbIsUpgradedThenPluggedIntoTheTargetCdb(@TempDir Path dir) throws Exception {
        String stages = deploy(dir, "sid=DB1", "source_home=HOME", "target_home=TARGET", "target_cdb=CDB2",
                "target_pdb_name=SALES");
        // With the release 19 CDB2 as target, NONCDBTOPDB runs after POSTUPGRADE; the release 21
        // case below moves it to just after DBUPGRADE.
        assertEquals("GRP SUCCESS, PREUPGRADE SUCCESS, PRECHECKS SUCCESS, PREFIXUPS SUCCESS, DRAIN SUCCESS, "
                + "DBUPGRADE SUCCESS, POSTCHECKS SUCCESS, POSTFIXUPS SUCCESS, POSTUPGRADE SUCCESS, NONCDBTOPDB SUCCESS, "
                + "SYSUPDATES SUCCESS", stages);
        assertEquals("PDB$SEED SALES", pdbs(dir, "CDB2"));
    }

    @Test
    void aNonCdbForRelease21BecomesAPdbRightAfterTheUpgrade(@TempDir Path dir) throws Exception {
        String stages = deploy(dir, "sid=DB1", "source_home=HOME", "target_home=TARGET", "target_cdb=CDB3",
                "target_pdb_name=SALES");
        assertEquals("GRP SUCCESS, PREUPGRADE SUCCESS, PRECHECKS SUCCESS, PREFIXUPS SUCCESS, DRAIN SUCCESS, "
                + "DBUPGRADE SUCCESS, NONCDBTOPDB SUCCESS, POSTCHECKS SUCCESS, POSTFIXUPS SUCCESS, POSTUPGRADE SUCCESS, "
                + "SYSUPDATES SUCCESS", stages);
        assertEquals("PDB$SEED SALES", pdbs(dir, "CDB3"));
    }

    @Test
    void aPdbIsUnpluggedPluggedIntoTheTargetCdbAndUpgradedThere(@TempDir Path dir) throws Exception {
        // The PDB leaves CDB1 and joins CDB2; its upgrade marker is named after source CDB and
        // PDB, under the source job's dbupgrade folder.
        String stages = deploy(dir, "sid=CDB1", "source_home=HOME", "target_home=TARGET", "target_cdb=CDB2", "pdbs=PDB1");
        assertEquals("PREUPGRADE SUCCESS, PRECHECKS SUCCESS, PREFIXUPS SUCCESS, DRAIN SUCCESS, DBUPGRADE SUCCESS, "
                + "UNPLUGWORK SUCCESS, POSTCHECKS SUCCESS, POSTFIXUPS SUCCESS, SYSUPDATES SUCCESS", stages);
        assertEquals("PDB$SEED PDB2", pdbs(dir, "CDB1"));
        assertEquals("PDB$SEED PDB1", pdbs(dir, "CDB2"));
        assertTrue(Files.exists(dir.resolve("logs/CDB1/100/dbupgrade/cdb1_pdb1.success")));
    }

    @Test
    void aPdbIsClonedOverALinkIntoTheCdbAndUpgradedThere(@TempDir Path dir) throws Exception {
        // The job runs on CDB2 with its own home, pulling PDB1 over the link named in
        // source_dblink, so the stages start at DBUPGRADE.
        String stages = deploy(dir, "sid=CDB2", "source_home=TARGET", "pdbs=PDB1", "source_dblink.PDB1=CDB1LINK 600");
        assertEquals("DBUPGRADE SUCCESS, POSTCHECKS SUCCESS, POSTFIXUPS SUCCESS, SYSUPDATES SUCCESS", stages);
        assertEquals("PDB$SEED PDB1", pdbs(dir, "CDB2"));
        assertTrue(Files.exists(dir.resolve("logs/CDB2/100/dbupgrade/cdb2_pdb1.success")));
    }

    @Test
    void proactiveFixupsUpgradeTheRootFirstAndThePdbsInAStageOfTheirOwn(@TempDir Path dir) throws Exception {
        String stages = deploy(dir, "sid=CDB1", "source_home=HOME", "target_home=TARGET", "pdbs=PDB1",
                "tune_setting=proactive_fixups=true");
        // PDBSUPG comes last, after SYSUPDATES, so the PDBs are upgraded in a stage of their own.
        assertEquals("GRP SUCCESS, PREUPGRADE SUCCESS, PRECHECKS SUCCESS, PREFIXUPS SUCCESS, DRAIN SUCCESS, "
                + "DBUPGRADE SUCCESS, POSTUPGRADE SUCCESS, SYSUPDATES SUCCESS, PDBSUPG SUCCESS", stages);
        Path upg = dir.resolve("logs/CDB1/100/dbupgrade");
        try (var logs = Files.list(upg)) {
            // Exactly one root upgrade log, named catupgrd<digits>cdbroot0.log, must exist;
            // try-with-resources closes the directory stream that Files.list opens.
            assertEquals(1, logs.filter(p -> p.getFileName().toString().matches("catupgrd\\d+cdbroot0\\.log")).count());
        }
        assertTrue(Files.exists(upg.resolve("cdb1_pdb1.success")));
    }
}
