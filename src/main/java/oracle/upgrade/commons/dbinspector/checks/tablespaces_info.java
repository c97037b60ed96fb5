/*
 * Reports, for information only, the tablespaces that will grow during upgrade through autoextend
 * alone. No fixup is offered, and the check passes when none qualify. Qualifying tablespaces are
 * formatted as an '@'-separated table through the engine and logged.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.annotations.CheckInfo;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Tablespace;
import oracle.upgrade.commons.pojos.tracing.Stage;

@CheckInfo(contact = "dev_a", fixable = false, lastModified = "08/08/18")
public class tablespaces_info extends Check {

   public tablespaces_info(final ChecksEngine engine) {

      super(engine);
      this.PDBCompatible = true;
      this.fixable = false;
      this.minIncVersion = Constants.NONE;
      this.maxExcVersion = Constants.NONE;
      this.introducedInRelease = Version.V18;
      this.stage = Stage.PRECHECKS;
      this.severity = Severity.INFO;
   }

   @Override
   public Action checkCode(String oh, String conName) throws Exception {

      List<Tablespace> tbs = engine.tablespaces(conName);

      int inc_by_cnt = 0;

      List<String> tbsString = new ArrayList<>();
      for (Tablespace tb : tbs) {

         // Listed only when autoextend is on and the minimum needed lies strictly between
         // allocated and available. For example, allocated 500, needed 700 and available 2000
         // qualifies, but needed 2500 does not.
         if (tb.isaFileHasAutoExtendOn() && tb.getMinReqForUpgrade() > tb.getAllocatedToTbs()
                  && tb.getMinReqForUpgrade() < tb.getAvailable()) {
            inc_by_cnt++;
            // Four fields per row, matching the four header columns.
            tbsString.add(tb.getName() + "@" +
               engine.displayBytes(tb.getAllocatedToTbs() * Constants.c_mb) + "@" +
               engine.displayBytes(tb.getMinReqForUpgrade() * Constants.c_mb) + "@" +
               engine.displayBytes(tb.getAddAllocForUpgrade() * Constants.c_mb));
         }
      }//for

      if (inc_by_cnt == 0) {
         return Action.newJavaResult("SUCCESS");
      }

      String header =
         "Tablespace Name@Allocated@Minimum Required for Upgrade@Additional Space to Allocate for Upgrade";

      String result = engine.serializeTable(tbsString, "@", header);
      engine.getAutoUpgLogger().info("Tablespaces table\n" + result);

      return Action.newJavaResult(result);
   }
}
