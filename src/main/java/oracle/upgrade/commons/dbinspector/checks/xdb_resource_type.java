/*
 * Builds a PL/SQL block that judges the layout of XDB's XDB$RESOURCE_T type, prints SUCCESS or
 * FAILURE, and is returned as a PL/SQL action. The block passes when the XDB$RESOURCE table and
 * the type are not both present, or when none of RCLIST, CHECKEDOUTBYID and BASEVERSION exist. It
 * also passes when all three exist and are either in order or unused. Every other state prints
 * FAILURE. That is an ERROR-severity result the check cannot fix, and it applies from Version.V111
 * upward.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "kbrown", fixable = false, lastModified = "12/07/18")
public class xdb_resource_type extends Check
{
    public xdb_resource_type(ChecksEngine engine)
    {
        super(engine);

        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Version.V111;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        this.severity = Check.Severity.ERROR;
    }

    @Override
    public Action checkCode(String oh, String conName)
    {
        // @formatter:off
        String checkCode =
                engine.assemble(
                        "DECLARE", "   res_obj_cnt    number;",
                        "   res_attr_cnt   number;", "   attr_no_RCL    number;",
                        "   attr_no_COBI   number;", "   attr_no_BV     number;",
                        "   dep_tab_cnt    number;", "   non_null_cnt   number;",
                        "   need_patch     boolean;", "BEGIN",
                        "  select count(*) into res_obj_cnt from SYS.DBA_OBJECTS",
                        "  where  owner = 'XDB' and",
                        "         ((object_name = 'XDB$RESOURCE'   and object_type = 'TABLE') or",
                        "          (object_name = 'XDB$RESOURCE_T' and object_type = 'TYPE'));",
                        "   ",
                        "  -- 22744959: XDB is not installed, and hence no wrong-ordered attributes",
                        "  if (res_obj_cnt <> 2) then",
                        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');", "    RETURN;", "  end if;",
                        "   ",
                        "  select count(*) into res_attr_cnt from SYS.DBA_TYPE_ATTRS ",
                        "  where  owner = 'XDB' and type_name = 'XDB$RESOURCE_T' and",
                        "         attr_name in ('RCLIST', 'CHECKEDOUTBYID', 'BASEVERSION');",
                        "   ", "  -- 22744959: wrong-ordered attributes are not introduced yet",
                        "  if (res_attr_cnt = 0) then",
                        "    DBMS_OUTPUT.PUT_LINE('SUCCESS');", "    RETURN;",
                        "  elsif (res_attr_cnt = 3) then",
                        "    select attr_no into attr_no_RCL  from SYS.DBA_TYPE_ATTRS ",
                        "    where  owner = 'XDB' and type_name = 'XDB$RESOURCE_T' and",
                        "           attr_name = 'RCLIST';", "",
                        "    select attr_no into attr_no_COBI from SYS.DBA_TYPE_ATTRS",
                        "    where  owner = 'XDB' and type_name = 'XDB$RESOURCE_T' and",
                        "           attr_name = 'CHECKEDOUTBYID';", "",
                        "    select attr_no into attr_no_BV   from SYS.DBA_TYPE_ATTRS",
                        "    where  owner = 'XDB' and type_name = 'XDB$RESOURCE_T' and",
                        "           attr_name = 'BASEVERSION';", "",
                        "    select count(*) into dep_tab_cnt from SYS.DBA_DEPENDENCIES",
                        "    where referenced_owner = 'XDB' and referenced_name  = 'XDB$RESOURCE_T' and",
                        "          type = 'TABLE' and (owner != 'XDB' or name != 'XDB$RESOURCE');",
                        "", "    execute immediate",
                        "      'select count(*) from XDB.XDB$RESOURCE R",
                        "       where R.xmldata.checkedoutbyid is not null or",
                        "             R.xmldata.baseversion    is not null'",
                        "      into non_null_cnt;", "",
                        "    need_patch :=  (attr_no_RCL > attr_no_COBI) OR (attr_no_COBI > attr_no_BV);",
                        "", "    -- wrong-ordered attributes exist and can be repaired during upgrade",
                        "    if (not need_patch) or (dep_tab_cnt = 0 and non_null_cnt = 0) then",
                        "      DBMS_OUTPUT.PUT_LINE('SUCCESS');", "      RETURN;", "    end if;",
                        "  end if;", "  -- wrong-ordered attributes exist but beyond repair",
                        "  DBMS_OUTPUT.PUT_LINE('FAILURE');",

                        "END;", "/");
        // @formatter:on

        return Action.newPlSqlAction(checkCode);
    }
}
