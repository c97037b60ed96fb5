package oracle.upgrade.autoupgrade.config.crafter;

import java.util.List;

import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

public interface Crafteable {

    /**
     * Creates final UpgradeConfig for future processing
     */
    public void craft(String dbEntry, UpgradeConfigBuilder configBuilder, SettingsGear settingsGear);

    /**
     * Tells if this crafter is valid or not
     *
     * @return true if is ok or false otherwise
     */
    public boolean isValid();

    /**
     * If is not valid tells why
     *
     * @return list with the errors
     */
    public List<String> errors();
}
