/*
 * Runs the selected post-upgrade fixups for one container, using the inspector setup built by an
 * earlier check run. executeFixupsInContainer takes the builder from the given checks runner and
 * points its log base at the postfixups directory. It then creates an inspector, filters the
 * fixups against the check results, logs the chosen list and executes it. Failures other than
 * interruption are logged, not rethrown, and stopNow forwards to the inspector once it has been
 * created.
 */
package oracle.upgrade.autoupgrade.dbchecks.pc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.DBUIBuilder;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;

public class LightPostUpgFixupRunner extends BackBone implements Stoppable {
    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final String conName;
    private final Stage stage;
    private DBUpgradeInspector dbui = null;

    public LightPostUpgFixupRunner(int jobId,
                                   UpgLogger logger,
                                   UpgradeConfig uc,
                                   String conName) {
        setJobId(jobId);
        this.logger = logger;
        this.uc = uc;
        this.conName = conName;
        this.stage = Stage.POSTFIXUPS;
    }

    public void executeFixupsInContainer(List<FxEntry> fixups, LightPostUpgChecksRunner lpucr) throws IOException {
        logger.info(lang.txt("START"));
        Files.createDirectories(Paths.get(uc.path(Directories.POSTFIXUPS_DIR.name())));
        // Requires executeCheckInContainer to have run on lpucr, since the builder is only set
        // there; before that, getDbuiBuilder returns null.
        DBUIBuilder builder = lpucr.getDbuiBuilder()
                .logsBase(uc.path(Directories.POSTFIXUPS_DIR.name()));
        dbui = builder.create();
        try {
            Map<String, List<FxEntry>> map = createFixupsMap(fixups, lpucr);
            logFixups(map);
            dbui.executeFixupsInContainer(map, stage);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        logger.info(lang.txt("END"));
    }

    private void logFixups(Map<String, List<FxEntry>> map) {
        logger.info(lang.txt("START"));
        // Writes one header per container, followed by its fixups one per line as a single log
        // entry.
        for (String conNameX : map.keySet()) {
            logger.info(lang.txt("UOSP_M2", conNameX));
            StringBuilder sb = new StringBuilder();
            for (FxEntry fx : map.get(conNameX)) {
                sb.append(fx).append(Constants.NEW_LINE);
            }
            logger.info(sb.toString());
        }
        logger.info(lang.txt("END"));
    }

    /**
     * A fixup whose stage is a pre stage is always kept. Any other fixup is kept only if some
     * check result has the same check name; otherwise it is logged as skipped. Example: A (pre), B
     * (not pre, with a matching result) and C (not pre, no result) give [A, B], and C is logged.
     * The returned map always has one key, this runner's container, even when the list is empty.
     */
    private Map<String, List<FxEntry>> createFixupsMap(List<FxEntry> fixups, LightPostUpgChecksRunner lpucr) {
        logger.info(lang.txt("START"));
        Map<String, List<FxEntry>> map = new HashMap<>();
        List<FxEntry> listOfFixupThatWillRun = new ArrayList<>();
        List<CheckResult> checkResults = lpucr.getResults();
        for (FxEntry fx : fixups) {
            boolean notFound = true;
            if (fx.getStage().isPre()) {
                listOfFixupThatWillRun.add(fx);
                continue;
            }
            for (CheckResult cr : checkResults) {
                if (fx.getCheckName().equals(cr.getCheckName())) {
                    listOfFixupThatWillRun.add(fx);
                    notFound = false;
                    break;
                }
            }
            if (notFound) {
                logger.info(lang.entxt("LPUFR_M1", fx.getCheckName()));
            }
        }
        map.put(conName, listOfFixupThatWillRun);
        logger.info(lang.txt("END"));
        return map;
    }

    @Override
    public void stopNow() {
        if (dbui != null) {
            dbui.stopNow();
        }
    }
}
