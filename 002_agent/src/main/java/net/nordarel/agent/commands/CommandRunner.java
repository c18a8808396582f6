package net.nordarel.agent.commands;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * A class taking care of executing external commands
 * <p>
 * Not thread safe!
 */
public class CommandRunner {
    /**
     * The logger is named after this class, read from the stack frame of the static initializer.
     */
    private static final Logger log = Logger.getLogger(
            Thread.currentThread().getStackTrace()[1].getClassName());

    /**
     * A sorted set, so duplicate addresses collapse to one and they appear in sorted order on the
     * command line; null addresses are rejected.
     */
    protected final Set<String> addresses = new ConcurrentSkipListSet<>();
    protected final String cmdPath;
    protected final String cmdArgsStr;
    protected int pid;
    protected Process process;
    /**
     * Stays -1 when the command never got as far as reading an exit code.
     */
    protected int exitCode = -1;
    protected final List<String> cmdOutput = Lists.newLinkedList();

    /**
     * Create a command runner
     *
     * @param cmdPath - path to the executable
     * @param cmdArgsStr - arguments placed between the executable and the addresses
     * @param addresses - addresses to be included in the generated command line
     */
    protected CommandRunner(String cmdPath, String cmdArgsStr, Collection<String> addresses) {
        this.cmdPath = cmdPath;
        this.cmdArgsStr = cmdArgsStr;
        addresses.forEach(this::addDevice);
    }

    /**
     * Create a command runner
     *
     * @param cmdPath - path to the executable
     * @param cmdArgsStr - arguments placed between the executable and the addresses
     * @param addresses - addresses to be included in the generated command line
     */
    CommandRunner(String cmdPath, String cmdArgsStr, String[] addresses) {
        this.cmdPath = cmdPath;
        this.cmdArgsStr = cmdArgsStr;
        for (String addr: addresses)
            addDevice(addr);
    }

    /**
     * Execute stored command
     *
     * @return exit code from the command execution
     */
    public int execute() {
        try {
            run();
        } catch (Exception ex) {
            // Failures are only logged; the caller then sees the current exitCode, -1 if none was
            // read.
            log.error("", ex);
        }
        return exitCode;
    }

    /**
     * Terminate command execution
     */
    public void stop() {
        if (process != null && process.isAlive()) {
            log.info(prefix() + "Stopping process");
            process.destroy();
        }
        // Cleared even when the process had already exited, so isAlive() returns false afterwards.
        process = null;
    }

    public int getNumAddresses() {
        return addresses.size();
    }

    public boolean isAlive() {
        return process != null && process.isAlive();
    }

    private void run() throws IOException {
        String cmdStr = buildCommandLine();
        log.info("Running command '" + cmdStr + "'");

        // Arguments are split on single spaces, so an argument containing a space becomes several
        // arguments.
        ProcessBuilder pb = new ProcessBuilder(cmdStr.split(" "));
        // stderr is merged into stdout, so cmdOutput holds both streams interleaved.
        pb.redirectErrorStream(true);
        process = pb.start();
        pid = (int) process.pid();
        sendToStdIn();
        log.info("Process started: " + pid);
        try {
            readAndParseOutput();
            readExitCode();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @NotNull
    protected String buildCommandLine() {
        String cmdStr = cmdPath + " " + cmdArgsStr + " " + String.join(" ", addresses);
        cmdStr = cmdStr.trim();
        // Collapses the doubled spaces left by an empty cmdArgsStr or address list, e.g. "ping  a
        // b" becomes "ping a b", which the split in run() relies on.
        while (cmdStr.contains("  ")) {
            cmdStr = cmdStr.replace("  ", " ");
        }
        return cmdStr;
    }

    private void readExitCode() throws InterruptedException {
        if (process == null)
            return;

        // The pre-decrement makes four checks (retry 4, 3, 2, 1), each waiting up to one second;
        // if the process is still running after the last one, exitCode stays 255.
        int retry = 5;
        while (--retry > 0) {
            try {
                exitCode = process.exitValue();
                log.warn(cmdPath + " exited, exit=" + exitCode);
                break;
            } catch (IllegalThreadStateException e) {
                log.warn("Reached EOF in " + cmdPath + " output but the process appears to still be running");
                exitCode = 255;
                process.waitFor(1, TimeUnit.SECONDS);
            }
        }
    }

    public List<String> getCmdOutput() {
        return cmdOutput;
    }

    protected void sendToStdIn() throws IOException {
        // do nothing by default
    }

    protected void readAndParseOutput() {
        Scanner scanner = new Scanner(process.getInputStream());
        try {
            // Lines from a command that writes CRLF keep their trailing '\r'.
            scanner.useDelimiter("\\n");
            while (scanner.hasNext()) {
                String line = scanner.next();
                cmdOutput.add(line);
            }
        } finally {
            scanner.close();
        }
    }

    protected void addDevice(String addr) {
        addresses.add(addr);
    }

    protected String prefix() {
        return cmdPath + "(" + pid + "): ";
    }
}
