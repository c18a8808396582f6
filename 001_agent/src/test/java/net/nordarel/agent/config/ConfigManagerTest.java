package net.nordarel.agent.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConfigManagerTest {

    private static final String BROKEN = "probe { a = ";

    /**
     * nsgmon.conf next to the main file overrides it; a broken nsgmon.conf is skipped and counted; a main
     * file that breaks after a good load leaves the last good config in force and is counted; a main file
     * broken at the first load throws.
     */
    @Test
    void overridesAndBrokenFiles(@TempDir Path dir) throws Exception {
        Path main = dir.resolve("agent.conf");
        Path user = dir.resolve("nsgmon.conf");
        Files.writeString(main, "probe { kept = main, overridden = main }");
        Files.writeString(user, "probe.overridden = user");
        String saved = System.getProperty("CONFIG");
        System.setProperty("CONFIG", main.toString());
        try {
            ConfigManager manager = new ConfigManager();
            Config config = manager.load();
            assertEquals("user", config.getString("probe.overridden"));
            assertEquals("main", config.getString("probe.kept"));

            Files.writeString(user, BROKEN);
            Config withoutUser = manager.load();
            assertEquals("main", withoutUser.getString("probe.overridden"));
            assertEquals(1, manager.brokenConfigCount.get());

            Files.writeString(user, "probe.overridden = user");
            Files.writeString(main, BROKEN);
            assertSame(withoutUser, manager.load());
            assertSame(withoutUser, manager.get());
            assertEquals(2, manager.brokenConfigCount.get());

            assertThrows(ConfigException.class, () -> new ConfigManager().load());
        } finally {
            if (saved == null) {
                System.clearProperty("CONFIG");
            } else {
                System.setProperty("CONFIG", saved);
            }
        }
    }
}
