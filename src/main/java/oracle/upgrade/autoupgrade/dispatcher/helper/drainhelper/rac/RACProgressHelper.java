package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;

/**
 * RACProgressHelper
 * <p>
 * <p>
 * Helps to record RAC Progress.
 */
public class RACProgressHelper extends BackBone {

    /**
     * Multilingual support.
     */
    private final Language lang = Language.getInstance();

    RACProgressHelper(int jobId) {
        super(jobId);
    }


    /**
     * updateProgress.
     * @param percentage The percentage
     * @param message Status message.
     */
    public void updateRACProgress(int percentage, String message) {
        updateProgressPercentage(percentage);
    }

    /**
     * updateStatusSuccess.
     * @param action The action.
     */
    public void writeStatusSuccess(String action) {
        updateProgressStatusSuccess();
    }

    /**
     * writeStatusError.
     * @param aex Exception.
     * @param reason Status Message.
     */
    public void writeStatusError(Exception aex, String reason) {
        updateProgressStatusError(aex.getMessage(),
                reason,
                lang.txt("NONE"),
                lang.txt("NONE"), true, aex.getMessage());
    }

}
