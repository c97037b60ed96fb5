/*
 * Merges two files of name=value entries, keeping the source entries whose names the target lacks.
 * Each file is parsed by generateMap into a map keyed by upper-cased entry name. When such entries
 * exist, mergeFiles overwrites the source with the target's lines, appends those entries between
 * the instance's start and end marks, and adds a file-delta undo step to the job.
 * continueExecution requires the source, target and reference path to be set, and it reports
 * IOExceptions through exceptions() and a false return.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import oracle.upgrade.autoupgrade.postupgrade.PostUtils;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UndoFactory;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.Undoable;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

public class LinearMerger implements Mergeable {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final Instance instance;
    private final Map<String, Exception> exceptionMap = new HashMap<>();
    private Path source = null;
    private Path target = null;
    private Path referencePath = null;

    private final Job job;
    /**
     * Compared with the instance's host name to choose a local or remote undo record.
     */
    private final String currentNode;
    /**
     * Passed unchanged to the undo factory to identify the file.
     */
    private final String fileId;

    public LinearMerger(UpgLogger logger, Instance instance, String currentNode, Job job, String fileId) {
        this.logger = logger;
        this.instance = instance;
        this.currentNode = currentNode;
        this.job = job;
        this.fileId = fileId;
    }

    @Override
    public boolean continueExecution() {
        logger.info(lang.entxt("START"));
        // Throws NullPointerException if a setter was not called first.
        Objects.requireNonNull(this.source);
        Objects.requireNonNull(this.target);
        Objects.requireNonNull(this.referencePath);
        try {
            mergeFiles(this.source, this.target, this.instance.getInstanceName());
        } catch (IOException ioe) {
            logger.warnBoth(ioe.getMessage(), ioe);
            this.exceptionMap.put(instance.getInstanceName(), ioe);
            // A failed merge returns false, unlike the oratab editors, which always return true.
            return false;
        }
        logger.info(lang.entxt("END"));
        return true;
    }

    /**
     * If the source file has entries missing from the target file, rewrites the
     * source file with the target's content and appends those entries between
     * the instance's start and end marks. An undo step for the appended block is
     * recorded for the instance.
     */
    public void mergeFiles(Path sourceFile, Path targetFile, String instanceName) throws IOException {
        Map<String, String> sourceHash = generateMap(sourceFile);
        Map<String, String> targetHash = generateMap(targetFile);
        // Counts source entries whose upper-cased name is absent from the target; names present in
        // both files are only logged.
        int deltasToAdd = 0;
        for (Map.Entry<String, String> sourceEntry : sourceHash.entrySet()) {
            if (targetHash.get(sourceEntry.getKey()) == null) {
                deltasToAdd++;
            } else {
                logger.infoBoth("NETWORK_M16", sourceEntry.getKey(), targetFile, sourceFile);
            }
        }
        // Nothing is missing, so both files stay unchanged and no undo step is added.
        if (deltasToAdd == 0) {
            return;
        }
        // From here the source holds the target's lines; the source-only entries survive only in
        // sourceHash and are written back below.
        Files.write(sourceFile, Files.readAllLines(targetFile));
        String startMark = PostUtils.getStartMark(instanceName);
        String endMark = PostUtils.getEndMark(instanceName);
        Undoable fileDelta;
        // Treated as local when the current node equals the host, is the host followed by a dot
        // (host "db1", node "db1.lan"), or begins with "localhost".
        if (currentNode.equals(instance.getHostName()) || currentNode.startsWith(instance.getHostName() + ".")
                || currentNode.startsWith("localhost")) {
            fileDelta = UndoFactory.newLocalFileDelta(startMark, endMark, this.referencePath, fileId);
        } else {
            fileDelta = UndoFactory.newRemoteFileDelta(startMark, endMark, this.referencePath, instance.getHostName(), fileId);
        }
        try (BufferedWriter br = Files.newBufferedWriter(sourceFile, StandardCharsets.UTF_8, StandardOpenOption.APPEND);) {
            logger.infoBoth("NETWORKFILES_MERGE", sourceFile, targetFile, targetFile);
            // Locks on the class, so appends from any LinearMerger instances in this JVM never run
            // at the same time.
            synchronized (LinearMerger.class) {
                br.append(startMark);
                // The TreeMap yields entries in name order, so the appended block is sorted by
                // entry name.
                for (Map.Entry<String, String> sourceEntry : sourceHash.entrySet()) {
                    if (targetHash.get(sourceEntry.getKey()) == null) {
                        br.append(sourceEntry.getValue()).append(Constants.NEW_LINE);
                    }
                }
                br.append(PostUtils.getEndMark(instanceName));
            }
        } finally {
            // Runs in finally, so the undo step is registered even if appending throws.
            this.job.addUndoableStep(instanceName, fileDelta);
        }
    }

    /**
     * Maps each entry of the file, keyed by its upper-cased name, to the
     * entry's text. Blank lines and comments are skipped.
     */
    private Map<String, String> generateMap(Path file) {
        // The TreeMap keeps names sorted, and a repeated name keeps only its last entry.
        Map<String, String> map = new TreeMap<>();
        try {
            String entryName = "";
            StringBuilder entryValue = new StringBuilder();
            List<String> lines = Utilities.readFileToAry(file.toString());
            for (String line : lines) {
                if (line.length() == 0 || line.startsWith("#")) {
                    // skipped
                } else if (line.startsWith(" ") || line.startsWith("(")) {
                    // A line starting with a space or "(" continues the current entry;
                    // continuation lines before any entry are stored under the empty name.
                    entryValue.append(line);
                    entryValue.append(Constants.NEW_LINE);
                } else {
                    // A new entry starts here, so the previous one is stored first.
                    if (entryValue.length() != 0) {
                        map.put(entryName, entryValue.toString());
                    }
                    entryValue.setLength(0);
                    entryValue.append(line);
                    // For "LISTENER =" the name is "LISTENER" and a separator follows the head
                    // line. A head without "=" is used whole as the name, and its first
                    // continuation line is appended with no separator in between.
                    if (line.contains("=")) {
                        entryName = line.substring(0, line.indexOf("=")).trim().toUpperCase(Locale.ENGLISH);
                        entryValue.append(Constants.NEW_LINE);
                    } else {
                        entryName = line.trim().toUpperCase(Locale.ENGLISH);
                    }
                }
            }
            // Stores the last entry, which no following head line would flush.
            if (entryValue.length() != 0) {
                map.put(entryName, entryValue.toString());
            }
        } catch (IllegalArgumentException iae) {
            // ignored; the entries read so far are returned
        }
        return map;
    }

    @Override
    public void setSource(Path path) {
        this.source = path;
    }

    @Override
    public void setTarget(Path path) {
        this.target = path;
    }

    @Override
    public void setReferencePath(Path path) {
        this.referencePath = path;
    }

    @Override
    public Map<String, Exception> exceptions() {
        return this.exceptionMap;
    }
}
