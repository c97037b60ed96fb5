package oracle.upgrade.autoupgrade.config.links.ziplinks;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.OracleHomeValidator;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.ZipUtils;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;

/**
 * This class implements the chain responsibility to create the alert log entry in objectComz
 * Locate the path of alert log file
 */
public class ZipAlertLogs extends ZipLink {
    private ZipContainer zipContainer;

    @Override
    public void process(final ZipContainer zip) {
        zipContainer = zip;
        getAlertLogPath();
        nextLink(zip);
    }

    /**
     * Retrieve the sid and oracle home from SIDOracleHome from ZipContainer and locate the alert log of each sid.
     * The alert log is taken from the configured trace dir if there is one, otherwise it is searched
     * under the oracle base.
     */
    private void getAlertLogPath() {
        List<String> sids = zipContainer.getSIDs();
        Map<String, String> sidOracleHome = zipContainer.getSIDOracleHome();
        Settings settings = zipContainer.getSettings();
        final Map<String, String> targetsCDBSID = zipContainer.getTargetsCDB();

        for (final String targetSID : targetsCDBSID.keySet()) {
            getAlertByProcess(targetSID, targetsCDBSID.get(targetSID));
        }

        for (final String sid : sids) {
            final String oracleHome = sidOracleHome.get(sid);

            if (oracleHome == null) {
                throw new ConfigurationError(ZipUtils.lang.txt("ZIP_INVALID_HOME", sid));
            }

            //no settings restored, locate the alert log under the oracle base
            if (settings == null) {
                getAlertByProcess(sid, oracleHome);
                continue;
            }

            //trace dir variable is not set in the settings
            if (settings.findUpgradeConfigFromSID(sid).getTraceDir() == null) {
                getAlertByProcess(sid, oracleHome);
                continue;
            }

            final String traceDir = settings.findUpgradeConfigFromSID(sid).getTraceDir();
            getAlertByTraceDir(sid, traceDir, oracleHome);
        }
    }

    /**
     * Retrieve the alert log path using the trace dir
     *
     * @param sid       the sid to retrieve alert log
     * @param traceDir  the trace dir to retrieve alert log
     * @param oracleHome oracle home
     */
    private void getAlertByTraceDir(final String sid, final String traceDir, final String oracleHome) {
        final StringBuilder alertLogPath = new StringBuilder();
        final String alertLog = "alert_" + sid + ".log";

        alertLogPath.append(traceDir).append(Constants.FILE_SEP).append(alertLog);
        final File alertFile = new File(alertLogPath.toString());

        if (alertFile.exists()) {
            StdUtil.println(ZipUtils.lang.txt("ZIP_ALERT_LOG", sid, alertLogPath.toString()));
            fillZipWrapper(alertLogPath.toString(), traceDir);
        } else {
            getAlertByProcess(sid, oracleHome);
        }
    }

    /**
     * Retrieve the alert log path using orabase/diag/rdbms/[db_unique_name]/[SID]/trace/alert_[SID].log
     *
     * @param sid       the sid to retrieve alert log
     * @param oracleHome oracle home
     */
    private void getAlertByProcess(final String sid, final String oracleHome) {
        //obtain the oracle base of the oracle home
        final String orabase = OracleHomeValidator.runUtility(oracleHome, OracleHomeValidator.OhUtility.orabase);
        final String impostorDbUniqueName = sid.substring(0, sid.length() - 1);

        if (checkAlertLogPath(orabase, impostorDbUniqueName, sid)) {
        }
        //attempt lower case here
        else if (checkAlertLogPath(orabase, impostorDbUniqueName.toLowerCase(), sid)) {
        }
        //assume sid is dbname and grab alert_SID.log
        else if (checkAlertLogPath(orabase, sid, sid)) {
        }
        //attempt lower case
        else if (checkAlertLogPath(orabase, sid.toLowerCase(), sid)) {
        }
        //attempt to deduce db_unique_name from before upgrade pfile
        else {
            final String dbUniqueName = getDBUniqueNameByBeforePfile(sid);

            if (!dbUniqueName.equals("")) {
                if (checkAlertLogPath(orabase, dbUniqueName, sid)
                        || checkAlertLogPath(orabase, dbUniqueName.toLowerCase(), sid)) {
                    StdUtil.println(ZipUtils.lang.txt("ZIP_ALERT_LOG", sid, PFileScope.BEFORE_UPGRADE.getFileName(sid)));
                }
            }
        }
    }

    /**
     * Locate the db_unique_name record in the before upgrade pfile under the log dir's temp directory
     *
     * @param sid sid to retrieve db_unique_name
     * @return db_unique_name if it exists, else db_name if it exists, else empty string
     */
    private String getDBUniqueNameByBeforePfile(final String sid) {
        final String sidLogDirParam = zipContainer.getSIDLogDirParam().get(sid);
        final String beforeName = PFileScope.BEFORE_UPGRADE.getFileName(sid);
        final File beforePFile = new File(sidLogDirParam + Constants.FILE_SEP + Directories.TEMP_DIR.val() +
                Constants.FILE_SEP + beforeName);

        if (!beforePFile.exists()) {
            return "";
        }

        final PFileManager pFileManager = PFileManager.newInstance(beforePFile, new UpgLoggerBuilder().create(), sid);
        final String dbName;
        final String dbUniqueName;

        try {
            dbName = pFileManager.readParamValFromPFile("db_name");
            dbUniqueName = pFileManager.readParamValFromPFile("db_unique_name");
        } catch (final IOException e) {
            throw new ConfigurationError(ZipUtils.lang.txt("UNEXPECTED_IOERR", e.getMessage()));
        }

        String dbUniqueNameResult = "";

        if (dbName != null && dbUniqueName != null) {
            dbUniqueNameResult = dbUniqueName.replaceAll("'", "");
        }
        if (dbName != null && dbUniqueName == null) {
            dbUniqueNameResult = dbName.replaceAll("'", "");
        }
        return dbUniqueNameResult;
    }

    /**
     * Check to see if strings appended to the orabase parameter exists.
     * $orabase/diag/rdbms/[db_unique_name]/[SID]/trace/alert_[SID].log
     * Example:
     * diag/rdbms/power/power1/trace/alert_power1.log
     *
     * @param orabase       the orabase reference
     * @param dbUniqueName  the db unique name to find in orabase
     * @param sid           the sid name
     * @return if alert log found in path
     */
    private boolean checkAlertLogPath(final String orabase, final String dbUniqueName, final String sid) {
        final String traceDir = String.join(Constants.FILE_SEP, orabase, "diag", "rdbms", dbUniqueName, sid, "trace");
        final String alertLogAbsPath = String.join(Constants.FILE_SEP, traceDir, "alert_" + sid + ".log");
        final File alertFile = new File(alertLogAbsPath);

        if (alertFile.exists()) {
            fillZipWrapper(alertLogAbsPath, traceDir);
            StdUtil.println(ZipUtils.lang.txt("ZIP_ALERT_LOG", sid, dbUniqueName + Constants.FILE_SEP + sid));
            return true;
        }

        return false;
    }

    /**
     * Add this file to the zip container list
     *
     * @param fullAlertPath the entire path of the log file
     * @param tracePath     the entire path of directory of the log file
     */
    private void fillZipWrapper(final String fullAlertPath, final String tracePath) {
        final ZipWrapper alertLogWrapper = new ZipWrapper();
        final String choppedOffFile = ZipUtils.removeLastWord(tracePath);

        alertLogWrapper.addToWrapper(fullAlertPath, choppedOffFile);
        zipContainer.addZipWrapperToList(alertLogWrapper);
    }
}
