/*
 * Runs an external command as a child process, collects its combined stdout and stderr line by
 * line, and records its exit code. execute() wraps run() and turns every failure into -1 after
 * logging it. run() builds the command line and starts the process, then calls the sendToStdIn
 * hook, reads output until end of stream, and finally polls for the exit value. Subclasses
 * customise these steps through the protected hooks. The fields pid, process, exitCode and
 * cmdOutput are shared by these steps and keep their values after a run.
 */
package net.nordarel.agent.process_runner;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ExternalProcessRunner
{
    private final Logger log;
    
    protected final String cmdPath;
    protected final String cmdArgsStr;
    /**
     * Stays 0 until run() starts the process, so log prefixes written before then show "(0)".
     */
    protected int pid = 0;
    protected Process process;
    /**
     * Stays -1 until an exit value is read, and is set to 255 while the process is still alive
     * after its output ended.
     */
    protected int exitCode = -1;
    /**
     * Collects output from every run; nothing in this class clears it.
     */
    protected final List<String> cmdOutput = Lists.newLinkedList();

    /**
     * Each listener receives every output line as soon as it is read, in registration order, and
     * its return value is ignored.
     */
    private final List<Function<String, Void>> listeners = Lists.newArrayList();

    ////////////////////////////////////////////////////////////////////////////////

    public ExternalProcessRunner(String cmdPath, String cmdArgsStr)
    {
        this.cmdPath = cmdPath;
        this.cmdArgsStr = cmdArgsStr;
        
        this.log = LoggerFactory.getLogger(this.getClass().getName());
    }    

    ////////////////////////////////////////////////////////////////////////////////

    public ExternalProcessRunner(String cmdPath, String cmdArgsStr, String[] addresses)
    {
        this.cmdPath = cmdPath;
        this.cmdArgsStr = cmdArgsStr;
        
        this.log = LoggerFactory.getLogger(this.getClass().getName());
        // addDevice runs inside the constructor, before any subclass field initializers, so an
        // override must not depend on subclass state set there.
        for (String addr : addresses) {
            addDevice(addr);
        }
    }   

    ////////////////////////////////////////////////////////////////////////////////

    public void addListener(Function<String, Void> listener)
    {
        listeners.add(listener);
    }

    ////////////////////////////////////////////////////////////////////////////////

    public int execute()
    {
        // Returns the process exit code, or -1 when the process could not be started or reading
        // failed with an exception that escaped run().
        try {
            run();
            return this.exitCode;
        } catch (IOException e) {
            // A missing executable is logged as a one-line message without the prefix or stack
            // trace.
            if (e.toString().contains("Cannot run program")) {
                log.error(e);
            } else {
                log.error(prefix(), e);
            }
        } catch (Exception ex) {
            log.error(prefix(), ex);
        }
        
        return -1;
    } 

    ////////////////////////////////////////////////////////////////////////////////

    public void stop()
    {
        if (process != null && process.isAlive()) {
            log.info(prefix() + "Stopping process");
            process.destroy();
        }
        // The field is cleared even if the process had already exited. A run() that is still
        // inside readExitCode then returns early instead of retrying.
        process = null;
    }

    ////////////////////////////////////////////////////////////////////////////////
    
    public int run() throws IOException
    {
        String cmdStr = buildCommandLine();
        
        if (Utils.getDebugLevel() > 2) {
            log.info("Running command '" + cmdStr + "'");
        }
        
        // Splitting on single spaces means no argument can contain a space. buildCommandLine has
        // already collapsed runs of spaces, so no empty tokens are produced: "ping  -c 1" becomes
        // ["ping", "-c", "1"].
        ProcessBuilder pb = new ProcessBuilder(cmdStr.split(" "));       
        // Merging stderr into stdout lets one reader see both, and the child cannot block on an
        // unread stderr pipe.
        pb.redirectErrorStream(true);
        process = pb.start();
        
        pid = (int) process.pid();

        sendToStdIn();

        if (Utils.getDebugLevel() > 2) {
            log.info(prefix() + "Process started");
        }

        try {
            readAndParseOutput();
            readExitCode();
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, and exitCode keeps whatever value it
            // had.
            Thread.currentThread().interrupt();
        }
        catch (Exception e) {
            log.error(prefix(), e);
        }

        return exitCode;
    } 

    ////////////////////////////////////////////////////////////////////////////////

    @NotNull
    protected String buildCommandLine()
    {
        // With empty arguments this gives "cmd ", which trim reduces to "cmd".
        String cmdStr = cmdPath + " " + cmdArgsStr;
        cmdStr = cmdStr.trim();
        // A single replace pass turns three spaces into two, because it works on non-overlapping
        // pairs, so the loop repeats until no double space is left.
        while (cmdStr.contains("  ")) {
            cmdStr = cmdStr.replace("  ", " ");
        }

        return cmdStr;
    } 

    ////////////////////////////////////////////////////////////////////////////////

    private void readExitCode() throws InterruptedException
    {
        if (process == null) {
            return;
        }

        // The pre-decrement gives four attempts, with retry at 4, 3, 2 and 1. Each failed attempt
        // waits up to one second, and exitCode stays 255 if the process never ends.
        int retry = 5;
        while (--retry > 0) {
            try {
                if (process == null) {
                    return;
                }

                // exitValue throws IllegalThreadStateException while the process is still running,
                // which leads to the wait below.
                exitCode = process.exitValue();

                if (Utils.getDebugLevel() > 2) {
                    log.warn(prefix() + "exited, exit=" + exitCode);
                }
                break;
            }
            catch (IllegalThreadStateException e) {
                if (Utils.getDebugLevel() > 2) {
                    log.warn(prefix() + "Reached EOF in " + cmdPath + " output but the process appears to still be running");
                }
                exitCode = 255;
                if (process == null) {
                    return;
                }
                process.waitFor(1, TimeUnit.SECONDS);
            }
        }
    } 

    ////////////////////////////////////////////////////////////////////////////////

    public List<String> getCmdOutput()
    {
        return cmdOutput;
    }

    ////////////////////////////////////////////////////////////////////////////////
    
    protected void sendToStdIn() throws IOException
    {
        // do nothing here
    }

    ////////////////////////////////////////////////////////////////////////////////

    protected void readAndParseOutput()
    {
        // Blocks until the process closes its output. With "\n" as the delimiter, lines ending in
        // "\r\n" keep their trailing "\r".
        Scanner scanner = new Scanner(process.getInputStream());
        try {
            scanner.useDelimiter("\\n");

            while (scanner.hasNext()) {
                String line = scanner.next();

                cmdOutput.add(line);

                listeners.forEach(x -> x.apply(line));
            }
        }
        finally {
            // Closing the scanner also closes the process's input stream.
            scanner.close();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    protected void addDevice(String addr)
    {
        // don't do anything here
    }

    ////////////////////////////////////////////////////////////////////////////////

    protected String prefix()
    {
        // For example "/bin/ping(1234): ".
        return cmdPath + "(" + pid + "): ";
    }

    ////////////////////////////////////////////////////////////////////////////////
}
