/*
 * Lists the stages a job moves through and classifies them, by name prefix into pre and post
 * stages, and into working directories through a fixed mapping.
 */
package oracle.upgrade.commons.pojos.tracing;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;

/**
 * The stage or phase of a job.
 */
public enum Stage {
    DISPATCH,
    SETUP,
    CLONEPDB,
    GRP,
    PREUPGRADE,
    PRECHECKS,
    PREFIXUPS,
    DRAIN,
    DBUPGRADE,
    UNPLUGWORK,
    POSTCHECKS,
    POSTFIXUPS,
    POSTUPGRADE,
    NONCDBTOPDB,
    SYSUPDATES,
    PDBSUPG,
    GRPRESTORE,
    COMPLETED;

    /**
     * Matches on the constant's name, so PREUPGRADE, PRECHECKS and PREFIXUPS count as pre while
     * DISPATCH or GRPRESTORE do not; renaming a constant changes the result.
     */
    public boolean isPre() {
        return name().toLowerCase().startsWith("pre");
    }

    /**
     * Likewise true only for POSTCHECKS, POSTFIXUPS and POSTUPGRADE.
     */
    public boolean isPost() {
        return name().toLowerCase().startsWith("post");
    }

    /**
     * The directory where stage is working
     *
     * @return the {@link Directories} entry for this stage
     * @throws IllegalArgumentException if the stage has no directory
     */
    public Directories getDirectory() {
        final Directories directory;
        // GRP and GRPRESTORE share one directory; DISPATCH, CLONEPDB, SYSUPDATES, PDBSUPG and
        // COMPLETED fall to the default and throw, so callers must not ask for them.
        switch (this) {
            case SETUP:
                directory = Directories.JOB_DIRECTORY;
                break;
            case PREUPGRADE:
                directory = Directories.PREUPGRADE_DIR;
                break;
            case PRECHECKS:
                directory = Directories.PRECHECKS_DIR;
                break;
            case GRP:
                directory = Directories.GRP_DIR;
                break;
            case PREFIXUPS:
                directory = Directories.PREFIXUPS_DIR;
                break;
            case DRAIN:
                directory = Directories.DRAIN_DIR;
                break;
            case DBUPGRADE:
                directory = Directories.DBUPGRADE_DIR;
                break;
            case POSTCHECKS:
                directory = Directories.POSTCHECKS_DIR;
                break;
            case POSTFIXUPS:
                directory = Directories.POSTFIXUPS_DIR;
                break;
            case POSTUPGRADE:
                directory = Directories.POSTUPGRADE_DIR;
                break;
            case NONCDBTOPDB:
                directory = Directories.NONCDB_TO_PDB_DIR;
                break;
            case GRPRESTORE:
                directory = Directories.GRP_DIR;
                break;
            case UNPLUGWORK:
                directory = Directories.UNPLUG_DIR;
                break;
            default:
                // The exception message is the stage name, for example CLONEPDB, and a stage added
                // to the enum throws here until a case is written for it.
                throw new IllegalArgumentException(name());
        }
        return directory;
    }

}
