/*
 * Base for console commands: run() always delegates to execute(), while overridable hooks tell the
 * caller whether to confirm first and whether to run detached.
 */
package oracle.upgrade.autoupgrade.console;

public abstract class Cmd implements Runnable {
	protected boolean requireConfirmation() { return false; }
	protected String question() { return "?"; }
	protected String defaultValue() { return negativeValue(); }
	protected String negativeValue() { return "N"; }
	protected String affirmativeValue() { return "Y"; }
	protected abstract void execute();
	protected boolean detach() { return false; }
	protected void synchronous() {}
	
	@Override
	public final void run() {
		execute();
	}
}
