package net.nordarel.agent.common;

/**
 * Makes a name safe to use in ZooKeeper paths and Kafka topic and group names.
 */
public class NSGZooKeeperPathSanitizer {

    /**
     * Replaces every character outside letters, digits, '.', '_' and '-' with '_'.
     */
    public static String sanitize(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
