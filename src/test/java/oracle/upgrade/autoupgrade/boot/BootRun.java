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
 * Boot's exit code and everything it prints can be checked.
 */
public final class BootRun {
    public final int exitCode;
    public final String output;

    private BootRun(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public static BootRun run(Path workDir, Map<String, String> env, String stdin, String... args)
            throws IOException, InterruptedException {
        return run(List.of(), workDir, env, stdin, args);
    }

    /** As above, the JVM started through the command prefix (e.g. StandIn.etcView). */
    public static BootRun run(List<String> prefix, Path workDir, Map<String, String> env, String stdin, String... args)
            throws IOException, InterruptedException {
        List<String> cmd = new java.util.ArrayList<>(prefix);
        cmd.addAll(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Boot.class.getName()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true);
        pb.environment().putAll(env);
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
}
