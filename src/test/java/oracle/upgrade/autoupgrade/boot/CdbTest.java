package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Container databases (the stand-in's CDB1 with PDB$SEED, PDB1, PDB2) through analyze and the deploy variants. */
class CdbTest {

    /** Writes a one-job config for the stand-in laid under dir: the log dir, then upg1.KEY=VALUE for each pair. */
    private static Path config(Path dir, String... keyValues) throws Exception {
        StringBuilder cfg = new StringBuilder("global.autoupg_log_dir=" + dir.resolve("logs") + "\n");
        for (String kv : keyValues) {
            cfg.append("upg1.").append(kv.replace("HOME", dir.resolve("home").toString())).append('\n');
        }
        return Files.writeString(dir.resolve("cdb.cfg"), cfg);
    }

    @Test
    void analyzeOfACdbListsTheChecksOfEachContainer(@TempDir Path dir) throws Exception {
        StandIn.setUp(dir);
        Path cfg = config(dir, "sid=CDB1", "source_home=HOME", "target_version=19", "restoration=no");
        BootRun run = BootRun.run(dir, "-config", cfg.toString(), "-mode", "analyze", "-noconsole");
        assertEquals(0, run.exitCode, run.output);
        String log = StandIn.read(dir, "logs", "CDB1", "100", "prechecks", "cdb1_preupgrade.log");
        int root = log.indexOf("Container Name:  CDB$ROOT");
        int pdb1 = log.indexOf("Container Name:  PDB1");
        int pdb2 = log.indexOf("Container Name:  PDB2");
        assertTrue(root >= 0 && root < pdb1 && pdb1 < pdb2, log);
        assertTrue(log.indexOf("Pending distributed transactions exist") > pdb2, log);
        assertEquals(-1, log.substring(0, pdb2).indexOf("Pending distributed transactions exist"), log);
        assertTrue(Files.exists(dir.resolve("logs/CDB1/100/prechecks/prechecks_pdb1.log")));
    }
}
