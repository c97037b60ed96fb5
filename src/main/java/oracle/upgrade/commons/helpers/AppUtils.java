/*
 * Groups the containers listed in an UpgradeConfig into application-container models and answers
 * name-based membership questions about them for a given stage. buildAppConModels makes one AppCon
 * per application root that has no root con ID of its own, then attaches each other application
 * PDB to the AppCon whose root con ID matches. buildAppConModel rebuilds that whole list on every
 * call to find one root's model. The predicate helpers stream the PDB list and map each container
 * to a name through the config's stage-specific name function before comparing.
 */
package oracle.upgrade.commons.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.upgrade.commons.collect.AppCon;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Utility class for Application Containers
 */
public class AppUtils {
    private AppUtils() {
    }

    /**
     * Groups the application PDBs under their application roots.
     *
     * @param upgcfg {@link UpgradeConfig}
     * @return the list of application containers
     */
    public static List<AppCon> buildAppConModels(UpgradeConfig upgcfg) {
        List<Container> containersList = upgcfg.getPdbList();
        List<AppCon> containers = new ArrayList<>();
        // Only roots without a parent root con ID become model heads, so each later PDB has
        // exactly one candidate head per con ID.
        containersList.stream()
                .filter(c -> c.isApplicationRoot() && !c.getApplicationRootConID().isPresent())
                .forEach(container -> containers.add(new AppCon(container)));
        for (Container pdb : containersList) {
            // Non-application PDBs are skipped, and so are non-clone application roots, since they
            // are already heads.
            if (pdb.isNotAnApplicationPDB() || pdb.isApplicationRootNotClone()) {
                continue;
            }
            // A PDB with no root con ID is compared against -1. A PDB whose root is not a head in
            // this list is silently left out of every model.
            containers.stream()
                    .filter(appCon -> appCon.getAppRoot().getConId() == pdb.getApplicationRootConID().orElse(-1))
                    .findFirst()
                    .ifPresent(appCon -> appCon.add(pdb));
        }
        return containers;
    }

    /**
     * Returns the application container whose root is the given container.
     *
     * @param container the application root
     * @param upgcfg {@link UpgradeConfig}
     * @return the matching application container, if any
     */
    public static Optional<AppCon> buildAppConModel(Container container, UpgradeConfig upgcfg) {
        List<AppCon> containers = buildAppConModels(upgcfg);
        // This compares by reference, so the container must be the same object held in upgcfg's
        // PDB list; an equal copy yields an empty result.
        return containers.stream().filter(appcon -> appcon.getAppRoot() == container).findAny();
    }

    public static boolean pdbIsApplicationRoot(String conName, UpgradeConfig uc, Stage stage) {
        return uc.getPdbList().stream()
                .filter(Container::isApplicationRootNotClone)
                .map(uc.getPdbNameFunction(stage))
                .anyMatch(c -> c.equals(conName));
    }

    public static boolean hasAppContainers(UpgradeConfig uc) {
        return uc.getPdbList().stream()
                .anyMatch(c -> c.isApplicationPDB() || c.isApplicationRoot() || c.isApplicationSeed()
                        || c.isApplicationRootClone());
    }

    public static boolean pdbIsAppPDBClone(String conName, UpgradeConfig uc, Stage stage) {
        return uc.getPdbList().stream()
                .filter(Container::isApplicationRootClone)
                .map(uc.getPdbNameFunction(stage))
                .anyMatch(c -> c.equals(conName));
    }

    public static List<String> getNonApplicationPBDsList(UpgradeConfig uc, Stage stage) {
        return uc.getPdbList().stream()
                .filter(Container::isNotAnApplicationPDB)
                .map(uc.getPdbNameFunction(stage))
                .collect(Collectors.toList());
    }
}
