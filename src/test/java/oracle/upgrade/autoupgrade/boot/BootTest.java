package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootTest {

    @Test
    void versionPrintsTheSixBuildLines(@TempDir Path dir) throws Exception {
        BootRun run = BootRun.run(dir, "-version");
        assertEquals(0, run.exitCode, run.output);
        for (String key : new String[]{"version", "date", "hash", "hash_date", "supported_target_versions", "type"}) {
            assertTrue(run.output.matches("(?s).*build\\." + key + " \\S.*"), key + " missing in:\n" + run.output);
        }
    }
}
