/*
 * Runs only on Windows and removes database services there. It builds a DispatcherHelper for the
 * current stage and queues one DeleteService per database that needs it: the source unless
 * isDropWinSrcSvc() is set, and the target when the work option requires an upgrade service. It
 * then runs the queued work in order.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.DeleteService;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsWork;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Drains services and un-registers them on Windows Operating System
 */
public class WindowServices extends AbstractNonCDBToPDB {

	public WindowServices(NonCDBToPDBProperties nonCDBToPDBProperties) {
		super(nonCDBToPDBProperties);
	}

	@Override
	public void action() throws AutoUpgException {
		// Only applies on Windows
		if (!Constants.IS_WINDOWS) {
			return;
		}

		WorkOption workOption = upgcfg.getWorkOption();
		upgLogger.info(lang.entxt("WS_EXECUTING", workOption.name()));
		// A single helper is shared by both DeleteService instances, so they run with the same
		// config, logger and stage name.
		DispatcherHelper dispatcherHelper = new DispatcherHelper.DispatcherHelperBuilder().uc(this.upgcfg).logger(upgLogger).stage(getNonCDBToPDBProperties().getStage().name()).build();

		List<WindowsWork> windowsWork = new ArrayList<>();
		// Drains services and un-registers them on Windows Operating System
		if (!this.upgcfg.isDropWinSrcSvc()) {
			windowsWork.add(new DeleteService(dispatcherHelper, ExecutionEnv.SelectDB.SOURCE));
		}
		if (workOption.requiresUpgradeService()) {
			windowsWork.add(new DeleteService(dispatcherHelper, ExecutionEnv.SelectDB.TARGET));
		}
		// The source entry, when queued, always runs before the target entry. If one action
		// throws, the rest are skipped and STOP is not logged.
		for (WindowsWork work : windowsWork) {
			work.action();
		}

		upgLogger.info(lang.entxt("STOP"));
	}
}
