/*
 * Lists rollback segments when undo management is not AUTO: engine.db_undo decides whether to exit
 * early, and otherwise one query returns each segment as eight '@'-separated fields. The in-use
 * field, which the query gives in KB, is rewritten through engine.displayBytes. The rows then go
 * with a matching header to engine.serializeTable, whose text becomes the check result.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/*
 * Summary
 *      Reports the rollback segments of the database when undo management
 *      is not AUTO.
 */
@CheckInfo(contact = "bwhite", fixable = false, lastModified = "10/10/18")
public class rollback_segments extends Check {
    
    /**
     * Constructor.
     * 
     * @param engine ChecksEngine that will run the check.
     */
    public rollback_segments(ChecksEngine engine){
        super(engine);
        PDBCompatible       = false;
        fixable             = false;
        minIncVersion       = Constants.NONE;
        maxExcVersion       = Constants.NONE;
        introducedInRelease = Version.V18;
        stage               = Stage.PRECHECKS;
        severity            = Severity.WARNING;
    }

    /**
     * Function describing code to run.
     * 
     * @param oh Database home running the code.
     * @param conName Container name where the code will run.
     * @return SUCCESS in case undo management is AUTO / the rollback segments table otherwise
     */
    @Override
    public Action checkCode(String oh, String conName) throws Exception {
        // Only the exact string AUTO skips the report; any other value, such as MANUAL, runs the
        // query.
        if (engine.db_undo(conName).equals("AUTO")) {
            return Action.newJavaResult("SUCCESS");
        }

        // The join repeats each segment row once per data file of its tablespace, so sum(t.bytes)
        // is divided by the distinct file count: a 1024 KB segment in a two-file tablespace sums
        // to 2048 and divides back to 1024. Autoextend is ON when the files' remaining growth room
        // rounds above zero KB; that room is maxbytes minus bytes, counted as 0 for files whose
        // maxbytes is 0.
        String rbs_segs = engine.assemble(
                "SELECT t.tablespace_name || ' / ' || r.segment_name || '@' ||",
                "       r.segment_name || '@' ||",
                "       t.tablespace_name || '@' ||",
                "       r.status || '@' ||",
                "       (CASE ",
                "          WHEN (round(SUM(DECODE(d.maxbytes, 0, 0, d.maxbytes-d.bytes)/"+Constants.c_kb+")) > 0)",
                "          THEN 'ON' ",
                "          ELSE 'OFF' ",
                "        END) || '@' ||",
                "       ceil(sum(t.bytes)/count(DISTINCT d.file_id)/"+Constants.c_kb+") || '@' ||",
                "       r.next_extent || '@' ||",
                "       r.max_extents ",
                "FROM SYS.dba_rollback_segs r ",
                "     JOIN SYS.dba_segments t on r.segment_name = t.segment_name ",
                "     JOIN sys.dba_data_files d on d.tablespace_name = t.tablespace_name ",
                "WHERE r.owner='PUBLIC' OR ", "       (r.owner='SYS' AND r.segment_name != 'SYSTEM') ",
                "GROUP BY r.segment_name, t.tablespace_name, r.status, r.next_extent, r.max_extents ",
                "ORDER BY t.tablespace_name, r.segment_name;");
                                                                       
        List<String> rollback_segs = new ArrayList<>();
        List<String> queryRows = sql.quickSQL(conName, rbs_segs);

        // Group 1 holds the first five fields with their trailing separators, group 2 the in-use
        // KB, and group 3 the last two fields. A row with an empty field, such as one from a NULL
        // next_extent, fails the match and is kept unchanged.
        Pattern rowPattern = Pattern.compile("^(.+@.+@.+@.+@.+@)(.+)(@.+@.+)$");

        if (queryRows != null) {
            for (String row: queryRows) {
                //Convert inUse to bytes
                long inUse;
                String newRow;
                Matcher m = rowPattern.matcher(row);

                if (m.matches()) {
                    // Long.parseLong throws NumberFormatException if the in-use field is not an
                    // integer, which ends the check with that exception.
                    inUse = Long.parseLong(m.group(2))*Constants.c_kb; // Queries return data in KB
                    newRow = m.group(1) + engine.displayBytes(inUse) + m.group(3);
                } else {
                    newRow = row;
                }

                rollback_segs.add(newRow);
            }
        }

        // The header columns follow the query's eight fields in order, including the combined
        // first column.
        String header = "Tablespace Name / Segment Name@Segment Name@Tablespace name@Status@Autoextend@Inuse@Next Extents@Max Extents";
        String reslt = engine.serializeTable(rollback_segs, "@", header);
        //Return the serialized table of rollback segments
        return Action.newJavaResult(reslt);
    }
}
