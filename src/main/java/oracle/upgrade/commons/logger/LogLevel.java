/*
 * Defines the upgrade tooling's own java.util.logging levels, each taking the integer value of a
 * lower standard level, so any threshold compares against that shifted value; for example, a
 * handler set to Level.INFO (800) passes ERROR and above but drops WARNING (500).
 */
package oracle.upgrade.commons.logger;

import java.util.logging.Level;

public class LogLevel extends Level {
	private static final long serialVersionUID = 6512416323628616973L;

	public static LogLevel ALERT_ERROR = new LogLevel("ALERT_ERROR", Level.SEVERE.intValue());
	public static LogLevel FATAL = new LogLevel("FATAL", Level.WARNING.intValue());
	public static LogLevel ERROR = new LogLevel("ERROR", Level.INFO.intValue());
	public static LogLevel WARNING = new LogLevel("WARNING", Level.FINE.intValue());
	/**
	 * REPORT is FINER plus one (401), so a threshold of REPORT keeps reports while dropping INFO
	 * (400) and DEBUG (300).
	 */
	public static LogLevel REPORT = new LogLevel("REPORT", Level.FINER.intValue() + 1 );
	public static LogLevel INFO = new LogLevel("INFO", Level.FINER.intValue());
	public static LogLevel DEBUG = new LogLevel("DEBUG", Level.FINEST.intValue());

	protected LogLevel(String name, int value, String resourceBundleName) {
		super(name, value, resourceBundleName);
	}

	protected LogLevel(String name, int value) {
		super(name, value);
	}
}
