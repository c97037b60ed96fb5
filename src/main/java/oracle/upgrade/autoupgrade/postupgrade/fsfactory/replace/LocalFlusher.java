package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * File flusher for local files. It reads the source contents into memory, then
 * replaces the target entirely with the original contents.
 * <p>
 * The original target file will be overwritten without any preservation (e.g.
 * backup).
 * </p>
 */
public class LocalFlusher implements Replaceable {

	private final Language lang = Language.getInstance();
	private final UpgLogger logger;
	private final String oracleSid;
	private final Map<String, Exception> exceptionMap = new HashMap<>();

	private Path source = null;
	private Path target = null;

	/**
	 * Creates a new Flusher object.
	 * <p>
	 * This can be used to create a copy of a file while retaining its content.
	 * </p>
	 *
	 * @param logger
	 *            The {@code UpgLogger} to use when reporting progress and
	 *            errors.
	 * @param oracleSid
	 *            The Oracle SID to use when attaching errors to this operation,
	 *            so they can be later retrieved and associated with a particular
	 *            instance.
	 */
	public LocalFlusher(final UpgLogger logger, final String oracleSid) {
		this.logger = logger;
		this.oracleSid = oracleSid;
	}

	/**
	 * <p>
	 * Reads all lines of the source file into memory, and replaces all lines in
	 * the target with those lines.
	 * </p>
	 *
	 * @return {@code true}; errors are only collected in {@link #exceptions()}.
	 */
	@Override
	public boolean continueExecution() {
		logger.info(lang.entxt("START"));
		Objects.requireNonNull(source);
		Objects.requireNonNull(target);

		try {
			List<String> content = Files.readAllLines(source);
			logger.info(lang.entxt("FILE_IS_CONTENT", content.size(), source.toString()));

			Files.write(target, String.join(Constants.NEW_LINE, content).getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.TRUNCATE_EXISTING);

			List<String> writtenContent = Files.readAllLines(target);
			logger.info(lang.entxt("FILE_IS_CONTENT", writtenContent.size(), target.toString()));

		} catch (IOException e) {
			logger.warn(e.getMessage(), e);
			exceptionMap.put(oracleSid, e);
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
	 *         Oracle SID of this instance, or an empty map. Will never be
	 *         {@code null}.
	 */
	@Override
	public Map<String, Exception> exceptions() {
		return exceptionMap;
	}

}
