/*
 * Builds an UpgLogger from java.util.logging loggers: one console logger plus four lists of file
 * loggers (system, local, incident and custom-level). The directory constructor creates the log
 * directory if needed, and both constructors prepare the console logger switched off. Each
 * appender method opens an appending FileHandler under that directory and files the logger into
 * the list picked by its Appender type, and the share methods add loggers taken from an existing
 * UpgLogger. verbose, debug, consoleLevel and addConsoleFilter only record settings; create()
 * applies them to the console logger in a fixed order and passes every list to UpgLogger.
 */
package oracle.upgrade.commons.logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Builder class for UpgLogger
 */
public final class UpgLoggerBuilder {
    /**
     * Picks which of the four lists createCustomAppender adds a new file logger to; the final else
     * branch there handles CUSTOM_LEVEL.
     */
    private enum Appender {SYSTEM, LOCALE, INCIDENT, CUSTOM_LEVEL}
    /**
     * Stays null after the no-argument constructor, and then every appender method throws
     * IllegalArgumentException.
     */
    private String logsBase = null;
    private boolean verbose = false;
    private boolean debug = false;
    /**
     * Used by create() for both consoleLevel and addConsoleFilter; it stays DEBUG unless
     * consoleLevel is called.
     */
    private LogLevel consoleLevel = LogLevel.DEBUG;
    private Filter consoleFilter = null;
    /**
     * Set by consoleLevel; create() refuses to combine it with debug.
     */
    private boolean customConsoleLevel = false;

    // Line layout shared by every SimpleFormatter: timestamp, level, message and exception
    static {
        // In the pattern, %1$ is the record time down to milliseconds, %4$ the level name padded
        // to at least four characters, %5$ the message and %6$ any thrown exception; as a system
        // property it applies process-wide, not only to this builder's handlers.
        System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL %4$-4s %5$s %6$s%n");
    }

    private final List<Logger> sysFileAppenders = new ArrayList<>();

    private final List<Logger> incidentFileAppenders = new ArrayList<>();

    private final List<Logger> customLevelFileAppenders = new ArrayList<>();

    private final List<Logger> localFileAppenders = new ArrayList<>();

    /**
     * The name includes System.nanoTime() so that separate builders get separate loggers instead
     * of one shared through Logger.getLogger's by-name lookup.
     */
    private final Logger consoleAppender = Logger.getLogger("C" + System.nanoTime());

    public UpgLoggerBuilder(String logsBase) {
        this.logsBase = Objects.requireNonNull(logsBase);
        File base = new File(logsBase);

        // Passes when the path is already a directory, or else when mkdirs creates it; a path
        // naming an existing plain file fails both tests and throws.
        if(base.isDirectory() && base.exists() || base.mkdirs()) {
            setupConsole();
        } else {
            throw new IllegalStateException("Failed to create directory structure " + logsBase);
        }
    }

    //Used when the logsBase directory has not been defined.
    public UpgLoggerBuilder() {
        setupConsole();
    }

    /**
     * Both the ConsoleHandler and the logger start OFF, so nothing reaches the console until
     * create() lowers them; turning off parent handlers keeps records from also going to the root
     * logger's handlers.
     */
    private void setupConsole() {
        Handler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(LogLevel.OFF);
        consoleAppender.addHandler(consoleHandler);
        consoleAppender.setLevel(LogLevel.OFF);
        consoleAppender.setUseParentHandlers(false);
    }

    //Filter based on filter
    public UpgLoggerBuilder newCustomAppender(String logName, LogLevel level, Filter filter) {
        return createCustomAppender(logName, level, Appender.CUSTOM_LEVEL, filter);
    }

    //Filter based on log level
    public UpgLoggerBuilder newAppender(String logName){
        return createCustomAppender(logName, LogLevel.INFO, Appender.SYSTEM, null);
    }

    public UpgLoggerBuilder newIncidentsAppender(String logName) {
        return createCustomAppender(logName, LogLevel.WARNING, Appender.INCIDENT, null);
    }

    public UpgLoggerBuilder newLocalAppender(String logName) {
        return createCustomAppender(logName, LogLevel.INFO, Appender.LOCALE, null);
    }

    /**
     * Adds the loggers another UpgLogger already holds, so the logger built here writes to the
     * same local files without opening new ones.
     */
    public UpgLoggerBuilder shareLocalLoggers(UpgLogger originalLogger) {
        localFileAppenders.addAll(originalLogger.getLocalLoggers());
        return this;
    }

    public UpgLoggerBuilder shareIncidentLoggers(UpgLogger originalLogger) {
        incidentFileAppenders.addAll(originalLogger.getIncidentLoggers());
        return this;
    }

    private UpgLoggerBuilder createCustomAppender(String logName, LogLevel level, Appender type, Filter filter)  {
        if(logsBase == null)
            throw new IllegalArgumentException ("createCustomAppender - Log directory has not been defined");

        // Logger.getLogger returns the same logger for the same name, so calling an appender
        // method twice with one logName adds a second handler to that logger and lists it twice.
        String loggerName = logsBase + File.separator+logName;
        Logger logger = Logger.getLogger(loggerName);

        SimpleFormatter simpleFormatter = new SimpleFormatter();
        Handler handler = null;

        try {
            // The second argument opens the file in append mode, so earlier content is kept; the
            // path is passed as a FileHandler pattern.
            handler = new FileHandler(logsBase+File.separator+logName, true);
        } catch (IOException e) {
            throw new IllegalStateException("createCustonAppender - Error occurred when allocating FileHandler " + e.getMessage());
        }

        handler.setFormatter(simpleFormatter);
        // The level goes on both handler and logger; an incident appender at WARNING drops INFO
        // records at the logger before any handler sees them.
        handler.setLevel(level);
        logger.addHandler(handler);
        logger.setLevel(level);
        // Keeps file records from also going to parent handlers such as the default console.
        logger.setUseParentHandlers(false);

        // Set on the logger, so the filter applies to every handler attached to it.
        if (filter != null)
            logger.setFilter(filter);

        if(type.equals(Appender.LOCALE))
            localFileAppenders.add(logger);
        else if (type.equals(Appender.SYSTEM))
            sysFileAppenders.add(logger);
        else if (type.equals(Appender.INCIDENT))
            incidentFileAppenders.add(logger);
        else
            customLevelFileAppenders.add(logger);

        return this;
    }

    public UpgLoggerBuilder verbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public UpgLoggerBuilder consoleLevel(LogLevel level) {
        this.consoleLevel = Objects.requireNonNull(level);
        customConsoleLevel = true;
        return this;
    }

    public UpgLoggerBuilder addConsoleFilter(Filter consoleFilter) {
        this.consoleFilter = Objects.requireNonNull(consoleFilter);
        return this;
    }

    public UpgLoggerBuilder debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public UpgLogger create() {
        if (debug && customConsoleLevel)
            throw new IllegalStateException("create - Custom console level cannot be used with the debug option");

        // Debug shows only records at exactly DEBUG on the console and lowers each system file
        // logger and its handlers to DEBUG; local, incident and custom-level loggers keep their
        // levels.
        if (debug) {
            for (Handler handler : consoleAppender.getHandlers()) {
                handler.setLevel(LogLevel.DEBUG);
                handler.setFilter(new Filter() {
                    @Override
                    public boolean isLoggable(LogRecord record) {
                        return record.getLevel().equals(LogLevel.DEBUG);
                    }
                });
            }
            consoleAppender.setLevel(LogLevel.DEBUG);

            for (Logger logger : sysFileAppenders) {
                for (Handler handler : logger.getHandlers())
                    handler.setLevel(LogLevel.DEBUG);

                logger.setLevel(LogLevel.DEBUG);
            }
        }

        // Runs after the debug block, so with both flags set this accept-all filter replaces the
        // DEBUG-only one and the console shows DEBUG and above.
        if (verbose) {
            Handler[] handlers = consoleAppender.getHandlers();

            for (Handler handler : handlers) {
                handler.setLevel(LogLevel.DEBUG);
                handler.setFilter(new Filter() {
                    public boolean isLoggable(LogRecord record) {
                        return true;
                    }
                });
            }
            consoleAppender.setLevel(LogLevel.DEBUG);
        }

        // Console shows records at consoleLevel and above; this block runs after the verbose one,
        // so it overrides a verbose setup.
        if (customConsoleLevel) {
            for (Handler handler : consoleAppender.getHandlers()) {
                handler.setLevel(consoleLevel);
                handler.setFilter(new Filter() {
                    public boolean isLoggable(LogRecord record) {
                        return true;  //everything at this level should be enough
                    }
                });
            }
            consoleAppender.setLevel(consoleLevel);
        }

        // Runs last, so the caller's filter replaces any filter set above, on each handler and on
        // the logger itself; the level is consoleLevel, which is DEBUG unless consoleLevel was
        // called.
        if (consoleFilter != null) {
            for(Handler handler : consoleAppender.getHandlers()) {
                handler.setLevel(consoleLevel);
                handler.setFilter(consoleFilter);
            }
            consoleAppender.setLevel(consoleLevel);
            consoleAppender.setFilter(consoleFilter);
        }

        return new UpgLogger(consoleAppender, sysFileAppenders, localFileAppenders, incidentFileAppenders, customLevelFileAppenders, verbose, debug);
    }

}
