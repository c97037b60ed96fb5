/*
 * Holds values shared by the upgrade code, in a class that cannot be instantiated: file
 * extensions, return codes, size and time limits, POSIX permission bits, environment variables
 * read once at class load, SQL and SQL*Plus command text, booleans naming open modes, and progress
 * file names. DBUtils passes OPEN_PDBS and OPEN_ROOT_ONLY as its forceReadWrite flag.
 */
package oracle.upgrade.autoupgrade.utils.schema;

public final class Constants {
    private Constants() {
    }

    /**
     * toString returns the extension, so concatenating "upg" with LOG yields "upg.log".
     */
    public enum FileType {
        LOG(".log"),
        SQL(".sql"),
        XML(".xml");

        private final String extension;

        FileType(String extension) {
            this.extension = extension;
        }

        @Override
        public String toString() {
            return this.extension;
        }
    }

    /**
     * Return values
     */
    public static final int  ERROR = 1;
    /**
     * BackBone sends these as the second field of status events, as "0" or "1".
     */
    public static final int  SUCCESS = 0;

    /**
     * Decimal megabytes: 400000000 bytes is about 381 MiB.
     */
    public static final long MAXUPG_FILESIZE = 400000000L; // 400MB
    /**
     * 900000 ms equals 15 × MINUTE_IN_MILLI_SEC.
     */
    public static final long MAXUPG_WAITTIME = 900000L; // 15 minutes
    public static final int  MAXUPG_LOGS = 8;

    public static final int MINUTE_IN_MILLI_SEC = 60000;

    public static final String contextFilePrefix = "ctx_move_text_file_list_";

    /**
     * Octal mode bits, read, write and execute for owner, group and others: 256, 128 and 64 are
     * 0400, 0200 and 0100, so S_IRUSR | S_IWUSR = 384 = 0600.
     */
    public static final int S_IRUSR = 256;
    public static final int S_IWUSR = 128;
    public static final int S_IXUSR = 64;
    public static final int S_IRGRP = 32;
    public static final int S_IWGRP = 16;
    public static final int S_IXGRP = 8;
    public static final int S_IROTH = 4;
    public static final int S_IWOTH = 2;
    public static final int S_IXOTH = 1;

    public static final String TIME_TO_GO_AWAY = "TIME_TO_GO_AWAY";
    public static final String COMPATIBLE_PARAMETER_TASK = "COMPATIBLE_PARAMETER_TASK";

    public static final String GRP_PREFIX = "AUTOUPGRADE_9212_";


    public static final String GLOBAL_PARAM_PREFIX = "global";
    /**
     * Each value is read once when the class initializes and is null if the variable is unset;
     * later changes to the environment are not seen.
     */
    public static final String ORACLE_HOME_ENV = System.getenv("ORACLE_HOME");
    public static final String ORACLE_SID_ENV = System.getenv("ORACLE_SID");
    public static final String ORACLE_TARGET_HOME_ENV = System.getenv("ORACLE_TARGET_HOME");
    public static final String ORACLE_TARGET_VERSION_ENV = System.getenv("ORACLE_TARGET_VERSION");
    public static final String TNS_ADMIN_ENV = System.getenv("TNS_ADMIN");

    public static final String ABORT_FILE = "catctl_abort.txt";
    public static final String CATCTL_PL = "catctl.pl";

    /**
     * The default PDB and root thread counts sit at the bounds given by MIN_UPGRADE_THREADS and
     * MAX_UPGRADE_THREADS.
     */
    public static final int DEFAULT_PDB_THREADS = 2;
    public static final int DEFAULT_ROOT_THREADS = 8;
    public static final int MIN_UPGRADE_THREADS = 2;
    public static final int MAX_UPGRADE_THREADS = 8;

    public static final long MAX_WAIT_FOR_UPGRADE_ABORT = 60000L;    // 60 seconds
    /**
     * The dispatcher abort wait is 30 seconds longer than the upgrade abort wait.
     */
    public static final long MAX_WAIT_FOR_DISPATCHER_ABORT = 90000L;    // 90 seconds
    public static final long MAX_UPG_SLEEP = 5000L;  // 5 seconds

    /**
     * SQL statements
     */
    public static final String ORACLE_SCRIPT_TRUE = "alter session set \"_oracle_script\" = true;";
    public static final String ORACLE_SCRIPT_FALSE = "alter session set \"_oracle_script\" = false;";
    /**
     * A String.format template with three %s slots, the first being the quoted PDB name;
     * formatting with fewer arguments throws MissingFormatArgumentException.
     */
    public static final String MODIFY_PLUGGABLE_DB = "alter pluggable database \"%s\" %s %s;";


    public static final String OPEN_PLUGGABLE_SEED = "alter pluggable database PDB$SEED open read only;";

    public static final String SHUTDOWN_IMMEDIATE = "shutdown immediate";
    public static final String STARTUP = "startup";
    /**
     * Joins two commands with a newline: "shutdown immediate" followed by "startup".
     */
    public static final String STARTUP_2 = SHUTDOWN_IMMEDIATE +"\n"+STARTUP;
    public static final String STARTUP_MOUNT = "startup mount";
    public static final String ALTER_DATABASE_RO = "alter database open read only;";
    /**
     * The [] inside the quotes is not a String.format specifier, so it must be replaced by text
     * substitution.
     */
    public static final String STARTUP_PFILE = "startup pfile = '[]'";


    /**
     * Characters
     */
    public static final String SEMI_COLON = ";";
    public static final String ASTERICKS = "*";
    /**
     * Anchored at line start: ".ORA-00942" and "SP2-0310" match, while " ORA-00942" with a leading
     * space does not.
     */
    public static final String REAL_ERRORS = "^(\\.?ORA-|PLS-|Warning|SP2-)";

    /**
     * Booleans (but more easily readable)
     */
    public static final boolean OPEN_IN_UPGRADE_MODE = true;
    public static final boolean OPEN_IN_NORMAL_MODE = false;
    public static final boolean OPEN_PDBS = true;
    public static final boolean OPEN_ROOT_ONLY = false;


    /**
     * Progress Manager
     */
    public static final String DB_PROGRESS_FILE = "progress.json";
    /**
     * File names for the per-database progress and status JSON.
     */
    public static final String DB_STATUS_FILE = "status.json";
    public static final String FINISHED = "100%";
    public static final String REMAINING = "0%";

    public static final String LOCALHOST = "localhost";

    public static final String STARTTIME_NOW = "NOW";

}
