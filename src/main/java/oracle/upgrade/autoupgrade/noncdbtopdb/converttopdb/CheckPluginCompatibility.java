package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.PluginViolation;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3000;
import oracle.upgrade.autoupgrade.utils.errors.UPG3003;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class used to test the compatibility of the PDB based on its XML descriptor file.
 */
public class CheckPluginCompatibility extends AbstractNonCDBToPDB implements DrainStep
{
    /**
     * The PDB name where the plugin will go.
     */
    private final String targetPdbName;
    /**
     * The path to the XML descriptor file.
     */
    private final String xmlDescFullPath = getNonCDBToPDBProperties().getXmlDescFullPath();
    /**
     * A predicate deciding which plugin violations are reported.
     */
    private final BiPredicate<PluginViolation,UpgradeConfig> compatibilityPredicate;
    /**
     * The default predicate is based on the cause type: version mismatch and application root to PDB violations are
     * ignored, SQL patch violations are only reported when the source version is greater than the target version.
     */
    public static final BiPredicate<PluginViolation,UpgradeConfig> DEFAULT_PREDICATE = (violation, uc) ->
                !violation.hasCause(PluginViolation.PluginCause.VERSION_MISMATCH) &&
                !violation.hasCause(PluginViolation.PluginCause.APP_ROOT_TO_PDB) &&
                (!violation.hasCause(PluginViolation.PluginCause.SQLPATCH) || (Utilities.cmpVersions(uc.getSourceVersion(),uc.getTargetVersion()) > 0));
    /**
     * Constructor for CheckPluginCompatibility, using predicate tester.
     */
    public CheckPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties,BiPredicate<PluginViolation,UpgradeConfig>
            compatibilityPredicate)
    {
        super(nonCDBToPDBProperties);
        this.targetPdbName      = nonCDBToPDBProperties.getTargetPdbName();
        this.compatibilityPredicate = compatibilityPredicate != null ? compatibilityPredicate : DEFAULT_PREDICATE;
    }
    /**
     * Constructor for CheckPluginCompatibility, using default predicate tester.
     */
    public CheckPluginCompatibility(NonCDBToPDBProperties nonCDBToPDBProperties)
    {
        this(nonCDBToPDBProperties,DEFAULT_PREDICATE);
    }

    @Override
    public void action() throws AutoUpgException
    {
        updateMessageAndDetails(getMessage(),lang.txt("CHECK_PLUG_IN_MSG"));
        upgLogger.info(lang.entxt("CHECK_PLUG_IN_MSG"));
        upgLogger.info(lang.entxt("CHECK_PLUG_IN",xmlDescFullPath));
        execCheckPlugIn();
        upgLogger.info(lang.entxt("CHECK_PLUG_IN_OK"));
        updateDetails(lang.txt("END_PLUG_IN_MSG"));
        upgLogger.info(lang.entxt("END_PLUG_IN_MSG"));
    }

    private void execCheckPlugIn() throws AutoUpgException
    {
        try
        {
            List<PluginViolation> violations = getReportableViolations();
            if (violations.size() > 0)
            {
                StringBuilder sb = new StringBuilder(Constants.NEW_LINE);
                for (PluginViolation row : violations)
                    sb.append(row.getReportableString()).append(Constants.NEW_LINE);
                upgLogger.error(lang.entxt("CHECK_PLUG_IN_FAILURE",sb.toString()));
                throw new UPG3003(lang.txt("CHECK_PLUG_IN_NOT_OK",upgcfg.getTargetCdb(),targetPdbName));
            }
        }
        catch (SQLException e)
        {
            upgLogger.error(lang.entxt("DATABASE_ERROR", e.getErrorCode()), e);
            throw new UPG3000(e,e.getMessage());
        }
    }

    List<PluginViolation> getReportableViolations() throws SQLException
    {
        String chkPlugIn = getExecuteSql(true).simpleQuery(getChkPlgStmt());
        upgLogger.info(lang.entxt("CHECK_PLUGIN_COMPATIBILITY",chkPlugIn));
        List<PluginViolation> plugInViolations = getPDBPlugInViolations(true);
        List<PluginViolation> nonIgnorableInViolations = getNonIgnorableViolations(plugInViolations);
        // The filtered violations are only reported when DBMS_PDB.CHECK_PLUG_COMPATIBILITY also failed.
        // If the compatibility check says YES, the remaining violations are not reported.
        return nonIgnorableInViolations.size() > 0 && chkPlugIn.equals("NO") ? nonIgnorableInViolations : Collections.emptyList();
    }

    /**
     * Get the non ignorable violations of the PDB that is being plugged in.
     * @return a list of violations.
     */
    List<PluginViolation> getQueryResults() throws SQLException
    {
        return getNonIgnorableViolations(getPDBPlugInViolations(false));
    }

    /**
     * Filter the plugin violations and return just those that we will report based on the predicate implementation.
     * @param plugInViolations The input plugin violations
     * @return a List of non ignorable violations.
     */
    private List<PluginViolation> getNonIgnorableViolations(List<PluginViolation> plugInViolations)
    {
        List<PluginViolation> nonIgnorableInViolations = new ArrayList<>();
        for (PluginViolation violation : plugInViolations)
        {
            String reportableString = violation.getReportableString();
            if (!compatibilityPredicate.test(violation,upgcfg)) {
                upgLogger.info(lang.entxt("NCP_M2", reportableString));
            }
            else
            {
                upgLogger.info(lang.entxt("NCP_M3", reportableString));
                nonIgnorableInViolations.add(violation);
            }
        }
        upgLogger.info(lang.entxt("NCP_M4",nonIgnorableInViolations.size()));
        return nonIgnorableInViolations;
    }
    /**
     * Create the block of sql code that will be executed in target CDB to check plug in compatibility, i.e., run
     * DBMS_PDB.CHECK_PLUG_COMPATIBILITY.
     * @return The sql code.
     */
    private String getChkPlgStmt()
    {
        return String.join(Constants.NEW_LINE,
                "SET feedback off SERVEROUTPUT ON",
                "DECLARE",
                "  compatibleOK  boolean ;",
                "  compatibleStr VARCHAR2(3) ;",
                "BEGIN",
                "  compatibleOK  := DBMS_PDB.CHECK_PLUG_COMPATIBILITY(pdb_descr_file => '" + xmlDescFullPath.replace("'", "''") + "', pdb_name => '" + targetPdbName.replace("'", "''") + "');",
                "  compatibleStr := (CASE when compatibleOK then 'YES' else 'NO' end);",
                "",
                "  DBMS_OUTPUT.PUT_LINE(compatibleStr);",
                "END;",
        "/","");
    }

    @Override
    public void executeStep() throws AutoUpgException
    {
        action();
    }

    @Override
    public String getMessage() {
        return lang.txt("CHECK_PLUG_IN_MSG_SHORT");
    }


}
