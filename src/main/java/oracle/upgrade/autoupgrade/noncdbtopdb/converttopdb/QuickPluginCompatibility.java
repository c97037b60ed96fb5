package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.function.BiPredicate;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3001;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class QuickPluginCompatibility
 * <p>
 * Runs a describe of the database followed by a plug-in compatibility check, deleting the descriptor xml file
 * afterwards.
 */
public class QuickPluginCompatibility extends AbstractNonCDBToPDB implements DrainStep {

    private final PerformDescribe performDescribe;
    private final CheckPluginCompatibility checkPluginCompatibility;

    /**
     * Constructor using the default compatibility logic.
     *
     * @param nonCDBToPDBProperties NonCDBToPDBProperties
     */
    public QuickPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        this.performDescribe = new PerformDescribe(nonCDBToPDBProperties, false);
        this.checkPluginCompatibility = new CheckPluginCompatibility(nonCDBToPDBProperties);
    }

    /**
     * Constructor using a custom compatibility predicate.
     *
     * @param nonCDBToPDBProperties  NonCDBToPDBProperties
     * @param compatibilityPredicate This predicate overrides some of the default logic in {@link CheckPluginCompatibility}
     */
    public QuickPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties, BiPredicate<PluginViolation, UpgradeConfig> compatibilityPredicate) {
        super(nonCDBToPDBProperties);
        this.performDescribe = new PerformDescribe(nonCDBToPDBProperties, false);
        this.checkPluginCompatibility = new CheckPluginCompatibility(nonCDBToPDBProperties, compatibilityPredicate);
    }

    /**
     * Executes the steps for quick conversion check
     *
     * @throws AutoUpgException any error raised by the execution of a step
     */
    @Override
    public void action() throws AutoUpgException {
        try {
            performDescribe.action();
            checkPluginCompatibility.action();
        } finally {
            deleteXmlFile();
        }
    }

    /**
     * Runs the describe and returns the reportable plug-in violations
     *
     * @return the reportable plug-in violations
     * @throws SQLException any error raised by the execution of a step
     */
    public List<PluginViolation> getReportableViolations() throws SQLException {
        try {
            performDescribe.execDescriptionSQL();
            return checkPluginCompatibility.getReportableViolations();
        } finally {
            deleteXmlFile();
        }
    }

    /**
     * Deletes the descriptor xml file if it exists
     */
    private void deleteXmlFile() {
        File xmlFile = new File(getNonCDBToPDBProperties().getXmlDescFullPath());
        if (xmlFile.exists()) {
            if (!xmlFile.delete()) {
                upgLogger.warn(lang.entxt("DELETE_FILE_ERROR", xmlFile.getAbsolutePath()));
            }
        }
    }

    @Override
    public void executeStep() throws AutoUpgException {
        try {
            action();
        } catch (UPG3001 describeException) {

            // For source versions older than 12.2, skip the error
            if (Utilities.cmpVersions(upgcfg.getSourceVersion(), Version.V122) < 0) {
                return;
            } else {
                throw describeException;
            }
        }
    }

    @Override
    public String getMessage() {
        return lang.txt("CHECK_PLUG_IN_MSG_SHORT");
    }
}
