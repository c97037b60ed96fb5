/*
 * Base of a chain of archive steps: each subclass's process adds work to a shared ZipContainer and
 * may pass it on through nextLink. createZip writes every ZipWrapper the container holds into one
 * zip file. For each cleaned relative path, the entry name comes from that path or from the
 * wrapper's replacement names, while the file is read from the wrapper's removed prefix joined
 * with the path. A spinner tracks the bytes counted against ZipUtils.logsSzBytes.
 */
package oracle.upgrade.autoupgrade.config.links.ziplinks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.ux.ProgressBar;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.ZipUtils;
import oracle.upgrade.commons.io.StdUtil;

public abstract class ZipLink {

	private ZipLink nextLink = null;
	/**
	 * Running total of bytes of regular files counted by createZip; it is never reset, so it keeps
	 * growing across calls on the same instance.
	 */
	private long procdLogsSzBytes = 0;

	public final void setNextLink(ZipLink nextLink) {
		this.nextLink = nextLink;
	}

	public abstract void process(ZipContainer zipContainer);

	protected ZipLink getNextLink() {
		return this.nextLink;
	}

	protected void nextLink(ZipContainer zipContainer) {
		if (getNextLink() != null)
			getNextLink().process(zipContainer);
	}

	protected void createZip(ZipContainer zipContainer) {

		List <ZipWrapper> zipWrapperList = zipContainer.getZipWrapperList();
		final int BUF_SIZE = 1024;
		// Spinner shown while the archive is being written
		ProgressBar pb = new ProgressBar(Constants.NEW_LINE,"SPIN");
		pb.start();

		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipContainer.getZipDirectoryPlusName()))) {
			for (ZipWrapper zipWrapper : zipWrapperList) {

				// Copying into a LinkedHashSet drops repeated relative paths but keeps their
				// order; it throws a NullPointerException if the wrapper's cleaned paths were
				// never built.
				Set<String> cleanedUpPaths = new LinkedHashSet<String>(zipWrapper.getCleanedUpPaths());
				String choppedOffPath = zipWrapper.getPath2BeRemoved();

				for (String cleanFile : cleanedUpPaths) {
					// Rebuilds the source path, e.g. prefix /u01/logs and relative path db1/a.log
					// give /u01/logs/db1/a.log on Unix.
					String completePath = String.join(Constants.FILE_SEP,choppedOffPath,cleanFile);
					StringBuilder fileToCompress = new StringBuilder().append(cleanFile);
					
					// When needed, override fileToCompress, append new parent dir (used by pfiles and datapatch)
					if (zipWrapper.isNewRootDir()) {
						fileToCompress.setLength(0);
						fileToCompress.append(zipWrapper.getNameRootDir()).append(cleanFile);
					}
					// Checked after the root dir, so a datapatch name replaces the whole entry
					// name, root dir included.
					if (zipWrapper.isNewDatapatchDir()) {
						fileToCompress.setLength(0);
						fileToCompress.append(zipWrapper.getNameDatapatchDir());
					}	
					// Cumulative size in bytes of the logs being compressed
					File byteFile = new File(completePath);
					if (byteFile.isFile())
							procdLogsSzBytes += byteFile.length();
					// Percent done, floored: 512 of 2048 bytes gives 25.0.
					double p = Math.floor((double)procdLogsSzBytes / ZipUtils.logsSzBytes * 100.00);
					pb.setProgress(p);
					
					if(Constants.IS_WINDOWS) {
						String replaceBackslashes = fileToCompress.toString().replaceAll("\\\\","/");
						fileToCompress.setLength(0);
						fileToCompress.append(replaceBackslashes);
					}

					// When the container returns false for this name, the file is skipped before
					// putNextEntry, so no entry is opened for it.
					if (!zipContainer.avoidDuplicateEntry(fileToCompress.toString())) 
						continue;

					if (zipContainer.isVerbosity())
						StdUtil.println("Adding : "  + fileToCompress.toString());

					ZipEntry ze = new ZipEntry(fileToCompress.toString());

					zos.putNextEntry(ze);

					try (FileInputStream in = new FileInputStream(new File(completePath).getAbsoluteFile())) { //NOSONAR
						int len;
						byte[] buffer = new byte[BUF_SIZE];
						while ((len = in.read(buffer)) > 0) {
							zos.write(buffer, 0, len);
						}
					} catch (Exception entryException) {
						// A failure reading one file is only reported, and the loop goes on with
						// the next path.
						StdUtil.errPrintln(ZipUtils.lang.txt("ZIP_ERROR", completePath));
					}
				}
			}
		} catch (Exception exception) {
			throw new ConfigurationError(ZipUtils.lang.txt("ZIP_ERROR", exception.getMessage()));
		}
		StdUtil.println(ZipUtils.lang.txt("ZIP_DONE", zipContainer.getZipDirectoryPlusName()));
	}
}
