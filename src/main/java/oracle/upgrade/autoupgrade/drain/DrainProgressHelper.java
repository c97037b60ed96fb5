/*
 * Gives drain stages a small package-private API over BackBone's progress reporting for one job
 * id. updateProgress forwards a percentage, writeStatusSuccess marks the stage as succeeded, and
 * writeStatusError records a failure built from an exception and a reason, so stages don't call
 * BackBone directly.
 */
package oracle.upgrade.autoupgrade.drain;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;

/**
 * This class is the interface between the drain stages and BackBone.
 * Otherwise, we will need to indicate in each stage the success or failing
 * of each workflow step.
 *
 * <b>RAC Considerations:</b> not dependant on numbers of nodes or anything of that sort
 *
 */
public class DrainProgressHelper extends BackBone {

    /**
     * Message localization encharged of retrieving the messages from the
     * (language) files.
     */
    private final Language lang = Language.getInstance();

    /**
     * Basic constructor.
     *
     * @param jobId the job id
     */
    DrainProgressHelper(int jobId) {
        super(jobId);
    }

    /**
     * Method to update the percentage of job completion with a stage
     * percentage.
     *
     * @param percentage the completion percentage
     */
    void updateProgress(int percentage) {
        updateProgressPercentage(percentage);
    }

    /**
     * Method to write the message that the stage finished with a
     * SUCCESS status.
     */
    void writeStatusSuccess() {
        updateProgressStatusSuccess();
    }

    /**
     * Method to write the message that the stage finished with an
     * ERROR status.
     *
     * @param aex the exception raised
     * @param reason the reason of the failure
     */
    void writeStatusError(Exception aex, String reason) {
        // aex must not be null, since its message fills both the first and the last argument. The
        // two remaining text fields get the localized NONE text.
        updateProgressStatusError(aex.getMessage(), reason, lang.txt("NONE"),
                lang.txt("NONE"), true, aex.getMessage());
    }
}
