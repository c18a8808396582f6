/*
 * Process entry point that prepares the JVM and environment, then runs one agent until it stops or
 * fails. `main` fixes the common ForkJoin pool settings before first use, then loads configuration
 * and initializes logging. It sets a Sigar library path if none was given and obtains the pid via
 * Sigar, falling back to JMX. It holds an exclusive lock on a pid file so that only one agent runs
 * per log directory. Next it optionally upgrades the launcher in the background and loads a
 * keystore password into a system property. It then builds the agent with a shutdown hook and
 * waits on its web server. Any throwable from startup tears the agent down and hands the message
 * to `AutoRestart`.
 */
package net.nordarel.agent;

import com.threerings.getdown.util.LaunchUtil;
import com.typesafe.config.Config;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Stream;

import net.nordarel.agent.common.InstanceIdentity;
import net.nordarel.agent.common.NSGZooKeeperPathSanitizer;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.kafka.ConsumerFactory;
import net.nordarel.agent.kafka.ProducerFactory;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.watchdog.AutoRestart;

import org.apache.log4j.Logger;
import org.hyperic.sigar.Sigar;

import sun.management.VMManagement;

import static net.nordarel.agent.common.Utils.dualLogErr;
import static net.nordarel.agent.common.Utils.dualMsg;
import static net.nordarel.agent.config.ConfigManager.restoreEnvironment;

public class Main {

    /**
     * Assigned in `main` right after `LoggerFactory.init`; the helpers and the exception handler
     * below rely on it having been set.
     */
    private static Logger LOG;

    /**
     * Held for the life of the process: an unreachable lock's file is closed, which releases it.
     */
    private static FileLock pidLock;

    /**
     * Lets the agent that a restart launches take the pid file while this one is still shutting
     * down, which can take longer than the new agent needs to reach its lock.
     */
    public static void releasePidLock() throws IOException {
        // Null when the pid was not positive, in which case no pid file was written or locked.
        if (pidLock != null) {
            pidLock.release();
        }
    }

    /**
     * Installed below by class name as the common pool's exception handler; it only logs.
     */
    public static class UnhandledException implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            LOG.error(e);
        }
    }

    @SuppressWarnings("Duplicates")
    public static void main(String[] args) {
        // Must run before the first touch of `ForkJoinPool.commonPool()`, because the pool reads
        // these properties once when it is created. The log line below is that first touch.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "1024");

        // The nested class is named with `$`, the binary name the pool uses to load and
        // instantiate it.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.exceptionHandler", "net.nordarel.agent.Main$UnhandledException");

        ConfigManager configManager = new ConfigManager();
        // Configuration is loaded before logging because `LoggerFactory.init` is configured from
        // it. The config manager gets its logger provider only afterwards.
        Config initialConfig = configManager.load();
        LoggerFactory.init(initialConfig);
        LOG = LoggerFactory.getLogger(Main.class.getName());
        configManager.setLogProvider(LoggerFactory::getLogger);

        dualMsg(LOG, "--------------------------------------------------");

        dualMsg(LOG, "ForkJoinPool.commonPool(): " + ForkJoinPool.commonPool());

        // An explicit property wins. Otherwise the path must be set here, before `new Sigar()`
        // below loads the native library.
        String sigarPathProperty = System.getProperty("org.hyperic.sigar.path");
        if (sigarPathProperty == null) {
            String libPath = getSigarLibPath();
            System.setProperty("org.hyperic.sigar.path", libPath);
            dualMsg(LOG, "Setting property " + "org.hyperic.sigar.path=" + libPath);
        }

        reportEnvironmentAndProperties(LOG);

        String pidfile = LoggerFactory.findLogDir() + "/pid";
        dualMsg(LOG, "pid file=" + pidfile);

        Sigar sigar = null;
        long pid;
        // `Throwable` is caught so a native library that fails to load also falls back to JMX. The
        // Sigar instance is closed either way, since only the pid is needed.
        try {
            sigar = new Sigar();
            pid = sigar.getPid();
        } catch (Throwable e) {
            dualLogErr(LOG, "can not get process pid using Sigar: " + e);
            pid = getPidViaJmx();
        } finally {
            if (sigar != null) {
                sigar.close();
            }
        }

        dualMsg(LOG, "pid=" + pid);

        // A pid of 0 or less, as the JMX fallback returns on failure, skips the pid file and its
        // single-instance check altogether.
        if (pid > 0) {
            if (!writeAndLockPidFile(pid, pidfile)) {
                // Reads what the lock holder wrote; -1 means the file was empty or unreadable.
                int otherPid = readPidFile(pidfile);
                dualLogErr(LOG, "Could not create or lock the pid file " + pidfile + ", another process must be running with pid=" + otherPid);
                System.exit(1);

            }
        }

        // `args[0]` names the application directory. The launcher upgrade runs on its own thread,
        // and startup does not wait for it.
        if (args.length > 0) {
            File appdir = new File(args[0]);
            LOG.info("appdir=" + appdir);
            new Thread(() -> {
                LaunchUtil.upgradeGetdown(
                        new File(appdir, "getdown-old.jar"),
                        new File(appdir, "getdown.jar"),
                        new File(appdir, "getdown-new.jar")
                );
            }).start();
        }

        // The Kafka SSL keystore password is read from this file, if present
        final String kafkaSslKeystorePwdFile = "/opt/nsg-agent/home/data/kafka/ssl/private/kafka_ssl_keystore_password";

        LOG.info("uid=" + System.getProperty("user.name"));
        LOG.info("kafkaSslKeystorePwdFile exists=" + Files.exists(Paths.get(kafkaSslKeystorePwdFile)));
        try
        {
            // Only the first line becomes the password; an empty file leaves the property unset,
            // and a read error ends the process with status 1.
            if (Files.exists(Paths.get(kafkaSslKeystorePwdFile))) {
                List<String> lines = Files.readAllLines(Paths.get(kafkaSslKeystorePwdFile));
                if (!lines.isEmpty()) {
                    System.setProperty("KAFKA_SSL_KEYSTORE_PASSWORD", lines.get(0));
                    LOG.info("system property set");
                }
            }
        }
        catch (IOException e) {
            dualLogErr(LOG, e.toString());
            LOG.error("", e);
            System.exit(1);
        }

        // Created outside the try below: `getBoolean` throws when `monitor.restartToUnhealthy` is
        // missing, and that error ends `main` before any agent exists.
        AutoRestart autoRestart = new AutoRestart(initialConfig.getBoolean("monitor.restartToUnhealthy"));

        Agent agent = null;
        Thread shutdownHook = null;
        try {
            String uuid = InstanceIdentity.getServerUuid().toString();
            String home = System.getProperty("HOME");
            String areaName = NSGZooKeeperPathSanitizer.sanitize(initialConfig.getString("network.name"));

            String nsg_connect = initialConfig.getString("nsg_connect");

            ProducerFactory producerFactory = new ProducerFactory(uuid, home, areaName, nsg_connect);
            ConsumerFactory consumerFactory = new ConsumerFactory(uuid, initialConfig);

            agent = new Agent(pid, uuid, areaName, configManager, producerFactory, consumerFactory, autoRestart);
            // A stopped agent tears down and sends its last status record, marked offline.
            shutdownHook = new Thread(agent::shutdown);
            Runtime.getRuntime().addShutdownHook(shutdownHook);
            // `start()` returns only once the poller has started; the main thread then waits in
            // the returned server's `join`.
            agent.start().join();

        } catch (Throwable t) {
            LOG.error("Top-level exception in agent: UPGRADE RESTART", t);
            if (agent != null) {
                // torn down here, so not a second time by the hook at exit
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                agent.shutdown();
            }
            autoRestart.accept(t.getMessage());
        }
    }

    /**
     * Reads the runtime bean's private `jvm` field and its `getProcessId` method by reflection.
     * Any failure returns -1, which later skips the pid file.
     */
    private static int getPidViaJmx() {
        try {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();

            Field jvm = runtime.getClass().getDeclaredField("jvm");
            jvm.setAccessible(true);
            VMManagement mgmt = (VMManagement) jvm.get(runtime);
            Method pid_method = mgmt.getClass().getDeclaredMethod("getProcessId");
            pid_method.setAccessible(true);

            return (Integer) pid_method.invoke(mgmt);
        } catch (Exception e) {
            dualLogErr(LOG, e);
            return -1;
        }
    }

    /**
     * Returns -1 when the file has no lines or cannot be read, so the error message then shows
     * pid=-1.
     */
    private static int readPidFile(String pidfile) {
        try {
            List<String> lines = Files.readAllLines(Paths.get(pidfile));
            if (lines.isEmpty()) {
                return -1;
            }
            return Integer.parseInt(lines.get(0));
        } catch (IOException e) {
            dualLogErr(LOG, "Can not read pid file " + pidfile + ": " + e);
            return -1;
        }
    }

    /**
     * Opening in "rw" mode creates the file if needed. `tryLock` returns null while another
     * process holds the lock, so false means another instance is running. The acquired lock is
     * kept in `pidLock` for the life of the process.
     */
    private static boolean writeAndLockPidFile(long pid, String pidfile) {
        try {
            RandomAccessFile f = new RandomAccessFile(new File(pidfile), "rw");
            FileChannel channel = f.getChannel();
            FileLock lock = channel.tryLock();
            if (lock == null) {
                return false;
            }
            pidLock = lock;

            // drop a stale, possibly longer pid left by a previous run
            channel.truncate(0);

            String data = String.valueOf(pid);
            // Wrap then put writes the same bytes over themselves; `flip` then limits the buffer
            // to exactly the pid's bytes for the write loop.
            ByteBuffer buffer = ByteBuffer.wrap(data.getBytes());
            buffer.put(data.getBytes());
            buffer.flip();
            // A channel write may write only part of the buffer, so it loops until nothing
            // remains.
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            return true;
        } catch (Exception e) {
            dualLogErr(LOG, e);
            return false;
        }
    }


    private static void reportEnvironmentAndProperties(Logger log) {

        dualMsg(log, "# system property: HOME=" + System.getProperty("HOME"));
        dualMsg(log, "# system property: VAR_DIR=" + System.getProperty("VAR_DIR"));
        dualMsg(log, "# system property: LOG_DIR=" + System.getProperty("LOG_DIR"));
        dualMsg(log, "# system property: NAME=" + System.getProperty("NAME"));
        dualMsg(log, "# system property: CONFIG=" + System.getProperty("CONFIG"));

        dualMsg(log, restoreEnvironment().root().render());
    }

    /**
     * Returns the location where Sigar stores its native library.
     */
    private static String getSigarLibPath() {
        // A `libsigar` file anywhere under `VAR_DIR/lib` selects that directory. If VAR_DIR is
        // unset, the path becomes "null/lib", the walk fails, the error is logged, and the search
        // falls through to the class location.
        String varDir = System.getProperty("VAR_DIR");
        String varLibDir = varDir + "/lib";
        try (Stream<Path> paths = Files.walk(Paths.get(varLibDir))) {
            if (paths.anyMatch(path -> path.getFileName().toString().contains("libsigar"))) {
                //native library is under VAR_DIR/lib, use it
                return varLibDir;
            }
        } catch (Exception e) {
            LOG.error(e);
        }

        ClassLoader loader = Utils.class.getClassLoader();
        URL classPath = loader.getResource("net/nordarel/agent/Main.class");
        if (classPath == null) {
            dualLogErr(LOG, "classPath=null");
        } else if (classPath.toString().startsWith("jar:file")) {
            // Splitting "jar:file:/a/b/app.jar!/net/..." on ':' and '!' gives "/a/b/app.jar" at
            // index 2, which becomes "/a/b/lib".
            String[] comps = classPath.toString().split("[:!]");
            String jarPath = comps[2];

            String libPath = jarPath.replaceFirst("/[^/]+\\.jar", "/lib");
            if (libPath.endsWith("backend/target/lib")) {
                // development mode
                return libPath.replace("backend/target/lib", "backend/lib");
            }
            return libPath;
        } else if (classPath.toString().startsWith("file:") && classPath.toString().contains("/target/")) {
            // For "file:/x/agent-core/target/classes/..." the split yields "/x/agent-core" at
            // index 1, giving "/x/getdown/lib".
            String[] comps = classPath.toString().split(":|(/target/)");
            String agentCoreModuleDir = comps[1];

            String getdownModuleDir = agentCoreModuleDir.replace("agent-core", "getdown");
            String libDir = getdownModuleDir + File.separator + "lib";
            return libDir;
        }

        // Reached when the class resource is missing or has any other form; the caller then sets
        // the property to this empty string.
        return "";
    }
}
