/*
 * For upgrades that are not in place, estimates how many datafiles the target CDB will hold after
 * the listed PDBs are added, and compares that with the target's db_files parameter. A source
 * query returns name#files#undoFiles rows, one per PDB for unplug/plug or one for the database
 * itself otherwise. genMapFromQuery parses these into DbFileDetails keyed by upper-case name. The
 * files of each listed PDB are summed, with one extra per PDB lacking undo files when the target
 * uses local undo. The target's current datafile count is then added to that sum.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.annotations.CheckSplitSeverity;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

@CheckInfo(contact = "asmith", fixable = false, lastModified = "01/12/21")
@CheckSplitSeverity(maxSeverity = Check.Severity.ERROR)
public class max_db_files_exceeded extends Check {

    public max_db_files_exceeded(ChecksEngine engine) {
        super(engine);
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage           = Stage.PRECHECKS;
        // The engine picks between ERROR and WARNING based on the target CDB, and the
        // CheckSplitSeverity annotation gives ERROR as the maximum.
        severity = engine.getSeverityBasedOnTargetCDB(Check.Severity.ERROR, Check.Severity.WARNING);
        runScope = Check.RunScope.AUTOUPGRADE;
    }

    @Override
    public Action checkCode(String oh, String conName) throws SQLException {
        WorkOption workOption = uc.getWorkOption();

        final boolean inPlaceUpgrade = workOption.isInPlaceUpgrade();
        // In-place upgrades add no PDBs to another CDB, so there is nothing to count.
        if (inPlaceUpgrade) {
            return Action.newJavaResult("SUCCESS");
        }

        String targetCdb                  = uc.getTargetCdb();
        int numberOfPdbsBeingCreated = uc.getPdbList().size();

        if (engine.targetCdbUnavailable()) {
            // Even when the target CDB cannot be reached, the result keeps five '#' fields: target
            // CDB, unknown, PDB count, unknown, and an explanatory text.
            return Action.newJavaResult(targetCdb + "#" + lang.txt("UNKNOWN_") + "#" + numberOfPdbsBeingCreated + "#" + lang.txt("UNKNOWN_") + "#" + lang.txt("TARGET_CDB_UNAVAILABLE", targetCdb, Check.Severity.ERROR, Check.Severity.WARNING, Check.Severity.ERROR));
        }

        String sourceFileQuery;
        if (workOption == WorkOption.unplugPlug) {
            // Set the seed-exclusion parameter to FALSE when the source version has one
            String excludeSeedParam = Utilities.getExcludeSeedParam(uc.getSourceVersion()).orElse(null);
            // The CDB-wide views are joined and grouped by PDB name, giving one
            // name#files#undoFiles row per PDB.
            sourceFileQuery = String.join(Constants.NEW_LINE,
                    excludeSeedParam != null ? String.format("ALTER SESSION SET %s=FALSE;", excludeSeedParam) : "",
                    "select p.name || '#' || count(*) || '#' || sum(decode(t2.contents, 'UNDO', 1, 0))",
                    "from v$datafile df, v$pdbs p, v$tablespace t1, cdb_tablespaces t2",
                    "where df.con_id = p.con_id and",
                    "      df.ts# = t1.ts# and",
                    "      df.con_id = t1.con_id and",
                    "      t1.name = t2.tablespace_name and",
                    "      t1.con_id = t2.con_id",
                    "group by p.name;");
        } else {
            // Example: conName DB1 with 40 datafiles, one of them in an UNDO tablespace, yields
            // the single row DB1#40#1.
            sourceFileQuery = String.join(Constants.NEW_LINE,
                    "select '" + conName + "' || '" + "#" + "' || count(*) || '" + "#" + "' || sum(decode(t2.contents, 'UNDO', 1, 0))",
                    "from v$datafile df, v$tablespace t1, dba_tablespaces t2",
                    "where df.ts# = t1.ts# and",
                    "      t1.name = t2.tablespace_name;");
        }

        // Keys are upper-cased so that the PDB-list lookup below matches regardless of case.
        Map<String, DbFileDetails> dbFileMap = genMapFromQuery(sql.quickSQL(sourceFileQuery));

        Database targetDb = Database.useTargetCDB(logger, uc, stage.name());
        boolean targetCdbUsesLocalUndo = targetDb.isLocalUndoEnabled(null);

        int extraFiles = 0;
        for (Container c : uc.getPdbList()) {
            // Each listed PDB is expected to have a row. Example: two PDBs of 10 files each, one
            // with no undo file, under local undo give extraFiles 21.
            DbFileDetails fileDetails = dbFileMap.get(c.getName().toUpperCase());
            extraFiles += fileDetails.fileCount;
            // With local undo, a PDB without an undo file gets one in the target
            if (targetCdbUsesLocalUndo && fileDetails.undoFileCount == 0) {
                extraFiles += 1;
            }
        }

        // Both counts below are read through a connection to the target CDB, not the source.
        ExecuteSql targetCdbSql = ExecuteSql.execFromTargetCDB(logger, uc);
        String targetFileQuery = "select count(*) from v$datafile;";
        int targetFilesInUse = Integer.parseInt(targetCdbSql.simpleQuery(targetFileQuery));

        String dbParamQuery = "select value from v$parameter where name='db_files';";
        int currentDbFilesParam = Integer.parseInt(targetCdbSql.simpleQuery(dbParamQuery));

        // Example: 180 files in use plus 21 extra needs 201; db_files of 200 fails with
        // "CDB#201#2#200#", whose last field is empty.
        int newMinValue = targetFilesInUse + extraFiles;
        if (currentDbFilesParam >= newMinValue) {
            return Action.newJavaResult("SUCCESS");
        } else {
            return Action.newJavaResult(targetCdb + "#" + newMinValue + "#" + numberOfPdbsBeingCreated + "#" + currentDbFilesParam + "#" + "");
        }
    }

    /**
     * A row that does not split into exactly three '#' fields aborts with IllegalStateException; a
     * later row with the same name replaces an earlier one.
     */
    private Map<String, DbFileDetails> genMapFromQuery(List<String> rows) {
        Map<String, DbFileDetails> map = new HashMap<>();
        for (String row : rows) {
            String[] split = row.split("#");
            if (split.length != 3)
                throw new IllegalStateException();
            map.put(split[0].toUpperCase(), new DbFileDetails(split[1], split[2]));
        }
        return map;
    }

    /**
     * Parsed counts for one container; both are parsed with Integer.parseInt, so non-numeric text
     * throws NumberFormatException.
     */
    private class DbFileDetails {

        int fileCount, undoFileCount;

        DbFileDetails(String fileCount, String undoFileCount) {
            this.fileCount = Integer.parseInt(fileCount);
            this.undoFileCount = Integer.parseInt(undoFileCount);
        }
    }
}
