package net.nordarel.agent.poller;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import net.nordarel.agent.json.JsonObjectMapperFactory;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.proto.Agent;

import org.apache.log4j.Logger;

/**
 * BulkRequest storage in protobuf 'pb' files.
 * Gzipped json files are read as a fallback.
 */
public class BulkRequestFileStorage implements BulkRequestStorage {
    private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();

    private final Logger log;
    private final Map<Integer, Agent.BulkRequest> bulkRequestCache;
    private final String brStorageDir;

    public BulkRequestFileStorage() {
        this.bulkRequestCache = new ConcurrentSkipListMap<>();
        this.log = LoggerFactory.getLogger(getClass().getName());
        // VAR_DIR must be set; otherwise the concatenation yields the relative directory
        // "null/requests".
        var varDir = System.getProperty("VAR_DIR");
        this.brStorageDir = varDir + "/requests";
    }

    /**
     * Returns a cached BulkRequest, or populates it lazily from a storage.
     */
    @Override
    @Nullable
    public Agent.BulkRequest get(int devId) {
        // A null from read is not cached, so a device with no stored request is read from disk on
        // every get.
        return bulkRequestCache.computeIfAbsent(devId, k -> read(devId));
    }

    /**
     * Store the BulkRequest, asynchronously persisting it to a storage.
     */
    @Override
    public void put(int devId, Agent.BulkRequest br) {
        // The cache is updated at once; the file write runs later on the common pool, and a write
        // that is no longer the device's latest request is skipped. Write failures are only logged.
        bulkRequestCache.put(devId, br);
        CompletableFuture.runAsync(() -> write(devId, br));
    }

    @Override
    public int size() {
        return bulkRequestCache.size();
    }

    /**
     * Reads a BulkRequest from one of the storage files.
     */
    @Nullable
    private Agent.BulkRequest read(int devId) {
        // The .pb file is preferred; any IOException, including a missing file, falls back to the
        // .json.gz form. The converted result is cached but not written back as .pb.
        try (var stream = new FileInputStream(getFilePath(devId, ".pb").toFile())) {
            return Agent.BulkRequest.parseFrom(stream);
        } catch (IOException e) {
            try (var stream = new GZIPInputStream(new FileInputStream(getFilePath(devId, ".json.gz").toFile()))) {
                return mapper.readValue(stream, BulkRequest.class).toPB();
            } catch (IOException ee) {
                log.error(e, ee);
                return null;
            }
        }
    }

    /**
     * Writes a BulkRequest to a file.
     */
    private synchronized void write(int devId, Agent.BulkRequest br) {
        if (bulkRequestCache.get(devId) != br) {
            return;
        }
        var filePath = getFilePath(devId, ".pb");
        try {
            filePath.getParent().toFile().mkdirs();
            try (var stream = new FileOutputStream(filePath.toFile())) {
                br.writeTo(stream);
            }

        } catch (IOException e) {
            log.error(e);
        }
    }

    /**
     * Returns an absolute path to a BulkRequest storage file.
     * Storage files are distributed across sub-directories of the .../requests dir.
     * Sub-directory is formed by least significant four bits of devId,
     * while device id itself forms the file name.
     */
    private Path getFilePath(int devId, String suffix) {
        // E.g. devId 37 -> 37 & 15 = 5 -> requests/5/37.pb; devId -1 goes to subdirectory 15 as
        // "-1.pb".
        var subdir = devId & 0x0F;
        return Paths.get(brStorageDir, String.valueOf(subdir), devId + suffix).toAbsolutePath();
    }
}
