package oracle.upgrade.autoupgrade.config.links.ziplinks;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.config.links.ziplinks.datapatch.DatapatchHelper;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.helpers.ZipUtils;
import oracle.upgrade.commons.io.StdUtil;

/**
 * This class handles the logic to zip all the datapatch files and datapatches logs
 */
public class ZipDatapatch extends ZipLink {
    //Line prefixes looked for in the datapatch files
    private final String SQL_INVOCATION = "Log file for this invocation:";
    private final String LOGFILE = "logfile:";
    private ZipContainer zipContainer;

    @Override
    public void process(final ZipContainer zip) {
        this.zipContainer = zip;
        final List<String> datapatchUpgradeFiles = zipContainer.getDatapatchUpgradeFiles();
        final List<String> datapatchNormalFiles = zipContainer.getDatapatchNormalFiles();

        //Grab both datapatch normal/upgrade files.
        if (!datapatchUpgradeFiles.isEmpty()) {
            final Map<String, List<String>> contentDatapatchUpgrade = getDatapatchFiles(datapatchUpgradeFiles);
            parseDatapatchFile(contentDatapatchUpgrade);
        }

        if (!datapatchNormalFiles.isEmpty()) {
            final Map<String, List<String>> contentDatapatchNormal = getDatapatchFiles(datapatchNormalFiles);
            parseDatapatchFile(contentDatapatchNormal);
        }

        nextLink(zip);
    }

    /**
     * Return the files based on list of file path given to a container
     *
     * @param fileList given a list of file path of datapatch files to parse
     * @return all the files readline a container with the key being the file path and the path contains the lines of the file
     */
    public Map<String, List<String>> getDatapatchFiles(final List<String> fileList) {
        //put in a map of the filename and the filetoarray
        final Map<String, List<String>> contentDatapatchUpgrade = new HashMap<>();

        for (String path : fileList) {
            File file = new File(path);

            if (file.exists()) {
                try {
                    contentDatapatchUpgrade.put(path, Utilities.readFileToAry(path));
                } catch (IllegalArgumentException e) {
                    StdUtil.println(ZipUtils.lang.txt("ZIP_INVALID_PATH", file));
                }
            }
        }
        return contentDatapatchUpgrade;
    }

    /**
     * From the container, pattern match for headers in the file. grab the values and store them in the objectcomz container
     *
     * @param contentDatapatchFile the container that stores all the datapatch files
     */
    public void parseDatapatchFile(final Map<String, List<String>> contentDatapatchFile) {
        for (Map.Entry<String, List<String>> map : contentDatapatchFile.entrySet()) {
            final List<String> contentFile = map.getValue();
            final List<String> logFileDP = new LinkedList<>();
            final StringBuilder sqlInvocation = new StringBuilder();
            final String fileDatapachUpgrade = map.getKey();

            for (String line : contentFile) {
                final String trimmedLine = line.trim();

                if (trimmedLine.startsWith(SQL_INVOCATION)) {
                    final String parsingFile = trimmedLine.replaceAll(SQL_INVOCATION, "").trim();
                    sqlInvocation.append(parsingFile);
                }

                if (trimmedLine.startsWith(LOGFILE)) {
                    final String parsingFile = trimmedLine.replaceAll(LOGFILE, "").trim();
                    final String[] removedErrorMsg = parsingFile.split(" ");
                    final String file;

                    if (Constants.IS_WINDOWS) {
                        file = removedErrorMsg[0].replaceAll("/", "\\\\");
                    } else {
                        file = removedErrorMsg[0];
                    }

                    logFileDP.add(file);
                }
            }
            //Resolve the log file paths found in the datapatch file
            final List<String> existingLogFiles = ZipUtils.getTreeFiles(logFileDP);
            final DatapatchHelper datapatchHelper = new DatapatchHelper(sqlInvocation.toString(),
                    existingLogFiles, fileDatapachUpgrade);

            if (datapatchHelper.isSqlInvocationToZip()) {
                zipContainer.addZipWrapperToList(datapatchHelper.getZipWrapperSqlInv());
            }

            if (datapatchHelper.isLogFileToZip()) {
                final List<ZipWrapper> logFileListWrapper = datapatchHelper.getZipWrapperLogFileList();

                for (final ZipWrapper zipWrapper : logFileListWrapper) {
                    zipContainer.addZipWrapperToList(zipWrapper);
                }
            }
        }
    }
}
