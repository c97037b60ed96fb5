/*
 * Removes from an oratab-style file the lines that start with the database name or the instance
 * name, followed by the source home, and then rewrites the file. continueExecution reads all lines
 * and removeLines deletes the matches in place and returns them. saveUndoRecord then registers
 * them with the job under the instance name, and only after that is the file written.
 * setFileToUpdate and setReferencePath must be called first, and IOExceptions are kept in
 * exceptions() rather than thrown.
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

import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UndoFactory;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Undoable;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class OratabRemove implements Editable {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final Instance instance;
    /**
     * Holds one exception per instance name; a later failure for the same instance replaces the
     * earlier one, and exceptions() returns this map itself.
     */
    private final Map<String, Exception> exceptionMap = new HashMap<>();
    private final Job job;

    private Path fileToUpdate = null;
    private Path referencePath = null;

    public OratabRemove(UpgLogger logger, UpgradeConfig uc, Instance instance, Job job) {
        this.logger = logger;
        this.uc = uc;
        this.instance = instance;
        this.job = job;
    }

    /**
     * Keys are "name:sourceHome" prefixes, e.g. "orcl:/u01/src" and "orcl1:/u01/src"; values are
     * empty because matched lines are dropped. If the database and instance names are equal, the
     * two keys collapse into one entry.
     */
    private Map<String, String> createDeltas() {
        String empty = "";
        Map<String, String> forwardDeltas = new HashMap<>();
        forwardDeltas.put(String.format("%s:%s", uc.getDbName(), uc.getSourceHome()), empty);
        forwardDeltas.put(String.format("%s:%s", this.instance.getInstanceName(), uc.getSourceHome()), empty);
        return Collections.unmodifiableMap(forwardDeltas);
    }

    private void saveUndoRecord(Map<String, String> changesVector) {
        // The configured SID decides local or remote; the remote form also carries the instance's
        // host name.
        boolean local = instance.isLocalNode(uc.getSID());
        String fileId = "oratab";
        Undoable undoable;
        if (local) {
            undoable = UndoFactory.newLocalLineAdd(changesVector, referencePath, fileId);
        } else {
            undoable = UndoFactory.newRemoteLineAdd(changesVector, referencePath, instance.getHostName(), fileId);
        }
        job.addUndoableStep(instance.getInstanceName(), undoable);
    }

    /**
     * Removes the oratab entries of the database and of this instance that
     * point to the source home, recording an undo step for the removed lines.
     */
    @Override
    public boolean continueExecution() {
        logger.info(lang.entxt("START"));
        // A missing file means there is nothing to remove, which counts as success.
        if (!Files.exists(fileToUpdate)) {
            return true;
        }

        try {
            List<String> content = Files.readAllLines(fileToUpdate, StandardCharsets.UTF_8);
            Map<String, String> changesVector = removeLines(content);
            // Nothing matched, so the file is left untouched and no undo step is recorded.
            if (changesVector.size() == 0) {
                return true;
            }
            // The undo step is registered before the write, so it exists even if the write fails.
            saveUndoRecord(changesVector);
            // The lines are rejoined with Constants.NEW_LINE, so the rewritten file has no
            // separator after its last line.
            Files.write(fileToUpdate, String.join(Constants.NEW_LINE, content).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            this.exceptionMap.put(instance.getInstanceName(), e);
        }
        logger.info(lang.entxt("END"));
        // Every return is true, even after an IOException, so callers must read failures from
        // exceptions().
        return true;
    }

    private Map<String, String> removeLines(List<String> content) {
        Map<String, String> forwardDeltas = createDeltas();
        Map<String, String> changesVector = new HashMap<>();
        // content is changed in place, and the caller writes this same list back.
        for (int i = 0; i < content.size(); i++) {
            String currentLine = content.get(i);
            for (Map.Entry<String, String> delta : forwardDeltas.entrySet()) {
                if (!currentLine.startsWith(delta.getKey())) {
                    continue;
                }
                content.remove(i);
                // Keyed by the removed line, so two identical removed lines count as a single
                // entry.
                changesVector.put(currentLine, "");
                // the next line has moved to index i
                i--;
                // Leaving the inner loop stops other prefixes from being tested against an index
                // that now holds a different line.
                break;
            }
            // Stops once as many distinct lines have been removed as there are prefixes: two
            // normally, or one when the names match.
            if (forwardDeltas.size() == changesVector.size()) {
                break;
            }
        }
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
