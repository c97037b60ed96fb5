package oracle.upgrade.autoupgrade.install;

/**
 * Simple POJO to glue together the identified properties for a job.
 */
class InstallUnit
{
  final String dbName;
  final String goldImgLoc;
  final String targetHome;
  final String targetBase;

  InstallUnit(String dbName, String goldImgLoc, String targetHome, String targetBase)
  {
    this.dbName = dbName;
    this.goldImgLoc = goldImgLoc;
    this.targetHome = targetHome;
    this.targetBase = targetBase;
  }
}
