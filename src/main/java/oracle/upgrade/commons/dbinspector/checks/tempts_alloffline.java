/*
 * Checks that the temporary tablespace of SYS has at least one usable temp file and can bring its
 * temp files back online. checkCode builds a PL/SQL anonymous block, which the engine runs later.
 * The block prints SUCCESS, or else the name of the problem tablespace, or a formatted table of
 * the group's member tablespaces. fixUpCode builds a second block that runs ALTER TABLESPACE ...
 * tempfile online on each affected tablespace. Both methods only assemble text and wrap it in a
 * PL/SQL Action; neither touches the database itself.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**  If TEMP tablespace of SYS is an invalid tablespace, for example all files
 * of a tablespace are offline
 * We need to set the status of one of them back to online or error
 *
 */

@CheckInfo(contact = "devuser2", fixable = true, lastModified = "09/12/2019")
public class tempts_alloffline extends Check  {
    /**
     * Constructor for the Pre_upgrade check: tempts_alloffline.
     *
     * @param engine	Reference to the Check engine.
     */
    public tempts_alloffline(ChecksEngine engine) {
        // The check applies to PDBs, has no version bounds and is fixable; a failure is an ERROR
        // raised during PRECHECKS.
        super(engine);
        PDBCompatible = true;
        fixable = true;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V122;
        stage = Stage.PRECHECKS;
        severity = Severity.ERROR;
    }

    /**
     * Generates a valid pl/sql block that does the corresponding check.
     *
     * @return The validation code, in the form of a pl/sql anonymous block.
     */
    @Override
    public Action checkCode(String oh, String conName) {
        // Offline temp files are accepted only for the PDB$SEED container of a CDB whose source
        // version compares below V12201. For example, a 12.1 CDB checking PDB$SEED gets true,
        // while the same source checking any other PDB gets false.
        boolean allowOfflineFiles = (uc.isCdb()
                && conName.equals("PDB$SEED")
                && Utilities.cmpVersions(uc.getSourceVersion(), Version.V12201) < 0);
        // This text is spliced into the block's IN list as the second accepted status. With
        // OFFLINE, files with status ONLINE or OFFLINE both count as usable. Otherwise a file
        // counts only when its status is ONLINE or exactly this text.
        String extraModeToCheck = allowOfflineFiles
                ? "OFFLINE"
                : " N/A ";

        // column_format lays out one table row from a list of widths. A zero width makes its
        // column empty, a negative width right-aligns the column, and a value longer than its
        // width wraps. The first width characters stay on this row, and the rest moves to a
        // further row separated by the 'CRLF' marker. For example, a 35-character name in a
        // 30-wide column gives two rows, the second holding the last 5 characters. The group
        // branch counts usable files over all member tablespaces, so the check passes when any
        // member has one. A non-group tablespace must have one of its own.
        String checkCode = engine.assemble(
                "DECLARE",
                "  deftsisgroup      VARCHAR2(5);",
                "  valid_scenario    boolean := false;",
                "  deftmpts          VARCHAR2(4000);",
                "  t_deftmpts        VARCHAR2(4000) := '';",
                "  groupts           NUMBER:=0;",
                "  inv_ts            NUMBER:=0;",
                "",
                "  offline_mode       varchar2(15) := '" + extraModeToCheck + "';",
                "",
                "  TYPE number_array_t IS TABLE OF NUMBER;",
                "  TYPE string_array_t IS TABLE OF VARCHAR2(32767);",

                "  cols number_array_t:= new number_array_t(0,30,0,30,12) ;",
                "",
                "  FUNCTION column_format(column_sizes number_array_t, column_values string_array_t) RETURN CLOB",
                "  IS",
                "      column_num NUMBER;",
                "      width NUMBER;",
                "      align_left BOOLEAN;",
                "      value CLOB;",
                "      need_another_row BOOLEAN := true;",
                "      subsequent_row string_array_t := column_values;",
                "      result CLOB := '';",
                "",
                "  BEGIN",
                "    subsequent_row := column_values;",
                "    WHILE need_another_row LOOP",
                "      need_another_row := false;",
                "      FOR column_num IN 1 .. column_sizes.count LOOP",
                "          width := column_sizes(column_num);",
                "          value := subsequent_row(column_num);",
                "",
                "          IF (value IS NULL) OR (width = 0) THEN",
                "              -- do this case separately so we don't have unexpected string operations on nulls",
                "              value := rpad(' ', abs(width));   -- doesn't matter if left/right align, even if width=0",
                "          ELSE",
                "              -- negative widths mean align output on the right (typical number format.)",
                "              -- make width positive and determine which alignment we're using.",
                "              align_left := (width > 0);",
                "              width := abs(width);",
                "",
                "              IF length(value) <= width THEN",
                "                  IF align_left THEN",
                "                      value := rpad(value, width);    -- (align left = pad on right)",
                "                  ELSE",
                "                      value := lpad(value, width);    -- (align right = pad on left)",
                "                  END IF;",
                "                  subsequent_row(column_num) := null;",
                "              ELSE",
                "                  need_another_row := true;",
                "                  subsequent_row(column_num) := substr(value, width + 1);",
                "                  value := substr(value, 1, width);",
                "              END IF;",
                "          END IF;",
                "",
                "          result := result || value;",
                "      END LOOP;",
                "",
                "      IF need_another_row THEN",
                "          result := result || 'CRLF';",
                "      END IF;",
                "    END LOOP;",
                "",
                "    RETURN result;",
                "  END column_format;",
                "",
                "BEGIN",
                "    -- Get temporary tablespace for SYS.",
                "    SELECT TEMPORARY_TABLESPACE INTO deftmpts",
                "    FROM SYS.DBA_USERS A",
                "    WHERE UPPER(USERNAME) = 'SYS' ;",
                "",
                "    -- Determine if tablespace is part of a tablespace group?",
                "    SELECT DECODE(COUNT(1), 0,'NO','YES') INTO deftsisgroup",
                "    FROM SYS.DBA_TABLESPACE_GROUPS",
                "    WHERE GROUP_NAME = deftmpts ;",
                "",
                "    -- Temporary tablespace comes from a TS group",
                "    IF deftsisgroup='YES' THEN",
                "",
                "        -- Determine if any of the tablespaces in the group have an online file",
                "        SELECT COUNT(A.TABLESPACE_NAME) INTO groupts",
                "        FROM SYS.DBA_TABLESPACE_GROUPS A, SYS.DBA_TEMP_FILES B",
                "        where A.GROUP_NAME = deftmpts and",
                "              A.TABLESPACE_NAME = B.TABLESPACE_NAME and",
                "              B.status in ('ONLINE', offline_mode) ;",
                "",
                "        -- are there any ts in the group that have an online file",
                "        IF groupts = 0 THEN",
                "            -- No ts has an online file",
                "            valid_scenario := false;",
                "",
                "            -- Adding headers to table",
                "            t_deftmpts := column_format(cols, new string_array_t(' ', 'GROUP_NAME', ' ', 'TABLESPACE_NAME', ' '));",
                "",
                "            -- Get list of ts whose files are all offline",
                "            FOR ts_cur in (SELECT TABLESPACE_NAME",
                "                           FROM SYS.DBA_TABLESPACE_GROUPS",
                "                           WHERE GROUP_NAME = deftmpts) loop",
                "              t_deftmpts := t_deftmpts || column_format(cols, new string_array_t(' ', deftmpts, ' ', ts_cur.tablespace_name, ' '));",
                "            END LOOP;",
                "",
                "            -- send t_deftmpts to be displayed",
                "            deftmpts := t_deftmpts;",
                "        ELSE",
                "            -- at least one ts has an online file",
                "            valid_scenario := true;",
                "        END IF;",
                "",
                "    -- Temporary tablespace is not part of a tablespace group",
                "    ELSE",
                "        -- Check how many temp files are online",
                "        SELECT COUNT(TABLESPACE_NAME) INTO inv_ts",
                "        FROM SYS.DBA_TEMP_FILES",
                "        WHERE TABLESPACE_NAME = deftmpts and",
                "              status in ('ONLINE', offline_mode) ;",
                "",
                "        -- Does the ts have an online file",
                "        IF inv_ts > 0 THEN",
                "            -- Yes, it has at least one.  OK",
                "            valid_scenario := true;",
                "        ELSE",
                "            -- No, it has 0. ERROR",
                "            valid_scenario := false;",
                "        END IF;",
                "    END IF;",
                "",
                "    IF valid_scenario THEN",
                "        DBMS_OUTPUT.PUT_LINE('SUCCESS');",
                "    ELSE",
                "        DBMS_OUTPUT.PUT_LINE(deftmpts);",
                "    END IF;",
                "",
                "END tempts_alloffline_check;",
                "/"
        );
        // The returned action carries the block text unchanged; its DBMS_OUTPUT line is the check
        // result.
        return Action.newPlSqlAction(checkCode);
    }

    /**
     * Brings the tempfiles of the SYS temporary tablespace online.
     *
     * @return a pl/sql action to run
     */
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {
        // The cursor yields the members of the group named deftmpts. When no group has that name,
        // the UNION branch yields deftmpts itself, so a plain tablespace is also covered. Each
        // name is concatenated into dynamic DDL that sets all of that tablespace's temp files
        // online.
        String checkCode = engine.assemble(
                "DECLARE",
                "  deftmpts          VARCHAR2(4000);",
                "BEGIN",
                "    -- Get temporary tablespace for SYS.",
                "    SELECT TEMPORARY_TABLESPACE INTO deftmpts",
                "    FROM SYS.DBA_USERS A",
                "    WHERE UPPER(USERNAME) = 'SYS' ;",
                "    -- A tablespace group is altered through its member tablespaces.",
                "    FOR ts_cur IN (SELECT TABLESPACE_NAME FROM SYS.DBA_TABLESPACE_GROUPS WHERE GROUP_NAME = deftmpts",
                "                   UNION SELECT deftmpts FROM DUAL WHERE NOT EXISTS",
                "                   (SELECT 1 FROM SYS.DBA_TABLESPACE_GROUPS WHERE GROUP_NAME = deftmpts)) LOOP",
                "      EXECUTE IMMEDIATE 'ALTER TABLESPACE '||ts_cur.TABLESPACE_NAME||' tempfile online';",
                "    END LOOP;",
                "",
                "END;",
                "/"
        );
        // The run flag is not consulted here; the PL/SQL action is returned in every case.
        return Action.newPlSqlAction(checkCode);
    }
}
