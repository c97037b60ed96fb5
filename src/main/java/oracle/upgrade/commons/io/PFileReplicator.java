/*
 * Builds a text parameter file for the database from a query that joins the running parameter view
 * with the server parameter file view, then appends a signature line carrying an MD5 hash of the
 * parameters. createPFile drives the path: spfileContent runs the query, processRows turns the
 * delimited rows into a multimap of name to values, createPfileFromQuery writes ignored entries as
 * comment lines followed by name=value lines, and addSignatureToFile appends the signature.
 * processRows and its helper share the dictionary, orderSensibleParameters and ignoredParameters
 * fields, so an instance holds state between calls. Mock instances have no SQL connection or file
 * location and can only process rows handed to them.
 */
package oracle.upgrade.commons.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.collect.MultimapLinkedList;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

public class PFileReplicator {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final ExecuteSql sql;
    private final String pFileLocation;
    /**
     * Matches a value with at least one character, a comma and at least one more character, such
     * as a,b; the value a, does not match.
     */
    private final Pattern commaSeparatedValues = Pattern.compile("([\\w\\W]+)(,[\\w\\W]+)+");
    /**
     * Each entry is a regex matched against the whole parameter name in formatValue, and a match
     * keeps the value quoted as one string instead of split at commas; log_archive_dest_\d+ covers
     * names such as log_archive_dest_2.
     */
    private final List<String> parametersWhoseValueCanContainCommas = Arrays.asList("event", "_trace_events", "log_archive_dest_\\d+",
            "log_file_name_convert");
    /**
     * Matched with find(), so any name containing one of these in any case skips the hit counting
     * and is emitted with its values in row order after the other parameters.
     */
    private final Pattern orderSensibleParametersList = Pattern.compile(
            String.join("|", "db_file_name_convert", "_trace_events", "event", "log_file_name_convert", "undo_tablespace"),
            Pattern.CASE_INSENSITIVE);
    /**
     * Separates the six fields of each query row; it is also passed to String.split as a regex and
     * used to join values in summary, and it holds no regex metacharacters.
     */
    private final String queryDelimiter = ":_:";
    // number of available instances
    private final int tInstances;
    /**
     * Names containing instance_mode, IFILE or spfile in any case are not written as parameters
     * but as #ignored comment lines.
     */
    private final Pattern parametersThatShouldBeIgnored = Pattern.compile(
            String.join("|", ".*instance_mode.*", "IFILE", ".*spfile.*"), Pattern.CASE_INSENSITIVE);
    /**
     * Cleared and refilled on each conversion; keys keep their instance prefix, such as *.event.
     */
    private final Multimap<String, String> orderSensibleParameters = MultimapLinkedList.create();
    /**
     * Entries are name=value strings, deduplicated on insert and not cleared in this class, so
     * they persist across calls on one instance.
     */
    private final List<String> ignoredParameters = new ArrayList<>();
    /**
     * Counts how many rows gave the same prefix, name and value; LinkedHashMap keeps first-seen
     * order, so the output follows the query's name and ordinal order.
     */
    private final Map<PFileReplicator.PRecord, Integer> dictionary = new LinkedHashMap<>();
    
    /**
     * Chooses the connection and instance count from the flags: mock never connects, a missing
     * logger or config also leaves sql null with tInstances -1, and otherwise upgMode selects the
     * target database rather than the source. A directory that can't be created or written is only
     * logged, so the failure surfaces later when the file is created.
     */
    private PFileReplicator(UpgradeConfig uc, UpgLogger logger, String pFileLocation, boolean upgMode, boolean mock) {
        this.logger = logger;
        this.pFileLocation = pFileLocation;
        if (mock) {
            // in mock mode there are NOT connection capabilities (sql is null)
            // and pfileLocation is null, so there is NOT pfile creation functionality
            if (uc == null) {
                tInstances = -1;
            } else {
                tInstances = uc.getRACInfo().getNodes().size();
            }
            this.sql = null;
        } else if (logger == null || uc == null) {
            this.sql = null;
            tInstances = -1;

        } else {
            tInstances = uc.getRACInfo().getNodes().size();
            if (upgMode) {
                this.sql = ExecuteSql.execFromTarget(logger, uc);
            } else {
                this.sql = ExecuteSql.execFromSource(logger, uc);
            }
            logger.info("tInstances " + tInstances);
            File file = new File(pFileLocation);
            File dir = new File(file.getAbsoluteFile().getParent());
            if (!dir.exists() && !dir.mkdirs()) {
                logger.error(lang.entxt("PFR_WRITE_ERROR", dir.getAbsolutePath()), lang.txt("PFR_WRITE_ERROR", dir.getAbsolutePath()));
            }
            if (!dir.canWrite()) {
                logger.error(lang.entxt("PFR_WRITE_ERROR", file.getAbsolutePath()), lang.txt("PFR_WRITE_ERROR", file.getAbsolutePath()));
            }
        }

    }

    public static PFileReplicator newInstanceUpgMode(UpgradeConfig uc, UpgLogger logger, String pFileLocation) {
        return new PFileReplicator(uc, logger, pFileLocation, true, false);
    }

    public static PFileReplicator newInstance(UpgradeConfig uc, UpgLogger logger, String pFileLocation) {
        return new PFileReplicator(uc, logger, pFileLocation, false, false);
    }

    /**
     * Mock instances have a null location and a null sql, so they serve only for processRows and
     * summary; newMockInstanceWithUC only supplies the node count.
     */
    public static PFileReplicator newMockInstance(UpgLogger logger) {
        return new PFileReplicator(null, logger, null,false,true);
    }
    public static PFileReplicator newMockInstanceWithUC(UpgLogger logger, UpgradeConfig uc) {
        return new PFileReplicator(uc, logger, null,false,true);
    }
    /**
     * Performs an storage of PFILE only if it does not exists.
     *
     */
    public String createPFile() {
        // Creates the file only when it can't be read; errors are logged inside
        // createPFileFromScratch rather than thrown, so the location is returned whether or not a
        // file was written. The location must not be null, so this needs a non-mock instance.
        logger.info(lang.entxt("PFR_START_COPY"));
        if (!(new File(pFileLocation)).canRead()) {
            createPFileFromScratch();
        } else {
            logger.info(lang.entxt("PFR_PFILE_EXISTS", pFileLocation));
        }
        return pFileLocation;
    }

    /**
     * SQL and I/O failures are logged and swallowed here, leaving the caller to see them only in
     * the log.
     */
    private void createPFileFromScratch() {
        try {
            logger.info(lang.entxt("PFR_CREATING_FROM", "memory"));
            this.createPfileFromQuery();
            logger.info(lang.entxt("PFR_SIGNING_PFILE", pFileLocation));
        } catch (SQLException e) {
            logger.error(lang.entxt("PFR_UNABLE_TO_CREATE_PFILE"), e, lang.txt("PFR_UNABLE_TO_CREATE_PFILE"));
        } catch (IOException e) {
            logger.error(lang.entxt("IOEXCEPTION_ERROR"), e, lang.txt("IOEXCEPTION_ERROR"));
        }
    }

    public Multimap<String, String> spfileContent() throws SQLException {
        // Runs in CDB$ROOT and returns one row per parameter ordinal that is non-default or
        // specified in the server file. Each row has six fields, each followed by the delimiter:
        // name, server-file value, isspecified (NOSPF when unmatched), running value, sid (NULL
        // when none) and type. Carriage returns are dropped and line feeds become spaces so each
        // value fits on one line. Needs a connected instance.
        return processRows(sql.quickSQL("CDB$ROOT",
                 String.join(System.lineSeparator(), "with myTmp as (select instance_name from sys.gv$instance)",
                         "select vp.name || '" + queryDelimiter + "' ||",
                "replace(replace(nvl(vsp.value,''), chr(13), ''), chr(10), ' ') || '" + queryDelimiter + "' ||",
                "nvl(vsp.isspecified,'NOSPF') || '" + queryDelimiter + "' ||",
                "replace(replace(vp.value, chr(13), ''), chr(10), ' ') || '" + queryDelimiter + "' ||",
                "nvl(vsp.sid,'NULL') || '" + queryDelimiter + "' ||",
                "vp.type || '" +  queryDelimiter + "' pfile",
                "from sys.v$parameter2 vp left outer join sys.v$spparameter vsp ",
                "on vp.name=vsp.name and (vsp.sid='*' or vsp.sid in (select instance_name from myTmp)) and vp.ordinal=vsp.ordinal",
                "where vp.isdefault = 'FALSE' or nvl(vsp.isspecified,'NOSPF')='TRUE' ",
                "order by vp.name,vp.ordinal;")
                , false));
    }

    /**
     * Concatenates each key with its values joined by the delimiter, in the order createAsMap
     * yields them, and returns the uppercase hex MD5 of that text; a key processes with the single
     * value 300 contributes processes300.
     */
    public String summary(Multimap<String, String> content) {
        logger.info(lang.entxt("PFR_M1"));
        StringBuilder sb = new StringBuilder();
        content.createAsMap().forEach((key, values) -> {
            sb.append(key).append(String.join(queryDelimiter, values));
        });
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(sb.toString().getBytes());
            byte[] digest = md.digest();
            String myHash = DatatypeConverter.printHexBinary(digest).toUpperCase();
            logger.info(lang.entxt("PFR_M2", myHash));
            return myHash;
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getMessage(), e);
            // MD5 is required on every Java platform, so this branch is not expected to run.
            throw new IllegalStateException(e.getMessage());
        }

    }

    private void createPfileFromQuery() throws IOException, SQLException {

        // Must come before writing, because this call also fills ignoredParameters, which are
        // written ahead of the parameter lines.
        Multimap<String, String> spFileParameters = spfileContent();
        List<String> content = new ArrayList<>();
        for (String paramName : spFileParameters.keySet()) {
            // A key with several values yields one name=value line per value, so two event values
            // give two event= lines.
            for (String paramValue : spFileParameters.values(paramName)) {
                content.add(paramName + "=" + paramValue);
            }
        }
        File file = new File(pFileLocation);
        File dir = new File(file.getAbsoluteFile().getParent());
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException(lang.entxt("PFR_M3", dir.getAbsolutePath()));
        }
        // createNewFile returns false when the file already exists, so an existing but unreadable
        // file stops here instead of being overwritten.
        if (!file.createNewFile()) {
            throw new IOException(lang.entxt("PFR_M3", pFileLocation));
        }
        try (FileWriter fw = new FileWriter(file)) {
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write("# autoupgrade pfile " + new Date().toString() + Constants.NEW_LINE);
                for (String line : ignoredParameters) {
                    bw.write(String.format("#ignored[%s]", line));
                    bw.newLine();
                    bw.flush();
                }
                for (String line : content) {
                    bw.write(line);
                    bw.newLine();
                    bw.flush();
                }
            }
        }
        // hash of the parameters, appended to the pfile as a signature
        String contentHash = summary(spFileParameters);
        addSignatureToFile(pFileLocation, contentHash);
    }

    public Multimap<String, String> processRows(List<String> rawRows) {
        // Refills the shared fields from the rows before they are read below.
        convertStringRecordToPRecord(rawRows);
        Multimap<String, String> output = MultimapLinkedList.create();
        for (Map.Entry<PFileReplicator.PRecord, Integer> record : dictionary.entrySet()) {
            PFileReplicator.PRecord pRecord = record.getKey();
            String value = pRecord.getParamValue();
            String param;
            // With tInstances 2, a record with empty prefix, name processes and value 300 seen
            // twice becomes *.processes=300; seen once it stays processes=300.
            if (this.tInstances <= 1) {
                // in single instance consider <pName> always
                param = pRecord.wrap();
            } else {
                int hits = record.getValue();
                if (hits == this.tInstances) {
                    // for all instances let's use <*>.pName=pValue
                    param = pRecord.starWrap();
                } else {
                    // for instance specific <prefix>.pName=pValue
                    param = pRecord.wrap();
                }
            }
            output.put(param, value);
        }
        // Order-sensitive parameters go last, each key with all its values in the order the rows
        // gave them.
        for (String key : orderSensibleParameters.keySet()) {
            output.putAll(key, orderSensibleParameters.values(key));
        }
        return output;
    }

    private void convertStringRecordToPRecord(List<String> rawRows) {
        dictionary.clear();
        orderSensibleParameters.clear();
        for (String row : rawRows) {
            // Each row ends with the delimiter and split drops trailing empty strings, so a
            // well-formed row yields exactly six parts even when the server-file value is empty;
            // any other count is logged and skipped.
            String[] part = row.split(queryDelimiter);
            if (part.length != 6) {
                logger.info(lang.entxt("PFR_IGNORING_PARAMETER", part[0]));
                continue;
            }
            String type = part[5];
            // Types 3 and 6 are kept as raw trimmed or untouched text; every other type is quoted.
            boolean quoteValue = !(type.equals("3") || type.equals("6"));
            String pName = part[0];
            String isSpecified = part[2];
            String instance = part[4].equals("NULL") ? "" : part[4];
            String spValue;
            String pValue;
            if (quoteValue) {
                // The server-file value is quoted whole after trimming, while the running value
                // goes through formatValue, which may quote list items separately.
                spValue = "'" + part[1].trim() + "'";
                pValue = this.formatValue(part[0], part[3]);
            } else {
                // for values with numbers is not expected another formatting besides trim
                spValue = part[1].trim();
                pValue = part[3];
            }
            // A running value that is empty once quotes are removed, such as '', is dropped unless
            // the server file specifies the parameter.
            if ((pValue.replace("'", "").trim().length() == 0) && !isSpecified.equalsIgnoreCase("TRUE")) {
                logger.info(lang.entxt("PFR_IGNORING_PARAMETER", pName));
                continue;
            }
            String paramName;
            // Any sid other than NULL, including *, becomes a prefix, giving names such as
            // *.processes.
            if (instance.length() > 0) {
                paramName = instance + "." + pName;
            } else {
                paramName = pName;
            }
            Matcher matcher = this.parametersThatShouldBeIgnored.matcher(pName);
            if (matcher.find()) {
                String entry;
                if (isSpecified.equalsIgnoreCase("TRUE")) {
                    entry = paramName + "=" + spValue;
                } else {
                    entry = paramName + "=" + pValue;
                }
                if (!ignoredParameters.contains(entry)) {
                    logger.info(lang.entxt("PFR_IGNORING_PARAMETER", pName));
                    ignoredParameters.add(entry);
                }
            } else {
                String paramValue;
                // The server-file value is used whenever isspecified is TRUE; otherwise the
                // running value is used.
                if (isSpecified.equalsIgnoreCase("TRUE")) {
                    paramValue = spValue;
                } else {
                    paramValue = pValue;
                }
                Matcher order = orderSensibleParametersList.matcher(pName);
                if (order.find()) {
                    orderSensibleParameters.put(paramName, paramValue);
                } else {
                    PFileReplicator.PRecord newRecord = new PFileReplicator.PRecord(instance, pName, paramValue);
                    // Only rows equal in prefix, name and value share a counter; the same name
                    // with a different value starts a new key.
                    if (dictionary.containsKey(newRecord)) {
                        // increase the hits for the paramName/pValue combination
                        dictionary.put(newRecord, dictionary.get(newRecord) + 1);
                    } else {
                        dictionary.put(newRecord, 1);
                    }
                }
            }
        }

    }

    /**
     * If the name fully matches a comma-allowed pattern the value is quoted as is; otherwise a
     * value with an inner comma is split, trimmed and quoted per item, so a, b becomes 'a','b',
     * and anything else is quoted whole.
     */
    private String formatValue(String pName, String input) {
        Matcher commaSeparatedMatcher = this.commaSeparatedValues.matcher(input);
        StringBuilder sb = new StringBuilder();
        boolean commaParameter = false;
        for (String expresion : parametersWhoseValueCanContainCommas) {
            // the expression has to match the whole parameter name
            expresion = "^" + expresion + "$";
            Pattern pattern = Pattern.compile(expresion, Pattern.CASE_INSENSITIVE);
            Matcher commaParamMatcher = pattern.matcher(pName);
            if (commaParamMatcher.matches()) {
                commaParameter = true;
                break;
            }
        }
        if (commaParameter) {
            sb.append("'").append(input).append("'");
        } else if (commaSeparatedMatcher.find()) {
            // normally separated list
            String[] values = input.split(",");
            for (String value : values) {
                sb.append("'").append(value.trim()).append("',");
            }
            // Removes the comma left after the last item.
            sb.deleteCharAt(sb.length() - 1);
        } else {
            sb.append("'").append(input).append("'");
        }
        return sb.toString();
    }

    /**
     * Appends one line with the current time, the build hash and the content hash; opening the
     * writer in append mode keeps the lines already written.
     */
    private void addSignatureToFile(String sourcePFile, String contentHash) throws IOException {

        File file = new File(sourcePFile);
        // getBundle throws MissingResourceException if the bundle can't be found; a bundle without
        // build.hash gives an empty hash instead.
        ResourceBundle buildInfo = ResourceBundle.getBundle("resources.common.build_info");
        String buildHash = buildInfo.containsKey("build.hash") ? buildInfo.getString("build.hash") : "";
        String date = new SimpleDateFormat("yyyyyMMddHHmmss").format(new Date());
        String dbuiMark = ("# DBUpgradeInspector["
                + date + "]"
                + " hash[" + buildHash + "]"
                + " content[" + contentHash + "]")
                + Constants.NEW_LINE;
        try (Writer Output = new BufferedWriter(new FileWriter(file, true))) {
            Output.append(dbuiMark);
        }

    }

    /**
     * Key for the hit counter: equality and hash use prefix, name and value together, so only
     * fully identical rows count as repeats.
     */
    private static class PRecord implements Comparable<PRecord> {

        private final String prefix;
        private final String paramName;
        private final String paramValue;

        private PRecord(String prefix, String paramName, String paramValue) {
            this.prefix = prefix;
            this.paramName = paramName;
            this.paramValue = paramValue;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getParamName() {
            return paramName;
        }

        public String getParamValue() {
            return paramValue;
        }

        /**
         * Prepares the parameter in the form [prefix].[pName]
         *
         * @return the parameter formated as prefix.pName
         */
        public String wrap() {
            // An empty prefix, from a NULL sid, yields the bare name.
            if (this.getPrefix().length() > 0) {
                return this.getPrefix() + "." + this.getParamName();
            }
            return this.getParamName();
        }

        /**
         * Prepares the parameter in the form *.[pname]
         *
         * @return the parameter formated as *.pName
         */
        public String starWrap() {
            return "*." + this.getParamName();
        }

        @Override
        public String toString() {
            // Always includes the dot, so an empty prefix gives .processes=300.
            return this.getPrefix() + "." + this.getParamName() + "=" + this.getParamValue();
        }

        @Override
        public int hashCode() {
            // Hashes the concatenation of the same three fields equals compares, so equal records
            // always share a hash.
            return Objects.hashCode(this.getPrefix() + this.getParamName() + this.getParamValue());
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PFileReplicator.PRecord)) {
                return false;
            }
            PFileReplicator.PRecord record = (PFileReplicator.PRecord) obj;
            return Objects.equals(record.getPrefix(), this.getPrefix())
                    && Objects.equals(record.getParamName(), this.getParamName())
                    && Objects.equals(record.getParamValue(), this.getParamValue());
        }

        @Override
        public int compareTo(PFileReplicator.PRecord pRecord) {
            // Orders by name followed by prefix as one string, so processes with prefix * compares
            // as processes*.
            String a = this.getParamName() + this.getPrefix();
            String b = pRecord.getParamName() + pRecord.getPrefix();
            return a.compareTo(b);
        }

    }

}
