/*
 * Builds the upgrade check report as one HTML page by filling `{{tag}}` placeholders in text
 * templates loaded from the `common/report/` resources. `generateReport` assembles the database
 * facts, the Oracle-maintained component table, one block per container listing its check results,
 * and a navigation list of those containers. The check blocks are built by
 * `createChecksEntryForDb`, which also records per-container counts in `entryCount`. The
 * navigation list reads those counts later through `getSubList`, so the container blocks must be
 * generated before the navigation list. All substitution goes through `mergeTags`, which swaps
 * each tag for its value in the template text.
 */
package oracle.upgrade.commons.reports;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

public class HtmlReporter extends Reporter {
    /**
     * Used only to fetch the START and END messages that bracket report generation in the log.
     */
    private final Language lang = Language.getInstance();
    /**
     * Resource folder prefix shared by the layout, container and check templates; each file name
     * is appended to it.
     */
    private final String base = "common/report/";
    /**
     * Per-container counts keyed as container name plus a stage and severity suffix, such as
     * `PDB1_pre_error`. `createChecksEntryForDb` writes them and `getSubList` reads them. They are
     * instance state, so they carry over between calls on the same reporter, and a later write for
     * a container replaces the earlier one.
     */
    private Map<String, Integer> entryCount = new HashMap<>();

    /**
     * Passes the check results, collected data, logger and stage to the base class, then marks
     * this reporter's output format as HTML.
     */
    HtmlReporter(Map<String, List<CheckResult>> checksList, SteadyData steadyData, UpgLogger logger, Stage stage) {
        super(checksList, steadyData, logger, stage);
        // `format` is not declared here, so it comes from `Reporter`; only its assignment to HTML
        // is set in this constructor.
        this.format = ReportFactory.Format.HTML;
    }

    @Override
    public String generateReport() {
        // Logs the START message, builds the whole page, then logs END just before returning it.
        logger.info(lang.entxt("START"));

        // The layout template is the outer page; each value put into `map` below replaces the
        // matching `{{key}}` inside it.
        String layout = new ResourceFinder(base + "layout.html").getResourceAsText();
        Map<String, String> map = new HashMap<>();

        map.put("dbName", uc.getDbName());
        // The generation time, in the default `Date.toString` form for the local time zone.
        map.put("date", new Date().toString());
        map.put("databaseInfo", genDatabaseInfo());
        map.put("componentsInfo", genComponentsInfo());
        // This entry must be computed before `containerMap` on the next line. `getContainersInfo`
        // fills `entryCount`, and `genContainersMap` reads it to build the per-severity links. In
        // the other order, every container's sub-list would come out empty.
        map.put("containersInfo", getContainersInfo());
        map.put("containerMap", genContainersMap());
        // Label for the container section: `Containers` for a multitenant database, `Database`
        // otherwise.
        map.put("entity", uc.isCdb() ? "Containers" : "Database");
        map.put("copyrightYear", String.valueOf(Utilities.getCurrentYear()));
        // Substitution happens once over the layout; placeholders with no entry in `map` stay in
        // the output unchanged.
        String result = mergeTags(layout, map);

        logger.info(lang.entxt("END"));
        return result;
    }

    private String genComponentsInfo() {
        // Returns an HTML table of the Oracle-maintained components that are flagged as processed,
        // for a single container: the root for a CDB, or the SID otherwise. Each row shows name,
        // version, an upgrade action and status.
        final String targetVersion = uc.getTargetVersion();
        final String toBeUpgrade = "to be upgraded";
        final String conName = uc.isCdb() ? "CDB$ROOT" : uc.getSID();
        // Component data is grouped by container name, then by a key per component; only the inner
        // map's values are listed below.
        final Map<String, Map<String, Component>> components = steadyData.getCompInfo().m_compHashMap;

        StringBuilder sb = new StringBuilder();
        sb.append("<div style=\"overflow-x:auto;\">")
                .append("<table class=\"componentsTable\">")
                .append("<thead>")
                .append("<tr>")
                .append("<th>")
                .append("Oracle Component")
                .append("</th>")
                .append("<th>")
                .append("Version")
                .append("</th>")
                .append("<th>")
                .append("Upgrade Action")
                .append("</th>")
                .append("<th>")
                .append("Current Status")
                .append("</th>")
                .append("</tr>")
                .append("</thead>");
        sb.append("<tbody>");
        // The rows follow the iteration order of the inner map's values. The lookup by `conName`
        // assumes an entry exists for that name.
        for (Component component : components.get(conName).values()) {
            // Rows are written only for components marked processed whose type is
            // Oracle-maintained; all other components are left out.
            if (component.isProcessed() && component.getCompType() == Component.CompType.ORACLE_MAINTAINED) {
                sb.append("<tr>")
                        .append("<td>")
                        .append(component.getCname());
                sb.append("</td>")
                        .append("<td>")
                        .append(component.getVersion());
                sb.append("</td>")
                        .append("<td>")
                        // to be upgraded if version is lower than target version
                        .append((component.getVersion().compareTo(targetVersion) < 0) ? toBeUpgrade : "");
                sb.append("</td>")
                        .append("<td>")
                        .append(component.getStatus());
                sb.append("</td>")
                        .append("</tr>");
            }
        }
        sb.append("</tbody>");

        sb.append("</table>")
                .append("</div>");
        sb.append(Constants.NEW_LINE);
        return sb.toString();
    }

    /**
     * Returns a two-column key/value table. The first three rows come from the context and the
     * JVM; the rest come from queries against the database.
     */
    private String genDatabaseInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("<div style=\"overflow-x:auto;\">")
                .append("<table class=\"componentsTable\">")
                .append("<tbody>")
                .append("<tr>")
                .append("<td>")
                .append("DB Compatible")
                .append("</td>")
                .append("<td>")
                .append(uc.getCompatible())
                .append("</td>")
                .append("</tr>")
                .append("<tr>")
                .append("<td>")
                .append("DB Version")
                .append("</td>")
                .append("<td>")
                .append(uc.getSourceVersion())
                .append("</td>")
                .append("</tr>")
                .append("<tr>")
                .append("<td>")
                .append("Operating System")
                .append("</td>")
                .append("<td>")
                .append(System.getProperty("os.name"))
                .append("</td>")
                .append("</tr>");
        // Everything inside this block depends on a database connection and query. Any exception
        // stops the remaining rows from being added and is logged as a warning. Rows appended
        // before the failure stay in the buffer, and the closing table tags after the block are
        // still written.
        try {
            sb.append("<tr>").append("<td>").append("Blocksize").append("</td>").append("<td>");
            ExecuteSql sql;
            // During prechecks the values are read from the source database; in every other stage
            // they are read from the target database.
            if (stage == Stage.PRECHECKS) {
                sql = ExecuteSql.execFromSource(logger, uc);
            } else {
                sql = ExecuteSql.execFromTarget(logger, uc);
            }
            String query = "SELECT value FROM sys.v$parameter WHERE name = 'db_block_size';";
            // The first element of the query result is the block size. The same `ExecuteSql` is
            // reused for the timezone, log mode, read-only and edition rows.
            String db_block_size = sql.quickSQL("CDB$ROOT", query).get(0);
            sb.append(db_block_size).append("</td>").append("</tr>");
            sb.append("<tr>").append("<td>").append("Timezone").append("</td>").append("<td>")
                    .append(Utilities.getTimeZone(logger, sql, "CDB$ROOT")).append("</td>")
                    .append("</tr>");
            sb.append("<tr>").append("<td>").append("LogMode").append("</td>").append("<td>")
                    .append(Utilities.getDBLogMode(logger, sql)).append("</td>").append("</tr>");
            sb.append("<tr>").append("<td>").append("Readonly").append("</td>").append("<td>")
                    .append(Utilities.getDB_is_readonly(logger, sql, "CDB$ROOT").toLowerCase())
                    .append("</td>").append("</tr>");
            sb.append("<tr>").append("<td>").append("Edition").append("</td>").append("<td>")
                    .append(Utilities.getDB_edition(logger, sql)).append("</td>").append("</tr>");
        } catch (Exception e) {
            sb.append("</td>").append("</tr>");
            logger.warn(e.getMessage());
        }
        sb.append("</tbody>")
                .append("</table>")
                .append("</div>");
        sb.append(Constants.NEW_LINE);
        return sb.toString();
    }

    /**
     * Builds the `<li>` entries of the navigation list, one per container, each linking to that
     * container's anchor and nesting its severity sub-list. For a CDB, the root is listed only
     * when it is included, followed by the stage's PDB list. For a non-CDB, a single entry links
     * and counts by the SID and shows the database name.
     */
    private String genContainersMap() {
        String conName;
        StringBuilder sb = new StringBuilder();
        // Both occurrences of the literal `conName` are replaced, giving the anchor and the link
        // text. For example, `PDB1` yields `<li><a href="#PDB1">PDB1</a>`. The `</li>` is appended
        // after the sub-list so that the sub-list nests inside the item.
        String item = "<li><a href=\"#conName\">conName</a>";
        if (uc.isCdb()) {
            if (uc.isIncludeCDBRoot()) {
                conName = "CDB$ROOT";
                sb.append(item.replace("conName", conName)).append(Constants.NEW_LINE);
                sb.append(getSubList(conName));
                sb.append("</li>").append(Constants.NEW_LINE);
            }
            // Unlike `getContainersInfo`, this loop does not skip `CDB$ROOT` or `PDB$SEED` names
            // that appear in the PDB list.
            for (String pdb : uc.getPdbNamesList(stage)) {
                conName = pdb;
                sb.append(item.replace("conName", conName)).append(Constants.NEW_LINE);
                sb.append(getSubList(conName));
                sb.append("</li>").append(Constants.NEW_LINE);
            }
        } else {
            sb.append(item.replace("#conName", "#" + uc.getSID()).replace("conName", uc.getDbName()))
                    .append(Constants.NEW_LINE);
            sb.append(getSubList(uc.getSID()));
            sb.append("</li>").append(Constants.NEW_LINE);
        }

        return sb.toString();
    }

    /**
     * Create sub list in hyperlink that contains container checks summary
     */
    private String getSubList(String conName) {
        StringBuilder subList = new StringBuilder();
        boolean hasSubList = false;
        subList.append("<ul>").append(Constants.NEW_LINE);
        // A missing key (container never processed) and a zero count are both treated as "nothing
        // to link". The count is looked up again inside the condition and in the label text.
        if (entryCount.get(conName + "_pre_error") != null && entryCount.get(conName + "_pre_error") != 0) {
            // The anchor must match the `checkID` that `createChecksEntryForDb` gives the first
            // check of this stage and severity, for example `PDB1_pre_error_0`.
            subList.append("<li><a href=\"#" + conName + "_pre_error_0\">PreChecks Error(" +
                    entryCount.get(conName + "_pre_error") + ")</a></li>").append(Constants.NEW_LINE);
            hasSubList = true;
        }
        if (entryCount.get(conName + "_pre_warning") != null && entryCount.get(conName + "_pre_warning") != 0) {
            subList.append("<li><a href=\"#" + conName + "_pre_warning_0\">PreChecks Warning(" +
                    entryCount.get(conName + "_pre_warning") + ")</a></li>").append(Constants.NEW_LINE);
            hasSubList = true;
        }
        if (entryCount.get(conName + "_pre_recommend") != null && entryCount.get(conName + "_pre_recommend") != 0) {
            subList.append("<li><a href=\"#" + conName + "_pre_recommend_0\">PreChecks Recommend(" +
                    entryCount.get(conName + "_pre_recommend") + ")</a></li>").append(Constants.NEW_LINE);
            hasSubList = true;
        }
        if (entryCount.get(conName + "_pre_info") != null && entryCount.get(conName + "_pre_info") != 0) {
            subList.append("<li><a href=\"#" + conName + "_pre_info_0\">PreChecks Info(" +
                    entryCount.get(conName + "_pre_info") + ")</a></li>").append(Constants.NEW_LINE);
            hasSubList = true;
        }
        if (entryCount.get(conName + "_post_error") != null && entryCount.get(conName + "_post_error") != 0) {
            subList.append("<li><a href=\"#" + conName + "_post_error_0\">PostChecks Error(" +
                    entryCount.get(conName + "_post_error") + ")</a></li>").append(Constants.NEW_LINE);
            hasSubList = true;
        }
        if (entryCount.get(conName + "_post_warning") != null && entryCount.get(conName + "_post_warning") != 0) {
            subList.append("<li><a href=\"#" + conName + "_post_warning_0\">PostChecks Warning(" +
                    entryCount.get(conName + "_post_warning") + ")</a></li>").append(Constants.NEW_LINE);
            hasSubList = true;
        }
        if (entryCount.get(conName + "_post_recommend") != null && entryCount.get(conName + "_post_recommend") != 0) {
            subList.append("<li><a href=\"#" + conName + "_post_recommend_0\">PostChecks Recommend(" +
                    entryCount.get(conName + "_post_recommend") + ")</a></li>").append(Constants.NEW_LINE);
            hasSubList = true;
        }
        if (entryCount.get(conName + "_post_info") != null && entryCount.get(conName + "_post_info") != 0) {
            subList.append("<li><a href=\"#" + conName + "_post_info_0\">PostChecks Info(" +
                    entryCount.get(conName + "_post_info") + ")</a></li>").append(Constants.NEW_LINE);
            hasSubList = true;
        }
        subList.append("</ul>").append(Constants.NEW_LINE);
        // When no category had entries, an empty string is returned instead of an empty `<ul>`, so
        // the navigation item shows only the container link.
        if (!hasSubList) {
            return "";
        }
        return subList.toString();
    }

    /**
     * Concatenates the check blocks for every container in display order. A non-CDB gets only its
     * SID's block. A CDB gets the root first, then the seed if included, then each PDB for this
     * stage.
     */
    private String getContainersInfo() {
        if (!uc.isCdb()) {
            return createChecksEntryForDb(uc.getSID());
        }

        StringBuilder sb = new StringBuilder();

        sb.append(createChecksEntryForDb("CDB$ROOT"));

        if (uc.isIncludePDBSeed()) {
            sb.append(createChecksEntryForDb("PDB$SEED"));
        }

        for (String pdb : uc.getPdbNamesList(stage)) {
            // The root and seed names are skipped here because they were already handled above, so
            // a list that contains them produces no duplicate blocks.
            if (!pdb.equals("CDB$ROOT") && !pdb.equals("PDB$SEED"))
                sb.append(createChecksEntryForDb(pdb));
        }

        return sb.toString();
    }

    /**
     * Renders one container's check results and records its per-category counts in `entryCount`.
     * It returns an empty string when the container has no key in `checksList`.
     */
    private String createChecksEntryForDb(String conName) {
        /* If container name does not exists in checks list, then return empty string */
        if (!checksList.keySet().contains(conName)) {
            return "";
        }
        // Both templates are read from resources again on every call.
        String container = new ResourceFinder(base + "container.html").getResourceAsText();
        String check = new ResourceFinder(base + "check.html").getResourceAsText();

        StringBuilder fResult = new StringBuilder();
        HashMap<String, String> map = new HashMap<>();
        StringBuilder checksBuffer = new StringBuilder();

        // If checks list for a container is missing
        if (checksList.get(conName) == null) {
            map.clear();
            map.put("checks", "None");
            map.put("containerName", conName);
            map.put("checkEntries", "None");
            fResult.append(mergeTags(container, map));
            return fResult.toString();
        }

        StringBuilder errorPreBuffer = new StringBuilder();
        StringBuilder warningPreBuffer = new StringBuilder();
        StringBuilder recommendPreBuffer = new StringBuilder();
        StringBuilder infoPreBuffer = new StringBuilder();
        StringBuilder errorPostBuffer = new StringBuilder();
        StringBuilder warningPostBuffer = new StringBuilder();
        StringBuilder recommendPostBuffer = new StringBuilder();
        StringBuilder infoPostBuffer = new StringBuilder();
        int errorPreCount = 0;
        int warningPreCount = 0;
        int recommendPreCount = 0;
        int infoPreCount = 0;

        int errorPostCount = 0;
        int warningPostCount = 0;
        int recommendPostCount = 0;
        int infoPostCount = 0;

        // Each check is rendered through the check template into one of eight buffers, chosen by
        // stage (pre or post) and severity. Its `checkID` is the container name, stage, severity
        // and a zero-based index within that bucket. For example, the second pre-stage warning in
        // `PDB1` gets `PDB1_pre_warning_1`.
        for (CheckResult cr : checksList.get(conName)) {
            // Clear map from previous check information
            map.clear();
            map.put("checkName", cr.getCheckName());
            map.put("fixAvailable", cr.isFixable() ? "YES" : "NO");
            map.put("action", processResult(cr.getAction()));
            map.put("brokenRule", processResult(cr.getBrokenRule()));
            map.put("rule", processResult(cr.getRule()));
            map.put("severity", cr.getSeverity().toString());
            map.put("stage", cr.getStage().toString());

            // Set severity color
            String color = "warning";
            if (cr.getSeverity() == Check.Severity.ERROR) {
                color = "error";
            } else if (cr.getSeverity() == Check.Severity.INFO) {
                color = "info";
            } else if (cr.getSeverity() == Check.Severity.RECOMMEND) {
                color = "recommend";
            }
            map.put("severityColor", color);
            // Merge check information
            if (cr.getStage() == Stage.PRECHECKS) {
                if (cr.getSeverity() == Check.Severity.ERROR) {
                    map.put("checkID", conName + "_pre_error_" + errorPreCount);
                    // The index is read into `checkID` before incrementing, so numbering starts at
                    // 0, which is the anchor `getSubList` links to.
                    errorPreCount++;
                    errorPreBuffer.append(mergeTags(check, map)).append(Constants.NEW_LINE);
                } else if (cr.getSeverity() == Check.Severity.WARNING) {
                    map.put("checkID", conName + "_pre_warning_" + warningPreCount);
                    warningPreCount++;
                    warningPreBuffer.append(mergeTags(check, map)).append(Constants.NEW_LINE);
                } else if (cr.getSeverity() == Check.Severity.RECOMMEND) {
                    map.put("checkID", conName + "_pre_recommend_" + recommendPreCount);
                    recommendPreCount++;
                    recommendPreBuffer.append(mergeTags(check, map)).append(Constants.NEW_LINE);
                } else if (cr.getSeverity() == Check.Severity.INFO) {
                    map.put("checkID", conName + "_pre_info_" + infoPreCount);
                    infoPreCount++;
                    infoPreBuffer.append(mergeTags(check, map)).append(Constants.NEW_LINE);
                }
            } else if (cr.getStage() == Stage.POSTCHECKS) {
                if (cr.getSeverity() == Check.Severity.ERROR) {
                    map.put("checkID", conName + "_post_error_" + errorPostCount);
                    errorPostCount++;
                    errorPostBuffer.append(mergeTags(check, map)).append(Constants.NEW_LINE);
                } else if (cr.getSeverity() == Check.Severity.WARNING) {
                    map.put("checkID", conName + "_post_warning_" + warningPostCount);
                    warningPostCount++;
                    warningPostBuffer.append(mergeTags(check, map)).append(Constants.NEW_LINE);
                } else if (cr.getSeverity() == Check.Severity.RECOMMEND) {
                    map.put("checkID", conName + "_post_recommend_" + recommendPostCount);
                    recommendPostCount++;
                    recommendPostBuffer.append(mergeTags(check, map)).append(Constants.NEW_LINE);
                } else if (cr.getSeverity() == Check.Severity.INFO) {
                    map.put("checkID", conName + "_post_info_" + infoPostCount);
                    infoPostCount++;
                    infoPostBuffer.append(mergeTags(check, map)).append(Constants.NEW_LINE);
                }
            }
        }
        // Set the number of entries in each category
        entryCount.put(conName + "_pre_error", errorPreCount);
        entryCount.put(conName + "_pre_warning", warningPreCount);
        entryCount.put(conName + "_pre_recommend", recommendPreCount);
        entryCount.put(conName + "_pre_info", infoPreCount);
        entryCount.put(conName + "_post_error", errorPostCount);
        entryCount.put(conName + "_post_warning", warningPostCount);
        entryCount.put(conName + "_post_recommend", recommendPostCount);
        entryCount.put(conName + "_post_info", infoPostCount);
        // Append check categories in order of stage and severity
        checksBuffer.append(errorPreBuffer);
        checksBuffer.append(warningPreBuffer);
        checksBuffer.append(recommendPreBuffer);
        checksBuffer.append(infoPreBuffer);
        checksBuffer.append(errorPostBuffer);
        checksBuffer.append(warningPostBuffer);
        checksBuffer.append(recommendPostBuffer);
        checksBuffer.append(infoPostBuffer).append(Constants.NEW_LINE);
        // Merge container name into html
        map.clear();
        // The same rendered checks fill both the `checks` and `checkEntries` placeholders, so the
        // container template may use either one.
        map.put("checks", checksBuffer.toString());
        map.put("containerName", conName);
        map.put("checkEntries", checksBuffer.toString());
        fResult.append(mergeTags(container, map));
        return fResult.toString();
    }

    /**
     * Replaces every `{{key}}` in `source` with its value from the map, returning a new string and
     * leaving the input unchanged. `HashMap` iteration order is unspecified. As a result, if one
     * value itself contains another key's `{{tag}}`, whether that tag gets replaced depends on
     * which entry is handled first.
     */
    private String mergeTags(String source, Map<String, String> map) {
        String tagValue = "";
        for (String tag : map.keySet()) {
            tagValue = map.get(tag);
            // If the tagValue is null, then skip it, because we can't put null into
            // String.replace(new String, String)
            if (tagValue != null) {
                // `String.replace` substitutes every occurrence of the tag, not just the first. A
                // tag with a null value is left in the output as literal `{{tag}}` text.
                source = source.replace("{{" + tag + "}}", tagValue);
            }
        }
        return source;
    }
}
