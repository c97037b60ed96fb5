/*
 * Rewrites oratab lines so that entries for the database name and the instance name point at the
 * target home instead of the source home. continueExecution checks that both paths are set, reads
 * the file, and lets replaceLines change matching lines in place. It then records an undo step
 * mapping each new line to its old text and writes the list back. A missing file is logged and
 * treated as success, and IOExceptions are stored per instance rather than thrown.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UndoFactory;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Undoable;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class OratabReplace implements Editable {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final Instance instance;
    /**
     * Keyed by instance name; a second failure for the same instance overwrites the first.
     */
    private final Map<String, Exception> exceptionMap = new HashMap<>();
    private final Job job;

    private Path fileToUpdate;
    private Path referencePath;

    public OratabReplace(UpgLogger logger, UpgradeConfig uc, Instance instance, Job job) {
        this.fileToUpdate = null;
        this.referencePath = null;
        this.logger = logger;
        this.uc = uc;
        this.instance = instance;
        this.job = job;
    }

    /**
     * Each prefix maps to its replacement. With database "orcl", source "/u01/src" and target
     * "/u01/tgt", "orcl:/u01/src" becomes "orcl:/u01/tgt"; equal database and instance names leave
     * a single entry.
     */
    private Map<String, String> createDeltas() {
        Map<String, String> forwardDeltas = new HashMap<>();
        forwardDeltas.put(String.format("%s:%s", this.uc.getDbName(), this.uc.getSourceHome()), String.format("%s:%s", this.uc.getDbName(), this.uc.getTargetHome()));
        forwardDeltas.put(String.format("%s:%s", this.instance.getInstanceName(), this.uc.getSourceHome()), String.format("%s:%s", this.instance.getInstanceName(), this.uc.getTargetHome()));
        return Collections.unmodifiableMap(forwardDeltas);
    }

    private void saveUndoRecord(Map<String, String> changesVector) {
        this.logger.info(this.lang.entxt("START"));
        // The SID picks a local or remote undo record; the remote form also carries the instance's
        // host name.
        boolean local = this.instance.isLocalNode(this.uc.getSID());
        String fileId = "oratab";
        Undoable undoable;
        if (local) {
            undoable = UndoFactory.newLocalLineReplace(changesVector, this.referencePath, fileId);
        } else {
            undoable = UndoFactory.newRemoteLineReplace(changesVector, this.referencePath, this.instance.getHostName(), fileId);
        }
        this.job.addUndoableStep(this.instance.getInstanceName(), undoable);
        this.logger.info(this.lang.entxt("END"));
    }

    @Override
    public boolean continueExecution() {
        this.logger.info(this.lang.entxt("START"));
        // Both paths must be set before this call, or requireNonNull throws NullPointerException.
        Objects.requireNonNull(this.fileToUpdate);
        Objects.requireNonNull(this.referencePath);

        if (!Files.exists(this.fileToUpdate)) {
            this.logger.info(this.lang.entxt("FILE_DOES_NOT_EXIST", this.fileToUpdate.toString()));
            return true;
        }

        this.logger.info(this.lang.entxt("FILE_IS_PRESENT", this.fileToUpdate.toString()));
        try {
            List<String> content = Files.readAllLines(this.fileToUpdate, StandardCharsets.UTF_8);
            this.logger.info(this.lang.entxt("FILE_IS_CONTENT", content.size(), this.fileToUpdate.toString()));
            Map<String, String> changesVector = replaceLines(content);
            // No line matched, so the file is not rewritten and no undo step is added.
            if (changesVector.size() == 0) {
                return true;
            }
            // Undo is recorded before the write, so a failed write still leaves the step in the
            // job.
            saveUndoRecord(changesVector);
            // Joined with Constants.NEW_LINE, which leaves no separator after the last line.
            Files.write(this.fileToUpdate, String.join(Constants.NEW_LINE, content).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            this.logger.warn(e.getMessage(), e);
            this.exceptionMap.put(this.instance.getInstanceName(), e);
        }
        this.logger.info(this.lang.entxt("END"));
        // Every normal return is true, even after an IOException.
        return true;
    }

    private Map<String, String> replaceLines(List<String> content) {
        this.logger.info(this.lang.entxt("START"));
        Map<String, String> forwardDeltas = createDeltas();
        Map<String, String> changesVector = new HashMap<>();
        for (int i = 0; i < content.size(); i++) {
            String currentLine = content.get(i);
            for (Map.Entry<String, String> delta : forwardDeltas.entrySet()) {
                // Matching is by prefix: "orcl:/u01/src:N" matches, but a line with leading
                // whitespace before the name does not.
                if (!currentLine.startsWith(delta.getKey())) {
                    continue;
                }
                // replace swaps every occurrence of the prefix in the line, not only the leading
                // one; "orcl:/u01/src:N" becomes "orcl:/u01/tgt:N".
                String newLine = currentLine.replace(delta.getKey(), delta.getValue());
                content.set(i, newLine);
                // Stores the reverse mapping, new line to original, which is what the undo record
                // receives; identical rewritten lines share one entry.
                changesVector.put(newLine, currentLine);
                this.logger.info(this.lang.entxt("OTR_M1", currentLine, newLine));
            }
            // Scanning ends once the number of distinct changed lines reaches the number of
            // prefixes.
            if (forwardDeltas.size() == changesVector.size()) {
                break;
            }
        }
        this.logger.info(this.lang.entxt("END"));
        return Collections.unmodifiableMap(changesVector);
    }

    @Override
    public Map<String, Exception> exceptions() {
        return this.exceptionMap;
    }

    @Override
    public void setFileToUpdate(Path fileToUpdate) {
        this.fileToUpdate = fileToUpdate;
    }

    @Override
    public void setReferencePath(Path path) {
        this.referencePath = path;
    }
}
