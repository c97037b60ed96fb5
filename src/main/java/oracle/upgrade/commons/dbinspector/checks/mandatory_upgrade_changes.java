/*
 * Compares the during-upgrade pfile with the engine's list of mandatory pfile changes, each
 * written as type.name=value, where type is set, remove, update or disable. checkCode and
 * fixUpCode both go through scanParameters, which sends each entry to the matching handler with a
 * mode flag. In report mode each handler appends the needed change to mandatoryParams, which
 * checkCode then serializes. In fixup mode the handlers edit the during-upgrade and after-upgrade
 * pfiles through the engine instead. Values are single-quoted both when compared and when written.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "RBROWN", fixable = true, lastModified = "04/02/18")
public class mandatory_upgrade_changes extends Check 
{

    /**
     * Report-mode findings, as name='value' strings or event=value for disabled events; fixup mode
     * does not add to it.
     */
    private List<String> mandatoryParams = new ArrayList<>();

    public mandatory_upgrade_changes(ChecksEngine checksEngine) 
    {
        super(checksEngine);
        PDBCompatible   = false;
        fixable         = true;
        minIncVersion   = Constants.NONE;
        maxExcVersion   = Constants.NONE;
        stage           = Stage.PRECHECKS;
        severity        = Check.Severity.INFO;
        // The check is not PDB compatible and its fixup is marked serial; it reports at INFO level
        // under the AUTOUPGRADE run scope.
        serialFixUp     = true;
        runScope        = Check.RunScope.AUTOUPGRADE;
    }

    @Override
    public Action checkCode(String oracleHome, String containerName) throws Exception 
    {
        // An empty list after the report-mode scan means every mandatory change is already in the
        // pfile.
        scanParameters(false);   
        
        if (mandatoryParams.isEmpty()) return Action.newJavaResult("SUCCESS");
        
        // The findings go to the engine's serializeTable with '#' as separator and Parameter as
        // the heading.
        return Action.newJavaResult(engine.serializeTable(mandatoryParams, "#", "Parameter"));
    }
    
    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception 
    {
        // Without run the fix does nothing; with run the same scan applies each change instead of
        // recording it.
        if (run) scanParameters(true);
        
        return Action.newJavaFix();
    }
    
    private void scanParameters(boolean isFixupMode) throws Exception
    {
        // Example: "set.foo=bar" gives type set, name foo and value bar. Each entry needs a '.'
        // and an '=' followed by text, because part[1] and entry[1] are read without checks.
        for (String paramEntry : engine.getMandatoryPFileChanges())
        {
            String[] part = paramEntry.split("\\.");
            String type = part[0];

            String[] entry = part[1].split("\\=");
            String paramName = entry[0];
            String value = entry[1];

            // Types are matched with startsWith, and entries of any other type are skipped;
            // disable passes the value rather than the name, because that value is the event text.
            if (type.startsWith("set"))           setParams(paramName, value ,isFixupMode);
            else if (type.startsWith("remove"))   removeParams(paramName, isFixupMode);
            else if (type.startsWith("update"))   updateParams(paramName, isFixupMode);
            else if (type.startsWith("disable"))  disableParams(value, isFixupMode);
        }
    }
    
    private void setParams(String paramName, String value, boolean isFixupMode) throws Exception
    {
        String pFileParamValue = engine.getParamFromPFile(paramName, PFileScope.DURING_UPGRADE);
        // The comparison is against the quoted form: for value 2 the pfile must hold '2' exactly;
        // otherwise fixup writes '2', adding the parameter if absent, and report mode records
        // name='2'.
        if (pFileParamValue == null || !(pFileParamValue.equals(quotes(value)))) 
        {
            if (isFixupMode)    
                    engine.fixUpPfile(paramName, quotes(value), PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);  
            else 
                    mandatoryParams.add(formatParamVal(paramName, value));
        }
    }
    
    private void removeParams(String paramName,  boolean isFixupMode) throws Exception
    {
        String pFileParamValue = engine.getParamFromPFile(paramName, PFileScope.DURING_UPGRADE);
        if (pFileParamValue != null) 
        {
            if (isFixupMode)    
            {  
                engine.fixUpPfile(paramName, "", PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
                // local_listener is deleted only from the during-upgrade pfile; every other
                // parameter is also deleted from the after-upgrade pfile.
                if (!paramName.equalsIgnoreCase("local_listener")) {
                    engine.fixUpPfile(paramName, "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
                }
            }
            else 
            {
               // Report mode records the pending removal as name='remove'.
               mandatoryParams.add(formatParamVal(paramName, "remove")); 
            }
        }
    }
        
    private void updateParams(String paramName,  boolean isFixupMode) throws Exception
    {
        String pFileParamValue;
        boolean parameterWasRenamed;
        
        // The lookup expects paramName to be in getAllParameters; only parameters that are marked
        // renamed and present in the during-upgrade pfile are handled.
        parameterWasRenamed = engine.getAllParameters().get(paramName).isRenamed();
        pFileParamValue = engine.getParamFromPFile(paramName, PFileScope.DURING_UPGRADE);
        
        if (pFileParamValue != null && parameterWasRenamed )
        {
           if (isFixupMode)    
           {
                boolean diagnostic_dest_isSpecified     = engine.getAllParameters().get("diagnostic_dest").isSpecified();
                boolean core_dump_dest_isSpecified      = engine.getAllParameters().get("core_dump_dest").isSpecified();
                boolean background_dump_dest_isSpecified= engine.getAllParameters().get("background_dump_dest").isSpecified();
                boolean user_dump_dest_isSpecified      = engine.getAllParameters().get("user_dump_dest").isSpecified();

                // The value comes from the first specified of diagnostic_dest, core_dump_dest,
                // background_dump_dest and user_dump_dest, falling back to the target base.
                // Example: only background_dump_dest=/src/base/diag is set and the source base is
                // /src/base, so the containment check below replaces it with the target base.
                String diagnostic_dest;
                       if(diagnostic_dest_isSpecified)
		{
                    diagnostic_dest = engine.getAllParameters().get("diagnostic_dest").getValue();
		}
                else
                {
                    if(core_dump_dest_isSpecified)                      diagnostic_dest=engine.getAllParameters().get("core_dump_dest").getValue();
                    else if(background_dump_dest_isSpecified)       diagnostic_dest=engine.getAllParameters().get("background_dump_dest").getValue();
                    else if(user_dump_dest_isSpecified)               diagnostic_dest=engine.getAllParameters().get("user_dump_dest").getValue();
                    else                                                                     diagnostic_dest = uc.getTargetBase();
                }
                if(diagnostic_dest.contains(uc.getSourceBase())) diagnostic_dest = uc.getTargetBase();
                // The chosen value goes into the after-upgrade pfile, and the three old dump
                // destinations are deleted from it.
                engine.fixUpPfile("diagnostic_dest", quotes(diagnostic_dest), PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);                
                engine.fixUpPfile("core_dump_dest", "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
                engine.fixUpPfile("background_dump_dest", "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
                engine.fixUpPfile("user_dump_dest", "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
                
                // audit_file_dest is deleted from both pfiles when its value contains the source
                // base or the source home; when both match, the same deletes run twice.
                boolean audit_file_dest_isSpecified = engine.getAllParameters().get("audit_file_dest").isSpecified();
                if(audit_file_dest_isSpecified){
                    final String audit_file_dest_val = engine.getAllParameters().get("audit_file_dest").getValue();
                    if (audit_file_dest_val.contains(uc.getSourceBase()))
                    {
                        engine.fixUpPfile("audit_file_dest", "", PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
                        engine.fixUpPfile("audit_file_dest", "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
                    }
                    if (audit_file_dest_val.contains(uc.getSourceHome()))
                    {
                        engine.fixUpPfile("audit_file_dest", "", PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
                        engine.fixUpPfile("audit_file_dest", "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
                    }
                }
           }
           else
            {
                // Report mode records the parameter as name='update'.
                mandatoryParams.add(formatParamVal(paramName, "update"));
            }
        }
    }
    
    private void disableParams(String value, boolean isFixupMode)  throws Exception
    {
        // A disable entry names an event; it is acted on only when the event text read from the
        // during-upgrade pfile contains that value.
        String pFileParamValue = engine.readEventFromPFile(value, PFileScope.DURING_UPGRADE);
              
        if (pFileParamValue != null && pFileParamValue.contains(value)) 
        {
            if (isFixupMode)    
            {
               engine.deleteEventInPfile(value, PFileScope.DURING_UPGRADE);
            }
            else 
            {
               mandatoryParams.add("event=" + value);
            }
        }
    }
    
    private String quotes(String string)
    {
        return "'" + string + "'";
    } 
    
    /**
     * Example: formatParamVal("x", "remove") gives x='remove'.
     */
    private String formatParamVal(String pName, String pVal)
    {
        return pName + "=" + quotes(pVal);
    }
   
}
