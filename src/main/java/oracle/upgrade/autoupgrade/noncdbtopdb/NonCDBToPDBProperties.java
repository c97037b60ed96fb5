/*
 * Holds the per-container state that every conversion task for one PDB shares: the job,
 * configuration, stage, logger, database handles and SQL executors for the original database and
 * the target CDB, file paths, and the job-context keys used for resuming. Instances are created
 * only through NonCDBBuilder. The constructor resolves everything from the builder's fields once,
 * so all fields stay fixed except the process list and the abort flag.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

public class NonCDBToPDBProperties {
    private final int convertJob;
    private final UpgradeConfig uc;
    private final Container container;
    private final UpgLogger logger;
    private final Stage stage;
    private final String targetPdbName;
    private final String tempPath;
    private final String xmlDescFullPath;


    private final Database originalDB;
    private final Database targetCDBDB;
    private final ExecuteSql originalDBSql;
    private final ExecuteSql targetCDBSql;
    /**
     * Tasks append the processes they start through addProcess, and getProcessList returns this
     * same list.
     */
    private final List<Process> processList = new ArrayList<>(2);

    private final String taskName;
    private final String taskStatus;

    /**
     * Set by NonCDBToPDB.stopNow and never reset; the task runner checks it before each task.
     */
    private boolean abortInitiated = false;

    private NonCDBToPDBProperties(NonCDBBuilder nonCDBBuilder) {
        this.convertJob = nonCDBBuilder.job;
        this.uc = nonCDBBuilder.uc;
        this.logger = nonCDBBuilder.logger;
        this.stage = nonCDBBuilder.stage;
        this.container = nonCDBBuilder.container;
        this.targetPdbName = this.uc.getPdbOptions(this.container).getTargetName();

        // The original database is reached through the target home only when the work option
        // involves an upgrade and the stage is neither DRAIN nor a pre-stage; otherwise the source
        // is used. The target CDB handles do not depend on this choice.
        boolean hasUpgrade = this.uc.getWorkOption() != WorkOption.sameverpdb;
        boolean useTarget = hasUpgrade && this.stage != Stage.DRAIN && !this.stage.isPre();
        originalDB = useTarget ? Database.useTarget(this.logger, this.uc, this.stage.name()) : Database.useSource(this.logger, this.uc, this.stage.name());
        targetCDBDB = Database.useTargetCDB(this.logger, this.uc, this.stage.name());

        originalDBSql = useTarget ? ExecuteSql.execFromTarget(this.logger, this.uc) : ExecuteSql.execFromSource(this.logger, this.uc);
        targetCDBSql = ExecuteSql.execFromTargetCDB(this.logger, this.uc);

        // Both executors work in the XML directory, the same directory that holds the descriptor
        // path built below.
        this.originalDBSql.getEnv().setWorkDir(nonCDBBuilder.getXmlDir());
        this.targetCDBSql.getEnv().setWorkDir(nonCDBBuilder.getXmlDir());
        
        tempPath = this.uc.path(Directories.TEMP_DIR.name());
        // For example, target PDB name PDB1 gives the XML directory, a file separator, then PDB1
        // followed by the XML file-type suffix.
        xmlDescFullPath = nonCDBBuilder.getXmlDir() + Constants.FILE_SEP + this.targetPdbName + oracle.upgrade.autoupgrade.utils.schema.Constants.FileType.XML;
        // Both keys are built from the target PDB name, so each container gets its own resume
        // entries in the job context.
        taskName = "NCDB_TASK-" + this.targetPdbName;
        taskStatus = "NCDB_TASK_STATUS-" + this.targetPdbName;
    }

    public static class NonCDBBuilder {
        private int job;
        private UpgradeConfig uc;
        private Container container;
        private UpgLogger logger;
        private Stage stage;
        /**
         * Used only if stage is never set; stage() replaces it with the stage's directory.
         */
        private Directories xmlDir = Directories.NONCDB_TO_PDB_DIR;

        public NonCDBBuilder job(int job) {
            this.job = job;
            return this;
        }

        public NonCDBBuilder uc(UpgradeConfig uc) {
            this.uc = uc;
            return this;
        }

        public NonCDBBuilder container(Container container) {
            this.container = container;
            return this;
        }

        /**
         * Needs uc and stage to be set first because the lookup depends on both; an unknown name
         * throws IllegalArgumentException with the name as its message.
         */
        public NonCDBBuilder container(String conName) {
            if (this.uc == null || this.stage == null) throw new IllegalStateException();
            Optional<Container> container = this.uc.getContainer(conName, this.stage);
            if (!container.isPresent()) throw new IllegalArgumentException(conName);
            return container(container.get());
        }

        public NonCDBBuilder logger(UpgLogger logger) {
            this.logger = logger;
            return this;
        }

        public NonCDBBuilder stage(Stage stage) {
            this.stage = stage;
            this.xmlDir = stage.getDirectory();
            return this;
        }

        /**
         * Performs no checks itself. The constructor calls methods on uc and stage, so both must
         * be set, along with container for the PDB options lookup.
         */
        public NonCDBToPDBProperties build() {
            return new NonCDBToPDBProperties(this);
        }

        private String getXmlDir() {
            return this.uc.path(this.xmlDir.name());
        }
    }

    public UpgradeConfig getUc() {
        return uc;
    }

    public Container getContainer() {
        return container;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public int getConvertJob() {
        return convertJob;
    }

    public Stage getStage() {
        return stage;
    }

    public String getXmlDescFullPath() {
        return xmlDescFullPath;
    }

    public String getTempPath() {
        return tempPath;
    }

    public Database getOriginalDB() {
        return originalDB;
    }

    public Database getTargetCDBDB() {
        return targetCDBDB;
    }

    public ExecuteSql getOriginalDBSql() {
        return originalDBSql;
    }

    public ExecuteSql getTargetCDBSql() {
        return targetCDBSql;
    }

    public List<Process> getProcessList() {
        return processList;
    }

    public void addProcess(Process process) {
        this.processList.add(process);
    }

    public boolean isAbortInitiated() {
        return abortInitiated;
    }

    void setAbortInitiated() {
        this.abortInitiated = true;
    }

    /**
     * Matches the XML directory whenever stage() was called on the builder.
     */
    public Directories getBaseDir() {
        return stage.getDirectory();
    }

    public String getTargetPdbName() {
        return targetPdbName;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getTaskStatus() {
        return taskStatus;
    }
}
