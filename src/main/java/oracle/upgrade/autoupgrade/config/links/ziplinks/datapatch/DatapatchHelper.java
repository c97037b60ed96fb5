package oracle.upgrade.autoupgrade.config.links.ziplinks.datapatch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.config.links.ziplinks.ZipWrapper;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.ZipUtils;
import oracle.upgrade.commons.io.StdUtil;

/**
 * Helper class which wraps the datapatch SQL invocation file and the datapatch log files
 * into {@link ZipWrapper}s.
 */
public class DatapatchHelper
{
    private final String sqlInvocation;     // path of the datapatch SQL invocation file
    private final boolean logFileToZip;
    private final String pathDPUpgrade;     // last two parts of the path in front of the dbupgrade folder

    private final boolean sqlInvocationToZip;
    private final String directoryName;

    private final List<String> logFile;     // datapatch log files

    public DatapatchHelper(String sqlInvocation, List<String> logFile, String pathDPUpgrade)
    {
        this.sqlInvocation = sqlInvocation;
        this.logFile = logFile;
        this.pathDPUpgrade = cleanPathDPUpgrade(pathDPUpgrade);

        this.sqlInvocationToZip = ZipUtils.pathExits(sqlInvocation);
        this.logFileToZip = !logFile.isEmpty();

        this.directoryName = getNewDirectoryName(pathDPUpgrade);
    }

    /**
     * @param fullPath path of a file
     * @return the file name without its extension, empty if the file does not exist
     */
    private String getNewDirectoryName(String fullPath)
    {
        String dpLogName = "";
        File file = new File(fullPath);
        if (file.exists()) {
            dpLogName = file.getName();
        }
        int dotIndex = dpLogName.lastIndexOf('.');
        if (dotIndex < 0) {
            return dpLogName;
        }
        return dpLogName.substring(0, dotIndex);
    }

    /**
     * Takes the part of the path in front of the dbupgrade folder and keeps its last two parts.
     *
     * @param dbFile String  full path of something in the dbupgrade folder.
     * @return the last two parts of the path in front of the dbupgrade folder,
     * empty if there are fewer than two
     */
    private String cleanPathDPUpgrade(String dbFile)
    {

        StringBuilder stringBuilder = new StringBuilder();
        String[] pathParts;

        if (Constants.IS_WINDOWS)
        {
            String regex = "\\\\" + Directories.DBUPGRADE_DIR.val();
            String[] split_dbupgrade = dbFile.split(regex);
            pathParts = split_dbupgrade[0].split("\\\\");
        }
        else
            {
                String regex = Constants.FILE_SEP + Directories.DBUPGRADE_DIR.val();
                String[] split_dbupgrade = dbFile.split(regex);
                pathParts = split_dbupgrade[0].split(Constants.FILE_SEP);
            }

        int length = pathParts.length;

        try
        {
            stringBuilder.append(pathParts[length - 2])
                    .append(Constants.FILE_SEP)
                    .append(pathParts[length - 1]);
        }
        catch (ArrayIndexOutOfBoundsException ignore)
            {
                StdUtil.errPrintln(ZipUtils.lang.txt("ZIP_ERROR", ignore.getMessage()));
                return "";
            }

        return stringBuilder.toString();
    }

    public ZipWrapper getZipWrapperSqlInv()
    {
        ZipWrapper SqlInvWrapper = new ZipWrapper();
        String choppedOffFile = ZipUtils.removeLastWord(sqlInvocation);
        SqlInvWrapper.addToWrapper(sqlInvocation, choppedOffFile);

        List<String> cleanedUpFiles = ZipUtils.cleanPath(SqlInvWrapper.getAbsoluteListOfFiles(),
                SqlInvWrapper.getPath2BeRemoved());

        SqlInvWrapper.setNameDatapatchDir(pathDPUpgrade + Constants.FILE_SEP + "datapatch" +
                Constants.FILE_SEP + directoryName + Constants.FILE_SEP + cleanedUpFiles.get(0));

        return SqlInvWrapper;
    }

    public List<ZipWrapper> getZipWrapperLogFileList()
    {
        List<ZipWrapper> logFileListWrapper = new ArrayList<>();

        for (String dpFile : logFile)
        {
            ZipWrapper logFileWrapper = new ZipWrapper();

            String choppedOffFile = ZipUtils.removeLastWord(dpFile);
            logFileWrapper.addToWrapper(dpFile, choppedOffFile);

            List<String> cleanedUpFiles = ZipUtils.cleanPath(logFileWrapper.getAbsoluteListOfFiles(),
                    logFileWrapper.getPath2BeRemoved());

            logFileWrapper.setNameDatapatchDir(pathDPUpgrade + Constants.FILE_SEP + "datapatch" +
                    Constants.FILE_SEP + directoryName + Constants.FILE_SEP + cleanedUpFiles.get(0));

            logFileListWrapper.add(logFileWrapper);
        }
        return logFileListWrapper;
    }

    public boolean isSqlInvocationToZip()
    {
        return sqlInvocationToZip;
    }

    public boolean isLogFileToZip()
    {
        return logFileToZip;
    }
}
