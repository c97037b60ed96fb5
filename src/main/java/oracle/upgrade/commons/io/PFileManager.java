/*
 * Reads and rewrites a parameter file in place, line by line, using a regex from getParamRegex to
 * find uncommented "name=value" entries that may start with "*." or an instance-name prefix. Each
 * editing method reads the whole file into a map keyed by line number, then comments lines out
 * with "#" or replaces them, and finally truncates and rewrites the file, so line order is kept
 * and no line is dropped. removeParameter and removeEvent follow single quotes across lines so
 * that a multi-line value is commented out whole. addParameterToPFile builds on removeParameter,
 * and removeHiddenParameters builds on getAllParameters and removeParameter. Most methods are
 * synchronized on the instance; normalizePFile, getAllParameters and removeHiddenParameters are
 * not.
 */
package oracle.upgrade.commons.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * PFileManager Class Provide operations & parser facilities on Oracle's parameter files (either PFile/SPFile) with pfile semantic.
 *
 * NOTE: This class uses text matching to detect parameters.
 */
public class PFileManager {
    /**
     * Every log call here passes both lang.entxt and lang.txt with the same key and the same
     * arguments.
     */
    private final Language lang = Language.getInstance();
    private final File pFile;
    private final UpgLogger logger;
    /**
     * When this is null or empty, getParamRegex accepts only the "*." prefix; otherwise it also
     * accepts "<instanceName>." in front of a parameter name.
     */
    private final String instanceName;

    /**
     * @param pFile target File
     * @param logger Upgrade logger
     * @param instanceName instance name to search, may be a null value
     */
    private PFileManager(final File pFile, final UpgLogger logger, final String instanceName) {
        // The file and the logger are required, so a null for either fails here with
        // NullPointerException rather than on first use.
        this.pFile = Objects.requireNonNull(pFile);
        this.logger = Objects.requireNonNull(logger);
        this.instanceName = instanceName;
    }

    /**
     * Passing a null instanceName matches in the same way as newInstanceWithoutInstanceName.
     */
    public static PFileManager newInstance(final File pFile, final UpgLogger logger, final String instanceName) {
        return new PFileManager(pFile, logger, instanceName);
    }

    public static PFileManager newInstanceWithoutInstanceName(final File pFile, final UpgLogger logger) {
        return new PFileManager(pFile, logger, null);
    }

    /**
     * 1. Comments out entries of parameters whose name starts with "__".
     * 2. Finds duplicate entries of the same parameter:
     * -It appends the values of the later entries, comma separated, to the first entry of that parameter.
     * -It comments duplicate entries after first entry of that parameter.
     * <p>
     * for instance, the entries
     * <pre>
     * whatever=whatever
     * whatever='whatever'
     * </pre>
     * become
     * <pre>
     * whatever=whatever,'whatever'
     * #whatever='whatever'
     * </pre>
     */
    public void normalizePFile() {
        // seenParam maps a full name, prefix included, to its joined values; parameterIndex keeps
        // the line of each name's first entry; fileContent holds every line under its 1-based
        // number, so the rewrite keeps the original order.
        final Map<String, StringBuilder> seenParam = new HashMap<>();
        final List<Integer> linesToBeCommented = new ArrayList<>();
        final Map<String, Integer> parameterIndex = new LinkedHashMap<>();
        final Map<Integer, StringBuilder> fileContent = new LinkedHashMap<>();
        int lineNumber = 0;
        final Pattern parameter = getParamRegex();

        try {

            final List<String> content = Files.readAllLines(pFile.toPath());
            for (final String line : content) {
                lineNumber++;
                fileContent.put(lineNumber, new StringBuilder(line));
                final Matcher m = parameter.matcher(line);
                if (m.find()) {
                    String paramName = m.group(2);
                    // The prefix is part of the key, so "*.x" and "x" count as different
                    // parameters and are not merged.
                    if (m.group(1) != null) {
                        paramName = m.group(1) + paramName;
                    }
                    String paramValue = m.group(3);
                    // The length check stops a bare "__" name from being commented; for example
                    // "__db_cache_size=100" is commented out and never added to seenParam.
                    if (paramName.length() > 2 && paramName.startsWith("__")) {
                        linesToBeCommented.add(lineNumber);
                        continue;
                    }
                    if (seenParam.containsKey(paramName)) {
                        seenParam.put(paramName, seenParam.get(paramName).append(",").append(paramValue));
                        linesToBeCommented.add(lineNumber);
                    } else {
                        seenParam.put(paramName, new StringBuilder(paramValue));
                        parameterIndex.put(paramName, lineNumber);
                    }
                }
            }
            logger.info(lang.entxt("PFM_COMMENT_LINES", linesToBeCommented.toString(), pFile.getAbsolutePath()),
                    lang.txt("PFM_COMMENT_LINES", linesToBeCommented.toString(), pFile.getAbsolutePath()));
            // Only later duplicates and "__" entries are queued, never a first entry, so this loop
            // and the next one touch separate lines.
            for (final int idx : linesToBeCommented) {
                fileContent.put(idx, new StringBuilder("#").append(fileContent.get(idx)));
            }
            for (final String param : parameterIndex.keySet()) {
                final int index = parameterIndex.get(param);
                // The first entry is rebuilt from the name, "=" and the joined values only, so
                // spacing, quotes around the name and any trailing text on that line are not kept.
                fileContent.put(index, new StringBuilder(param).append("=").append(seenParam.get(param)));
            }

            // PrintWriter truncates the file; nothing is lost because Files.readAllLines already
            // holds all of the content in memory.
            try (PrintWriter pw = new PrintWriter(pFile)) {
                for (final int li : fileContent.keySet()) {
                    pw.write(fileContent.get(li).append(Constants.NEW_LINE).toString());
                }
            }
        } catch (final FileNotFoundException e) {
            logger.warn(lang.entxt("PFM_FILENOTFOUNDEXCEPTION", pFile.getAbsoluteFile()), e,
                    lang.txt("PFM_FILENOTFOUNDEXCEPTION", pFile.getAbsoluteFile()));
        } catch (final IOException e) {
            logger.warn(lang.entxt("PFM_IOEXCEPTION", pFile.getAbsoluteFile()), e,
                    lang.txt("PFM_IOEXCEPTION", pFile.getAbsoluteFile()));
        }
    }

    /**
     * the function removeParameter is to scan pfile line by line
     * and process line giving consideration to multi line values
     * enclosed by single quotes as below:
     * event=\"<dummy statement>\"
     * single_quote_issue =
     * 'FILTER', 'VIRTUAL_COLUMNS'
     * 'EXPRESSION_FILTER', 'SYS_OP_C2C',
     *
     * @param paramName the parameter name to be removed
     * @throws IOException if an error occurs
     */
    public synchronized void removeParameter(final String paramName) throws IOException {
        final List<Integer> linesToBeCommented = new ArrayList<>();
        final Map<Integer, StringBuilder> fileContent = new LinkedHashMap<>();
        int lineNumber = 0;
        final Pattern parameter = getParamRegex(paramName);

        try (FileReader fr = new FileReader(pFile); BufferedReader br = new BufferedReader(fr)) {
            String line;
            // isQuotesMatched is false while a matched entry's single-quoted value is still open;
            // noOfQuotes is the running count of single quotes since that entry's line.
            boolean isQuotesMatched = true;
            int noOfQuotes = 0;
            while ((line = br.readLine()) != null) {
                lineNumber++;
                fileContent.put(lineNumber, new StringBuilder(line));
                // Continuation lines are commented without testing the pattern, until the running
                // quote count turns even. For example, "x='A', 'B" has 3 quotes and opens a value;
                // a following "C'" brings the count to 4 and closes it, so both lines are
                // commented.
                if (!isQuotesMatched) {
                    linesToBeCommented.add(lineNumber);
                    noOfQuotes += Utilities.countMatches("'", line);
                    final int misMatchedQuotes = noOfQuotes % 2;
                    if (misMatchedQuotes == 0) {
                        isQuotesMatched = true;
                    }
                } else {
                    final Matcher m = parameter.matcher(line);
                    if (m.find()) {
                        linesToBeCommented.add(lineNumber);
                        // The count restarts at each matched entry; a line with an even count,
                        // such as "x='a'", is a complete entry and opens nothing.
                        noOfQuotes = Utilities.countMatches("'", line);
                        final int misMatchedQuotes = noOfQuotes % 2;
                        if (misMatchedQuotes > 0) {
                            isQuotesMatched = false;
                        }
                    }
                }
            }
        }
        // The reader is already closed here; opening the PrintWriter truncates the file, and every
        // line is then written back from fileContent.
        try (PrintWriter pw = new PrintWriter(pFile)) {
            for (final int li : fileContent.keySet()) {
                boolean isLineCommented = false;
                // This is a linear search over the queued numbers; the break stops at the first
                // hit, so a line gets at most one "#".
                for (final int idx : linesToBeCommented) {
                    if (li == idx) {
                        isLineCommented = true;
                        String lineText = fileContent.get(li).toString();
                        // The append changes the stored StringBuilder; this does no harm because
                        // each line is written only once.
                        String lineWithNewLine = fileContent.get(li).append(Constants.NEW_LINE).toString();
                        pw.write("#" + lineWithNewLine);
                        logger.info(lang.entxt("PFM_DELETE_PARAM", lineText, pFile.getAbsoluteFile()),
                                lang.txt("PFM_DELETE_PARAM", lineText, pFile.getAbsoluteFile()));
                        break;
                    }
                }
                if (!isLineCommented) {
                    pw.write(fileContent.get(li).append(Constants.NEW_LINE).toString());
                }
            }
        }
    }

    /**
     * Works like removeParameter, but only on "event" entries whose value (group 3) contains
     * eventID as a substring, so a short ID can match several events.
     */
    public synchronized void removeEvent(final String eventID) throws Exception {
        final List<Integer> linesToBeCommented = new ArrayList<>();
        final HashMap<Integer, StringBuilder> fileContent = new LinkedHashMap<>();
        int lineNumber = 0;
        final Pattern parameter = getParamRegex("event");
        try (BufferedReader br = new BufferedReader(new FileReader(pFile))) {
        String line;
        boolean isQuotesMatched = true;
        int noOfQuotes = 0;
        while ((line = br.readLine()) != null) {
            lineNumber++;
            fileContent.put(lineNumber, new StringBuilder(line));
            if (!isQuotesMatched) {
                linesToBeCommented.add(lineNumber);
                noOfQuotes += Utilities.countMatches("'", line);
                final int misMatchedQuotes = noOfQuotes % 2;
                if (misMatchedQuotes == 0) {
                    isQuotesMatched = true;
                }
            } else {
                final Matcher m = parameter.matcher(line);
                if (m.find() && m.group(3).contains(eventID)) {
                    linesToBeCommented.add(lineNumber);
                    noOfQuotes = Utilities.countMatches("'", line);
                    final int misMatchedQuotes = noOfQuotes % 2;
                    if (misMatchedQuotes > 0) {
                        isQuotesMatched = false;
                    }
                }
            }
        }
        }
        // Uses the same rewrite as removeParameter; the reader is closed before the file is
        // truncated here.
        final PrintWriter pw = new PrintWriter(pFile);
        for (final int li : fileContent.keySet()) {
            boolean isLineCommented = false;
            for (final int idx : linesToBeCommented) {
                if (li == idx) {
                    isLineCommented = true;
                    String lineText = fileContent.get(li).toString();
                    String lineWithNewLine = fileContent.get(li).append(Constants.NEW_LINE).toString();
                    pw.write("#" + lineWithNewLine);
                    logger.info(lang.entxt("PFM_DELETE_PARAM", lineText, pFile.getAbsoluteFile()),
                            lang.txt("PFM_DELETE_PARAM", lineText, pFile.getAbsoluteFile()));
                    break;
                }
            }
            if (!isLineCommented) {
                pw.write(fileContent.get(li).append(Constants.NEW_LINE).toString());
            }
        }
        pw.flush();
        pw.close();
    }

    public void removeHiddenParameters() {
       // The names come from regex group 2, in file order, and a name that appears several times
       // is listed several times.
       final List<String> params = getAllParameters();
        for(String param: params) {
            String iparam;
            if(instanceName != null){
                String prefix = instanceName + ".";
                iparam = param.replace(prefix, "");
                logger.info(param + "->" + iparam);
            }else{
                iparam = param;
            }
            // Only names starting with "_" are removed, which covers both single-underscore and
            // double-underscore parameters.
            if(!iparam.startsWith("_")) {
                continue;
            }
            // Each call rereads and rewrites the file. A repeated name finds nothing the second
            // time, because commented lines start with "#" and the pattern rejects them. A failure
            // is logged and the loop moves on to the next name.
            try {
                removeParameter(iparam);
            }catch(Exception e) {
                logger.error(lang.entxt("UNEXPECTED_RM_PA", iparam), e, lang.txt("UNEXPECTED_RM_PA", iparam));
            }
        }
    }

    /**
     * Returns the trimmed value of the first uncommented "event" entry whose value contains
     * eventID, or null when none does. Only that entry's own line is read, so a value that
     * continues on later lines is cut off at that line.
     */
    public synchronized String lookForEvent(final String eventID) throws Exception {
        final StringBuilder result = new StringBuilder();
        final Pattern parameter = getParamRegex("event");
        try (BufferedReader br = new BufferedReader(new FileReader(pFile))) {
        String line;
        while ((line = br.readLine()) != null) {
            final Matcher m = parameter.matcher(line);
            if (m.find() && m.group(3).contains(eventID)) {
                result.append(m.group(3).trim());
                break;
            }
        }
        }
        if (result.length() == 0) {
            return null;
        }
        return result.toString();
    }

    /**
     * Matches any parameter name; group 1 is the prefix (or null), group 2 the name and group 3
     * the value.
     */
    public Pattern getParamRegex() {
        return getParamRegex(null);
    }

    /**
     * Parameter name [ will match each param if null ] may have one of following prefix :
     * '*.'
     * 'INSTANCENAME.'
     *
     * @param paramNameIn The parameter name to detect
     * @return A regular expression enabled to detect parameter with pfile semantic
     */
    private Pattern getParamRegex(final String paramNameIn) {
        // The default allows letters, digits and underscores. A supplied name is inserted
        // unescaped, so it is itself read as part of the regex.
        final String paramName;
        if (paramNameIn == null) {
            paramName = "[a-zA-Z0-9_]+";
        } else {
            paramName = paramNameIn;
        }
        final String pFileEntry;
        if ((instanceName != null) && !instanceName.equals("")) {
            // An entry must start in the first column. "(?!#)" skips lines that begin with "#".
            // Group 3 is either the span from the first quote to the last quote on the line, or
            // the run of characters before the first space or "#". With CASE_INSENSITIVE,
            // "*.PROCESSES=300 # x" gives the groups "*.", "PROCESSES" and "300".
            pFileEntry =
                    "^(?!#)(\\*\\.|INSTANCENAME\\.)?['\"]?(PARAMNAME)['\"]?\\s*=\\s*(['|\"].*['|\"]|[^#\\s]*)#*.*".replace(
                            "INSTANCENAME", instanceName).replace("PARAMNAME", paramName);
        } else {
            pFileEntry = "^(?!#)(\\*\\.)?['\"]?(PARAMNAME)['\"]?\\s*=\\s*(['|\"].*['|\"]|[^#\\s]*)#*.*".replace("PARAMNAME", paramName);
        }
        return Pattern.compile(pFileEntry, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Update a parameter name and value
     *
     * @param oldParamName old parameter name
     * @param newParamName desired new parameter name. leave both null in order to prevent changes
     * @param newValue     new Value to set if value is null, no change is performed
     * @return true if done
     * @throws Exception if an error occurs
     */
    public synchronized boolean updateParameterNameAndValue(final String oldParamName, final String newParamName, final String newValue)
            throws Exception {
        // done becomes true once any line matches; every matching line is rewritten, not just the
        // first one.
        boolean done = false;
        final Map<Integer, StringBuilder> fileContent = new LinkedHashMap<>();
        int lineNumber = 0;
        final Pattern parameter = getParamRegex(oldParamName);

        final List<String> content = Files.readAllLines(pFile.toPath());
        for (final String line : content) {
            lineNumber++;
            fileContent.put(lineNumber, new StringBuilder(line));
            final Matcher m = parameter.matcher(line);
            if (m.find()) {
                // if new parameter name is not specified
                //then it apply same as old parameter name
                String _newParamName = m.group(2);
                if (newParamName != null) {
                    _newParamName = newParamName;
                }
                // if new value is not specified
                //then it apply same as old value
                String _newValue = m.group(3);
                if (newValue != null) {
                    _newValue = newValue;
                }
                // if given parameter name have "*." or "INSTANCENAME."
                // added it in updated parameter name.
                final String prefix = m.group(1);
                // The prefix found in the file is kept, so renaming "a" to "b" turns "*.a=1" into
                // "*.b=1".
                if (prefix != null) {
                    _newParamName = prefix + _newParamName;
                }
                if (!fileContent.containsValue(new StringBuilder(_newParamName).append("=").append(_newValue))) {
                    fileContent.put(lineNumber, new StringBuilder(_newParamName).append("=").append(_newValue));
                }
                logger.info(
                        lang.entxt("PFM_UPDATE_PARAM", m.group(1) + m.group(2), m.group(3), _newParamName, _newValue, pFile.getAbsolutePath()),
                        lang.txt("PFM_UPDATE_PARAM", m.group(1) + m.group(2), m.group(3), _newParamName, _newValue, pFile.getAbsolutePath()));
                done = true;
            }
        }
        // All lines are already in memory, so truncating is safe; the file is rewritten even when
        // nothing matched.
        try (PrintWriter pw = new PrintWriter(pFile)) {
            for (final int li : fileContent.keySet()) {
                pw.write(fileContent.get(li).append(Constants.NEW_LINE).toString());
            }
        }
        return done;
    }

    public synchronized boolean updateParameterValue(final String paramName, final String newValue) throws Exception {
        return updateParameterNameAndValue(paramName, null, newValue);
    }

    public synchronized boolean updateParameterName(final String oldParamName, final String newParamName) throws Exception {
        return updateParameterNameAndValue(oldParamName, newParamName, null);
    }

    /**
     * Joins the trimmed values of all uncommented matching lines with commas; for example "*.p=1"
     * and "p=2" give "1,2". Returns null only when no line matches.
     */
    public synchronized String readParamValFromPFile(final String paramName) throws IOException {
        final StringBuilder result = new StringBuilder();
        final Pattern parameter = getParamRegex(paramName);
        try (FileReader fr = new FileReader(pFile); BufferedReader br = new BufferedReader(fr)) {
            String line;
            while ((line = br.readLine()) != null) {
                final Matcher m = parameter.matcher(line);
                if (m.find()) {
                    result.append(m.group(3).trim()).append(",");
                }
            }
        }
        if (result.length() == 0) {
            return null;
        }
        // Removes the separator that was appended after the last value.
        if (result.toString().endsWith(",")) {
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    /**
     * @param paramName     new parameter name
     * @param paramValue    new parameter value
     * @param comments      comments
     * @return              true if the operation succeeded
     * @throws IOException  if an error occurs
     */
    public synchronized boolean addParameterToPFile(final String paramName, final String paramValue, final String comments) throws IOException{
        // Any existing uncommented entries for the name, prefixed or not, are commented out first,
        // so the appended line becomes the only active entry.
        removeParameter(paramName);
        String newParam = paramName + "=" + paramValue;
        if (comments != null) {
            newParam += " # " + comments;
        }
        newParam += Constants.NEW_LINE;
        // FileWriter in append mode adds the entry after all existing lines; for example
        // ("processes", "300", "raised") appends "processes=300 # raised".
        try (Writer output = new BufferedWriter(new FileWriter(pFile, true))) {
            output.append(newParam);
        }
        logger.info(lang.entxt("PFM_ADD_PARAM", paramName, paramValue, pFile.getAbsoluteFile()),
                lang.txt("PFM_ADD_PARAM", paramName, paramValue, pFile.getAbsoluteFile()));
        // Returns true whenever no exception was thrown.
        return true;
    }

    /**
     * List all parameters from target file.
     * @return the list of detected parameters
     */
    public List<String> getAllParameters() {
        final List<String> parameters = new ArrayList<>();
        final Pattern pattern = getParamRegex();
        // If a read error occurs, it ends the scan; the error is logged and the names gathered so
        // far are returned.
        try (BufferedReader br = new BufferedReader(new FileReader(pFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                final Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    // Group 2 holds the bare name, so "*.x" and "x" both yield "x".
                    final String paramName = matcher.group(2);
                    parameters.add(paramName);
                }
            }
        } catch (final IOException e) {
            logger.error(e.getMessage(),e);
        }
        return parameters;
    }

    /**
     * An overload that adds the entry without a trailing comment.
     */
    public synchronized boolean addParameterToPFile(final String paramName, final String paramValue) throws Exception {
        return addParameterToPFile(paramName, paramValue, null);
    }

    @Override
    public String toString() {
        return "target[" + pFile.getAbsolutePath() + "] instance["+instanceName+"]";
    }
}
