/*
 * One step of a chain over a shared SettingsGear; process does the step's work and calls nextLink
 * to forward the gear, which ends quietly once no successor is set.
 */
package oracle.upgrade.autoupgrade.config;

public abstract class CLILink {
    
    private CLILink nextLink = null;

    protected final void setNextLink(final CLILink nextLink){
        this.nextLink = nextLink;
    }

    public abstract void process(SettingsGear context);

    protected CLILink getNextLink() {
        return nextLink;
    }

    protected void nextLink(SettingsGear context) {
        if (this.getNextLink() != null) {
            getNextLink().process(context);
        }
    }

}
