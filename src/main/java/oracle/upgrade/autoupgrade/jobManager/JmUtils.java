/*
 * Builds the directory layout for one job and stores each path in the UpgradeConfig, keyed by the
 * name of its Directories constant. Stage directories sit under a job directory named after the
 * job id inside the config's log directory. The temp directory sits directly under the log
 * directory, and the status directory comes from the settings' AutoUpgLogs root instead. For
 * example, log directory "/logs" and job id 7 give JOB_DIRECTORY "/logs/7" and SETUP_DIR "/logs/7"
 * + FILE_SEP + SETUP_DIR.val().
 */
package oracle.upgrade.autoupgrade.jobManager;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class JmUtils {

    /**
     * The private constructor blocks instantiation; the class only offers static helpers.
     */
    private JmUtils(){}

    /**
     * This method adds new values for directories into uc
     *
     * @param uc       the upgrade configuration to add the paths to
     * @param jobId    the job number used for the job directory
     * @param settings settings providing the status log location
     */
    public static void addPaths(UpgradeConfig uc, int jobId, Settings settings) {
        String jobsDirectory = uc.getLogDir() + Constants.FILE_SEP + jobId;
        // Not per job: each job whose config has the same log directory gets the same temp path.
        String tempDir = uc.getLogDir() + Constants.FILE_SEP + Directories.TEMP_DIR.val();
        // Built from settings rather than from uc, so it does not depend on the config's log
        // directory.
        String status = settings.getAutoUpgLogs() + Constants.FILE_SEP + Directories.STATUS_DIR.val();
        String setup = jobsDirectory + Constants.FILE_SEP + Directories.SETUP_DIR.val();
        String preupgrade = jobsDirectory + Constants.FILE_SEP + Directories.PREUPGRADE_DIR.val();
        String postupgrade = jobsDirectory + Constants.FILE_SEP + Directories.POSTUPGRADE_DIR.val();
        String sysupdates = jobsDirectory + Constants.FILE_SEP + Directories.SYSUPDATES_DIR.val();
        String dbupgrade = jobsDirectory + Constants.FILE_SEP + Directories.DBUPGRADE_DIR.val();
        String prechecks = jobsDirectory + Constants.FILE_SEP + Directories.PRECHECKS_DIR.val();
        String prefixups = jobsDirectory + Constants.FILE_SEP + Directories.PREFIXUPS_DIR.val();
        String postchecks = jobsDirectory + Constants.FILE_SEP + Directories.POSTCHECKS_DIR.val();
        String postfixups = jobsDirectory + Constants.FILE_SEP + Directories.POSTFIXUPS_DIR.val();
        String drain = jobsDirectory + Constants.FILE_SEP + Directories.DRAIN_DIR.val();
        String noncdb = jobsDirectory + Constants.FILE_SEP + Directories.NONCDB_TO_PDB_DIR.val();
        String unplug = jobsDirectory + Constants.FILE_SEP + Directories.UNPLUG_DIR.val();
        // GRP has no subdirectory of its own and maps to the job directory itself.
        String grp = jobsDirectory;

        // Keys come from name() while the path segments come from val(), so lookups must use the
        // constant's name.
        uc.addPath(Directories.TEMP_DIR.name(), tempDir);
        uc.addPath(Directories.JOB_DIRECTORY.name(), jobsDirectory);
        uc.addPath(Directories.SETUP_DIR.name(), setup);
        uc.addPath(Directories.PREUPGRADE_DIR.name(), preupgrade);
        uc.addPath(Directories.POSTUPGRADE_DIR.name(), postupgrade);
        uc.addPath(Directories.SYSUPDATES_DIR.name(), sysupdates);
        uc.addPath(Directories.STATUS_DIR.name(), status);
        uc.addPath(Directories.DBUPGRADE_DIR.name(), dbupgrade);
        uc.addPath(Directories.PRECHECKS_DIR.name(), prechecks);
        uc.addPath(Directories.PREFIXUPS_DIR.name(), prefixups);
        uc.addPath(Directories.POSTCHECKS_DIR.name(), postchecks);
        uc.addPath(Directories.POSTFIXUPS_DIR.name(), postfixups);
        uc.addPath(Directories.DRAIN_DIR.name(), drain);
        uc.addPath(Directories.NONCDB_TO_PDB_DIR.name(), noncdb);
        uc.addPath(Directories.UNPLUG_DIR.name(), unplug);
        uc.addPath(Directories.GRP_DIR.name(), grp);
    }

}
