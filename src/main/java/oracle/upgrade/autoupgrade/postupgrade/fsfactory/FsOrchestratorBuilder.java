/*
 * Configures and creates file-processing orchestrators. One of three static factories fixes the
 * kind of orchestrator: edit, merge or atomic copy. Fluent setters replace the default stage
 * implementations, the logger or the exception map. build then passes this builder to the matching
 * orchestrator constructor, which reads the parts through the getters. Every orchestrator built
 * from one builder shares the same stage objects and the same exception map.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory;

import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge.HappyMerger;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge.Mergeable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.HappyReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.Replaceable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.HappyTerraform;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.Terraformable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.HappyUpdater;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.update.Updatable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.FsVerifiable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.HappyValidator;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;

public class FsOrchestratorBuilder {

    /**
     * Each stage starts as a default implementation, so a caller only needs to set the stages it
     * wants to change. Stages a given type never calls, such as the merger for EDIT, are ignored.
     */
    private FsVerifiable fsVerifiable = new HappyValidator();
    private Terraformable terraformable = new HappyTerraform();
    private Updatable updatable = new HappyUpdater();
    private Mergeable mergeable = new HappyMerger();
    private Replaceable replaceable = new HappyReplacer();
    /**
     * A fresh logger is created for every builder unless logger() replaces it.
     */
    private UpgLogger logger = new UpgLoggerBuilder().create();
    /**
     * If exceptionsMap is never called, errors go into this private HashMap and are reachable only
     * through a built orchestrator.
     */
    private Map<String, Exception> exceptionMap = new HashMap<>();
    private final Type type;

    /**
     * Fixed at construction by the chosen static factory and read only by build to pick the
     * orchestrator class.
     */
    private enum Type {
        EDIT, MERGE, ATOMIC_COPY;
    }

    private FsOrchestratorBuilder(Type type) {
        this.type = type;
    }

    public static FsOrchestratorBuilder newMergeBuilder() {
        return new FsOrchestratorBuilder(Type.MERGE);
    }

    public static FsOrchestratorBuilder newAtomicMoveBuilder() {
        return new FsOrchestratorBuilder(Type.ATOMIC_COPY);
    }

    public static FsOrchestratorBuilder newFileEditBuilder() {
        return new FsOrchestratorBuilder(Type.EDIT);
    }

    /**
     * Stores the caller's map by reference, so the caller can read the stage exceptions after
     * processFile runs.
     */
    public FsOrchestratorBuilder exceptionsMap(Map<String, Exception> exceptionMap) {
        this.exceptionMap = exceptionMap;
        return this;
    }

    public FsOrchestratorBuilder logger(UpgLogger logger) {
        this.logger = logger;
        return this;
    }

    public FsOrchestratorBuilder validator(FsVerifiable verifiable) {
        this.fsVerifiable = verifiable;
        return this;
    }

    public FsOrchestratorBuilder terraformer(Terraformable terraformable) {
        this.terraformable = terraformable;
        return this;
    }

    public FsOrchestratorBuilder merger(Mergeable mergeable) {
        this.mergeable = mergeable;
        return this;
    }

    public FsOrchestratorBuilder contentUpdater(Updatable updatable) {
        this.updatable = updatable;
        return this;
    }

    public FsOrchestratorBuilder fsReplacer(Replaceable replaceable) {
        this.replaceable = replaceable;
        return this;
    }

    /**
     * Constructs a new orchestrator on each call. Orchestrators copy the builder's parts in their
     * constructors, so setter calls made after build do not affect orchestrators already built.
     */
    public Orchestrable build() {
        switch (type) {
            case EDIT:
                return new FileEditOrchestrator(this);
            case MERGE:
                return new MergeOrchestrator(this);
            case ATOMIC_COPY:
                return new AtomicMoveOrchestrator(this);
            // Reached only if a constant is added to Type without a matching case above.
            default:
                throw new IllegalArgumentException(type.name());
        }
    }

    /**
     * The orchestrator constructors read these getters once each.
     */
    public FsVerifiable getFsVerifiable() {
        return fsVerifiable;
    }

    public Updatable getUpdateable() {
        return updatable;
    }

    public Terraformable getTerraformable() {
        return terraformable;
    }

    public Replaceable getReplaceable() {
        return replaceable;
    }

    public Mergeable getMergeable() {
        return mergeable;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public Map<String, Exception> exceptionMap() {
        return exceptionMap;
    }

}
