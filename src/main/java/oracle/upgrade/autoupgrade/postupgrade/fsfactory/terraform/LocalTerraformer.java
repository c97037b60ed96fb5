package oracle.upgrade.autoupgrade.postupgrade.fsfactory.terraform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.postupgrade.NetworkFile;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class LocalTerraformer implements Terraformable {

	private final Language lang = Language.getInstance();
	private final UpgLogger logger;

	private final Path copyOfSourceFileInTempDir;
	private Path originalNetworkFileTarget;
	private Path originalNetworkFileSource;
	private final Map<String, Exception> exceptionMap = new HashMap<>();
	private final UpgradeConfig uc;

	/**
	 * Creates a new Terraformer object.
	 * <p>
	 * This can be used to create a copy of a file while retaining it's
	 * attributes.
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
	 */
	public LocalTerraformer(final UpgradeConfig uc, final UpgLogger logger, final NetworkFile networkFile) {
		this(uc, logger, networkFile.val());
	}

	/**
	 * Creates a new Terraformer object.
	 * <p>
	 * This can be used to create a copy of a file while retaining it's
	 * attributes.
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
	 */
	public LocalTerraformer(final UpgradeConfig uc, final UpgLogger logger, final String networkFile) {
		this.uc = uc;
		this.logger = logger;

		this.copyOfSourceFileInTempDir = Paths.get(uc.path(Directories.TEMP_DIR.name()),
				uc.getInstanceName() + "_src_" + networkFile);
	}

	/**
	 * <p>
	 * Creates the temp directory if needed, then copies the source file to the
	 * specified temp location.
	 * </p>
	 * <p>
	 * File attributes will be preserved.
	 * </p>
	 *
	 * @return {@code true} if there are no unfixable errors, {@code false}
	 *         otherwise.
	 */
	@Override
	public boolean continueExecution() {
		logger.info(lang.entxt("START"));
		try {
			logger.info(lang.entxt("LT_M1", originalNetworkFileSource, copyOfSourceFileInTempDir));
			final Path parent = copyOfSourceFileInTempDir.getParent();
			if (!Files.exists(parent) || !Files.isDirectory(parent)) {
				Files.createDirectories(parent);
			}

			Files.copy(originalNetworkFileSource, copyOfSourceFileInTempDir, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.COPY_ATTRIBUTES);

			logger.info(lang.entxt("LT_M2", originalNetworkFileSource, copyOfSourceFileInTempDir));
		} catch (IOException e) {
			logger.warnBoth(e.getMessage(), e);
			exceptionMap.put(uc.getInstanceName(), e);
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
	 * Sets the target file path.
	 *
	 * @param path
	 *            The actual target file, to be replaced later.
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
	 * Returns the path of the original target file, that will be overwritten on
	 * later steps.
	 *
	 * @return The path of the target, which is not overwritten in this
	 *         Terraformer.
	 */
	@Override
	public Path getSafeTargetPath() {
		return originalNetworkFileTarget;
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
