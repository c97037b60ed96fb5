/*
 * Builds comment marker lines tagged with a SID. For example, getStartMark("db1") gives "#
 * start-delta db1" followed by a line break. The ifile markers carry no line break.
 */
package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.commons.context.Constants;

public class PostUtils{
    private PostUtils() {}

    public static String getStartMark (String oracleSID) {
        return "# start-delta " + oracleSID + Constants.NEW_LINE;
    }

    public static String getEndMark (String oracleSID) {
        return "# end-delta " + oracleSID + Constants.NEW_LINE;
    }
    
    public static String getIFileStartMark (String oracleSID) {
        return "# ifile-start-delta " + oracleSID;
    }

    public static String getIFileEndMark (String oracleSID) {
        return "# ifile-end-delta " + oracleSID;
    }    
}
