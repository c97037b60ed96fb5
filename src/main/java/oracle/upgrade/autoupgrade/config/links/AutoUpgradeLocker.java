/*
 * Takes an exclusive file lock on the gear's lock file so that a second run sharing that file
 * stops during configuration. A failure to open or lock, or a lock already held, ends
 * configuration with a ConfigurationError. On success the lock is stored on the gear and the next
 * link runs.
 */
package oracle.upgrade.autoupgrade.config.links;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.lang.Language;

/**
 * This class checks our lock. If we find a lock, configuration is stopped
 *
 */
public final class AutoUpgradeLocker extends CLILink {
    private final Language lang = Language.getInstance();

    @Override
    public void process(SettingsGear gear) {

        File file = new File(gear.getLockFile());

        FileChannel fc;
        try {

            // WRITE is needed because an exclusive tryLock requires a writable channel; CREATE
            // makes the file on first use.
            fc = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);

        } catch (IOException ioe) {

            throw new ConfigurationError(lang.txt("AUL_LOCK_FILE_ERR", gear.getLogsBase()));
        }

        FileLock fileLock;
        try {

            // Returns null at once, without blocking, when another program holds the lock.
            fileLock = fc.tryLock();
        } catch (IOException e) {

            throw new ConfigurationError(lang.txt("AUL_NO_LOCK_ACQUIRED"));
        }

        if (fileLock == null) {

            try {
                fc.close();
            } catch (IOException ignored) {
                // nothing more to do, the configuration is stopped below
            }
            throw new ConfigurationError(lang.txt("AUL_ALREADY_RUNNING", gear.getLogsBase()));
        }

        // The channel stays open here so the lock remains held after this method returns.
        gear.setFileLock(fileLock);

        nextLink(gear);
    }
}
