/*
 * Runs the options that only print information (-version, -help, -error_code) and one unknown
 * option in a JVM of their own, and compares what they print with the program's own sources. The
 * help text comes from Language's default resources, the list of options from CLIParamsVerifier,
 * and the error causes from errors_en.properties on the class path.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.Option;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.autoupgrade.config.CLIParamsVerifier;
import oracle.upgrade.commons.lang.Language;

class BootTest {

    @Test
    void versionPrintsTheSixBuildLines(@TempDir Path dir) throws Exception {
        BootRun run = BootRun.run(dir, "-version");
        assertEquals(0, run.exitCode, run.output);
        // Each of the six keys must appear as "build.KEY " followed by a non-space character, so
        // every line has a value.
        for (String key : new String[]{"version", "date", "hash", "hash_date", "supported_target_versions", "type"}) {
            assertTrue(run.output.matches("(?s).*build\\." + key + " \\S.*"), key + " missing in:\n" + run.output);
        }
    }

    @Test
    void helpListsEveryOptionAndAWrongOptionGetsTheUsageAndTheMessage(@TempDir Path dir) throws Exception {
        // The expected usage is read from the same resources the program prints, so the test
        // follows changes to the text.
        String usage = Language.getInstanceWithDefaultResources().txt("AU_HELP_TEXT");
        BootRun help = BootRun.run(dir, "-help");
        assertEquals(0, help.exitCode, help.output);
        assertTrue(help.output.contains(usage), help.output);
        for (Option option : new CLIParamsVerifier(new String[0]).getOptions().getOptions()) {
            // Each option must sit on a line that starts with a space and carry text after it; \b
            // stops -zip from being matched by a longer option such as -zipx.
            assertTrue(Pattern.compile("(?m)^ .*-" + option.getOpt() + "\\b.*\\S").matcher(usage).find(), option.getOpt());
        }
        BootRun wrong = BootRun.run(dir, "-nosuchoption");
        assertNotEquals(0, wrong.exitCode);
        // An unknown option prints the full usage, then the rejected arguments on the next line.
        assertTrue(wrong.output.contains(usage + "\nUnrecognized arguments: [-nosuchoption]"), wrong.output);
    }

    @Test
    void errorCodeListsEveryCodeWithItsCauseOrTheOneAskedFor(@TempDir Path dir) throws Exception {
        Properties causes = new Properties();
        // Read through a UTF-8 Reader so that causes with non-ASCII characters compare equal to
        // the program's output.
        try (Reader r = new InputStreamReader(BootTest.class.getResourceAsStream("/resources/common/error_mgtm/errors_en.properties"),
                StandardCharsets.UTF_8)) {
            causes.load(r);
        }
        BootRun all = BootRun.run(dir, "-error_code");
        assertEquals(0, all.exitCode, all.output);
        int codes = 0;
        for (String key : causes.stringPropertyNames()) {
            // Keys such as UPG1400.CAUSE give the prefix UPG and the number 1400, which build the
            // expected entry "ERROR1400.ERROR  = UPG-1400\nERROR1400.CAUSE  = " followed by the
            // cause.
            Matcher m = Pattern.compile("([A-Z]{3})(\\d{4})\\.CAUSE").matcher(key);
            if (m.matches()) {
                codes++;
                String entry = "ERROR" + m.group(2) + ".ERROR  = " + m.group(1) + "-" + m.group(2) + "\nERROR" + m.group(2) + ".CAUSE  = ";
                assertTrue(all.output.contains(entry + causes.getProperty(key) + "\n"), key);
            }
        }
        // split with limit -1 keeps trailing pieces, so the separator count is the number of
        // pieces less one; two entries give three pieces, that is 2, so no entry beyond the
        // properties may be printed.
        assertEquals(codes, all.output.split("\\.CAUSE  = ", -1).length - 1, all.output);

        // The code is accepted with or without the hyphen.
        for (String code : new String[]{"UPG1400", "UPG-1400"}) {
            BootRun one = BootRun.run(dir, "-error_code", code);
            assertEquals(0, one.exitCode, one.output);
            // The output must end with exactly this entry and a blank line, and splitting on
            // ".CAUSE" into two pieces shows that only one cause was printed.
            assertTrue(one.output.endsWith("\nERROR1400.ERROR  = UPG-1400\nERROR1400.CAUSE  = " + causes.getProperty("UPG1400.CAUSE") + "\n\n")
                    && one.output.split("\\.CAUSE").length == 2, one.output);
        }
        assertTrue(BootRun.run(dir, "-error_code", "UPG9999").output.contains("The error code was not found"));
    }
}
