/*
 * Looks up two values and stores them in the job context for later steps: the file name of the
 * non-CDB's default temporary tablespace, and db_create_file_dest of the target CDB instance. Each
 * lookup returns "N/A" instead of failing when no rows come back or a SQLException occurs.
 * CreatePluggableDatabase skips creating target directories when either value is absent or "N/A".
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.sql.ExecuteSql;

public class NonCDBToPDBMeta extends AbstractNonCDBToPDB implements DrainStep {

    /**
     * Instantiates a wrapper to execute an action getting meta-data from the
     * non-container database to provide it for the non-container to pluggable-container
     * migration.
     *
     * @param nonCDBToPDBProperties with the dependencies for performing the action of gathering
     *                              meta-data from a non-container database.
     */
    public NonCDBToPDBMeta(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
    }

    @Override
    public void executeStep() throws AutoUpgException {
        this.action();
    }

    /**
     * Reads through getExecuteSql(false) and keeps only the first row when the default temp
     * tablespace has several files.
     */
    private String findTempFileLocation() {

        final ExecuteSql sql = this.getExecuteSql(false);

        String defaultTempFile;

        try {

            final List<String> rows = sql.quickSQL(String.join(" ",
                    "SELECT FILE_NAME",
                    "FROM DBA_TEMP_FILES ",
                    "WHERE TABLESPACE_NAME ",
                    "    =(SELECT PROPERTY_VALUE",
                    "      FROM DATABASE_PROPERTIES",
                    "      WHERE PROPERTY_NAME = ",
                    "      'DEFAULT_TEMP_TABLESPACE');"));

            // No rows means no default temp file was found, so the same N/A marker as an error is
            // used.
            if (rows.isEmpty()) {
                defaultTempFile = "N/A";
            } else {
                defaultTempFile = rows.get(0);
            }

        } catch (SQLException serr) {
            this.upgLogger.info(serr.getMessage(), serr);
            defaultTempFile = "N/A";
        }

        return defaultTempFile;

    }

    /**
     * Queries CDB$ROOT, joining parameters to the instance whose name matches the target CDB
     * uppercased in the English locale. nvl turns an unset parameter into 'N/A', so an unset
     * parameter and no matching instance give the same result.
     */
    private String findDbCreateFileDest() {

        final ExecuteSql sql = this.getExecuteSql(true);

        try {

            final List<String> rows = sql.quickSQL("CDB$ROOT",
                    String.join(" ",
                            "select nvl(gp.value,'N/A')",
                            "from gv$parameter gp join gv$instance gi",
                            "    on (gp.INST_ID=gi.INST_ID)",
                            "where name='db_create_file_dest' and",
                            "upper(gi.instance_name)='" + this.upgcfg.getTargetCdb().toUpperCase(Locale.ENGLISH) + "';"));

            if (rows.isEmpty()) {
                return "N/A";
            } else if (rows.get(0).equals("N/A")) {
                return "N/A";
            } else {
                return rows.get(0);
            }

        } catch (SQLException serr) {
            this.upgLogger.info(serr.getMessage(), serr);
            return "N/A";
        }

    }

    @Override
    public String getMessage() {
        return this.lang.txt("CPDB_MSG");
    }

    @Override
    public void action() throws AutoUpgException {

        this.upgLogger.info(this.lang.entxt("START"));

        // Both values are stored in the job context, where CreatePluggableDatabase later reads
        // them to decide on directory creation.
        this.addJobContext(ContextValues.noncdb_temp_file, this.findTempFileLocation());
        this.addJobContext(ContextValues.target_cdb_file_dest, this.findDbCreateFileDest());

        this.upgLogger.info(this.lang.entxt("END"));
    }

}
