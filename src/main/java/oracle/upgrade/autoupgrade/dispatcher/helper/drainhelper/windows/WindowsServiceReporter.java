package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Reports Windows Service class.
 *
 */
public class WindowsServiceReporter {

    private static final int NO_SERVICE_ERROR_CODE = 1060;

    public enum ServiceState {
        RUNNING,
        STOPPED,
        NON_EXISTENT,
        UNKNOWN
    }

    /**
     * Private constructor.
     */
    private WindowsServiceReporter() {
    }

    /**
     * Gets the status of the Windows Service by querying the Windows SCM (service control manager) database
     *
     * @param upgcfg      upgrade configuration
     * @param logger      application logger
     * @param serviceName name of the service to query
     * @return enum {@link ServiceState}
     */
    public static ServiceState getServiceStatus(UpgradeConfig upgcfg, UpgLogger logger, String serviceName) {

        Language lang = Language.getInstance();
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("WSRPT_QUERY", serviceName));
        List<String> commands = Arrays.asList("sc", "query", serviceName);

        ExecuteProcess proc = new ExecuteProcess(ExecutionEnv.getEnv(upgcfg, ExecutionEnv.SelectDB.SOURCE), logger);
        ExecuteProcess.ProcessResult pResult = proc.doCmds(commands, null, null, true);

        ServiceState svcState = new WindowsServiceQueryParser(pResult).getServiceState();
        if (svcState != ServiceState.UNKNOWN) {
            logger.info(lang.entxt("WSRPT_STATUS", serviceName, svcState));
        } else {
            logger.warn(lang.entxt("WSRPT_STATUS", serviceName, svcState));
        }
        logger.info(lang.entxt("END"));

        return svcState;
    }

    /**
     * Parses the output of {@code sc.exe query <service>}. Also accounts for erroneous conditions
     */
    public static class WindowsServiceQueryParser {
        private final String procOutput;
        private final int errorCode;


        private WindowsServiceQueryParser(ExecuteProcess.ProcessResult processResult) {
            this.procOutput = processResult.getRawOutput();
            this.errorCode = processResult.getErrorCode();
        }

        public WindowsServiceQueryParser(String procOutput, int errorCode) {
            this.procOutput = procOutput;
            this.errorCode = errorCode;
        }

        /**
         * Parses the output of `sc query`
         * Sample output:
         * <pre>
         * SERVICE_NAME: MySQLXX
         *         TYPE               : 10  WIN32_OWN_PROCESS
         *         STATE              : 4  RUNNING
         *                                 (STOPPABLE, PAUSABLE, ACCEPTS_SHUTDOWN)
         *         WIN32_EXIT_CODE    : 0  (0x0)
         *         SERVICE_EXIT_CODE  : 0  (0x0)
         *         CHECKPOINT         : 0x0
         *         WAIT_HINT          : 0x0
         * </pre>
         *
         * @return ServiceState value based on sc query output
         */
        public ServiceState getServiceState() {
            ServiceState svcState;
            if (errorCode == NO_SERVICE_ERROR_CODE) {
                svcState = ServiceState.NON_EXISTENT;
            } else {
                Pattern statePattern = Pattern.compile("^\\s*STATE\\s*:\\s*" +
                        "\\d+\\s*(RUNNING|STOPPED)\\s*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
                Matcher m = statePattern.matcher(procOutput);
                if (m.find()) {
                    svcState = ServiceState.valueOf(m.group(1).toUpperCase());
                } else {
                    svcState = ServiceState.UNKNOWN;
                }
            }

            return svcState;
        }
    }
}
