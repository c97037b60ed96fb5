/*
 * Tests how ParametersTask sorts parameter rows by the parameters resource bundle, using mocked
 * SQL and configuration. The classify helper builds a task for a CDB container, feeds it fixed
 * rows, runs it once and returns its parameterMap. Each test then checks the flags, new names, new
 * values or minimum values that the bundle gives each row.
 */
package oracle.upgrade.commons.dbinspector.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DbCpu;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/** ParametersTask's classification of a PDB's parameters (name:_:type:_:value:_:isdefault:_:isspecified rows) by the shipped bundle. */
class ParametersTaskTest {

    /**
     * Returns the task's result map, keyed by parameter name as given in the rows.
     */
    private static Map<String, Parameter> classify(String conName, String... rows) throws Exception {
        ExecuteSql sql = mock(ExecuteSql.class);
        // Any query that the task sends through the two-string quickSQL gets these same rows back,
        // whatever its text.
        when(sql.quickSQL(anyString(), anyString())).thenReturn(List.of(rows));
        UpgradeConfig uc = mock(UpgradeConfig.class);
        when(uc.isCdb()).thenReturn(true);
        when(uc.getCpu()).thenReturn(mock(DbCpu.class));
        // C_DEFAULT_PROCESSES is set to 300, the same value as the processes rows in both tests.
        // The memory parameter array is passed in at its maximum size with no records filled in.
        ParametersTask task = new ParametersTask(conName, ResourceBundle.getBundle("resources.preupgrade.config.parameters"),
                sql, mock(UpgLogger.class), uc, Stage.PRECHECKS, Map.of("C_DEFAULT_PROCESSES", "300"),
                new Memparameter_record_t[SteadyUtils.MEM_PARAMETER_MAX_SIZE]);
        // call() runs directly on the test thread, so its result is ready when it returns.
        return task.call().parameterMap;
    }

    @Test
    void obsoleteDeprecatedAndRenamedParametersAreToldApart() throws Exception {
        Map<String, Parameter> p = classify("PDB1", "processes:_:3:_:300:_:FALSE:_:TRUE",
                "o7_dictionary_accessibility:_:1:_:FALSE:_:FALSE:_:TRUE",
                "sec_case_sensitive_logon:_:1:_:TRUE:_:FALSE:_:TRUE",
                "background_dump_dest:_:2:_:/u01/trace:_:FALSE:_:TRUE",
                "cursor_sharing:_:2:_:SIMILAR:_:FALSE:_:TRUE",
                "audit_trail:_:2:_:DB:_:FALSE:_:TRUE");
        // obsolete (here: removed) against deprecated
        assertTrue(p.get("o7_dictionary_accessibility").isObsoleted());
        assertFalse(p.get("o7_dictionary_accessibility").isDeprecated());
        assertTrue(p.get("sec_case_sensitive_logon").isDeprecated());
        assertFalse(p.get("sec_case_sensitive_logon").isObsoleted());
        // Processes serves as the control: none of the three flags may be set for it.
        assertFalse(p.get("processes").isObsoleted() || p.get("processes").isDeprecated() || p.get("processes").isRenamed());
        // a rename to a new name, the value kept
        assertTrue(p.get("background_dump_dest").isRenamed());
        assertEquals("diagnostic_dest", p.get("background_dump_dest").getRenamedToName());
        assertFalse(p.get("background_dump_dest").hasNewValues());
        // a rename under the same name counts only with one of the old values
        assertTrue(p.get("cursor_sharing").isRenamed());
        // The map goes from the old value, SIMILAR, to its replacement, FORCE.
        assertEquals(Map.of("SIMILAR", "FORCE"), p.get("cursor_sharing").getNewValue());
        assertFalse(p.get("audit_trail").isRenamed());
    }

    @Test
    void aPgaAggregateTargetBelowTheMinimumGetsTheMinimumWhenOnlySgaTargetIsSet() throws Exception {
        Map<String, Parameter> p = classify("CDB$ROOT", "processes:_:3:_:300:_:FALSE:_:TRUE",
                "memory_target:_:6:_:0:_:TRUE:_:FALSE",
                "sga_target:_:6:_:2147483648:_:FALSE:_:TRUE",
                "pga_aggregate_target:_:6:_:33554432:_:FALSE:_:TRUE");
        // 64L * 1024 * 1024 is 67108864 bytes, twice the 33554432 in the row. Memory_target is 0
        // and marked default, so only sga_target (2147483648) is set.
        assertEquals(64L * 1024 * 1024, p.get("pga_aggregate_target").getMinValue());
    }
}
