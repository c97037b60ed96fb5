package oracle.upgrade.autoupgrade.dbupgrade;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.UtlrpProgressMonitor;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Thread for periodically query how many invalid objects has been already recompiled
 */
class CheckProgressCompile extends BackBone implements Runnable {

    /** Language resources for messages **/
    private final Language lang = Language.getInstance();

    /** Gets the count of recompiled invalid objects **/
    private final UtlrpProgressMonitor utlrpMonitor;

    /** Name of the container we are recompiling the objects **/
    private final String conName;

    /** Logger configured for upgrade **/
    private final UpgLogger logger;

    /**
     * Constructor for the class
     * @param jobId Id of the job running the process
     * @param sql Interface for execute queries and plsql against database
     * @param conName Name of the container we are recompiling the objects
     * @param logger Object for logging
     */
    CheckProgressCompile(final int jobId,
            final ExecuteSql sql, final String conName, final UpgLogger logger) {
        setJobId(jobId);
        this.utlrpMonitor = new UtlrpProgressMonitor(sql, conName, logger);
        this.utlrpMonitor.initialize();
        this.conName = conName;
        this.logger = logger;
    }

    @Override
    public void run() {
        if (this.utlrpMonitor.hasProgess()) {
            this.logger.info(this.lang.entxt("CC_MSG1", this.conName, this.utlrpMonitor.getLastObjCount()));
            pulse();
        }
    }
}
