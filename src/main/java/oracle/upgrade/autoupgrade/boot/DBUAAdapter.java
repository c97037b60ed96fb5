package oracle.upgrade.autoupgrade.boot;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.security.Security;

public class DBUAAdapter {

    //Return on error condition
    public static final int ERROR = -1;

    /**
     * Performs pre-upgrade actions.
     *
     * @param usr user used for connecting to target db
     * @param password password used for connecting to target db
     * @param preupgradeValues path To preupgrade Values
     * @param mode deployMode analyze or deploy
     * @throws AutoUpgException
     * @returns id of the job if job gets finished
     */
    public static int runPreUpgradeWithPassword(
            byte[] usr, byte[] password
            , String preupgradeValues
            , DeployMode mode) throws AutoUpgException {

        //Some settings have to be effective for dbua execution
        StdUtil.setVerbose(false);
        StdUtil.setDbuaExecution(true);

        String[] args = new String[5];
        args[0] = "-preupgrade";
        preupgradeValues = preupgradeValues.trim();
        if (preupgradeValues.startsWith("\"") && preupgradeValues.endsWith("\"")) {
            preupgradeValues = preupgradeValues.substring(1, preupgradeValues.length()-1);
        }
        args[1] = preupgradeValues;
        args[2] = "-mode";
        args[3] = mode.name();
        args[4] = "-noconsole";

        Security.reset();
        Security security = Security.newInstance();
        if (usr != null && password != null) {
            security.putPass(password);
            security.putUser(usr);
        }

        AutoUpgMain instance = AutoUpgMain.newInstance(args);
        security.setLogger(Settings.getInstance().getLogger());
        int ret = instance.start();
        if (ret != 0) {
            return ERROR;
        }

        // Only the first job is reported.
        if (AutoUpgMain.jobsTable.keySet().iterator().hasNext()) {
            ret = AutoUpgMain.jobsTable.keySet().iterator().next();
        }

        return ret;
    }

}
