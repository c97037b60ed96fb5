/*
 * Mutable pair of a container name and its upgrade percentage, kept as text rather than a number,
 * so callers supply and read the formatted value as it is.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * POJO for conName and percentage used for GUI
 */
public class UpgradePercentage {
    private String conName;
    private String percentage;

    public UpgradePercentage(String conName, String percentage) {
        this.conName = conName;
        this.percentage = percentage;
    }

    public String getConName() {
        return conName;
    }

    public void setConName(String conName) {
        this.conName = conName;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }
}
