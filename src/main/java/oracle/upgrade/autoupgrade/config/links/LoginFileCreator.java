/*
 * On the first execution, writes a trimmed copy of the bundled common/sql/login.sql resource as
 * login.sql in the gear's SQL file directory. filterResource reads the resource line by line,
 * drops blank and comment lines, and returns the rest as an in-memory stream. process copies that
 * stream over any existing file. An IOException is logged and turned into a ConfigurationError,
 * which stops the chain before nextLink.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class LoginFileCreator extends CLILink {

    private final ResourceFinder loginFileResource;
    private final Language lang;

    public LoginFileCreator() {
        super();
        loginFileResource = new ResourceFinder("common/sql/login.sql");
        lang = Language.getInstance();
    }

    @Override
    public void process(SettingsGear gear) {
        final UpgLogger logger = gear.getLogger();

        // Later executions reuse whatever login.sql is already in place.
        if (!gear.isFirstExecution()) {
            logger.info(lang.entxt("SKIP",
                                   this.getClass().getName()));
            this.nextLink(gear);
            return;
        }
        logger.debug(this.getClass().getName());

        try {
            final Path loginFile = Paths.get(gear.getSqlFileDir(), "login.sql");
            logger.info(lang.entxt("LFC_COPY", loginFile.toString()));
            // write the bundled login.sql without blank and comment lines
            Files.copy(filterResource(),
                       loginFile,
                       StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.warn(lang.entxt("LFC_COPY_FAILED"), e);
            throw new ConfigurationError(lang.txt("LFC_COPY_FAILED"));
        }
        this.nextLink(gear);
    }

    private InputStream filterResource() throws IOException {
        // Matches a line that, after optional leading whitespace, starts with '--' or 'Rem'. The
        // match is case-sensitive, so '  -- note' and 'Rem x' are dropped while 'rem x' is kept.
        final Pattern ignorePattern = Pattern.compile("^\\s*(--|Rem)");
        final StringBuilder sb = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(loginFileResource.getResourceAsStream()))) {
            String line;
            while ((line = br.readLine()) != null) {
                Matcher m = ignorePattern.matcher(line);
                // Whitespace-only lines count as blank and are dropped too.
                if (line.trim().length() == 0) {
                    continue;
                } else if (m.find()) {
                    continue;
                } else {
                    // Kept lines are rejoined with Constants.NEW_LINE, so the resource's own line
                    // endings are replaced.
                    sb.append(line).append(Constants.NEW_LINE);
                }
            }
        }

        // getBytes here and the InputStreamReader above both use the platform default charset.
        return new ByteArrayInputStream(sb.toString().getBytes());
    }
}
