package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;

public class DropSPfile extends AbstractNonCDBToPDB {

    private final String dbs;

    /**
     * Creates a wrapper instance that represents the action of removing the
     * spfile of the instance.
     *
     * @param nonCDBToPDBProperties with the dependencies for performing the action of removing
     *                              the spfile.
     */
    public DropSPfile(NonCDBToPDBProperties nonCDBToPDBProperties) {
        super(nonCDBToPDBProperties);
        this.dbs = Constants.IS_WINDOWS ? "database" : "dbs";
    }

    /**
     * Removes the spfile of the instance from the dbs (database on Windows)
     * directory of the target Oracle base config, if it exists. A failure to
     * delete the file is raised as an <code>AutoUpgException</code>.
     */
    @Override
    public void action() throws AutoUpgException {

        this.upgLogger.info(this.lang.entxt("START"));

        this.dropSPfile();

        this.upgLogger.info(this.lang.entxt("STOP"));

    }

    private void dropSPfile() throws AutoUpgException {

        this.upgLogger.info(this.lang.entxt("START"));

        try {

            final String pfileName = "spfile" + upgcfg.getInstanceName() + ".ora";

            final Path spfile = Paths.get(upgcfg.getTargetOracleBaseConfig(), dbs, pfileName);

            this.upgLogger.info(this.lang.entxt("CFS_M15",
                    Settings.getInstance().getHostname(), spfile.toString()));

            if (Files.exists(spfile)) {

                this.upgLogger.info(this.lang.entxt("CFS_M14",
                        Settings.getInstance().getHostname(), spfile.toString()));

                Files.delete(spfile);
            }

        } catch (IOException e) {
            throw new AutoUpgException(e.getMessage());
        }

        this.upgLogger.info(this.lang.entxt("STOP"));
    }

}
