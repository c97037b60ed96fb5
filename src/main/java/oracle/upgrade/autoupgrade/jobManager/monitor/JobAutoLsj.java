package oracle.upgrade.autoupgrade.jobManager.monitor;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.console.cmds.Lsj;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.Stoppable;

/**
 * Wrapper to schedule {@link oracle.upgrade.autoupgrade.console.cmds.Lsj}
 */
public class JobAutoLsj implements Stoppable {


    private final Language lang = Language.getInstance();

    private static JobAutoLsj instance;

    private boolean daemonAlive;

    private UpgLogger logger;

    private Action action;

    /**
     * Seconds to wait until next lsj output
     */
    private int seconds;

    private Timer timer;

    private String cmd;


    enum Action{STOP, UPDATE, CREATE}

    /**
     * Gets instance of the object. Must be used since class is singleton.
     *
     * @return object instance
     */
    public static JobAutoLsj getInstance() {
        if (instance == null) {
            instance = new JobAutoLsj();
        }

        return instance;
    }

    /**
     * validates the lsj command construction + parameters
     * @return true or false
     */
    public boolean validate() {

        if (this.cmd.contains("-t")) {

            String[] parts = this.cmd.split(" ");
            String time = parts[parts.length - 1];

            this.action = validateAction();

            return validateSeconds(time);

        } else if (this.cmd.contains("-s")) {

            return validateStop();

        }

        this.action = validateAction();

        // default
        this.seconds = 5;
        return true;
    }

    /**
     * validated the integer representation of seconds
     * @param time number of seconds
     * @return true if below 1200 && above 5
     */
    private boolean validateSeconds(String time) {
        try {
            this.seconds = Integer.parseInt(time);
        } catch (NumberFormatException e) {
            StdUtil.println(this.lang.txt("AUTO_LSJ_1"));
            this.logger.warn(e.getMessage());
            return false;
        }

        if (this.seconds > 5 && this.seconds < 1200) {
            return true;
        }

        StdUtil.println(this.lang.txt("AUTO_LSJ_2"));
        return false;


    }


    /**
     * Validates that the scheduled lsj daemon is running
     * @return true if it is running; false otherwise
     */
    private boolean validateStop() {
        if (!daemonAlive) {
            StdUtil.println(this.lang.txt("AUTO_LSJ_3"));
            this.logger.warn(this.lang.txt("AUTO_LSJ_3"));
            return false;
        }

        action = Action.STOP;
        return true;

    }

    /**
     * Decides which type of action should be taken
     */
    public void process() {

        if (action == Action.STOP) {
            this.stop();

        } else if (action == Action.UPDATE) {
            this.stop();
            this.start();

        } else {
            this.start();
        }
    }


    /**
     * Schedule a repetitive task to repeat the lsj command
     */
    public void start() {

        daemonAlive = true;

        timer = new Timer("AutoLsj");

        StdUtil.println(this.lang.txt("AUTO_LSJ_6", seconds));

        logger.info(lang.entxt("AUTO_LSJ_4"));


        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                StdUtil.println();

                Lsj lsj =  new Lsj("lsj");
                lsj.execute();

            }
        },0, TimeUnit.SECONDS.toMillis(seconds));

    }

    public void stop(){
        timer.cancel();
        timer.purge();

        daemonAlive = false;
        logger.info(lang.entxt("AUTO_LSJ_5"));

    }

    @Override
    public void stopNow() {

        if (this.timer != null) {
            timer.cancel();
            timer.purge();

            daemonAlive = false;
            logger.info(lang.entxt("AUTO_LSJ_5"));
        }


    }


    private Action validateAction() {

        if (daemonAlive)
            action = Action.UPDATE;
        else
            action = Action.CREATE;

        return action;
    }

    public void setCmd (String cmd) {
        this.cmd = cmd;
    }

    public void setLogger(UpgLogger logger) {

        if (this.logger != null) {
            return;
        }

        this.logger = logger;
    }
}
