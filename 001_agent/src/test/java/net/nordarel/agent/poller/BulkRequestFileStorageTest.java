/*
 * Checks BulkRequestFileStorage, which keeps one bulk request per device as files under the
 * requests directory of VAR_DIR. A put is written in the background and read back by a new
 * storage. An older gzipped JSON file is read when no .pb file exists, and a device with neither
 * file gives null. After a burst of puts for one device, the last request is on disk whole. Each
 * test points VAR_DIR at its own temporary directory and restores it afterwards.
 */
package net.nordarel.agent.poller;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import net.nordarel.proto.Agent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class BulkRequestFileStorageTest {

    /**
     * A fresh directory per test method, so files from one test never reach the other.
     */
    @TempDir
    Path varDir;
    private String oldVarDir;

    @BeforeEach
    void setVarDir() {
        // The previous value is kept so it can be put back, or removed if there was none.
        oldVarDir = System.getProperty("VAR_DIR");
        System.setProperty("VAR_DIR", varDir.toString());
    }

    @AfterEach
    void restoreVarDir() {
        if (oldVarDir == null) System.clearProperty("VAR_DIR");
        else System.setProperty("VAR_DIR", oldVarDir);
    }

    @Test
    void storedRequestIsReadBackByANewStorageAndLegacyJsonIsTheFallback() throws Exception {
        Agent.BulkRequest br = Agent.BulkRequest.newBuilder()
                .setID(30).setDeviceID(37).setAddress("198.51.100.10").setAccessCredentialsName("public")
                .setTimeoutMs(3000).setRetries(2).setUpdatedAt(1234).setSize(2)
                .addRequest(Agent.Request.newBuilder().setBlockNum(1).putHandle("1.3.6.1.2.1.1.3.0", "sysUpTime.37"))
                .addRequest(Agent.Request.newBuilder().setBlockNum(2).setParameters("walk")
                        .putHandle("1.3.6.1.2.1.2.2.1.2", "ifDescr.37"))
                .build();
        // put returns before the file is written.
        new BulkRequestFileStorage().put(37, br);

        // the write runs asynchronously; device 37 goes to sub-directory 37 & 15 = 5
        Path file = varDir.resolve("requests/5/37.pb");
        // Waits up to 5 s for the file to reach the full serialized size, since a file that exists
        // may still be partly written.
        long deadline = System.currentTimeMillis() + 5_000;
        while (!(Files.exists(file) && Files.size(file) == br.getSerializedSize())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(br.getSerializedSize(), Files.size(file));
        // A new storage holds nothing in memory, so get must read the file.
        BulkRequestFileStorage fresh = new BulkRequestFileStorage();
        assertEquals(br, fresh.get(37));

        // the older gzipped JSON form, read when there is no .pb file
        Path legacy = varDir.resolve("requests/6/38.json.gz");
        // Sub-directory 6 is 38 & 15.
        Files.createDirectories(legacy.getParent());
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(legacy))) {
            // The JSON uses its own keys (id, devId, requests, handles), which must land in the
            // proto's ID, DeviceID, request list and handle map. Fields it lacks, such as timeout
            // and retries, keep their defaults.
            out.write(("{\"id\":31,\"devId\":38,\"address\":\"198.51.100.11\",\"size\":1,\"updatedAt\":99,"
                    + "\"requests\":[{\"blockNum\":1,\"timeOffsetNs\":5,\"handles\":{\"1.3.6.1.2.1.1.5.0\":\"sysName.38\"}}]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        Agent.BulkRequest expected = Agent.BulkRequest.newBuilder()
                .setID(31).setDeviceID(38).setAddress("198.51.100.11").setSize(1).setUpdatedAt(99)
                .addRequest(Agent.Request.newBuilder().setBlockNum(1).setTimeOffsetNs(5)
                        .putHandle("1.3.6.1.2.1.1.5.0", "sysName.38"))
                .build();
        assertEquals(expected, fresh.get(38));

        // Device 39 has no file in either form, and get answers null rather than throwing.
        assertNull(fresh.get(39), "nothing stored");
    }

    @Test
    void quickSuccessivePutsForOneDeviceLeaveTheLastRequestOnDisk() throws Exception {
        BulkRequestFileStorage storage = new BulkRequestFileStorage();
        Agent.BulkRequest.Builder b = Agent.BulkRequest.newBuilder().setDeviceID(37).setAddress("198.51.100.10");
        // All puts share one builder, so put i carries blocks 1 to i and the last carries 200
        // blocks, with ID and updatedAt both 200.
        for (int i = 1; i <= 200; i++) {
            storage.put(37, b.setID(i).setUpdatedAt(i).addRequest(Agent.Request.newBuilder().setBlockNum(i)
                    .putHandle("1.3.6.1.2.1.1.3.0", "sysUpTime." + i)).build());
        }
        // the writes run asynchronously; once they are done the file holds the last request, whole
        Thread.sleep(2_000);
        // b.build() equals the 200th put, so a file left by any earlier write would not match.
        assertEquals(b.build(), new BulkRequestFileStorage().get(37));
    }
}
