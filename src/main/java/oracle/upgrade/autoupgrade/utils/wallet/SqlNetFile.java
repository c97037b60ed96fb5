/*
 * Keeps a sqlnet-style parameter file in memory as an ordered list of text segments, one per
 * top-level parameter. This lets single values be read, changed or added, and the file be written
 * back with all other text kept. The constructor parses the file once, getDefinition and
 * getPropertyValue read segments, and updateSqlnet and addParameter edit the list and set a dirty
 * flag. writeUpdatedFile writes only while that flag is set.
 */
package oracle.upgrade.autoupgrade.utils.wallet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class SqlNetFile {

  private final Language lang = Language.getInstance();
  private final Path sqlnetFilePath;
  private final UpgLogger logger;
  /**
   * Maps each parameter name, ignoring case, to its segment's index in paramList. A repeated name
   * keeps only its last index, but every segment stays in the list and is written back.
   */
  private final Map<String, Integer> paramIdxMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final List<String> paramList = new ArrayList<>();
  private boolean isUpdated = false;

  public SqlNetFile(Path sqlnetFilePath, UpgLogger logger) {
    this.sqlnetFilePath = sqlnetFilePath;
    this.logger = logger;
    if (sqlnetFilePath != null && Files.exists(sqlnetFilePath)) {
      readParseSqlNet();
    }
  }

  /**
   * For example, with property DIRECTORY, "(DIRECTORY=/a/w)" and new value "/b/w", the stored
   * segment is rewritten. Nothing changes when the value is absent, already equal, or not found
   * verbatim in the segment.
   */
  public boolean updateSqlnet(String newValue, String parameter, String property) {
    logger.info(lang.entxt("SQLNET_UPDATE", sqlnetFilePath.toString(), parameter, property, newValue));
    String paramDefinition = getDefinition(parameter);
    String oldValue = getPropertyValue(parameter, property);
    if (oldValue == null || oldValue.equals(newValue) || paramDefinition == null
        || !paramDefinition.contains(oldValue)) {
      logger.info(lang.entxt("SQLNET_MOD_NO_ACTION", sqlnetFilePath.toString()));
      return false;
    }
    // String.replace swaps every occurrence of the old text within the segment, not only the one
    // inside the property.
    paramList.set(paramIdxMap.get(parameter), paramDefinition.replace(oldValue, newValue));
    isUpdated = true;
    logger.info(lang.entxt("SQLNET_MOD_SUCCESS", sqlnetFilePath.toString()));
    return true;
  }

  public boolean addParameter(String newValue, String parameter, String property) {
    String paramDefinition = getDefinition(parameter);
    if (paramDefinition != null) { // already exists
      logger.info(lang.entxt("SQLNET_MOD_NO_ACTION", sqlnetFilePath.toString()));
      return false;
    }
    if (property != null) {
      // For example, parameter P, property Q and value v give a line break, "P=", a line break, "
      // (Q = v)" and a closing line break.
      paramList.add(Constants.NEW_LINE
          + parameter + "=" + Constants.NEW_LINE
          + "     (" + property + " = " + newValue + ")" + Constants.NEW_LINE);
    } else {
      paramList.add(Constants.NEW_LINE + parameter + "=" + newValue + Constants.NEW_LINE);
    }
    paramIdxMap.put(parameter, paramList.size() - 1);
    isUpdated = true;
    logger.info(lang.entxt("SQLNET_MOD_SUCCESS", sqlnetFilePath.toString()));
    return true;
  }

  String getPropertyValue(String parameter, String property) {
    logger.info(lang.entxt("SQLNET_SEARCH", sqlnetFilePath.toString(), parameter, property));
    String entry = getDefinition(parameter);
    if (entry == null) {
      logger.info(lang.entxt("SQLNET_SEARCH_RESULT", sqlnetFilePath.toString(), parameter, property, null));
      return null;
    }
    // replace newlines with spaces
    entry = entry.replaceAll(Constants.NEW_LINE, " ");
    Pattern p;
    // Line breaks were turned into spaces beforehand because '.' does not match them here, so a
    // value spread over several lines is still found.
    if (property != null) {
      // The lazy group stops at the first ')' after "property =", so "(Q = v)" yields "v".
      p = Pattern.compile("\\(\\s*" + property + "\\s*=(.+?)\\)", Pattern.CASE_INSENSITIVE);
    } else {
      // Without a property, everything after the first "parameter =" is the value, so "A= (X)"
      // yields "(X)".
      p = Pattern.compile(parameter + "\\s*=(.+)", Pattern.CASE_INSENSITIVE);
    }
    Matcher m = p.matcher(entry);
    String value = null;
    if (m.find()) {
      value = m.group(1).trim();
    }
    logger.info(lang.entxt("SQLNET_SEARCH_RESULT", sqlnetFilePath.toString(), parameter, property, value));
    return value;
  }

  String getDefinition(String parameter) {
    if (paramIdxMap.get(parameter) != null) {
      return paramList.get(paramIdxMap.get(parameter));
    }
    return null;
  }

  private void readParseSqlNet() {
    logger.info(lang.entxt("START"));
    logger.info(lang.entxt("BEGIN") + lang.entxt("SQLNET_FILE_READ", sqlnetFilePath.toString()));
    String sqlnetString;
    try {
      sqlnetString = String.join(Constants.NEW_LINE, Utilities.readFileToAry(sqlnetFilePath.toString()));
    } catch (IllegalArgumentException e) {
      this.logger.warn(lang.entxt("SQLNET_FILE_READ_ERROR", sqlnetFilePath.toString()),
          lang.txt("SQLNET_FILE_READ_ERROR", sqlnetFilePath.toString()));
      throw new IllegalStateException(lang.txt("SQLNET_FILE_READ_ERROR", sqlnetFilePath.toString()));
    }
    // A parameter starts at a line beginning with letters, digits, '_' or '.' followed by '='.
    // Indented or parenthesised continuation lines stay in the previous segment.
    Pattern p = Pattern.compile(
        "^([A-Za-z0-9_.]+)\\s*=", Pattern.DOTALL | Pattern.MULTILINE);
    Matcher m = p.matcher(sqlnetString);
    // Text before the first parameter, such as leading comments, is stored under the key "#". If
    // no line matches, the whole file goes there.
    String oldParameter = "#";
    int oldStartPos = 0;
    while (m.find()) {
      if (m.start() > 0) {
        // Each match closes the previous segment and drops the single character just before the
        // match. For example, "# c\nA=1\nB=2" gives "# c" under "#", "A=1" under A and "B=2" under
        // B.
        paramList.add(sqlnetString.substring(oldStartPos, m.start()-1));
        paramIdxMap.put(oldParameter, paramList.size() - 1);
      }
      oldParameter = m.group(1);
      oldStartPos = m.start();
    }
    if (oldParameter != null) {
      paramList.add(sqlnetString.substring(oldStartPos));
      paramIdxMap.put(oldParameter, paramList.size() - 1);
    }
    logger.info(lang.entxt("END") + lang.entxt("SQLNET_FILE_READ", sqlnetFilePath.toString()));
    logger.info(lang.entxt("STOP"));
  }

  public boolean writeUpdatedFile() {
    if (isUpdated) {
      try {
        logger.info(lang.entxt("SQLNET_WRITE", sqlnetFilePath.toString()));
        Utilities.writeAryToFile(paramList, sqlnetFilePath.toString());
      } catch (UpgException e) {
        this.logger.warn(lang.entxt("SQLNET_WRITE", sqlnetFilePath.toString()),
            lang.txt("SQLNET_WRITE", sqlnetFilePath.toString()));
        // After a failed write isUpdated stays set, so a later call tries again. When nothing is
        // pending, the method returns true without touching the file.
        return false;
      }
      isUpdated = false;
    }
    return true;
  }

  @Override
  public String toString() {
    return sqlnetFilePath.toString();
  }
}
