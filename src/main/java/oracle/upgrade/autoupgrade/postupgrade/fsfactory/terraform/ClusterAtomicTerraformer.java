package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import java.io.IOException;
import java.nio.file.Files;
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
 * Terraformer for clusters. It creates a temporary file by copying the
 * designated file from the instance host to a temporary location.
 * <p>
 * Created file will be available for editing with specified path. The original
 * file itself will not be touched in any way.
 * </p>
 */
public class ClusterAtomicTerraformer implements Terraformable {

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
	 * This can be used to create a copy of a file while retaining its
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
	public ClusterAtomicTerraformer(final UpgradeConfig uc, final UpgLogger logger, final NetworkFile networkFile,
			final Instance instance) {
		this(uc, logger, networkFile.val(), instance);
	}

	/**
	 * Creates a new Terraformer object.
	 * <p>
	 * This can be used to create a copy of a file while retaining its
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
	 *            The file name to use as a suffix.
	 * @param instance
	 *            The instance descriptor object to use for instance name and
	 *            host name purposes.
	 */
	public ClusterAtomicTerraformer(final UpgradeConfig uc, final UpgLogger logger, final String networkFile,
			final Instance instance) {
		this.logger = logger;
		this.instance = instance;

		this.copyOfSourceFileInTempDir = Paths.get(uc.path(Directories.TEMP_DIR.name()),
				instance.getInstanceName() + "_src_" + networkFile);
		this.copyOfTargetFileInTempDir = Paths.get(uc.path(Directories.TEMP_DIR.name()),
				instance.getInstanceName() + "_trg_" + networkFile);
	}

	/**
	 * <p>
	 * Creates the temp directory if needed, then copies the source file from
	 * the instance host to the specified temp location.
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
			logger.info(lang.entxt("CAT_M1", originalNetworkFileSource, copyOfSourceFileInTempDir,
					instance.getHostName()));
			final Path parent = copyOfSourceFileInTempDir.getParent();
			if (!Files.exists(parent) || !Files.isDirectory(parent)) {
				Files.createDirectories(parent);
			}
			ClusterwareUtils.copyFrom(originalNetworkFileSource.toString(), copyOfSourceFileInTempDir.toString(),
					instance.getHostName(), logger);

			logger.info(lang.entxt("CAT_M2", originalNetworkFileSource, copyOfSourceFileInTempDir,
					instance.getHostName()));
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
	 * Sets the target file path. The target file is not changed here, so it is
	 * mostly useful for identifying the original path that will receive the
	 * changes later.
	 *
	 * @param path
	 *            The actual target file.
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
	 * Returns the path reserved for a copy of the target file in the temporary
	 * directory.
	 *
	 * @return The path for the copy of the original target file, safe for edit
	 *         operations.
	 */
	@Override
	public Path getSafeTargetPath() {
		return copyOfTargetFileInTempDir;
	}

	/**
	 * Returns the original target file that will be changed later on.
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
