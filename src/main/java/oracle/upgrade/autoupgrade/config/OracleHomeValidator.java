/*
 * Finds the version of an Oracle home and its ORACLE_BASE, ORACLE_BASE_CONFIG and ORACLE_BASE_HOME
 * paths, mostly by running utilities from the home's bin directory through ProcessExecutor; the
 * version can also come from a running database. runAllUtilities drives the work and packs the
 * results into an OHDetails. Each value comes from a no-argument wrapper that builds a home-only
 * environment, calls the matching utility method, logs the value and maps an UpgException to a
 * fallback: "N/A" for the version and the base, the Oracle home itself for the base config and the
 * base home. The utility methods throw on failure or empty output, and all but the version method
 * call checkOraBaseTab to log warnings when the process error code is not -1.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

public class OracleHomeValidator {
    private final String oracleHome;
    private final String dbName;
    private final SourceDBValidator dbValidator;
    private final UpgLogger logger;

    /**
     * Names the utilities that runUtility can be asked for; only orabase is handled there.
     */
    public enum OhUtility { orabase, orabaseconfig, orabasehome, oraversion }

    /**
     * Holds the four derived values, which never change after construction; "N/A" or the Oracle
     * home stand in for values that could not be derived. The constructor takes the base config
     * before the base home.
     */
    public class OHDetails {
        private final String oraVersion;
        private final String oraBase;
        private final String oraBaseHome;
        private final String oraBaseConfig;
        private OHDetails(String oraVersion,
                          String oraBase,
                          String oraBaseConfig,
                          String oraBaseHome) {
            this.oraVersion = oraVersion;
            this.oraBase = oraBase;
            this.oraBaseConfig = oraBaseConfig;
            this.oraBaseHome = oraBaseHome;
        }
        public String getOraVersion() {
            return oraVersion;
        }
        public String getOraBase() {
            return oraBase;
        }
        public String getOraBaseHome() {
            return oraBaseHome;
        }
        public String getOraBaseConfig() {
            return oraBaseConfig;
        }
    }


    private final Language lang = Language.getInstance();

    public OracleHomeValidator(String oracleHome,
                               String dbName,
                               SourceDBValidator dbValidator,
                               UpgLogger logger) {
        this.oracleHome = oracleHome;
        this.dbName = dbName;
        this.dbValidator = dbValidator;
        this.logger = logger;
    }

    /**
     * The version comes from the database when a validator is given and reports the database up;
     * otherwise it comes from oraversion when the home directory exists, and is "N/A" when it does
     * not. A missing home returns "N/A" for all four values without running any utility.
     * orabaseconfig and orabasehome run only when the version is unknown or at least Version.V122;
     * older versions get the home itself for both, so an older home at /u01/db reports /u01/db.
     */
    public OHDetails runAllUtilities() {
        boolean ohExists = Utilities.validateDirectory(oracleHome, "N/A", logger, false);
        String version = dbValidator != null && dbValidator.getDBUp() ? dbValidator.findDBVersion() : ohExists ? getOracleVersion() : "N/A";
        if (!ohExists) {
            return new OHDetails(version,"N/A","N/A", "N/A");
        }
        String oraBase = getOracleBase();
        boolean runUtility122 = version.equals("N/A") || Utilities.cmpVersions(version, Version.V122) >= 0;
        String oraBaseConfig = runUtility122 ? getOracleBaseConfig() : oracleHome;
        String oraBaseHome = runUtility122 ? getOracleBaseHome() : oracleHome;
        return new OHDetails(version, oraBase, oraBaseConfig, oraBaseHome);
    }

    /**
     * A failed oraversion run, including a missing executable, is logged at info level and returns
     * "N/A", which later makes runAllUtilities run the newer utilities.
     */
    private String getOracleVersion() {
        try {
            ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);

            String oracleVersion = getOracleVersion(env, executeProcess);
            logger.info(lang.entxt("ORAVERSION_VALUE", oracleHome, oracleVersion));
            return oracleVersion;
        } catch (UpgException e) {
            logger.info(lang.entxt("ORAVERSION_DERIVE_FAIL", oracleHome), lang.txt("ORAVERSION_DERIVE_FAIL", oracleHome));
            return "N/A";
        }
    }

    /**
     * Returns "N/A" when orabase cannot be run or prints nothing.
     */
    private String getOracleBase() {
        try {
            ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);

            String oracleBase = getOracleBase(env, executeProcess);
            logger.info(lang.entxt("ORABASE_VALUE", oracleHome, oracleBase));
            return oracleBase;
        } catch (UpgException e) {
            logger.info(lang.entxt("ORABASE_DERIVE_FAIL", oracleHome), lang.txt("ORABASE_DERIVE_FAIL", oracleHome));
            return "N/A";
        }
    }

    /**
     * On failure this falls back to the Oracle home, the same value runAllUtilities uses for
     * versions below Version.V122.
     */
    private String getOracleBaseHome() {
        try {
            ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);

            String oracleBaseHome = getOracleBaseHome(env, executeProcess);
            logger.info(lang.entxt("ORABASEHOME_VALUE", oracleHome, oracleBaseHome));
            return oracleBaseHome;
        } catch (UpgException e) {
            logger.info(lang.entxt("ORABASEHOME_DERIVE_FAIL", oracleHome), lang.txt("ORABASEHOME_DERIVE_FAIL", oracleHome));
            return oracleHome;
        }
    }

    /**
     * Like getOracleBaseHome, this falls back to the Oracle home when the utility fails.
     */
    private String getOracleBaseConfig() {
        try {
            ExecutionEnv env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
            ExecuteProcess executeProcess = new ExecuteProcess(env, logger);

            String oracleBaseConfig = getOracleBaseConfig(env, executeProcess);
            logger.info(lang.entxt("ORABASECFG_VALUE", oracleHome, oracleBaseConfig));
            return oracleBaseConfig;
        } catch (UpgException e) {
            logger.info(lang.entxt("ORABASECFG_DERIVE_FAIL", oracleHome), lang.txt("ORABASECFG_DERIVE_FAIL", oracleHome));
            return oracleHome;
        }
    }



    // Derives the Oracle version by running oraversion -compositeVersion
    private String getOracleVersion(ExecutionEnv env, ExecuteProcess executeProcess) throws UpgException {
        String imageName = "oraversion";

        List<String> additionalStuff = Collections.singletonList("-compositeVersion");
        // Passing true trims newlines from the output of a successful run, so the composite
        // version string comes back without a line break.
        ExecuteProcess.ProcessResult pResult = ProcessExecutor.runOracleUtility(env, executeProcess, imageName, additionalStuff, true);
        // A failed run or empty output throws here without consulting checkOraBaseTab, unlike the
        // other utility methods.
        if (!pResult.wasSuccessful() || pResult.hadNoOutput()) {
            String msgeng = lang.entxt("ORAVERSION_UNKNOWN");
            String msgloc = lang.txt("ORAVERSION_UNKNOWN");
            logger.error(msgeng, msgloc);
            throw new UpgException(msgeng + " " + msgloc);
        } else {
            return pResult.getRawOutput();
        }
    }

    // Derives ORACLE_BASE by running orabase from the Oracle home
    private String getOracleBase(ExecutionEnv env, ExecuteProcess executeProcess) throws UpgException {
        String imageName = "orabase";
        ExecuteProcess.ProcessResult pResult = ProcessExecutor.runOracleUtility(env, executeProcess, imageName, null, true);
        if (!pResult.wasSuccessful() || pResult.hadNoOutput()) {
            String msgeng = lang.entxt("ORABASE_UNKNOWN");
            String msgloc = lang.txt("ORABASE_UNKNOWN");
            logger.error(msgeng, msgloc);
            // An error code other than -1 triggers the orabasetab check, which only logs warnings
            // before the exception is thrown.
            if (pResult.getErrorCode() != -1) {
                checkOraBaseTab(env);
            }
            throw new UpgException(msgeng + " " + msgloc);
        } else {
            return pResult.getRawOutput();
        }
    }

    // Derives ORACLE_BASE_CONFIG by running orabaseconfig from the Oracle home
    private String getOracleBaseConfig(ExecutionEnv env, ExecuteProcess executeProcess) throws UpgException {
        String imageName = "orabaseconfig";

        ExecuteProcess.ProcessResult pResult = ProcessExecutor.runOracleUtility(env, executeProcess, imageName, null, true);
        // A successful run logs the value with dbName before returning the raw output.
        if (pResult.wasSuccessful() && !pResult.hadNoOutput()) {
            String msgeng = lang.entxt("ORABASECFG_VALUE", dbName, pResult.getLoggedOutput());
            logger.info(msgeng);
            return pResult.getRawOutput();
        } else {
            String msgeng = lang.entxt("ORABASECFG_UNKNOWN");
            String msgloc = lang.txt("ORABASECFG_UNKNOWN");
            logger.error(msgeng, msgloc);
            // When the failed run printed something, that output replaces the message, so the
            // thrown UpgException carries the utility's output instead of the unknown-value text.
            if (!pResult.hadNoOutput()) {
                msgeng = lang.entxt("ORABASECFG_VALUE", dbName, pResult.getLoggedOutput());
                msgloc = lang.txt("ORABASECFG_VALUE", dbName, pResult.getLoggedLocalOutput());
                logger.error(msgeng, msgloc);
            }
            if (pResult.getErrorCode() != -1) {
                checkOraBaseTab(env);
            }
            throw new UpgException(msgeng + " " + msgloc);
        }
    }

    // Derives ORACLE_BASE_HOME by running orabasehome from the Oracle home
    private String getOracleBaseHome(ExecutionEnv env, ExecuteProcess executeProcess) throws UpgException {
        String imageName = "orabasehome";

        ExecuteProcess.ProcessResult pResult = ProcessExecutor.runOracleUtility(env, executeProcess, imageName, null, true);
        if (!pResult.wasSuccessful() || pResult.hadNoOutput()) {
            String msgeng = lang.entxt("ORABASEHOME_UNKNOWN");
            String msgloc = lang.txt("ORABASEHOME_UNKNOWN");
            // Here the orabasetab warnings are logged before the error message, the reverse of the
            // order in the two methods above.
            if (pResult.getErrorCode() != -1) {
                checkOraBaseTab(env);
            }
            logger.error(msgeng, msgloc);
            throw new UpgException(msgeng + " " + msgloc);
        } else {
            return pResult.getRawOutput();
        }
    }

    //Checks that ${ORACLE_HOME}/install/orabasetab exists, can be read,
    //and contains an entry for ${ORACLE_HOME}; problems are logged as warnings.
    private void checkOraBaseTab(ExecutionEnv env) throws UpgException {
        //Not applicable on Windows

        if (Constants.IS_WINDOWS) {
            return;
        }
        // The file looked for is <Oracle home>/install/orabasetab.
        File oraBaseTab = new File(String.join(Constants.FILE_SEP, env.getOracleHome(), "install", "orabasetab"));
        if (!oraBaseTab.exists()) {
            logger.warn(lang.entxt("ORABASETAB_MISSING"), lang.txt("ORABASETAB_MISSING"));
        } else if (!oraBaseTab.canRead()) {

            logger.warn(lang.entxt("ORABASETAB_NO_PRIVS"), lang.txt("ORABASETAB_NO_PRIVS"));

        } else {
            String oraBaseTabContent = Utilities.readFile(oraBaseTab.getAbsolutePath());
            // ${ORACLE_HOME} must start a line, followed by colon-separated fields
            Pattern oraBaseTabPattern = Pattern.compile("^" + env.getOracleHome() + ":.*:.*:", Pattern.MULTILINE);
            Matcher oraBaseTabMatcher = oraBaseTabPattern.matcher(oraBaseTabContent);
            if (!oraBaseTabMatcher.find()) {
                logger.warn(lang.entxt("ORABASETAB_INVALID_CONTENT"), lang.txt("ORABASETAB_INVALID_CONTENT"));
            }
        }
    }


    /**
     * Only orabase is supported. An "N/A" home returns "N/A" at once; orabase runs through a
     * temporary validator with no database validator and a non-logging logger; any other utility
     * throws IllegalStateException.
     */
    public static String runUtility(String oh, OhUtility utility) {
        if (oh.equals("N/A")) {
            return "N/A";
        }
        switch (utility) {
            case orabase:
                return new OracleHomeValidator(oh, "N/A", null, Utilities.getNoLoggingLogger()).getOracleBase();
            default:
                throw new IllegalStateException();
        }
    }

}
