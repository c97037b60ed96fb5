/*
 * Converts the job's non-CDBs, already plugged into the target CDB, into PDBs by running an
 * ordered queue of conversion steps for each container. Construction does all the preparation: it
 * picks the PDB list entries whose cloned database is a non-CDB, opens the other matching PDBs
 * read-write as a side effect, and gives each non-CDB its own log file and properties object.
 * executeNonCDBToPDBs then drains the queues container by container, in PDB list order, so a step
 * runs at most once per relocator instance.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.AbstractNonCDBToPDB;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ImportTDEKeys;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.NonCDBToPDBSQL;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.ValidateNewPDB;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * Relocates the data Files from the non-CDBs to the PDBs. This class will also
 * do additional operations related with external key security files and settings.
 * 
 * With this framework, new steps can be easily added, for example a verify step
 * at the end of the process.
 * 
 */
public class NonCDBToPDBRelocator extends BackBone implements Stoppable {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc ;
    private final UpgLogger logger ;
    /**
     * Insertion-ordered, so containers convert in the order mapConversions produced them. Each
     * queue holds the SQL conversion, TDE key import and validation steps, and it empties as the
     * steps run.
     */
    private final Map<Container, Queue<AbstractNonCDBToPDB>> conversions = new LinkedHashMap<>();
    
    public NonCDBToPDBRelocator(UpgradeConfig uc, UpgLogger logger, int jobId) {
        // Must come first, because mapConversions, called just below, reads the job id back
        // through getJob() for every properties object.
        this.setJobId(jobId);
        this.logger = logger;
        this.uc = uc;
        for (Map.Entry<Container, NonCDBToPDBProperties> e : mapConversions().entrySet()) {
            // All three steps of a container get the same NonCDBToPDBProperties instance, so the
            // processes and abort state they record there are shared among them.
            Queue<AbstractNonCDBToPDB> steps = new LinkedList<>(Arrays.asList(
                    new NonCDBToPDBSQL(e.getValue()),
                    new ImportTDEKeys(e.getValue()),
                    new ValidateNewPDB(e.getValue())
            ));
            this.conversions.put(e.getKey(), steps);
        }
    }

    /**
     * Maps all the conversions that we have to handle in the PDBs that we will
     * execute later.
     * 
     * @return A {@link java.util.Map} of {@link oracle.upgrade.commons.pojos.Container}
     * and {@link oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties}
     * that holds all the preparations for the execution.
     */
    private Map<Container, NonCDBToPDBProperties> mapConversions() {
        logger.info(lang.entxt("START"));
        Map<Container, NonCDBToPDBProperties> map = new LinkedHashMap<>();
        List<Container> containers = this.findNonCDBToPDBContainers();
        // Initializes logs and properties for each of the conversions
        //
        for (Container conn : containers) {
            // For container SALES this gives noncdb_to_pdb_sales.log once lowercased below. The
            // file is placed in the NONCDB_TO_PDB_DIR path of the config.
            String lName = "noncdb_to_pdb_" + conn.getName() + ".log";
            // Shares the job logger's local and incident loggers and copies its debug flag, so
            // each container log uses the same debug level as the job.
            UpgLogger nonCDBToPDBLogger = new UpgLoggerBuilder(uc.path(Directories.NONCDB_TO_PDB_DIR.name()))
                    .newAppender(lName.toLowerCase())
                    .shareLocalLoggers(logger)
                    .shareIncidentLoggers(logger)
                    .debug(logger.isDebug())
                    .create();
            map.put(conn, new NonCDBToPDBProperties.NonCDBBuilder().job(this.getJob().getJobId())
                    .logger(nonCDBToPDBLogger).uc(this.uc).container(conn).stage(Stage.NONCDBTOPDB)
                    .build());
        }
        logger.info(lang.entxt("END"));
        return map;
    }

    
    /**
     * Finds the containers that are non-CDBs to be converted into PDBs, and
     * opens the ones that already are PDBs in read-write mode.
     * 
     * @return List of Non-CDBs to convert to PDBs after upgrade.
     */
    private List<Container> findNonCDBToPDBContainers() {
        logger.info(lang.entxt("START"));
        List<Container> noncdb2PDB = new ArrayList<>();
        // Register all PDBs for post check as set in the config file
        //
        List<Container> pdbs = new ArrayList<>();
        // Log
        StringBuilder sb = new StringBuilder();
        // Find the ones that are defined as Non-CDBs in the config file
        // and added to the upgcfg as PDBs
        // 
        for (Container conn : uc.getPdbList()) {
            logger.info(lang.entxt("NCTPR_M2", conn.getName()));
            for (ClonedDB clonedDB : uc.getClonedDBs()) {
                logger.info(lang.entxt("NCTPR_M3", clonedDB.getName(), conn.getName()));
                // Find which one we have to unplug from the source and plug
                // into target.
                //
                if (conn.getName().equalsIgnoreCase(clonedDB.getName())) {
                    if (!clonedDB.isNonCDB()) {
                        pdbs.add(conn);
                    } else {
                        sb.append(clonedDB.getName()).append(",");    
                        noncdb2PDB.add(conn);
                    }
                }
            }
        }

        // This runs during construction of the relocator, so building one already opens the
        // regular PDBs read-write, using the POSTCHECKS stage.
        Database database = Database.useSmartDB(this.logger, uc, Stage.POSTCHECKS);
        for (Container conn : pdbs) {
            database.dbOpenPDB(DBOpenMode.READ_WRITE, conn.getName());
        }

        // Drop the trailing separator, if any
        if (sb.length() > 0) {
            // Turns "A,B," into "A,B" for the log message. With no non-CDBs, the message gets an
            // empty list.
            sb.deleteCharAt(sb.length() - 1);
        }
        logger.info(lang.entxt("NCTPR_M1", sb.toString()));
        logger.info(lang.entxt("END"));
        return noncdb2PDB;
    }
    
    /**
     * Here we will execute the conversion of the non-CDB to PDBs by running each
     * one of the steps in order.
     * 
     * @throws AutoUpgException If any of the steps fails.
     */
    public void executeNonCDBToPDBs() throws AutoUpgException {
        logger.info(lang.entxt("START"));

        try {
            for (Map.Entry<Container, Queue<AbstractNonCDBToPDB>> e : conversions.entrySet()) {
                Container conn = e.getKey();
                Queue<AbstractNonCDBToPDB> taskQueue = e.getValue();
                AbstractNonCDBToPDB currentTask;
                // Loop for each queue to execute its actions
                //
                while ((currentTask = taskQueue.poll()) != null) {
                    logger.info(lang.entxt("NCTPR_M4", conn.getName()));
                    String taskName = Utilities.getClassName(currentTask.getClass());
                    logger.info(lang.entxt("STARTING_TASK", taskName));
                    currentTask.action();
                    logger.info(lang.entxt("ENDING_TASK", taskName));
                }
            }
        } catch (AutoUpgException au) {
            logger.error(au.getMessage(), au);
            throw au;
        }
        logger.info(lang.entxt("END"));
    }

    @Override
    public void stopNow() {
    }
}
