/*
 * Holds static helpers for configuration checks: checking pfile entries against their references,
 * supplying the relative start-time pattern, and choosing the deployment work option from facts
 * about the source and target databases.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.TuneSetting;

public class ConfigUtils {

    private ConfigUtils() {
        //Just to hide public constructor
    }

    /**
     * Returns true at the first entry whose key, a pfile path, fails Utilities.checkFile against
     * its value, so later entries are not checked; an empty map yields false.
     */
    public static boolean pfilesAreInvalid(Map<String, String> map, UpgLogger logger) {
        for (Map.Entry<String, String> e : map.entrySet()) {
            String pfile = e.getKey();
            String reference = e.getValue();
            if (!Utilities.checkFile(pfile, reference, logger)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts a plus sign and one or two number-unit pairs using h or m in either case: "+1h30m"
     * gives groups "1h" and "30m", while "+30" fails. A new Pattern is compiled on each call.
     */
    public static Pattern startTimePattern() {
        return Pattern.compile("^\\+(\\d+([hm]))(\\d+([hm]))?$", Pattern.CASE_INSENSITIVE);
    }

    /**
     * The checks run in order and the first match wins, so cloned databases override every other
     * fact. For example, a non-CDB source with target 21 and a target CDB set returns noncdb20
     * before the noncdb2pdb check is reached.
     */
    public static WorkOption deriveDeployOption(boolean isCDB, boolean targetCdbIsDefined, String sourceVersion, 
            String targetVersion, List<ClonedDB> clonedDbs, Map<TuneSetting, String> tuneSetting) {                     
        if (clonedDbs.size() > 0) {
            return WorkOption.unplugRelocate;
        }
        if (isCDB && tuneSetting.containsKey(TuneSetting.PROACTIVE_FIXUPS) && tuneSetting.get(TuneSetting.PROACTIVE_FIXUPS).equalsIgnoreCase("true")) {
             return WorkOption.proactiveFixups; 
        }
        if (isCDB && targetCdbIsDefined) {
            return WorkOption.unplugPlug;
        }
        //Non-CDB source with a target release of 20 or later
        if (Utilities.getMajorVersion(targetVersion) >= 20 && !isCDB) {
            return WorkOption.noncdb20;
        }
        if (!isCDB && targetCdbIsDefined) {
            // sameverpdb is chosen only when cmpVersions, given a third argument of 1, returns 0
            // for the two versions.
            if (Utilities.cmpVersions(sourceVersion, targetVersion, 1) == 0) {
                return WorkOption.sameverpdb;
            } 
            return WorkOption.noncdb2pdb;
        }
        //Fallback, do nothing specific
        return WorkOption.normal;
    }
}
