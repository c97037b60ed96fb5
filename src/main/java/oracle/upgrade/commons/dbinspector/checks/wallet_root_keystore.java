/*
 * Flags in-place upgrades to Version.V19 or later of containers that use TDE when the
 * during-upgrade or after-upgrade parameter file lacks wallet_root or tde_configuration. Three
 * guards return SUCCESS early, before the engine reads any parameter file. On failure the result
 * carries both file locations joined by '#'.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "mjones", fixable = false, lastModified = "03/25/21")
public class wallet_root_keystore extends Check
{
    public wallet_root_keystore(ChecksEngine engine)
    {
        super(engine);

        this.PDBCompatible = true;
        this.fixable = false;
        this.minIncVersion = Constants.NONE;
        this.maxExcVersion = Constants.NONE;
        this.stage = Stage.PRECHECKS;
        this.severity = Check.Severity.WARNING;
    }

    @Override
    public Action checkCode(String oh, String conName)
        throws Exception
    {

        // Only perform check for in-place upgrades
        if (!uc.getWorkOption().isInPlaceUpgrade())
        {
            return Action.newJavaResult("SUCCESS");
        }

        // Only perform check for 19c or later
        if (Utilities.cmpVersions(uc.getTargetVersion(), Version.V19) < 0)
        {
            return Action.newJavaResult("SUCCESS");
        }

        // Only perform check if TDE is in use
        if (!engine.isTdeInUse(conName))
        {
            return Action.newJavaResult("SUCCESS");
        }

        // If 'during' containers have WALLET_ROOT and TDE_CONFIGURATION we should be OK
        String duringWalletRoot =
                engine.getParamFromPFile("wallet_root", PFileScope.DURING_UPGRADE);
        String duringTdeConfig =
                engine.getParamFromPFile("tde_configuration", PFileScope.DURING_UPGRADE);

        // A scope passes only when neither lookup returned null; an empty string still counts as
        // set.
        boolean duringOk = (duringWalletRoot != null) && (duringTdeConfig != null);

        // If 'after' containers have WALLET_ROOT and TDE_CONFIGURATION we should be OK
        String afterWalletRoot =
                engine.getParamFromPFile("wallet_root", PFileScope.AFTER_UPGRADE);
        String afterTdeConfig =
                engine.getParamFromPFile("tde_configuration", PFileScope.AFTER_UPGRADE);

        boolean afterOk = (afterWalletRoot != null) && (afterTdeConfig != null);

        // Both scopes must pass. If either file misses either parameter, the result names the
        // locations of both files, not just the failing one.
        if (duringOk && afterOk)
        {
            return Action.newJavaResult("SUCCESS");
        }

        // @formatter:off
        return Action.newJavaResult(
            PFileLocation.getDuringPFileLocation(uc) + 
            "#" + 
            PFileLocation.getAfterPFileLocation(uc));
        // @formatter:on
    }
}
