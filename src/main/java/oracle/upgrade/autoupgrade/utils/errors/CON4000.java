package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

@AutoUpgExceptionMsg(msg = "Database {0} shutdown or open with incorrect binaries for {1}. Ensure it is open with {2}")
public class CON4000 extends AutoUpgAbortException {

    /**
     * Build an AutoUpgrade exception with the values that replace placeholders in the Resource Bundle (i.e. {1} )
     *
     * @param values Values(or possibly null)
     */
    public CON4000(final Object... values) {
        super(values);
    }
}
