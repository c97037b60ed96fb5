/*
 * Extracts the directory part of a slash-separated path.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

public class CheckSpfileInASM {
    /**
     * Returns the directory part of the path, including the trailing slash.
     */
    protected static String returnPath(String path) {
        int lastSeparatorIndex = path.lastIndexOf("/");
        // With no slash the index is -1, which gives an empty string.
        return path.substring(0, lastSeparatorIndex + 1);
    }

}
