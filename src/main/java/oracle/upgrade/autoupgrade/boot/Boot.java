/*
 * Entry point that builds an AutoUpgMain from the arguments, runs it and passes its result to
 * System.exit. A ConfigurationError or any other exception prints a message and exits with
 * INITIALIZATION_ERR, while a BootStopRequest keeps the default ALL_IS_FINE.
 */
package oracle.upgrade.autoupgrade.boot;

import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ExitCode;

public class Boot {

    public static void main(String[] args) {
    	// to send exit code 
        int exitCode = ExitCode.ALL_IS_FINE.getVal();
    	
        try {
            AutoUpgMain autoupgrade = AutoUpgMain.newInstance(args);
            exitCode = autoupgrade.start();
        } catch (ConfigurationError e) {
            System.err.println(e.getMessage());
            exitCode = ExitCode.INITIALIZATION_ERR.getVal();
        } catch (BootStopRequest request) {
        } catch (Exception e) {
            System.err.println("Internal Error has occurred.  Please contact Oracle support.");
            e.printStackTrace();
            exitCode = ExitCode.INITIALIZATION_ERR.getVal();
        }
        
        // Always reached, so the JVM ends with the chosen code even if other non-daemon threads
        // are still running.
        System.exit(exitCode);
    }

}
