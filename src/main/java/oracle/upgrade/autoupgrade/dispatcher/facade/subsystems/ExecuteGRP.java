/*
 * Runs the Stage.GRP step by calling createGRP on a Grp built once in the constructor with the job
 * id and a true flag. The call sits between RUNNING and FINISHED status updates with an empty
 * message, so if createGRP throws, FINISHED is not recorded. stopNow calls killSwitch, which
 * forwards to the same Grp instance.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.v2.def.AutoUpgAction;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.rollback.Grp;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecuteGRP extends BackBone implements AutoUpgAction {
  private final UpgradeConfig    uc;
  private final UpgLogger        logger;
  private final Grp              grp;

  public ExecuteGRP(UpgradeConfig uc,
        UpgLogger logger, int jobId) {
    this.setJobId(jobId);
    this.uc           = uc;
    this.logger       = logger;
    this.grp          = new Grp(uc,logger,getJob().getJobId(),true);
  }

  @Override
  public boolean executeStage() throws AutoUpgException {
    // The value passed to createGRP is CDB$ROOT for a CDB and the SID otherwise, so a non-CDB with
    // SID ORCL yields ORCL.
    String conn = (uc.isCdb())?"CDB$ROOT":uc.getSID();
    updateAllFields(Stage.GRP,
            Operation.EXECUTING, Status.RUNNING,"");

    grp.createGRP(conn);

    updateAllFields(Stage.GRP,
            Operation.EXECUTING, Status.FINISHED,"");
    return true;
  }

  public void killSwitch() {
    grp.killSwitch();
  }

  @Override
  public void stopNow() {
    killSwitch();
  }
}
