package net.nordarel.agent.ping;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

public class Pinger {

	private final Logger log;
    private String result="";

    public Pinger()	{
		log = LoggerFactory.getLogger(getClass().getName());
	}

	/**
     * Runs the system's ping program against the given address and returns its exit code,
     * or -1 if the OS is not supported.
     */
    public int execute(String destAddress) throws PingerInterruptionException {
		// Returning here also ensures the command list is never empty when the process is built.
		if (!isSupportedOs())
			return -1;
		Process process = null;
		final Stopwatch sw = Stopwatch.createStarted();
		final String prefix = "Ping " + destAddress + ": ";
		try {
			List<String> command = Lists.newArrayList();
			// BSD-style ping takes -W in milliseconds and Linux ping takes it in seconds, so both
			// wait 2 seconds per reply.
			if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_FREE_BSD || SystemUtils.IS_OS_NET_BSD || SystemUtils.IS_OS_OPEN_BSD) {
				command.add("/sbin/ping");
				command.add("-n");
				command.add("-c");
				command.add("2");
				command.add("-W");
				command.add("2000");
				command.add(destAddress);
			}
			if (SystemUtils.IS_OS_LINUX ) {
				command.add("/bin/ping");
				command.add("-n");
				command.add("-c");
				command.add("2");
				command.add("-W");
				command.add("2");
				command.add(destAddress);
			}
        	ProcessBuilder pb = new ProcessBuilder(command);

			// launch ping process
			process = pb.start();

			// we need to control ping's execution process
			// in case of it's hanging
			long endTimeNs = System.nanoTime() + 3000 * 1000000L;

			// Polls every 100 ms for up to 3 seconds (3000 * 1,000,000 ns) before killing the
			// process.
			while(process.isAlive() && System.nanoTime() < endTimeNs )
				Thread.sleep(100);
			// if by this time process is alive - we need to stop it
			if (process.isAlive())
				process.destroy();
			// Wait for the destroyed process to exit, because exitValue() throws while it is still
			// running.
			while(process.isAlive())
				Thread.sleep(100);
			int exitVal = process.exitValue();
			// Overwritten on every call, so getResult() reflects only the most recent ping; exit
			// code 0 is logged as true.
			result = "result: " + (exitVal == 0) + " after " + sw;
			log.info(prefix + result);
			return exitVal;

		} catch (InterruptedException e) { // we interrupted
			// Restore the interrupt flag so callers up the stack can still see the interruption.
			Thread.currentThread().interrupt();
			if (process != null)
				process.destroy();
			String err = prefix + "has been interrupted";
			result = err;
			log.error(err);
			throw new PingerInterruptionException(err);
		} catch (Exception e) {
			log.error(prefix + "unknown exception: ", e);
			result = "unknown exception: " + e;
			throw new PingerInterruptionException("Unknown exception in Pinger");
		}
	}
	public String getResult() { return result; }

	private boolean isSupportedOs() {
		return (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_FREE_BSD || SystemUtils.IS_OS_NET_BSD || SystemUtils.IS_OS_OPEN_BSD);
	}

}
