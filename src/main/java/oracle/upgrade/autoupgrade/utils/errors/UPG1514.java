package oracle.upgrade.autoupgrade.utils.errors;

import oracle.upgrade.commons.annotations.AutoUpgExceptionMsg;

/*
 * An error occurred while deserializing the database state
 */

@AutoUpgExceptionMsg(msg = "Error deserializing the database state")
public class UPG1514 extends AutoUpgRerunException {
    public UPG1514() {
    }

    public UPG1514(Throwable cause) {
        super(cause);
    }
}
