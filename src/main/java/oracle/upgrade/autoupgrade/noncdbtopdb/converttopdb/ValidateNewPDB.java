/*
 * Checks, as a post-upgrade step, that the new PDB is open and accepting logins. action() runs the
 * check and records the outcome in validationStatus and validationException. getDetails() and
 * getENDetails() build their report text from those two fields. The report reads PENDING until
 * action() has run.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG3009;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBStatus;

/**
 * Step to validate that the target PDB is operational
 */
public class ValidateNewPDB extends AbstractNonCDBToPDB implements PostUpgradeStep {

	/**
	 * Copied from the properties once at construction, so every message and status query names the
	 * same PDB.
	 */
	private final String targetPdbName;

	/**
	 * Moves to SUCCESS or FAILURE only inside action(). Until then the detail methods report
	 * PENDING with no exception text.
	 */
	private PostActions.PostStatus validationStatus = PostActions.PostStatus.PENDING;
	private Exception validationException;

	public ValidateNewPDB(NonCDBToPDBProperties nonCDBToPDBProperties) {
		super(nonCDBToPDBProperties);
		this.targetPdbName = nonCDBToPDBProperties.getTargetPdbName();
	}

	@Override
	public void action() throws AutoUpgException {
		updateMessageAndDetails(getMessage(), lang.txt("VALIDATING_NEW_PDB", targetPdbName));

		upgLogger.info(lang.entxt("VALIDATING_NEW_PDB", targetPdbName));
		// The exception is recorded before it is rethrown, so the detail methods can describe the
		// failure even though the caller still sees the throw.
		try {
			checkPdbStatus();
			validationStatus = PostActions.PostStatus.SUCCESS;
		} catch (AutoUpgException e) {
			validationStatus = PostActions.PostStatus.FAILURE;
			validationException = e;
			throw e;
		}
		// Reached only on success, because the catch block always rethrows.
		updateDetails(lang.txt("END_VALIDATING_NEW_PDB", targetPdbName));
		upgLogger.info(lang.entxt("END_VALIDATING_NEW_PDB", targetPdbName));
	}

	@Override
	public void executeStep() throws AutoUpgException {
		action();
	}

	/**
	 * Validates that the database is open and accepting connections
	 *
	 * @throws AutoUpgException
	 *             if the database isn't open and ready to accept connections
	 */
	private void checkPdbStatus() throws AutoUpgException {
		// When the skip_tde_key_import context value is present, no database query runs and the
		// step counts as successful.
		if (getJobContext(ContextValues.skip_tde_key_import).isPresent()) {
			return;
		}
		DBStatus dbStatus = getDatabase(true).getDbStatus(targetPdbName);
		// The open-mode check runs first. A PDB that is not OPEN fails here without its login mode
		// being queried.
		if (dbStatus != DBStatus.OPEN) {
			throw new UPG3009(getPluginViolationExceptionMessage());
		}
		DBLoginStatus dbLoginStatus = getDatabase(true).getLoginMode(targetPdbName);
		if (dbLoginStatus != DBLoginStatus.ALLOWED) {
			throw new UPG3009(getPluginViolationExceptionMessage());
		}
	}

	@Override
	public String getMessage() {
		return lang.txt("VALIDATING_NEW_PDB_MSG");
	}

	@Override
	public String getDetails() {
		// validationException is only set together with FAILURE, so toString() is called only on a
		// non-null exception.
		String exceptionDetails = validationStatus == PostActions.PostStatus.FAILURE ? validationException.toString() : lang.txt("NONE");
		return lang.txt("VALIDATING_NEW_PDB_DETAILS", targetPdbName, lang.txt(validationStatus.name()),
				exceptionDetails);
	}

	@Override
	public String getENDetails() {
		String exceptionDetails = validationStatus == PostActions.PostStatus.FAILURE ? validationException.toString() : lang.entxt("NONE");
		return lang.entxt("VALIDATING_NEW_PDB_DETAILS", targetPdbName, lang.entxt(validationStatus.name()),
				exceptionDetails);
	}
}
