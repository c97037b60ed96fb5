package oracle.upgrade.autoupgrade.config.jvalid;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * <p>Validates that CDB and PDBs have one or more temporary tablespaces.</p>
 *
 */
public class MissingTemporaryTableSpace implements Validable {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final StringBuilder txt = new StringBuilder();
    private final StringBuilder enTxt = new StringBuilder();

    private MissingTemporaryTableSpace(UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * <p>Returns an instance of this class, associated with specified logger.</p>
     *
     * @param logger logging support
     * @return an instance of this class.
     */
    public static MissingTemporaryTableSpace newInstance(UpgLogger logger) {
        return new MissingTemporaryTableSpace(logger);
    }

    /**
     *
     * <p>Returns true if:</p>
     * <ul>
     *     <li>{@code uc} has no clone DB configured and operation mode is not
     *     {@code DeployMode.UPGRADE}.</li>
     * </ul>
     *
     * @param uc            associated {@code UpgradeConfig} object
     * @param depMode       active deploy mode
     * @return true if test rule applies; false, otherwise.
     */
    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        return uc.getClonedDBs().isEmpty()
                && depMode != DeployMode.UPGRADE;
    }

    /**
     * <p>Validates that CDB or PDB has specified a temporary table space. The CDB or PDB
     * is missing a temporary table space if there are no files for the specified temporary table
     * space.</p>
     *
     * @param uc                associated {@code UpgradeConfig} object
     * @param depMode           active deploy mode
     * @return true if active CDB or PDB passes the test; otherwise, false.
     */
    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        if (uc.isCdb()) {
            try {
                if (uc.isIncludeCDBRoot() && !checkTempTs("CDB$ROOT", uc)) {
                    return false;
                }
                for (Container con : uc.getPdbList()) {
                    if (!checkTempTs(con.getName(), uc)) {
                        return false;
                    }
                }
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
                txt.append(lang.txt("MTTS_M2", uc.getSID()));
                enTxt.append(lang.entxt("MTTS_M2", uc.getSID()));
                return false;
            }
        } else {
            try {
                return checkTempTs(uc.getSID(), uc);
            } catch (SQLException e) {
                txt.append(lang.txt("MTTS_M2", uc.getSID()));
                enTxt.append(lang.entxt("MTTS_M2", uc.getSID()));
                return false;
            }
        }

        return true;
    }

    private boolean checkTempTs(String conName, UpgradeConfig uc) throws SQLException {
        ExecuteSql sql = ExecuteSql.smartExec(logger, uc, Stage.SETUP);

        String scenario;
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder enStringBuilder = new StringBuilder();
        String deftmpts = getDefaultTempTS(conName, sql);
        String belongsGroup = getBelongsToGroup(conName, deftmpts, sql);
        if (belongsGroup.equals("YES")) {
            String tmpinGrp = tempTsInGroup(conName, deftmpts, sql);
            scenario = validateTempTsInGroup(conName, tmpinGrp, deftmpts, sql, stringBuilder, enStringBuilder);
        } else {
            scenario = validateTempTs(conName, deftmpts, sql);
        }
        if (scenario.equals("YES")) {
            return true;
        }

        String msgloc = lang.txt("PB_TS_NO_TMP_FILE", uc.getSID(), conName, stringBuilder.toString());
        String msgeng = lang.entxt("PB_TS_NO_TMP_FILE", uc.getSID(), conName, enStringBuilder.toString());
        txt.append(msgloc);
        enTxt.append(msgeng);
        logger.warn(msgloc, msgeng);
        return false;
    }

    private String validateTempTs(String conName, String deftmpts, ExecuteSql sql) throws SQLException {
        String tsIsValid;
        final String query = String.join(Constants.NEW_LINE,
                "SELECT COUNT(TABLESPACE_NAME)",
                "FROM SYS.DBA_TEMP_FILES",
                "WHERE TABLESPACE_NAME='" + deftmpts + "';");
        List<String> rows = sql.quickSQL(conName, query, false);
        if (Integer.parseInt(rows.get(0)) > 0) {
            tsIsValid = "YES";
        } else {
            tsIsValid = "NO";
        }
        return tsIsValid;
    }

    private String validateTempTsInGroup(String conName, String tmpinGrp, String deftmpts, ExecuteSql sql, StringBuilder stringBuilder, StringBuilder enStringBuilder)
            throws SQLException {
        String exists = "YES";
        if (tmpinGrp.equals("0")) {
            exists = "NO";

            stringBuilder.append("GROUP_NAME       TABLESPACE_NAME").append(Constants.NEW_LINE);
            enStringBuilder.append("GROUP_NAME       TABLESPACE_NAME").append(Constants.NEW_LINE);
            final String query = String.join(Constants.NEW_LINE,
                    "SELECT TABLESPACE_NAME",
                    " FROM SYS.DBA_TABLESPACE_GROUPS",
                    " WHERE GROUP_NAME='" + deftmpts + "';");
            List<String> pTablespaceNames = sql.quickSQL(conName, query, false);
            for (String tablespaceName : pTablespaceNames) {
                stringBuilder.append(deftmpts).append(" ").append(tablespaceName).append(Constants.NEW_LINE);
                enStringBuilder.append(deftmpts).append(" ").append(tablespaceName).append(Constants.NEW_LINE);
            }
        }

        return exists;
    }

    private String tempTsInGroup(final String conName, String deftmpts, ExecuteSql sql) throws SQLException {
        final String query = String.join(Constants.NEW_LINE,
                "SELECT COUNT(A.TABLESPACE_NAME) ",
                "FROM SYS.DBA_TABLESPACE_GROUPS A JOIN SYS.DBA_TEMP_FILES B",
                "ON(A.TABLESPACE_NAME=B.TABLESPACE_NAME)",
                "WHERE A.GROUP_NAME='" + deftmpts + "';");
        return sql.quickSQL(conName, query, false).get(0);
    }

    private String getBelongsToGroup(final String conName, String deftmpts, ExecuteSql sql) throws SQLException {
        final String query = String.join(Constants.NEW_LINE,
                "SELECT DECODE(COUNT(1), 0,'NO','YES')",
                "FROM SYS.DBA_TABLESPACE_GROUPS",
                "WHERE GROUP_NAME='" + deftmpts + "';");
        return sql.quickSQL(conName, query, false).get(0);
    }

    private String getDefaultTempTS(String conName, ExecuteSql sql) throws SQLException {
        final String query = String.join(Constants.NEW_LINE,
                "SELECT TEMPORARY_TABLESPACE ",
                "FROM SYS.DBA_USERS A ",
                "WHERE UPPER(USERNAME)='SYS';");
        return sql.quickSQL(conName, query, false).get(0);
    }

    /**
     * <p>Returns detailed information about why the test did not pass.</p>
     *
     * @return an {@code Optional} containing information about the broken rules.
     */
    @Override
    public Optional<String> getBrokenRuleDetails() {
        return Optional.of(txt.toString());
    }

    @Override
    public Optional<String> getBrokenRuleDetailsEN() {
        return Optional.of(enTxt.toString());
    }

    /**
     * <p>Returns a summary of this validation.</p>
     *
     * @return the name of this validation
     */
    @Override
    public String validationSummary() {
        return lang.txt("MTTS_M1");
    }

}
