/*
 * Runs one external program with a fixed argument string followed by a set of device addresses,
 * merges its stderr into stdout and collects the output lines. execute() drives run(), which
 * builds the command line, starts the process, records its pid, lets subclasses write to stdin,
 * reads output until end of stream and only then reads the exit code. The process field is shared
 * with stop() and isAlive(), so stop() can end a run from elsewhere, and readExitCode() rechecks
 * it for null between steps. Subclasses can override buildCommandLine, sendToStdIn,
 * readAndParseOutput or addDevice to change how the command is formed, fed or parsed.
 */
package net.nordarel.agent.commands;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.common.Utils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ExternalCommandRunner {

    /**
     * The logger is named after this class, read from the current stack frame.
     */
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    /**
     * A sorted set, so duplicate addresses are dropped and they are appended in natural string
     * order, not in the order given.
     */
    protected final Set<String> addresses = new ConcurrentSkipListSet<>();
    protected final String cmdPath;
    protected final String cmdArgsStr;
    protected int pid = 0;
    protected Process process;
    /**
     * Stays -1 until readExitCode() reads a value; 255 marks a process that was still running when
     * checked.
     */
    protected int exitCode = -1;
    /**
     * Filled by readAndParseOutput(); getCmdOutput() returns this same list, and this class does
     * not clear it between runs.
     */
    protected final List<String> cmdOutput = Lists.newLinkedList();

    protected ExternalCommandRunner(String cmdPath, String cmdArgsStr, Collection<String> addresses) {
        this.cmdPath = cmdPath;
        this.cmdArgsStr = cmdArgsStr;
        addresses.forEach(this::addDevice);
    }

    ExternalCommandRunner(String cmdPath, String cmdArgsStr, String[] addresses) {
        this.cmdPath = cmdPath;
        this.cmdArgsStr = cmdArgsStr;
        for (String addr: addresses) {
            addDevice(addr);
        }
    }

    /**
     * Run the external command and wait for it to finish
     *
     * @return the process exit code, or -1 if it could not be obtained
     */
    public int execute() {
        try {
            run();
        } catch (Exception ex) {
            log.error(prefix(), ex);
        }
        // Exceptions from run() are only logged, so the caller sees exitCode, which keeps its
        // earlier value (-1 at first) when no exit code was read.
        return exitCode;
    }

    public void stop() {
        if (process != null && process.isAlive()) {
            log.info(prefix() + "Stopping process");
            process.destroy();
        }
        // Cleared even when the process had already exited, so isAlive() returns false and
        // readExitCode() stops early.
        process = null;
    }

    public int getNumAddresses() {
        return addresses.size();
    }

    public boolean isAlive() {
        return process != null && process.isAlive();
    }

    /**
     * Actually run the process
     *
     * @throws IOException
     */
    private void run() throws IOException {
        String cmdStr = buildCommandLine();
        if (Utils.getDebugLevel() > 0) {
            log.info("Running command '" + cmdStr + "'");
        }
        // Arguments are split on single spaces, which is why buildCommandLine() collapses runs of
        // spaces first.
        ProcessBuilder pb = new ProcessBuilder(cmdStr.split(" "));
        pb.redirectErrorStream(true);
        process = pb.start();

        // The long pid is narrowed to int; it is only used in prefix() for log lines.
        pid = (int) process.pid();

        sendToStdIn();
        if (Utils.getDebugLevel() > 0) {
            log.info(prefix() + "Process started");
        }
        try {
            // Reading blocks until the process closes its output, normally when it exits, so the
            // exit code is read afterwards.
            readAndParseOutput();
            readExitCode();
        }
        catch (Exception  e) {
            log.error(prefix(), e);
        }
    }

    @NotNull
    protected String buildCommandLine() {
        // Example: path "tool", args "", addresses {"b","a"} give "tool  a b", which the trim and
        // loop below turn into "tool a b".
        String cmdStr = cmdPath + " " + cmdArgsStr + " " +
                String.join(" ", this.addresses);
        cmdStr = cmdStr.trim();
        while (cmdStr.contains("  ")) {
            cmdStr = cmdStr.replace("  ", " ");
        }
        return cmdStr;
    }

    /**
     * Check the process exit code and store it in exitCode member variable;
     * while the process is still running, wait up to a second between a few retries
     *
     * @throws InterruptedException
     */
    private void readExitCode() throws InterruptedException {
        if (process == null) {
            return;
        }
        // The pre-decrement gives four checks, each followed by a wait of up to a second while the
        // process is alive; if all four find it running, exitCode stays 255.
        int retry = 5;
        while (--retry > 0) {
            try {
                if(process == null) {
                    return;
                }
                this.exitCode = this.process.exitValue();
                if (Utils.getDebugLevel() > 0) {
                    log.warn(prefix() + "exited, exit=" + exitCode);
                }
                return;
            } catch (IllegalThreadStateException e) {
                if (Utils.getDebugLevel() > 0) {
                    log.warn(prefix() + "Reached EOF in " + cmdPath +
                            " output but the process appears to still be running");
                }
                this.exitCode = 255;
                // stop() may have cleared process since the check at the top of the loop.
                if(process == null) {
                    return;
                }
                this.process.waitFor(1, TimeUnit.SECONDS);
            }
        }
    }

    public List<String> getCmdOutput() {
        return cmdOutput;
    }

    /**
     * Send input to the process; does nothing by default
     *
     * @throws IOException
     */
    protected void sendToStdIn() throws IOException {

    }

    /**
     * Read whatever arrives on the process output and collect it line by line
     */
    protected void readAndParseOutput() {
        Scanner scanner = new Scanner(process.getInputStream());
        try {
            // Lines split on "\n" only, so a trailing "\r" from CRLF output stays in each line,
            // and stderr lines are mixed in.
            scanner.useDelimiter("\\n");
            while (scanner.hasNext()) {
                String line = scanner.next();
                this.cmdOutput.add(line);
            }
        } finally {
            // Closing the scanner also closes the process's output stream.
            scanner.close();
        }
    }

    /**
     * Both constructors route every address through this hook, so an override sees each one.
     */
    protected void addDevice(String addr) {
        this.addresses.add(addr);
    }

    protected String prefix() {
        // The pid shows as 0 before the process has started.
        return cmdPath + "(" + this.pid + "): ";
    }
}
