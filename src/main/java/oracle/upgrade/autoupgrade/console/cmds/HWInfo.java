/*
 * Prints and logs one line with the current time, the minutes since the tool started, the host
 * name and the CPU core count.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Hardware info on startup.
 * 
 */
public class HWInfo extends Cmd {

    /**
     * Logger instance.
     */
    private final UpgLogger logger;
    
    /**
     * Constructor.
     * @param logger Logger instance
     */
    public HWInfo(final UpgLogger logger) {
        super();
        this.logger = logger;
    }

    @Override
    protected void execute() {
        final Language lang = Language.getInstance();
        final LocalDateTime time = LocalDateTime.now();
        // until with MINUTES counts only whole minutes, so a start at 10:00:30 and a current time
        // of 10:02:10 gives 1.
        final long upTime = Settings.getInstance().getAuStartTime().until(time, ChronoUnit.MINUTES);
        final String hostname = Settings.getInstance().getHostname();
        final String cpuCores = String.valueOf(Constants.CPU_CORES);
        // The message uses the English text with a timestamp formatted as yyyy-MM-dd HH:mm:ss.
        final String message = lang.entxt("DC_M1",
                time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), upTime, hostname, cpuCores);
        // The same message goes to both the log and the console.
        logger.info(message);
        StdUtil.println(message);
    }
}
