/*
 * Walks one config file through three states. A missing file is written with defaults, a partial
 * file takes defaults for the fields it leaves out, and a malformed file makes every field fall
 * back to defaults while its broken text is left on disk.
 */
package com.example.firststeps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.firststeps.config.ModConfig;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ModConfigTest {
    @Test
    void fileIsReadWrittenWhenMissingAndKeptWhenBroken() throws Exception {
        Files.deleteIfExists(TestWorld.CONFIG);
        ModConfig.load();
        assertTrue(Files.readString(TestWorld.CONFIG).contains("\"subtitleColor\": 11184810"));

        TestWorld.writeConfig("{\"checkInterval\": 5}");
        ModConfig.load();
        assertEquals(5, ModConfig.getInstance().checkInterval);
        assertEquals(0xFFFFFF, ModConfig.getInstance().titleColor);

        TestWorld.writeConfig("{\"checkInterval\": 5, oops");
        ModConfig.load();
        // 20 is the default interval; the 5 in the broken file is ignored.
        assertEquals(20, ModConfig.getInstance().checkInterval);
        assertEquals("{\"checkInterval\": 5, oops", Files.readString(TestWorld.CONFIG));
    }
}
