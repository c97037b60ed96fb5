/*
 * Restricts access to AutoUpgrade log trees so that only the owner, or on Windows a fixed set of
 * principals, can use them. `setProtections` resolves the job's upgrade config and builds two
 * match strings: one for the global job-manager directory and one for the database's own log
 * directory. `protectDir` then walks the global and local log roots and passes only entries whose
 * path contains one of these strings to `setOwner`. On POSIX systems `setOwner` applies owner-only
 * modes, 0700 for directories and 0600 for files. On Windows it replaces the ACL with four ALLOW
 * entries built by `createACLEntry`. Failures in these steps are logged at debug level or ignored,
 * so none of them stops the job.
 */
package oracle.upgrade.autoupgrade.utils.security;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Utility class for set protection on file and
 * folder.
 *
 */
public final class SetProtection {
    /**
     * Held per instance and used for localized log and exception messages.
     */
    private final Language lang = Language.getInstance();
    /**
     * Octal literals: 0600 is owner read and write only, and 0700 adds owner execute so
     * directories can still be entered.
     */
    private static final int OWNER_RW  = 0600;
    private static final int OWNER_RWX = 0700;


    /**
     * Set permission,Owner etc
     *
     * @param job the job
     * @param settings the settings
     * @param logger the logger
     */
    public void setProtections(Job job, Settings settings, UpgLogger logger) {
        // On Windows, DBUA-driven runs skip all protection and only log a message.
        if (StdUtil.isDbuaExecution() && Constants.IS_WINDOWS) {
            logger.info(lang.entxt("JM_16"));
            return;
        }

        boolean isSetProtOnGlbLogs = true;
        boolean isSetPortOnLocalLogs = true;
        // Fails fast with `NullPointerException` carrying a localized message when no upgrade
        // config matches the job's database name.
        UpgradeConfig uc = Objects.requireNonNull(settings.findUpgradeConfigFromSID(job.getDbname()),
                lang.entxt("JM_SETPROT_5", job.getDbname()));
        String glbLogs = settings.getGlobalLogsBase();
        String localLogs = uc.getLogDir();
        // Only entries under the job-manager subdirectory of the global base match. The global
        // base itself and its other children are walked but left unchanged.
        String glbLogsCompare = glbLogs + Constants.FILE_SEP + Constants.JOBMGR_DIR;
        // Ensures the local match string ends at the database's own directory. For example, a log
        // dir of "/u01/logs" and SID "DB1" become "/u01/logs/DB1" (with "/" as separator), while
        // "/u01/logs/DB1" is used as is. A null log dir becomes "" followed by the separator and
        // SID.
        String localLogsCompare = localLogs != null && localLogs.contains(uc.getSID()) ? localLogs: Objects.toString(localLogs, "") + Constants.FILE_SEP + uc.getSID();

        // A missing or empty base skips that walk entirely, so `Paths.get` never sees an empty
        // root.
        if(glbLogs == null || glbLogs.isEmpty() ) {
            isSetProtOnGlbLogs = false;
        }

        if(localLogs == null || localLogs.isEmpty() ) {
            isSetPortOnLocalLogs = false;
        }


        if (isSetProtOnGlbLogs) {
            protectDir(glbLogs, logger, glbLogsCompare, localLogsCompare);
        }

        // Both compare strings are passed to each walk, so an entry under one root still matches
        // if its path contains the other root's string.
        if (isSetPortOnLocalLogs) {
            protectDir(localLogs, logger, glbLogsCompare, localLogsCompare);
        }
    }

    /**
     * Walks every entry under `path`, including the root itself, and protects only those whose
     * path string contains either compare string. Matching is by substring, not by path prefix.
     */
    private void protectDir(String path, UpgLogger logger,
                            String glbLogsCompare, String localLogsCompare) {
        logger.debug("Path           = " + path);
        logger.debug("Global compare = " + glbLogsCompare);
        logger.debug("Local  compare = " + localLogsCompare);
        // Try-with-resources closes the directory stream that `Files.walk` holds open.
        try(Stream<Path> paths = Files.walk(Paths.get(path))) {
            paths.forEach(entry -> {
                boolean isOkay = entry.toString().contains(glbLogsCompare) ||
                        entry.toString().contains(localLogsCompare);
                if(isOkay) {
                    // Rechecks existence because an entry can disappear between being listed and
                    // being processed.
                    if(Files.exists(entry.toAbsolutePath())) {
                        setOwner(entry.toAbsolutePath(), logger);
                        logger.debug("Setting protection on = " + entry.toString());
                    }
                }
            });
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Per-entry errors, such as an unknown Windows principal or a refused permission change, are
     * caught and logged at debug level, so the walk continues with the next entry.
     */
    private void setOwner(Path path, UpgLogger logger) {
        logger.debug(lang.entxt("JM_SETPROT_FILE",path.toString()));
        try {
            if(Constants.IS_WINDOWS) {
                setPermissionsWindows(path);
            }
            else {
                // Directories get the execute bit, because without it their contents cannot be
                // reached; files get only read and write.
                if(Files.isDirectory(path)) {
                    setPermissionsPosix(OWNER_RWX, path);
                }
                else {
                    setPermissionsPosix(OWNER_RW, path);
                }
            }
        }
        catch (Exception e) {
            logger.debug(lang.entxt("JM_SETPROT_ERROR",path.toString(),e.getMessage()));
        }
    }


    /**
     * Set permissions on Unix
     * @param filePermissions
     * @param targetFile
     * @throws IOException
     */
    private void setPermissionsPosix(int filePermissions, Path targetFile)
            throws IOException{
        // Masks the value to the 12 permission, setuid, setgid and sticky bits, then adds one
        // `PosixFilePermission` for each bit that matches an S_ constant.
        int permissions = filePermissions & 07777;
        Set<PosixFilePermission> perms = new HashSet<>();
        if ((permissions & oracle.upgrade.autoupgrade.utils.schema.Constants.S_IRUSR) != 0)
            perms.add(PosixFilePermission.OWNER_READ);
        if ((permissions & oracle.upgrade.autoupgrade.utils.schema.Constants.S_IWUSR) != 0)
            perms.add(PosixFilePermission.OWNER_WRITE);
        if ((permissions & oracle.upgrade.autoupgrade.utils.schema.Constants.S_IXUSR) != 0)
            perms.add(PosixFilePermission.OWNER_EXECUTE);
        if ((permissions & oracle.upgrade.autoupgrade.utils.schema.Constants.S_IRGRP) != 0)
            perms.add(PosixFilePermission.GROUP_READ);
        if ((permissions & oracle.upgrade.autoupgrade.utils.schema.Constants.S_IWGRP) != 0)
            perms.add(PosixFilePermission.GROUP_WRITE);
        if ((permissions & oracle.upgrade.autoupgrade.utils.schema.Constants.S_IXGRP) != 0)
            perms.add(PosixFilePermission.GROUP_EXECUTE);
        if ((permissions & oracle.upgrade.autoupgrade.utils.schema.Constants.S_IROTH) != 0)
            perms.add(PosixFilePermission.OTHERS_READ);
        if ((permissions & oracle.upgrade.autoupgrade.utils.schema.Constants.S_IWOTH) != 0)
            perms.add(PosixFilePermission.OTHERS_WRITE);
        if ((permissions & oracle.upgrade.autoupgrade.utils.schema.Constants.S_IXOTH) != 0)
            perms.add(PosixFilePermission.OTHERS_EXECUTE);

        // `setPosixFilePermissions` replaces the whole permission set, so any group or other
        // access that was present before is removed.
        Files.setPosixFilePermissions(targetFile, perms);
    }

    /**
     * Looks up the Administrator user, the SYSTEM user, the current user and the ORA_DBA group. If
     * any lookup fails, the IOException is thrown before the ACL is touched.
     */
    private void setPermissionsWindows(Path targetFile)
            throws IOException {
        AclFileAttributeView aclAttr = Files.getFileAttributeView(
                targetFile, AclFileAttributeView.class);
        UserPrincipalLookupService lookupService = FileSystems.getDefault().getUserPrincipalLookupService();
        UserPrincipal userAdmin = lookupService.lookupPrincipalByName(
                Constants.WindowsUsers.Administrator.name());
        UserPrincipal userSystem = lookupService.lookupPrincipalByName(
                Constants.WindowsUsers.SYSTEM.name());
        UserPrincipal userCurrent = lookupService.lookupPrincipalByName(
                Constants.USERNAME);

        GroupPrincipal userDba = lookupService.lookupPrincipalByGroupName(
                Constants.WindowsGroups.ORA_DBA.name());

        AclEntry aclAdmin = createACLEntry(userAdmin,AclEntryType.ALLOW);
        AclEntry aclSystem = createACLEntry(userSystem,AclEntryType.ALLOW);
        AclEntry aclDba = createACLEntry(userDba,AclEntryType.ALLOW);
        AclEntry aclUser = createACLEntry(userCurrent,AclEntryType.ALLOW);

        // `setAcl` replaces the entire existing ACL, so after this call only these four principals
        // have entries.
        List<AclEntry> acl = new ArrayList<>();
        acl.add(aclSystem);
        acl.add(aclAdmin);
        acl.add(aclDba);
        acl.add(aclUser);

        aclAttr.setAcl(acl);
    }

    /**
     * Create ACL entry for set permissions
     *
     * @param user           the user
     * @param setType        the access type
     * @return the acl entry for the user
     */
    private AclEntry createACLEntry(UserPrincipal user,
                                           AclEntryType setType) {
             // Builds an entry granting read, write, append, execute, delete and attribute rights.
             // WRITE_ACL and WRITE_OWNER are not granted. The inherit flags make new files and
             // subdirectories created in a directory receive the same entry.
             return AclEntry.newBuilder()
                     .setType(setType)
                     .setPrincipal(user)
                     .setPermissions(
                             AclEntryPermission.DELETE_CHILD,
                             AclEntryPermission.WRITE_NAMED_ATTRS,
                             AclEntryPermission.EXECUTE,
                             AclEntryPermission.WRITE_DATA,
                             AclEntryPermission.WRITE_ATTRIBUTES,
                             AclEntryPermission.READ_ATTRIBUTES,
                             AclEntryPermission.APPEND_DATA,
                             AclEntryPermission.READ_DATA,
                             AclEntryPermission.READ_NAMED_ATTRS,
                             AclEntryPermission.READ_ACL,
                             AclEntryPermission.SYNCHRONIZE,
                             AclEntryPermission.DELETE
                     )
                     .setFlags(
                             AclEntryFlag.FILE_INHERIT,
                             AclEntryFlag.DIRECTORY_INHERIT)
                     .build();
    }

}
