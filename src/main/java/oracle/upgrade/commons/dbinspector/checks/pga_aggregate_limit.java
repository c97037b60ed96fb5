/*
 * Ensures that the pga_aggregate_limit written to the during-upgrade and after-upgrade pfiles is
 * the same in both and not below a minimum derived from memory settings and the process count.
 * deriveMinVal computes that minimum from current parameter values. checkCode compares it with the
 * two pfile values and then with the live value. fixUpCode writes the minimum, in megabytes, to
 * both pfiles.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.io.PFileOperation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.tracing.Stage;

/*
 PGA_AGGREGATE_LIMIT has to have the same value during and after upgrade

 */
@CheckInfo(
    contact = "frealvar",
    fixable = true,
    lastModified = "02/20/19"
)
public class pga_aggregate_limit extends Check {

    public pga_aggregate_limit(ChecksEngine engine){
        super(engine);
        this.PDBCompatible = false;
        this.fixable = true;
        this.minIncVersion = Version.V121;
        this.maxExcVersion = Constants.NONE;
        this.introducedInRelease = Version.V122;
        this.stage = Stage.PRECHECKS;
        this.severity = Severity.ERROR;
    }

    /**
     * The base is memory_max_target when memory_target is set and non-zero, otherwise twice
     * pga_aggregate_target. That base is then raised to at least 2 GB, and to at least processes
     * times 3 MB (5 MB when cluster_database is TRUE). Example: a pga_aggregate_target of 1 GB
     * gives 2 GB, but 1000 processes in a cluster give 5000 MB, which wins. Values are parsed as
     * plain numbers, so a non-numeric value throws.
     */
    private long deriveMinVal (Parameter pgaAggregateLimit) {
        // Start by setting min allowed value
        long pga_limit_min = 0L;

        String tmp = engine.getParameterValue(("memory_target"));
        if (tmp != null && !tmp.equals("0")) {
            tmp = engine.getParameterValue(("memory_max_target"));
            if (tmp != null)
                pga_limit_min = Long.parseLong(tmp);
        }
        else {
            tmp = engine.getParameterValue(("pga_aggregate_target"));
            if (tmp != null && !tmp.equals("0"))
                pga_limit_min = 2*Long.parseLong(tmp);
        }
        long pga_limit_default_min = (long) engine.convertUnits(ChecksEngine.Unit.GB, 2, ChecksEngine.Unit.Bytes);
        if (pga_limit_min < pga_limit_default_min)
            pga_limit_min = pga_limit_default_min;

        int processes = Integer.parseInt(engine.getAllParameters().get("processes").getValue());
        int factor = (engine.getParameterValue(("cluster_database")).equalsIgnoreCase("TRUE") ? 5 : 3);
        long pga_limit_proc_min = (long) processes * (long) engine.convertUnits(ChecksEngine.Unit.MB, factor, ChecksEngine.Unit.Bytes);

        if (pga_limit_min < pga_limit_proc_min)
            pga_limit_min = pga_limit_proc_min;

        return pga_limit_min ;
    }

    @Override
    public Action checkCode(String oh, String conName) throws Exception {

        Parameter pgaAggregateLimit = engine.getAllParameters().get("pga_aggregate_limit");
        if (pgaAggregateLimit == null)
            return Action.newJavaResult("SUCCESS");

        // An unset limit (default or 0) and a limit missing from either pfile are left alone,
        // since there is nothing to align.
        if (pgaAggregateLimit.isDefault() || pgaAggregateLimit.getValue().equals("0"))
            return Action.newJavaResult("SUCCESS");

        String pgaAggregateLimitDuringValue = engine.getParamFromPFile("pga_aggregate_limit", PFileScope.DURING_UPGRADE);
        String pgaAggregateLimitAfterValue = engine.getParamFromPFile("pga_aggregate_limit", PFileScope.AFTER_UPGRADE);

        if (pgaAggregateLimitDuringValue == null)
            return Action.newJavaResult("SUCCESS");

        if (pgaAggregateLimitAfterValue == null)
            return Action.newJavaResult("SUCCESS");

        long pga_limit_min = deriveMinVal (pgaAggregateLimit);

        long pgaAggregateLimitDuring = engine.convertToBytes(pgaAggregateLimitDuringValue);
        long pgaAggregateLimitAfter = engine.convertToBytes(pgaAggregateLimitAfterValue);
        // Lets be glad we're fine !
        if (pgaAggregateLimitDuring == pgaAggregateLimitAfter && pgaAggregateLimitDuring >= pga_limit_min)
            return Action.newJavaResult("SUCCESS");

        // Even when the pfiles disagree or fall short, the check passes if the value currently in
        // the database already meets the minimum. Only otherwise is version#current#minimum
        // reported.
        long pgaLimitValue = Long.parseLong(pgaAggregateLimit.getValue());
        if (pgaLimitValue >= pga_limit_min)
            return Action.newJavaResult("SUCCESS");

        String result = engine.val("C_ORACLE_VERSION_REPORT") + "#" + pgaAggregateLimit.getValue() + "#" + pga_limit_min;

        return Action.newJavaResult(result);
    }

    @Override
    public Action fixUpCode(String oh, String conName, boolean run) throws Exception {
        if (run) {

            Parameter pgaAggregateLimit = engine.getAllParameters().get("pga_aggregate_limit");
            long pga_limit_min = deriveMinVal (pgaAggregateLimit);
            // The minimum is converted from bytes to whole megabytes and written with an M suffix,
            // for example 5000M. It replaces or adds the entry in both pfiles, so the two scopes
            // end up equal.
            String newSizeMB = (long) engine.convertUnits(ChecksEngine.Unit.Bytes, pga_limit_min, ChecksEngine.Unit.MB)+"M";
            engine.fixUpPfile(("pga_aggregate_limit"), newSizeMB, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
            engine.fixUpPfile(("pga_aggregate_limit"), newSizeMB, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
        }
        return Action.newJavaFix();
    }

}
