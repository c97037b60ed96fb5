package oracle.upgrade.commons.dbinspector.tools;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.ContextStorage;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.FixupResult;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.Result;
import oracle.upgrade.commons.pojos.ResultGear;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Base class for upgrade Check items.
 */
@SuppressWarnings("squid:S1165")
public abstract class Check extends BackBone {

    protected final Language lang;
    {
        lang = Language.getInstance();
    }
    protected boolean PDBCompatible;
    protected boolean fixable;

    public Version getRemovedInRelease() {
        return removedInRelease;
    }

    public Version getIntroducedInRelease() {
        return introducedInRelease;
    }

    public enum Severity {
        INFO,
        WARNING,
        ERROR,
        RECOMMEND
    }

    public enum RunScope {
        PREUPGRADE,
        AUTOUPGRADE,
        ALL
    }

    public enum ExecutionMode {
        EXCLUSIVE, // Excludes all other concurrent check from being executed on a selected container.
        SHARED     // Allow other concurrent SHARED checks to be executed on the selected container.
    }

    public enum RootOrder {
        NOORDER, // Free run of the check.
        ROOTORDER, // Run on the root before similar Checks being executed on non-root containers.
        APP; // Run before all non-APP checks.

        public boolean useOrdering(){ return this!=NOORDER; }
    }

    /**
     * The stage a fixup belongs to: before the upgrade, after the upgrade, or a validation run.
     */
    public enum FixupStage {
        PRE,
        POST,
        VALIDATION
    }

    protected boolean alwaysRunFixup = false;
    protected Version minIncVersion, maxExcVersion, introducedInRelease;
    {
        introducedInRelease = Constants.NONE;
    }
    protected Version removedInRelease;
    {
        removedInRelease = Constants.NONE;
    }
    protected Stage stage;
    protected Severity severity;

    /**
     * create an adjusted texts with data that is read from the check run
     */
    private String[] messageData;
    private final String fixupName;
    protected static final String CHK_SUCCESS = "SUCCESS";
    protected static final String CHK_FAILURE = "FAILURE";
    /**
     * Scope in which the Check is run.
     */
    protected RunScope runScope = RunScope.ALL;

    /**
     * How is the Check executed. Exclusive (default)/Shared.
     */
    protected ExecutionMode mode = ExecutionMode.EXCLUSIVE;

    /**
     * Whether the fixup has to run serially instead of in parallel across containers.
     */
    protected boolean serialFixUp = false;
    /**
     * Weight of the check.
     */
    protected byte weight = 0;

    /**
     * In case of on root only fixups, this might need to run before other fixups.
     */
    protected RootOrder rootOrder = RootOrder.NOORDER;

    /**
     * When set to true the fixup is skipped if it already ran successfully before.
     */
    protected boolean skipFixupIfPreviouslySuccessful = false;

    /**
     * Maps the default thread count to the one used for this check; identity by default.
     */
    protected Function<Integer,Integer> parallelFactor = i->i;

    /**
     * Marks the check's fixup as belonging to the validation stage.
     */
    protected boolean isValidationCheck = false;

    protected static final String DELIMITER_CHAR = "#";
    private final long CHECK_TIME_OUT = -1;

    /**
     * Resource bundles holding the check texts, loaded once when the class is loaded.
     */
    private final static List<ResourceBundle> checksText = Collections.singletonList(
            ResourceBundle.getBundle("resources.preupgrade.config.preupgrade_messages")
    );

    protected final ExecuteSql sql;
    protected final Database db;
    protected final UpgLogger logger;
    private static final Pattern tablePattern =  Pattern.compile(".*<Tableout.*");
    protected final ChecksEngine engine;
    protected final UpgradeConfig uc;

    /**
     * Constructor getting a ChecksEngine reference that it can use to get ExecuteSql and Database object
     * @param engine
     */
    public Check(ChecksEngine engine){
        super();
        this.setJobId(engine.getJobID());
        this.engine = engine;
        this.fixupName = CheckUtils.getCheckName(this.getClass());
        this.logger = engine.getAutoUpgLogger();
        this.uc = engine.getUpgradeConfig();
        this.sql = engine.sql;
        this.db = engine.db;
    }

    /**
     * Implement the code that will be checking the DB for the {@link Check} to determine
     * if fixup needs to be used.
     *
     * Returns either the Action, as internal JAVA (e.g. "SUCCESS" or "FAILURE") or
     * a SQL which returns the success or failure of the fixup requirement.
     *
     * @param oh
     * @param conName
     * @return
     */
    public abstract Action checkCode(String oh, String conName) throws Exception;

    /**
     * Implement the code that will be called to execute the action of the fixup.
     * Returns an Action with the SQL to run.
     *
     * When run is false only the action is requested; nothing should be changed in the DB.
     *
     * @param oh
     * @param conName
     * @return
     */
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        //Default impl. does nothing.
        return null;
    }

    /**
     * Execute the fixup action. In this case the Action contains the SQL to run.
     *
     * @param oh
     * @param conName
     * @return
     */
    final FixupResult runFix(String oh, String conName) {

        String errorMessage = "";
        boolean runtimeError = false;

        try {
            //Get fixup action from the check
            Action fixUpAction = fixUpCode(oh, conName, true);

            if(fixUpAction.getType() == Action.Type.JAVA){
                // JAVA fixups do their work in the fixUpCode method itself.
            }
            else {
                String outHeader = "# " + fixupName;
                List<String> out = sql.quickSQL(conName,fixUpAction.getCode(),CHECK_TIME_OUT);
                out.add(0, outHeader);

                // Log the fixup output (for record keeping)
                logger.info(String.join(Constants.NEW_LINE, out));
            }
        }
        catch (InterruptedException ie) {
            errorMessage += Utilities.formatTrace(ie);
            runtimeError = true;
            Thread.currentThread().interrupt();
        }
        catch (Exception e){
            errorMessage += Utilities.formatTrace(e);
            runtimeError = true;
        }

        addFixupJobContext(conName, errorMessage);

        // Return the result
        return new FixupResult(fixupName, conName, errorMessage, runtimeError);
    }

    /**
     * Execute the Check. Code either uses its own output with .equals CHK_SUCCESS
     * to determine pass or .equals CHK_FAILURE or some SQL that must conform to the same.
     *
     * By code or SQL, code in implemented in the Check class method: checkCode.
     * This is SQL can be fetched by a quickSQL call.
     *
     * After running a ResultGear object is returned back to the caller, containing
     * the results and other items related to the Check run that may have been needed
     * for fix up.
     *
     * @param oh: Oracle DB Home to initially run from
     * @param conName: PDB name this will be run against
     *
     * @return the result of the check run
     */
    public final ResultGear presentInDb(String oh, String conName) {

        long checkExecutionStart = System.currentTimeMillis();

        Action checkAction = null;
        Action fixUpAction = null;
        // RULE, BROKEN_RULE and ACTION texts
        final HashMap<String, String> data   = new HashMap<>();
        Result action = new Result();
        Result rule = new Result();
        Result brokenRule = new Result();
        String errorMessage = null;
        boolean executionError = false; // if error actual execution failure

        // assuming default failure, so if false can use !success to check
        // otherwise if truth can use success
        boolean success = false;
        String NORESULT = "NOTHING";

        try {
            //Get check action from the check
            checkAction = checkCode(oh, conName);
            String checkResult;
            if(checkAction.getType() == Action.Type.JAVA){
                checkResult = checkAction.getCode();
            }
            else {
                checkResult = sql.quickSQL(conName, checkAction.getCode(), CHECK_TIME_OUT)
                        .stream()
                        .findFirst()
                        .orElse(NORESULT);
            }

            if(checkResult.equals(NORESULT)){
                throw new Exception(fixupName + " failed running on " + conName);
            }

            success = checkResult.equals(CHK_SUCCESS);

            // Either success, or failure with optional message data.
            if(!success){
                // We have message data prepared by the check.
                if(!checkResult.equals(CHK_FAILURE)){
                    setMessageData(checkResult);
                }

                String RULE = "CHECK." + fixupName + ".RULE";
                String BROKEN_RULE = "CHECK." + fixupName + ".BROKEN_RULE";
                String ACTION = "CHECK." + fixupName + ".ACTION";
                String rawRule = getStringFromKey(RULE);
                String rawAction = getStringFromKey(ACTION);
                String rawBrokenRule = getStringFromKey(BROKEN_RULE);
                data.put("RULE", rawRule);
                data.put("BROKEN_RULE", rawBrokenRule);
                data.put("ACTION", rawAction);

                // On failure get the fixupAction
                fixUpAction = fixUpCode(oh, conName, false);

                // convert Rule,Action and Broken Rule into Result structures
                action = packageResult(rawAction);
                rule = packageResult(rawRule);
                brokenRule = packageResult(rawBrokenRule);

            }
        }
        catch (Exception e){
            // Error running the actual CHECK (not the fixup script).
            logger.warn("Error executing check "+fixupName+"["+conName+"]");
            logger.debug("Error executing check "+fixupName+"["+conName+"]");
            errorMessage = Utilities.formatTrace(e);
            executionError = true;
        }

        // If this check has message data then we pass it along.

        List<String> tmp = messageData != null ? Arrays.asList(messageData) : new ArrayList<>();

        return new ResultGear(success, conName, errorMessage,
                executionError, //fatal runtime error
                new CheckResult(this, // Check needed as a ref to validate the result
                        checkAction, // Details on the check itself and the associated sql/java
                        fixUpAction, // same action in case of fixup
                        data, // RULE, BROKEN_RULE and ACTION texts
                        action, // SHOULD/ACTION
                        rule, // RULE
                        brokenRule, // BROKEN_RULE
                        tmp), // message data of the check
                fixupName, // We record the name of the check
                checkExecutionStart // Tag ResultGear with the start time
        );
    }

    /**
     * repackages the input in case it has tabular segment and extracts tabular data from the input;
     * otherwise acts as one to one proxy for input
     *
     * @param input input results that may contain tabular segment
     * @return instance of {@link Result} that contains properly structured image of the input
     */
    private Result packageResult(String input) {
        if(!input.contains("TT[")){
            return new Result(input);
        }

        List<List<String>> table = new ArrayList<>();

        // using basic system of removing TT[ and ] to package results
        int tPoint = input.indexOf("TT[");
        String text = input.substring(0, tPoint);
        String plainTable = input.substring(tPoint + "TT[".length()).replaceFirst("]\\s*$", "");
        String[] rows = plainTable.split("\n");
        for(String row :rows){
            List<String> itemsInRow = new ArrayList<> (Arrays.asList(row.split("\\|")));
            table.add(itemsInRow);
        }
        return new Result(text, table);
    }

    /**
     * Records the fixup outcome in the job context: the error message, or "N/A" when there was none.
     *
     * @param conName
     * @param errorMessage
     */
    private void addFixupJobContext(String conName, String errorMessage){
        addJobContext(CheckUtils.getFixupJobContextKey(this.getClass(), conName), errorMessage != null && !errorMessage.equals("") ? errorMessage : "N/A");
    }

    /**
     * Sets the message data that will be used by getStringFromKey(key) in order to update placeholders in the message
     * @param messageData
     */
    private void setMessageData(String messageData) {
        this.messageData = messageData.split(DELIMITER_CHAR, -1);
    }

    public String getCheckName(){
        return this.fixupName;
    }

    /**
     * Runs a script that does not support being re-executed, ignoring the known errors
     * a repeated execution raises.
     *
     * @param sqlScript the plsql script to run
     * @param conName the con name for executing the sqlScript
     */
    protected void runNotReRunnableScript(String sqlScript, String conName) throws SQLException {
        try {
            sql.quickSQL(conName,sqlScript);
        } catch (java.sql.SQLException sqlErr) {
            List<String> ignorableErrors = Arrays.asList(new String[]{"04043", "01432", "00942"});
            Pattern pattern = Pattern.compile("^\\.?ORA-(\\d+).*$");
            boolean ignorableFound = false;
            for(String line : sqlErr.getMessage().split(Constants.NEW_LINE)){
                Matcher m = pattern.matcher(line);
                if(m.find()){
                    String errCode = m.group(1);
                    if(!ignorableErrors.contains(errCode)){
                        // If a single code is found that is not in the list we cannot ignore this error
                        throw sqlErr;
                    }
                    ignorableFound = true;
                }
            }
            if(!ignorableFound){
                throw sqlErr;
            }
        }
    }

    private String getStringFromKey(String key) {

        String txt = findTextInResources(key);
        if ( messageData != null ) {
            int idx = 0;
            int sIdx = 1;
            while (idx < messageData.length){
                Matcher matcher = tablePattern.matcher(txt);
                if(matcher.find() && messageData[idx].startsWith("TT[")) {
                    // The text contains a Tableout keyword and the payload is a table,
                    // so the content is simply replaced with the table data.
                    txt = messageData[idx];
                }
                else {
                    txt = txt.replace("{" + sIdx + "}", messageData[idx]);
                }

                idx++;
                sIdx++;
            }
        }

        return txt;
    }

    /**
     * Method that iterates through the internal storage of ResourceBundle structures
     * in order to find the provided key
     *
     * This method returns the first found localized text.
     *
     * @param key
     * @return
     */
    private String findTextInResources(String key) {
        for(ResourceBundle rb: checksText){
            if(rb.containsKey(key)){
                return rb.getString(key);
            }
        }
        return "TEXT_NOT_FOUND_" + key;
    }

    /* -------------------------- Getters ------------------------- */

    public boolean isPDBCompatible() {
        return PDBCompatible;
    }

    public boolean isFixable() {
        return fixable;
    }

    public boolean isAlwaysRunFixup() { return alwaysRunFixup; }

    public Version getMinIncVersion() {
        return minIncVersion;
    }

    public Version getMaxExcVersion() {
        return maxExcVersion;
    }

    public Stage getStage() {
        return stage;
    }

    public Severity getSeverity() {
        return severity;
    }

    public RunScope getRunScope() {
        return runScope;
    }

    public boolean isSerialFixUp() { return serialFixUp; }

    public byte getWeight() {
        return weight;
    }

    public UpgLogger getLogger(){
        return logger;
    }

    public ExecutionMode getMutexMode() {
        return mode;
    }

    public RootOrder getRootOrder() { return rootOrder; }

    public FixupStage getFixupStage() {
        if(isValidationCheck) return FixupStage.VALIDATION;

        if(stage.isPre()) return FixupStage.PRE;
        else return FixupStage.POST;
    }

    public static class CheckUtils {

        /**
         * The check name is a simplified form that we can use to store and look up information from the
         * Job object. It returns the name of the Class in UPPERCASE without package name.
         *
         * @param checkClass
         * @return
         */
        public static String getCheckName(Class<? extends Check> checkClass) {
            return Utilities.getClassName(checkClass).toUpperCase();
        }

        /**
         * Returns the key to find the result of the fixup execution.
         *
         * @param checkClass
         * @param conName
         * @return
         */
        private static String getFixupJobContextKey(Class<? extends Check> checkClass, String conName) {
            return String.format("fixup-%s-%s", getCheckName(checkClass), conName);
        }

        public static boolean fixupWasSuccessful(Job job, Class<? extends Check> checkClass, String conName) {
            return job.getJobContext(getFixupJobContextKey(checkClass, conName)).orElse("").equals("N/A");
        }

        public static boolean fixupWasSuccessful(ContextStorage contextStorage, Class<? extends Check> checkClass, String conName) {
            return contextStorage.getJobContext(getFixupJobContextKey(checkClass, conName)).orElse("").equals("N/A");
        }

        /**
         * Looks first into the stored context of a previous job, then into the context of the given job.
         *
         * @param job context holder which is queried by {@link #fixupWasSuccessful(Job, Class, String)} method
         * @param checkClass class for check that is being validated for the identity
         * @param conName name of the pdb to check
         * @return boolean truth if check successful or false otherwise
         */
        public static boolean fixupSuccessfulInPreviousJobOrThisOne(Job job, UpgradeConfig upgcfg, UpgLogger logger, Class<? extends Check> checkClass, String conName) {
            ContextStorage contextStorage = new ContextStorage(job, upgcfg, logger);
            return fixupWasSuccessful(contextStorage, checkClass, conName) || fixupWasSuccessful(job, checkClass, conName);
        }
    }
}
