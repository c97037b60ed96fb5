package oracle.upgrade.autoupgrade.config.jvalid;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.autoupgrade.utils.pojos.RACPojo;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.PDBOptions;
import oracle.upgrade.commons.pojos.PdbConversionOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * <p>Validates the conversion of a non-cluster database into a PDB associated to a
 * container database that belongs to a clusterware.</p>
 *
 */
public class NonClusterIntoCluster implements Validable {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private String message;
    private String messageEN;
    private SQLException queryError;

    private NonClusterIntoCluster(UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * <p>Returns an instance of this class.</p>
     *
     * @param logger logging support
     * @return an instance of this class.
     */
    public static NonClusterIntoCluster newInstance(UpgLogger logger) {
        return new NonClusterIntoCluster(logger);
    }

    /**
     * <p>Applies to conversions in {@code DEPLOY} or {@code UPGRADE} mode on
     * non-Windows systems whose target is a clusterware resource.</p>
     *
     * @param puc       associated {@code UpgradeConfig} object
     * @param depMode   active deploy mode
     * @return true if test applies; otherwise, false
     */
    @Override
    public boolean appliesTo(UpgradeConfig puc, DeployMode depMode) {
        boolean mobility = (puc.getWorkOption() != WorkOption.normal);
        boolean ongoingOp = (depMode == DeployMode.DEPLOY || depMode == DeployMode.UPGRADE);

        return !Constants.IS_WINDOWS
                & mobility
                & ongoingOp  && puc.getTargetCluster().isClusterwareResource();
    }

    /**
     * <p>Passes if the source is a clusterware resource that can have shared storage.
     * Otherwise validates that the copy destinations of the PDBs ({@code unplugPlug})
     * or of the non-CDB are locations that can be accessed by the target clusterware.</p>
     *
     * @param puc       associated {@code UpgradeConfig} object
     * @param depMode   active deploy mode
     * @return true if configuration passes the test; otherwise, false
     */
    @Override
    public boolean isValidSetup(UpgradeConfig puc, DeployMode depMode) {
        logger.info(lang.entxt("START"));
        if (puc.getRACInfo().isClusterwareResource() && puc.getRACInfo().getDbType().canHaveSharedStorage()) {
            logger.info(lang.entxt("NCIR_M12"));
            return true;
        }

        ExecuteSql sql = ExecuteSql.execFromTargetCDB(logger, puc);

        switch (puc.getWorkOption()) {
            case unplugPlug:
                return validatePDBs(puc, sql);
            case sameverpdb:
            case noncdb2pdb:
            case noncdb20:
                return validateNonCDB(puc, sql);

            default:
                return true;
        }
    }

    private boolean validateNonCDB(UpgradeConfig puc, ExecuteSql sql) {
        logger.info(lang.entxt("START"));
        Optional<Container> container = puc.getContainer(puc.getSID());

        if (!container.isPresent()) {
            messageEN = lang.entxt("NCIR_M2", puc.getSID(), puc.getTargetCdb());
            message = lang.txt("NCIR_M2", puc.getSID(), puc.getTargetCdb());
            return false;
        }

        return reviewContainer(container.get(), puc, sql);
    }

    private boolean reviewContainer(Container container, UpgradeConfig puc, ExecuteSql sql) {
        logger.info(lang.entxt("START"));
        PDBOptions options = puc.getPdbOptions(container);

        if (options.getConversionOption().getBaseOption() == PdbConversionOption.BaseOption.NOCOPY) {
            messageEN = lang.entxt("NCIR_M2", container.getName(), puc.getTargetCdb());
            message = lang.txt("NCIR_M2", container.getName(), puc.getTargetCdb());
            return false;
        }

        Optional<List<PdbConversionOption.CRecord>> opc = options.getConversionOption().getCopyRecords();

        if (!opc.isPresent()) {
            messageEN = lang.entxt("NCIR_M2", container.getName(), puc.getTargetCdb());
            message = lang.txt("NCIR_M2", container.getName(), puc.getTargetCdb());
            return false;
        }

        queryError = null;
        List<String> datafilePaths = getCommonFilesystemPath(sql);
        boolean targetUsesOMF = targetCDBisOMF(sql);
        if (queryError != null) {
            logger.info(queryError.getMessage());
            messageEN = queryError.getMessage();
            message = queryError.getMessage();
            return false;
        }

        List<PdbConversionOption.CRecord> copyOptions = opc.get();

        List<String> pathsWithInvalidCopyPath = new ArrayList<>();
        for (PdbConversionOption.CRecord record : copyOptions) {
            if (!isUnderValidPath(puc, record, datafilePaths, targetUsesOMF, container))
                pathsWithInvalidCopyPath.add(record.toString());
        }

        return pathsWithInvalidCopyPath.size() == 0;
    }

    private boolean validatePDBs(UpgradeConfig puc, ExecuteSql sql) {
        logger.info(lang.entxt("START"));
        List<String> containersWithInvalidConf = new ArrayList<>();
        List<String> conErrorEn = new ArrayList<>();
        List<String> conError = new ArrayList<>();
        for (Container con : puc.getPdbList()) {
            if (!reviewContainer(con, puc, sql)) {
                containersWithInvalidConf.add(con.getName());
                conErrorEn.add(messageEN);
                conError.add(message);
            }
        }
        if (containersWithInvalidConf.size() == 0) return true;
        messageEN = lang.entxt("NCIR_M6", containersWithInvalidConf.toString())
                + Constants.NEW_LINE
                + String.join(Constants.NEW_LINE, conErrorEn);
        message = lang.txt("NCIR_M6", containersWithInvalidConf.toString())
                + Constants.NEW_LINE
                + String.join(Constants.NEW_LINE, conError);

        return false;
    }

    /**
     * <p>Confirms that the new name in {@code record} points to a disk group, mount point
     * or datafile location that the target clusterware can access.</p>
     *
     * @param record          path specification where files must be copied to
     * @param datafilePaths   list of datafile paths in CDB container
     * @param targetUsesOMF   true if target CDB uses OMF
     * @return true if container to copy points to a valid location on target system; otherwise, false.
     */
    private boolean isUnderValidPath(UpgradeConfig puc,
                                     PdbConversionOption.CRecord record,
                                     List<String> datafilePaths,
                                     boolean targetUsesOMF,
                                     Container container) {
        logger.info(lang.entxt("START"));
        String newName = record.getNewName();
        RACPojo targetCluster = puc.getTargetCluster();
        if (!targetCluster.isClusterwareResource()) return false;

        Optional<String> opcDiskGroups = targetCluster.getDiskGroups();

        if (opcDiskGroups.isPresent()) {
            String csvData = opcDiskGroups.get().replaceAll("\\s+", "").trim();
            String[] diskGroups = csvData.split(",");
            for (String diskgroup : diskGroups) {
                String cPath = newName.replaceAll("\\+", "");
                if (cPath.startsWith(diskgroup)) {
                    if (!targetUsesOMF) return true;
                    if (cPath.equals(diskgroup)) return true;
                    messageEN = lang.entxt("NCIR_M4", puc.getSID(), newName);
                    message = lang.txt("NCIR_M4", puc.getSID(), newName);
                    return false;
                }
            }
        } else {
            logger.info(lang.entxt("NCIR_M8", container.getName()));
        }

        String oldName = record.getOldName();
        File sourceDirectory = new File(oldName);
        if (!sourceDirectory.isAbsolute() || !sourceDirectory.isDirectory()) {
            logger.info(lang.entxt("NCIR_M7", container.getName(), oldName));
            messageEN = lang.entxt("NCIR_M7", container.getName(), oldName);
            message = lang.txt("NCIR_M7", container.getName(), oldName);
            return false;
        }
        File targetDirectory = new File(newName);
        while (targetDirectory.getParentFile() != null)
            targetDirectory = targetDirectory.getParentFile();

        if (!targetDirectory.exists()) {
            logger.info(lang.entxt("NCIR_M7", container.getName(), newName));
            messageEN = lang.entxt("NCIR_M7", container.getName(), newName);
            message = lang.txt("NCIR_M7", container.getName(), newName);
            return false;
        }

        Optional<String> opcMountPoints = targetCluster.getMountPointPaths();

        if (opcMountPoints.isPresent()) {
            String csvData = opcMountPoints.get().trim();
            for (String mountPoint : csvData.split(",")) {
                String cMountPoint = mountPoint.trim();
                if (newName.startsWith(cMountPoint)) {
                    if (!targetUsesOMF) return true;
                    if (newName.equals(cMountPoint)) return true;
                    messageEN = lang.entxt("NCIR_M5", container.getName(), newName);
                    message = lang.txt("NCIR_M5", container.getName(), newName);
                    return false;
                }
            }
            messageEN = lang.entxt("NCIR_M3", record.toString(), container.getName());
            message = lang.txt("NCIR_M3", record.toString(), container.getName());
            return false;
        } else {
            logger.info(lang.entxt("NCIR_M9", container.getName()));
        }

        for (String fsPath : datafilePaths) {
            // yes, newName must be rooted in a known location.
            if (newName.startsWith(fsPath))
                return true;
        }

        messageEN = lang.entxt("NCIR_M3", record.toString(), container.getName());
        message = lang.txt("NCIR_M3", record.toString(), container.getName());
        logger.info(lang.entxt("NCIR_M10", container.getName()));

        return false;
    }

    private List<String> getCommonFilesystemPath(ExecuteSql sql) {
        try {
            final String query = String.format(
                    "select distinct(SUBSTR(FILE_NAME,1,INSTR(FILE_NAME, chr('%d'),2))) from dba_data_files;",
                    Constants.IS_WINDOWS ? 92 : 47);
            return sql.quickSQL("CDB$ROOT", query);
        } catch (SQLException e) { queryError = e; }
        return Collections.emptyList();
    }

    private boolean targetCDBisOMF(ExecuteSql sql) {
        try {
            final List<String> list = sql.quickSQL("CDB$ROOT", "select value from v$parameter where name = 'db_create_file_dest';");
            return !list.isEmpty();
        } catch (SQLException e) { queryError = e; }
        return false;
    }

    /**
     * <p>Returns a message describing why this test did not pass.</p>
     *
     * @return an {@code Optional} with the text describing why this
     * validation did not pass.
     */
    @Override
    public Optional<String> getBrokenRuleDetails() {
        return Optional.ofNullable(message);
    }

    @Override
    public Optional<String> getBrokenRuleDetailsEN() {
        return Optional.ofNullable(messageEN);
    }


    /**
     * <p>Returns a summary of the validation.</p>
     *
     * @return the name of this validation
     */
    @Override
    public String validationSummary() {
        return lang.entxt("NCIR_M1");
    }
}
