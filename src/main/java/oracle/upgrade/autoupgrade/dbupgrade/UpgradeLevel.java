/*
 * Five ordered upgrade levels, ZERO to FOUR, each carrying its matching integer value.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

public enum UpgradeLevel {
    ZERO(0),
    ONE(1),
    TWO(2),
    THREE(3),
    FOUR(4);

    private final int val;

    UpgradeLevel(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }
}
