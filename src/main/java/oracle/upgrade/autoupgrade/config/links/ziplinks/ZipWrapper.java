/*
 * Holds one group of files for the archive: the absolute paths found from a starting path or list,
 * the leading prefix to strip, the resulting relative paths, and optional names that replace or
 * prefix entry names. An empty root dir or datapatch name means that option is off.
 */
package oracle.upgrade.autoupgrade.config.links.ziplinks;

import java.util.LinkedList;
import java.util.List;

import oracle.upgrade.commons.helpers.ZipUtils;

public class ZipWrapper {
	private List <String> absoluteListOfFiles = new LinkedList<String>();
	private String path2BeRemoved;
	/**
	 * Null until addToWrapper runs; createZip needs it set.
	 */
	private List <String> cleanedUpPaths;
	/**
	 * When not empty, createZip uses this name as the whole entry name for every file in the
	 * wrapper.
	 */
	private String nameDatapatchDir = "";
	private String nameRootDir = "";

	public boolean isNewDatapatchDir() {
		return !nameDatapatchDir.equals("");
	}

	public String getNameDatapatchDir() {
		return nameDatapatchDir;
	}

	public void setNameDatapatchDir(String nameDatapatchDir) {
		this.nameDatapatchDir = nameDatapatchDir;
	}

	public List<String> getCleanedUpPaths() {
		return cleanedUpPaths;
	}

	private void setCleanedUpPaths(List<String> cleanedUpPaths) {
		this.cleanedUpPaths = cleanedUpPaths;
	}

	public List<String> getAbsoluteListOfFiles() {
		return absoluteListOfFiles;
	}

	private void setAbsoluteListOfFiles(List<String> absoluteListOfFiles) {
		this.absoluteListOfFiles = absoluteListOfFiles;
	}

	public String getPath2BeRemoved() {
		return path2BeRemoved;
	}

	public void setPath2BeRemoved(String path2BeRemoved) {
		this.path2BeRemoved = path2BeRemoved;
	}

	// A new root dir is set when entries go under a custom parent dir (e.g. pfiles)
	public boolean isNewRootDir() {
		return !nameRootDir.equals("");
	}

	public String getNameRootDir() {
		return nameRootDir;
	}

	/**
	 * The callers shown pass a value ending with a separator, since createZip joins it to relative
	 * paths with nothing between.
	 */
	public void setNameRootDir(String nameDir) {
		this.nameRootDir = nameDir;
	}

	//Following methods remove the leading path, setting up the Wrapper
	public void addToWrapper(List<String> originalList, String choppedOffFile) {

		// The absolute list must be set first, because setWrapper derives the relative paths from
		// it.
		setAbsoluteListOfFiles(ZipUtils.getTreeFiles(originalList)); 
		setWrapper(choppedOffFile);
	}

	public void addToWrapper(String originalFile, String choppedOffFile) {

		setAbsoluteListOfFiles(ZipUtils.getTreeFiles(originalFile)); 
		setWrapper(choppedOffFile);
	}
	
	private void setWrapper(String choppedOffFile) {
		setPath2BeRemoved(choppedOffFile);

		// Note: Each element of the list getAbsoluteListOfFiles() will have removed the leading path specified.
		List <String> listCleanedPaths = ZipUtils.cleanPath(getAbsoluteListOfFiles(),getPath2BeRemoved());
		setCleanedUpPaths(listCleanedPaths);
	}
}
