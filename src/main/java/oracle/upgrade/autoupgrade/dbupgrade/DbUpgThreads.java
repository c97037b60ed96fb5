package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.errors.UPG1405;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradePercentage;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;

/**
 * Drives the catctl upgrade of a database: the non-CDB, or CDB$ROOT followed by the PDBs,
 * level by level, several PDBs at a time. Each database or container is upgraded by a
 * CallUpgrade watched by a CatctlThreadMon; all monitors share one percentage table.
 */
final class DbUpgThreads extends BackBone {
    private static final String CDB_ROOT = "CDB$ROOT";
    private static final long MAX_JOIN_SLEEP = 20000L;
    /** PDB levels in upgrade order: plain PDBs and application roots, root clones, application PDBs */
    private static final UpgradeLevel[] PDB_LEVELS = {UpgradeLevel.ONE, UpgradeLevel.TWO, UpgradeLevel.FOUR};

    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final int jobId;
    private final ExecuteProcess executeProcess;
    private final String formattedDate;
    private final Date todaysDate;
    private final boolean isFirstExecution;
    private final String dbName;
    private final String stageName;
    private final Database database;
    private final DbUpgUtils dbUpgUtils;
    private final DbUpgOpen dbUpgOpen;
    private final Utilities utilities;

    private final TableBuilder<UpgradePercentage> tableBuilder = new TableBuilder<>();
    private final List<UpgradePercentage> upgradePercentages = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable = new ConcurrentHashMap<>();

    DbUpgThreads(UpgradeConfig upgCfg, UpgLogger logger, int jobId, ExecuteProcess executeProcess,
                 String formattedDate, Date todaysDate, boolean isFirstExecution) {
        setJobId(jobId);
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.jobId = jobId;
        this.executeProcess = executeProcess;
        this.formattedDate = formattedDate;
        this.todaysDate = todaysDate;
        this.isFirstExecution = isFirstExecution;
        this.dbName = upgCfg.getDbName();
        this.stageName = getJob().getStageName();
        this.database = Database.useTarget(logger, upgCfg, stageName);
        this.dbUpgUtils = new DbUpgUtils(upgCfg, logger);
        this.dbUpgOpen = new DbUpgOpen(upgCfg, logger, jobId, stageName);
        this.utilities = new Utilities(logger);

        tableBuilder.addColumn(upgCfg.isCdb() ? "CONTAINER" : "DATABASE", UpgradePercentage::getConName);
        tableBuilder.addColumn("PERCENTAGE", UpgradePercentage::getPercentage);
        percentagesTable.put(dbName, upgradePercentages);
    }

    /**
     * Upgrades the non-CDB, or CDB$ROOT and then the PDBs. CDB$ROOT is skipped when the PDBs were
     * plugged into a target CDB, whose root is already upgraded.
     *
     * @return 0 if every upgrade succeeded, else non zero
     * @throws AutoUpgException when an upgrade could not be run
     */
    int upgradeDriver() throws AutoUpgException {
        int retStat = 0;
        logger.info(lang.entxt("START"));

        if (!upgCfg.isCdb()) {
            retStat = dbUpgrade(null, UpgradeLevel.ZERO);
        } else {
            // proactive fixups upgrade CDB$ROOT (RootDB) and the PDBs (PDBs) in stages of their own
            final boolean rootUpgraded = upgCfg.getWorkOption() == WorkOption.unplugRelocate
                    || upgCfg.getWorkOption().pluginBeforeUpgrade()
                    || getJobContext(ContextValues.smart_pdbs_execution).isPresent();
            if (!rootUpgraded) {
                retStat = dbUpgrade(CDB_ROOT, UpgradeLevel.ZERO);
            }
            if (retStat == 0 && !getJobContext(ContextValues.smart_root_execution).isPresent()) {
                retStat = upgradePdbs();
            }
        }

        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Upgrades one database or container with catctl while a monitor reports its progress.
     *
     * @param containerName CDB$ROOT or PDB name, null for a non-CDB
     * @param upgradeLevel  upgrade level of the container
     * @return 0 on success, else non zero
     * @throws AutoUpgException auto upgrade exception
     */
    int dbUpgrade(String containerName, UpgradeLevel upgradeLevel) throws AutoUpgException {
        final String dbNamDsp = containerName != null ? (dbName + "-" + containerName) : dbName;
        int retStat;
        logger.info(lang.entxt("START"));

        addPercentageRow(containerName != null ? containerName : dbName);

        // CDB$ROOT and the non-CDB were opened for upgrade by DbUpgrade
        if (containerName != null && !upgCfg.isContainerRoot(containerName)) {
            retStat = dbUpgOpen.openPdb(database, containerName, upgradeLevel != UpgradeLevel.FOUR, upgradeLevel);
            if (retStat != 0) {
                logger.error(lang.entxt("UPGRADE_FAILED", dbNamDsp), lang.txt("UPGRADE_FAILED", dbNamDsp));
                updateDetails(lang.txt("UPGRADE_FAILED", dbNamDsp));
                logger.info(lang.entxt("STOP"));
                return retStat;
            }
        }

        final CheckForErrors checkForErrors = new CheckForErrors(upgCfg.getTargetHome(), upgCfg.getSID(),
                logger, dbName, jobId, stageName);
        final File resumeFile = new File(dbUpgUtils.getResumeName(containerName, dbName));
        final long maxNoOfPhases = dbUpgUtils.getPhaseCount(utilities, checkForErrors, executeProcess, containerName);
        final String catctlLogFile = dbUpgUtils.getCatctlLogFile(containerName, dbName.toLowerCase(), false, formattedDate);

        final CatctlThreadMon catctlThreadMon = new CatctlThreadMon(upgCfg, catctlLogFile, resumeFile, logger,
                containerName, utilities, maxNoOfPhases, todaysDate, tableBuilder, upgradePercentages,
                percentagesTable, jobId);
        final CallUpgrade callUpgrade = new CallUpgrade(containerName, database, upgCfg, logger, checkForErrors,
                resumeFile, formattedDate, dbUpgUtils, isFirstExecution, jobId);

        final Thread monitor = catctlThreadMon.getCatctlThreadMonitorId();
        monitor.start();
        retStat = 1;
        try {
            retStat = callUpgrade.doUpgrade();
        } finally {
            catctlThreadMon.stopExecuting(retStat);
            try {
                monitor.join(MAX_JOIN_SLEEP);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        if (retStat == 0) {
            // Lets a later run skip this container
            final String successFile = dbUpgUtils.getSuccessFailureName(containerName, dbName) + ".success";
            try {
                new File(successFile).createNewFile();
            } catch (IOException e) {
                logger.info(lang.entxt("CREATE_FILE_FAILED", successFile, e.getMessage()));
            }
        }

        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Upgrades the PDBs level by level; a level starts only when the previous one succeeded.
     */
    private int upgradePdbs() throws AutoUpgException {
        final DbUpgCallList dbUpgCallList = new DbUpgCallList(database, upgCfg, logger, jobId, dbUpgOpen,
                stageName, this);
        final int pdbsToRun = dbUpgUtils.getNumofPdbsToRun(PDBUpgUtils.calculateParallelPdbUpgrades(upgCfg),
                isFirstExecution, upgCfg);
        final ExecutorService service = Executors.newFixedThreadPool(pdbsToRun,
                oracle.upgrade.commons.helpers.Utilities.threadPoolFactory("pdbupg-" + jobId));
        try {
            for (UpgradeLevel upgradeLevel : PDB_LEVELS) {
                final List<Callable<Integer>> tasks = dbUpgCallList.createPdbUpgradeList(upgradeLevel, dbUpgUtils);
                final int retStat = runTasks(service, tasks);
                if (retStat != 0) {
                    return retStat;
                }
            }
        } finally {
            service.shutdownNow();
        }
        return 0;
    }

    /**
     * Runs the PDB upgrades of one level and waits for all of them.
     *
     * @return 0 if all succeeded, else 1
     * @throws AutoUpgException the first error raised by a PDB upgrade, once all have ended
     */
    private int runTasks(ExecutorService service, List<Callable<Integer>> tasks) throws AutoUpgException {
        int retStat = 0;
        AutoUpgException firstError = null;
        final List<Future<Integer>> futures;
        try {
            futures = service.invokeAll(tasks);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            final String msgloc = lang.txt("UPGRADE_INTERRUPT_EXCEPTION", dbName);
            logger.error(lang.entxt("UPGRADE_INTERRUPT_EXCEPTION", dbName), e, msgloc);
            throw new AutoUpgException(new UPG1405().getError() + "#" + msgloc);
        }
        for (Future<Integer> future : futures) {
            try {
                if (future.get() != 0) {
                    retStat = 1;
                }
            } catch (ExecutionException e) {
                retStat = 1;
                if (firstError == null && e.getCause() instanceof AutoUpgException) {
                    firstError = (AutoUpgException) e.getCause();
                } else {
                    logger.error(lang.entxt("EXCEPTION_ERROR"), e.getCause());
                }
            } catch (InterruptedException e) {
                retStat = 1;
                Thread.currentThread().interrupt();
            }
        }
        if (firstError != null) {
            throw firstError;
        }
        return retStat;
    }

    /**
     * Adds the row of a database or container to the percentage table shown by the monitors.
     */
    private synchronized void addPercentageRow(String conName) {
        for (UpgradePercentage upgradePercentage : upgradePercentages) {
            if (upgradePercentage.getConName().equalsIgnoreCase(conName)) {
                return;
            }
        }
        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        upgradePercentages.add(new UpgradePercentage(conName, lang.txt("UPGRADE_COMPLETED", percentFormat.format(0))));
    }
}
