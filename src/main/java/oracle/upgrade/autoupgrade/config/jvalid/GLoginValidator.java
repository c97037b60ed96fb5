package oracle.upgrade.autoupgrade.config.jvalid;

import java.io.IOException;
import java.util.Optional;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.processes.ReadInputStream;

/**
 * <p>Validates that the statements in the target home's {@code glogin.sql} do not
 * generate errors when a SQL session is started.</p>
 *
 */
public class GLoginValidator implements Validable {

    private final UpgLogger logger;
    private String message = null;
    private String messageEN = null;
    private Language lang = Language.getInstance();

    private GLoginValidator(UpgLogger logger) {
        this.logger = logger;
    }

    /**
     * <p>Returns a new instance of the validator.</p>
     *
     * @param logger logging support
     * @return a validator instance
     */
    public static GLoginValidator newInstance(UpgLogger logger) {
        return new GLoginValidator(logger);
    }

    /**
     * <p>Applies to {@code DEPLOY} and {@code UPGRADE} modes.</p>
     *
     * @param uc        associated {@code UpgradeConfig} object
     * @param depMode   active deploy mode
     * @return true if the test applies; otherwise, false.
     */
    @Override
    public boolean appliesTo(UpgradeConfig uc, DeployMode depMode) {
        return depMode == DeployMode.DEPLOY
                || depMode == DeployMode.UPGRADE;
    }

    /**
     *
     * <p>Starts a silent SQL process without login in the target environment and
     * captures its output. The output is analyzed for errors; any error found makes
     * the validation fail.</p>
     *
     * @param uc            associated {@code UpgradeConfig} object
     * @param depMode       active deploy mode
     * @return true if configuration passes the test; otherwise, false.
     */
    @Override
    public boolean isValidSetup(UpgradeConfig uc, DeployMode depMode) {
        return validateHome(uc, ExecutionEnv.getEnv(uc, ExecutionEnv.SelectDB.TARGET), logger);
    }

    private boolean validateHome(UpgradeConfig uc, ExecutionEnv env, UpgLogger logger) {
        final String gloginFile = String.join(Constants.FILE_SEP, env.getOracleHome(), "sqlplus", "admin", "glogin.sql");

        final String sid = uc.getSID();
        logger.info(lang.entxt("GLV_START", gloginFile, sid));
        ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
        int status;

        Process process = null;
        try {
            logger.info(lang.entxt("GLV_PROCESS", gloginFile, sid));
            process = executeProcess.startSilentSqlProcessWithoutLogin(uc);
            process.getOutputStream().close();

            StringBuffer stdout = new StringBuffer();
            Thread stdoutThread = ReadInputStream.asynchronousRead((process.getInputStream()), stdout, null, logger);
            stdoutThread.join();
            process.waitFor();

            CheckForErrors checkForErrors = new CheckForErrors(env.getOracleHome(), env.getOracleHome(), logger, uc.getDbName(), Stage.SETUP.name());
            status = checkForErrors.checkBuf(stdout.toString());
        } catch (IOException | InterruptedException | AutoUpgException e) {
            message = lang.txt("GLV_M3", sid);
            messageEN = lang.entxt("GLV_M3", sid);
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        boolean retStatus = (status == 0);
        if (!retStatus) {
            message = lang.txt("GLV_M2", gloginFile, sid);
            messageEN = lang.entxt("GLV_M2", gloginFile, sid);
        }

        logger.info(lang.entxt("STOP"));
        return retStatus;
    }

    @Override
    public Optional<String> getBrokenRuleDetails() {
        return Optional.of(message);
    }

    @Override
    public Optional<String> getBrokenRuleDetailsEN() {
        return Optional.of(messageEN);
    }

    @Override
    public String validationSummary() {
        return lang.txt("GLV_M1");
    }
}
