package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.rollback.pojos.UndoFactory;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

public class LocalReplacer implements Replaceable {

	private final Language lang = Language.getInstance();
	private final UpgLogger logger;
	private final String oracleSid;
	private final Map<String, Exception> exceptionMap = new HashMap<>();

	private final Job job;
	private final String fileName;

	private Path source = null;
	private Path target = null;

	/**
	 * Creates a new Replacer object.
	 * <p>
	 * This can be used to replace a file with another.
	 * </p>
	 *
	 * @param logger
	 *            The {@code UpgLogger} to use when reporting progress and
	 *            errors.
	 * @param oracleSid
	 *            The Oracle SID to use when attaching errors to this
	 *            operation, so they can be later retrieved and associated with
	 *            a particular instance.
	 * @param job
	 *            The job for undo tracking, or {@code null}.
	 * @param fileName
	 *            The file name for undo identification, or {@code null}.
	 */
	private LocalReplacer(final UpgLogger logger, final String oracleSid, final Job job, final String fileName) {
		this.logger = logger;
		this.oracleSid = oracleSid;
		this.job = job;
		this.fileName = fileName;
	}

	/**
	 * Creates a new Replacer object.
	 * <p>
	 * This can be used to replace a file with another.
	 * </p>
	 * <p>
	 * This version of the Replacer does not track any changes for undo. Use
	 * {@code newInstanceWithUndoTracking} factory method if you want the
	 * replacement to be undoable.
	 * </p>
	 *
	 * @param logger
	 *            The {@code UpgLogger} to use when reporting progress and
	 *            errors.
	 * @param oracleSid
	 *            The Oracle SID to use when attaching errors to this
	 *            operation, so they can be later retrieved and associated with
	 *            a particular instance.
	 */
	public static LocalReplacer newInstance(final UpgLogger logger, final String oracleSid) {
		return new LocalReplacer(logger, oracleSid, null, null);
	}

	/**
	 * Creates a new Replacer object.
	 * <p>
	 * This can be used to replace a file with another.
	 * </p>
	 * <p>
	 * This version of the Replacer accounts for all changes for undo
	 * functionality. Please use {@code newInstance()} factory method if you do
	 * not need an undoable replacement.
	 * </p>
	 *
	 * @param logger
	 *            The {@code UpgLogger} to use when reporting progress and
	 *            errors.
	 * @param oracleSid
	 *            The Oracle SID to use when attaching errors to this
	 *            operation, so they can be later retrieved and associated with
	 *            a particular instance.
	 * @param job
	 *            The job for this replacement, to access undo tracking
	 *            containers.
	 * @param fileName
	 *            The file name for undo identification.
	 */
	public static LocalReplacer newInstanceWithUndoTracking(final UpgLogger logger, final String oracleSid,
			final Job job, final String fileName) {
		return new LocalReplacer(logger, oracleSid, job, fileName);
	}

	/**
	 * <p>
	 * Replaces the target file with the source file, overwriting any existing
	 * target.
	 * </p>
	 *
	 * @return {@code true} if there are no unfixable errors, {@code false}
	 *         otherwise.
	 */
	@Override
	public boolean continueExecution() {
		logger.info(lang.entxt("START"));
		try {
			logger.info(lang.entxt("LR_M1", target, source));
			Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);

			logger.info(lang.entxt("LR_M2"));
		} catch (IOException ioe) {
			logger.warn(ioe.getMessage(), ioe);
			exceptionMap.put(oracleSid, ioe);
			return false;
		} finally {
			// no matter what, we will track the change if asked to, since the
			// replacement can leave partial changes
			if (job != null) {
				job.getUndoContainer().addUndoAction(oracleSid, UndoFactory.newLocalRemoval(target, fileName));
			}
		}

		logger.info(lang.entxt("END"));
		return true;
	}

	/**
	 * Sets the source of this file replacer.
	 *
	 * @param source
	 *            The actual source {@code Path} to use when replacing the
	 *            content in the target location.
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
	 *         Oracle SID of this instance, or an empty map. Will never be
	 *         {@code null}.
	 */
	@Override
	public Map<String, Exception> exceptions() {
		return exceptionMap;
	}
}
