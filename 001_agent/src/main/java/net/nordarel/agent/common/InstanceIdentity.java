/*
 * Gives the agent a UUID that persists across restarts. It is read from ".client.id" in the
 * directory named by the VAR_DIR system property, or made and written there when the file cannot
 * supply one. The result is cached in a static field after the first call.
 */
package net.nordarel.agent.common;

import com.fasterxml.uuid.Generators;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

public class InstanceIdentity {
    private static final Logger log = LoggerFactory.getLogger(InstanceIdentity.class.getName());
    /**
     * Null until the first successful getServerUuid call, which returns it from then on without
     * reading the file.
     */
    private static UUID serverUuid = null;

    public static UUID getServerUuid() throws IOException {
        if (serverUuid != null) return serverUuid;

        // try to read server id file from VAR_DIR, create a new id if it is missing, empty or damaged
        String idFilePath = getServerUUIDFilePath();
        // The directory holding the id file is created first, so the write after a new UUID can
        // succeed.
        Path dataDir = Paths.get(idFilePath).getParent();
        Files.createDirectories(dataDir);
        try {
            // An empty file makes lines.get(0) throw IndexOutOfBoundsException and text that is
            // not a UUID makes fromString throw IllegalArgumentException; both lead to a new id.
            String bfr = readFile(idFilePath);
            serverUuid = UUID.fromString(bfr.trim());
            log.info("Using stored UUID " + serverUuid);
        } catch (NoSuchFileException | IndexOutOfBoundsException | IllegalArgumentException e) {
            // A new time-based UUID replaces the file's contents; other IOExceptions from reading
            // or writing reach the caller.
            serverUuid = Generators.timeBasedGenerator().generate();
            writeToFile(idFilePath, serverUuid);
            log.warn("Created new UUID " + serverUuid);
        }
        return serverUuid;
    }

    private static String getServerUUIDFilePath() {
        String varDir = System.getProperty("VAR_DIR");
        // For example VAR_DIR "/opt/agent/var" gives "/opt/agent/var/.client.id".
        return varDir + "/" + Constants.serverIdentifierFileName;
    }

    private static void writeToFile(String idFilePath, UUID uuid) throws IOException {
        Files.write(Paths.get(idFilePath), uuid.toString().getBytes());
    }

    private static String readFile(String filePath) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(filePath));
        // Only the first line is used, and getServerUuid trims it before parsing.
        return lines.get(0);
    }
}
