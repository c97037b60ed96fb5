/*
 * Builds a SQL execution environment for the target CDB, using its name as the SID under the given
 * Oracle home with the settings' SQL file directory on the path, and passes it with the logger to
 * DBValidable.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.Collections;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

public class TargetCDBValidator extends DBValidable {

    public TargetCDBValidator(String  targetCDB, String oracleHome, SettingsGear gear, UpgLogger logger) {
        super(logger, ExecuteSql.execNoConfig(new ExecutionEnv.ExecutionEnvBuilder(oracleHome)
                .oracleSid(targetCDB).oracleBase(" ")
                .setEnvPath(gear.getSqlFileDir())
                .build(), logger, Collections.emptyList()));
    }
}
