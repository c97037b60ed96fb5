/*
 * Builds the component map for one container by merging the database's component registry with
 * per-version sizing data from a resource bundle, and attaches MISC PDB information. A version key
 * prefix is chosen from the SOURCE_VERSION constants, the block size is read from the root
 * container, and the registry rows are fetched as delimited strings and indexed by component id.
 * Every component id the bundle lists for that prefix is built first, taking its status and schema
 * from the registry row when one exists. Registry components that the bundle does not list are
 * added afterwards with no sizing data. MiscPdbTask then runs on the same thread, and both results
 * are wrapped in a ComponentUnit.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Component Task. This class has all the logic to return all the
 * components for a specific Database.
 */
public class ComponentTask implements Callable<ComponentUnit> {

    final String conName;
    private final ExecuteSql sql;
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final String queryDelimiter;
    private final ResourceBundle compInfo;
    private final Map<String, String> constants;

    public ComponentTask(final String conName, final ExecuteSql sql,
                         final UpgradeConfig uc, final UpgLogger logger,
                         final String queryDelimiter, ResourceBundle compInfo,
                         final Map<String, String>  constants) {
        this.conName = conName;
        this.sql = sql;
        this.uc = uc;
        this.logger = logger;
        this.queryDelimiter = queryDelimiter;
        this.compInfo = compInfo;
        this.constants = constants;
    }

    @Override
    public ComponentUnit call() throws Exception {
        String lowerVersion;
        String verSuffix;
        if (Integer.parseInt(constants
                .get("SOURCE_VERSION_0_DOTS")) >= Constants.START_VERSION_FOR_2_DIGIT_COMPARISON) {
            lowerVersion = constants.get("SOURCE_VERSION_0_DOTS") + "_0";
            verSuffix = "_full";
        } else {
            lowerVersion = constants.get("SOURCE_VERSION_3_DOTS").replace(".", "_");
            verSuffix = "";
        }
        
        // Read the database block size from the root container
        String blockSizeQuery = "SELECT value FROM sys.v$parameter "
                + "WHERE name = 'db_block_size';";
        // Always queried in CDB$ROOT, whatever conName is; only the exact trimmed value "16384"
        // sets the flag, which later doubles XDB's install size.
        String db_block_size = sql.simpleQuery("CDB$ROOT", blockSizeQuery);
        boolean is16KBlockSize = db_block_size.trim().equals("16384");

        // Get component information for those component that already exist.
        final String compQuery = String.format("SELECT r.cid || '" + queryDelimiter +
                "' ||        dbms_registry.status_name(r.status) || '" + queryDelimiter + "' ||"
                + "       r.version%s || '" + queryDelimiter + "' ||       r.schema# || '" +
                queryDelimiter + "' ||       u.name || '" + queryDelimiter + "' ||"
                + "       d.default_tablespace || '" + queryDelimiter + "' ||       r.prv_version%s || '" +
                queryDelimiter + "' ||       r.org_version%s || '" + queryDelimiter + "' ||       r.namespace"
                + " FROM sys.registry$ r JOIN sys.user$ u on u.user#=r.schema# LEFT OUTER JOIN sys"
                + ".dba_users d on d.username = u.name;", verSuffix, verSuffix, verSuffix);

        // For each component found on the DB.
        final List<String> compInfoFromDB = sql.quickSQL(conName, compQuery);
        // Each row holds nine delimited fields: cid, status name, version, schema number, schema
        // user, default tablespace, previous version, original version and namespace. The limit of
        // -1 keeps trailing empty fields so indexes 0 to 8 stay valid, and split treats
        // queryDelimiter as a regular expression. A repeated cid keeps the later row.
        final Map<String, String> compQueryMap = new HashMap<>();
        for (String componentRow : compInfoFromDB) {
            String[] componentsDB = componentRow.split(queryDelimiter, -1);
            String cid = componentsDB[0];
            compQueryMap.put(cid, componentRow);
        }

        // Collect the component ids known for this version
        HashSet<String> hs = new HashSet<String>();
        // Bundle keys have the form prefix.cid.field, for example "19_0.XDB.cname"; the prefix is
        // compared case-insensitively and the set removes duplicates, since each cid has several
        // fields.
        for (Enumeration<String> e = compInfo.getKeys(); e.hasMoreElements();) {
            String key = e.nextElement();
            String[] stringVals = key.split("\\.");
            if (lowerVersion.equalsIgnoreCase(stringVals[0])) {
                hs.add(stringVals[1]);
            }
        }

        // TreeMap keeps the components ordered by cid.
        final Map<String, Component> props = new TreeMap<>();
        for (String cid : hs) {
            // Retrieve data from the properties file
            String cname  = compInfo.getString(lowerVersion + "." + cid + ".cname");
            String script = compInfo.getString(lowerVersion + "." + cid + ".script");
            // Every listed field must be present and numeric: a missing key makes getString throw
            // MissingResourceException, and a bad number makes parseLong throw, which fails the
            // whole call.
            long sys_kbytes = Long.parseLong(
                    compInfo.getString(lowerVersion + "." + cid + ".sys_kbytes"));
            long sysaux_kbytes = Long.parseLong(compInfo.getString(
                    lowerVersion + "." + cid + ".sysaux_kbytes"));
            long def_ts_kbytes = Long.parseLong(compInfo.getString(
                    lowerVersion + "." + cid + ".def_ts_kbytes"));
            long ins_sys_kbytes = Long.parseLong(compInfo.getString(
                    lowerVersion + "." + cid + ".ins_sys_kbytes"));
            long ins_def_kbytes = Long.parseLong(compInfo.getString(
                    lowerVersion + "." + cid + ".ins_def_kbytes"));
            long archivelog_kbytes = Long.parseLong(compInfo.getString(
                    lowerVersion + "." + cid + ".archivelog_kbytes"));
            long flashbacklog_kbytes= Long.parseLong(compInfo.getString(
                    lowerVersion + "." + cid + ".flashbacklog_kbytes"));

            long pdb_archivelog_kb = Long.parseLong(compInfo.getString(
                    lowerVersion + "." + cid + ".pdb_archivelog_kbytes"));

            final String compRow = compQueryMap.get(cid);
            String status;
            String version;
            long numSchema;
            String schema;
            String def_ts;
            String prev_version;
            String orig_version;
            String namespace;
            boolean processed;
            boolean install;
            // Only components found in the registry get real status and schema data; they count as
            // processed unless they are APEX, not in the SERVER namespace, or REMOVED or REMOVING.
            if (compRow != null) {
                String[] componentsDB = compRow.split(queryDelimiter, -1);
                status = componentsDB[1];
                version = componentsDB[2];
                numSchema = Long.parseLong(componentsDB[3]);
                schema = componentsDB[4];
                def_ts = componentsDB[5];
                prev_version = componentsDB[6];
                orig_version = componentsDB[7];
                namespace = componentsDB[8];

                // Component is registered in the database.
                processed = !cid.equals(Component.CompId.APEX.getCompId()) && namespace.equals("SERVER")
                        && !status.equals("REMOVED") && !status.equals("REMOVING");
                install = false;
            } else {
                // Component is not registered in the database.
                boolean notPostUpgrade = !constants.get("C_ORACLE_HIGH_VERSION_4_DOTS")
                        .equals(constants.get("DB_VERSION_4_DOTS"));
                // An unregistered MISC component is still processed, with schema SYS and the SYS
                // default tablespace read from this container, but only when
                // C_ORACLE_HIGH_VERSION_4_DOTS differs from DB_VERSION_4_DOTS; every other
                // unregistered component is left unprocessed, with no schema.
                if (notPostUpgrade && cid.equals(Component.CompId.MISC.getCompId())) {
                    // MISC uses the default tablespace of SYS.
                    final String tsQuery = "SELECT default_tablespace FROM sys.dba_users"
                            + " WHERE username ='SYS';";
                    final String ret = sql.simpleQuery(conName, tsQuery);
                    processed = true;
                    schema = "SYS";
                    def_ts = ret;
                } else {
                    processed = false;
                    schema = null;
                    def_ts = null;
                }
                status = null;
                version = null;
                numSchema = 0L;
                install = false;
                namespace = "SERVER";
                prev_version = null;
                orig_version = null;
            }
            // With a 16K block size, XDB's ins_def_kbytes is doubled, so a bundle value of 1000 is
            // passed as 2000; all other sizes are passed unchanged.
            final boolean xdb16KBlockSize = is16KBlockSize && cid.equals(Component.CompId.XDB.getCompId());
            final Component comps = Component.newFullInstance(
                    cid, cname, version, status,
                    numSchema, schema, def_ts, script, processed, install,
                    sys_kbytes, sysaux_kbytes, def_ts_kbytes,
                    ins_sys_kbytes, xdb16KBlockSize ? ins_def_kbytes * 2 : ins_def_kbytes,
                    archivelog_kbytes, flashbacklog_kbytes,
                    pdb_archivelog_kb, namespace,
                    prev_version, orig_version);
            if (!props.isEmpty() && props.containsKey(cid)) {
                continue;
            }
            props.put(cid, comps);
        }
        // Second pass: registry components not known to the bundle are added through
        // newAppInstance, unprocessed and not marked for install, so the map covers every
        // registered component.
        for (Map.Entry<String, String> entry : compQueryMap.entrySet()) {
            if (props.containsKey(entry.getKey())) {
                // Skip components already built from the properties file.
                continue;
            }
            final String[] componentsDB = entry.getValue().split(queryDelimiter, -1);
            final String cid = componentsDB[0];
            final String status = componentsDB[1];
            final String version = componentsDB[2];
            final long numSchema = Long.parseLong(componentsDB[3]);
            final String schema = componentsDB[4];
            final String def_ts = componentsDB[5];
            final String prev_version = componentsDB[6];
            final String orig_version = componentsDB[7];
            final String namespace = componentsDB[8];
            final boolean processed = false;
            final boolean install = false;
            final Component comps = Component.newAppInstance(cid, version, status,
                    numSchema, schema, def_ts, processed, install, namespace,
                    prev_version, orig_version);
            props.put(cid, comps);
        }
        // We return the data with PDB information.
        Callable<MiscPdbInfo> pdbInfo = new MiscPdbTask(conName, uc, logger, sql, queryDelimiter);
        // The MISC PDB task runs synchronously here, so any exception it throws propagates out of
        // this call.
        return new ComponentUnit(conName, props, pdbInfo.call());
    }
}
