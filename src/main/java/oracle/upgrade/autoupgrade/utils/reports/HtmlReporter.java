/*
 * Renders a status dashboard for the current jobs as an HTML file. updateReport loads the
 * dashboard template from the classpath and builds a map of placeholder values, including a job
 * table from genTable. mergeTags substitutes those values into the template and sendToFile writes
 * the result. The table is read from the shared static AutoUpgMain.jobsTable and the Settings
 * singleton at call time, so each call reflects the jobs present at that moment.
 */
package oracle.upgrade.autoupgrade.utils.reports;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class HtmlReporter {

    private final Language lang = Language.getInstance();
    /**
     * The target file is fixed at construction. Each update rewrites it in full, since a
     * FileWriter opened without an append flag truncates the existing content.
     */
    private final File report;
    private final UpgLogger logger;

    public HtmlReporter(String targetFile, UpgLogger logger) {
        report = new File(targetFile);
        this.logger = logger;
    }

    public void updateReport() {
        final String layout = new ResourceFinder("autoupgrade/templates/dashboard.html").getResourceAsText();
        HashMap<String, String> map = new HashMap<>();
        map.put("title", "Autoupgrade Tool");
        map.put("date", new Date().toString());
        map.put("h1Title", "Current Upgrade Status");
        map.put("OS", System.getProperty("os.name"));
        map.put("menu", "Menu");
        // The content value is the complete table markup, built fresh on every call.
        map.put("content", genTable());
        map.put("copyrightYear", String.valueOf(Utilities.getCurrentYear()));
        String result = mergeTags(layout, map);
        sendToFile(report.getAbsolutePath(), result);
    }

    /**
     * Replaces every occurrence of "{{tag}}" with its value; for example "{{OS}}" becomes the
     * os.name property. Placeholders in the template that have no key in the map are left as
     * literal text.
     */
    private String mergeTags(String source, HashMap<String, String> map) {
        for (String tag: map.keySet()) {
            source = source.replace("{{" + tag + "}}", map.get(tag));
        }
        return source;
    }

    private void sendToFile(String target, String content) {
        BufferedWriter bw = null;
        FileWriter fw = null;

        // A failed write is only logged as a warning and does not reach the caller as an
        // exception.
        try {
            fw = new FileWriter(target);
            bw = new BufferedWriter(fw);
            bw.write(content);
        } catch (IOException e) {
            logger.warn(lang.entxt("HTML_REP_WRITE", target), e);
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException ex) {
                logger.warn(lang.entxt("IOEXCEP_CLOSE_RESORC", target), ex,
                        lang.txt("IOEXCEP_CLOSE_RESORC", target));
            }
        }
    }

    private String genTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("<table class=\"GeneratedTable\"><thead><tr>");
        sb.append("<th>").append("jobId").append("</th>");
        sb.append("<th>").append("DbName").append("</th>");
        sb.append("<th>").append("Stage").append("</th>");
        sb.append("<th>").append("Operation").append("</th>");
        sb.append("<th>").append("Status").append("</th>");
        sb.append("<th>").append("Details").append("</th>");
        sb.append("</tr></thead><tbody>");
        for (int jobId : AutoUpgMain.jobsTable.keySet()) {
            Job job = AutoUpgMain.jobsTable.get(jobId);
            String details = job.getErrorDetails();
            // Error details take precedence. The plain job details are shown only when the error
            // text is null or empty.
            if (details == null || details.equals("")) {
                details = job.getDetails();
            }
            // The job stores a database name, and the matching upgrade configuration supplies the
            // unique name shown in the DbName column.
            UpgradeConfig uc = Settings.getInstance().findUpgradeConfigFromSID(job.getDbname());
            sb.append("<tr>");
            sb.append("<td>").append(jobId).append("</td>");
            sb.append("<td>").append(uc.getDbUniqueName()).append("</td>");
            sb.append("<td>").append(job.getStageName()).append("</td>");
            sb.append("<td>").append(job.getOperationName()).append("</td>");
            sb.append("<td>").append(job.getStatusName()).append("</td>");
            // Details go inside pre so that multi-line text keeps its line breaks in the browser.
            sb.append("<td>")
                    .append("<pre>")
                    .append(details)
                    .append("</pre>")
                    .append("</td>");
            sb.append("</tr>");
        }
        sb.append("</tbody></table>");
        return sb.toString();
    }
}
