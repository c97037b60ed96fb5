/*
 * Checks and normalises individual upgrade configuration values, one method per parameter, using
 * precompiled patterns, enum lookups, file checks or date parsing. Many methods treat the string
 * "N/A" as "not set" and accept it without further checks. Failures are reported either by a false
 * or null return after logging (often also printed to standard error), or by a thrown
 * ConfigurationError for the yes/no, action and unsupported-extension cases. The deployment mode
 * given at construction only affects how a missing target base is handled.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.NetworkFileOption;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CatctlValidArgs;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UserAction;
import oracle.upgrade.commons.processes.ExecutionEnv;

public final class UpgradeConfigValidator {
    private final Language lang;
    private final Pattern yesNo;
    private final Pattern versionPattern;
    private final Pattern action;
    private final Pattern envPattern;
    private final Pattern pdbNamePattern;
    private final UpgLogger logger;
    private final DeployMode deployMode;


    public UpgradeConfigValidator(UpgLogger logger, DeployMode deployMode) {
        this.lang = Language.getInstance();
        this.yesNo = Pattern.compile("^(yes|no)$", Pattern.CASE_INSENSITIVE);
        // One to five dot-separated numeric parts, e.g. "19" or "19.3.0.0.0"; anchored, so find()
        // means a full match.
        this.versionPattern = Pattern.compile("^\\d+(\\.\\d+){0,4}$");
        // Group 1 is the path ending in an extension, group 2 that extension with its dot, and
        // group 4 an optional Y/N flag. For example, "/tmp/a.sql Y" gives path "/tmp/a.sql",
        // extension ".sql" and flag "Y".
        this.action = Pattern.compile("^(.+(\\.\\w+)\\s*)(\\s+([YN]))?$", Pattern.CASE_INSENSITIVE);
        this.envPattern = ExecutionEnv.getParameterPattern();
        // A letter followed by up to 127 letters, digits or underscores, so at most 128
        // characters.
        this.pdbNamePattern = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{0,127}$");

        this.logger = logger;
        this.deployMode = deployMode;
    }


    /**
     * The version reported by the target home takes precedence over the configured one, which is
     * used only when the home gives "N/A". Returns null when neither is set or the chosen value
     * fails versionPattern.
     */
    public String findTargetVersion(String rawTargetVersion, OracleHomeValidator.OHDetails targetHomeDetails, String oracleSid) {
        String derivedVersion = targetHomeDetails.getOraVersion();

        if (derivedVersion.equals("N/A")) {
            derivedVersion = rawTargetVersion;
        }

        if (derivedVersion.equals("N/A")) {
            logger.error(lang.entxt("UCV_TARGET_VERSION_ERR", oracleSid ), lang.txt("UCV_TARGET_VERSION_ERR", oracleSid ));
            return null;
        }


        Matcher matcher = versionPattern.matcher(derivedVersion);
        if (matcher.find()) {
            // Example: the home reports "19.0.0" and the config says "19", so "19.0.0" is returned
            // and the change is logged.
            if (!rawTargetVersion.trim().equals(derivedVersion)) {
                logger.info(lang.entxt("CONFIG_PARAMETER_CHANGE", "target_version", rawTargetVersion, derivedVersion), lang.txt("CONFIG_PARAMETER_CHANGE", "target_version", rawTargetVersion, derivedVersion));
            }
            return derivedVersion;
        } else {
            logger.error(lang.entxt("UCV_TARGET_VERSION_PARSE",oracleSid,derivedVersion), lang.txt("UCV_TARGET_VERSION_PARSE",oracleSid,derivedVersion));
            return null;
        }
    }

    /**
     * The base reported by the target home takes precedence over the configured one. Null is
     * returned only when both are "N/A" and the mode is DEPLOY, UPGRADE or POSTFIXUPS; in any
     * other mode "N/A" itself is returned.
     */
    public String findTargetBase(String targetHome, OracleHomeValidator.OHDetails targetHomeDetails, String dbName, String oracleSid, String rawTargetBase) {
        String derivedTargetBase = targetHomeDetails.getOraBase();

        if (derivedTargetBase.equals("N/A")) {
            derivedTargetBase = rawTargetBase;
        }

        if (derivedTargetBase.equals("N/A") && (this.deployMode.equals(DeployMode.DEPLOY) || this.deployMode.equals(DeployMode.UPGRADE)|| this.deployMode.equals(DeployMode.POSTFIXUPS))) {
            return null;
        } else {
            // Nothing is logged when the configured and derived values agree, including when both
            // are "N/A".
            if (!rawTargetBase.trim().equals(derivedTargetBase)) {
                logger.info(lang.entxt("CONFIG_PARAMETER_CHANGE", "target_base", rawTargetBase, derivedTargetBase), lang.txt("CONFIG_PARAMETER_CHANGE", "target_base", rawTargetBase, derivedTargetBase));
            }
            return derivedTargetBase;
        }
    }

    /**
     * The SID is checked before the home, so a missing SID is the only error reported even if the
     * home is also missing.
     */
    public boolean validateOHSid(String oracleHome, String sid, boolean isUpgrade) {
        if (sid.equals("N/A")) {
            StdUtil.errPrintln(lang.txt("INVALID_VALUE", "SID", sid));
            logger.error(lang.entxt("INVALID_VALUE", "SID", sid), lang.txt("INVALID_VALUE", "SID", sid));
            return false;

        } else {
            if (oracleHome.equals("N/A")) {
                String errHome;
                // The error names the home parameter being validated: the target home for an
                // upgrade, the source home otherwise.
                if (isUpgrade) {
                    errHome = "target_home";
                } else {
                    errHome = "source_home";
                }

                StdUtil.errPrintln(lang.txt("INVALID_VALUE", errHome, oracleHome));
                logger.error(lang.entxt("INVALID_VALUE", errHome, oracleHome), lang.txt("INVALID_VALUE", errHome, oracleHome));
                return false;
            }else {
                return true;
            }
        }
    }

    /**
     * Matching ignores case and the result is lowercased, so "YES" returns "yes". Any other text,
     * including "N/A", throws.
     */
    public String validateYesNoValue(String attrName, String rawValue){
        Matcher yesNoMatcher = this.yesNo.matcher(rawValue);
        if (yesNoMatcher.find()) {
            return rawValue.toLowerCase();
        } else {
            throw new ConfigurationError(lang.txt("UCV_INV_VAL", attrName, rawValue));
        }
    }

    public NetworkFileOption validateNetworkFileOption(String option) {
        try {
            // The option is uppercased before the enum lookup, so matching ignores case. An
            // unknown name is logged and returns null rather than throwing.
            return NetworkFileOption.valueOf(option.toUpperCase());
        } catch (IllegalArgumentException e) {
            logger.error(lang.entxt("INVALID_VALUE", ConfigParameters.manageNetworkFiles.getName(), option), lang.txt("INVALID_VALUE", ConfigParameters.manageNetworkFiles.getName(), option));
            return null;
        }
    }

    /**
     * Errors and per-option results go to the logger passed in, not the instance field. Options
     * are put into the map as they pass, so on a false return it may already hold the earlier
     * valid ones.
     */
    public boolean validateCatctlOptions(final String catctlOptions,
                                          final Map<CatctlValidArgs,String> catctlOptionsMap,
                                          final UpgLogger logger, final String targetVersion) {

        if (catctlOptions.equals("N/A")){
            return true;
        }

        Pattern validNumber = Pattern.compile("\\d+");

        // All spaces are removed before splitting just ahead of each '-'. For example, "-n 4 -T"
        // becomes "-n4-T", then "-n4" and "-T", giving n→"4" and T→null.
        String catctlOpts = catctlOptions.replace(" ", "");
        String[] optAry = catctlOpts.split("(?=-)");



        for (String option : optAry) {
            option = option.replace("-", "");
            String optValue;
            // The key is the single character after the dashes, and anything after it is the
            // option's value.
            String optKey = option.substring(0,1);

            // Whether a key is allowed depends on the target version, so the same option can pass
            // for one release and fail for another.
            if (!CatctlValidArgs.isArgValid(optKey, targetVersion)) {
                String msgeng = this.lang.entxt("CATCTL_OPTION",
                        optKey, "" , this.lang.entxt("INVALID"));
                String msgloc = this.lang.txt("CATCTL_OPTION",
                        optKey, "" , this.lang.txt("INVALID"));
                logger.error(msgeng, msgloc);
                return false;
            }

            if (option.length()>1){
                optValue = option.substring(1).trim();
                Matcher validNo = validNumber.matcher(optValue);
                // A value must be digits only, so "-n4" passes but "-n4x" fails.
                if (!validNo.matches()){
                    String msgeng = this.lang.entxt("CATCTL_OPTION",
                            optKey, optValue , this.lang.entxt("INVALID"));
                    String msgloc = this.lang.txt("CATCTL_OPTION",
                            optKey, optValue , this.lang.txt("INVALID"));
                    logger.error(msgeng, msgloc);
                    return false;
                }
            }else{
                optValue = null;
            }

            String msgeng = this.lang.entxt("CATCTL_OPTION",
                     optKey, optValue , this.lang.entxt("VALID"));
            logger.info(msgeng);
            // The key is looked up by its exact character, so its case must match the enum
            // constant.
            catctlOptionsMap.put(CatctlValidArgs.valueOf(optKey), optValue);

        }
        return true;
    }
    /**
     * Rejects null, then accepts either a dotted version or a bare major version at or above
     * Constants.START_VERSION_FOR_2_DIGIT_COMPARISON. Failures are logged and printed to standard
     * error.
     */
    public boolean validateTargetVersion(String targetVersion){
        if (targetVersion == null) {
            logger.error(lang.entxt("INVALID_VALUE", "target_version", "null"),
                    lang.txt("INVALID_VALUE", "target_version", "null"));
            StdUtil.errPrintln(lang.txt("INVALID_VALUE", "target_version", "null"));
            return false;
        }

        String val = targetVersion.trim();
        Pattern pattern = Pattern.compile("^(\\d+)(\\.\\d+)*$");
        Matcher m = pattern.matcher(val);

        if (m.find()) {
            // Group 2 holds the last dotted part and is non-null only when there is at least one
            // dot, so "19.3" passes at once while a bare "19" passes only through the threshold
            // check.
            if (m.group(2) != null  || Integer.parseInt(m.group(1)) >= Constants.START_VERSION_FOR_2_DIGIT_COMPARISON) {
                return true;
            }
        }
        logger.error(lang.entxt("INVALID_VALUE", "target_version", val),
                lang.txt("INVALID_VALUE", "target_version", val));
        StdUtil.errPrintln(lang.txt("INVALID_VALUE", "target_version",val));

        return false;
    }

    /**
     * "NOW" in any case is accepted at once. Otherwise the value must match
     * ConfigUtils.startTimePattern or parse as dd/MM/yyyy HH:mm:ss.
     */
    public boolean validateStartTime(String startTime){
        final Pattern pattern = ConfigUtils.startTimePattern();
        final String datePattern = "dd/MM/yyyy HH:mm:ss";
        final String startTimeStr = "startTime = ";
        final String startTimeInfo = startTimeStr + datePattern;

        if (startTime.equalsIgnoreCase("NOW")) {
            return true;
        } else {
            Matcher m = pattern.matcher(startTime);
            if (m.find()) {
                logger.info(lang.entxt("UCV_M30",startTime));
                for (int i = 1; i <= m.groupCount(); i++ ){
                    logger.info("group " + i + " -> " + m.group(i));
                }

                // When the pattern has exactly four groups, the value is valid only if groups 2
                // and 4 differ.
                if (m.groupCount() == 4) {
                    return !(m.group(2).equals(m.group(4)));
                }
                return true;
            } else {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat (datePattern);
                    Date date = sdf.parse(startTime);
                    // SimpleDateFormat is lenient, so a value is accepted only if it formats back
                    // to the identical text. A single-digit day, a day that rolls into the next
                    // month, or trailing text all fail this round-trip.
                    if (!startTime.equals(sdf.format(date))) {
                        logger.error(lang.entxt("INVALID_VALUE", startTimeInfo, startTime),
                                lang.txt("INVALID_VALUE", startTimeInfo, startTime));
                        StdUtil.errPrintln(lang.txt("INVALID_VALUE", startTimeInfo,startTime));
                        return false;
                    }
                    return true;
                } catch (ParseException pe) {
                    logger.error(lang.entxt("INVALID_VALUE", startTimeInfo, pe.getMessage()),
                            lang.txt("INVALID_VALUE", startTimeStr, datePattern));
                    StdUtil.errPrintln(lang.txt("INVALID_VALUE", startTimeInfo, pe.getMessage()));
                    return false;
                }
            }
        }
    }

    public boolean validateCheckListFile(String checkListFile){
        // A null or "N/A" path means no checklist and passes; otherwise it must name an existing
        // regular file, not a directory.
        if (checkListFile != null && !checkListFile.equals("N/A")) {
            File f = new File(checkListFile);
            if (!f.exists() || !f.isFile()) {
                logger.error(lang.entxt("INVALID_VALUE", "checkList", checkListFile),
                        lang.txt("INVALID_VALUE", "checkList", checkListFile));
                StdUtil.errPrintln(lang.txt("INVALID_VALUE", "checkList", checkListFile));
                return false;
            }
        }
        return true;
    }

    public UserAction validateAction(String rawAction){
        // "N/A" yields a valid empty action, while text that fails the pattern yields an invalid
        // action rather than an exception.
        if (rawAction.equals("N/A")) {
            return UserAction.newValidEmptyUserAction();
        } else {
            Matcher matcher = action.matcher(rawAction);
            if (!matcher.find()){
                return UserAction.newInvalidUserAction();
            } else {
                String path = matcher.group(1).trim();
                // The extension is lowercased with a fixed English locale, so ".SQL" and ".Sql"
                // map the same way on any platform.
                String extension = matcher.group(2).toLowerCase(Locale.ENGLISH);
                String yN = matcher.group(4);
                boolean isCritical;

                UserAction.Type type;

                // Without a trailing flag the action is non-critical; "y" or "Y" makes it
                // critical, and "N" does not.
                if (yN == null) {
                    isCritical = false;
                }
                else {
                    isCritical = yN.equalsIgnoreCase("Y");
                }
                switch (extension) {
                    case ".sql":
                        type = UserAction.Type.SQL;
                        break;
                    case ".sh":
                        type = UserAction.Type.SHELL;
                        break;
                    case ".ps1":
                        type = UserAction.Type.POWERSHELL ;
                        break;
                    case ".bat":
                        type = UserAction.Type.BATCH ;
                        break;
                    case ".cmd":
                        type = UserAction.Type.CMD ;
                        break;
                    default:
                        // A well-formed entry with an unsupported extension, such as ".py", throws
                        // instead of returning an invalid action.
                        throw new ConfigurationError(lang.txt("UCV_INV_ACT", (extension)));
                }
                return UserAction.newUserAction(path, type, isCritical);
            }
        }
    }

    /**
     * "N/A" passes. Any other value must be found by ExecutionEnv's parameter pattern; a failure
     * is logged but not printed to standard error.
     */
    public boolean validateCustomEnv(String customEnv){
        if (customEnv.equals("N/A")) {
            return true;
        } else {
            final Matcher envMatcher = this.envPattern.matcher(customEnv);
            boolean envParamOK = envMatcher.find();
            if (!envParamOK) {
                logger.error(lang.entxt("INVALID_VALUE", ConfigParameters.env.getName(), customEnv),
                        lang.txt("INVALID_VALUE", ConfigParameters.env.getName(), customEnv));
            }
            return  envParamOK;
        }
    }

    public boolean validateTargetPdbName(String targetPdbName){
        if (targetPdbName.equals("N/A")) {
            return true;
        } else {
            // pdbNamePattern is anchored, so find() requires the whole name to match. A name
            // starting with a digit or underscore, or longer than 128 characters, fails.
            final Matcher pdbNameMatcher = this.pdbNamePattern.matcher(targetPdbName);
            boolean  pdbNameOK = pdbNameMatcher.find();

            if (!pdbNameOK) {
                logger.error(lang.entxt("INVALID_VALUE",
                                ConfigParameters.targetPdbName.getName(), targetPdbName),
                        lang.txt("INVALID_VALUE",
                                ConfigParameters.targetPdbName.getName(), targetPdbName));
            }
            return pdbNameOK;
        }
    }



}
