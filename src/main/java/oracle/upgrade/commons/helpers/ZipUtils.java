package oracle.upgrade.commons.helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.upgrade.autoupgrade.config.ConfigParameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;

/**
 * Contains path utilities used to collect files for compression.
 */
public class ZipUtils {
    /**
     * Getting instance of the language
     */
    public static final Language lang = Language.getInstance();
    /**
     * Logs size in bytes
     */
    public static long logsSzBytes = 0;

    /**
     * Basic constructor
     */
    private ZipUtils() {}

    /**
     * Returns the list of all files in the tree of a path.
     *
     * @param targetPath the parent path
     * @return the list of files in each path
     */
    public static List<String> getTreeFiles(List<String> targetPath) {
        List<String> target = new ArrayList<>();
        Iterator<String> pathIterator = targetPath.iterator();
        while(pathIterator.hasNext()) {
            String path = pathIterator.next();
            if (!pathExits(path)) {
                pathIterator.remove();//drop the invalid path from the given list
                StdUtil.println(lang.txt("ZIP_INVALID_PATH", path));
                continue;
            }
            analyzePath(new File(path), target);
        }

        return target;
    }

    /**
     * Returns the list of all files in the tree of a path.
     *
     * @param targetFile the parent path
     * @return the list of files in path, can be also the path of a unique file
     */
    public static List<String> getTreeFiles(String targetFile) {
        List<String> target = new ArrayList<>();
        if (!pathExits(targetFile)) {
            StdUtil.println(lang.txt("ZIP_INVALID_PATH", targetFile));
        }
        analyzePath(new File(targetFile), target);

        return target;
    }

    /**
     * Check if the path is existing.
     *
     * @param path the path
     * @return true if exists, otherwise false
     */
    public static boolean pathExits(String path) {
        return new File(path).exists();
    }

    /**
     * Analyze a parent node path to get its leaves.
     *
     * @param parentNode  the parent node path
     * @param targets the list of all files in the tree
     */
    private static void analyzePath(File parentNode, List<String> targets) {
        File[] listOfFiles = parentNode.listFiles();
        if (listOfFiles == null) {
            listOfFiles = new File[]{parentNode};
        }
        for (File file : listOfFiles) {
            if (file.isFile()) {
                logsSzBytes += file.length();
                targets.add(file.getAbsolutePath());
            } else if (file.isDirectory()) {
                analyzePath(new File(file.getParent(), file.getName()), targets);
            }
        }
    }


    /**
     * Clean the list of files converting absolute paths into relative paths. (can be nested directories)
     *
     * @param listOfFiles the list of files to be converted.
     * @param pieceToRemove the path piece of the file to be removed (e.g. the absolute path of the folder)
     * @return the converted list of leaves
     */
    public static List<String> cleanPath(List<String> listOfFiles, String pieceToRemove) {
        List<String> cleanFiles = new LinkedList<>();
        for (String absolutePath : listOfFiles) {
            if (absolutePath.startsWith(pieceToRemove + Constants.FILE_SEP)) {
                String cleanFile = absolutePath.substring((pieceToRemove + Constants.FILE_SEP).length());
                cleanFiles.add(cleanFile);
            }
        }
        return cleanFiles;
    }

    /**
     * Remove (inclusive) the last word of a given path.
     * @param path the path to be analyzed
     * @return the new value without the word
     */
    public static String removeLastWord(String path) {
        int index = path.lastIndexOf(Constants.FILE_SEP);
        if (index == -1) return path;
           return path.substring(0, index);
    }


    /**
     * Check if the log directory is parameterized.
     *
     * @param log_dir         the log directory
     * @param autoupg_log_dir the log directory
     * @return the log directory
     */
    public static String parameterizedCheck(String log_dir, String autoupg_log_dir) {
        if (log_dir == null) return autoupg_log_dir.trim();

        if (log_dir.contains(ConfigParameters.autoUpgLogDir.getGlobalKey())) {
            String[] value = log_dir.split(":", 2);
            String finalValue = value.length == 1 ? "" : value[1];
            return (autoupg_log_dir + Constants.FILE_SEP + finalValue.trim()).trim();
        }
        return log_dir.trim();
    }

    /**
     * Get the SID path.
     *
     * @param log_dir           the log directory
     * @param autoupg_log_dir   the log directory
     * @param sid               the SID
     * @return the SID path
     */
    public static String getSIDPath(String log_dir, String autoupg_log_dir, String sid) {
        String trimSID = sid.trim();
        if (log_dir == null) {
            return autoupg_log_dir.endsWith(Constants.FILE_SEP) ? autoupg_log_dir + trimSID :
                    autoupg_log_dir + Constants.FILE_SEP + trimSID;
        }
        return log_dir.endsWith(Constants.FILE_SEP) ? log_dir + trimSID : log_dir + Constants.FILE_SEP + trimSID;
    }

}
