package oracle.upgrade.commons.rac;

import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

public class SpFileUtils {

    private SpFileUtils() {}

    /**
     * Determine if a file is on ASM
     * @param path input path
     * @return True if the file is on ASM, otherwise false
     */
    public static boolean fileIsUnderASM(String path) {
        Pattern p = Pattern.compile("^\\+.*?/");
        Matcher m = p.matcher(path);
        return m.find();
    }

    /**
     * Get the parent folder of a file
     * @param path input path
     * @return the parent folder
     */
    public static String getSpfileLocation(String path) {
        return Paths.get(path).getParent().toString();
    }

    /**
     * Get the SPFILE creation query
     * @param spfileDestiny SPFILE location
     * @param sourcePfile PFILE path
     * @return SPFile creation query
     */
    public static String spfileCreation(String spfileDestiny, String sourcePfile) {
        return String.format("CREATE SPFILE='%s' FROM PFILE='%s';", spfileDestiny, sourcePfile);
    }

    /**
     * Create a SPFILE on the target database
     * @param uc UpgradeConfig
     * @param logger logger
     * @param pfile PFILE path
     * @throws SQLException
     */
    public static void createSPfileOnce(UpgradeConfig uc, UpgLogger logger, String pfile) throws SQLException {
        Language lang = Language.getInstance();
        Instance myInstance = uc.getRACInfo().getLocalNode(uc);
        String spfileDestinyASM;
        String suffix = "spfile" + uc.getDbName() + ".ora";
        if (isASM(uc)) {
            logger.info(lang.entxt("CFS_M21"));
            if (fileIsUnderASM(myInstance.getSpfile()))
                spfileDestinyASM = myInstance.getSpfile().substring(0, myInstance.getSpfile().indexOf("/"));
            else spfileDestinyASM = getSpfileLocation(myInstance.getSpfile()) + Constants.FILE_SEP + suffix;
        } else {
            logger.info(lang.entxt("CFS_M22"));
            spfileDestinyASM = myInstance.getSpfile();
        }
        String sqlCode = spfileCreation(spfileDestinyASM, pfile);
        logger.info(sqlCode);
        ExecuteSql sql = ExecuteSql.execFromTarget(logger, uc);
        logger.info(lang.entxt("CFS_M1", myInstance.getHostName(), sqlCode));
        logger.info(lang.entxt("CFS_M2", myInstance.getHostName(),
                String.join(Constants.NEW_LINE, sql.quickSQL(sqlCode))));
    }

    /**
     * Determines if all the nodes use the same SPFILE in a filesystem
     * @param uc UpgradeConfig
     * @return True if all nodes use the same SPFILE, otherwise, False
     */
    public static boolean allNodesShareFilesystemSPfile(UpgradeConfig uc) {
        boolean allNodesShareFilesystemSPfile = true;
        String referenceSpfile = null;
        for (Instance instance : uc.getRACInfo().getNodes()) {
            if (referenceSpfile == null) {
                referenceSpfile = instance.getSpfile();
            } else if (!instance.getSpfile().equals(referenceSpfile)) {
                allNodesShareFilesystemSPfile = false;
                break;
            }
        }
        return allNodesShareFilesystemSPfile;
    }

    /**
     * Determine if current instance spfile is on ASM
     * @param uc UpgradeConfig
     * @return true if the instance SPFILE is on ASM
     */
    public static boolean isASM(UpgradeConfig uc) {
        Instance myInstance = getCurrentInstance(uc);
        return fileIsUnderASM(myInstance.getSpfile());
    }

    public static boolean isASM(Instance instance){
        return fileIsUnderASM(instance.getSpfile());
    }

    public static Instance getCurrentInstance(UpgradeConfig uc){
        Language lang = Language.getInstance();
        Optional<Instance> instanceByName = uc.getRACInfo().getNodes().stream().
                filter(i -> i.getInstanceName().equals(uc.getInstanceName())).findFirst() ;
        if(instanceByName.isPresent()){
            return instanceByName.get();
        }else{
            Optional<Instance> instanceByHost = uc.getRACInfo().getNodes().stream().
                    filter(i -> uc.getUpgradeNode().contains(i.getHostName())).findFirst() ;
            if(instanceByHost.isPresent()){
                return instanceByHost.get();
            }
        }
        throw new IllegalStateException(lang.entxt("CFS_M4",uc.getInstanceName(),
                uc.getUpgradeNode(),uc.getRACInfo().getNodes().toString()));
    }
}
