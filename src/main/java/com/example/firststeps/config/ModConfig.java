/*
 * Holds the mod's settings as one shared instance, which load() replaces with values read by Gson
 * from a JSON file in Fabric's config folder. Callers read settings through getInstance(). Code
 * that keeps derived state registers a Runnable, and load() runs every registered listener in
 * registration order once the new instance is in place.
 */
package com.example.firststeps.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public final class ModConfig {
    private static final String FILE_NAME = "firststeps.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final List<Runnable> LISTENERS = new ArrayList<>();
    /**
     * Starts with the field defaults, so getInstance() returns usable values even before load()
     * has run.
     */
    private static ModConfig instance = new ModConfig();

    public boolean enabled = true;
    public int checkInterval = 20;
    public int undergroundDepthThreshold = 10;
    public int detectionRangeAboveGround = 50;
    public int detectionRangeUnderground = 25;
    public int detectionRangeOtherDimension = 25;
    public boolean showTitle = true;
    public boolean showSubtitle = true;
    public int titleColor = 0xFFFFFF;
    public int subtitleColor = 0xAAAAAA;
    public int titleOpacity = 100;
    public int subtitleOpacity = 100;
    public int titlePosX = 0;
    public int titlePosY = 0;
    public int subtitlePosX = 0;
    public int subtitlePosY = 0;
    public float titleScale = 1.0f;
    public float subtitleScale = 1.0f;
    public float soundVolume = 1.0f;
    public String enterSound = "minecraft:ui.toast.challenge_complete";

    public int getEffectiveCheckInterval() {
        // Clamps zero or negative values to 1, so a file value of -5 gives a 1-tick interval,
        // while the raw field keeps -5.
        return Math.max(1, checkInterval);
    }

    public static ModConfig getInstance() {
        return instance;
    }

    public static void addOnConfigChangedListener(Runnable listener) {
        LISTENERS.add(listener);
    }

    // Fields the file leaves out keep their defaults; a missing file is written, a broken one is left as it is.
    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        ModConfig loaded = new ModConfig();
        try {
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    ModConfig read = GSON.fromJson(reader, ModConfig.class);
                    // Gson returns null for an empty file, so in that case the default instance is
                    // kept.
                    loaded = read != null ? read : loaded;
                }
            } else {
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(loaded));
            }
        } catch (IOException | JsonParseException ignored) {
        }
        instance = loaded;
        // Listeners run only after the instance has been replaced, so a listener that calls
        // getInstance() sees the new values. They also run when the file could not be read or
        // parsed, and then they see the defaults.
        LISTENERS.forEach(Runnable::run);
    }
}
