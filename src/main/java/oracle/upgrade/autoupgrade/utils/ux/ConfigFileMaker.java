/*
 * Writes either a sample AutoUpgrade config file or an internal settings file, as chosen by the
 * first task option. The constructor parses the options into the file kind, an optional config
 * type and a target path. create() makes sure the directory exists and then writes the file.
 * Config text is built from resource templates whose {tag} placeholders are filled from a
 * per-section tag map. The processed job sections are then put into the header's {upgrade_jobs}
 * placeholder. Every I/O failure prints OP_FILE_ERROR and throws BootStopRequest.
 */
package oracle.upgrade.autoupgrade.utils.ux;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.pojos.CfgPath;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.HWUtils;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;

/**
 * Creates a sample config file or an internal settings file.
 */
public final class ConfigFileMaker {

    private final Language lang = Language.getInstance();

    /**
     * Type of file to be created : config or settings
     */
    private final FileType type;

    /**
     * only useful when file type is config file : full, unplug or noncdbtopdb
     */
    private final ConfigType configType;

    /**
     * Where to save the file. The default is the working directory.
     */
    private final String targetDirectory;

    /**
     * The name of the file. The default is sample_config.cfg or sample_autoupg.cfg.
     */
    private final String fileName;

    /**
     * Read keys are build.max_target_version, build.supported_target_versions, build.version and
     * build.date. A missing supported_target_versions key throws NullPointerException in getTags,
     * because replace is called on it.
     */
    private final Map<String, String> buildInfo;

    private enum FileType {
        config,
        settings
    }

    /**
     * Constant names are lower case because the command-line value is lower-cased before lookup.
     */
    public enum ConfigType {
        full,
        unplug,
        noncdbtopdb;

        /**
         * Maps each job type to its template, so a single-type config uses only that section; the
         * default branch cannot be reached with the three constants.
         */
        private CfgPath getCfgPath() {
            switch (this) {
                case full:
                    return CfgPath.SAMPLE_USER_CONFIG_FULL;
                case unplug:
                    return CfgPath.SAMPLE_USER_CONFIG_UNPLUG;
                case noncdbtopdb:
                    return CfgPath.SAMPLE_USER_CONFIG_NONCDB;
                default:
                    throw new IllegalArgumentException(this.name());
            }
        }

        /**
         * The match ignores case, so "Unplug" is accepted; a null value throws
         * NullPointerException, because only IllegalArgumentException is caught.
         */
        public static boolean isConstant(String val) {
            try {
                ConfigType.valueOf(val.toLowerCase());
                return true;
            } catch (IllegalArgumentException iae) {
                return false;
            }
        }
    }

    private ConfigFileMaker(String[] taskOptions, Map<String, String> buildInfo) {

        // Case-sensitive: the first option must be exactly "config" or "settings", or valueOf
        // throws IllegalArgumentException; an empty array throws ArrayIndexOutOfBoundsException
        // here.
        this.type = FileType.valueOf(taskOptions[0]);

        String lastArg = taskOptions[taskOptions.length - 1];
        // Only the last option can be a config type, and only for config. ["config","full"] gives
        // type full; ["settings","full"] gives none, so "full" becomes the file name below.
        boolean hasConfigType = this.type == FileType.config && taskOptions.length >= 2 && ConfigType.isConstant(lastArg);
        this.configType = hasConfigType ? ConfigType.valueOf(lastArg.toLowerCase()) : null;

        // With three options, the second is always the file. ["config","x.cfg","bogus"] writes
        // x.cfg with a null type, so it holds all three sections. With two options, the second is
        // the file only when it was not taken as a config type.
        boolean hasFileArg = taskOptions.length == 3 || (taskOptions.length == 2 && !hasConfigType);
        if (hasFileArg) {
            try {
                // Canonical resolution turns a relative name like "a.cfg" into the working
                // directory plus a.cfg, and splits it into directory and name.
                File baseFile = new File(taskOptions[1]).getCanonicalFile();
                this.targetDirectory = baseFile.getParentFile().getAbsolutePath();
                this.fileName = baseFile.getName();
            } catch (IOException e) {
                StdUtil.errPrintln(lang.txt("OP_FILE_ERROR", taskOptions[0], taskOptions[1]));
                throw new BootStopRequest();
            }
        } else {
            this.fileName = this.type == FileType.config ? "sample_config.cfg" : "sample_autoupg.cfg";
            this.targetDirectory = System.getProperty("user.dir");
        }
        this.buildInfo = buildInfo;
    }

    public static String createConfigFile(String[] taskOptions, Map<String, String> buildInfo) {
        return new ConfigFileMaker(taskOptions, buildInfo).create();
    }

    /**
     * Creates missing parent directories first. If the target path exists but is a plain file,
     * mkdirs fails and startup stops. Returns the full path that was written.
     */
    private String create() {
        File file = new File(this.targetDirectory);
        if (!file.exists() || !file.isDirectory()) {
            if (!file.mkdirs()) {
                StdUtil.errPrintln(lang.txt("OP_FILE_ERROR", this.fileName, this.targetDirectory));
                throw new BootStopRequest();
            }
        }

        if (this.type == FileType.config) {
            return assembleConfigFile();
        } else {
            return createInternalSettingsFile();
        }
    }

    private String createInternalSettingsFile() {
        try {
            final String destPath = String.join(Constants.FILE_SEP, this.targetDirectory, this.fileName);
            final ResourceFinder resourceFinder = new ResourceFinder(CfgPath.INTERNAL_SETTING.val());
            final File configFile = new File(destPath);
            // Files.write with no options creates or truncates the file. The text is encoded with
            // the platform default charset, while config files are always written as UTF-8.
            Files.write(configFile.toPath(), resourceFinder.getResourceAsText().getBytes());
            return destPath;
        } catch (IOException e) {
            StdUtil.errPrintln(lang.txt("OP_FILE_ERROR", this.fileName, this.targetDirectory));
            throw new BootStopRequest();
        }
    }

    private String assembleConfigFile() {
        try {
            final String destPath = String.join(Constants.FILE_SEP, this.targetDirectory, this.fileName);
            Files.write(Paths.get(destPath),
                    getConfigContent(),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            return destPath;
        } catch (IOException e) {
            StdUtil.errPrintln(lang.txt("OP_FILE_ERROR", this.fileName, this.targetDirectory));
            throw new BootStopRequest();
        }
    }

    private byte[] getConfigContent() {

        // Numbered 0, so the header gets an empty hashtag and a db# of "0".
        String headerContent = this.getConfigContent(CfgPath.SAMPLE_USER_CONFIG_HEADER, 0) + Constants.NEW_LINE;
        String jobContent;

        // when configType is present there should be one section
        // when no configType present it means we will create the full / unplug / noncdbtopdb
        if (this.configType == null) {
            String fullContent = this.getConfigContent(CfgPath.SAMPLE_USER_CONFIG_FULL, 1);
            String unplugContent = this.getConfigContent(CfgPath.SAMPLE_USER_CONFIG_UNPLUG, 2);
            String noncdbContent = this.getConfigContent(CfgPath.SAMPLE_USER_CONFIG_NONCDB, 3);
            jobContent = String.join(Constants.NEW_LINE, fullContent, unplugContent, noncdbContent);
        } else {
            jobContent = this.getConfigContent(this.configType.getCfgPath(), 1);
        }

        // Second pass over the already filled header. Tags inside the job text were substituted
        // before the text is placed at {upgrade_jobs}.
        final String configContent = processContent(headerContent, Collections.singletonMap("upgrade_jobs", jobContent));
        return configContent.getBytes(StandardCharsets.UTF_8);
    }

    private String getConfigContent(CfgPath cfgPath, int upgradeNum) {
        ResourceFinder resourceFinder = new ResourceFinder(cfgPath.val());
        String content = resourceFinder.getResourceAsText();
        return processContent(content, this.getTags(cfgPath, upgradeNum));
    }

    private Map<String, String> getTags(CfgPath cfgPath, int upgradeNum) {

        final Map<String, String> replaceTags = new HashMap<>();
        this.loadDefaultParameterComments(replaceTags);

        // ORACLE_BASE, when set, decides the suggested log dir. For example, /opt/ora gives
        // /opt/ora/cfgtoollogs/autoupgrade on Unix.
        final String oracleBaseEnv = System.getenv("ORACLE_BASE");
        final String oracleBase;
        if (oracleBaseEnv != null) {
            oracleBase = oracleBaseEnv;
        } else {
            oracleBase = Constants.IS_WINDOWS ? "C:\\oracle" : "/u01/app/oracle";
        }
        replaceTags.put("autoupg_log_dir", String.join(Constants.FILE_SEP, oracleBase, "cfgtoollogs", "autoupgrade"));

        //following tags should not be changed
        replaceTags.put("prefix", "upg");            //where upg is used in configs upg1.setting1 = value1
        // Example: upgradeNum 2 gives "#" and db# "2", so a template line
        // {hashtag}{prefix}{db#}.sid becomes #upg2.sid.
        replaceTags.put("hashtag", upgradeNum > 1 ? "#" : ""); //used to comment out optional upgrade jobs
        replaceTags.put("db#", String.valueOf(upgradeNum));    //will give an index to the jobs upg2.setting1 = value2
        replaceTags.put("db#text", lang.txt("CFM_DB#TEXT"));   //will give an index to the user comments upg2.setting1 = value2

        String maxTargetVersion = this.buildInfo.get("build.max_target_version");
        // Turns a comma list into a pipe list, for example "19,21" into "19|21".
        replaceTags.put("supported_versions", this.buildInfo.get("build.supported_target_versions").replace(",", "|"));

        String sourceVersion;
        String targetVersion;

        // Built here because pdb_details is assembled in Java rather than in a template. For
        // example, upgradeNum 1 gives "upg1" and 3 gives "#upg3".
        final String prefix = replaceTags.get("hashtag") + replaceTags.get("prefix") + replaceTags.get("db#");

        switch (cfgPath) {
            case SAMPLE_USER_CONFIG_HEADER:
                // The header carries no versions. String.join then puts the text null in the
                // version slot of the home tags built below.
                sourceVersion = null;
                targetVersion = null;
                replaceTags.put("CFM_SAMPLE_CONFIG", lang.txt("CFM_SAMPLE_CONFIG"));
                replaceTags.put("CFM_BUILD_VERSION", lang.txt("CFM_BUILD_VERSION", this.buildInfo.get("build.version")));
                replaceTags.put("CFM_BUILD_DATE", lang.txt("CFM_BUILD_DATE", this.buildInfo.get("build.date")));
                replaceTags.put("CFM_GLOBAL_CONFIG", lang.txt("CFM_GLOBAL_CONFIG"));
                replaceTags.put("CFM_GLOBAL_CONFIG_DESC", lang.txt("CFM_GLOBAL_CONFIG_DESC"));
                replaceTags.put("general_explanation_comment", lang.txt("CFM_GENERAL_DESC"));
                replaceTags.put("unplug_params", lang.txt("CFM_UNPLUG_PARAMS"));
                replaceTags.put("noncdb_params", lang.txt("CFM_NONCDB_PARAMS"));
                break;
            case SAMPLE_USER_CONFIG_FULL:
                sourceVersion = "12.2.0";
                // Appends ".1" to the maximum target version and passes the result to
                // Utilities.convert_version_to_n_dots with 2 to form the target home's version
                // folder.
                targetVersion = Utilities.convert_version_to_n_dots(maxTargetVersion + ".1", 2);

                replaceTags.put("job_option", lang.txt("CFM_FULL"));       //full options vs unplug vs noncdbtopdb
                replaceTags.put("sid", "emp");                             //this will give an idea about what we are upgrading in the config file
                replaceTags.put("upg_log_dir", String.join(Constants.FILE_SEP, replaceTags.get("autoupg_log_dir"), "employee"));
                replaceTags.put("upg_start_time", "NOW");
                // Only the full sample looks up the real host name; the other sections hard-code
                // localhost.
                String localHostName = HWUtils.findCurrentHostname(new UpgLoggerBuilder().create());
                replaceTags.put("upg_upgrade_node", localHostName);
                break;
            case SAMPLE_USER_CONFIG_UNPLUG:
                sourceVersion = "12.2.0";
                targetVersion = maxTargetVersion;

                replaceTags.put("job_option", lang.txt("CFM_UNPLUG"));
                replaceTags.put("sid", "cdb12");
                replaceTags.put("upg_log_dir", String.join(Constants.FILE_SEP, replaceTags.get("autoupg_log_dir"), "cdb12"));
                replaceTags.put("upg_upgrade_node", "localhost");
                // Start time is one hour from the moment the file is generated, in dd/MM/yyyy
                // HH:mm:ss form.
                replaceTags.put("upg_start_time", LocalDateTime.now().plusHours(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
                replaceTags.put("target_cdb", "cdb19");
                replaceTags.put("pdbs", "mypdb1,mypdb2");

                // Each generated line starts with the section prefix, so in a commented-out
                // section (upgradeNum 2) every line starts with "#upg2." and stays commented.
                String pdbDetails = prefix + ".target_pdb_name.mypdb1=altpdb1        " + "#" + " " + lang.txt("CFM_TARGET_PDB_NAME_COMMENT") + Constants.NEW_LINE +
                        prefix + ".target_pdb_copy_option.mypdb1=file_name_convert=('mypdb1', 'altpdb1')  " + "#" + " " + lang.txt("CFM_TARGET_PDB_COPY_OPTIONS_COMMENT") + Constants.NEW_LINE +
                        prefix + ".target_pdb_name.mypdb2=altpdb2";
                replaceTags.put("pdb_details", pdbDetails);
                break;
            case SAMPLE_USER_CONFIG_NONCDB:
                sourceVersion = "11.2.0";
                targetVersion = "19.8.0";

                replaceTags.put("job_option", lang.txt("CFM_NONCDB"));
                replaceTags.put("sid", "emp");
                replaceTags.put("upg_log_dir", String.join(Constants.FILE_SEP, replaceTags.get("autoupg_log_dir"), "employee"));
                replaceTags.put("upg_upgrade_node", "localhost");
                replaceTags.put("upg_start_time", "+10m");
                // Replaces the generic start-time comment put in by loadDefaultParameterComments,
                // because put overwrites the earlier value.
                replaceTags.put("start_time_comment", lang.txt("CFM_10M"));
                // Uses the raw build value, so "23" becomes "cdb23".
                replaceTags.put("target_cdb", "cdb" + maxTargetVersion);

                pdbDetails = prefix + ".target_pdb_name=pdb12" + Constants.NEW_LINE +
                        prefix + ".target_pdb_copy_option=file_name_convert=('emp', 'emppdb')";
                replaceTags.put("pdb_details", pdbDetails);
                break;
            default:
                throw new IllegalArgumentException(cfgPath.name());
        }
        // The leading empty element makes String.join start the Unix path with a separator, giving
        // /u01/app/oracle/product/12.2.0/dbhome_1 for source 12.2.0.
        if (Constants.IS_WINDOWS) {
            replaceTags.put("upg_source_home", String.join(Constants.FILE_SEP, "C:", "app", "Administrator", "product", sourceVersion, "dbhome_1"));
            replaceTags.put("upg_target_home", String.join(Constants.FILE_SEP, "C:", "app", "Administrator", "product", targetVersion, "dbhome_1"));
        } else {
            replaceTags.put("upg_source_home", String.join(Constants.FILE_SEP, "", "u01", "app", "oracle", "product", sourceVersion, "dbhome_1"));
            replaceTags.put("upg_target_home", String.join(Constants.FILE_SEP, "", "u01", "app", "oracle", "product", targetVersion, "dbhome_1"));
        }

        return replaceTags;
    }

    /**
     * Runs before the section-specific puts in getTags, so any of these defaults can be overridden
     * per section.
     */
    private void loadDefaultParameterComments(Map<String, String> replaceTags) {
        replaceTags.put("log_dir_comment", lang.txt("CFM_LOGDIR_COMMENT"));
        replaceTags.put("sid_comment", lang.txt("CFM_ORACLE_SID_COMMENT"));
        replaceTags.put("source_home_comment", lang.txt("CFM_SOURCE_HOME_COMMENT"));
        replaceTags.put("target_home_comment", lang.txt("CFM_TARGET_HOME_COMMENT"));
        replaceTags.put("target_version_comment", lang.txt("CFM_TARGET_VERSION_COMMENT"));
        replaceTags.put("start_time_comment", lang.txt("CFM_STARTTIME_COMMENT"));
        replaceTags.put("upgrade_node_comment", lang.txt("CFM_NODE_COMMENT"));
        replaceTags.put("utlrp_comment", lang.txt("CFM_UTLRP_COMMENT"));
        replaceTags.put("tz_comment", lang.txt("CFM_TZ_COMMENT"));
        replaceTags.put("target_cdb_comment", lang.txt("CFM_TARGET_CDB_COMMENT"));
        replaceTags.put("pdbs_comment", lang.txt("CFM_PDBS_COMMENT"));
        replaceTags.put("target_pdb_name_comment", lang.txt("CFM_TARGET_PDB_NAME_COMMENT"));
        replaceTags.put("target_pdb_copy_option_comment", lang.txt("CFM_TARGET_PDB_COPY_OPTIONS_COMMENT"));
    }

    /**
     * Each key becomes the regex \{key}, which includes the closing brace. So {db#} cannot match
     * inside {db#text}, and HashMap iteration order does not change the result.
     */
    private String processContent(String rawContent, Map<String, String> replaceTags) {
        for (Map.Entry<String, String> e : replaceTags.entrySet()) {
            final String key = "\\{" + e.getKey() + "}";
            //windows paths need extra escaping
            final String val = Constants.IS_WINDOWS ? e.getValue().replace("\\", "\\\\") : e.getValue();
            rawContent = rawContent.replaceAll(key, val);
        }
        return rawContent;
    }
}
