/*
 * Holds process-wide static flags and routes console output through the verbose flag, so
 * setVerbose(false) silences every print method here at once.
 */
package oracle.upgrade.commons.io;

public class StdUtil {
    
    /**
     * Starts true, so output is on until setVerbose(false) is called.
     */
    private static boolean verbose = true;
    /**
     * Only stored and read here; printing does not depend on it.
     */
    private static boolean dbuaExecution = false;
    
    private StdUtil() {
    }
    
    public static void println(StringBuilder s) {
        if (verbose) {
            System.out.println(s);
        }
    }
    
    public static void println(String s) {
        if (verbose) {
            System.out.println(s);
        }
    }
    
    public static void println() {
        if (verbose) {
            System.out.println();
        }
    }
    
    public static void errPrintln(String s) {
        // Error output is silenced along with standard output when verbose is false.
        if (verbose) {
            System.err.println(s);
        }
    }
    
    public static void print(String s) {
        if (verbose) {
            System.out.print(s);
        }
    }
    
    public static boolean isVerbose() {
        return verbose;
    }
    
    public static void setVerbose(boolean verbose) {
        StdUtil.verbose = verbose;
    }
    
    public static boolean isDbuaExecution() {
        return dbuaExecution;
    }
    
    public static void setDbuaExecution(boolean dbuaExecution) {
        StdUtil.dbuaExecution = dbuaExecution;
    }
    
}
