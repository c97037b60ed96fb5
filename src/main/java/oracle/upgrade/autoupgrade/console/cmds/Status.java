/*
 * Handles the console status command in two forms. A bare "status" prints a summary of the
 * configuration, job outcome counts and resource use. "status -job N" prints one job's details in
 * short form, or with "-long" in a fuller form with more sections. The constructor parses the
 * command once, resolving the job from AutoUpgMain.jobsTable and its upgrade config from the
 * settings, and execute then picks the output form. Each section method reads those final fields
 * and formats one localized text block, and the job views join the blocks with blank lines.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgDefinition;
import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgStage;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.profiler.JvmMemoryProfiler;
import oracle.upgrade.autoupgrade.utils.profiler.ThreadsProfiler;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public final class Status extends Cmd {
    private final Language lang = Language.getInstance();
    private final Settings settings;
    /**
     * True only when a job number was given but AutoUpgMain.jobsTable has no entry for it; job and
     * uc are then null, and execute reports the id as invalid.
     */
    private final boolean fakeJobId;
    private final boolean generalStatus;
    private final int jobId;
    private final Job job;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final boolean longOutput;
    private final String NL2 = System.lineSeparator() + System.lineSeparator();
    private final String NL1 = System.lineSeparator();

    /**
     * Group 2 holds the job number with its leading space and group 3 the long flag. Both are
     * optional, so "status -job" without a number still matches the bare "status" prefix and
     * leaves group 2 null.
     */
    private static final Pattern pattern = Pattern.compile("status( -job( \\d+)( -long)?)?");


    public Status(String cmd, Settings settings) {
        this.settings = settings;
        logger = settings.getLogger();
        // Only the exact string "status" takes the general path; any other text is parsed for a
        // job number.
        generalStatus = cmd.equals("status");
        if (generalStatus) {
            jobId = -1;
            longOutput = false;
            job = null;
            fakeJobId = false;
            uc = null;
        } else {
            final Matcher matcher = pattern.matcher(cmd);
            // find searches rather than matching the whole string, so trailing text after the
            // recognised part is ignored. Example: "status -job 101 -long" gives group 2 " 101",
            // which is trimmed to jobId 101, and sets longOutput to true.
            if (matcher.find()) {
                jobId = matcher.group(2) != null ? Integer.parseInt(matcher.group(2).trim()) : -1;
                longOutput = matcher.group(3) != null;
            } else {
                jobId = -1;
                longOutput = false;
            }

            // A jobId of -1 means no number was parsed, and job and uc stay null in that case.
            if (jobId != -1) {
                fakeJobId = !AutoUpgMain.jobsTable.containsKey(jobId);
                job = AutoUpgMain.jobsTable.get(jobId);
                if (fakeJobId) {
                    uc = null;
                } else {
                    uc = settings.findUpgradeConfigFromSID(job.getDbname());
                }
            } else {
                fakeJobId = false;
                job = null;
                uc = null;
            }
        }
    }

    private void generalStatus() {
        StringBuilder result = new StringBuilder();

        result.append(lang.txt("JOBMANAGER_STATUS_CONFIG",
                settings.getConfigFilePath(),
                settings.getAutoUpgLogs(),
                settings.getDepMode().name(),
                settings.sysParam(SysParameter.DB_UPGRADE_FATAL_ERRORS),
                settings.sysParam(SysParameter.DB_POST_UPGRADE_ABORT_TIMER),
                settings.sysParam(SysParameter.DB_UPGRADE_ABORT_TIMER),
                settings.sysParam(SysParameter.DB_RESTORE_ABORT_TIMER),
                settings.sysParam(SysParameter.DB_GRP_ABORT_TIMER))
        ).append(Constants.NEW_LINE);

        // These counts cover configured entries rather than started jobs, so databases without a
        // job are included.
        int nonCDB = 0;
        int CDB = 0;

        for (UpgradeConfig uc : settings.getUpgradeConfigEntries()) {
            if (uc.isCdb()) {
                CDB++;
            } else {
                nonCDB++;
            }
        }

        int jobsFinishesSuccessfully = 0;
        int jobsFinishesErrors = 0;
        int jobsRunning = 0;
        // A job counts as successful only when it has finished at POSTUPGRADE in a deploy run, or
        // at PRECHECKS in ANALYZE mode. ERROR or ABORTED counts as a failure. Every other job
        // counts as running, including one finished at some other stage.
        for (int jobId : AutoUpgMain.jobsTable.keySet()) {
            Job job = AutoUpgMain.jobsTable.get(jobId);
            if (job.getStage() == Stage.POSTUPGRADE &&
                    job.getStatus() == oracle.upgrade.commons.pojos.tracing.Status.FINISHED &&
                    settings.isDeploy()
            ) {
                jobsFinishesSuccessfully++;
            } else if (job.getStage() == Stage.PRECHECKS &&
                    job.getStatus() == oracle.upgrade.commons.pojos.tracing.Status.FINISHED &&
                    settings.getDepMode().equals(DeployMode.ANALYZE)
            ) {
                jobsFinishesSuccessfully++;
            } else if (job.getStatus() == oracle.upgrade.commons.pojos.tracing.Status.ERROR ||
                    job.getStatus() == oracle.upgrade.commons.pojos.tracing.Status.ABORTED) {
                jobsFinishesErrors++;
            } else {
                jobsRunning++;
            }
        }

        result.append(lang.txt("JOBMANAGER_STATUS_JOBS",
                settings.getUpgradeConfigEntries().size(),
                nonCDB,
                CDB,
                jobsFinishesSuccessfully,
                jobsFinishesErrors,
                jobsRunning,
                Utilities.generateStageSummary(-1))
        ).append(Constants.NEW_LINE);

        String cpuUsage = "13%";
        result.append(lang.txt(
                "JOBMANAGER_STATUS_RESOURCES",
                ThreadsProfiler.getMaxThread(),
                JvmMemoryProfiler.getMemoryUsage(),
                cpuUsage,
                ThreadsProfiler.getCurrentThreadCount()
        )).append(Constants.NEW_LINE);

        StdUtil.println(result);
    }

    /**
     * The short view shows progress, log locations and extra details, separated by blank lines.
     */
    private void jobStatusShort() {
        StdUtil.println(
                progressSection() + NL2 +
                        logsSection() + NL2 +
                        extraInfoSection() + NL1
        );
    }

    /**
     * The long view adds database info, parameter files and before/after actions; these extra
     * sections read uc as well as job.
     */
    private void jobStatusLong() {
        StdUtil.println(
                dbInfoSection() + NL2 +
                        progressSection() + NL2 +
                        logsSection() + NL2 +
                        pfilesSection() + NL2 +
                        actionsSection() + NL2 +
                        extraInfoSection() + NL1
        );
    }

    @Override
    protected void execute() {
        // A job id that is not in the table prints an invalid-id message instead of any section.
        if (fakeJobId && !generalStatus) {
            StdUtil.println(lang.txt("INVALID_JOB_ID", String.valueOf(jobId)));
        } else {
            if (generalStatus) {
                generalStatus();
            } else if (longOutput) {
                jobStatusLong();
            } else {
                jobStatusShort();
            }
        }
    }

    private String extraInfoSection() {
        // A null or empty detail or error text is shown as the localized NONE word.
        return lang.txt(
                "JOB_STATUS_EXTRA_INFO",
                job.getDetails() == null || job.getDetails().equals("") ? lang.txt("NONE") : job.getDetails(),
                job.getErrorDetails() == null || job.getErrorDetails().equals("") ? lang.txt("NONE") : job.getErrorDetails()
        );
    }

    private String actionsSection() {
        return lang.txt(
                "JOB_STATUS_ACTIONS",
                uc.getBeforeAction(),
                uc.getAfterAction()
        );
    }

    private String pfilesSection() {
        return lang.txt(
                "JOB_STATUS_PFILES",
                uc.getGlobalDelDuringUpgradePFile(),
                uc.getGlobalAddDuringUpgradePFile(),
                uc.getGlobalDelAfterUpgradePFile(),
                uc.getGlobalAddAfterUpgradePFile(),
                uc.getLocalDelDuringUpgradePFile(),
                uc.getLocalAddDuringUpgradePFile(),
                uc.getLocalDelAfterUpgradePFile(),
                uc.getLocalAddAfterUpgradePFile()
        );
    }

    private String dbInfoSection() {
        // The YES/NO values are plain literals, not localized text. The restore flag is YES when
        // AutoUpgMain.restoreQueue holds an entry for this job id.
        return lang.txt(
                "JOB_STATUS_DB_INFO",
                jobId,
                uc.getDbName(),
                uc.getSID(),
                uc.getSourceHome(),
                uc.getSourceVersion(),
                uc.getTargetHome(),
                uc.getTargetVersion(),
                uc.isRunTimeZoneUpg() ? "YES" : "NO",
                uc.isRunUtlrp() ? "YES" : "NO",
                AutoUpgMain.restoreQueue.containsKey(jobId) ? "YES" : "NO",
                uc.isCdb() ? "YES" : "NO",
                getPdbInfo(),
                uc.getCpu().getCpuCount(),
                uc.getCpu().getTotalThreads()
        );
    }

    private String getPdbInfo() {
        // Builds a bracketed, comma-separated list of PDB names. sb.length() > 1 becomes true once
        // anything follows the opening bracket, so the first name gets no leading comma.
        final StringBuilder sb = new StringBuilder("[");
        for (Container c : uc.getPdbList()) {
            if (sb.length() > 1) {
                sb.append(",");
            }
            String originalPdb = c.getName();
            // Outside an in-place upgrade, a PDB may get a different target name from its PDB
            // options, and renamed PDBs print as source->target. Example: PDB1 kept and PDB2
            // renamed to PDB2X gives "[PDB1,PDB2->PDB2X]".
            String targetPdb = !uc.getWorkOption().isInPlaceUpgrade() ? uc.getPdbOptions(c).getTargetName() : originalPdb;
            if (originalPdb.equals(targetPdb)) {
                sb.append(originalPdb);
            } else {
                sb.append(originalPdb).append("->").append(targetPdb);
            }
        }
        return sb.append("]").toString();
    }

    private String progressSection() {
        // The job's formatted start and end times must follow this pattern, or parsing fails.
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yy/MM/dd HH:mm");
        long difference;
        final List<Job> finishedJobs = JobsReporter.getFinishedJobs();
        try {
            final LocalDateTime startTime = LocalDateTime.parse(job.getFormattedStartTime(), formatter);
            final LocalDateTime endTime;
            // A job not yet in the finished list is measured up to the current time. Example: a
            // start of 10:15 and a current time of 11:02 give 47 minutes.
            if (!finishedJobs.contains(job)) {
                endTime = LocalDateTime.now();
            } else {
                endTime = LocalDateTime.parse(job.getFormattedEndTime(), formatter);
            }
            difference = ChronoUnit.MINUTES.between(startTime, endTime);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            difference = -1;
        }

        final int pendingStages = calculatePendingStages(finishedJobs);

        return lang.txt("JOB_STATUS_PROGRESS",
                job.getFormattedStartTime(),
                difference,
                job.getFormattedEndTime(),
                String.valueOf(job.getLastUpdate()),
                job.getStageName(),
                job.getOperationName(),
                job.getStatusName(),
                pendingStages,
                Utilities.generateStageSummary(jobId)
        );
    }

    private int calculatePendingStages(final List<Job> finishedJobs) {
        // A finished job has no pending stages.
        if (finishedJobs.contains(job)) {
            return 0;
        } else {
            // A job with no definition, or a definition with no current stage, makes this throw
            // IllegalStateException.
            AutoUpgDefinition def = Utilities.getJobDefinition(job)
                    .orElseThrow(IllegalStateException::new);

            // SETUP and DISPATCH are left out of the stage count.
            final List<AutoUpgStage> stageList = def.getOriginalStages().stream()
                    .filter(stage -> stage.getStage() != Stage.SETUP)
                    .filter(stage -> stage.getStage() != Stage.DISPATCH)
                    .collect(Collectors.toList());

            // A job still in SETUP has every counted stage pending.
            if (job.getStage() == Stage.SETUP) {
                return stageList.size();
            }

            AutoUpgStage currentStage = def.getCurrentStage().
                    orElseThrow(IllegalStateException::new);
            // The current stage counts as pending. Example: five counted stages with the current
            // one at index 2 give 5 - 2 = 3.
            return stageList.size() - stageList.indexOf(currentStage);
        }
    }

    private String logsSection() {
        // requireNonNull throws if the config has no job directory path. The parent of that
        // directory is reported as the first log location.
        final File file = new File(Objects.requireNonNull(uc.path(Directories.JOB_DIRECTORY.name())));
        String stageLogs;

        // Each stage listed here maps to its own log directory, and any other stage falls back to
        // the job directory.
        switch (job.getStage()) {
            case SETUP:
                stageLogs = uc.path(Directories.JOB_DIRECTORY.name());
                break;
            case GRP:
                stageLogs = uc.path(Directories.GRP_DIR.name());
                break;
            case DRAIN:
                stageLogs = uc.path(Directories.DRAIN_DIR.name());
                break;
            case PREUPGRADE:
                stageLogs = uc.path(Directories.PREUPGRADE_DIR.name());
                break;
            case PRECHECKS:
                stageLogs = uc.path(Directories.PRECHECKS_DIR.name());
                break;
            case PREFIXUPS:
                stageLogs = uc.path(Directories.PREFIXUPS_DIR.name());
                break;
            case POSTCHECKS:
                stageLogs = uc.path(Directories.POSTCHECKS_DIR.name());
                break;
            case POSTFIXUPS:
                stageLogs = uc.path(Directories.POSTFIXUPS_DIR.name());
                break;
            case POSTUPGRADE:
                stageLogs = uc.path(Directories.POSTUPGRADE_DIR.name());
                break;
            case DBUPGRADE:
                stageLogs = uc.path(Directories.DBUPGRADE_DIR.name());
                break;
            case NONCDBTOPDB:
                stageLogs = uc.path(Directories.NONCDB_TO_PDB_DIR.name());
                break;
            default:
                stageLogs = uc.path(Directories.JOB_DIRECTORY.name());
                break;
        }

        return lang.txt("JOB_STATUS_LOGS_LOC",
                file.getParentFile().getAbsolutePath(),
                uc.path(Directories.JOB_DIRECTORY.name()),
                stageLogs,
                uc.path(Directories.TEMP_DIR.name())
        );
    }

}
