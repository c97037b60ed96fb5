/*
 * Runs the post-upgrade checks for one container and keeps what a later fixup run needs.
 * executeCheckInContainer loads the after-upgrade steady data for the container and configures a
 * builder with the stage, temp dir, the before, during and after parameter files and the
 * postchecks log directory. It then creates an inspector from that builder and adds the check
 * results to a list. The getters expose the builder, results and steady data so the fixup runner
 * can reuse them, and stopNow forwards to the inspector once one exists.
 */
package oracle.upgrade.autoupgrade.dbchecks.pc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.upgrade.autoupgrade.dbchecks.PFileActions;
import oracle.upgrade.autoupgrade.utils.errors.SteadyDataInitException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.dbinspector.DBUIBuilder;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

public class LightPostUpgChecksRunner extends BackBone implements Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final String conName;
    private final Stage stage;
    private final List<CheckResult> results = new ArrayList<>();
    private final SteadyData steadyData;
    private DBUpgradeInspector dbui = null;
    private DBUIBuilder dbuiBuilder = null;

    public LightPostUpgChecksRunner(int jobId,
                                    UpgLogger logger,
                                    UpgradeConfig uc,
                                    String conName) {
        setJobId(jobId);
        this.logger = logger;
        this.uc = uc;
        this.conName = conName;
        this.stage = Stage.POSTCHECKS;
        // Steady data is created once, when the runner is built, and loaded for this container on
        // each check run.
        steadyData = SteadyData.newSoftInstance(uc, logger, stage, getJob().getJobId());
    }

    public void executeCheckInContainer() throws SteadyDataInitException, IOException {
        logger.info(lang.txt("START"));
        steadyData.loadAfterUpgradeContext(conName);
        PFileActions pFileActions = new PFileActions(uc, logger);
        // Creates the preupgrade directory up front; createDirectories does nothing if it already
        // exists.
        Files.createDirectories(Paths.get(uc.path(Directories.PREUPGRADE_DIR.name())));
        dbuiBuilder = DBUIBuilder.newInstance(uc, logger).stage(stage)
                .steadyData(steadyData)
                .tempDir(uc.path(Directories.TEMP_DIR.name()))
                .before(pFileActions.getBeforeUpgPFile())
                .during(pFileActions.getDuringUpgPFile())
                .after(pFileActions.getAfterUpgPFile())
                .logsBase(uc.path(Directories.POSTCHECKS_DIR.name()));

        dbui = dbuiBuilder.create();
        try {
            // Results are appended and never cleared here, so calling this twice on one runner
            // keeps both runs' results.
            results.addAll(dbui.executeChecks(Collections.emptyMap(), conName, stage));
        } catch (InterruptedException e) {
            // On interruption the flag is restored and the method returns without the END log,
            // leaving results as they were before this call.
            Thread.currentThread().interrupt();
            return;
        }
        logger.info(lang.txt("END"));
    }

    @Override
    public void stopNow() {
        if (dbui != null) {
            dbui.stopNow();
        }
    }

    public List<CheckResult> getResults() {
        return results;
    }

    public SteadyData getSteadyData() {
        return steadyData;
    }

    public DBUIBuilder getDbuiBuilder() {
        return dbuiBuilder;
    }
}
