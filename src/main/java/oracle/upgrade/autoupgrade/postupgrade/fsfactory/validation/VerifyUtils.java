package oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation;

import java.io.IOException;
import java.nio.file.Path;

import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.rac.ClusterwareUtils;

/**
 * Simple Utilities that are commonly used in implementations of {@link Validable}
 *
 */
public class VerifyUtils {

    private VerifyUtils() {
    }

    /**
     * Tells if the Path given as argument points to an existing file.
     *
     * @param path     the path holding file to be tested
     * @param instance instance where the file exists
     * @return true if file exists
     */
    public static boolean fileExists(Path path, Instance instance, UpgLogger logger) {
        try {
            return ClusterwareUtils.fileExists(path.toString(), instance.getHostName(), logger);
        } catch (IOException e) {
            logger.warnBoth(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Tells if to Path given as argument points to a read-only file.
     *
     * @param path     the path holding file to be tested
     * @param instance instance where the file exists
     * @return true if file is read-only.
     */
    public static boolean fileIsReadOnly(Path path, Instance instance, UpgLogger logger) {
        try {
            return !ClusterwareUtils.remoteFileIsWriteable(path.toString(), instance.getHostName(), logger);
        } catch (IOException e) {
            logger.warnBoth(e.getMessage(), e);
            return true;
        }
    }

    /**
     * Tells if to Path given as argument points to a writeable file.
     *
     * @param path     the path holding file to be tested
     * @param instance instance where the file exists
     * @return true if file is writeable
     */
    public static boolean fileIsWriteable(Path path, Instance instance, UpgLogger logger) {
        try {
            return ClusterwareUtils.remoteFileIsWriteable(path.toString(), instance.getHostName(), logger);
        } catch (IOException e) {
            logger.warnBoth(e.getMessage(), e);
            return false;
        }
    }
}
