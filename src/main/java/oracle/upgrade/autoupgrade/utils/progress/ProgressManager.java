/*
 * Tracks upgrade jobs in memory as a Progress object and a Status object, and saves them as
 * progress.json, status.json, per-stage marker files and an HTML plus plain-text summary report.
 * Events come in through updateProgress, which either writes a stage status, reloads both objects
 * from disk, flushes and builds the reports, assigns a job number, or folds the event into
 * progress with throttled writes. The single shared instance holds the two objects, a dirty flag
 * and the time of the last progress write; reset drops it so the next getInstance rebuilds
 * everything from Settings. Reports are built by loading classpath templates, filling {{tag}}
 * placeholders and generating one stage table per job, while the same pass fills the text report
 * buffer. Jobs whose check JSON lists an error with no fixup are collected for callers.
 */
package oracle.upgrade.autoupgrade.utils.progress;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressEvent;
import oracle.upgrade.autoupgrade.utils.pojos.ProgressEventType;
import oracle.upgrade.autoupgrade.utils.progress.pojos.ModuleStatus;
import oracle.upgrade.autoupgrade.utils.progress.pojos.Progress;
import oracle.upgrade.autoupgrade.utils.progress.pojos.Status;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.ResourceFinder;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.Mark;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * AutoUpgrade Progress Manager keeps track of the progress and status of the
 * database upgrade jobs. There is no need to connect to any database to
 * determine the status of the upgrade process. Progress information is written
 * to progress.json and status.json under the status log directory.
 *
 * {@link ProgressManager} is a singleton. Progress is written to the json file
 * at most every 30 seconds, or when finishProgressReport() is called.
 *
 * For each stage status (success/failure), an empty marker file is created:
 * [SID]_[STAGENAME].[success | failure].
 *
 */
public class ProgressManager {

	/**
	 * The paired use below shows entxt giving the English message and txt the localized one; both
	 * are passed together to the logger.
	 */
	private final Language lang = Language.getInstance();

	/**
	 * Replaced as a whole by readProgress and recoverStatus, so a reference taken earlier from
	 * getProgress keeps pointing at the old object.
	 */
	private Progress progress;
	private Status status;
	private String logDir;
	private final Settings setting;
	private UpgLogger logger;
	/**
	 * Set for each consumed event and by finishProgressReport, and cleared only inside
	 * writeJsonFile after the data is written, so a write that throws before that point stays
	 * pending and is retried by the next write call.
	 */
	private boolean dirty = false; // if anything need to be flushed
	/**
	 * Starts at construction time, so the first throttled write can only happen once 30 seconds
	 * have passed since the instance was created.
	 */
	private long lastWriteTimestamp = System.currentTimeMillis();
	private static ProgressManager instance = null;
	/**
	 * Set by writeHtmlStatus before any job section is generated; the stage table and summary
	 * links are relativized against it, so they depend on that order.
	 */
	private Path statusPath;

	// Base path of the html templates
	private String base = "autoupgrade/templates/";

	// Finished with error jobs
	private List<Job> finishedWithErrorJobs = new ArrayList<Job>();

	/**
	 * Settings must already be set up, because the status directory, logger and both tracking
	 * objects all come from it here.
	 */
	private ProgressManager() {
		progress = new Progress(Settings.getInstance());
		setting = Settings.getInstance();
		status = new Status(setting);
		logDir = Settings.getInstance().getAutoUpgLogs() + Constants.FILE_SEP + Directories.STATUS_DIR.val();
		logger = setting.getLogger();
	}

	/**
	 * Creates the instance lazily on first use, or again after reset.
	 */
	public static ProgressManager getInstance() {
		if (instance == null) {
			instance = new ProgressManager();
		}
		return instance;
	}

	/**
	 * reconstruct the stored progress object from a json object. We need it when
	 * restarting AutoUpgrade
	 *
	 * @throws Exception
	 */
	public void readProgress(JsonObject pHome) throws Exception {
		// A null object leaves the current progress unchanged.
		if (pHome != null) {
			progress = new Progress(pHome);
		}
	}

	/**
	 * reconstruct the stored status object from a json object. We need it when
	 * restarting AutoUpgrade
	 *
	 * @throws Exception
	 */
	public void readStatus(JsonObject pHome) throws Exception {
		// A null object leaves the current status unchanged.
		if (pHome != null) {
			status = new Status(pHome);
		}
	}

	/**
	 * getter of progress
	 *
	 * @return the progress object
	 */
	public Progress getProgress() {
		return progress;
	}

	/**
	 * getter of status
	 *
	 * @return the status object
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * The next getInstance builds new Progress and Status objects, reads logDir and the logger
	 * from Settings again and starts with an empty finished-with-error list.
	 */
	public static void reset() {
		instance = null;
	}

	/**
	 * Update the progress statistics with the particular progressEvent. Notice the
	 * progress file is not instantly updated. It is written at most every 30
	 * seconds, or when finishProgressReport() is called.
	 *
	 * @param event the instance of progressEvent
	 */
	public void updateProgress(ProgressEvent event) {
		// If it is writing status json
		if (event.getEventType() == ProgressEventType.WRITESTATUSJSON) {
			// WRITESTATUSJSON carries eight positional strings: index 1 must parse as an int,
			// where 0 means success, or parseInt throws NumberFormatException; index 6 is true
			// only for the text "true" in any case.
			String moduleName = event.getAditionalInfo()[0];
			int status = Integer.parseInt(event.getAditionalInfo()[1]);
			String cause = event.getAditionalInfo()[2];
			String reason = event.getAditionalInfo()[3];
			String action = event.getAditionalInfo()[4];
			String info = event.getAditionalInfo()[5];
			boolean isExecutionError = Boolean.parseBoolean(event.getAditionalInfo()[6]);
			String errorMsg = event.getAditionalInfo()[7];
			writeJsonStatusFile(event.getSid(), moduleName, status, cause, reason, action, info, isExecutionError,
					event.getLogger(), errorMsg);
			return;
		}

		// logDir is rebuilt from Settings first, so the reload reads from the current log root
		// rather than the one captured at construction.
		if (event.getEventType() == ProgressEventType.RESUMEPROGRESS) {
			logDir = Settings.getInstance().getAutoUpgLogs() + Constants.FILE_SEP + Directories.STATUS_DIR.val();
			recoverStatus();
			return;
		}

		// Forces progress.json out even if nothing changed, then regenerates status.html and
		// status.log with the event's logger.
		if (event.getEventType() == ProgressEventType.WRITEJSONFILE) {
			finishProgressReport();

			writeHtmlStatus(event.getLogger());
			return;
		}

		// The event value must be an integer string, or parseInt throws.
		if (event.getEventType() == ProgressEventType.SETJOBNO) {
			setJobNo(event.getSid(), Integer.parseInt(event.getEventValue()));
			return;
		}

		// Every other event type updates progress; consumeEvent itself runs outside the lock taken
		// below.
		progress.consumeEvent(event);

		// Throttle example: last write at 0 ms, an event at 25000 ms only marks dirty, an event at
		// 31000 ms writes and resets the clock. Pending data is written only when a later event or
		// finishProgressReport arrives, since nothing else triggers a flush.
		synchronized (this) {
			dirty = true;
			if (System.currentTimeMillis() > lastWriteTimestamp + 30000) {
				writeJsonFile();
				lastWriteTimestamp = System.currentTimeMillis();
			}
		}

	}

	/**
	 * Stores the same job number for the SID in both objects so the two JSON files agree.
	 */
	private void setJobNo(String sid, int jobNo) {
		progress.setJobNo(sid, jobNo);
		status.setJobNo(sid, jobNo);
	}

	/**
	 * write the progress statistics to progress.json in the status log directory
	 */
	public synchronized void finishProgressReport() {
		// Setting dirty first makes the write happen even when no event arrived since the last
		// flush.
		dirty = true;
		writeJsonFile();
	}

	/**
	 * Returns without touching the file when nothing changed since the last successful write.
	 */
	private synchronized void writeJsonFile() {
		if (!dirty) {
			return;
		}
		// FileWriter truncates any existing progress.json, and the pretty-printed JSON is built in
		// memory first and then written in one call with a trailing newline.
		String jsonModuleFile = logDir + Constants.FILE_SEP + "progress.json";
		HashMap<String, Boolean> config = new HashMap<>();
		config.put(JsonGenerator.PRETTY_PRINTING, true);
		JsonWriterFactory writerFactory = Json.createWriterFactory(config);
		try {
			try (StringWriter sw = new StringWriter(); JsonWriter writer = writerFactory.createWriter(sw);
					FileWriter fw = new FileWriter(jsonModuleFile);
					BufferedWriter bw = new BufferedWriter(fw);) {
				writer.writeObject(progress.getJson());
				String jsonData = sw.toString() + Constants.NEW_LINE;
				bw.write(jsonData);
				dirty = false;
			}
		} catch (IOException e) {
			// Write failures are only logged, so callers never learn that the file is stale.
			logger.warn(e.getMessage() + "-" + jsonModuleFile);
		}
	}

	/**
	 * Record the status of a stage, create its success/failure marker file and
	 * write status.json.
	 *
	 * @param sid    database sid
	 * @param logger logger object
	 */

	private void writeJsonStatusFile(String sid, String moduleName, int status, String cause, String reason,
			String action, String info, boolean isExecutionError, UpgLogger logger, String errorMsg) {

		// generate json file name
		String jsonModuleFile = logDir + Constants.FILE_SEP + sid + "_" + moduleName.toLowerCase();

		// no matter status is success or failure,
		// remove both files (success or failure). Regenerate one.
		String msgcauseloc = (status == 0) ? lang.txt("DONE")
				: lang.txt("ERROR");
		// Example: sid "db1", module "PRECHECKS", status 0 gives the empty marker file
		// db1_prechecks.success in the status directory.
		String moduleFileNameSuccess = jsonModuleFile + ".success";
		String moduleFileNameFailure = jsonModuleFile + ".failure";
		// Only 0 counts as success; any other code, negative included, selects the failure marker.
		String moduleFileName = (status == 0)
				? moduleFileNameSuccess
				: moduleFileNameFailure;
		// Both markers are removed first so that only the latest outcome for the stage is left on
		// disk; a failure here is logged as a warning and processing goes on.
		try {
			try {
				// remove module file for success
				File orgFile = new File(moduleFileNameSuccess);
				if (orgFile.exists()) {
					orgFile.delete();
				}
				// remove module file for failure
				orgFile = new File(moduleFileNameFailure);
				if (orgFile.exists()) {
					orgFile.delete();
				}
			} catch (Exception e) {
				String msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
				String msgloc = lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
				logger.warn(msgeng,e,msgloc);
			}
		} finally {
		}
		// status json
		this.status.addStatus(sid, moduleName, status, (cause == null) ? msgcauseloc : cause, reason, action, info,
				isExecutionError, errorMsg, logger);
		// The stage was just added to status, with the localized DONE or ERROR text as cause when
		// none was given; the local status parameter hides the field, hence this.status.
		HashMap<String, Boolean> config = new HashMap<>();
		config.put(JsonGenerator.PRETTY_PRINTING, true);
		JsonWriterFactory writerFactory = Json.createWriterFactory(config);
		// Create the module status marker file
		try {
			File file = new File(moduleFileName);
			// The marker is empty; if a delete above did not take effect, createNewFile leaves the
			// existing file in place.
			file.createNewFile();

		} catch (Exception e) {
			logger.warn(e.getMessage() + "-" + moduleFileName);
		}
		/* write the status json file */
		jsonModuleFile = logDir + Constants.FILE_SEP + "status.json";
		// Unlike progress.json, status.json is rewritten in full on every status event, with no
		// throttling.
		try {
			try (StringWriter sw = new StringWriter(); JsonWriter writer = writerFactory.createWriter(sw);
					FileWriter fw = new FileWriter(jsonModuleFile);
					BufferedWriter bw = new BufferedWriter(fw);) {
				writer.writeObject(this.status.getJson());
				String jsonData = sw.toString() + Constants.NEW_LINE;
				bw.write(jsonData);
			}
		} catch (IOException e) {
			logger.warn(e.getMessage() + "-" + jsonModuleFile);
		}
	}

	/**
	 * Each file is reloaded on its own and a missing file keeps the current object, but an
	 * exception while reading progress.json skips status.json, and both are only logged.
	 */
	private void recoverStatus() {
		String orgStatusFile = logDir + Constants.FILE_SEP + "status.json";
		String orgProgressFile = logDir + Constants.FILE_SEP + "progress.json";

		JsonReader jsonReader = null;
		try {
			if (new File(orgProgressFile).exists()) {
				jsonReader = Json
						.createReader(new InputStreamReader(new FileInputStream(new File(orgProgressFile))));
				JsonObject home = jsonReader.readObject();
				if (home != null) {
					progress = new Progress(home);
				}
				jsonReader.close();
			}
			if (new File(orgStatusFile).exists()) {
				jsonReader = Json
						.createReader(new InputStreamReader(new FileInputStream(new File(orgStatusFile))));
				JsonObject home = jsonReader.readObject();
				if (home != null) {
					status = new Status(home);
				}
				jsonReader.close();
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
			logger.warn(lang.entxt("CAN_NOT_INITIATE_PROGRESS_OBJECTS"));
		} finally {
			try {
				// Also covers a reader left open when readObject threw before the explicit close.
				if (jsonReader != null) {
					jsonReader.close();
				}
			} catch (Exception ee) {
				logger.warn(lang.entxt("JSONREADER_CAN_NOT_BE_CLOSED"));
			}
		}
	}

	/**
	 * Write html status file
	 *
	 * @param logger the logger object
	 */
	public void writeHtmlStatus(UpgLogger logger) {
		// With no configuration entries nothing is written or logged, not even the start message.
		if (setting.getUpgradeConfigEntries() == null || setting.getUpgradeConfigEntries().size() == 0) {
			return;
		}

		logger.info(lang.entxt("START"));

		// The status directory of the first configuration entry is used, so all jobs share one
		// report location.
		String statusDir = setting.getUpgradeConfigEntries().get(0).path(Directories.STATUS_DIR.name());
		String htmlStatusFile = statusDir + Constants.FILE_SEP + "status.html";
		String txtStatusFile = statusDir + Constants.FILE_SEP + "status.log";

		// Must be set before generateJobsInfo runs, because the report links are made relative to
		// it.
		statusPath = Paths.get(statusDir);

		/* generate status html file */
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File(htmlStatusFile)));
				BufferedWriter bwTxt = new BufferedWriter(new FileWriter(new File(txtStatusFile)))) {
			// Both files were opened and truncated together; if either cannot be opened the catch
			// below logs errors for both, even though only one may have failed.
			StringBuilder txtContent = new StringBuilder();
			txtContent.append("==========================================").append(Constants.NEW_LINE);
			txtContent.append("          Autoupgrade Summary Report").append(Constants.NEW_LINE);
			txtContent.append("==========================================").append(Constants.NEW_LINE);
			txtContent.append("[Date]           ").append(new Date().toString()).append(Constants.NEW_LINE);
			txtContent.append("[Number of Jobs] ").append(status.getTotalJobs()).append(Constants.NEW_LINE);

			// The layout is a classpath template whose placeholders have the form {{key}}.
			String layout = new ResourceFinder(base + "status.html").getResourceAsText();

			// Merge all tags in the layout
			Map<String, String> map = new HashMap<String, String>();
			// Upper-case keys get localized labels, lower-case keys get data values.
			map.put("DATE", lang.txt("DATE"));
			map.put("SUMMARY_PAGE", lang.txt("SUMMARY_PAGE"));
			map.put("JOB_COUNT", lang.txt("JOB_COUNT"));
			map.put("date", new Date().toString());
			map.put("jobCount", String.valueOf(status.getTotalJobs()));
			// Also appends each job's section to txtContent, which is why it runs before the text
			// file is written.
			map.put("jobsInfo", generateJobsInfo(logger, txtContent));
			map.put("copyrightYear", String.valueOf(Utilities.getCurrentYear()));

			String html = mergeTags(layout, map);

			bw.write(html);
			bwTxt.write(txtContent.toString());

		} catch (IOException e) {
			String msgeng = lang.entxt("ERROR_WRITING_FILE",htmlStatusFile);
			String msgloc = lang.txt("ERROR_WRITING_FILE",htmlStatusFile);
			logger.error(msgeng, e, msgloc);
			
			msgeng = lang.entxt("ERROR_WRITING_FILE",txtStatusFile);
			msgloc = lang.txt("ERROR_WRITING_FILE",txtStatusFile);
			logger.error(msgeng, e, msgloc);
		}
		logger.info(lang.entxt("END"));
	}

	/*
	 * This method iterates all jobs and generates the html section for each job.
	 */
	private String generateJobsInfo(UpgLogger logger, StringBuilder txtContent) {
		// The job template is read again for each job, so each job gets a fresh copy to fill.
		StringBuilder sb = new StringBuilder();

		for (Status.JobStatus jobStatus : status.getJobs()) {
			String jobInfo = new ResourceFinder(base + "job.html").getResourceAsText();

			Map<String, String> map = new HashMap<String, String>();
			map.put("STAGE_LIST", lang.txt("STAGE_LIST"));
			map.put("UPGRADE_SUMMARY", lang.txt("UPGRADE_SUMMARY"));
			map.put("JOB_ID", lang.txt("JOB_ID"));
			map.put("DATABASE", lang.txt("DATABASE"));
			map.put("SOURCE_VERSION", lang.txt("SOURCE_VERSION"));
			map.put("TARGET_VERSION", lang.txt("TARGET_VERSION"));

			// jobNo
			map.put("jobNo", String.valueOf(jobStatus.getJobNo()));

			// stage info
			/* finding meta database */
			String srcVersion = "";
			String tgtVersion = "";
			// Defaults used when no configuration has this SID: the name falls back to the SID and
			// both versions stay blank.
			String dbName = jobStatus.getsid();

			UpgradeConfig cfg = null;
			// The first configuration whose SID matches wins.
			for (UpgradeConfig config : setting.getUpgradeConfigEntries()) {
				if (config.getSID().equals(jobStatus.getsid())) {
					cfg = config;
					dbName = config.getDbName();
					srcVersion = config.getSourceVersion();
					tgtVersion = config.getTargetVersion();
					break;
				}
			}

			txtContent.append("==========================================").append(Constants.NEW_LINE);
			txtContent.append("[Job ID] ").append(jobStatus.getJobNo()).append(Constants.NEW_LINE);
			txtContent.append("==========================================").append(Constants.NEW_LINE);
			txtContent.append("[DB Name]                ").append(dbName).append(Constants.NEW_LINE);
			txtContent.append("[Version Before Upgrade] ").append(srcVersion).append(Constants.NEW_LINE);
			txtContent.append("[Version After Upgrade]  ").append(tgtVersion).append(Constants.NEW_LINE);
			txtContent.append("------------------------------------------").append(Constants.NEW_LINE);

			// Without a configuration no stageInfo value is set, so mergeTags leaves the
			// {{stageInfo}} placeholder as it is in the output.
			if (cfg == null) {
				logger.warn(lang.entxt("CONFIG_NOT_FOUND"),lang.txt("CONFIG_NOT_FOUND"));
			} else {
				map.put("stageInfo", genStageTable(jobStatus, logger, cfg, txtContent));
			}

			map.put("database", dbName);
			map.put("sourceVersion", srcVersion);
			map.put("targetVersion", tgtVersion);

			// upgrade summary
			String summary = "";

			DeployMode mode = setting.getDepMode();
			// Only DEPLOY and UPGRADE modes look for the upgrade summary; other modes show the
			// localized not-applicable text.
			if (mode == DeployMode.DEPLOY || mode == DeployMode.UPGRADE) {
				Path upgSummary = Paths.get(jobStatus.getlogDirectory(), "dbupgrade", "upg_summary.log");
				if (!Files.exists(upgSummary)) {
					String msgeng = lang.entxt("FILE_NOT_FOUND",upgSummary);
					String msgloc = lang.txt("FILE_NOT_FOUND",upgSummary);
					logger.info(msgeng,msgloc);
					summary = msgloc;
					txtContent.append("Upgrade Summary ").append(upgSummary).append(" not found").append(Constants.NEW_LINE);
				} else {
					// Example: status dir /a/status and summary
					// /a/db1/101/dbupgrade/upg_summary.log give
					// ../db1/101/dbupgrade/upg_summary.log, a link that works from status.html.
					// Path.relativize throws IllegalArgumentException if one path is absolute and
					// the other relative.
					Path relativePath = statusPath.relativize(upgSummary);
					summary = "<a href=\"" + relativePath + "\">Upgrade Summary Report</a>";
					txtContent.append("Upgrade Summary: ").append(upgSummary).append(Constants.NEW_LINE);
				}

			} else {
				summary = lang.txt("NOT_APPLICABLE");
			}
			map.put("summary", summary);

			sb.append(mergeTags(jobInfo, map));
		}

		return sb.toString();
	}

	/*
	 * This method generates the stage table of a job.
	 */
	private String genStageTable(Status.JobStatus jobStatus, UpgLogger logger, UpgradeConfig cfg, StringBuilder txtContent) {
		// Looked up by job number; with no entry, the time columns are left empty and the GRP
		// detail is skipped.
		Job job = AutoUpgMain.jobsTable.get(jobStatus.getJobNo());

		StringBuilder sb = new StringBuilder();

		// Lower-cased to build the check report and check list file names below.
		String dbName = cfg.getDbName().toLowerCase();
		sb.append("<table class=\"GeneratedTable\"><thead><tr>");

		// thead part
		sb.append("<th>").append(lang.txt("STAGE_NAME")).append("</th>");
		sb.append("<th>").append(lang.txt("STATUS")).append("</th>");
		sb.append("<th>").append(lang.txt("START_TIME")).append("</th>");
		sb.append("<th>").append(lang.txt("DURATION")).append("</th>");
		sb.append("<th>").append(lang.txt("LOG_DIR")).append("</th>");
		sb.append("<th>").append(lang.txt("DETAIL")).append("</th>");

		sb.append("</tr></thead><tbody>");

		for (ModuleStatus moduleStatus : jobStatus.getModules()) {

			String durationStr = " ";
			String startTimeStr = " ";
			// start of each stage
			sb.append("<tr>");
			sb.append("<td>").append(moduleStatus.getModuleName()).append("</td>");
			// Status 0 shows as success; any other code shows as failure.
			sb.append("<td>").append((moduleStatus.getStatus() == 0) ? lang.txt("MSG_SUCCESS") : lang.txt("MSG_FAILURE")).append("</td>");

			txtContent.append("[Stage Name]    ").append(moduleStatus.getModuleName()).append(Constants.NEW_LINE);
			txtContent.append("[Status]        ").append((moduleStatus.getStatus() == 0) ? "SUCCESS" : "FAILURE").append(Constants.NEW_LINE);

			// get start time and end time
			if (job != null) {
				for (Mark mark : job.getMarks()) {
					// Only the first mark whose stage name matches the module is used; the loop
					// stops there even if that mark has no start time.
					if (!mark.getStage().name().equals(moduleStatus.getModuleName())) {
						continue;
					}
					Optional<LocalDateTime> startTime = mark.getStart();
					Optional<LocalDateTime> endTime = mark.getEnd();
					if (startTime.isPresent()) {
						startTimeStr = startTime.get().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
						if (endTime.isPresent()) {
							Duration duration = Duration.between(startTime.get(), endTime.get());
							// Example: 3907.9 s gives toHours 1, toMinutes 65 % 60 = 5 and 3907 %
							// 60 = 7, so "1:05:07". Hours do not wrap, so 26 hours prints as
							// "26:00:00".
							durationStr = String.format("%d:%02d:%02d", duration.toHours(),
									(duration.toMinutes() % 60), ((duration.toMillis() / 1000) % 60));
						}
					}
					break;
				}
				txtContent.append("[Start Time]    ").append(startTimeStr).append(Constants.NEW_LINE);
				txtContent.append("[Duration]      ").append(durationStr).append(Constants.NEW_LINE);
				sb.append("<td>").append(startTimeStr).append("</td>");
				sb.append("<td>").append(durationStr).append("</td>");
			} else {
				sb.append("<td></td><td></td>");
			}

			// log directory
			Path logDir = Paths.get(jobStatus.getlogDirectory(), moduleStatus.getModuleName().toLowerCase());
			if (Files.exists(logDir)) {
				txtContent.append("[Log Directory] ").append(logDir).append(Constants.NEW_LINE);
				sb.append("<td>").append(logDir.toString()).append("</td>");
			} else {
				sb.append("<td></td>");
			}

			// detail
			sb.append("<td>");

			// stages other than the checks
			if (!moduleStatus.getModuleName().equals("PRECHECKS") && !moduleStatus.getModuleName().equals("POSTCHECKS")) {
				if (moduleStatus.getModuleName().equals("GRP") && job != null) {
					// The restore point name comes through the configuration found from the job's
					// database name, and nothing is shown when it is null.
					UpgradeConfig upgcfg = setting.findUpgradeConfigFromSID(job.getDbname());
					String grpName = job.getGrpName(upgcfg);
					if (grpName != null) {
						sb.append("<p>").append(lang.txt("DROP_GRP")).append("<br>").append(grpName).append("<br>").append("</p>");
						txtContent.append("[Detail]        ").append(lang.entxt("DROP_GRP")).append(Constants.NEW_LINE);
						txtContent.append("                 ").append(grpName).append(Constants.NEW_LINE);
					}

				} else if (moduleStatus.getModuleName().equals("DRAIN")) { // DRAIN
					// deferred logging list
					Path deferListFile = Paths.get(cfg.path(Directories.TEMP_DIR.name()), "defer_logging_list_" + cfg.getSID());
					if (Files.exists(deferListFile) && Files.isReadable(deferListFile)) {
						// list every line of the file in the detail
						String currentLine;
						try (BufferedReader reader = Files.newBufferedReader(deferListFile, Charset.forName("UTF-8"))) {
							sb.append(lang.txt("FINAL_ENABLE_LOGGING")).append("<br>");
							txtContent.append("[Detail]        ").append(lang.entxt("FINAL_ENABLE_LOGGING")).append(Constants.NEW_LINE);
							while ((currentLine = reader.readLine()) != null) {
								sb.append(currentLine).append("<br>");
								txtContent.append("                 ").append(currentLine)
										.append(Constants.NEW_LINE);
							}
						} catch (IOException e) {
							// A read failure is logged as a warning, and lines already appended
							// stay in the report.
							String msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + deferListFile + " " +
							          e.getMessage();
							String msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + deferListFile;
							logger.warn(msgeng,e,msgloc);
						}
					}

					// disable DG Broker
					Path disableDGBrokerFile = Paths.get(cfg.path(Directories.TEMP_DIR.name()),
							"dg_broker_disable_" + cfg.getSID());
					if (Files.exists(disableDGBrokerFile) && Files.isReadable(disableDGBrokerFile)) {
						// list every line of the file in the detail
						String currentLine;
						try (BufferedReader reader = Files.newBufferedReader(disableDGBrokerFile,
								Charset.forName("UTF-8"))) {
							sb.append(lang.txt("FINAL_ENABLE_DGBROKER")).append("<br>");
							txtContent.append("[Detail]        ").append(lang.entxt("FINAL_ENABLE_DGBROKER")).append(Constants.NEW_LINE);
							while ((currentLine = reader.readLine()) != null) {
								sb.append(currentLine).append("<br>");
								txtContent.append("                 ").append(currentLine)
										.append(Constants.NEW_LINE);
							}
						} catch (IOException e) {
							String msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + disableDGBrokerFile + " " +
							          e.getMessage();
							String msgloc = lang.txt("IOEXCEPTION_ERROR") + " " + disableDGBrokerFile;
							// This read failure is logged at error level, while the
							// deferred-logging list above uses warning level.
							logger.error(msgeng, e,msgloc);
						}
					}

				}

			} else {
				String moduleDir;
				String reportName;
				// Example: dbName "orcl" with PRECHECKS reads prechecks/orcl_preupgrade.html,
				// orcl_preupgrade.log and orcl_checklist.json under the job log directory.
				if (moduleStatus.getModuleName().equals("PRECHECKS")) {
					moduleDir = "prechecks";
					reportName = "_preupgrade";
				} else {
					moduleDir = "postchecks";
					reportName = "_postupgrade";
				}

				Path checkReport = Paths.get(jobStatus.getlogDirectory(), moduleDir, dbName + reportName + ".html");
				Path checkTxtReport = Paths.get(jobStatus.getlogDirectory(), moduleDir, dbName + reportName + ".log");
				String checkJsonFile = jobStatus.getlogDirectory() + Constants.FILE_SEP + moduleDir + Constants.FILE_SEP
						+ dbName + "_checklist.json";

				// When the HTML check report is missing, the localized not-found message is put
				// into the detail cell instead of a link.
				if (!Files.exists(checkReport)) {
					String msgeng = lang.entxt("FILE_NOT_FOUND",checkReport);
					String msgloc = lang.txt("FILE_NOT_FOUND",checkReport);
					logger.warn(msgeng, msgloc);
					sb.append(msgloc);
				} else {
					Path relativePath = statusPath.relativize(checkReport);
					sb.append("<p><a href=\"" + relativePath + "\">" + lang.txt("CHECK_REPORT") + "</a></p>");
				}

				if (!Files.exists(checkTxtReport)) {
					String msgeng = lang.entxt("FILE_NOT_FOUND",checkTxtReport);
					String msgloc = lang.txt("FILE_NOT_FOUND",checkTxtReport);
					logger.warn(msgeng,msgloc);
					txtContent.append(msgloc);
				} else {
					txtContent.append("[Detail]        ").append(checkTxtReport).append(Constants.NEW_LINE);
				}

				/* check json file */
				boolean analyzePassed = true;

				// The check list must hold a containers array whose items have containername and a
				// checks array of objects with checkname, severity and fixup_available strings; a
				// missing key throws, the catch below logs it, and any output already appended
				// stays.
				if (new File(checkJsonFile).exists()) {
					try (JsonReader jsonReader = Json
							.createReader(new InputStreamReader(new FileInputStream(new File(checkJsonFile))));) {
						JsonObject home = jsonReader.readObject();
						jsonReader.close();

						JsonArray containerList = home.getJsonArray("containers");
						for (int i = 0; i < containerList.size(); i++) {
							JsonObject container = containerList.getJsonObject(i);
							boolean containerPassed = true;
							String containerName = container.getString("containername");
							JsonArray checkList = container.getJsonArray("checks");
							for (int j = 0; j < checkList.size(); j++) {
								JsonObject check = checkList.getJsonObject(j);
								String checkName = check.getString("checkname");
								String severity = check.getString("severity");
								String fixupAvailable = check.getString("fixup_available");
								// only errors without a fixup are listed
								if (severity.equals("ERROR") && fixupAvailable.equals("NO")) {
									analyzePassed = false;
									if (containerPassed) {
										sb.append("<p>").append(lang.txt("CHECK_FAILURE", containerName)).append("<br>").append("[");
										txtContent.append("                ").append(lang.entxt("CHECK_FAILURE", containerName)).append(Constants.NEW_LINE).append("                [");
										containerPassed = false;
									} else {
										sb.append(", ");
										txtContent.append(", ");
									}
									sb.append(checkName);
									txtContent.append(checkName);
								}
							}

							if (!containerPassed) {
								sb.append("]</p>");
								txtContent.append("]").append(Constants.NEW_LINE);
							}

						}

						// One listed error anywhere in the file marks the job as finished with
						// errors; only a file with none shows the success text.
						if (analyzePassed) {
							sb.append("<p>").append(lang.txt("CHECK_SUCCESS")).append("</p>");
							txtContent.append("                ").append(lang.entxt("CHECK_SUCCESS")).append(Constants.NEW_LINE);
						} else {
							/* Categorized as finished with errors */
							if (job != null && !finishedWithErrorJobs.contains(job)) {
								finishedWithErrorJobs.add(job);
							}
						}

					} catch (Exception e) {
						logger.warn(e.getMessage());
						logger.warn(lang.entxt("ERROR_CHECK_JSON",checkJsonFile),lang.txt("ERROR_CHECK_JSON",checkJsonFile));
					}
				}
				// POSTCHECKS: add more warning for enabling pdb to standby none mode
				if (moduleStatus.getModuleName().equals("POSTCHECKS")) {
					List<String> pdbList = Utilities.getStandbyNonePdbList(cfg);
					if (pdbList != null && pdbList.size() > 0) {
						sb.append(lang.txt("FINAL_PDB_STANDBY_NONE", checkReport))
								.append("<br>");
						txtContent.append("                ").append(lang.entxt("FINAL_PDB_STANDBY_NONE", checkTxtReport)).append(Constants.NEW_LINE);
						for (String pdbName : pdbList) {
							sb.append(pdbName).append("<br>");
							txtContent.append("                 ").append(pdbName).append(Constants.NEW_LINE);
						}
					}

				}
			}

			// Error description
			if (!moduleStatus.getModuleName().equals("PRECHECKS")) {
				for (ModuleStatus.Error error : moduleStatus.getErrors()) {
					sb.append(lang.txt("ERR_CAUSE")).append(error.getCause()).append("<br>");
					sb.append(lang.txt("ERR_REASON")).append(error.getReason()).append("<br>");
					sb.append(lang.txt("ERR_ACTION")).append(error.getAction()).append("<br>");
					sb.append(lang.txt("ERR_INFO")).append(error.getInfo()).append("<br>");
					sb.append(lang.txt("ERR_EXECUTION_ERROR")).append((error.getIsExecutionError()) ? lang.txt("ERR_YES") : lang.txt("ERR_NO")).append("<br>");
					sb.append(lang.txt("ERR_ERROR_MESSAGE")).append(error.getErrorMsg()).append("<br>").append("<br>");
				}
			}

			sb.append("</td>");

			// end of each stage
			sb.append("</tr>");
			txtContent.append("------------------------------------------").append(Constants.NEW_LINE);
		}

		// end of table
		sb.append("</tbody></table>");

		return sb.toString();

	}

	/*
	 * Merge all tags in this source
	 */
	private String mergeTags(String source, Map<String, String> map) {
		String tagValue = "";
		for (String tag : map.keySet()) {
			tagValue = map.get(tag);
			if (tagValue != null) {
				source = source.replace("{{" + tag + "}}", tagValue);
			}
		}
		return source;
	}

	/**
	 * Returns the internal list itself, which keeps growing across report runs until reset.
	 */
	public List<Job> getFinishedWithErrorJobs() {
		return finishedWithErrorJobs;
	}

}
