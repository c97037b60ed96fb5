/*
 * Warns when memory parameters or processes sit below the minimum that each Parameter carries, and
 * raises them in the pfiles on fixup. checkCode and fixUpCode both walk the fixed list from
 * getMemParams and skip defaulted entries except processes. Each one first makes sure the name is
 * in the during-upgrade pfile, adding the current value if it is absent, and only then compares.
 * For sga_target and memory_target, analyzeMaxParameter and fixupMaxParam also handle sga_max_size
 * or memory_max_target, and getMaxParamValues reads that value from the pfile or from v$parameter.
 * The report is a '#' table with a leading asterisk column, placed behind the version report
 * value.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "jdoe", fixable = true, lastModified = "01/11/19")
public class parameter_min_val extends Check {

  private Language lang = Language.getInstance();
  /**
   * These names are compared with equalsIgnoreCase, so the case of a Parameter's name does not
   * matter.
   */
  private final static String SGA_TARGET = "sga_target";
  private final static String SGA_MAX_SIZE = "sga_max_size";
  private final static String MEMORY_TARGET = "memory_target";
  private final static String MEMORY_MAX_TARGET = "memory_max_target";

  /**
   * Constructor. Initializes the check with needed data.
   * 
   * @param engine
   */
  public parameter_min_val(ChecksEngine engine) {
    super(engine);
    PDBCompatible = false;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    
    introducedInRelease = Version.V122;
    
    stage = Stage.PRECHECKS;
    severity = Check.Severity.WARNING;
    serialFixUp = true;
  }

  @Override
  public Action checkCode(String oh, String conName) throws Exception {
    List<String> minValueParams = new ArrayList<String>();

    for (Parameter cParam : getMemParams()) {
      StringBuilder buffer = new StringBuilder();

      // A defaulted parameter is left alone unless it is processes, which is compared even at its
      // default value.
      boolean isDefault = engine.parameterIsDefault(cParam.getName());
      boolean isNotProcesses = !cParam.getName().equalsIgnoreCase("processes");
      if (isDefault && isNotProcesses) {
        continue;
      }
      String paramValueStr = cParam.getValue();
      long pValue;
      // A missing value counts as 0, so any positive minimum makes the parameter a candidate.
      if (paramValueStr != null) {
        // This parse sits outside the try below, so a non-numeric value here leaves checkCode as a
        // NumberFormatException.
        pValue = Long.parseLong(paramValueStr);
      } else {
        pValue = 0;
      }

      // Adding the current value ensures that memParamValue, which reads the during-upgrade pfile,
      // finds an entry. This means checkCode itself writes to the pfile.
      if (engine.getParamFromPFile(cParam.getName(), PFileScope.DURING_UPGRADE) == null) {
        logger.info(lang.entxt("DBUI_MSG1", cParam.getName()));        
        engine.fixUpPfile(cParam.getName(), cParam.getValue(), PFileOperation.ADD,
            PFileScope.DURING_UPGRADE);
      }

      try {
        // A NumberFormatException from the pfile value lands in the catch below, and only this
        // parameter is skipped.
        long paramValueInPFile = memParamValue(cParam.getName());

        // All three conditions must hold. A zero minimum means there is no limit, and a pfile
        // value already at or above the minimum suppresses the row. Example: minimum 1000 with
        // database 800 and pfile 1200 is not reported; with pfile 900 it is.
        if (cParam.getMinValue() > 0 && pValue < cParam.getMinValue()
            && paramValueInPFile < cParam.getMinValue()) {
          // The first column is the asterisk marker; addBuffer then appends name#value#minimum,
          // e.g. "*#sga_target#800#1000".
          buffer.append(addAsterisk(isNotProcesses));
          minValueParams.add(addBuffer(buffer, cParam));

          // check for SGA_TARGET, MEMORY_TARGET and its corresponding parameter
          // max parameter name and min value. If set, and less then
          // sga_target/memory_target, then it requires to be adjusted as well
          analyzeMaxParameter(conName, cParam, isNotProcesses, minValueParams);
        }
      } catch (NumberFormatException e) {
        // skip values that are not numeric
      }
    }

    if (minValueParams.size() == 0) {
      return Action.newJavaResult("SUCCESS");
    } else {
      // The header starts with an empty column for the marker, which lines up with rows built by
      // addAsterisk plus addBuffer.
      return Action.newJavaResult(engine.val("C_ORACLE_VERSION_REPORT") + "#"
          + engine.serializeTable(minValueParams, "#", "#Parameter#Currently#minimum"));
    }
  }

  private String addAsterisk(boolean isNotProcesses) {
    // The asterisk appears only when uc.isCdb() is false and the parameter is not processes;
    // otherwise the column holds a blank.
    return ((!uc.isCdb() && (isNotProcesses)) ? "*#" : " #");
  }

  /**
   * Appends to the caller's buffer, which already holds the marker column, and returns the whole
   * row.
   */
  private String addBuffer(StringBuilder buffer, Parameter cParam) {
    buffer.append(cParam.getName()).append("#");
    buffer.append(cParam.getValue()).append("#");
    buffer.append(cParam.getMinValue());
    return buffer.toString();
  }

  /**
   * Same row layout as above for a parameter that has no Parameter object, such as a max parameter
   * paired with its own value and the target's minimum.
   */
  private String addBuffer(StringBuilder buffer, String stcParamName, String stcParamValue,
      long stcParamMinValue) {
    buffer.append(stcParamName).append("#");
    buffer.append(stcParamValue).append("#");
    buffer.append(stcParamMinValue);
    return buffer.toString();
  }

  /**
   * List of parameters related to memory.
   * 
   */
  private List<Parameter> getMemParams() {
    // The order of these lookups sets the order of the report rows and of the fixups.
    Parameter db_cache_size = engine.getAllParameters().get("db_cache_size");
    Parameter java_pool_size = engine.getAllParameters().get("java_pool_size");
    Parameter shared_pool_size = engine.getAllParameters().get("shared_pool_size");
    Parameter large_pool_size = engine.getAllParameters().get("large_pool_size");
    Parameter streams_pool_size = engine.getAllParameters().get("streams_pool_size");
    Parameter pga_aggregate_target = engine.getAllParameters().get("pga_aggregate_target");
    Parameter sga_target = engine.getAllParameters().get("sga_target");
    Parameter memory_target = engine.getAllParameters().get("memory_target");
    Parameter processes = engine.getAllParameters().get("processes");

    return Arrays.asList(db_cache_size, java_pool_size, shared_pool_size, large_pool_size,
        streams_pool_size, pga_aggregate_target, sga_target, memory_target, processes);
  }

  /**
   * Gets param value, possibly defined in pfile for which pattern "^'(.+)'$"
   * 
   * @param paramName
   * @return paramValue parsed.
   * @throws Exception
   */
  private long memParamValue(String paramName) throws Exception {
    // The caller must make sure the name is in the during-upgrade pfile; checkCode and fixUpCode
    // add it first, and getMaxParamValues checks for it first.
    String pfileValue = engine.getParamFromPFile(paramName, PFileScope.DURING_UPGRADE).trim();

    // A value wrapped in single quotes is unwrapped before conversion. For example, 'X' becomes X,
    // and an unquoted value is passed to convertToBytes as it is.
    Pattern numbers = Pattern.compile("^'(.+)'$");
    Matcher m = numbers.matcher(pfileValue);
    if (m.find()) {
      return engine.convertToBytes(m.group(1));
    } else {
      return engine.convertToBytes(pfileValue);
    }
  }

  @Override
  public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
    // A dry run returns an empty fix action and leaves the pfiles untouched.
    if (!run) {
      return Action.newJavaFix();
    }
    for (Parameter cParam : getMemParams()) {

      boolean isDefault = engine.parameterIsDefault(cParam.getName());
      boolean isProcesses = cParam.getName().equalsIgnoreCase("processes");
      if (isDefault && !isProcesses) {
        continue;
      }

      String paramValueStr = cParam.getValue();
      long pValue;
      if (paramValueStr != null) {
        pValue = Long.parseLong(paramValueStr);
      } else {
        pValue = 0;
      }

      // A parameter missing from the during-upgrade pfile gets its current value added to both
      // scopes, so the update below has an entry to compare against.
      if (engine.getParamFromPFile(cParam.getName(), PFileScope.DURING_UPGRADE) == null) {        
        logger.info(lang.entxt("DBUI_MSG1", cParam.getName()));        
        engine.fixUpPfile(cParam.getName(), cParam.getValue(), PFileOperation.ADD,
            PFileScope.DURING_UPGRADE);
        engine.fixUpPfile(cParam.getName(), cParam.getValue(), PFileOperation.ADD,
            PFileScope.AFTER_UPGRADE);
      }
      // Only the database value is compared here. Unlike checkCode, this step neither reads the
      // pfile value nor requires a positive minimum.
      if (pValue < cParam.getMinValue()) {
        String parameter = cParam.getName();

        String value;
        if (isProcesses) {
          // processes gets 10% headroom rounded up: a minimum of 205 gives 225.5, which becomes
          // 226.
          value = String.valueOf((int) Math.ceil(cParam.getMinValue() * 1.1));
        } else {
          value = String.valueOf(cParam.getMinValue());
        }
        // check for SGA_TARGET, MEMORY_TARGET and its corresponding parameter
        // max parameter name and minimum value. If set, and less then
        // sga_target/memory_target, then it requires to be adjusted as well
        fixupMaxParam(conName, cParam);

        // Both scopes receive the same value through UPDATE_IF_GREATER.
        engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_IF_GREATER,
            PFileScope.DURING_UPGRADE);
        engine.fixUpPfile(parameter, value, PFileOperation.UPDATE_IF_GREATER,
            PFileScope.AFTER_UPGRADE);

      }
    }

    return Action.newJavaFix();
  }

  /**
   * Creates 'buffer', 'maxParamValue' variables and calls getMaxParamValues
   * method. Adds them to 'minValueParams' list
   * 
   * @param conName
   * @param cParam
   * @param isNotProcesses
   * @param minValueParams
   * @throws Exception
   */
  private void analyzeMaxParameter(String conName, Parameter cParam, boolean isNotProcesses,
      List<String> minValueParams) throws Exception {

    // Only the two target parameters have a paired max parameter; every other name returns without
    // any change.
    if (cParam.getName().equalsIgnoreCase(SGA_TARGET)
        || cParam.getName().equalsIgnoreCase(MEMORY_TARGET)) {

      String maxParamName = cParam.getName().equalsIgnoreCase(SGA_TARGET) ? SGA_MAX_SIZE
                                                                          : (cParam.getName()
                                                                              .equalsIgnoreCase(
                                                                                  MEMORY_TARGET))
                                                                                      ? MEMORY_MAX_TARGET
                                                                                      : "";

      // A max parameter at its database default is neither reported nor changed.
      if (!isDefaultMaxParam(conName, maxParamName)) {
        StringBuilder maxParamBuffer = new StringBuilder().append(addAsterisk(isNotProcesses));

        // A non-null result means the max parameter is below the target's minimum.
        String maxParamValue = getMaxParamValues(conName, maxParamName, cParam.getMinValue());

        if (maxParamValue != null) {
          logger.info(lang.entxt("PMV_EXAMINE_PAR", maxParamName,
              Long.parseLong(maxParamValue), cParam.getName(), cParam.getMinValue()),
              lang.txt("PMV_EXAMINE_PAR", maxParamName, Long.parseLong(maxParamValue),
                  cParam.getName(), cParam.getMinValue()));
          // The row shows the max parameter's own value against the target's minimum. For example,
          // sga_max_size 800 with an sga_target minimum of 1000 gives "*#sga_max_size#800#1000".
          minValueParams
              .add(addBuffer(maxParamBuffer, maxParamName, maxParamValue, cParam.getMinValue()));
        }
      }
    }
  }

  /**
   * If the max parameter belonging to sga_target/memory_target is below the
   * minimum value, sets it to that minimum in both pfiles.
   * 
   * @param conName
   * @param cParam
   * @throws Exception
   */
  private void fixupMaxParam(String conName, Parameter cParam) throws Exception {
    if (cParam.getName().equalsIgnoreCase(SGA_TARGET)
        || cParam.getName().equalsIgnoreCase(MEMORY_TARGET)) {

      String maxParamName = cParam.getName().equalsIgnoreCase(SGA_TARGET) ? SGA_MAX_SIZE
                                                                          : (cParam.getName()
                                                                              .equalsIgnoreCase(
                                                                                  MEMORY_TARGET))
                                                                                      ? MEMORY_MAX_TARGET
                                                                                      : "";

      if (!isDefaultMaxParam(conName, maxParamName)) {
        String fixupMaxParam = getMaxParamValues(conName, maxParamName, cParam.getMinValue());

        if (fixupMaxParam != null) {
          logger.info(lang.entxt("PMV_UPDATE_PAR", maxParamName, cParam.getName(),
              cParam.getMinValue()),
              lang.txt("PMV_UPDATE_PAR", maxParamName, cParam.getName(),
                  cParam.getMinValue()));

          // The max parameter is set to the target's minimum with UPDATE_OR_ADD, so it is written
          // whether or not it was present. The after-upgrade scope is written before the
          // during-upgrade scope.
          engine.fixUpPfile(maxParamName, String.valueOf(cParam.getMinValue()),
              PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);

          engine.fixUpPfile(maxParamName, String.valueOf(cParam.getMinValue()),
              PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
        }
      }
    }
  }

  /**
   * Verifies if max parameter value is default
   * 
   * @param conName
   * @param maxParamName
   * @throws SQLException
   */
  private boolean isDefaultMaxParam(String conName, String maxParamName) throws SQLException {
    // The statement is built by string concatenation and passed through engine.assemble; only the
    // first row of the result is read.
    String checkCode = engine
        .assemble("select isdefault from v$parameter where name='" + maxParamName + "';");

    String isParamDefault = sql.quickSQL(conName, checkCode).get(0);

    // Only "TRUE", compared without regard to case, counts as default; null or any other value
    // means the parameter is treated as set.
    if (isParamDefault != null && isParamDefault.equalsIgnoreCase("TRUE")) {
      return true;
    }
    return false;
  }

  /**
   * Gets the max parameter value either from the pfile or from the database.
   * 
   * @param conName
   * @param maxParamName
   * @param cParamMinValue
   * @return the max parameter value if it is below cParamMinValue, otherwise null
   * @throws Exception
   */
  private String getMaxParamValues(String conName, String maxParamName, long cParamMinValue)
      throws Exception {
    String maxParamValue;
    // A pfile entry takes precedence over the live database value.
    if (engine.getParamFromPFile(maxParamName, PFileScope.DURING_UPGRADE) == null) {
      String checkCode = engine
          .assemble("select value FROM v$parameter WHERE name='" + maxParamName + "';");

      maxParamValue = sql.quickSQL(conName, checkCode).get(0);
    } else {
      // Going through memParamValue strips quotes and converts units, so the parse below gets a
      // plain number.
      maxParamValue = String.valueOf(memParamValue(maxParamName));
    }

    /* can return NumberFormatException */
    if (cParamMinValue > Long.parseLong(maxParamValue)) {
      // The value is returned only when strictly below the minimum; for example, 800 against 1000
      // is returned.
      return maxParamValue;
    }

    // A value equal to or above the minimum gives null, which both callers treat as nothing to
    // report or fix.
    return null;
  }
}
