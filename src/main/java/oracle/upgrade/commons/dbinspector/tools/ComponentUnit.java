/*
 * Holds the result of ComponentTask for one container: its name, the component map keyed by
 * component id, and the MISC PDB information, exposed through package-level fields.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.Map;

import oracle.upgrade.commons.pojos.Component;

/**
 * All the information found related to Component
 * and the MISC PDB information.
 */
public class ComponentUnit {

    final String conName;
    final Map<String, Component> componentMap;
    final MiscPdbInfo miscPdbInfo;

    ComponentUnit(final String conName, final Map<String, Component> componentMap,
                         final MiscPdbInfo miscPdbInfo) {
        this.conName = conName;
        this.componentMap = componentMap;
        this.miscPdbInfo = miscPdbInfo;
    }
}
