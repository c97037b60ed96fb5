/*
 * Names the three phases of parameter file copies and builds each phase's file name and full path
 * from a config's SID and temp directory.
 */
package oracle.upgrade.commons.io;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public enum PFileScope {

    BEFORE_UPGRADE("before_upgrade_pfile_"),
    DURING_UPGRADE("during_upgrade_pfile_"),
    AFTER_UPGRADE("after_upgrade_pfile_");
    
    private final String fileNamePrefix;
    
    private PFileScope(String fileNamePrefix){
        this.fileNamePrefix = fileNamePrefix;
    }
    
    public String getFileNamePrefix(){
        return this.fileNamePrefix;
    }
    
    public String getFileName(String sid) {
        // The SID is lowercased, so BEFORE_UPGRADE with ORCL gives before_upgrade_pfile_orcl.ora.
        return this.getFileNamePrefix() + sid.toLowerCase() + ".ora";
    }
    public String getFullPFileLocation(UpgradeConfig upgcfg) {
        // Classic preupgrade runs place the file in a preupgrade subdirectory of the temp
        // directory; all other runs place it directly in the temp directory.
        if (upgcfg.isClassicPreupgrade()) {
            return String.join(Constants.FILE_SEP,
                        upgcfg.path(Directories.TEMP_DIR.name()),
                        "preupgrade",
                        getFileName(upgcfg.getSID()));
        }
        return String.join(Constants.FILE_SEP,
                upgcfg.path(Directories.TEMP_DIR.name()),
                getFileName(upgcfg.getSID()));
    }
}
