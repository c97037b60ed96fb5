/*
 * Edits a file by running four stages in order: validate, terraform, edit and replace. The
 * terraformer supplies a safe copy of the source and the original target path. The editor changes
 * that safe copy using the target as a reference, and the replacer then takes the safe copy and
 * the original target. The first stage that cannot continue copies its exceptions into the shared
 * map and stops the run.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory;

import java.util.Map;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable.Editable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.Replaceable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.Terraformable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.FsVerifiable;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class FileEditOrchestrator implements Orchestrable {
    private final Language lang = Language.getInstance();  
    private final UpgLogger logger;
    private final Map<String, Exception> exceptionMap;
    private final FsVerifiable validator;
    private final Terraformable terraformer;
    private final Editable updater;
    private final Replaceable replacer;

    FileEditOrchestrator(FsOrchestratorBuilder builder) {
        // The builder stores an Updatable, so this cast throws ClassCastException at construction
        // time if the supplied updater does not also implement Editable.
        this.updater = (Editable) builder.getUpdateable();
        this.validator = builder.getFsVerifiable();
        this.terraformer = builder.getTerraformable();
        this.replacer = builder.getReplaceable();
        this.logger = builder.getLogger();
        this.exceptionMap = builder.exceptionMap();
    }

    @Override
    public void processFile() {
         logger.info(lang.entxt("START"));
        if (!validator.continueExecution()) {
            exceptionMap.putAll(validator.exceptions());
            return;
        }
        terraformer.setSourcePath(validator.getSourcePath());
        terraformer.setTargetPath(validator.getTargetPath());
        if (!terraformer.continueExecution()) {
            exceptionMap.putAll(terraformer.exceptions());
            return;
        }
        // The edit is made to the safe source copy, not to the original. The original target path
        // is passed only as a reference.
        updater.setFileToUpdate(terraformer.getSafeSourcePath());
        updater.setReferencePath(terraformer.getOriginalTargetPath());
        if (!updater.continueExecution()) {
            exceptionMap.putAll(updater.exceptions());
            return;
        }
        // The same safe source path that was just edited is handed to the replacer, so the
        // replacer works on the edited content.
        replacer.setSource(terraformer.getSafeSourcePath());
        replacer.setTarget(terraformer.getOriginalTargetPath());    
        if (!replacer.continueExecution()) {
            exceptionMap.putAll(replacer.exceptions());
            return;  
        }
        // START and END are both logged only when every stage succeeds. A failure returns before
        // this line.
        logger.info(lang.entxt("END"));
    }
}
