/*
 * Recommends JIT memory settings for databases with the Java VM component loaded. It builds a
 * PL/SQL block that prints SUCCESS or a '#'-separated record of two sizes and the
 * _ncomp_shared_objects_dir setting. Only the root container or a non-CDB produces the record,
 * with the sizes scaled by the PDB count so one line covers all PDBs.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "upgdev_b", fixable = false, lastModified = "02/20/2019")
public class javavm_jit_memory extends Check {

    /**
     * Applies from release 18 upward with no upper bound, is marked as introduced in 21, and only
     * recommends rather than blocking.
     */
    public javavm_jit_memory(ChecksEngine engine) {
        super(engine);

        PDBCompatible = true;
        fixable = false;
        minIncVersion = Version.V18;
        maxExcVersion = Constants.NONE;
        introducedInRelease = Version.V21;
        stage = Stage.PRECHECKS;
        severity = Severity.RECOMMEND;
    }

    @Override
    public Action checkCode(String oh, String conName) {

        String checkCode;

        // Windows port strings short-circuit to SUCCESS first. engine.dbIsRoot(conName) is spliced
        // into the IF as text, so its value becomes part of the PL/SQL condition. With DB_N_PDBS =
        // 3 the record starts 3.75#48#; with no PDBs the defaults 1.25 and 16 stay. The third
        // field is either a sentence naming the directory path or a single space when the
        // parameter is absent (NO_DATA_FOUND), and a trailing '#' always ends the record.
        checkCode = engine.assemble(
          "DECLARE",
          "upg_mbytes  NUMBER := 1.25;",
          "use_mbytes  NUMBER := 16;",
          "param       VARCHAR2(256) := '';",
          "",
          "BEGIN",
          "  -- Return success for WIN_NT platforms.",
          "  -- The JIT memory model is different on this platform",
          "  EXECUTE IMMEDIATE 'select dbms_utility.port_string from sys.dual'",
          "        INTO param;",
          "  IF instr(param,'WIN_NT') > 0 then",
          "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
          "    RETURN;",
          "  END IF;",
          "",
          "  param := '';",
          "  IF sys.dbms_registry.is_loaded('JAVAVM') IS NOT NULL THEN",
          "     -- We only want to print this once. The code below will calculate the",
          "     -- values needed for the single instance or all PDBs.",
          "     IF DB_IS_CDB = FALSE OR " + engine.dbIsRoot(conName) + " THEN",
          "       IF DB_N_PDBS > 0 THEN",
          "         upg_mbytes := 1.25*DB_N_PDBS;",
          "         use_mbytes := 16*DB_N_PDBS;",
          "       END IF;",
          "",
          "       -- Check to see if _ncomp_shared_objects_dir is set",
          "       BEGIN",
          "         select value into param",
          "         from sys.v$parameter where name ='_ncomp_shared_objects_dir';",
          "         param := '_ncomp_shared_objects_dir is set and the path is ' || param;",
          "       EXCEPTION",
          "         WHEN NO_DATA_FOUND THEN",
          "           -- _ncomp_shared_objects_dir not set",
          "           param := ' ';",
          "       END;",
          "       -- always print if JAVAVM is loaded.",
          "       DBMS_OUTPUT.PUT_LINE(to_char(upg_mbytes) || '#' || to_char(use_mbytes) || '#' || param || '#');",
          "     ELSE",
          "       DBMS_OUTPUT.PUT_LINE('SUCCESS'); -- no print if other than ROOT for cdb.",
          "     END IF; -- DB_IS_CDB = FALSE OR db_is_root = TRUE",
          "  ELSE",
          "    DBMS_OUTPUT.PUT_LINE('SUCCESS'); -- do not print if the JAVAVM is not loaded.",
          "  END IF; --  sys.dbms_registry.is_loaded('JAVAVM') IS NOT NULL",
          "END  javavm_jit_memory_check;",
          "/");
        return Action.newPlSqlAction(checkCode);
    }
}
