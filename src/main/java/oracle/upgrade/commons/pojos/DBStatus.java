/*
 * Maps the status text a database reports to one of five constants; each constant keeps its text,
 * and getStatus converts text back into a constant.
 */
package oracle.upgrade.commons.pojos;

public enum DBStatus {
    CLOSED("CLOSED"),
    STARTED("STARTED"),
    MOUNTED("MOUNTED"),
    OPEN("OPEN"),
    OPEN_MIGRATE("OPEN MIGRATE");
    private String columnVal;

    DBStatus(String columnVal) {
        this.columnVal = columnVal;
    }

    public String getColumnVal() {
        return columnVal;
    }

    /**
     * Matching is exact and case-sensitive, so "open" gives CLOSED while "OPEN MIGRATE" gives
     * OPEN_MIGRATE; null and any unmatched text also give CLOSED.
     */
    public static DBStatus getStatus(String dbStatus) {
        if (dbStatus == null || dbStatus.equals(CLOSED.columnVal)) return CLOSED;
        if (dbStatus.equals(STARTED.columnVal)) return STARTED;
        if (dbStatus.equals(MOUNTED.columnVal)) return MOUNTED;
        if (dbStatus.equals(OPEN.columnVal)) return OPEN;
        if (dbStatus.equals(OPEN_MIGRATE.columnVal)) return OPEN_MIGRATE;
        return CLOSED;
    }

}
