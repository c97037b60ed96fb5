/*
 * Logs the content of each Oracle home's SQL*Plus glogin.sql under sqlplus/admin, or a note that
 * the file is absent. The constructors fix the list of homes: either the configured source and
 * target homes, or a single home. A home equal to "N/A" is treated as unset and skipped. log()
 * walks the homes in order, and an IllegalArgumentException raised for one home is logged as a
 * warning so that the remaining homes are still processed.
 */
package oracle.upgrade.commons.helpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class GLoginLogger {
    private final List<String> oracleHomes;
    private final UpgLogger logger;
    /**
     * Getting instance of the language
     */
    private final Language lang = Language.getInstance();

    public GLoginLogger(UpgradeConfig upgcfg, UpgLogger logger) {
        this.logger = logger;
        this.oracleHomes = new ArrayList<>();
        String sourceHome = upgcfg.getSourceHome();
        // If the source and target homes are the same path, both are added, so that file is logged
        // twice.
        if (!sourceHome.equals("N/A")) {
            this.oracleHomes.add(sourceHome);
        }
        String targetHome = upgcfg.getTargetHome();
        if (!targetHome.equals("N/A")) {
            this.oracleHomes.add(targetHome);
        }
    }


    public GLoginLogger(String oracleHome, UpgLogger logger) {
        this.logger = logger;
        // This builds an immutable list, so entries cannot be added after construction.
        this.oracleHomes = !oracleHome.equals("N/A")
                ? Collections.singletonList(oracleHome)
                : Collections.emptyList();
    }


    public void log() {
        for (String oracleHome : oracleHomes) {
            try {
                logGlogin(oracleHome);
            } catch (IllegalArgumentException e) {
                logger.warn(e.getMessage());
            }
        }
    }

    private void logGlogin(String oracleHome) {
        Path glogin = Paths.get(oracleHome, "sqlplus", "admin", "glogin.sql");
        String gloginStr = glogin.toString();
        if (Files.exists(glogin)) {
            List<String> content = Utilities.readFileToAry(gloginStr);
            // The whole file is joined with the platform newline and logged as a single entry,
            // tagged with its path.
            logger.info(lang.entxt("GLL_CONTENT",
                    gloginStr,
                    String.join(Constants.NEW_LINE, content)));
        } else {
            logger.info(lang.entxt("GLL_NOT_EXIST", gloginStr));
        }
    }

}
