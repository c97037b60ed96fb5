/*
 * Sets the compatible parameter in the after-upgrade pfile to the default compatible value for the
 * target version. raiseCompatible returns true when the parameter was written. It returns false
 * when the version has no default or the pfile update failed, and throws UPG1500 when the pfile is
 * missing. After a false result, getErrorMsg gives the reason.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1500;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.helpers.ZipUtils;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Raises Compatible after upgrade.
 */
public class RaiseCompatible {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * Stays empty until raiseCompatible fails; read through getErrorMsg.
     */
    private String errMsg = "";

    public RaiseCompatible(UpgradeConfig uc, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
    }

    /**
     * Raise compatible method.
     * 
     * @throws AutoUpgException if the after-upgrade pfile does not exist
     */
    public boolean raiseCompatible() throws AutoUpgException {
        logger.info(ZipUtils.lang.entxt("START"));
        boolean result = true;

        String afterUpgPFile = PFileLocation.getAfterPFileLocation(uc);
        // A missing pfile is the only case that throws; every other failure returns false.
        if (!Files.exists(Paths.get(afterUpgPFile))) {
            String msgeng = ZipUtils.lang.entxt("SPFILE_NOT_FOUND");
            String msgloc = ZipUtils.lang.txt("SPFILE_NOT_FOUND");
            errMsg = ZipUtils.lang.entxt("SPFILE_NOT_FOUND");
            logger.error(msgeng, msgloc);
            logger.info(ZipUtils.lang.entxt("STOP"));
            throw new UPG1500();
        }
        File fAfterUpgPFile = PFileLocation.getAfterPFile(uc);
        PFileManager pfAfterUpgPFile = PFileManager.newInstance(fAfterUpgPFile, logger, uc.getInstanceName());

        String parameterName = "compatible";
        
        // A target version whose default compatible is "N/A" returns false before the pfile is
        // touched.
        if (Utilities.getDefaultCompatible(uc.getTargetVersion()).equals("N/A")) {
        	errMsg = ZipUtils.lang.entxt("COMPA_FAIL_VERSION", uc.getTargetVersion());
        	return false;
        }
        // The value is wrapped in single quotes before it is written.
        String parameterValue = "'" + Utilities.getDefaultCompatible(uc.getTargetVersion()) + "'";
        try {
            // A false result from updateParameterValue means the parameter was not updated, so it
            // is appended instead.
            if (!pfAfterUpgPFile.updateParameterValue(parameterName, parameterValue)) {
                pfAfterUpgPFile.addParameterToPFile(parameterName, parameterValue);
            }
            logger.info(ZipUtils.lang.entxt("COMPA_SUCCESS", parameterValue));
            logger.info(ZipUtils.lang.entxt("END"));
        } catch (Exception e) {
            logger.error(ZipUtils.lang.entxt("COMPA_FAIL", e.getMessage()));
            logger.info(ZipUtils.lang.entxt("END"));
            logger.info(ZipUtils.lang.entxt("STOP"));
            errMsg = ZipUtils.lang.entxt(ZipUtils.lang.entxt("COMPA_FAIL", e.getMessage()));
            result = false;
        }
        return result;
    }
    
    public String getErrorMsg() {
    	return this.errMsg;
    }
}
