package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.rac.ClusterwareUtils;

/**
 * File flusher for clusters. It creates a temporary file on the instance host,
 * copies the designated source file to that temporary location. Then replaces
 * the designated target file with the contents of that temporary file.
 * <p>
 * The original target file will be overwritten without any preservation (e.g.
 * backup).
 * </p>
 */
public class ClusterFlusher implements Replaceable {

	private final Language lang = Language.getInstance();
	private final UpgLogger logger;
	private final Instance instance;
	private final Map<String, Exception> exceptionMap = new HashMap<>();

	private Path source = null;
	private Path target = null;

	/**
	 * Creates a new Flusher object.
	 * <p>
	 * This can be used to create a copy of a file while retaining its content,
	 * permissions and ownership.
	 * </p>
	 *
	 * @param logger
	 *            The {@code UpgLogger} to use when reporting progress and
	 *            errors.
	 * @param instance
	 *            The instance that this file flusher will work on.
	 */
	public ClusterFlusher(final UpgLogger logger, final Instance instance) {
		this.logger = logger;
		this.instance = instance;
	}

	/**
	 * <p>
	 * Copies the source file to the temporary location on the host of this
	 * instance. Then copies the content to the target location. The target
	 * location will remain the destination with changed content only.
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
		Objects.requireNonNull(source);
		Objects.requireNonNull(target);

		try {
			List<String> sourceL = Files.readAllLines(source);
			logger.info(lang.entxt("FILE_IS_CONTENT", sourceL.size(), source.toString()));

			logger.info(lang.entxt("RLE_M2", instance.getHostName()));
			final String tempDirPath = ClusterwareUtils.getTempLocation(instance.getHostName(), logger);
			final String tempFile = tempDirPath + File.separator + source.getFileName().toString();
			logger.info(lang.entxt("TMP_M1", instance.getHostName(), tempFile));
			try {
				ClusterwareUtils.copyTo(source.toString(), tempFile, instance.getHostName(), logger);
				ClusterwareUtils.flushFileContent(tempFile, target.toString(), instance.getHostName(), logger);
			} finally {
				ClusterwareUtils.remoteDelete(tempFile, instance.getHostName(), logger);
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			exceptionMap.put(instance.getInstanceName(), e);
			return false;
		}

		logger.info(lang.entxt("END"));
		return true;
	}

	/**
	 * Sets the source of this file replacer.
	 *
	 * @param source
	 *            The actual source {@code Path} to use when flushing the
	 *            content.
	 */
	@Override
	public void setSource(Path source) {
		this.source = source;
	}

	/**
	 * Sets the target of this file replacer. The original target file will be
	 * replaced entirely with the contents of the source file.
	 *
	 * @param target
	 *            The actual target {@code Path} to be replaced with the content
	 *            of the source file.
	 */
	@Override
	public void setTarget(Path target) {
		this.target = target;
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
