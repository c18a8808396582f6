/*
 * Checks three helpers: topic naming per network and region, sanitizing ZooKeeper path parts, and
 * a future that fails after a timeout.
 */
package net.nordarel.agent.common;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UtilsTest {

    @Test
    void topicNamesCarryAreaAndRegion() {
        // "{region}" is replaced with the region and "nsg.net1." is prefixed. A name without the
        // placeholder, as in the next line, gets no region.
        assertEquals("nsg.net1.agent.east", Utils.topic("net1", "agent.{region}", "east"));
        assertEquals("nsg.net1.command-responses", Utils.topic("net1", "command-responses", "east"));
    }

    @Test
    void sanitizerKeepsOnlyPathSafeCharacters() {
        // The space and the slash become underscores, while dots and hyphens are kept.
        assertEquals("my_net.1-a_b", NSGZooKeeperPathSanitizer.sanitize("my net.1-a/b"));
    }

    @Test
    void timeoutFutureFailsWithTimeoutException() {
        CompletableFuture<String> never = new CompletableFuture<String>()
                .applyToEither(CompletableFutureTimeout.timeoutAfter(50, TimeUnit.MILLISECONDS), o -> o);
        // The 5 s bound on get keeps the test from hanging: if the timeout future never fires, get
        // throws TimeoutException directly, and assertThrows fails on the wrong type.
        ExecutionException e = assertThrows(ExecutionException.class, () -> never.get(5, TimeUnit.SECONDS));
        assertInstanceOf(TimeoutException.class, e.getCause());
    }
}
