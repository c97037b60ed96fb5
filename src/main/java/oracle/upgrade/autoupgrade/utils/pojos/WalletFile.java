/*
 * Each constant names a wallet file and builds its path under a base directory; for example,
 * CWALLET with "/w" and "/" gives /w/cwallet.sso.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.upgrade.commons.context.Constants;

/**
 * Wallet file names
 */
public enum WalletFile {
    EWALLET("ewallet.p12"),
    CWALLET("cwallet.sso");

    private final String fileName;

    WalletFile(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Uses the shared Constants.FILE_SEP separator.
     */
    public Path getFileName(String baseDir) {
        return getFileName(baseDir, Constants.FILE_SEP);
    }

    public Path getFileName(String baseDir, String fileSep) {
        return Paths.get(String.join(fileSep, baseDir, fileName));
    }
}
