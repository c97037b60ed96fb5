package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.rac.ClusterwareUtils;

/**
 * Terraformer for clusters. It creates temporary files by copying the
 * designated source and target files from the instance host to a temporary
 * location.
 * <p>
 * Created files will be available for editing with specified paths. The
 * original files themselves will not be touched in any way.
 * </p>
 */
public class ClusterTerraformer implements Terraformable {

	private final Language lang = Language.getInstance();
	private final UpgLogger logger;
	private final Instance instance;

	private final Path copyOfSourceFileInTempDir;
	private final Path copyOfTargetFileInTempDir;

	private final Map<String, Exception> exceptionMap = new HashMap<>();
	private Path originalNetworkFileSource = null;
	private Path originalNetworkFileTarget = null;

	/**
	 * Creates a new Terraformer object.
	 * <p>
	 * This can be used to create a copy of a file while retaining it's
	 * permissions and ownership.
	 * </p>
	 *
	 * @param logger
	 *            The {@code UpgLogger} to use when reporting progress and
	 *            errors.
	 * @param uc
	 *            The {@code UpgradeConfig} object, to use the working directory
	 *            and other directories.
	 * @param networkFile
	 *            The file to use in copy operations.
	 * @param instance
	 *            The instance descriptor object to use for instance name and
	 *            host name purposes.
	 */
	public ClusterTerraformer(final UpgradeConfig uc, final UpgLogger logger, final NetworkFile networkFile,
			final Instance instance) {
		this.logger = logger;
		this.instance = instance;

		this.copyOfSourceFileInTempDir = Paths.get(uc.path(Directories.TEMP_DIR.name()),
				instance.getInstanceName() + "_src_" + networkFile.val());
		this.copyOfTargetFileInTempDir = Paths.get(uc.path(Directories.TEMP_DIR.name()),
				instance.getInstanceName() + "_trg_" + networkFile.val());
	}

	/**
	 * <p>
	 * Copies the source file and then the target file from the instance host
	 * to the specified temp locations.
	 * </p>
	 * <p>
	 * Permission and ownership information will be preserved.
	 * </p>
	 *
	 * @return {@code true} if there are no unfixable errors, {@code false}
	 *         otherwise.
	 */
	@Override
	public boolean continueExecution() {
		logger.info(lang.entxt("START"));
		try {
			logger.info(lang.entxt("CAT_M1", originalNetworkFileSource, copyOfSourceFileInTempDir));
			ClusterwareUtils.copyFrom(originalNetworkFileSource.toString(), copyOfSourceFileInTempDir.toString(),
					instance.getHostName(), logger);
			logger.info(lang.entxt("CAT_M2", originalNetworkFileSource, copyOfSourceFileInTempDir));
		} catch (IOException ioe) {
			logger.warnBoth(ioe.getMessage(), ioe);
			exceptionMap.put(instance.getInstanceName(), ioe);
			return false;
		}
		
		try {
			logger.info(lang.entxt("CAT_M1", originalNetworkFileTarget, copyOfTargetFileInTempDir));
			ClusterwareUtils.copyFrom(originalNetworkFileTarget.toString(), copyOfTargetFileInTempDir.toString(),
					instance.getHostName(), logger);
			logger.info(lang.entxt("CAT_M2", originalNetworkFileTarget, copyOfTargetFileInTempDir));
		} catch (IOException ioe) {
			logger.warnBoth(ioe.getMessage(), ioe);
			exceptionMap.put(instance.getInstanceName(), ioe);
			return false;
		}

		logger.info(lang.entxt("END"));
		return true;
	}

	/**
	 * Sets the source file path to take a copy of.
	 *
	 * @param path
	 *            The actual source file to copy.
	 */
	@Override
	public void setSourcePath(final Path path) {
		this.originalNetworkFileSource = path;
	}

	/**
	 * Sets the target file path to take a copy of.
	 *
	 * @param path
	 *            The actual target file to copy.
	 */
	@Override
	public void setTargetPath(final Path path) {
		this.originalNetworkFileTarget = path;
	}

	/**
	 * Returns the safe copy of the source file, located in the temporary
	 * directory.
	 *
	 * @return The path of the copy of the original source file, safe for edit
	 *         operations.
	 */
	@Override
	public Path getSafeSourcePath() {
		return copyOfSourceFileInTempDir;
	}

	/**
	 * Returns the safe copy of the target file, located in the temporary
	 * directory.
	 *
	 * @return The path of the copy of the original target file, safe for edit
	 *         operations.
	 */
	@Override
	public Path getSafeTargetPath() {
		return copyOfTargetFileInTempDir;
	}

	/**
	 * Returns the original target file.
	 *
	 * @return The path of the original target.
	 */
	@Override
	public Path getOriginalTargetPath() {
		return originalNetworkFileTarget;
	}

	/**
	 * A map containing collected exceptions that happened on this instance.
	 *
	 * @return A map with one entry, containing the errors captured for the
	 *         instance name of this instance, or an empty map. Will never be
	 *         {@code null}.
	 */
	@Override
	public Map<String, Exception> exceptions() {
		return exceptionMap;
	}
}
