/*
 * Chain step that finds the log directory of each required database and queues it for archiving.
 * setupBaseDirForEachSid reads each configuration prefix whose sid is required and records the
 * sid, its home, its target CDB and its resolved log path. process then wraps each log path and
 * picks out the datapatch logs among its files. It passes the wrappers, the datapatch lists and
 * all four collections to the shared container before calling the next link.
 */
package oracle.upgrade.autoupgrade.config.links.ziplinks;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.commons.helpers.ZipUtils;

public class ZipSID extends ZipLink {

	private final String DATAPATCH_UPGRADE_LOG = "datapatch_upgrade.log";
	private final String DATAPATCH_NORMAL_LOG = "datapatch_normal.log";

	/**
	 * Maps sid to its source home, or to its target home when no source home is set; sids with
	 * neither are left out.
	 */
	private final Map<String, String> sidOracleHome = new HashMap<String, String>();
	private final List<String> allSIDPaths = new LinkedList<String>();
	private final Map<String, String> sidLogDir = new HashMap<String, String>();
	/**
	 * Maps each target CDB name to the target home of the prefix that named it; a later prefix
	 * with the same CDB overwrites the earlier one.
	 */
	private final Map<String, String> targetCDBSID = new HashMap<String, String>();

	private final List<String> sids = new LinkedList<String>();
	private ZipContainer zipContainer;

	@Override
	public void process(ZipContainer zipContainer) {

		this.zipContainer = zipContainer;

		// Log directory full path for each SID
		setupBaseDirForEachSid();

		// Add logs to the Writer for each SID
		for (Map.Entry<String, String> sidEntry : this.sidLogDir.entrySet()) {
			// HashMap order decides the order of SID wrappers in the archive, which may differ
			// from the configuration order kept in sids.
			ZipWrapper sidWrapper = new ZipWrapper();
			String sidPath = sidEntry.getValue();
			String choppedOffFile = ZipUtils.removeLastWord(sidPath);
			sidWrapper.addToWrapper(sidPath,choppedOffFile);

			List<String> datapatchUpgradeFiles = getDatapatchFiles(sidWrapper.getAbsoluteListOfFiles(), DATAPATCH_UPGRADE_LOG);
			List<String> datapatchNormalFiles = getDatapatchFiles(sidWrapper.getAbsoluteListOfFiles(), DATAPATCH_NORMAL_LOG);
			// Save file names into the ZipContainer to accomodate with a DataPatch summary for each SID
			zipContainer.addZipWrapperToList(sidWrapper);
			zipContainer.addDatapatchUpgradeFiles(datapatchUpgradeFiles);
			zipContainer.addDatapatchNormalFiles(datapatchNormalFiles);
		}
		zipContainer.setListOfSIDs(sids);
		zipContainer.setSIDOracleHome(sidOracleHome);
		zipContainer.setSIDLogDirParam(sidLogDir);
		zipContainer.setTargetsCDB(targetCDBSID);

		nextLink(zipContainer);
	}

	private List<String> getDatapatchFiles(List<String> sidFiles, final String datapatchLog) {
		List<String> datapatchFiles = new LinkedList<String>();

		for(String path : sidFiles) {
			// Substring match: any path that contains the log name anywhere, such as a name with
			// an added suffix, is kept.
			if (path.contains(datapatchLog)) {
				datapatchFiles.add(path);
			}
		}
		return datapatchFiles;
	}

	// This method to setup full path log directory for every SID
	private void setupBaseDirForEachSid() {
		FileParser parser = zipContainer.getParser();
		// Read prefixes to extract sid, source_home, target_home, target_cdb and the log directory
		for (String prefix : zipContainer.getPrefixes()) {
			String sid = parser.getPropertyValue(prefix,ConfigParameters.sid.getName());
			// A sid listed under two prefixes appears twice in sids, while the maps keep the
			// values of the last prefix.
			if (zipContainer.getRequiredSID().contains(sid)) {
				String sourceHome = parser.getPropertyValue(prefix,ConfigParameters.sourceHome.getName());
				String targetHome = parser.getPropertyValue(prefix,ConfigParameters.targetHome.getName());
				String oracleHome = (sourceHome != null) ? sourceHome : targetHome;
				String targetCdb = parser.getPropertyValue(prefix,ConfigParameters.targetCdb.getName());
				sids.add(sid);
				if (targetCdb != null)
					targetCDBSID.put(targetCdb,targetHome);     
				if (oracleHome != null)
					sidOracleHome.put(sid,oracleHome);

				// Resolve the log directory of this SID
				String autoupg_log_dir = this.zipContainer.getGear().getGlobalLogsBase();
				String log_dir = parser.getPropertyValue(prefix,ConfigParameters.logsDirectory.getName());
				log_dir = ZipUtils.parameterizedCheck(log_dir,autoupg_log_dir);
				String currentSIDPath = ZipUtils.getSIDPath(log_dir,autoupg_log_dir,sid);
				sidLogDir.put(sid,currentSIDPath);
				allSIDPaths.add(currentSIDPath);
			}
		}
	}
}
