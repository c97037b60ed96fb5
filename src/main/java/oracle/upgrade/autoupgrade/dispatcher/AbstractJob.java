package oracle.upgrade.autoupgrade.dispatcher;

import java.util.concurrent.ScheduledFuture;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;

/**
 * Base of the per-job threads scheduled by the job manager. Keeps the
 * future of the scheduled run and whether the run has begun.
 */
public abstract class AbstractJob extends BackBone implements Runnable {
    protected volatile boolean started = false;
    private volatile ScheduledFuture<?> future;

    public AbstractJob() {
        super();
    }

    public boolean isStarted() {
        return started;
    }

    public ScheduledFuture<?> getFuture() {
        return future;
    }

    public void setFuture(ScheduledFuture<?> future) {
        this.future = future;
    }
}
