/*
 * Checks whether each tablespace has room to grow by what the upgrade needs, and can write PL/SQL
 * that grows the ones that lack it. checkCode and fixUpCode read the same tablespace list from the
 * engine and apply the same two tests in the same order, so the fixup targets exactly the
 * tablespaces the report lists. One test catches files that must be resized because autoextend is
 * off. The other catches files whose autoextend ceiling is below the space needed. getTotalSpace
 * gives the space needed, getMaxDataFileSize caps the resize values, and
 * undoTbsWithoutLocalUndoInPdb picks out undo tablespaces that are skipped.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.sql.SQLException;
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

@CheckInfo(contact = "dev_a", fixable = true, lastModified = "02/14/19")
public class tablespaces extends Check {

   /**
    * Sets this up as a warning-level precheck that runs in PDBs, offers a fixup and has no version
    * bounds.
    */
   public tablespaces(final ChecksEngine engine) {

      super(engine);
      this.PDBCompatible = true;
      this.fixable = true;
      this.minIncVersion = Constants.NONE;
      this.maxExcVersion = Constants.NONE;
      this.introducedInRelease = Version.V18;
      this.stage = Stage.PRECHECKS;
      this.severity = Severity.WARNING;
   }

   @Override
   public Action checkCode(String oh, String conName) throws SQLException {

      // Sizes on Tablespace are in megabytes: fixUpCode writes them with an M suffix, and they are
      // multiplied by Constants.c_mb before displayBytes.
      List<Tablespace> tbs = engine.tablespaces(conName);

      int inc_by_cnt = 0;

      List<String> tbsString = new ArrayList<>();
      for (Tablespace tb : tbs) {

         // A PDB's undo tablespace is not judged while the root will not have local undo.
         if(undoTbsWithoutLocalUndoInPdb(tb, conName)) {
            continue;
         }

         long total_space = getTotalSpace(tb, conName);

         // The first match wins: a tablespace that needs more room with autoextend off is marked
         // Extend, even if it would also fail the MAXBYTES test.
         String tbs_action;
         if (tb.getToIncrease() > 0 && !tb.isaFileHasAutoExtendOn()) {
            tbs_action = "Extend";
         } else if (tb.isaFileHasAutoExtendOn() && tb.getAvailable() < total_space) {
            tbs_action = "Adjust  datafileMAXBYTES";
         } else {
            tbs_action = "None";
         }

         if (!tbs_action.equals("None")) {
            inc_by_cnt++;
            // Twelve '@'-separated fields, in the same order as the header columns built below.
            tbsString.add(tb.getName() + "@" +
               tbs_action + "@" +
               engine.displayBytes(tb.getAllocatedToTbs() * Constants.c_mb) + "@" +
               engine.displayBytes(tb.getInUse() * Constants.c_mb) + "@" +
               engine.displayBytes(tb.getAutoExtendAvail() * Constants.c_mb) + "@" +
               engine.displayBytes(tb.getMinReqForUpgrade() * Constants.c_mb) + "@" +
               engine.displayBytes(tb.getAddAllocForUpgrade() * Constants.c_mb) + "@" +
               tb.getFileNameInTbs() + "@" +
               (tb.isaFileHasAutoExtendOn() ? "ENABLED" : "DISABLED") + "@" +
               tb.isTempTbs() + "@" +
               tb.isLocallyManaged() + "@" +
               tb.getContents());
         }//action
      }//for

      // With no rows the check passes, and no table is built or logged.
      if (inc_by_cnt == 0) {
         return Action.newJavaResult("SUCCESS");
      }
      String header = "Tablespace Name@"
         + "TBS Action@"
         + "Allocated Space@"
         + "Used Space@"
         + "Autoextend Size Available@"
         + "Minimum Size Required for Upgrade@"
         + "Additional Space to Allocate for Upgrade@"
         + "Filename in Tablespace@"
         + "Autoextend on@"
         + "Is TempDB@"
         + "Is Locally Managed@"
         + "Contents";

      // Serializes the rows under the header into one table string, which is both logged and
      // returned as the result.
      String reslt = engine.serializeTable(tbsString, "@", header);
      engine.getAutoUpgLogger().info("Tablespaces table\n" + reslt);
      return Action.newJavaResult(reslt);
   }

   @Override
   public Action fixUpCode(String oh, String conName, boolean run) throws SQLException {

      // Stays null when no tablespace needs a change, so the PL/SQL action carries no script.
      String checkCode = null;

      // Every statement is an execute immediate inside a single anonymous block, closed after the
      // loop.
      StringBuilder sbFixup = new StringBuilder("DECLARE\nBEGIN\n");

      List<Tablespace> tbs = engine.tablespaces(conName);

      int inc_by_cnt = 0;
      for (Tablespace tb : tbs) {

         // The skip and the two branches below mirror checkCode so that report and fixup agree.
         if(undoTbsWithoutLocalUndoInPdb(tb, conName)) {
            continue;
         }

         long total_space = getTotalSpace(tb, conName);

         // Queried for every tablespace that is not skipped, even those that end up unchanged; -1
         // means no cap.
         long max_space = getMaxDataFileSize(tb.getName(), conName);

         if (tb.getToIncrease() > 0 && !tb.isaFileHasAutoExtendOn()) {
            // Temporary tablespaces get a nested block that brings the tempfile online, followed
            // by a tempfile statement instead of a datafile statement.
            if (tb.getContents().equals("TEMPORARY")) {
               makeTempTBRW(sbFixup, tb.getName());
               // The file name's quotes are doubled because it sits inside the execute immediate
               // string literal.
               sbFixup.append("execute immediate 'alter database tempfile ''");
            } else {
               sbFixup.append("execute immediate 'alter database datafile ''");
            }

            sbFixup.append(tb.getFileNameInTbs()).append("'' resize ");
            // Adds a 10% margin: allocated 500 with 100 to increase gives 500 + 110 = 610 MB.
            long size = tb.getAllocatedToTbs() + (long) (tb.getToIncrease() * 1.1);
            // A positive max_space caps the value, so 610 becomes 600 when the limit is 600; -1
            // leaves it uncapped.
            size = max_space > 0 ? (size > max_space ? max_space : size) : size;
            sbFixup.append(size).append("M';\n");

            inc_by_cnt++;
         } else if (tb.isaFileHasAutoExtendOn() && tb.getAvailable() < total_space) {
            if (tb.getContents().equals("TEMPORARY")) {
               makeTempTBRW(sbFixup, tb.getName());
               sbFixup.append("execute immediate 'alter database tempfile ''");
            } else {
               sbFixup.append("execute immediate 'alter database datafile ''");
            }
            sbFixup.append(tb.getFileNameInTbs()).append("'' autoextend on maxsize ");

            // Raises the autoextend ceiling to 5% above the need: a total of 1000 gives maxsize
            // 1050 MB, capped the same way as a resize.
            long size = (long) (total_space * 1.05);
            size = max_space > 0 ? (size > max_space ? max_space : size) : size;
            sbFixup.append(size).append("M';\n");

            inc_by_cnt++;
         }

      }//for

      // The block is always closed, but the result is used only if at least one statement was
      // added.
      sbFixup.append(" END;\n/");

      if (inc_by_cnt > 0) {
         checkCode = sbFixup.toString();
      }

      return Action.newPlSqlAction(checkCode);
   }

   /**
    * Space needed is the minimum for upgrade, but undo also gets the engine's extra undo space.
    * That total is multiplied by NUM_PDBS_UPG_IN_PARALLEL when local undo will not be on. For
    * example, 200 + 300 with 4 parallel PDBs gives 2000.
    */
   private long getTotalSpace(Tablespace tb, String conName) throws SQLException {
      long total_space;
      if (tb.isUndoTbs()) {
         total_space = tb.getMinReqForUpgrade() + engine.get_addl_undo_space(conName);

         // get the parallel param
         int pdbs_para = Integer.parseInt(engine.val("NUM_PDBS_UPG_IN_PARALLEL"));
         // Without local undo the parallel PDB upgrades share this undo tablespace, hence the
         // multiplier; a value of 1 or less leaves the total unchanged.
         if (!engine.localUndoWillBeEnabledDuringUpgrade(conName) && pdbs_para > 1) {
            total_space = total_space * pdbs_para;
         }
      } else {
         total_space = tb.getMinReqForUpgrade();
      }
      return total_space;
   }

   /**
    * Returns the largest file size for the tablespace in megabytes, or -1 when the dictionary
    * returns no row.
    */
   private long getMaxDataFileSize(String tablespace, String conName) throws SQLException {

      // Single quotes in the name are doubled so the name stays one SQL literal; the query returns
      // block size and bigfile flag joined by '#'.
      String query = "SELECT BLOCK_SIZE||'#'||BIGFILE from sys.dba_tablespaces where tablespace_name='"
         + tablespace.replace("'", "''") + "';";
      long max_data_file_size;

      List<String> retList = sql.quickSQL(conName, query);

      if (retList != null && !retList.isEmpty()) {
         String retString = retList.get(0);
         String[] cols = retString.split("#");
         long block_size = Long.parseLong(cols[0]);
         boolean bigfile = cols[1].trim().equalsIgnoreCase("YES");

         // Bigfile and smallfile tablespaces use different block-count limits; each limit is
         // multiplied by the block size and divided by c_mb to match the megabyte sizes.
         if (bigfile) {
            max_data_file_size = (4294967295L * block_size) / Constants.c_mb;
         } else {
            max_data_file_size = (4194303L * block_size) / Constants.c_mb;
         }
      } else {
         logger.info(lang.entxt("TABLESPACES_CHECK"), lang.txt("TABLESPACES_CHECK"));
         // Callers treat a non-positive result as no cap.
         max_data_file_size = -1;
      }

      return max_data_file_size;
   }

   /**
    * Emits a nested block that puts the temporary tablespace's tempfile online before its resize
    * statement.
    */
   private void makeTempTBRW(StringBuilder sbFixup, String tbName) {
      sbFixup.append("BEGIN\n");
      sbFixup.append("EXECUTE IMMEDIATE 'ALTER TABLESPACE ").append(tbName).append(" tempfile online';\n");
      sbFixup.append("end;\n");
   }

   /**
    * True only in a CDB, for a non-root container's undo tablespace, when the root will not have
    * local undo during upgrade.
    */
   private boolean undoTbsWithoutLocalUndoInPdb(Tablespace tb, String conName) throws SQLException {
      return uc.isCdb() && !conName.equals("CDB$ROOT") && tb.isUndoTbs() && !engine
              .localUndoWillBeEnabledDuringUpgrade("CDB$ROOT");
   }
}
