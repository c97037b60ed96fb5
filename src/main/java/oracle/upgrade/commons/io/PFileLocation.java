package oracle.upgrade.commons.io;

import java.io.File;

import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * A class to facilitate the PFILE location
 */
@SuppressWarnings("Unused")
public class PFileLocation {

    // ====================================================================================
    // PFILE LOCATION FOR
    // ====================================================================================

    private PFileLocation() {
    }

    /**
     * Obtain the PREUPGRADE PFILE location
     *
     * @param uc Upgrade config bean
     * @return The PFILE location
     */
    public static String getBeforePFileLocation(UpgradeConfig uc) {
        return PFileScope.BEFORE_UPGRADE.getFullPFileLocation(uc);
    }

    /**
     * Obtain the PREUPGRADE PFILE
     *
     * @param uc Upgrade config bean
     * @return The PFILE object
     */
    public static File getBeForePFile(UpgradeConfig uc) {
        return new File(getBeforePFileLocation(uc));
    }

    /**
     * Obtain the PFILE location used during the upgrade
     *
     * @param uc Upgrade config bean
     * @return The PFILE location
     */
    public static String getDuringPFileLocation(UpgradeConfig uc) {
        return PFileScope.DURING_UPGRADE.getFullPFileLocation(uc);
    }

    /**
     * Obtain the PFILE used during the upgrade
     *
     * @param uc Upgrade config bean
     * @return The PFILE object
     */
    public static File getDuringPFile(UpgradeConfig uc) {
        return new File(getDuringPFileLocation(uc));
    }


    /**
     * Obtain the PFILE location for after the upgrade
     *
     * @param uc Upgrade config bean
     * @return The PFILE location
     */
    public static String getAfterPFileLocation(UpgradeConfig uc) {
        return PFileScope.AFTER_UPGRADE.getFullPFileLocation(uc);
    }

    /**
     * Obtain the PFILE object for after the upgrade
     *
     * @param uc Upgrade config bean
     * @return The PFILE object
     */
    public static File getAfterPFile(UpgradeConfig uc) {
        return new File(getAfterPFileLocation(uc));
    }

}
