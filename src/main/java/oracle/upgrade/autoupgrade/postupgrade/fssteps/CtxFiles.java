/*
 * Moves the context files named in a per-SID list file from the source Oracle Home to the target
 * Oracle Home, one atomic move per entry. Both copy methods read the list, keep the entries
 * starting with "ctx" and build an orchestrator for each one. The local method uses local
 * validation, terraforming and replacement for this database's instance. The remote method uses
 * the cluster versions, bound to the node it receives. Each replacer records undo actions under
 * the CONTEXT_FILES id.
 */
package oracle.upgrade.autoupgrade.postupgrade.fssteps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.FsOrchestratorBuilder;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.Orchestrable;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.ClusterReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace.LocalReplacer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.ClusterAtomicTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform.LocalTerraformer;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.ClusterAtomicMoveValidator;
import oracle.upgrade.autoupgrade.postupgrade.fsfactory.validation.LocalAtomicMoveValidator;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * A post-upgrade step which moves the ctx files listed in a text file from the source Oracle Home
 * to the target Oracle Home.
 */
public class CtxFiles extends AbstractFSStep {

    /**
     * Resolves to ctx_move_text_file_list_<SID> in the temp directory, so each database reads only
     * its own list.
     */
    private final Path textListFile;
    /**
     * Matches the filter that FsStepsUtils.execute receives, so the undo actions tagged with it
     * are the ones it logs after the run.
     */
    private final String fileId;

    public CtxFiles(UpgradeConfig uc, UpgLogger logger, int jobId) {
        super(uc, logger, jobId, NetworkFile.CONTEXT_FILES, uc.getSourceTnsAdminDir(), uc.getTargetTnsAdminDir());
        textListFile = Paths.get(uc.path(Directories.TEMP_DIR.name()), "ctx_move_text_file_list_" + uc.getSID());
        fileId = NetworkFile.CONTEXT_FILES.val();
    }

    /**
     * {@inheritDoc }
     *
     * @param instance Instance where files must be copied to
     */
    @Override
    public void copyFileToTargetLocal(Instance instance) {
        logger.info(lang.entxt("START"));
        // Returning early skips the END log line and records no exception, so this node still ends
        // as SUCCESS.
        if (!Files.exists(this.textListFile)) {
            return; // no list is written when there is nothing to move
        }
        try {
            // Lines "ctx/admin/a.txt" and "rdbms/x" yield only "ctx/admin/a.txt", which becomes
            // the file name given to the validator and terraformer.
            List<String> content = Files.readAllLines(this.textListFile, StandardCharsets.UTF_8)
                    .stream()
                    .filter(s -> s.startsWith("ctx"))
                    .collect(Collectors.toList());
            for (String file : content) {
                Path ctxFile = Paths.get(file);
                // Uses the Oracle Homes rather than the TNS_ADMIN directories that the superclass
                // stored in sourceFstabDir and targetFstabDir.
                Path source = Paths.get(this.uc.getSourceHome());
                Path target = Paths.get(this.uc.getTargetHome());
                String fileName = ctxFile.toString();
                Orchestrable orchestrator = FsOrchestratorBuilder.newAtomicMoveBuilder()
                        .exceptionsMap(exceptionMap)
                        .validator(new LocalAtomicMoveValidator(uc, logger, source, target, fileName))
                        .terraformer(new LocalTerraformer(uc, logger, fileName))
                        .fsReplacer(LocalReplacer.newInstanceWithUndoTracking(logger, uc.getInstanceName(), getJob(), fileId))
                        .build();
                orchestrator.processFile();
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            // Wrapping the error as unchecked lets it leave the Consumer. executeStep then catches
            // it and charges it to every node that has no exception yet.
            throw new UncheckedIOException(e);
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * {@inheritDoc }
     *
     * @param instance Instance being manipulated
     */
    @Override
    public void copyFileToTargetRemote(Instance instance) {
        logger.info(lang.entxt("START"));
        if (!Files.exists(this.textListFile)) {
            return; // no list is written when there is nothing to move
        }
        try {
            List<String> content = Files.readAllLines(this.textListFile, StandardCharsets.UTF_8)
                    .stream()
                    .filter(s -> s.startsWith("ctx"))
                    .collect(Collectors.toList());
            for (String file : content) {
                Path ctxFile = Paths.get(file);
                Path source = Paths.get(this.uc.getSourceHome());
                Path target = Paths.get(this.uc.getTargetHome());
                String fileName = ctxFile.toString();
                Orchestrable orchestrator = FsOrchestratorBuilder.newAtomicMoveBuilder()
                        .exceptionsMap(exceptionMap)
                        .validator(new ClusterAtomicMoveValidator(logger, source, target, fileName, instance))
                        .terraformer(new ClusterAtomicTerraformer(uc, logger, fileName, instance))
                        .fsReplacer(ClusterReplacer.newInstanceWithUndoTracking(logger, instance, getJob(), fileId))
                        .build();
                orchestrator.processFile();
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new UncheckedIOException(e);
        }
        logger.info(lang.entxt("END"));
    }
}
