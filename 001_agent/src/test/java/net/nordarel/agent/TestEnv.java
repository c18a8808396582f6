package net.nordarel.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.nordarel.stubs.ServerStandIn;

/**
 * What the end-to-end tests share: the real Kafka broker and SNMP test network (started by the
 * project's scripts), and agents started as users start them, by bin/agent.
 */
public final class TestEnv {
    public static final Path ROOT = Paths.get("").toAbsolutePath();
    public static final String BOOTSTRAP = "127.0.0.1:9092";
    /** The SNMP device and ping target in the test network namespace (scripts/testnet.sh). */
    public static final String DEVICE = "198.51.100.10";

    private static final AtomicInteger seq = new AtomicInteger();
    private static boolean kafkaUp;
    private static boolean testnetUp;

    private TestEnv() {
    }

    public static synchronized void kafka() {
        if (!kafkaUp) {
            // with its SSL listener too, so that no test has to restart it
            run("scripts/kafka.sh", "start", "--ssl");
            kafkaUp = true;
        }
    }

    public static synchronized void testnet() {
        if (!testnetUp) {
            run("scripts/testnet.sh", "up");
            testnetUp = true;
        }
    }

    private static void run(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).directory(ROOT.toFile()).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException(String.join(" ", cmd) + " failed");
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new area name, so that each agent has topics of its own. */
    public static String newArea() {
        return "t" + System.currentTimeMillis() + "x" + seq.incrementAndGet();
    }


    /** An agent process started by bin/agent, with the shipped config and the given overrides. */
    public static final class AgentProcess implements AutoCloseable {
        public final String area = newArea();
        /** A region of its own too, so that its consumer group (agent-<region>) is its own. */
        public final String region = area;
        public final int port = freePort();
        public final Path dir;
        public final Path config;
        public final Process process;
        private final List<String> output = Collections.synchronizedList(new ArrayList<>());

        /**
         * @param overrides HOCON lines appended to the shipped config
         * @param jvmArgs   JVM options, e.g. -Demulator=true
         */
        public AgentProcess(String name, String overrides, String... jvmArgs) throws IOException {
            this(ROOT.resolve("bin/agent"), name, overrides, jvmArgs);
        }

        /** @param script bin/agent, or scripts/getdown.sh, which exits once the agent it started is up */
        public AgentProcess(Path script, String name, String overrides, String... jvmArgs) throws IOException {
            dir = ROOT.resolve("target/test-agents/" + name + "-" + area);
            Files.createDirectories(dir);
            config = dir.resolve("agent.conf");
            Files.writeString(config, Files.readString(ROOT.resolve("001_agent/conf/agent.conf"))
                    + "\nnetwork.name = \"" + area + "\"\nregion = \"" + region + "\"\nwebServer.port = " + port
                    // the topics are new: read them from the start, so nothing sent before the
                    // agent's consumers are assigned is lost
                    + "\nkafka.consumer.auto.offset.reset = earliest\n" + overrides + "\n");
            process = start(script, dir, config, jvmArgs);
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        output.add(line);
                    }
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** Starts bin/agent with the given directories; its output goes to stdout (merged). */
        public static Process start(Path dir, Path config, String... jvmArgs) throws IOException {
            return start(ROOT.resolve("bin/agent"), dir, config, jvmArgs);
        }

        private static Process start(Path script, Path dir, Path config, String... jvmArgs) throws IOException {
            List<String> cmd = new ArrayList<>(List.of(script.toString(), "-Xmx256m"));
            Collections.addAll(cmd, jvmArgs);
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
            pb.environment().put("CONFIG", config.toString());
            pb.environment().put("AGENT_HOME", dir.resolve("home").toString());
            pb.environment().put("VAR_DIR", dir.resolve("var").toString());
            pb.environment().put("LOG_DIR", dir.resolve("log").toString());
            return pb.start();
        }

        /** Waits until a line of the agent's output contains text; false after the timeout. */
        public boolean awaitOutput(String text, Duration timeout) throws InterruptedException {
            long deadline = System.currentTimeMillis() + timeout.toMillis();
            while (System.currentTimeMillis() < deadline) {
                synchronized (output) {
                    if (output.stream().anyMatch(l -> l.contains(text))) {
                        return true;
                    }
                }
                if (!process.isAlive()) {
                    return false;
                }
                Thread.sleep(200);
            }
            return false;
        }

        /** Waits until the agent's log file (under LOG_DIR) holds text; false after the timeout. */
        public boolean awaitLog(String file, String text, Duration timeout) throws IOException, InterruptedException {
            Path log = dir.resolve("log").resolve(file);
            long deadline = System.currentTimeMillis() + timeout.toMillis();
            while (System.currentTimeMillis() < deadline) {
                if (Files.exists(log) && Files.readString(log).contains(text)) {
                    return true;
                }
                Thread.sleep(200);
            }
            return false;
        }

        public String output() {
            synchronized (output) {
                return String.join("\n", output);
            }
        }

        public ServerStandIn server() {
            return new ServerStandIn(BOOTSTRAP, area, region);
        }

        /** HTTP GET on the agent's web server: the status code, a newline, the body. */
        public String get(String path) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            return code + "\n" + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        @Override
        public void close() throws InterruptedException {
            process.destroy();
            if (!process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        }
    }
}
