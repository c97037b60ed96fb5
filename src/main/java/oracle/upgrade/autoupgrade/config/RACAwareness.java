package oracle.upgrade.autoupgrade.config;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3115;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * This class wraps access to information/data needed to support RAC dependent tasks, e.g.. command to retrieve current set of instance names.
 *
 */
public class RACAwareness
{
    private final String dbName;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();
    private final ExecutionEnv env;
    private final ExecuteProcess executeProcess;
    private final String dOrDb;
    private final DBValidable dbValidator;

    /**
     * CTOR for preRequisite checks
     *
     * @param logger       to write to appropriate log
     * @param oracleHome   Oracle home whose srvctl is used
     * @param version      database version, selects "-d" (11) or "-db"
     * @param dbValidator  source of the unique name, spfile and node/instance info
     *
     */
    RACAwareness(UpgLogger logger, String oracleHome, String version, DBValidable dbValidator)
    {
        this.dbName = dbValidator.getDbUniqueName();
        this.logger = logger;
        this.env = ExecutionEnv.getOracleHomeOnlyEnv(oracleHome);
        this.executeProcess = new ExecuteProcess(this.env, logger);
        this.dOrDb = (Utilities.getMajorVersion(version) == 11 ? "-d" : "-db");
        this.dbValidator = dbValidator;
    }

    /**
     * CTOR
     *
     * @param upgcfg  upgrade configuration of the database
     * @param env     環境設定
     * @param logger  to write to appropriate log
     */
    public RACAwareness(UpgradeConfig upgcfg, ExecutionEnv env, UpgLogger logger)
    {
        this.dbName = upgcfg.getDbUniqueName();
        this.logger = logger;
        this.env = env;
        this.executeProcess = new ExecuteProcess(this.env, logger);
        this.dOrDb = (Utilities.getMajorVersion( env.getSelectDB() == ExecutionEnv.SelectDB.SOURCE ? upgcfg.getSourceVersion() : upgcfg.getTargetVersion()) == 11 ? "-d" : "-db");
        this.dbValidator = null; // 使わないのでnullをセット
    }

    @Override
    public String toString()
    {
        return (dbName + " " + logger + " " + this.env.toString() + " " +  this.executeProcess.toString() + this.dOrDb);
    }

    /**
     * Output of "srvctl config database" for the database.
     *
     * @return string
     * @throws UpgException
     */
    String getStrDetails() throws UpgException
    {
        final List<String> additionalCmd = Arrays.asList("config", "database", this.dOrDb, dbName);
        return getUtility(additionalCmd, true);
    }

    /**
     * configured environment variables in SRVCTL of the database
     * @return string
     * @throws UpgException
     */
    String getEnvVarsInSRVCTL() throws UpgException
    {
        final List<String> additionalCmd = Arrays.asList("getenv", "database", this.dOrDb, dbName);
        return getUtility(additionalCmd, true);
    }

    /**
     * Value of one environment variable configured in SRVCTL of the database.
     *
     * @return the value, or empty if not set or srvctl gave no output
     * @throws UpgException
     */
    Optional<String> getEnvVarInSRVCTL(String envKey) throws UpgException
    {
        final String output = getEnvVarsInSRVCTL();
        if(output == null)
        {
            return Optional.empty();
        }

        final Pattern tnsPattern = Pattern.compile(envKey + "\\s*=\\s*(.*)$", Pattern.MULTILINE);
        final Matcher matcher = tnsPattern.matcher(output);
        if (matcher.find())
        {
            return Optional.of(matcher.group(1));
        }
        else
        {
            return Optional.empty();
        }
    }

    /**
     * Add additional ENV in SRVCTL 
     * @param envKey
     * @param envValue
     * @throws AutoUpgException
     */
    public void setEnvVarsInSRVCTL(String envKey, String envValue) throws AutoUpgException
    {
        final List<String> additionalCmd = Arrays.asList("setenv", "database", this.dOrDb, dbName , "-env", String.format("%s=%s", envKey, envValue));

        try
        {
            final Optional<String> currentTnsAdmin = this.getEnvVarInSRVCTL(envKey);
            if(!currentTnsAdmin.isPresent() || !currentTnsAdmin.get().equals(envValue))
            {
                logger.infoBoth("SRVCTL_SET_ENV", envKey, currentTnsAdmin.orElse(""), envValue);
                this.getUtility(additionalCmd, false);
            }
        }
        catch (UpgException e)
        {
            throw new UPG3115(e, envKey);
        }
    }

    /**
     * Output of "srvctl status database" for the database.
     * @return
     * @throws UpgException
     */
    String getInstancesStatus() throws UpgException
    {
        final List<String> additionalCmd = Arrays.asList("status", "database", this.dOrDb, dbName);
        return getUtility(additionalCmd, true);
    }

    /**
     * execute related utility of srvctl
     * @param additionalCmd
     * @param expectOutput
     * @return
     * @throws UpgException
     */
    private String getUtility(List<String> additionalCmd, boolean expectOutput) throws UpgException
    {
        final String utility = "srvctl";
        ExecuteProcess.ProcessResult pResult = ProcessExecutor.runOracleUtility(
                env, this.executeProcess, utility, additionalCmd,
                                false,
                                true);

        String msgeng;
        String msgloc;
        if ((!pResult.wasSuccessful() ) || (expectOutput && pResult.hadNoOutput()))
        {
            logger.info("utility: " + utility + " others: " + additionalCmd);
            logger.info("result of srvctl " + pResult.getRawOutput());
            msgeng = lang.entxt("SRVCTL_NOTAVAILABLE");
            msgloc = lang.txt("SRVCTL_NOTAVAILABLE");
            logger.info(msgeng, msgloc);
            return null;
        }
        else
        {
            return pResult.getRawOutput();
        }
    }

    /**
     * Spfile info by instance, one "instance@spfile" row each.
     *
     * @return
     */
    List<String> getSpfileLocation()
    {
        return dbValidator.getSpfileInfo();
    }

    /**
     * Node and instance info, one "instance@host@spfile" row each.
     * @return
     */
    List<String> getNodeInstanceInfo()
    {
    	return dbValidator.getNodeInstanceInfo();
    }
}
