package oracle.upgrade.autoupgrade.boot;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the program as a user does (its main class Boot in a JVM of its own, as java -jar does), so that
 * Boot's exit code and everything it prints can be checked; console() keeps its standard input open to type into.
 */
public final class BootRun {
    public final int exitCode;
    public final String output;

    private BootRun(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    private static ProcessBuilder boot(List<String> prefix, Path workDir, Map<String, String> env, String... args) {
        List<String> cmd = new java.util.ArrayList<>(prefix);
        cmd.addAll(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Boot.class.getName()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true);
        pb.environment().putAll(env);
        return pb;
    }

    public static BootRun run(Path workDir, Map<String, String> env, String stdin, String... args)
            throws IOException, InterruptedException {
        return run(List.of(), workDir, env, stdin, args);
    }

    /** As above, the JVM started through the command prefix (e.g. StandIn.etcView). */
    public static BootRun run(List<String> prefix, Path workDir, Map<String, String> env, String stdin, String... args)
            throws IOException, InterruptedException {
        ProcessBuilder pb = boot(prefix, workDir, env, args);
        File in = File.createTempFile("stdin", ".txt", workDir.toFile());
        java.nio.file.Files.writeString(in.toPath(), stdin == null ? "" : stdin);
        pb.redirectInput(in);
        Process p = pb.start();
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(10, TimeUnit.MINUTES)) {
            p.destroyForcibly();
        }
        return new BootRun(p.exitValue(), new String(out, StandardCharsets.UTF_8));
    }

    public static BootRun run(Path workDir, String... args) throws IOException, InterruptedException {
        return run(workDir, Map.of(), null, args);
    }

    /** Starts the program with its console on a pipe, for a test to type into as a user at the keyboard. */
    public static Console console(Path workDir, Map<String, String> env, String... args) throws IOException {
        return console(List.of(), workDir, env, args);
    }

    /** As above, the JVM started through the command prefix (e.g. StandIn.etcView). */
    public static Console console(List<String> prefix, Path workDir, Map<String, String> env, String... args) throws IOException {
        return new Console(boot(prefix, workDir, env, args).start());
    }

    /** A running program: type sends a line to its console, await waits for a text in what it prints. */
    public static final class Console implements AutoCloseable {
        private final Process process;
        private final StringBuffer out = new StringBuffer();
        private final Thread reader;
        private int mark = 0;

        private Console(Process process) {
            this.process = process;
            this.reader = new Thread(() -> {
                try (java.io.Reader r = new java.io.InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                    for (int c = r.read(); c != -1; c = r.read()) {
                        out.append((char) c);
                    }
                } catch (IOException e) {
                    out.append(e);
                }
            });
            reader.start();
        }

        /** Waits until text is printed after the previous awaited one, and returns all printed up to it. */
        public String await(String text) throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
            int at;
            for (boolean ended = !reader.isAlive(); (at = out.indexOf(text, mark)) < 0; ended = !reader.isAlive()) {
                if (ended || System.nanoTime() > end) {
                    throw new AssertionError("'" + text + "' not printed; the output:\n" + out);
                }
                Thread.sleep(50);
            }
            String seen = out.substring(mark, at + text.length());
            mark = at + text.length();
            return seen;
        }

        public void type(String line) throws IOException {
            process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().flush();
        }

        /** Waits for the program to end by itself, standard input still open, and returns what it did. */
        public BootRun end() throws InterruptedException {
            if (!process.waitFor(2, TimeUnit.MINUTES)) {
                process.destroyForcibly().waitFor();
            }
            reader.join();
            return new BootRun(process.exitValue(), out.toString());
        }

        @Override
        public void close() {
            process.destroyForcibly();
        }
    }
}
