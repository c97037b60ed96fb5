/*
 * Copies an Oracle database's wallet files (ewallet.p12 and cwallet.sso) and the sqlnet.ora wallet
 * parameters from the source home to the target home during an upgrade job. copyWallet first
 * merges the source sqlnet.ora wallet entries into the target sqlnet.ora. It then resolves both
 * wallet directories and copies the two files locally. For a Clusterware resource it then repeats
 * the file copy on every other node. The wallet directory comes from the pfile WALLET_ROOT, then
 * sqlnet.ora, then a default under ORACLE_BASE or ORACLE_HOME. Any local failure raises UPG1509
 * before any remote node is touched.
 */
package oracle.upgrade.autoupgrade.utils.wallet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1509;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.pojos.WalletFile;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.rac.ClusterwareUtils;

/**
 * This class is used for handling wallet files and sqlnet.ora
 */
public class Wallet extends BackBone {

    /**
     * Message catalog; entxt feeds the log text and txt the second text handed to logger.warn.
     */
    private final Language lang = Language.getInstance();
    private static final String WALLET_ROOT_PARAM = "WALLET_ROOT";
    private static final String ENCRYPTION_WALLET_LOCATION = "ENCRYPTION_WALLET_LOCATION";
    private static final String WALLET_LOCATION = "WALLET_LOCATION";
    /**
     * Property inside a sqlnet.ora wallet definition whose value is taken as the wallet directory.
     */
    private static final String DIRECTORY_PROPERTY = "DIRECTORY";

    private final ExecutionEnv sourceEnv;
    private final ExecutionEnv targetEnv;
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    /**
     * Set by copyWalletLocally to the combined merge-and-copy result and read by
     * copyWalletOuterNodes to decide whether remote nodes are processed.
     */
    private boolean makeCopy = false;

    /**
     * Creates an instance of Wallet for the given configuration and job id
     *
     * @param upgCfg upgrade configuration
     * @param logger configuration logger
     * @param jobId  id of the job
     */
    public Wallet(final UpgradeConfig upgCfg, final UpgLogger logger, final int jobId) {
        // Derives the source and target environments from the configuration, so callers that need
        // other environments use the five-argument constructor.
        this(upgCfg, logger, jobId, ExecutionEnv.getSourceEnv(upgCfg), ExecutionEnv.getTargetEnv(upgCfg));
    }

    /**
     * Creates an instance of Wallet for the given configuration and job id and ExecutionEnvs
     *
     * @param upgCfg   upgrade configuration
     * @param logger   configuration logger
     * @param jobId    id of the job
     * @param sourceEnv source environment
     * @param targetEnv target environment
     */
    public Wallet(final UpgradeConfig upgCfg, final UpgLogger logger, final int jobId, final ExecutionEnv sourceEnv, final ExecutionEnv targetEnv) {
        setJobId(jobId);
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.sourceEnv = sourceEnv;
        this.targetEnv = targetEnv;
    }


    /**
     * This method is used to copy the wallets (if necessary)
     * to the target home.
     *
     * @throws AutoUpgException if the files cannot be copied (permission, missing target location...)
     */
    public void copyWallet() throws AutoUpgException {
        // The local step runs first and throws UPG1509 when it fails, so the remote copy is
        // reached only after a successful local copy.
        copyWalletLocally();
        if (upgCfg.getRACInfo().isClusterwareResource()) {
            copyWalletOuterNodes();
        }
    }


    /**
     * Returns normally only when both the sqlnet.ora merge and the file copy succeeded; otherwise
     * it logs a warning and throws UPG1509.
     */
    private void copyWalletLocally() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("WALLET_COPY"));
        // The merge is done before the locations are resolved, so the target lookup can already
        // see what the merge wrote to the target sqlnet.ora. Both steps always run, because each
        // result is stored before they are combined.
        boolean mergeOK = mergeSourceSqlnetWithTarget(); //step 1: update sqlnet.ora
        // Java evaluates the arguments left to right, so the source location is resolved before
        // the target one, and both after the merge above.
        boolean copyOK = copyWalletFiles(getWalletLocation(sourceEnv), getWalletLocation(targetEnv)); //step 2: copy files if necessary
        boolean status = mergeOK && copyOK;
        makeCopy = status;
        if (!status) {
            // The warning is logged before END and STOP, so the closing log lines still appear
            // when the method then throws.
            logger.warn(lang.entxt("WALLET_ISSUE", upgCfg.getSID()),
                    lang.txt("WALLET_ISSUE", upgCfg.getSID()));
        }
        logger.info(lang.entxt("END") + lang.entxt("WALLET_COPY"));
        logger.info(lang.entxt("STOP"));
        if (!status) {
            throw new UPG1509();
        }
    }

    /**
     * Visits each cluster node except the local one and copies the wallet files there; an
     * exception from one node stops the loop, so later nodes are not processed.
     */
    private void copyWalletOuterNodes() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("WALLET_COPY"));
        if (!makeCopy) {
            return;
        }
        for (Instance instance : upgCfg.getRACInfo().getNodes()) { //we go over each node
            final String iName = instance.getInstanceName();
            // The node whose instance name matches the configured instance was already handled by
            // copyWalletLocally.
            if (iName.equals(upgCfg.getInstanceName())) { //we skip the current node
                logger.info(lang.entxt("ORATAB_M1",
                        instance.getHostName()));
                continue;
            }
            copyWalletToNode(instance);
        }
        logger.info(lang.entxt("END") + lang.entxt("WALLET_COPY"));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Both locations are resolved from local pfile and sqlnet.ora data and then checked on the
     * remote host, so every node is assumed to use the same directory layout. An IOException from
     * either file copy is rethrown as AutoUpgException.
     */
    private void copyWalletToNode(Instance instance) throws AutoUpgException {
        try {
            final String hostname = instance.getHostName();
            logger.info(lang.entxt("START"));
            logger.info(lang.entxt("BEGIN") + hostname);
            String source = getWalletLocation(sourceEnv);
            String target = getWalletLocation(targetEnv);
            boolean remoteSourceExists = ClusterwareUtils.fileExists(source, hostname, logger);
            boolean remoteTargetExists = ClusterwareUtils.fileExists(target, hostname, logger);
            // When the two paths are equal and exist on the node, the wallet is already in place
            // there. When the paths are equal but missing, the code falls through, and the
            // per-file copy then finds no source and returns.
            if (source.equals(target) && remoteSourceExists && remoteTargetExists) {
                logger.info(lang.entxt("WALLET_M1", source, hostname));
                return;            //nothing to do then...
            }
            Path ewalletSource = WalletFile.EWALLET.getFileName(source);
            Path ewalletTarget = WalletFile.EWALLET.getFileName(target);
            // The ewallet copy comes first; if it throws, the cwallet copy for this node is not
            // attempted.
            copyWalletToTargetToRemoteNode(instance, ewalletSource, ewalletTarget);
            Path cwalletSource = WalletFile.CWALLET.getFileName(source);
            Path cwalletTarget = WalletFile.CWALLET.getFileName(target);
            copyWalletToTargetToRemoteNode(instance, cwalletSource, cwalletTarget);
            logger.info(lang.entxt("END") + hostname);
            logger.info(lang.entxt("STOP"));
        } catch (IOException e) {
            throw new AutoUpgException(e.getMessage(), e);
        }
    }

    /**
     * Copies one file on the remote host through ClusterwareUtils. A missing source or an existing
     * target ends the call without an exception, so the caller goes on to the next file. A
     * directory, permission or copy failure throws IOException.
     */
    private void copyWalletToTargetToRemoteNode(Instance instance, Path source, Path target) throws IOException {
        String hostname = instance.getHostName();
        boolean sourceExists = ClusterwareUtils.fileExists(source.toString(), hostname, logger);
        if (!sourceExists) {
            logger.info(lang.entxt("FILE_DOES_NOT_EXIST_M1", source.toString(), hostname));
            return; //nothing to do
        }
        boolean targetExists = ClusterwareUtils.fileExists(target.toString(), hostname, logger);
        // An existing remote target is never overwritten; unlike the local copy, this case only
        // warns and does not count as a failure.
        if (targetExists) {
            logger.warn(lang.entxt("FILE_EXISTS_M1", target, hostname),
                    lang.txt("FILE_EXISTS_M1", target, hostname));
            return; //nothing to do
        }
        Path targetDir = target.getParent();
        boolean targetDirExists = ClusterwareUtils.directoryExists(targetDir.toString(), hostname, logger);
        if (!targetDirExists) {
            try {
                boolean makeDir = ClusterwareUtils.remoteMkDirs(targetDir.toString(), hostname, logger);
                // A false result from remoteMkDirs becomes an IOException, so it goes through the
                // same catch as a thrown error: warn once, then rethrow.
                if (!makeDir) {
                    throw new IOException(lang.entxt("MKDIR_FAILED_M1", targetDir, hostname));
                }
            } catch (IOException e) {
                logger.warn(lang.entxt("MKDIR_FAILED_M1", targetDir, hostname),
                        lang.txt("MKDIR_FAILED_M1", targetDir, hostname));
                throw e; //can't go any further
            }
        }
        boolean sourceIsReadable = ClusterwareUtils.remoteFileIsReadable(source.toString(), hostname, logger);
        boolean targetDirIsWriteable = ClusterwareUtils.remoteFileIsWriteable(targetDir.toString(), hostname, logger);
        // Readability of the source and writability of the target directory are both checked on
        // the remote host before the copy; either failing is reported as a copy failure.
        if (sourceIsReadable && targetDirIsWriteable) {
            try {
                logger.info(lang.entxt("COPY_FILE_M1", source, target, hostname),
                        lang.txt("COPY_FILE_M1", source, target, hostname));
                ClusterwareUtils.remoteLocalCopy(source.toString(), target.toString(), hostname, logger);
            } catch (IOException e) {
                logger.warn(lang.entxt("COPY_FILE_FAILED_M1", source.toString(), target.toString(), hostname),
                        e,
                        lang.txt("COPY_FILE_FAILED_M1", source.toString(), target.toString(), hostname));
                throw e;
            }
        } else {
            logger.warn(lang.entxt("COPY_FILE_FAILED_M1", source.toString(), target.toString(), hostname),
                    lang.txt("COPY_FILE_FAILED_M1", source.toString(), target.toString(), hostname));
            throw new IOException(lang.entxt("COPY_FILE_FAILED_M1", source.toString(), target.toString(), hostname));
        }

    }

    /**
     * Returns the wallet location for the given ExecutionEnv.
     * The algorithm is the following:
     * 1/ the WALLET_ROOT parameter of the pfile is used (with "tde" appended)
     * 2/ if not set, the location of the oracle wallet is searched in the sqlnet.ora
     * (ENCRYPTION_WALLET_LOCATION, then WALLET_LOCATION)
     * 3/ if it does not return anything, then it is assumed that it will be in $ORACLE_BASE/admin/[db_unique_name]/wallet
     * 4/ for $ORACLE_BASE variable, it could be $ORACLE_BASE or $ORACLE_HOME depending what is set
     *
     * @param env selectdb for source or target
     * @return the wallet directory
     * @throws AutoUpgException if there is an issue getting the wallet location
     */
    public String getWalletLocation(ExecutionEnv env) throws AutoUpgException {
        // WALLET_ROOT takes priority over anything in sqlnet.ora. For example, a pfile value
        // '/u01/wallet' comes back from getWalletRoot as /u01/wallet/tde, assuming a / separator.
        String walletRoot = getWalletRoot(env); //try to get the WALLET_ROOT in the pfile
        String walletLocation;
        if (walletRoot != null) {
            walletLocation = env.replaceWithEnv(walletRoot, '$', null);
            logger.info(lang.entxt("WALLET_ENV_REPLACEMENT", walletRoot, walletLocation));
        } else {
            // Reached only when the pfile has no WALLET_ROOT; the sqlnet.ora used is the one
            // getSqlNetFile picks for this environment.
            String sqlnetWalletLocation = getWalletLocationFromSqlNet(getSqlNetFile(env)); //try to get it from the sqlnet.ora
            if (sqlnetWalletLocation != null) {
                walletLocation = env.replaceWithEnv(sqlnetWalletLocation, '$', null);
                logger.info(lang.entxt("WALLET_ENV_REPLACEMENT", sqlnetWalletLocation, walletLocation));
            } else { //handle the case of automatic login only for which admin/[dbname]/wallet
                // "N/A" stands for an absent ORACLE_BASE. With ORACLE_BASE /u01/app/oracle and
                // db_unique_name ORCL, the result is /u01/app/oracle/admin/ORCL/wallet; without
                // ORACLE_BASE, the ORACLE_HOME path takes its place.
                String oracleBase = env.getOracleBase().orElse("N/A");
                String rootLocation = (!oracleBase.equals("N/A")) ? oracleBase : env.getOracleHome();
                walletLocation = String.join(Constants.FILE_SEP, rootLocation, "admin", upgCfg.getDbUniqueName(), "wallet");
            }
        }
        logger.info(lang.entxt("WALLET_DIRECTORY", env.getOracleHome(), walletLocation));
        return walletLocation;
    }

    /**
     * TNS_ADMIN is used only when it is set and already holds a sqlnet.ora; otherwise
     * ORACLE_HOME/network/admin is used, whether or not the file exists there.
     */
    private SqlNetFile getSqlNetFile(ExecutionEnv env) {
        String tnsDirectory = env.getTNSAdmin().orElse("N/A");
        String sqlnetFileLocation;
        if (!tnsDirectory.equals("N/A") && Files.exists(Paths.get(tnsDirectory, NetworkFile.SQLNET.val()))) {
            sqlnetFileLocation = tnsDirectory;
        } else {
            sqlnetFileLocation = String.join(Constants.FILE_SEP, env.getOracleHome(), "network", "admin");
        }
        logger.info(lang.entxt("WALLET_SQLNET_DIRECTORY", env.getOracleHome(), sqlnetFileLocation));
        return new SqlNetFile(Paths.get(sqlnetFileLocation, NetworkFile.SQLNET.val()), logger);
    }


    /**
     * This method is used to add to the target sqlnet.ora the parameter
     * from the source (ENCRYPTION_WALLET_LOCATION or WALLET LOCATION) if necessary.
     * A parameter is only added when it is defined on the source
     * and not yet defined on the target.
     *
     * @return true if sqlnet update OK, else false
     */
    public boolean mergeSourceSqlnetWithTarget() {
        logger.info(lang.entxt("START"));
        SqlNetFile sourceSqlNet = getSqlNetFile(sourceEnv);
        String sourceWalletLocation = getWalletLocationFromSqlNet(sourceSqlNet);
        // With no wallet location in the source sqlnet.ora there is nothing to carry over, so the
        // target file is left untouched and the merge counts as successful.
        if (sourceWalletLocation == null) {
            logger.info(lang.entxt("WALLET_NO_LOCATION", sourceSqlNet.toString(), upgCfg.getSID()));
            logger.info(lang.entxt("END"));
            return true;
        }
        // Unlike getSqlNetFile, this uses TNS_ADMIN whenever it is set, even if it holds no
        // sqlnet.ora yet. Creating the file there below makes the getSqlNetFile call at the next
        // step pick that same directory.
        Path targetSqlnetPath = Paths.get(targetEnv.getTNSAdmin().orElse(String.join(Constants.FILE_SEP, targetEnv.getOracleHome(), "network", "admin")), NetworkFile.SQLNET.val());
        // Files.createFile fails when the directory itself is missing, and that failure makes the
        // whole merge return false.
        if (!Files.exists(targetSqlnetPath)) {
            try {
                logger.info(lang.entxt("CREATE_FILE", targetSqlnetPath.toString()));
                Files.createFile(targetSqlnetPath);
            } catch (IOException e) {
                logger.warnBoth("CREATE_FILE_FAILED", targetSqlnetPath.toString(), e.toString());
                return false;
            }
        }
        SqlNetFile targetSqlNet = getSqlNetFile(targetEnv);
        boolean addedToTargetOK = true;
        // Each of the two parameters is handled on its own, so both can be added in the same run;
        // a failure to add one does not stop the other.
        for (String currentParameter : Arrays.asList(ENCRYPTION_WALLET_LOCATION, WALLET_LOCATION)) {
            String sourceDefinition = sourceSqlNet.getDefinition(currentParameter);
            String targetDefinition = targetSqlNet.getDefinition(currentParameter);
            logger.info(lang.entxt("WALLET_PARAMETER_DETAILS", currentParameter, sourceDefinition, targetDefinition));
            if (sourceDefinition == null) {
                logger.info(lang.entxt("WALLET_SOURCE_NOT_DEFINED", currentParameter, sourceSqlNet.toString()));
                continue;
            }
            // An existing target definition is kept as is and never replaced by the source one.
            if (targetDefinition != null) {
                logger.info(lang.entxt("WALLET_TARGET_DEFINED", currentParameter, targetSqlNet.toString()));
                continue;
            }
            String walletLocation = sourceSqlNet.getPropertyValue(currentParameter, DIRECTORY_PROPERTY);
            if (walletLocation == null) {
                logger.info(lang.entxt("WALLET_NO_LOCATION", sourceSqlNet.toString(), upgCfg.getSID()));
                continue;
            }
            // The source home path is replaced as plain text wherever it appears. For example,
            // DIRECTORY=/u01/src/wallet with source home /u01/src and target home /u01/tgt becomes
            // DIRECTORY=/u01/tgt/wallet.
            String newtargetDefinition = sourceDefinition.replace(upgCfg.getSourceHome(), upgCfg.getTargetHome());
            logger.info(lang.entxt("WALLET_ADD_PARAM", currentParameter, targetSqlNet.toString()));
            // The leading "PARAMETER =" text, with any spaces before the equals sign, is removed,
            // so only the value part of the definition is passed to addParameter.
            if (!targetSqlNet.addParameter(newtargetDefinition.replaceAll(currentParameter + "\\s*=", ""), currentParameter, null)) {
                logger.warn(lang.entxt("WALLET_NO_UPDATE", currentParameter, targetSqlNet.toString()),
                        lang.txt("WALLET_NO_UPDATE", currentParameter, targetSqlNet.toString()));
                addedToTargetOK = false;
            }
        }
        // writeUpdatedFile is called first so the file is always written, even when adding a
        // parameter has already failed; both results must be true for success.
        addedToTargetOK = targetSqlNet.writeUpdatedFile() && addedToTargetOK;
        logger.info(lang.entxt("END"));
        return addedToTargetOK;
    }

    /**
     * Opens the two files (ewallet.p12 and cwallet.sso) and performs a copy if necessary.
     * If the files do not exist, do nothing.
     *
     * @param source wallet source location
     * @param target wallet target location
     * @return true if copy went well
     */
    private boolean copyWalletFiles(String source, String target) throws AutoUpgException {
        // Throws AutoUpgException when the symlinks cannot be resolved or the same-file check
        // fails. Otherwise it tries both files and returns true only when neither copy reported a
        // failure.
        Path sourcePath;
        Path targetPath;
        // After symlinks are resolved, two different path strings that lead to one directory are
        // found to be the same, and nothing is copied.
        try { //get rid of symlinks to avoid copying to the same file anyway
            sourcePath = Utilities.getPathNoSymlinks(Paths.get(source));
            targetPath = Utilities.getPathNoSymlinks(Paths.get(target));
        } catch (IOException e) {
            throw new AutoUpgException(e.getMessage(), e);
        }
        try {
            if (Files.exists(sourcePath) && Files.exists(targetPath) && Files.isSameFile(sourcePath, targetPath)) {
                logger.info(lang.entxt("WALLET_COPY_SOURCE_TARGET_SAME", source));
                return true;
            } else if (sourcePath.equals(targetPath)) {
                logger.info(lang.entxt("WALLET_COPY_SOURCE_TARGET_SAME", source));
                return true;
            }
        } catch (IOException e) {
            throw new AutoUpgException(e.getMessage(), e);
        }
        // The file names are built from the original strings, not the resolved paths, so the copy
        // goes through any symlinks in them.
        Path targetEwallet = WalletFile.EWALLET.getFileName(target);
        Path targetCwallet = WalletFile.CWALLET.getFileName(target);
        boolean eCopyOK = copyToTargetIfNecessary(WalletFile.EWALLET.getFileName(source), targetEwallet, RollBackList.WALLET_EWALLET);
        // Both copies always run, because each result is stored before the two are combined.
        boolean cCopyOK = copyToTargetIfNecessary(WalletFile.CWALLET.getFileName(source), targetCwallet, RollBackList.WALLET_CWALLET);
        return eCopyOK && cCopyOK;
    }

    /**
     * A missing source counts as success, since there is nothing to copy. An existing target
     * counts as failure, because it is never overwritten. Files.copy is called without
     * REPLACE_EXISTING, so it would also refuse an existing target.
     */
    private boolean copyToTargetIfNecessary(Path source, Path target, RollBackList context) {
        Path targetDir = target.getParent();
        if (!Files.exists(source)) {
            logger.info(lang.entxt("FILE_DOES_NOT_EXIST", source.toString()));
            return true; //nothing to do
        }
        if (Files.exists(target)) {
            logger.warn(lang.entxt("FILE_EXISTS", target), lang.txt("FILE_EXISTS", target));
            return false;
        }
        if (!Files.exists(targetDir)) {
            try {
                Files.createDirectories(targetDir);
            } catch (IOException e) {
                logger.warn(lang.entxt("MKDIR_FAILED", targetDir), lang.txt("MKDIR_FAILED", targetDir));
                return false;
            }
        }
        if (Files.isReadable(source) && Files.isWritable(targetDir)) {
            try {
                logger.info(lang.entxt("COPY_FILE", source, target), lang.txt("COPY_FILE", source, target));
                Files.copy(source, target);
                // Only a file this method actually created is recorded in the job context, under
                // the name of the RollBackList entry.
                addJobContext(context.name(), target.toString());
                return true;
            } catch (IOException e) {
                logger.warn(lang.entxt("COPY_FILE_FAILED", source.toString(), target.toString()), e,
                        lang.txt("COPY_FILE_FAILED", source.toString(), target.toString()));
            }
        } else {
            logger.warn(lang.entxt("COPY_FILE_FAILED", source.toString(), target.toString()),
                    lang.txt("COPY_FILE_FAILED", source.toString(), target.toString()));
        }
        return false;
    }

    /**
     * ENCRYPTION_WALLET_LOCATION wins when both are defined; null means sqlnet.ora defines
     * neither.
     */
    private String getWalletParameterFromSqlNet(SqlNetFile sqlnet) {
        String walletParameter = null;
        if (sqlnet.getDefinition(Wallet.ENCRYPTION_WALLET_LOCATION) != null) {       //ENCRYPTION_WALLET_LOCATION
            walletParameter = Wallet.ENCRYPTION_WALLET_LOCATION;
        } else if (sqlnet.getDefinition(Wallet.WALLET_LOCATION) != null) { //WALLET_LOCATION
            walletParameter = Wallet.WALLET_LOCATION;
        }
        logger.info(lang.entxt("WALLET_PARAMETER", sqlnet.toString(), walletParameter));
        return walletParameter;
    }

    /**
     * The parameter is chosen only by whether it is defined. If ENCRYPTION_WALLET_LOCATION is
     * defined but has no DIRECTORY, the result is null, and WALLET_LOCATION is not tried.
     */
    private String getWalletLocationFromSqlNet(SqlNetFile sqlnet) {
        String walletParameter = getWalletParameterFromSqlNet(sqlnet);
        String walletLocation = (walletParameter != null) ? sqlnet.getPropertyValue(walletParameter, Wallet.DIRECTORY_PROPERTY) : null;
        logger.info(lang.entxt("WALLET_SQLNET_LOCATION", sqlnet.toString(), walletLocation));
        return walletLocation;
    }

    /**
     * The source environment reads the pfile from before the upgrade, and any other environment
     * reads the pfile used during the upgrade.
     */
    private String getWalletRoot(ExecutionEnv env) throws AutoUpgException {
        try {
            PFileManager pFileManager;
            if (env.getSelectDB() == ExecutionEnv.SelectDB.SOURCE) {
                pFileManager = PFileManager.newInstanceWithoutInstanceName(PFileLocation.getBeForePFile(upgCfg), logger);
            } else {
                pFileManager = PFileManager.newInstanceWithoutInstanceName(PFileLocation.getDuringPFile(upgCfg), logger);
            }
            String walletRootParam = pFileManager.readParamValFromPFile(WALLET_ROOT_PARAM);
            logger.info(lang.entxt("WALLET_ROOT_LOCATION", walletRootParam, env.getOracleHome()));
            // Single quotes are removed only after "tde" is appended, so quotes around the pfile
            // value do not stay in the path; a missing parameter gives null.
            return walletRootParam != null ? String.join(Constants.FILE_SEP, walletRootParam, "tde").replace("'", "") : null;
        } catch (IOException e) {
            throw new AutoUpgException(e.getMessage(), e);
        }
    }


}
