/*
 * Writes one stage's reports through ReportFactory into the directory for that stage. Each
 * instance holds either a check-result map or a fixup-result multimap, with the other field null,
 * depending on which static factory built it. createReports and createFixupsCheckReports pass the
 * check map to the factory and createFixupsReports passes the fixup results, so the method called
 * must match the factory used. One ReportFactory is reused across formats by changing its format
 * and name between generateReport calls, and each IOException is mapped to an error code.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.UPG1306;
import oracle.upgrade.autoupgrade.utils.errors.UPG1309;
import oracle.upgrade.autoupgrade.utils.errors.UPG1310;
import oracle.upgrade.autoupgrade.utils.errors.UPG1311;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.reports.ReportFactory;

class ReportAssistant {

    private final Language lang = Language.getInstance();
    private final SteadyData steadyData;
    /**
     * Null for instances built from a fixup-result multimap.
     */
    private final Map<String, List<CheckResult>> checkList;
    /**
     * Null for instances built from a check-result map.
     */
    private final Multimap<String, FixupResult> fixupsResult;
    private final Stage stage;
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    /**
     * Chosen by stage in the constructors: PRECHECKS, POSTCHECKS, PREFIXUPS and POSTFIXUPS each
     * map to their own directory.
     */
    private final String reportsBase;
    /**
     * Stays empty until createReports finishes the CFG report without an IOException.
     */
    private String checkListFile = "";

    /**
     * Check-result constructor; fixupsResult is left null.
     */
    private ReportAssistant(SteadyData steadyData, Map<String, List<CheckResult>> checkList, UpgLogger logger,
                    UpgradeConfig uc, Stage stage) {
        this.checkList = checkList;
        this.fixupsResult = null;
        this.steadyData = steadyData;
        this.stage = stage;
        this.logger = logger;
        this.uc = uc;
        switch (stage) {
            case PRECHECKS:
                reportsBase = uc.path(Directories.PRECHECKS_DIR.name());
                break;
            case POSTCHECKS:
                reportsBase = uc.path(Directories.POSTCHECKS_DIR.name());
                break;
            case PREFIXUPS:
                reportsBase = uc.path(Directories.PREFIXUPS_DIR.name());
                break;
            case POSTFIXUPS:
                reportsBase = uc.path(Directories.POSTFIXUPS_DIR.name());
                break;
            default:
                // Any other stage is rejected; the static factories here pass only the four
                // handled stages.
                throw new IllegalArgumentException(stage.name());
        }
    }

    /**
     * Fixup-result constructor; checkList is left null, so only createFixupsReports has data to
     * work from.
     */
    private ReportAssistant(SteadyData steadyData, Multimap<String, FixupResult> fixupsResult, UpgLogger logger,
                              UpgradeConfig uc, Stage stage) {
        this.checkList = null;
        this.fixupsResult = fixupsResult;
        this.steadyData = steadyData;
        this.stage = stage;
        this.logger = logger;
        this.uc = uc;
        switch (stage) {
            case PRECHECKS:
                reportsBase = uc.path(Directories.PRECHECKS_DIR.name());
                break;
            case POSTCHECKS:
                reportsBase = uc.path(Directories.POSTCHECKS_DIR.name());
                break;
            case PREFIXUPS:
                reportsBase = uc.path(Directories.PREFIXUPS_DIR.name());
                break;
            case POSTFIXUPS:
                reportsBase = uc.path(Directories.POSTFIXUPS_DIR.name());
                break;
            default:
                throw new IllegalArgumentException(stage.name());
        }
    }

    /**
     * Used by PreChecks with the check list after the checks have run.
     */
    static ReportAssistant newPreChecksAssistant(SteadyData steadyData, Map<String,
            List<CheckResult>> checkList,
                                          UpgradeConfig uc, UpgLogger logger) {
        return new ReportAssistant(steadyData, checkList, logger, uc, Stage.PRECHECKS);
    }

    /**
     * Overloaded with the Map version below; the argument type decides which constructor, and so
     * which field, is filled.
     */
    static ReportAssistant newPreFixupsAssistant(SteadyData steadyData,
                                                 Multimap<String,
                                                 FixupResult> fixupsResult,
                                                   UpgradeConfig uc, UpgLogger
                                                             logger) {
        return new ReportAssistant(steadyData, fixupsResult, logger, uc, Stage.PREFIXUPS);
    }

    static ReportAssistant newPostFixupsAssistant(SteadyData steadyData, Multimap<String,
            FixupResult> fixupsResult,
                                              UpgradeConfig uc, UpgLogger logger) {
        return new ReportAssistant(steadyData, fixupsResult, logger, uc, Stage.POSTFIXUPS);
    }

    static ReportAssistant newPreFixupsAssistant(SteadyData steadyData, Map<String,
            List<CheckResult>> checkList,
                                                 UpgradeConfig uc, UpgLogger logger) {
        return new ReportAssistant(steadyData, checkList, logger, uc, Stage.PREFIXUPS);
    }

    static ReportAssistant newPostFixupsAssistant(SteadyData steadyData, Map<String,
            List<CheckResult>> checkList,
                                                 UpgradeConfig uc, UpgLogger logger) {
        return new ReportAssistant(steadyData, checkList, logger, uc, Stage.POSTFIXUPS);
    }

    static ReportAssistant newPostChecksAssistant(SteadyData steadyData, Map<String,
            List<CheckResult>> checkList,
                                                 UpgradeConfig uc, UpgLogger logger) {
        return new ReportAssistant(steadyData, checkList, logger, uc, Stage.POSTCHECKS);
    }

    /**
     * Writes one XML report from the fixup results. It is named prefixups for PREFIXUPS and
     * postfixups for any other stage, and an IOException becomes UPG1306.
     */
    void createFixupsReports() throws AutoUpgException {
        ReportFactory reportFactory =
                new ReportFactory(fixupsResult, steadyData, logger, stage);
        reportFactory.setReportBase(reportsBase);
        logger.info(lang.entxt("RUNNING_REPORT", uc.getSID()));
        reportFactory.setFormat(ReportFactory.Format.XML);
        if (stage == Stage.PREFIXUPS) {
            reportFactory.setReportName("prefixups");
        } else
            reportFactory.setReportName("postfixups");
        try {
            reportFactory.generateReport();
        } catch (IOException e) {
            throw new UPG1306(e);
        }
        logger.info(lang.entxt("FINISHED_REPORT", uc.getSID()));
    }

    /**
     * Writes one XML report from the check map. It is named prechecks for PREFIXUPS and postchecks
     * for any other stage, and an IOException becomes UPG1306.
     */
    void createFixupsCheckReports() throws AutoUpgException {
        ReportFactory reportFactory =
                new ReportFactory(checkList, steadyData, logger, stage);
        reportFactory.setReportBase(reportsBase);
        logger.info(lang.entxt("RUNNING_REPORT", uc.getSID()));
        reportFactory.setFormat(ReportFactory.Format.XML);
        if (stage == Stage.PREFIXUPS) {
            reportFactory.setReportName("prechecks");
        } else
            reportFactory.setReportName("postchecks");
        try {
            reportFactory.generateReport();
        } catch (IOException e) {
            throw new UPG1306(e);
        }
        logger.info(lang.entxt("FINISHED_REPORT", uc.getSID()));
    }

    /**
     * Writes CFG, then HTML, then an XML report named upgrade only when global upgrade XML is
     * enabled, then a LOG report. The first IOException stops the remaining steps and throws
     * UPG1309, UPG1311, UPG1306 or UPG1310 for those formats in turn.
     */
    void createReports() throws AutoUpgException {
        ReportFactory reportFactory = new ReportFactory(checkList, steadyData, logger, stage);
        reportFactory.setReportBase(reportsBase);
        logger.info(lang.entxt("RUNNING_REPORT", uc.getSID()));

        // No report name is set before the CFG and HTML runs, so they use whatever name the
        // factory starts with.
        reportFactory.setFormat(ReportFactory.Format.CFG);
        try {
            reportFactory.generateReport();
            // Recorded only if CFG generation succeeds.
            checkListFile = reportFactory.getReportLocation();
        } catch (IOException e) {
            throw new UPG1309(e);
        }

        reportFactory.setFormat(ReportFactory.Format.HTML);
        try {
            reportFactory.generateReport();
        } catch (IOException e) {
            throw new UPG1311(e);
        }

        if (uc.isGlobalUpgradeXML()) {
            reportFactory.setFormat(ReportFactory.Format.XML);
            // This name stays on the factory, but the LOG step sets its own name next.
            reportFactory.setReportName("upgrade");
            try {
                reportFactory.generateReport();
            } catch (IOException e) {
                throw new UPG1306(e);
            }
        }

        reportFactory.setFormat(ReportFactory.Format.LOG);
        try {
            // The LOG report takes the lowercased database name; for example, ORCL becomes orcl.
            reportFactory.setReportName(uc.getDbName().toLowerCase());
            reportFactory.generateReport();
        } catch (IOException e) {
            throw new UPG1310(e);
        }
        logger.info(lang.entxt("FINISHED_REPORT", uc.getSID()));
    }

    /**
     * Returns an empty string if createReports has not yet written the CFG report.
     */
    String getCheckListFile() {
        return checkListFile;
    }
}
