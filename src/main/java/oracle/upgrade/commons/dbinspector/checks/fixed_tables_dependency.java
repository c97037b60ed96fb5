/*
 * Builds a PL/SQL block that looks for objects that are not Oracle-maintained and that depend on
 * X$ fixed tables through sys.dependency$, along with synonyms that point at such objects. The
 * Java side only assembles the text and returns it as a PL/SQL action, so the verdict comes
 * entirely from what the block prints. Objects whose names start with QT or AQ are left out of
 * both the count and the list. The constructor registers the check as a PDB-compatible,
 * non-fixable warning that runs among the prechecks.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 *  Reports non Oracle-maintained objects and synonyms that depend on X$ fixed tables.
 */
@CheckInfo(contact = "contact_a",
           fixable = false,
           lastModified = "02/28/2019")

public class fixed_tables_dependency extends Check {

    
    
    /**
     * The metadata set here is read by the engine through the inherited fields, and nothing in
     * checkCode depends on it.
     */
    public fixed_tables_dependency(ChecksEngine engine) {
        super(engine);
                  
        // Instance Metadata
        PDBCompatible = true;
        fixable = false;
        minIncVersion = Constants.NONE;
        maxExcVersion = Constants.NONE;
        // The check is tagged as introduced in V21, while both version bounds stay at
        // Constants.NONE.
        introducedInRelease = Version.V21;
          
        //Properties
        stage = Stage.PRECHECKS; 
        severity = Check.Severity.WARNING;
    }

    /**
     * The block first counts matches with dynamic SQL, which is why its quotes are doubled inside
     * the string literal, and prints SUCCESS when the count is 0. Otherwise it opens a static
     * cursor over the same joins and appends each row plus a space to a 4000-character buffer. For
     * a PUBLIC owner a row reads as owner, type and name, for example "PUBLIC VIEW V1". For any
     * other owner it reads as type and owner.name, for example "VIEW SCOTT.V1", and a synonym row
     * reads as owner, " SYNONYM " and name. The block finally prints the buffer, '#' and the
     * count, so two matches print "VIEW SCOTT.V1 VIEW SCOTT.V2 #2".
     */
    @Override
    public Action checkCode(String oh, String conName) {
        // PL/SQL Trace Output codes:
        //   SUCCESS - Test passed
        //   Otherwise - Failure (report the message returned)
        String checkCode = 
            engine.assemble(
                "DECLARE",
                "  depend_object_count NUMBER := 0;",
                "  dependency_text     VARCHAR2(256):='';",
                "  dependency_string   VARCHAR2(4000);",
                "  c_deplist          SYS_REFCURSOR;",
                "",
                "BEGIN",
                "    EXECUTE IMMEDIATE", 
                "        'select sum(depobj) from (", 
                "         select count(distinct(o.owner||o.object_type||o.object_name)) depobj", 
                "         from sys.dba_objects o,  sys.v$fixed_table f, sys.dependency$ d", 
                "         where f.object_id=d.p_obj#",  
                "         and d.d_obj#=o.object_id",
                "           and o.oracle_maintained=''N'' ",
                "         and o.object_name not like ''QT%''",  
                "         and o.object_name not like ''AQ%''", 
                "         and f.name like ''X$%''", 
                "         UNION ALL",
                "         select count(distinct owner||synonym_name) depobj", 
                "         from sys.dba_synonyms ", 
                "         where (table_owner, table_name) in (select o.owner, o.object_name",  
                "         from sys.dba_objects o, sys.v$fixed_table f, sys.dependency$ d", 
                "         where f.object_id=d.p_obj#", 
                "         and d.d_obj#=o.object_id", 
                "         and o.oracle_maintained=''N''", 
                "         and o.object_name not like ''QT%''", 
                "         and o.object_name not like ''AQ%''", 
                "         and f.name like ''X$%''))'",
                "    INTO depend_object_count;", 
                "  IF (depend_object_count=0)",
                "  THEN",
                "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",  // Check conditions met
                "  ELSE",
                "     OPEN c_deplist FOR",
                "           select distinct decode(o.owner,'PUBLIC',o.owner||' ',o.object_type||' ')||decode(o.owner,'PUBLIC',o.object_type||' ',o.owner||'.')||o.object_name",
                "         from sys.dba_objects o, sys.v$fixed_table f, sys.dependency$ d", 
                "         where f.object_id=d.p_obj#",  
                "         and d.d_obj#=o.object_id", 
                "         and o.oracle_maintained='N'",  
                "         and o.object_name not like 'QT%'",  
                "         and o.object_name not like 'AQ%'",  
                "         and f.name like 'X$%'",  
                "         UNION ALL",
                "         select distinct decode(s.owner,'PUBLIC',s.owner||' SYNONYM ',s.owner||' SYNONYM ')||s.synonym_name", 
                "         from sys.dba_synonyms s" , 
                "         where(table_owner, table_name) in (",
                "         select o.owner,o.object_name ", 
                "         from sys.dba_objects o, sys.v$fixed_table f, sys.dependency$ d", 
                "         where f.object_id=d.p_obj#", 
                "         and d.d_obj#=o.object_id", 
                "         and o.oracle_maintained='N'", 
                "         and o.object_name not like 'QT%'",
                "         and o.object_name not like 'AQ%'", 
                "         and f.name like 'X$%');", 
                "        LOOP ",
                "             BEGIN",
                "            FETCH c_deplist INTO  dependency_text;", 
                "            EXIT WHEN c_deplist%NOTFOUND;",
                "                    dependency_string:=dependency_string||dependency_text||' ';",
                "        EXCEPTION",
                "                     WHEN VALUE_ERROR THEN -- filled up dependency_string string, so just show what is there",
                "                DBMS_OUTPUT.PUT_LINE(' (incomplete list)#' || depend_object_count);", 
                "                EXIT;",
                "             END;",
                "        END LOOP;",
                "     CLOSE c_deplist;",
                "                DBMS_OUTPUT.PUT_LINE(dependency_string || '#' || depend_object_count);",
                "  END IF;",            
                "END fixed_tables_dependency_check;",
                "/");
            
            // When the buffer overflows, VALUE_ERROR is caught inside the loop and prints "
            // (incomplete list)#count". The loop then stops fetching, so the closing
            // line with the truncated list is still printed.
            return Action.newPlSqlAction(checkCode);
    }    
}
