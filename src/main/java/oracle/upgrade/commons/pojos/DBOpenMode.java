/*
 * Maps open-mode column text to constants by an exact, case-sensitive match against the text each
 * constant carries, so READ_WRITE matches "READ WRITE" with a space, not its constant name.
 */
package oracle.upgrade.commons.pojos;

public enum DBOpenMode {
    MOUNTED("MOUNTED"),READ_WRITE("READ WRITE"), READ_ONLY("READ ONLY"), READ_ONLY_WITH_APPLY("READ ONLY WITH APPLY"), CLOSED("CLOSED");

    private String columnVal;

    DBOpenMode(String colummStat) {
        this.columnVal = colummStat;
    }

    public String getColumnVal() {
        return columnVal;
    }

    /**
     * READ_ONLY_WITH_APPLY counts as read-only too.
     */
    public boolean isReadOnly() {
        return this == READ_ONLY  || this == READ_ONLY_WITH_APPLY;
    }

    /**
     * Null or any unmatched text, even "read write" in lower case, gives CLOSED; the text CLOSED
     * itself also reaches CLOSED through this fallback.
     */
    public static DBOpenMode getOpenMode(String openMode) {
        if (openMode == null )
            return CLOSED;

        if (openMode.equals(MOUNTED.columnVal))
            return MOUNTED;

        if (openMode.equals(READ_WRITE.columnVal))
            return READ_WRITE;

        if (openMode.equals(READ_ONLY.columnVal))
            return READ_ONLY;

        if (openMode.equals(READ_ONLY_WITH_APPLY.columnVal))
            return READ_ONLY_WITH_APPLY;

        /*
            If we reach this point, the DB open mode is not identified or the DB is closed...
         */

        return CLOSED;
    }
}
