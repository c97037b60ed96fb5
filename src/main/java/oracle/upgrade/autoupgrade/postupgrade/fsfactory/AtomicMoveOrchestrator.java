/*
 * Runs a file through three stages in order: verify, terraform and replace. The stages come from
 * the builder. Each stage returns its paths through getters, and those paths become the inputs of
 * the next stage. When a stage reports it cannot continue, its exceptions are copied into the
 * shared map and the later stages are skipped.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory;

import java.util.Map;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.Replaceable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.Terraformable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.FsVerifiable;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class AtomicMoveOrchestrator implements Orchestrable {

     private final Language lang = Language.getInstance();  
    private final UpgLogger logger;
    /**
     * This is the same map object the builder holds, so errors put here are visible to whoever
     * passed the map to exceptionsMap.
     */
    private final Map<String, Exception> exceptionMap;
    private final FsVerifiable verifiable;
    private final Terraformable terraformable;
    private final Replaceable replaceable;

    public AtomicMoveOrchestrator(FsOrchestratorBuilder builder) {
        this.logger = builder.getLogger();
        this.exceptionMap = builder.exceptionMap();
        this.verifiable = builder.getFsVerifiable();
        this.terraformable = builder.getTerraformable();
        this.replaceable = builder.getReplaceable(); 
    }

    @Override
    public void processFile() {
        logger.info(lang.entxt("START"));
        if (!verifiable.continueExecution()) {
            // Uses putAll, so an exception under a key that is already present overwrites the
            // earlier entry.
            exceptionMap.putAll(verifiable.exceptions());
            return;
        }
        terraformable.setSourcePath(verifiable.getSourcePath());
        terraformable.setTargetPath(verifiable.getTargetPath());
        if (!terraformable.continueExecution()) {
            exceptionMap.putAll(terraformable.exceptions());
            return;  
        }
        // The replacer gets the terraformer's safe source path and the original target path. It
        // never sees the validator's paths directly.
        replaceable.setSource(terraformable.getSafeSourcePath());
        replaceable.setTarget(terraformable.getOriginalTargetPath());
        // This branch, unlike the earlier failures, does not return, so the END line is still
        // logged after the replace exceptions are recorded.
        if (!replaceable.continueExecution()) {
            exceptionMap.putAll(replaceable.exceptions());
        }  
        logger.info(lang.entxt("END"));
    }
    
}
