/*
 * Calls ConfigFileMaker.createConfigFile with task options and build info, then parses the written
 * file with FileParser to check its keys. setUp fills the shared buildInfo map once from the
 * build_info resource bundle, after Language is set up with its default resources, and every test
 * passes that same map. create checks that the returned path is the real path of the file asked
 * for, then hands back the parsed file.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.lang.Language;

/**
 * Runs -create_sample_file the way CLIOptionsParser does: the option values and the build info
 * go to ConfigFileMaker.createConfigFile. A file argument keeps the output in a temp folder.
 */
class ConfigFileMakerTest {

    /**
     * Filled once by setUp and only read afterwards; the noncdbtopdb test reads
     * build.max_target_version from it.
     */
    private static final Map<String, String> buildInfo = new HashMap<>();

    @TempDir
    Path dir;

    @BeforeAll
    static void setUp() {
        Language.getInstanceWithDefaultResources();
        ResourceBundle bundle = ResourceBundle.getBundle("resources.common.build_info");
        for (String key : bundle.keySet()) {
            buildInfo.put(key, bundle.getString(key));
        }
    }

    private FileParser create(String... taskOptions) throws Exception {
        String written = ConfigFileMaker.createConfigFile(taskOptions, buildInfo);
        // taskOptions[1] is the file name. toRealPath resolves it and fails if the file was not
        // written, and the maker must return that resolved path.
        assertEquals(Path.of(taskOptions[1]).toRealPath(), Path.of(written));
        return FileParser.newInstance(written);
    }

    @Test
    void fullSampleHasThreeJobsWithTwoCommented() throws Exception {
        FileParser cfg = create("config", dir.resolve("sample_config.cfg").toString());
        List<String> lines = Files.readAllLines(dir.resolve("sample_config.cfg"));
        // Only upg1 is active; upg2 and upg3 are written commented out with a leading #.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("upg1.sid=emp")));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("#upg2.sid=cdb12")));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("#upg3.sid=emp")));
        assertTrue(lines.stream().noneMatch(l -> l.contains("{")));
        assertNotNull(cfg.getPropertyValue("global.autoupg_log_dir"));
        assertEquals("NOW", cfg.getPropertyValue("upg1", "start_time"));
        assertNotNull(cfg.getPropertyValue("upg1", "source_home"));
        // Commented lines are not parsed as properties, so every key is global.* or upg1.*.
        assertTrue(cfg.getProperties().keySet().stream().allMatch(k -> k.toString().matches("(global|upg1)\\..+")));
    }

    @Test
    void unplugSampleHasUnplugParameters() throws Exception {
        FileParser cfg = create("config", dir.resolve("my.cfg").toString(), "unplug");
        assertEquals("cdb12", cfg.getPropertyValue("upg1", "sid"));
        assertEquals("cdb19", cfg.getPropertyValue("upg1", "target_cdb"));
        assertEquals("mypdb1,mypdb2", cfg.getPropertyValue("upg1", "pdbs"));
        // Per-PDB values use the full key with the PDB name as its last part, e.g.
        // upg1.target_pdb_name.mypdb1.
        assertEquals("altpdb1", cfg.getPropertyValue("upg1.target_pdb_name.mypdb1"));
        assertEquals("file_name_convert=('mypdb1', 'altpdb1')", cfg.getPropertyValue("upg1.target_pdb_copy_option.mypdb1"));
        assertEquals("altpdb2", cfg.getPropertyValue("upg1.target_pdb_name.mypdb2"));
    }

    @Test
    void noncdbtopdbSampleHasConversionParameters() throws Exception {
        FileParser cfg = create("config", dir.resolve("noncdb.cfg").toString(), "noncdbtopdb");
        assertEquals("+10m", cfg.getPropertyValue("upg1", "start_time"));
        // The target CDB name is cdb followed by the build's max_target_version.
        assertEquals("cdb" + buildInfo.get("build.max_target_version"), cfg.getPropertyValue("upg1", "target_cdb"));
        assertEquals("pdb12", cfg.getPropertyValue("upg1", "target_pdb_name"));
        assertEquals("file_name_convert=('emp', 'emppdb')", cfg.getPropertyValue("upg1", "target_pdb_copy_option"));
    }

    @Test
    void settingsSampleHoldsEveryInternalSetting() throws Exception {
        FileParser cfg = create("settings", dir.resolve("sample_autoupg.cfg").toString());
        // The settings sample must hold a value for the key of every SysParameter.
        for (SysParameter p : SysParameter.values()) {
            assertNotNull(cfg.getPropertyValue(p.val()), p.val());
        }
    }
}
