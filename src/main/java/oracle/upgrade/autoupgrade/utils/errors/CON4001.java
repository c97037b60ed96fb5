package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Database {0} currently has a status of {1}.  For {2} mode, open it with one of the following: {3}.")
public class CON4001 extends AutoUpgAbortException {

    /**
     * Build an AutoUpgrade exception with the values that replace placeholders in the Resource Bundle (i.e. {1} )
     *
     * @param values Values(or possibly null)
     */
    public CON4001(final Object... values) {
        super(values);
    }
}
