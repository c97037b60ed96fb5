/*
 * Drives the command loop: a console thread reads lines from standard input and a queue-reader
 * thread takes lines from AutoUpgMain.cmdQueue, and both pass them to processCmd. processCmd
 * checks each line against keyWords, resolves "/" history shortcuts, builds the matching Cmd and
 * hands it to executeCmd, which runs it inline or on commandPool. start() runs the global
 * before-action, starts the queue reader, queues the initial start command, then waits for the
 * threads before running the global after-action.
 */
package oracle.upgrade.autoupgrade.console;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.console.cmds.Abort;
import oracle.upgrade.autoupgrade.console.cmds.AutoLsj;
import oracle.upgrade.autoupgrade.console.cmds.Clear;
import oracle.upgrade.autoupgrade.console.cmds.Exit;
import oracle.upgrade.autoupgrade.console.cmds.HWInfo;
import oracle.upgrade.autoupgrade.console.cmds.Help;
import oracle.upgrade.autoupgrade.console.cmds.Hist;
import oracle.upgrade.autoupgrade.console.cmds.Logs;
import oracle.upgrade.autoupgrade.console.cmds.Lsa;
import oracle.upgrade.autoupgrade.console.cmds.Lsj;
import oracle.upgrade.autoupgrade.console.cmds.Lsr;
import oracle.upgrade.autoupgrade.console.cmds.Meta;
import oracle.upgrade.autoupgrade.console.cmds.Restart;
import oracle.upgrade.autoupgrade.console.cmds.Restore;
import oracle.upgrade.autoupgrade.console.cmds.Resume;
import oracle.upgrade.autoupgrade.console.cmds.Start;
import oracle.upgrade.autoupgrade.console.cmds.Status;
import oracle.upgrade.autoupgrade.console.cmds.Tasks;
import oracle.upgrade.autoupgrade.dispatcher.AbstractJob;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsStarter;
import oracle.upgrade.autoupgrade.utils.schema.actions.ActionsExecutor;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public final class Core {
	private final Language lang = Language.getInstance();
	private final String EXIT_COMMAND = "exit";
	private final String HELP_COMMAND = "help";
	private final String CLEAR_COMMAND = "clear";
	private final String START_COMMAND = "start";
	private final int HIST_SIZE = 10;
	/**
	 * History slots keyed by gIdx; removeEldestEntry caps the map at HIST_SIZE entries, dropping
	 * the earliest inserted.
	 */
	private final Map<Integer, String> history = new LinkedHashMap<Integer, String>() {
		private static final long serialVersionUID = -3031252425400220495L;
		@Override
	    protected boolean removeEldestEntry(Map.Entry<Integer, String> eldest) {
	        return size() > HIST_SIZE;
	    }
	};	
	private final ScheduledExecutorService commandPool;
	private final ScheduledExecutorService scheduler;
	private final Object lockConsole = new Object();
	private final Settings settings;
	/**
	 * Starts true; the console thread sets it before each command and processCmd clears it on each
	 * of its return paths, so the wait loop below normally exits at once.
	 */
	private boolean consoleBusy = true;
	/**
	 * Regex fragments; validCmd anchors each one and joins them with "|", so input must match one
	 * of them in full, e.g. "lsj -r -n 5" or "/3", but not "lsj -x" or "/12".
	 */
	private final List<String> keyWords = 
			Arrays.asList(START_COMMAND, EXIT_COMMAND, HELP_COMMAND, CLEAR_COMMAND,
					"tasks", "lsj\\s*(-r|-f|-p|-e)?\\s*(-n\\s\\d+)?\\s*", "lsr", "lsa", "autolsj\\s*(-t\\s[0-9]+|-s)?\\s*",
					"resume -job [0-9]+", "status( -job( \\d+)( -long)?)?", 
					"restore (-job [0-9]+( force)?|all_failed)", "logs", "abort -job [0-9]+", 
					"/([0-9])?", "h(ist)?", "meta", "hwinfo");	
	private final Thread console;
	private final Thread queueReader; 
	/**
	 * Shared with Start, Resume, Abort and Restore, which all receive this same map.
	 */
	private final Map<String, AbstractJob> dispatchersTable = new HashMap<>();
	private final JobsStarter jobsStarter;
	private final UpgLogger logger;
	/**
	 * Key of the most recent history entry; "/" on its own replays it.
	 */
	private int gIdx = 0;
		
	public Core(Settings settings, UpgLogger logger) {
		logger.debug("Starting Core");
		this.settings = settings;
		this.logger = logger;
		this.commandPool = Executors.newScheduledThreadPool(4, Utilities.threadPoolFactory("cmd"));
		// Pool size grows with cores, e.g. 8 cores gives 8 / 2 + 1 = 5 threads.
		this.scheduler = Executors.newScheduledThreadPool(Constants.CPU_CORES / 2 + 1, Utilities.threadPoolFactory("job_manager"));
		this.jobsStarter = new JobsStarter(scheduler, logger, AutoUpgMain.cmdQueue, EXIT_COMMAND);		
		this.console = new Thread(() -> {
			logger.info(lang.entxt("START"), lang.txt("START"));
			StdUtil.println(lang.txt("CONSOLE_INITIAL_TEXT", HELP_COMMAND));
			// The reader wraps an interruptible channel on stdin, so interrupting this thread
			// makes readLine fail with ClosedByInterruptException instead of blocking.
			BufferedReader br = new BufferedReader(
									new InputStreamReader(
								    	Channels.newInputStream(
								            (new FileInputStream(FileDescriptor.in)).getChannel())));
			while(!Thread.currentThread().isInterrupted()) {
				System.out.print("upg> ");
				String input = "";
				try {
					input = br.readLine();
					if(input == null) break;
					// End of stream ends the loop; runs of whitespace collapse, so "  status
					// -job  3 " becomes "status -job 3".
					input = input.replaceAll("\\s+", " ").trim();
				} catch(ClosedByInterruptException cie) {
					logger.info(lang.entxt("C_INTERRUPT"));
				} catch(IOException e) {
					logger.warn(lang.entxt("C_ERROR_READING_CMD"), e, lang.txt("C_ERROR_READING_CMD"));
				} 				
				// Blank lines are ignored; after an interruption the loop test ends the thread.
				if(input.length() == 0 || Thread.currentThread().isInterrupted()) continue;
				consoleBusy = true;
				try {								
					processCmd(input, true);
					synchronized(lockConsole) {
						while(consoleBusy) {
							lockConsole.wait();
						}
					}
				} catch(InterruptedException e) {
					logger.warn(lang.entxt("C_INTERRUPT_WHILE_ACTION"), lang.txt("C_INTERRUPT_WHILE_ACTION"));
				}		
			}
			logger.info(lang.entxt("CLOSE"), lang.txt("CLOSE"));
		}, "console");
		
		this.queueReader = new Thread(() -> {
			while(!Thread.currentThread().isInterrupted()) {
				try {
					final String cmd = AutoUpgMain.cmdQueue.take();
					// Sentinel line: setting the interrupt flag ends the loop on the next test.
					if(cmd.equals("TIME_TO_GO_AWAY")) {
						Thread.currentThread().interrupt();
						continue;
					}
					processCmd(cmd, false);
				} catch(InterruptedException e) {
					// take() clears the interrupt flag when it throws, so it is set again to stop
					// the loop.
					Thread.currentThread().interrupt();
					logger.info(e.getMessage(), e);
				} catch(Exception e) {
					// Any other failure is logged and the reader keeps taking commands.
					logger.error(e.getMessage(), e);
				}				
			}
		}, "queue_reader");
	}	
	
	public void start() throws InterruptedException, IllegalStateException {
		logger.info(lang.entxt("C_1"));
		if(!settings.isGlobalBeforeActionExecuted()) {
			ActionsExecutor.runGlobalBeforeAction(settings, logger);
		} 
		queueReader.start();
		// Queued, not typed, so processCmd sees userInput false; only then is the Start branch
		// taken, and "start" typed at the console falls through to the unknown-command warning.
		AutoUpgMain.cmdQueue.put(START_COMMAND);
		if(settings.isConsole()) {
			console.start();
			// Without a console only the queue reader runs, and start() waits on it alone.
			console.join();
		}		
		queueReader.join();
		logger.info(lang.entxt("C_2"));
		if(!settings.isGlobalAfterActionExecuted()) {
			ActionsExecutor.runGlobalAfterAction(settings, logger);
		}		
	}	
	
	private void processCmd(final String rawInput, boolean userInput) {		
		// Rejected input prints C_3 and releases the console without touching history.
		if(!validCmd(rawInput)) {
			StdUtil.println(lang.txt("C_3", rawInput));
			consoleBusy = false;
			return;
		}	
		final String input;
		if(rawInput.startsWith("/")) {
			// Returns null for empty history, an unknown slot or an unparsable number; the command
			// is then dropped.
			input = loadFromHistory(rawInput);
			if(input == null) {
				consoleBusy = false;
				return;
			}			
		} else {
			input = rawInput;
		}		
		logger.info(lang.entxt("C_START_CMD", input));		
		final Cmd cmd;
		// Commands with arguments are picked by prefix and get the whole line to parse; the rest
		// need an exact match.
		if(input.startsWith("lsj")) {
			cmd = new Lsj(input);
		} else if(input.equals("tasks")) {
			cmd = new Tasks();
		} else if(input.equals(EXIT_COMMAND)) {
			// Exit receives both pools and both threads that Core owns.
			List<ScheduledExecutorService> pools = Arrays.asList(commandPool, scheduler);
			List<Thread> threads = Arrays.asList(console, queueReader);
			cmd = new Exit(pools, threads, logger, AutoUpgMain.restoreQueue, AutoUpgMain.abortQueue, settings);
		} else if(input.equals(CLEAR_COMMAND)) {
			cmd = new Clear();
		} else if(input.equals(HELP_COMMAND)) {
			cmd = new Help(EXIT_COMMAND);
		} else if(input.startsWith("status")) {
			cmd = new Status(input, settings);
		} else if(input.equals("hist") || input.equals("h")) {
			cmd = new Hist(history, gIdx);
		} else if(input.equals("logs")) {
			cmd = new Logs();
		} else if(input.equals(START_COMMAND) && !userInput) {
			cmd = new Start(jobsStarter, dispatchersTable, logger);			
		} else if(input.startsWith("resume")) {
			cmd = new Resume(input, dispatchersTable, jobsStarter, scheduler, settings, logger);			
		} else if(input.startsWith("abort")) {
			cmd = new Abort(input, logger, dispatchersTable);
		} else if(input.startsWith("restart")) {
			cmd = new Restart(input);
		} else if(input.startsWith("restore")) {
			cmd = new Restore(input, logger, commandPool, dispatchersTable);
		} else if(input.startsWith("lsr")) {
			cmd = new Lsr();
		} else if(input.startsWith("lsa")) {
			cmd = new Lsa();				
		} else if(input.startsWith("meta")) {
			cmd = new Meta();
		} else if(input.startsWith("hwinfo")) {
			cmd = new HWInfo(logger);
		} else if(input.startsWith("autolsj")) {
			cmd = new AutoLsj(input, logger);
		} else {
			StdUtil.errPrintln(lang.txt("C_4", input));
			logger.warn(lang.entxt("C_4", input), lang.txt("C_4", input));
			consoleBusy = false;
			return;
		}
		// History stores the resolved text, so replaying "/" records the actual command rather
		// than the shortcut.
		executeCmd(cmd, input, userInput);		
		consoleBusy = false;
		logger.info(lang.entxt("C_END_CMD", input));
		addToHistory(input);		
	}
	
	private void executeCmd(Cmd cmd, String input, boolean userInput) {
		logger.debug(cmd.getClass().getName() +
				" user_input " + userInput + 
				" req_conf " + cmd.requireConfirmation() + 
				" console " + settings.isConsole());
		
		final boolean proceed;
		// Only console input in console mode asks; queued commands always proceed. The answer is
		// compared case-insensitively, so "y" confirms when the affirmative value is "Y".
		if(userInput && cmd.requireConfirmation() && settings.isConsole()) {
			proceed = Utilities.usrConfirmation(
					cmd.question(), 
					cmd.defaultValue(), 
					cmd.affirmativeValue(), 
					cmd.negativeValue())
					.equalsIgnoreCase(cmd.affirmativeValue());
		} else {
			proceed = true;
		}
		try {
			if(proceed) {
				if(cmd.detach()) {
					// synchronous() runs on the calling thread before the command is handed to the
					// pool, where run() calls execute(). Exceptions thrown there go into the
					// discarded Future, so the catch below only sees inline runs and submission
					// errors.
					cmd.synchronous();
					commandPool.submit(cmd);
				} else {
					cmd.execute();
				}				
			}
		} catch (Exception e) {
			logger.warn(lang.entxt("C_EXEC_ERR", input), e, lang.txt("C_EXEC_ERR", input));
		}
	}		
	
	/**
	 * Entries beginning with "/" are skipped; after the first entry, "hist"/"h" and a repeat of
	 * the latest entry are also skipped.
	 */
	private synchronized void addToHistory(String input) {
		if(input.startsWith("/")) 
			return;		
		
		if(history.size() == 0) {
			history.put(gIdx, input);
		} else {
			if(input.equals("hist") || input.equals("h"))
				return;
			
			if(history.get(gIdx).equals(input))
				return;
			
			// history keys cycle through 0..HIST_SIZE-1
			if(gIdx > HIST_SIZE - 2) {
				// From slot 9 the index wraps to 0, overwriting the oldest slot; from 8 it just
				// moves to 9.
				gIdx = 0;
			} else {
				gIdx++;
			}
			history.put(gIdx, input);			
		}
	}
		
	private synchronized String loadFromHistory(String input) {
		try {
			if(history.size() == 0) {
				StdUtil.println(lang.entxt("C_EMPTY_HIST"));
			} else {
				final int key;
				if(input.equals("/")) {
					key = gIdx;
				} else {
					// "/3" becomes key 3; keyWords allows only one digit after "/".
					key = Integer.parseInt(input.replace("/", "").trim());
					if(!history.containsKey(key)) {
						StdUtil.println(lang.entxt("C_INV_SHORTCUT"));
						return null;
					}
				}				
				return history.get(key);
			}			
		} catch(NumberFormatException e) {
			logger.info(lang.entxt("C_INV_CAST"));
		}
		return null;
	}	
	
	/**
	 * Builds e.g. "^start$|^exit$|…|^hwinfo$", dropping the trailing "|"; the per-alternative
	 * anchors make find() succeed only on a full match.
	 */
	public boolean validCmd(final String input) {
		final StringBuilder expression = new StringBuilder();		
		for(String keyword : keyWords) {
			expression.append("^" + keyword + "$|");
		}
		expression.deleteCharAt(expression.length() - 1);		
		final Pattern pattern = Pattern.compile(expression.toString());
		final Matcher matcher = pattern.matcher(input);
		return matcher.find();
	}
}
