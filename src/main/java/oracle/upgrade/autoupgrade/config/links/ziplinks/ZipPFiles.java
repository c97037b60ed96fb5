/*
 * Final step of the chain: gathers parameter files named in the user configuration and archives
 * them under a custom_pfiles folder. Global settings come from the config file's global section
 * and go under custom_pfiles/global_pfiles/. Per-database settings come from each prefix whose sid
 * is required and go under custom_pfiles/<sid>/. Each existing file becomes its own ZipWrapper in
 * the shared container; process then writes the archive and throws BootStopRequest, so no next
 * link runs.
 */
package oracle.upgrade.autoupgrade.config.links.ziplinks;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.autoupgrade.config.FileParser;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.ZipUtils;

public class ZipPFiles extends ZipLink {
	/**
	 * Insertion-ordered map from parameter name to file path, holding only the global entries
	 * whose value is not null.
	 */
	final Map <String, String> globalPfiles = new LinkedHashMap<String, String>();
	final String ROOT_PFILE_DIR = "custom_pfiles";
	final String ROOT_GLOBAL_PFILE_DIR = "global_pfiles";
	/**
	 * Ends with a separator because createZip appends the cleaned path directly after the root dir
	 * name.
	 */
	final String ABS_GLOBAL_PFILE_DIR = ROOT_PFILE_DIR + Constants.FILE_SEP + ROOT_GLOBAL_PFILE_DIR + Constants.FILE_SEP;
	private ZipContainer zipContainer;

	@Override
	public void process(ZipContainer zipContainer) {

		this.zipContainer = zipContainer;
		getGlobalPFiles();
		addGlobalPfiles();
		setLocalPfiles();

		// Write the archive, then stop the boot sequence
		createZip(zipContainer);
		// Thrown after every archive write, so a link set after this one is never reached.
		throw new BootStopRequest();
	}

	// Get the full path of global parameters
	private void getGlobalPFiles() {
		FileParser fileParser = null;
		
		// obtain the config file using the getUserConfigFile() method
		try {
			// Any IOException from reading the user config file is rethrown as a
			// ConfigurationError.
			fileParser = FileParser.newInstance(zipContainer.getGear().getUserConfigFile());
			String addAfterUpg = fileParser.getPropertyValue("global",ConfigParameters.addAfterUpg.getName());
			if (addAfterUpg != null) 
				globalPfiles.put(ConfigParameters.addAfterUpg.getName(),addAfterUpg);

			String addDuringUpg = fileParser.getPropertyValue("global",ConfigParameters.addDuringUpg.getName());
			if (addDuringUpg != null)
				globalPfiles.put(ConfigParameters.addDuringUpg.getName(),addDuringUpg);

			String delDuringUpg = fileParser.getPropertyValue("global",ConfigParameters.delDuringUpg.getName());
			if (delDuringUpg != null)
				globalPfiles.put(ConfigParameters.delDuringUpg.getName(),delDuringUpg);

			String delAfterUpg = fileParser.getPropertyValue("global",ConfigParameters.delAfterUpg.getName());
			if (delAfterUpg != null)
				globalPfiles.put(ConfigParameters.delAfterUpg.getName(),delAfterUpg);
		} catch (IOException ioException) {
			throw new ConfigurationError(ZipUtils.lang.txt("UNEXPECTED_IOERR",ioException.getMessage()));
		}
	}

	private void addGlobalPfiles() {
		List<String> listPfiles = Arrays.asList(
				ConfigParameters.delDuringUpg.getName(),
				ConfigParameters.addDuringUpg.getName(),
				ConfigParameters.delAfterUpg.getName(),
				ConfigParameters.addAfterUpg.getName()
				);

		// Keys are always among the four names, so each entry matches exactly once; files are
		// added in map insertion order, not the order of listPfiles.
		for (Map.Entry<String,String> entry : globalPfiles.entrySet()) {
			for (String parameter : listPfiles) {
				if (entry.getKey().equals(parameter)) {
					ZipWrapper globPFilesWrapper = new ZipWrapper();

					// Like SID specific logs, list is made of 1 item (file)
					String absPFilePath = entry.getValue();
					File pfile = new File(absPFilePath);
					// Paths that do not exist are skipped without a message.
					if (pfile.exists()) {
						String choppedOffFile = ZipUtils.removeLastWord(pfile.getAbsolutePath());
						globPFilesWrapper.addToWrapper(absPFilePath,choppedOffFile);
						globPFilesWrapper.setNameRootDir(ABS_GLOBAL_PFILE_DIR);
						zipContainer.addZipWrapperToList(globPFilesWrapper);
					}
				}
			}
		}
	}

	private void setLocalPfiles() {
		FileParser parser = zipContainer.getParser();

		// Parameters allowing pfile customizations
		for (String prefix : zipContainer.getPrefixes()) {
			String sid = parser.getPropertyValue(prefix,ConfigParameters.sid.getName());

			// Prefixes whose sid is not in the required set add nothing.
			if (zipContainer.getRequiredSID().contains(sid)) {

				String delDuringUpgValue = parser.getPropertyValue(prefix,ConfigParameters.delDuringUpg.getName());
				getPfileValue(delDuringUpgValue,sid);

				String addDuringUpgValue = parser.getPropertyValue(prefix,ConfigParameters.addDuringUpg.getName());
				getPfileValue(addDuringUpgValue,sid);

				String delAfterUpgValue = parser.getPropertyValue(prefix,ConfigParameters.delAfterUpg.getName());
				getPfileValue(delAfterUpgValue,sid);

				String addAfterUpgValue = parser.getPropertyValue(prefix,ConfigParameters.addAfterUpg.getName());
				getPfileValue(addAfterUpgValue,sid);
			}
		}
	}

	/**
	 * Turns one configured path into a wrapper rooted at custom_pfiles/<sid>/, e.g. sid db1 gives
	 * root custom_pfiles/db1/; a null value or a missing file adds nothing.
	 */
	private void getPfileValue(String pfilePath, String sid) {

		if (pfilePath != null) {
			ZipWrapper pfileSidWrapper = new ZipWrapper();

			// Like SID specific logs, list is made of 1 item (file)
			File pfile = new File(pfilePath);
			if (pfile.exists()) {
				String choppedOffFile = ZipUtils.removeLastWord(pfile.getAbsolutePath());
				pfileSidWrapper.addToWrapper(pfilePath,choppedOffFile);
				pfileSidWrapper.setNameRootDir(this.ROOT_PFILE_DIR + Constants.FILE_SEP + sid + Constants.FILE_SEP);
				zipContainer.addZipWrapperToList(pfileSidWrapper);
			}
		}
	}
}
