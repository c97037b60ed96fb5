/*
 * Drives the interactive upg> console of an analyze run over two jobs, typing commands and
 * checking the text printed before the next prompt. start launches the run with AU_STUB_DELAY and
 * returns only once lsj -r reports both jobs. cmd pairs each typed line with the output up to the
 * following prompt, so every test reads one command's output at a time. abort100 adds the abort
 * confirmation and waits on the abort queue, which both abort tests need before they check job
 * 100. Each test ends the console itself and checks the exit code and summary that end returns.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The upg> console typed into while the two analyze jobs of the stand-in run (slowed by AU_STUB_DELAY). */
class ConsoleTest {
    private static final String PROMPT = "upg> ";

    /**
     * DELAY is passed through as AU_STUB_DELAY; every test here uses 0.05, so the jobs are still
     * running while commands are typed.
     */
    private static BootRun.Console start(Path dir, String delay) throws Exception {
        Path cfg = StandIn.setUp(dir);
        BootRun.Console console = BootRun.console(dir, Map.of("AU_STUB_DELAY", delay),
                "-config", cfg.toString(), "-mode", "analyze");
        console.await(PROMPT);
        // the console is up before the queued start command has listed the jobs
        while (!cmd(console, "lsj -r").contains("Total jobs: 2")) {
            Thread.sleep(200);
        }
        return console;
    }

    /**
     * Returns what await gives back for the prompt that follows the command. The clear test shows
     * this is the command's output followed by the prompt itself, so callers match with contains
     * or on an exact ending.
     */
    private static String cmd(BootRun.Console console, String line) throws Exception {
        console.type(line);
        return console.await(PROMPT);
    }

    /** Aborts job 100 and waits until the abort queue has it done. */
    private static void abort100(BootRun.Console console) throws Exception {
        console.type("abort -job 100");
        // abort asks for confirmation with a [y|N] prompt instead of upg>, so cmd cannot be used
        // until the answer is typed.
        assertTrue(console.await("[y|N] ").contains("abort job [100]"));
        assertTrue(cmd(console, "y").contains("Aborting job 100 of DB2"));
        // The abort runs from a queue that lsa lists. Polling every 200 ms until job 100 shows
        // FINISHED means later lsj calls already see the job stopped.
        while (!cmd(console, "lsa").contains("100  FINISHED")) {
            Thread.sleep(200);
        }
    }

    @Test
    void theConsoleEndsAtTheEndOfItsInputAndTheJobsRunOn(@TempDir Path dir) throws Exception {
        Path cfg = StandIn.setUp(dir);
        // This run keeps the console, and its third argument is an empty string where the
        // -noconsole runs pass null; the test expects both jobs to finish and the run to exit 0.
        BootRun run = BootRun.run(dir, Map.of(), "", "-config", cfg.toString(), "-mode", "analyze");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Jobs finished: 2"), run.output);
        // split with limit -1 keeps trailing empty pieces, so the piece count is one more than the
        // number of prompts. Output holding a single upg> splits into two pieces, giving 1, so the
        // prompt is shown exactly once.
        assertEquals(1, run.output.split(PROMPT, -1).length - 1, "prompts");
    }

    @Test
    void listingCommandsShowTheRunningJobs(@TempDir Path dir) throws Exception {
        // A delay of 0.05 keeps both jobs running, so the listings below see them in progress.
        try (BootRun.Console c = start(dir, "0.05")) {
            String lsj = cmd(c, "lsj");
            assertTrue(lsj.contains("Job# DB_NAME Stage") && lsj.contains("100  DB2") && lsj.contains("101  DB1")
                    && lsj.contains("Total jobs: 2"), lsj);
            assertTrue(cmd(c, "lsj -f").contains("Total jobs: 0"));
            assertTrue(cmd(c, "lsj -e -n 1").contains("Total jobs: 1"));
            assertTrue(cmd(c, "lsr").contains("No restore requests queued"));
            assertTrue(cmd(c, "lsa").contains("Nothing to show"));
            String tasks = cmd(c, "tasks");
            assertTrue(tasks.contains("console") && tasks.contains("queue_reader") && tasks.contains("job_manager-1"), tasks);
            String status = cmd(c, "status");
            // The status text is matched with its exact column padding, so any change in spacing
            // fails this check.
            assertTrue(status.contains("[ANALYZE]") && status.contains("Jobs in progress                    [2]"), status);
            String job = cmd(c, "status -job 100");
            // The job's log folder is printed as an absolute path under DIR, which is why the
            // expected text is built with dir.resolve.
            assertTrue(job.contains("Status          [RUNNING]") && job.contains("[" + dir.resolve("logs/DB2/100") + "]"), job);
            String longJob = cmd(c, "status -job 101 -long");
            assertTrue(longJob.contains("Details of job 101") && longJob.contains("SID               [DB1]"), longJob);
            assertTrue(cmd(c, "logs").contains("Logs folder of [DB1]: [" + dir.resolve("logs/DB1") + "]"));
            String meta = cmd(c, "meta");
            assertTrue(meta.contains("Job 100: final stage COMPLETED") && meta.contains("Pending jobs:") && meta.contains("100 DB2"), meta);
            assertTrue(cmd(c, "hwinfo").contains("CPU cores: " + Runtime.getRuntime().availableProcessors()));
            assertTrue(cmd(c, "autolsj -s").contains("The automatic job list is not running"));
            // Intervals are checked against the range 6 to 1199 seconds, so 5 is refused and 6,
            // the lowest allowed, is accepted next.
            assertTrue(cmd(c, "autolsj -t 5").contains("between 6 and 1199"));
            c.type("autolsj -t 6");
            // Waiting for Total jobs: 2 means the automatic list has printed at least once since
            // it was started.
            assertTrue(c.await("Total jobs: 2").contains("The job list is shown every 6 seconds"));
            c.type("autolsj -s");
            BootRun run = c.end();
            assertEquals(0, run.exitCode, run.output);
            assertTrue(run.output.contains("Jobs finished: 2"), run.output);
        }
    }

    @Test
    void historyShortcutsHelpClearAndUnknownCommands(@TempDir Path dir) throws Exception {
        try (BootRun.Console c = start(dir, "0.05")) {
            assertTrue(cmd(c, "help").contains("restore all_failed"));
            // clear prints only the ANSI escape that moves the cursor home and clears the screen,
            // then the prompt.
            assertEquals("\033[H\033[2J" + PROMPT, cmd(c, "clear"));
            // the queued start command is in the history; where depends on when it ran against the typed lsj -r
            String hist = cmd(c, "hist");
            String[] lines = hist.split("\n");
            // hist ends with the bracketed clear entry, and the prompt is left as the last piece
            // by split, so lines.length - 2 is taken as clear's history number. The next checks
            // confirm it: with 9 pieces, clear must be shown as [7] and help as 6.
            int clear = lines.length - 2;
            assertTrue(hist.matches("(?s).*\\n?\\s?\\d+\\s+-> start\n.*"), hist);
            assertTrue(hist.endsWith(" " + (clear - 1) + "  -> help\n[" + clear + "] -> clear\n" + PROMPT), hist);
            // Cuts the text before -> start and keeps the last run of digits before the trailing
            // spaces, so a tail of " 3  " gives 3, start's history number.
            String start = hist.substring(0, hist.indexOf("-> start")).replaceAll("(?s).*?(\\d+)\\s+$", "$1");
            // A bare / repeats the last command, here clear, and gives the same output as typing
            // it.
            assertEquals("\033[H\033[2J" + PROMPT, cmd(c, "/"));
            assertTrue(cmd(c, "/" + (clear - 1)).contains("Console commands:"));
            // Replaying start by its number is refused, just as typing it is.
            assertTrue(cmd(c, "/" + start).contains("Invalid command: start"));
            // clear + 2 lies past the last history entry at this point, so the shortcut is
            // rejected.
            assertTrue(cmd(c, "/" + (clear + 2)).contains("Invalid history shortcut"));
            String h = cmd(c, "h");
            // After the replays help is the last entry, shown in brackets at clear + 1, and clear
            // keeps its number.
            assertTrue(h.endsWith(" " + clear + "  -> clear\n[" + (clear + 1) + "] -> help\n" + PROMPT), h);
            // An unknown option makes the whole line unknown, and the message repeats the line as
            // typed.
            assertTrue(cmd(c, "lsj -x").contains("Unknown command: lsj -x"));
            assertTrue(cmd(c, "start").contains("Invalid command: start"));
            assertEquals(0, c.end().exitCode);
        }
    }

    @Test
    void abortStopsARunningJobAndResumeCarriesItToTheEnd(@TempDir Path dir) throws Exception {
        try (BootRun.Console c = start(dir, "0.05")) {
            // A job number that is not in the run and a job that is still running are both refused
            // with a message, and the console stays at the prompt.
            assertTrue(cmd(c, "abort -job 7").contains("Job 7 does not exist or cannot be used with abort"));
            assertTrue(cmd(c, "resume -job 101").contains("Job 101 is not stopped"));
            abort100(c);
            // After the abort, job 100's row shows stage PRECHECKS, STOPPED and ABORTED in the
            // listing's fixed-width columns.
            assertTrue(cmd(c, "lsj").contains("100  DB2     PRECHECKS STOPPED   ABORTED"));
            assertTrue(cmd(c, "abort -job 100").contains("Job 100 is already stopped"));
            // The stopped job runs on. The output of end then shows job 100 completed, and its
            // prechecks report exists.
            assertTrue(cmd(c, "resume -job 100").contains("Resuming job 100 of DB2"));
            BootRun run = c.end();
            assertEquals(0, run.exitCode, run.output);
            assertTrue(run.output.contains("Job 100 completed") && run.output.contains("Jobs finished: 2"), run.output);
            assertTrue(Files.isRegularFile(dir.resolve("logs/DB2/100/prechecks/db2_preupgrade.html")));
        }
    }

    @Test
    void restoreIsRefusedInAnalyzeAndExitEndsWithTheJobsExitCode(@TempDir Path dir) throws Exception {
        try (BootRun.Console c = start(dir, "0.05")) {
            // Job 100 is aborted first, so one job is stopped and 101 is still running when exit
            // is typed.
            abort100(c);
            // Both the single-job form and the all_failed form are refused in analyze mode, and
            // lsr then confirms nothing was queued.
            assertTrue(cmd(c, "restore -job 100").contains("Jobs can be restored only in deploy mode"));
            assertTrue(cmd(c, "restore all_failed").contains("Jobs can be restored only in deploy mode"));
            assertTrue(cmd(c, "lsr").contains("No restore requests queued"));
            c.type("exit");
            // With a job still in progress, exit asks first. Answering n keeps the console
            // running, so no Exiting is printed.
            assertTrue(c.await("[y|N] ").contains("There is 1 job in progress. Exit anyway?"));
            assertFalse(cmd(c, "n").contains("Exiting"));
            c.type("exit");
            c.await("[y|N] ");
            c.type("y");
            BootRun run = c.end();
            // Confirming the exit ends the run with exit code 2 and a summary of one failed job,
            // which names job 101 of DB1.
            assertEquals(2, run.exitCode, run.output);
            assertTrue(run.output.contains("Jobs failed: 1") && run.output.contains("Job 101 for DB1")
                    && run.output.contains("Exiting"), run.output);
        }
    }
}
