/*
 * Fails a non-CDB source, unless the upgrade has a target CDB and uses the noncdb20 work option.
 * It runs only for the CDB itself, not per PDB, for targets below Version.V21.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(
           contact = "tbrown",
           fixable = false,
           lastModified = "08/18/20")
public class cdb_only_support extends Check {

	public cdb_only_support(ChecksEngine engine) {
		super(engine);
		PDBCompatible = false;
		fixable = false;
		minIncVersion = Constants.NONE;
		maxExcVersion = Version.V21;
		introducedInRelease = Version.V21;
		stage = Stage.PRECHECKS;
		severity = Severity.ERROR;
	}

	@Override
	public Action checkCode(String oh, String conName) {

		if (uc.isCdb()) {
			return Action.newJavaResult("SUCCESS");
		}
		
		// The value "N/A" marks that no target CDB is set. This test comes before the work option
		// test, so noncdb20 without a target CDB still fails.
		if (uc.getTargetCdb().equals("N/A")) {
			return Action.newJavaResult("FAILURE");
		}

		// noncdb20 is the only work option that passes a non-CDB source.
		if (uc.getWorkOption() == WorkOption.noncdb20) {
			return Action.newJavaResult("SUCCESS");
		}

		return Action.newJavaResult("FAILURE");
	}

}
