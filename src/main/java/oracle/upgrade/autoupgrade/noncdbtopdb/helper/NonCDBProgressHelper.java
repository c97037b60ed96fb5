/*
 * Thin wrapper over BackBone that records progress percentages and a final success or error status
 * for one job id.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;

/**
 * Helper class to write progress information of the Non-CDB to PDB conversion.
 */
public class NonCDBProgressHelper extends BackBone {

	private final Language lang;

	public NonCDBProgressHelper(int jobId) {
		super(jobId);
		this.lang = Language.getInstance();
	}

	public void update(int percentage, String additionalInfo) {
		updateProgressPercentage(percentage);
	}

	public void writeStatusSuccess() {
		updateProgressStatusSuccess();
	}

	public void writeStatusError(Exception aex) {
		// The exception message fills both the first and last arguments, and the three middle
		// fields are filled with the localized NONE text.
		updateProgressStatusError(aex.getMessage(), lang.txt("NONE"), lang.txt("NONE"), lang.txt("NONE"), true, aex.getMessage());
	}
}
