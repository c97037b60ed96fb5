package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.PdbConversionOption;

/**
 * Class to encapsulate calls with the resources needed to create the file location when is null.
 */
public class CreatePDBUtils {

    private static final Language lang = Language.getInstance();
    private CreatePDBUtils(){
    }

    /**
     * Creates the source cRecordList directory if it doesn't exist.
     * @param cRecordList cRecord list
     * @param tempfile    tempFile string
     * @param dbCreateFileDest   db_create_file_dest value
     * @param upgLogger   The logger.
     */
    public static void createTempDir(List<PdbConversionOption.CRecord> cRecordList, String tempfile, String dbCreateFileDest, UpgLogger upgLogger){
        upgLogger.info(lang.entxt("START"));
        String path = assemblePath(cRecordList, tempfile,dbCreateFileDest,upgLogger);
        if (path.equals("N/A")){
            return;
        }
        createDirs(Paths.get(path),upgLogger);
        upgLogger.info(lang.entxt("END"));
    }

    /**
     * Converts the cRecord according to db_create_file_dest,
     * BEFORE:
     * +DATA/O19C/DATAFILE/system.250.1105583055 --> +DATA_MYORADB/O19C_ANALYTICS_PDB/DATAFILE/system.259.1105587339
     * AFTER:
     * +DATA/O19C/DATAFILE/system.250.1105583055 --> [db_create_file_dest value]/O19C_ANALYTICS_PDB/DATAFILE/system.259.1105587339
     *
     * @param cRecordList cRecord Info from PDBConversionDetails.
     * @param tempfile    The last temp file in the PDBConversionProperties.getlTemp() list.
     * @param dbCreateFileDest db_create_file_dest value.
     * @param upgLogger   The logger
     *
     * @return The new path for db_create_file_dest.
     *
     */
    public static String assemblePath(List<PdbConversionOption.CRecord> cRecordList, String tempfile, String dbCreateFileDest, UpgLogger upgLogger){
        upgLogger.info(lang.entxt("START"));

        // Extract the part of the tempfile string before the first "/"
        int slashIndex = tempfile.indexOf("/");
        if (slashIndex < 0){
            return "N/A";
        }
        String tempFilePrefix = tempfile.substring(0, slashIndex);
        for (PdbConversionOption.CRecord record : cRecordList){
            String oldPath = record.getOldName();
            File newPath = new File(record.getNewName());
            if (oldPath.startsWith("+") && oldPath.startsWith(tempFilePrefix)){
                if (newPath.isAbsolute()){
                    return replacePart(tempfile, oldPath, newPath.toString());
                }
                else {
                    if (dbCreateFileDest.equals("N/A")){
                        return "N/A";
                    }
                    String partiallyReplaced = replacePart(tempfile, oldPath, newPath.toString());
                    return dbCreateFileDest + Constants.FILE_SEP + partiallyReplaced;
                }
            }
        }
        upgLogger.info(lang.entxt("END"));
        return "N/A";
    }

    /**
     * Creates the directories if the path is valid and doesn't exist.
     * @param path source cRecordList directory path.
     * @param upgLogger   The logger
     */
    private static void createDirs(Path path, UpgLogger upgLogger){
        try {
            upgLogger.info(lang.entxt("CPUX_M3",path.toString()));
            Files.createDirectories(path);
        } catch (IOException io) {
            upgLogger.info(lang.entxt("CPUX_M4",path.toString()),io);
        }
    }

    /**
     * Replaces the section of the target directory for db_create_file_dest.
     * @param tempfile The last temp file in the PDBConversionProperties.getlTemp() list.
     * @param oldPath The old path.
     * @param newPath The new path.
     *
     * @return The new target directory.
     */
    private static String replacePart(String tempfile, String oldPath, String newPath){
        String replaced = tempfile.replace(oldPath, newPath);
        return replaced.substring(0, replaced.lastIndexOf("/"));
    }
}
