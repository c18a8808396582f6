/*
 * Runs an external command in the background and hands back its combined stdout and stderr as a
 * stream of lines. run() starts the process on an asynchronous task and records the process and
 * its pid in fields. It then calls the sendToStdIn hook, which subclasses may override, and only
 * then completes the returned future. stop() and exitValue() work on the same process field, so
 * both depend on run having started the process.
 */
package net.nordarel.agent.process_runner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ExternalProcessRunner {
    private final Logger log;
    protected final String              cmdPath;
    protected final String              cmdArgsStr;
    /**
     * Holds 0 before run starts a process, the value read by reflection after a start, or -2 when
     * that read fails.
     */
    protected       int                 pid  = 0;
    protected       Process             process;

    public ExternalProcessRunner(String cmdPath, String cmdArgsStr) {
        this.cmdPath           = cmdPath;
        this.cmdArgsStr        = cmdArgsStr;

        log = LoggerFactory.getLogger(this.getClass().getName());
    }

    public void stop() {
        if (process != null && process.isAlive()) {
            log.info(prefix()+ "Stopping process");
            process.destroy();
        }
        process = null;
    }

    /**
     * The command line is split on single spaces with no quoting, so no argument can contain a
     * space. The work runs on the common fork-join pool. The future fails if the process cannot
     * start or sendToStdIn throws; otherwise it completes with a lazy stream of output lines.
     */
    public CompletableFuture<Stream<String>> run() {
        String cmdStr = buildCommandLine();
        if (Utils.getDebugLevel() > 2) log.info("Running command '" + cmdStr + "'");
        ProcessBuilder pb = new ProcessBuilder(cmdStr.split(" "));
        pb.redirectErrorStream(true); // combine stderr and stdout
        final CompletableFuture<Stream<String>> output = new CompletableFuture<>();

        CompletableFuture.runAsync(() -> {
            try {
                process = pb.start();
            } catch (IOException e) {
                output.completeExceptionally(e);
                return;
            }
            if (Utils.getDebugLevel() > 2) log.info(prefix()+ "Process started");

            // read the process pid via reflection, -2 if unavailable
            try {
                Field processPidField = process.getClass().getDeclaredField("pid");
                processPidField.setAccessible(true);
                pid = (int)processPidField.get(process);
            } catch (IllegalAccessException | NoSuchFieldException | InaccessibleObjectException e) {
                pid = -2;
            }

            try {
                sendToStdIn();
            } catch (IOException e) {
                output.completeExceptionally(e);
                return;
            }

            // Lines are read only as the caller consumes the stream, and the stream ends when the
            // process closes its output.
            output.complete(new BufferedReader(new InputStreamReader(process.getInputStream())).lines());
        });

        return output;
    }

    @NotNull
    protected String buildCommandLine() {
        // Collapses runs of spaces and trims the ends, so "/bin/x" with args "  -a   -b " becomes
        // "/bin/x -a -b" and the split in run yields no empty arguments.
        String cmdStr = cmdPath + " " + cmdArgsStr;
        cmdStr = cmdStr.trim();
        while (cmdStr.contains("  ")) {
            cmdStr = cmdStr.replace("  ", " ");
        }
        return cmdStr;
    }

    /**
     * Blocks until the process exits. It needs run to have set the process field first; an
     * interrupt is logged and gives -1.
     */
    public int exitValue() {
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            log.error(e);
            return -1;
        }
        return process.exitValue();
    }

    /**
     * Hook that runs after the process starts and before the output future completes; overrides
     * can write to the process's standard input.
     */
    protected void sendToStdIn() throws IOException {
        // do nothing
    }

    protected String prefix() {
        return cmdPath + "(" + pid + "): ";
    }

}
