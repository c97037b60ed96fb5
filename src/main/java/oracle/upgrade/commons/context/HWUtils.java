/*
 * Resolves the local host's canonical name, falling back to "localhost" if lookup fails, then logs
 * the chosen name and a job-loading message.
 */
package oracle.upgrade.commons.context;

import java.net.InetAddress;
import java.net.UnknownHostException;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class HWUtils {
  private HWUtils() {

  }

  public static String findCurrentHostname(final UpgLogger logger) {
    final Language lang = Language.getInstance();
    String host;
    //Find hostname
    try {
      host = InetAddress.getLocalHost().getCanonicalHostName();
    } catch (final UnknownHostException e) {
      // Lookup failure is logged as a warning instead of thrown, so callers always get a name
      // back.
      host = "localhost";
      logger.warn(lang.entxt("CONFIG_LOAD_PREFIX_ERR", host), e, lang.txt("CONFIG_LOAD_PREFIX_ERR", host));
    }
    logger.info(lang.entxt("CONFIG_HOST_NAME", host));
    logger.info(lang.entxt("CONFIG_LOAD_JOBS"), lang.txt("CONFIG_LOAD_JOBS"));
    return host;
  }
}
