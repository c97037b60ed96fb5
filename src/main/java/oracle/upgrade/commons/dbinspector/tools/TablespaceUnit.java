/*
 * Pairs a container name with its tablespace details, keyed by tablespace name or TMP_GROUP label.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.Map;

import oracle.upgrade.commons.pojos.Tablespace;

public class TablespaceUnit {
    final String conName;
    final Map<String, Tablespace> tablespacesMap;

    TablespaceUnit(String conName, Map<String, Tablespace> map) {
        this.conName = conName;
        this.tablespacesMap = map;
    }
}
