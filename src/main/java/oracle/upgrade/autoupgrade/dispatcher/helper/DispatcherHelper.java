/*
 * Holds the database, configuration, logger, stage name and job id that the drain work classes
 * receive. Because the constructor is private, the only way to get an instance is through the
 * nested builder. Builder fields that are never set stay null, or 0 for the job, and build copies
 * them without any check. All fields are final, so a built helper cannot change.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public final class DispatcherHelper extends BackBone {
    private final Database db;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    /**
     * Null unless the builder's stage setter was called; DispatcherHelperEngine sets it to DRAIN,
     * while the DispUtils wrappers leave it unset.
     */
    private final String stage;
    /**
     * Copied from the builder's job value and returned by getJobId.
     */
    private final int jobId;

    private DispatcherHelper(DispatcherHelperBuilder builder) {
        db = builder.db;
        uc = builder.uc;
        logger = builder.logger;
        stage = builder.stage;
        jobId = builder.job;
    }

    /**
     * Each setter returns the builder for chaining, and a repeated call keeps the last value.
     * build can be called more than once, and each call yields a separate helper that shares the
     * same referenced objects.
     */
    public static class DispatcherHelperBuilder {
        private Database db;
        private UpgradeConfig uc;
        private UpgLogger logger;
        private String stage;
        private int job;

        public DispatcherHelperBuilder db(Database db) {
            this.db = db;
            return this;
        }

        public DispatcherHelperBuilder logger(UpgLogger logger) {
            this.logger = logger;
            return this;
        }

        public DispatcherHelperBuilder uc(UpgradeConfig uc) {
            this.uc = uc;
            return this;
        }

        public DispatcherHelperBuilder stage(String stage) {
            this.stage = stage;
            return this;
        }

        public DispatcherHelperBuilder job(int job) {
            this.job = job;
            return this;
        }

        public DispatcherHelper build() {
            return new DispatcherHelper(this);
        }
    }

    public Database getDb() {
        return db;
    }

    public UpgradeConfig getUc() {
        return uc;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public String getStage() {
        return stage;
    }

    public int getJobId() {
        return jobId;
    }
}
