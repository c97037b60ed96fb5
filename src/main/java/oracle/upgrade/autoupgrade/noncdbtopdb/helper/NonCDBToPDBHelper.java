/*
 * Static helpers for the conversion: stdoutReader copies a child process's output into a log file
 * and collects error lines on a background thread. backupFile renames any previous log first.
 * createFileWithContent replaces a regular file with new text and reports success as a boolean.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Non-CDB to PDB specific methods.
 */
public class NonCDBToPDBHelper {

	private static final Language lang = Language.getInstance();

	/**
	 * Private constructor, since the class only has static methods.
	 */
	private NonCDBToPDBHelper() {
	}

	/**
	 * @param process
	 *            reference to the process to read output from
	 * @param outputPath
	 *            reference to the file where standard output from process is to be
	 *            written
	 * @param errorsList
	 *            reference to a list to hold error lines
	 * @param ignorePattern
	 *            pattern of errors should be ignored.
	 */
	public static void stdoutReader(Process process,
	                                Path outputPath,
	                                List<String> errorsList,
	                                Pattern ignorePattern,
	                                UpgLogger logger) {

		// Back up the existing output file
		backupFile(outputPath, logger);

		// Collect errors and warnings
		new Thread(() -> {
			// Ensure folder is where the log must be written to exists
			if (!Files.exists(outputPath.getParent())) {
				// A failure here is only logged. Opening the writer below then fails and is
				// handled by the IOException catch.
				try {
					Files.createDirectories(outputPath.getParent());
				} catch (IOException e) {
					logger.error(e.getMessage(), e);
				}
			}
			// Open/create the log file
			StandardOpenOption[] options = new StandardOpenOption[] {
				StandardOpenOption.CREATE,
				StandardOpenOption.APPEND
			};
			// The reader runs asynchronously, so errorsList keeps growing after stdoutReader
			// returns. Callers must wait for the process output to end before treating the list as
			// complete.
			try (InputStream stdout = process.getInputStream();
			     BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
			     BufferedWriter bw = Files.newBufferedWriter(outputPath, StandardCharsets.UTF_8, options)) {
				bw.append("Start of SQL*Plus output").append(Constants.NEW_LINE);
				String line;
				// Matches, case-insensitively, lines beginning with ORA-, .ORA-, PLS-, Warning or
				// SP2-. For example, "ORA-00942: table or view does not exist" is an error line,
				// while a line that merely contains ORA- later on is not.
				Pattern errorRegex = Pattern.compile("^(\\.?ORA-|PLS-|Warning|SP2-)", Pattern.CASE_INSENSITIVE);
				while ((line = br.readLine()) != null) {
					// ignorePattern must be non-null. It uses find(), so a match anywhere in the
					// line suppresses recording, whereas errorRegex only matches at the start.
					boolean shouldIgnoreError = ignorePattern.matcher(line).find();
					boolean isError = errorRegex.matcher(line).find();
					// Every line is written to the log whether or not it is an error.
					bw.append(line).append(System.lineSeparator());
					if (!shouldIgnoreError && isError) {
						// If the line is an error, write to the list of error
						errorsList.add(line);
					}
				}
			} catch (IOException e) {
				logger.warn(lang.entxt("SR_READ_IO_ERR", Utilities.formatTrace(e)));
				// Read or write failures are surfaced to the caller as an extra entry in the error
				// list, besides the warning log.
				errorsList.add(e.getMessage());
			}
		}, "noncdb_to_pdb-rdr").start();
	}

	/**
	 * Runs on the caller's thread before the reader thread starts, so the old log is moved aside
	 * before the new one is opened with CREATE and APPEND.
	 */
	private static void backupFile(Path outputPath, UpgLogger logger) {
		if (!Files.exists(outputPath)) {
			logger.info(lang.entxt("NO_BACKUP_COPY_CREATED", outputPath.toString()));
		} else {
			// Rename NAME.log to NAME_TIMESTAMP.log
			SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHHmmss");
			String formattedDate = dt.format(new Date());
			// NAME.log becomes NAME_yyyyMMddHHmmss.log with the current time, placed in the same
			// directory.
			String fileName = outputPath
					.getFileName()
					.toString()
					.replaceAll(".log$", "_" + formattedDate + ".log");
			Path destPath = Paths.get(outputPath.getParent().toString(), fileName);
			try {
				logger.info(
						lang.entxt(
								"MOVE_FILE",
								outputPath.toString(),
								destPath.toString()),
						lang.txt(
								"MOVE_FILE",
								outputPath.toString(),
								destPath.toString())
				);
				Files.move(outputPath, destPath);
			} catch (IOException e) {
				// A failed move is only logged. The new output is then appended to the existing
				// file.
				logger.info(
						lang.entxt(
								"MOVE_FILE_FAILED",
								outputPath.toString(),
								destPath.toString()),
						lang.txt(
								"MOVE_FILE_FAILED",
								outputPath.toString(),
								destPath.toString())
				);
			}
		}
	}

	/**
	 * Write data/content to given file.
	 *
	 * @param file
	 *            Path to the file to hold the content
	 * @param content
	 *            content to write
	 * @param logger
	 *            logging stream
	 *
	 * @return was the file created successfully?
	 */
	public static boolean createFileWithContent(Path file, String content, UpgLogger logger) {
		// A path that exists but is not a regular file, such as a directory, makes the method
		// return false without touching it.
		if (Files.exists(file)) {
			if (!Files.isRegularFile(file)) {
				return false;
			}
			try {
				Files.delete(file);
			} catch (IOException e) {
				String msgeng = lang.entxt("ERROR_DELETING_FILE", file, lang.entxt("CONTINUE"));
				String msgloc = lang.txt("ERROR_DELETING_FILE", file, lang.txt("CONTINUE"));
				logger.error(msgeng, e, msgloc);
				return false;
			}
		}
		// FileWriter uses the platform default charset, and println adds a line separator after
		// the content.
		try (FileWriter writer = new FileWriter(file.toString());
		     PrintWriter output = new PrintWriter(writer)) {
			output.println(content);
		} catch (IOException e) {
			String msgeng = lang.entxt("ERROR_WRITING_FILE", file, lang.entxt("CONTINUE"));
			String msgloc = lang.txt("ERROR_WRITING_FILE", file, lang.txt("CONTINUE"));
			logger.error(msgeng, e, msgloc);
			return false;
		}
		return true;
	}
}
