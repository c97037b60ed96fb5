/*
 * Holds one plug-in violation record. The constructor turns the textual cause, type and status
 * into enums and fails on any text it does not recognize. The accessors, hasCause and
 * matchesMessage let callers filter violations, and getReportableString and toString render them.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PluginViolation {

	private final String name;
	private final PluginCause cause;
	private final Type type;
	private final int errorNumber;
	private final int line;
	private final String message;
	private final Status status;
	private final String action;
	private final int conId;

	public enum PluginCause {
		APEX("APEX"),
		APP_ROOT_TO_PDB("Application Root to Non-Application PDB"),
		BLOCK_SIZE("block size"),
		COMPONENT("Option"),
		NONCDB_TO_PDB("Non-CDB to PDB"),
		SQLPATCH("SQL Patch"),
		VERSION_MISMATCH("VSN not match"),
		WALLET_KEY("Wallet Key Needed")
		;

		private final String causeText;

		PluginCause(String causeText) {
			this.causeText = causeText;
		}

		/**
		 * Compares the given text against each causeText, ignoring case, so "vsn NOT match" yields
		 * VERSION_MISMATCH. Unknown text throws IllegalStateException with no message, and null
		 * matches nothing.
		 */
		public static PluginCause deriveCause(String cause) {
			return Arrays.stream(PluginCause.values())
					.filter(c -> c.causeText.equalsIgnoreCase(cause))
					.findFirst()
					.orElseThrow(IllegalStateException::new);
		}

	}

	public enum Type {
		ERROR,
		WARNING
	}

	public enum Status {
		IGNORE,
		PENDING,
		RESOLVED
	}

	/**
	 * The cause, type and status strings are parsed here. Type and Status use valueOf, which is
	 * case-sensitive and needs the exact constant name, such as "ERROR" or "PENDING". Otherwise it
	 * throws IllegalArgumentException, or NullPointerException on null.
	 */
	public PluginViolation(String name, String cause, String type, int errorNumber, int line, String message, String status, String action, int conId) {
		this.name = name;
		this.cause = PluginCause.deriveCause(cause);
		this.type = Type.valueOf(type);
		this.errorNumber = errorNumber;
		this.line = line;
		this.message = message;
		this.status = Status.valueOf(status);
		this.action = action;
		this.conId = conId;
	}

	public String getName() {
		return name;
	}

	public PluginCause getCause() {
		return cause;
	}

	public Type getType() {
		return type;
	}

	public int getErrorNumber() {
		return errorNumber;
	}

	public int getLine() {
		return line;
	}

	public String getMessage() {
		return message;
	}

	public Status getStatus() {
		return status;
	}

	public String getAction() {
		return action;
	}

	public int getConId() {
		return conId;
	}

	/**
	 * Enum constants are singletons, so identity comparison is exact.
	 */
	public boolean hasCause(PluginCause cause) {
		return this.getCause() == cause;
	}

	/**
	 * Uses find(), so the pattern can match any part of the message. The message must be non-null.
	 */
	public boolean matchesMessage(Pattern pattern) {
		Matcher m = pattern.matcher(this.getMessage());
		return m.find();
	}

	/**
	 * Returns a (reportable) string with the name, container id, type, status
	 * and message, leaving out details such as line and error numbers.
	 */
	public String getReportableString() {
		// The fields are joined with single spaces, for example "X 3 ERROR PENDING some text".
		// Only the message is trimmed.
		return this.getName()
		       + " " + this.getConId()
		       + " " + this.getType()
		       + " " + this.getStatus()
		       + " " + this.getMessage().trim();
	}

	@Override
	public String toString() {
		// Renders each field as Label [value], with no separator between one bracketed field and
		// the next label.
		return "Name [" + getName()
		       + "]Cause [" + getCause()
		       + "]Type [" + getType()
		       + "]Erorr# [" + getErrorNumber()
		       + "]Line [" + getLine()
		       + "]Message [" + getMessage()
		       + "]Status [" + getStatus()
		       + "]Action [" + getAction()
		       + "]ConId [" + getConId()
		       + "]";
	}
}
