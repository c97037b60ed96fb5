package oracle.upgrade.commons.logger;

import java.util.List;
import java.util.Objects;
import java.util.logging.Handler;
import java.util.logging.Logger;

import oracle.upgrade.commons.lang.Language;

public final class UpgLogger {

    private final Language lang = Language.getInstance();

    /**
     * Loggers for system files
     */
    private final List<Logger> sysFileAppenders;

    /**
     * Loggers for Local data files
     */
    private final List<Logger> localFileAppenders;

    /**
     * Loggers for issue/incident files
     */
    private final List<Logger> incidentAppenders;

    /**
     * Loggers for custom level files
     */
    private final List<Logger> customLevelFileAppenders;

    /**
     * Logger for console
     */
    private final Logger consoleAppender;

    private final boolean verbose;

    private final boolean debug;

    private static final int callStackDepth = 3;

    UpgLogger(Logger consoleAppender, List<Logger> sysFileAppenders, List<Logger> localFileAppenders,
              List<Logger> incidentAppenders, List<Logger> customLevelFileAppenders, boolean verbose, boolean debug) {
        this.consoleAppender = Objects.requireNonNull(consoleAppender);
        this.sysFileAppenders = Objects.requireNonNull(sysFileAppenders);
        this.localFileAppenders = Objects.requireNonNull(localFileAppenders);
        this.incidentAppenders = Objects.requireNonNull(incidentAppenders);
        this.customLevelFileAppenders = Objects.requireNonNull(customLevelFileAppenders);
        this.verbose = verbose;
        this.debug = debug;
    }

    private String callerInfo(int callStackDepth) {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        String className = trace[callStackDepth].getClassName();
        String methodName = trace[callStackDepth].getMethodName();
        className = className.substring(className.lastIndexOf(".") + 1);
        return " - " + className + "." + methodName;
    }

    public void stopLogger() {
        for (Handler handler : this.consoleAppender.getHandlers()) {
            handler.close();
            this.consoleAppender.removeHandler(handler);
        }
        this.removeAppenders(this.sysFileAppenders);
        this.removeAppenders(this.localFileAppenders);
        this.removeAppenders(this.incidentAppenders);
        this.removeAppenders(this.customLevelFileAppenders);
    }

    public void stopStageLogger() {
        for (Handler handler : this.consoleAppender.getHandlers()) {
            handler.close();
            this.consoleAppender.removeHandler(handler);
        }
        this.removeAppenders(this.sysFileAppenders);
        this.removeAppenders(this.customLevelFileAppenders);
    }

    List<Logger> getLocalLoggers() {
        return this.localFileAppenders;
    }

    List<Logger> getIncidentLoggers() {
        return this.incidentAppenders;
    }


    private void removeAppenders(List<Logger> loggers) {
        for (Logger appender : loggers) {
            for (Handler handler : appender.getHandlers()) {
                handler.close();
                appender.removeHandler(handler);
            }
        }
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isDebug() {
        return debug;
    }

    private void logRecord(LogLevel level, String message) {
        message += callerInfo(callStackDepth);
        this.consoleAppender.log(level, message);
        for (Logger appender : this.sysFileAppenders)
            appender.log(level, message);
        for (Logger appender : this.incidentAppenders)
            appender.log(level, message);
        for (Logger appender : this.customLevelFileAppenders)
            appender.log(level, message);
    }

    private void logRecord(LogLevel level, String message, String localeMessage) {
        message += callerInfo(callStackDepth);
        this.consoleAppender.log(level, message);
        for (Logger appender : this.sysFileAppenders)
            appender.log(level, message);
        for (Logger appender : this.localFileAppenders)
            appender.log(level, localeMessage);
        for (Logger appender : this.incidentAppenders)
            appender.log(level, message);
        for (Logger appender : this.customLevelFileAppenders)
            appender.log(level, message);
    }

    private void logRecord(LogLevel level, String message, Throwable x, String localeMessage) {
        message += callerInfo(callStackDepth);
        this.consoleAppender.log(level, message, x);
        for (Logger appender : this.sysFileAppenders)
            appender.log(level, message, x);
        for (Logger appender : this.localFileAppenders)
            appender.log(level, localeMessage);
        for (Logger appender : this.incidentAppenders)
            appender.log(level, message, x);
        for (Logger appender : this.customLevelFileAppenders)
            appender.log(level, message, x);
    }

    private void logRecord(LogLevel level, String message, Throwable x) {
        message += callerInfo(callStackDepth);
        this.consoleAppender.log(level, message, x);
        for (Logger appender : this.sysFileAppenders)
            appender.log(level, message, x);
        for (Logger appender : this.incidentAppenders)
            appender.log(level, message, x);
        for (Logger appender : this.customLevelFileAppenders)
            appender.log(level, message, x);
    }

    /**
     * Logs message at DEBUG level
     * Use for development purpose only, for logging any expression, like: checking values for equality, condition string
     * or integer comparisons, memory values
     *
     * @param message string to be recorded
     */
    public void debug(String message) {
        logRecord(LogLevel.DEBUG, message);
    }

    /**
     * Logs message at INFO level
     * Use for logging information
     *
     * @param message string to be recorded
     */
    public void info(String message) {
        logRecord(LogLevel.INFO, message);
    }

    /**
     * Logs message at WARNING level
     * Use for logging, warnings like, wrong values, fallen back default values, etc.
     *
     * @param message string to be recorded
     */
    public void warn(String message) {
        logRecord(LogLevel.WARNING, message);
    }

    /**
     * Logs message at ERROR level
     * Use for logging error conditions like, missing directory, invalid database,
     * invalid sid, bad connections, etc.
     *
     * @param message string to be recorded
     */
    public void error(String message) {
        logRecord(LogLevel.ERROR, message);
    }

    /**
     * Logs message at DEBUG level with caller name suffix.
     * Use for development purpose only, for logging any expression, like: checking values for equality, condition string
     * or integer comparisons, memory values
     *
     * @param message       string to be recorded
     * @param localeMessage localized string for the local files
     */
    public void debug(String message, String localeMessage) {
        logRecord(LogLevel.DEBUG, message, localeMessage);
    }

    /**
     * Logs message at INFO level with caller name suffix.
     * Use for logging information
     *
     * @param message       string to be recorded
     * @param localeMessage localized string for the local files
     */
    public void info(String message, String localeMessage) {
        logRecord(LogLevel.INFO, message, localeMessage);
    }

    /**
     * Logs message at WARNING level with caller name suffix.
     * Use for logging, warnings like, wrong values, fallen back default values, etc.
     *
     * @param message       string to be recorded
     * @param localeMessage localized string for the local files
     */
    public void warn(String message, String localeMessage) {
        logRecord(LogLevel.WARNING, message, localeMessage);
    }

    /**
     * Logs message at ERROR level with caller name suffix.
     * Use for logging error conditions like, missing directory, invalid database, invalid sid, bad connections, etc.
     *
     * @param message       string to be recorded
     * @param localeMessage localized string for the local files
     */
    public void error(String message, String localeMessage) {
        logRecord(LogLevel.ERROR, message, localeMessage);
    }

    /**
     * Logs message with exception at DEBUG level with caller name suffix.
     * Use for development purpose only, for logging any expression, like: checking values for equality, condition string
     * or integer comparisons, memory values
     *
     * @param message string to be recorded
     * @param x       Throwable object
     */
    public void debug(String message, Throwable x) {
        logRecord(LogLevel.DEBUG, message, x);
    }

    /**
     * Logs message with exception at INFO level with caller name suffix.
     * Use for logging information
     *
     * @param message string to be recorded
     * @param x       Throwable object
     */
    public void info(String message, Throwable x) {
        logRecord(LogLevel.INFO, message, x);
    }

    /**
     * Logs message with exception at WARNING level with caller name suffix.
     * Use for logging, warnings like, wrong values, fallen back default values, etc.
     *
     * @param message string to be recorded
     * @param x       Throwable object
     */
    public void warn(String message, Throwable x) {
        logRecord(LogLevel.WARNING, message, x);
    }

    /**
     * Logs message with exception at ERROR level with caller name suffix.
     * Use for logging error conditions like, missing directory, invalid database, invalid sid, bad connections, etc.
     *
     * @param message string to be recorded
     * @param x       Throwable object
     */
    public void error(String message, Throwable x) {
        logRecord(LogLevel.ERROR, message, x);
    }

    /**
     * Logs message with exception at DEBUG level with caller name suffix.
     * Use for development purpose only, for logging any expression, like: checking values for equality, condition string
     * or integer comparisons, memory values
     *
     * @param message       string to be recorded
     * @param x             Throwable object
     * @param localeMessage localized string for the local files
     */
    public void debug(String message, Throwable x, String localeMessage) {
        logRecord(LogLevel.DEBUG, message, x, localeMessage);
    }

    /**
     * Logs message with exception at INFO level with caller name suffix.
     * Use for logging information
     *
     * @param message       string to be recorded
     * @param x             Throwable object
     * @param localeMessage localized string for the local files
     */
    public void info(String message, Throwable x, String localeMessage) {
        logRecord(LogLevel.INFO, message, x, localeMessage);
    }

    /**
     * Logs message with exception at WARNING level with caller name suffix.
     * Use for logging, warnings like, wrong values, fallen back default values, etc.
     *
     * @param message       string to be recorded
     * @param x             Throwable object
     * @param localeMessage localized string for the local files
     */
    public void warn(String message, Throwable x, String localeMessage) {
        logRecord(LogLevel.WARNING, message, x, localeMessage);
    }

    /**
     * Logs message with exception at ERROR level with caller name suffix.
     * Use for logging error conditions like, missing directory, invalid database, invalid sid, bad connections, etc.
     *
     * @param message       string to be recorded
     * @param x             Throwable object
     * @param localeMessage localized string for the local files
     */
    public void error(String message, Throwable x, String localeMessage) {
        logRecord(LogLevel.ERROR, message, x, localeMessage);
    }

    /**
     * Logs message at INFO level: English text to console and files, localized text to the local files
     * Use for logging information
     *
     * @param StringKey ResourceId in the dictionary
     * @param values    Values for message parameters
     */
    public void infoBoth(String StringKey, Object... values) {
        logRecord(LogLevel.INFO, lang.entxt(StringKey, values), lang.txt(StringKey, values));
    }

    public void infoBoth(Throwable t, String StringKey, Object... values) {
        logRecord(LogLevel.INFO, lang.entxt(StringKey, values), t, lang.txt(StringKey, values));
    }

    /**
     * Logs message at WARNING level: English text to console and files, localized text to the local files
     *
     * @param StringKey ResourceId in the dictionary
     * @param values    Values for message parameters
     */
    public void warnBoth(String StringKey, Object... values) {
        logRecord(LogLevel.WARNING, lang.entxt(StringKey, values), lang.txt(StringKey, values));
    }

    public void warnBoth(Throwable t, String StringKey, Object... values) {
        logRecord(LogLevel.WARNING, lang.entxt(StringKey, values), t, lang.txt(StringKey, values));
    }

    /**
     * Logs message at ERROR level: English text to console and files, localized text to the local files
     *
     * @param StringKey ResourceId in the dictionary
     * @param values    Values for message parameters
     */
    public void errorBoth(String StringKey, Object... values) {
        logRecord(LogLevel.ERROR, lang.entxt(StringKey, values), lang.txt(StringKey, values));
    }

    public void errorBoth(Throwable t, String StringKey, Object... values) {
        logRecord(LogLevel.ERROR, lang.entxt(StringKey, values), t, lang.txt(StringKey, values));
    }
}
