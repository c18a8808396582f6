/*
 * Runs the fping command, or an emulation of it, and turns its output into one FPingStats per
 * recognised line. buildCommandLine joins the inherited command path, the argument string and the
 * address list. pings() either returns emulated stats for each address at once, or runs the
 * process through the inherited run() and parses each output line with parsePingLine. That parser
 * tries four patterns in a fixed order and drops lines that none of them match.
 */
package net.nordarel.agent.fping;

import java.util.Arrays;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.process_runner.ExternalProcessRunner;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class FPingRunner extends ExternalProcessRunner {
	/**
	 * Groups: 1 address, 2 sent, 3 received, 4 loss percent, 5-7 min/avg/max round-trip time.
	 */
	private final static Pattern fpingNormalReport = Pattern
			.compile("^(\\S+)\\s+:\\s+xmt/rcv/%loss\\s+=\\s+(\\d+)/(\\d+)/([0-9.]+)%, min/avg/max\\s+=\\s+([0-9.]+)/([0-9.]+)/([0-9.]+)");

	/**
	 * This pattern also matches the start of a normal report line, so it must be tried after
	 * fpingNormalReport or normal lines would lose their RTTs.
	 */
	private final static Pattern fpingReport100PercentLoss = Pattern
			.compile("^(\\S+)\\s+:\\s+xmt/rcv/%loss\\s+=\\s+(\\d+)/(\\d+)/([0-9.]+)%");

	/**
	 * Report variant that gives a return percentage in group 4 in place of a loss percentage.
	 */
	private final static Pattern fpingReportWithPercentReturn = Pattern
			.compile("^(\\S+)\\s+:\\s+xmt/rcv/%return\\s+=\\s+(\\d+)/(\\d+)/([0-9.]+)%, min/avg/max\\s+=\\s+([0-9.]+)/([0-9.]+)/([0-9.]+)");

	private final static Pattern fpingIcmpHostUnreach = Pattern
			.compile("ICMP Host Unreachable from .* for ICMP Echo sent to (\\S+)");

	private final Logger fpingLog = LoggerFactory.getLogger(getClass().getName() + "-fping", "fping.log");

	private final String addresses;
	private final boolean isEmulator;
	private final Random rnd;

	public FPingRunner(String addresses, String fpingPath, String fpingArgsStr, boolean isEmulator) {
		super(fpingPath, fpingArgsStr);
		this.addresses = addresses;
		this.isEmulator = isEmulator;
		// Seeded from the clock; used only for emulated round-trip times.
		rnd = new Random(System.currentTimeMillis());
	}

	@Override
	@NotNull
	protected String buildCommandLine() {
		String cmdStr = cmdPath + " " + cmdArgsStr + " " + addresses;
		cmdStr = cmdStr.trim();
		while (cmdStr.contains("  ")) cmdStr = cmdStr.replace("  ", " ");
		fpingLog.info("FPING: " + cmdStr);
		return cmdStr;
	}

	private Optional<FPingStats> parsePingLine(String line) {
		fpingLog.info(prefix() + line);
		Matcher matcher = fpingNormalReport.matcher(line);
		if (matcher.find()) {
			String address = matcher.group(1);

			int xmt = Integer.parseInt(matcher.group(2));
			int rcv = Integer.parseInt(matcher.group(3));
			double loss = Double.parseDouble(matcher.group(4));

			double min = Double.parseDouble(matcher.group(5));
			double avg = Double.parseDouble(matcher.group(6));
			double max = Double.parseDouble(matcher.group(7));
			// The constructor takes min, max, avg, while the groups come as min/avg/max.
			return Optional.of(new FPingStats(address, xmt, rcv, loss, min, max, avg));
		}

		matcher = fpingReport100PercentLoss.matcher(line);
		if (matcher.find()) {
			String address = matcher.group(1);

			int xmt = Integer.parseInt(matcher.group(2));
			int rcv = Integer.parseInt(matcher.group(3));
			double loss = Double.parseDouble(matcher.group(4));

			// No reply means no RTT, so all three times are NaN.
			return Optional.of(new FPingStats(address, xmt, rcv, loss, Double.NaN, Double.NaN, Double.NaN));
		}

		matcher = fpingIcmpHostUnreach.matcher(line);
		if (matcher.find()) {
			String address = matcher.group(1);
			// An unreachable notice is recorded as one probe sent, none received and 100% loss.
			return Optional.of(new FPingStats(address, 1, 0, 100, Double.NaN, Double.NaN, Double.NaN));
		}

		matcher = fpingReportWithPercentReturn.matcher(line);
		if (matcher.find()) {
			String address = matcher.group(1);

			int xmt = Integer.parseInt(matcher.group(2));
			int rcv = Integer.parseInt(matcher.group(3));
			// Group 4 here is the return percentage, so it is not parsed and loss is fixed at 0.
			double loss = 0;

			double min = Double.parseDouble(matcher.group(5));
			double avg = Double.parseDouble(matcher.group(6));
			double max = Double.parseDouble(matcher.group(7));
			return Optional.of(new FPingStats(address, xmt, rcv, loss, min, max, avg));
		}

		// Unrecognised lines yield empty, and pings() filters them out.
		fpingLog.warn("FPING " + prefix() + " Unknown output from fping: '" + line + "'");
		return Optional.empty();
	}

	@Override
	protected String prefix() {
		return "fping(" + pid + "): ";
	}

	public CompletableFuture<Stream<FPingStats>> pings() {
		if (isEmulator)
			return emulatedPings();

		// Only matched lines survive, so the stream can hold fewer or more entries than there are
		// addresses.
		return run().thenApply(s -> s.map(this::parsePingLine).filter(Optional::isPresent).map(Optional::get));
	}

	private CompletableFuture<Stream<FPingStats>> emulatedPings() {
		// Trim first so that leading whitespace does not produce an empty first token. An empty
		// address string still yields one entry with an empty address.
		return CompletableFuture.completedFuture(Arrays.stream(addresses.trim().split("\\s+")).map(this::emulatedStats));
	}

	private FPingStats emulatedStats(String address) {
		// Ten sent, ten received, no loss. Min, max and avg are centred on 8, 12 and 10 ms with
		// Gaussian noise of standard deviation 0.5.
		return new FPingStats(address, 10, 10, 0.,
				8. + rnd.nextGaussian()/2,
				12. + rnd.nextGaussian()/2,
				10. + rnd.nextGaussian()/2);
	}
}
