/*
 * Finds out what kind of encryption keystore a database uses and whether its wallet files are
 * present. getKeyStoreDetails builds a query on sys.v$encryption_wallet that returns location,
 * location type and wallet type joined by '#', and runs it. It hands the single result string to
 * KeyStoreDetails, which parses it, expands environment references in the directory and checks for
 * the two wallet files, either on disk or in ASM. getStatus then reduces those facts to one
 * KeyStoreStatus.
 */
package oracle.upgrade.autoupgrade.utils.wallet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WalletFile;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

public class KeyStoreUtils {

  private static final Language lang = Language.getInstance();

  private KeyStoreUtils() {}

  public enum WrlType {
    ASM, FILE, UNKNOWN;
    /**
     * Matches the enum name ignoring case; a null, empty or unrecognised value falls back to
     * UNKNOWN instead of throwing.
     */
    private static WrlType getEnumFromValue(String value){
      return Arrays.stream(WrlType.values())
          .filter(type -> type.name().equalsIgnoreCase(value))
          .findFirst().orElse(UNKNOWN);
    }
  }

  public enum WalletType {
    AUTOLOGIN, LOCAL_AUTOLOGIN, UNKNOWN;
    /**
     * Both the plain and the local auto-login kinds count here, so getStatus treats either one as
     * auto-login when the location type is unknown.
     */
    public boolean isAutoLogin() {
      return this == AUTOLOGIN || this == LOCAL_AUTOLOGIN;
    }
    /**
     * Same lookup as WrlType; the empty literal selected for sources older than 12.1 lands on
     * UNKNOWN here.
     */
    private static WalletType getEnumFromValue(String value){
      return Arrays.stream(WalletType.values())
          .filter(type -> type.name().equalsIgnoreCase(value))
          .findFirst().orElse(UNKNOWN);
    }
  }

  public enum KeyStoreStatus {
    AUTOLOGIN_KEYSTORE,
    NO_FILES,
    P12_MISSING,
    PASSWORD_KEYSTORE,
    UNSUPPORTED_TYPE
  }

  public static class KeyStoreDetails {
    private final String walletDir;
    private final WrlType wrlType;
    private final WalletType walletType;
    private final boolean cwalletFileExists;
    private final boolean ewalletFileExists;

    private KeyStoreDetails(ExecuteSql sql, String queryResult, UpgLogger logger) {
      logger.info(lang.entxt("KS_QUERY_RESULTS_RAW", queryResult));
      // The limit of -1 keeps trailing empty fields, so "/u01/w#FILE#" still gives three parts
      // with an empty wallet type. Any other count, including one caused by a '#' inside the
      // directory, throws.
      String[] parts = queryResult.split("#", -1);
      if (parts.length != 3) throw new IllegalStateException();
      logger.info(lang.entxt("KS_QUERY_RESULTS", parts[0], parts[1], parts[2]));
      String rawDir = parts[0];
      // '$' references in the directory are expanded from the execution environment before the
      // file checks use the path.
      walletDir = sql.getEnv().replaceWithEnv(rawDir, '$', null);
      wrlType = WrlType.getEnumFromValue(parts[1]);
      walletType = WalletType.getEnumFromValue(parts[2]);
      Path cwalletPath = WalletFile.CWALLET.getFileName(walletDir);
      Path ewalletPath = WalletFile.EWALLET.getFileName(walletDir);
      switch (wrlType) {
        case FILE:
          cwalletFileExists = Files.exists(cwalletPath);
          ewalletFileExists = Files.exists(ewalletPath);
          break;
        case ASM:
          cwalletFileExists = Utilities.fileExistsInAsm(cwalletPath, sql.getEnv(), logger);
          ewalletFileExists = Utilities.fileExistsInAsm(ewalletPath, sql.getEnv(), logger);
          break;
        // For an unknown location type both files are taken as present. getStatus returns before
        // reading these flags in that case, so they appear only in toString.
        default:
          cwalletFileExists = true;
          ewalletFileExists = true;
          break;
      }
    }

    public WalletType getWalletType() {
      return walletType;
    }

    /**
     * For a FILE or ASM location, EWALLET alone gives PASSWORD_KEYSTORE and both files give
     * AUTOLOGIN_KEYSTORE. CWALLET alone gives P12_MISSING, and neither file gives NO_FILES.
     */
    public KeyStoreStatus getStatus() {
      if (wrlType == WrlType.UNKNOWN) {
        return walletType.isAutoLogin()
            ? KeyStoreStatus.AUTOLOGIN_KEYSTORE
            : KeyStoreStatus.UNSUPPORTED_TYPE;
      }
      if (!ewalletFileExists && !cwalletFileExists) {
        return KeyStoreStatus.NO_FILES;
      }
      if (ewalletFileExists) {
        return cwalletFileExists
            ? KeyStoreStatus.AUTOLOGIN_KEYSTORE
            : KeyStoreStatus.PASSWORD_KEYSTORE;
      } else {
        return KeyStoreStatus.P12_MISSING;
      }
    }

    public String getWalletDir() {
      return walletDir;
    }

    @Override
    public String toString() {
      return "KeyStoreDetails{" +
          "walletDir='" + walletDir + '\'' +
          ", wrlType=" + wrlType +
          ", walletType=" + walletType +
          ", cwalletFileExists=" + cwalletFileExists +
          ", ewalletFileExists=" + ewalletFileExists +
          '}';
    }
  }

  public static KeyStoreDetails getKeyStoreDetails(UpgradeConfig uc, ExecuteSql sql, UpgLogger logger) throws SQLException {
    final String ksQuery;
    // Sources older than 12.1 get an empty literal instead of the wallet_type column, and the
    // parser later maps it to WalletType.UNKNOWN.
    final String walletTypeCol = Utilities.cmpVersions(uc.getSourceVersion(), Version.V121) >= 0
        ? "wallet_type" : "''";
    // In a CDB the query is narrowed to the current container, while a non-CDB query reads the
    // view unfiltered.
    if (uc.isCdb()) {
      String predicate;
      if (Utilities.cmpVersions(uc.getSourceVersion(), Version.V122) >= 0) {
        predicate = "con_id = sys_context('userenv', 'con_id')";
      } else {
        // before 12.2 the wallet row may also carry con_id 0
        predicate = "con_id = sys_context('userenv', 'con_id') or con_id = 0";
      }
      ksQuery = String.format("select wrl_parameter || '#' || wrl_type || '#' || %s " +
          "from sys.v$encryption_wallet where %s;", walletTypeCol, predicate);
    } else {
      ksQuery = String.format("select wrl_parameter || '#' || wrl_type || '#' || %s " +
          "from sys.v$encryption_wallet;", walletTypeCol);
    }
    logger.info(lang.entxt("KS_QUERY", ksQuery));
    // The constructor throws IllegalStateException if the string from simpleQuery does not split
    // into exactly three '#' fields.
    KeyStoreDetails details = new KeyStoreDetails(sql, sql.simpleQuery(null, ksQuery), logger);
    logger.info(lang.entxt("KS_DETAILS", details));
    return details;
  }

  /**
   * Unlike getKeyStoreDetails, this does not query the view: it asks a Wallet built from the job's
   * upgrade config for the location and logs it.
   */
  public static String getKeyStoreLocation(ExecuteSql sql, UpgLogger logger, int jobid)
      throws AutoUpgException {
    Wallet wallet = new Wallet(sql.getUpgCfg(), logger, jobid);
    String ksDir = wallet.getWalletLocation(sql.getEnv());
    logger.info(lang.entxt("KS_DIR", ksDir));
    return ksDir;
  }
}
