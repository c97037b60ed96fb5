/*
 * Orders fixup triggers for execution, lowest weight first. At equal weight each trigger gets a
 * class of 1, 2 or 4. Class 1 is a parallel fixup that has no root ordering, that runs in
 * CDB$ROOT, or that runs in a non-CDB. Class 2 is a parallel, ordered fixup in a non-root
 * container of a CDB. Class 4 is any serial fixup. Exactly one class bit is set, so root and
 * unordered parallel fixups come before ordered container fixups, and serial fixups come last.
 * Within class 2, when both triggers' root order is APP and the configuration has application
 * containers, the containers' upgrade levels decide the order.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.Comparator;

import oracle.upgrade.autoupgrade.dbupgrade.UpgradeLevel;
import oracle.upgrade.commons.helpers.AppUtils;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Comparator used to determine the order in which fixupTriggers are going to be executed.
 */
public class FixupTriggerComparator implements Comparator<FixUpTrigger> {

    private final UpgradeConfig uc;
    private final Stage stage;

    public FixupTriggerComparator(final UpgradeConfig uc, final Stage stage) {
        this.uc = uc;
        this.stage = stage;
    }

    @Override
    public int compare(FixUpTrigger o1, FixUpTrigger o2) {
        if (o1 == o2) {
            // If we point to the same object return equals
            return 0;
        }
        // Lower weights go first.
        if (o1.getWeight() != o2.getWeight()) {
            // Weight is compared first; for example, weight 1 sorts before weight 3 whatever the
            // containers are.
            return ((o1.getWeight() < o2.getWeight()) ? -1 : 1);
        }
        boolean o1Order1 = !o1.isSerialFixUp()
                && (o1.getConName().equals("CDB$ROOT") && o1.getRootOrder().useOrdering()
                || !o1.getRootOrder().useOrdering() || !this.uc.isCdb());
        boolean o2Order1 = !o2.isSerialFixUp()
                && (o2.getConName().equals("CDB$ROOT") && o2.getRootOrder().useOrdering()
                || !o2.getRootOrder().useOrdering() || !this.uc.isCdb());
        boolean o1Order2 = !o1.isSerialFixUp() && o1.getRootOrder().useOrdering()
                && !o1.getConName().equals("CDB$ROOT") && this.uc.isCdb();
        boolean o2Order2 = !o2.isSerialFixUp() && o2.getRootOrder().useOrdering()
                && !o2.getConName().equals("CDB$ROOT") && this.uc.isCdb();
        boolean o1order3 = o1.isSerialFixUp();
        boolean o2Order3 = o2.isSerialFixUp();

        // We compute ordering as the bitwise. This help us to avoid a long comparator.
        final int o1Order = (o1Order1 ? 0b00000001 : 0) + (o1Order2 ? 0b00000010 : 0) + (o1order3 ? 0b00000100 : 0);
        final int o2Order = (o2Order1 ? 0b00000001 : 0) + (o2Order2 ? 0b00000010 : 0) + (o2Order3 ? 0b00000100 : 0);

        if (o1Order != o2Order) {
            return (o1Order < o2Order) ? -1 : 1;
        }

        // Both root orders must be APP here; both containers must exist for the stage, or
        // orElseThrow raises IllegalStateException, and a lower UpgradeLevel value sorts first.
        if (o1.getRootOrder() == Check.RootOrder.APP && o2.getRootOrder() == Check.RootOrder.APP
                && o1Order == 2
                && AppUtils.hasAppContainers(this.uc)) {
            final UpgradeLevel appOrder1 = this.uc.getContainer(o1.getConName(), stage)
                    .orElseThrow(IllegalStateException::new).getUpgradeLevel();
            final UpgradeLevel appOrder2 = this.uc.getContainer(o2.getConName(), stage)
                    .orElseThrow(IllegalStateException::new).getUpgradeLevel();
            if (appOrder1 == appOrder2) {
                return 0;
            } else {
                return (appOrder1.getVal() < appOrder2.getVal() ? -1 : 1);
            }
        }

        return 0;
    }
}
