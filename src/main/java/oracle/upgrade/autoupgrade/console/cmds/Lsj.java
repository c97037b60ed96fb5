/*
 * Renders the lsj console listing from the shared AutoUpgMain.jobsTable and prints it as a
 * localized table followed by a count line. getLsjOutput drives everything. It registers the table
 * columns and reads the status filter and row limit from flags in the command text. It then runs
 * exactly one selection method, which fills the jobs list and jobCounter, and formats both. The
 * selection state lives in instance fields that one output call builds up.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Status;

public final class Lsj extends Cmd {
    private final Language lang = Language.getInstance();
    private final List<Job> jobs = new ArrayList<>();
    private final TableBuilder<Job> tableBuilder = new TableBuilder<>();
    /**
     * Row limit parsed from -n; the default zero means no limit in the unfiltered listing.
     */
    private int n = 0;
    /**
     * Number reported in the closing count line; each selection method sets it as it adds rows.
     */
    private int jobCounter = 0;
    /**
     * Stays empty unless -f or -r was given; otherwise holds the Status name that chooses the
     * selection method.
     */
    private String jobStatus = "";
    private final String cmd;
    /**
     * Set only by setN, so the status-filtered selections stop at n only when -n was given.
     */
    private boolean truncateJobs = false;

    public Lsj(final String cmd) {
        this.cmd = cmd;
    }

    private void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    private String getJobStatus() {
        return this.jobStatus;
    }

    private void setN(int n) {
        this.truncateJobs = true;
        this.n = n;
    }

    private int getN() {
        return this.n;
    }

    private int getJobCounter() {
        return jobCounter;
    }

    private void getAllJobs() {
        for (Map.Entry<Integer, Job> entry : AutoUpgMain.jobsTable.entrySet()) {
            this.jobs.add(entry.getValue());
            jobCounter++;
        }
    }

    /**
     * Takes the first n entries in jobsTable iteration order, stopping once the counter reaches n,
     * and then reports the number of rows taken as the count.
     */
    private void getNJobs() {
        for (Map.Entry<Integer, Job> entry : AutoUpgMain.jobsTable.entrySet()) {
            if (this.jobCounter == this.n) {
                break;
            }
            this.jobs.add(entry.getValue());
            jobCounter++;
        }
        this.jobCounter = this.jobs.size();
    }

    private void getRunningJobs() {
        for (Map.Entry<Integer, Job> entry : AutoUpgMain.jobsTable.entrySet()) {
            if (entry.getValue().getStatus() != Status.RUNNING) {
                continue;
            }
            this.jobs.add(entry.getValue());
            jobCounter++;
            // With -n the loop stops once n running jobs are added: for n = 2, the second match
            // makes jobCounter 2, which exceeds 1, so it breaks.
            if (this.truncateJobs) {
                if (this.jobCounter > this.n - 1) {
                    this.jobCounter = this.n;
                    break;
                }
            }
        }
    }

    /**
     * Works like getRunningJobs but keeps FINISHED jobs, with the same -n cutoff.
     */
    private void getFinishedJobs() {
        for (Map.Entry<Integer, Job> entry : AutoUpgMain.jobsTable.entrySet()) {
            if (entry.getValue().getStatus() != Status.FINISHED) {
                continue;
            }
            this.jobs.add(entry.getValue());
            jobCounter++;
            if (this.truncateJobs) {
                if (this.jobCounter > this.n - 1) {
                    this.jobCounter = this.n;
                    break;
                }
            }
        }
    }

    private void buildJobsTable() {
        tableBuilder.addColumn(lang.txt("TB_JOBID"), Job::getJobId);
        tableBuilder.addColumn(lang.txt("TB_DBNAME"), Job::getDbname);
        tableBuilder.addColumn(lang.txt("TB_STAGE"), Job::getStageName);
        tableBuilder.addColumn(lang.txt("TB_OPERATION"), Job::getOperationName);
        tableBuilder.addColumn(lang.txt("TB_STATUS"), Job::getStatusName);
        tableBuilder.addColumn(lang.txt("TB_START_TIME"), Job::getFormattedStartTime);
        tableBuilder.addColumn(lang.txt("TB_UPDATED"), Job::getFormattedLastUpdateTime);
        tableBuilder.addColumn(lang.txt("TB_MESSAGE"), Job::getMessage);
    }

    @Override
    public void execute() {
        StdUtil.println(this.getLsjOutput());
    }

    /**
     * Builds the whole listing as one string for execute to print; an empty jobsTable yields only
     * the no-jobs message.
     */
    public String getLsjOutput() {
        StringBuilder sb = new StringBuilder();
        if (AutoUpgMain.jobsTable.size() == 0) {
            sb.append(lang.txt("LSJ_1")).append(Constants.NEW_LINE);
            return sb.toString();
        }

        buildJobsTable();

        // Flags are matched as substrings of the raw command, and -f wins when both -f and -r
        // appear.
        if (this.cmd.contains("-f")) {
            setJobStatus(Status.FINISHED.toString());
        } else if (this.cmd.contains("-r")) {
            setJobStatus(Status.RUNNING.toString());
        }
        if (this.cmd.contains("-n")) {
            // The limit is the last space-separated token, so "lsj -n 5" gives n = 5; a
            // non-numeric last token makes Integer.valueOf throw NumberFormatException.
            setN(Integer.valueOf(cmd.split(" ")[cmd.split(" ").length - 1]));
        }
        if (AutoUpgMain.jobsTable.size() == 0) {
            sb.append(lang.txt("LSJ_2")).append(Constants.NEW_LINE);
            return sb.toString();
        }

        // A status filter takes precedence over a bare limit; with a filter, -n only truncates the
        // filtered rows.
        if (getJobStatus().equals(Status.FINISHED.toString())) {
            this.getFinishedJobs();
        } else if (getJobStatus().equals(Status.RUNNING.toString())) {
            this.getRunningJobs();
        } else if (getN() != 0) {
            this.getNJobs();
        } else {
            this.getAllJobs();
        }

        sb.append(tableBuilder.createString(jobs)).append(Constants.NEW_LINE);
        sb.append(lang.txt("LSJ_3", getJobCounter())).append(Constants.NEW_LINE);

        return sb.toString();
    }
}
