package pt.almelor.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the emulator host's process runner: runs a command, hands every line it prints to
 * the debug callbacks and reports its end with the exit status.
 */
public final class ProcessHelper {
    private static final List<Callback<String>> debugCallbacks = new CopyOnWriteArrayList<>();

    public static void addDebugCallback(Callback<String> callback) {
        debugCallbacks.add(callback);
    }

    public static void removeDebugCallback(Callback<String> callback) {
        debugCallbacks.remove(callback);
    }

    private static void debug(String line) {
        for (Callback<String> callback : debugCallbacks) callback.call(line);
    }

    /**
     * Starts the command on its own thread; onExit gets its wait status as waitpid gives it (exit
     * code << 8, or the signal number), exit code 127 when the command could not be started.
     */
    public static void exec(List<String> command, Map<String, String> env, File workingDir,
                            Callback<Integer> onExit) {
        new Thread(() -> {
            int status;
            try {
                ProcessBuilder builder = new ProcessBuilder(command).directory(workingDir)
                        .redirectErrorStream(true);
                builder.environment().putAll(env);
                Process process = builder.start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) debug(line);
                }
                int code = process.waitFor();
                // Java reports a process killed by signal n as 128 + n.
                status = code > 128 ? code - 128 : code << 8;
            } catch (Exception e) {
                debug(command.get(0) + ": " + e.getMessage());
                status = 127 << 8;
            }
            if (onExit != null) onExit.call(status);
        }, "ProcessHelper").start();
    }
}
