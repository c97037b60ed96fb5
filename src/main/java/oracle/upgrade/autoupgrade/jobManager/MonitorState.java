/*
 * Keeps the per-job flags that stop repeated monitor passes from reporting the same condition
 * twice. Each update() takes the latest job snapshot. It logs the job only when its monitor hash
 * changed, or always in debug mode. It clears the error flag unless the job is still in ERROR,
 * clears the hanging flag and recomputes whether a restore is running. Between updates, callers
 * raise the hanging, error-reported and restore-initiated flags, and MonAssistant reads isHanging
 * to avoid a second hang report.
 */
package oracle.upgrade.autoupgrade.jobManager;

import java.util.Objects;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class MonitorState {
    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgcfg;
    private final UpgLogger logger;
    private boolean isHanging = false;
    private boolean errorReported = false;
    private boolean isRestoring = false;
    private boolean restoreInitiated = false;
    /**
     * Last job.monitorHashCode() seen by update; starting at 0, the first update logs unless the
     * job's hash is also 0.
     */
    private int hashCode = 0;

    public MonitorState(final UpgradeConfig upgcfg, final UpgLogger logger) {
        this.upgcfg = Objects.requireNonNull(upgcfg);
        this.logger = logger;
    }

    public void update(final Job job) {
        // Must run before hashCode is overwritten below, so the job is compared with the previous
        // snapshot.
        logUpdate(job);
        if (job.getStatus() != Status.ERROR) {
            errorReported = false;
        }
        // Any update clears the hang flag, so a job that stalls again after progressing is
        // reported again.
        isHanging = false;
        // True only while the job is in GRPRESTORE with any operation other than STOPPED.
        isRestoring = (job.getStage() == Stage.GRPRESTORE) && (job.getOperation() != Operation.STOPPED);
        if (isRestoring) {
            restoreInitiated = false;
        }
        hashCode = job.monitorHashCode();
    }

    private void logUpdate(final Job job) {
        final Settings settings = Settings.getInstance();
        final boolean isDebug = settings.isDebug();
        if (isDebug || job.monitorHashCode() != hashCode) {
            logger.info(lang.entxt("JM_JOB_UPDATE", job.toString()));
        }
    }

    public UpgradeConfig getUpgradeConfig() {
        return upgcfg;
    }

    public boolean isHanging() {
        return isHanging;
    }

    public boolean isErrorReported() {
        return errorReported;
    }

    public boolean isRestoring() {
        // restoreInitiated covers the gap before the job itself reports GRPRESTORE; it is cleared
        // only by an update that sees the restore running, or by setRestoreInitiated(false).
        return isRestoring || restoreInitiated;
    }

    public void setHanging() {
        isHanging = true;
    }

    public void setErrorReported() {
        errorReported = true;
    }

    public void setRestoreInitiated(final boolean restoreInitiated) {
        this.restoreInitiated = restoreInitiated;
    }
}
