/*
 * Decides whether a structure is hidden, whether it counts as underground, and whether a position
 * lies within its detection range. Hidden ids are built once at class load from a fixed set plus
 * bundled lang keys. Underground status tries path-name rules first, then an absolute Y threshold,
 * and in the Overworld a comparison against a surface height sampled from the heightmap over the
 * structure's box. Sampled heights are kept in a shared concurrent cache keyed by dimension and
 * box and expire after a fixed number of game ticks. Detection range scales the box's horizontal
 * half-size by a configured percent and is tested against each piece box, or against the whole box
 * when no pieces are given.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

final class StructureFilterRules {
    private static final String BUNDLED_LANG_RESOURCE = "assets/firststeps/lang/en_us.json";
    /**
     * Sampling uses a 5 by 5 grid, so up to 25 heightmap reads per box.
     */
    private static final int SURFACE_SAMPLE_GRID_SIZE = 5;
    private static final int SURFACE_GRASS_TRIM_TOP_COUNT = 3;
    private static final int SURFACE_FALLBACK_TRIM_TOP_COUNT = 2;
    /**
     * A cached surface height stays valid for 1200 game ticks after it is sampled.
     */
    private static final int SURFACE_SAMPLE_CACHE_TTL_TICKS = 1200;
    private static final int MAX_SURFACE_SAMPLE_CACHE_ENTRIES = 1024;
    private static final Map<SurfaceSampleKey, SurfaceSampleCacheEntry> SURFACE_SAMPLE_CACHE = new ConcurrentHashMap<>();
    /**
     * These ids are always hidden, even when the bundled lang file is missing or unreadable.
     */
    private static final Set<String> FALLBACK_HIDDEN_STRUCTURE_IDS = Set.of(
            "qraftyfied:farmer_fort",
            "qraftyfied:farmers_fort",
            "qrafty:farmer_fort",
            "qrafty:farmers_fort"
    );

    /**
     * Must stay declared after FALLBACK_HIDDEN_STRUCTURE_IDS: static fields initialize in order,
     * and the loader copies that set before its try block, so a null set there would fail class
     * initialization.
     */
    private static final Set<String> EXPLICIT_HIDDEN_STRUCTURE_IDS = loadExplicitHiddenStructureIds();

    /**
     * None of these rules starts or ends with "_", so each one is matched as a whole
     * underscore-delimited token of the path.
     */
    private static final Set<String> FALLBACK_UNDERGROUND_STRUCTURE_RULES = Set.of(
            "mineshaft",
            "mineshaft_mesa",
            "stronghold",
            "dungeon",
            "cave_dungeon",
            "underground",
            "underground_cabin",
            "ancient_city",
            "trial_chambers",
            "trail_ruins",
            "geode",
            "fossil",
            "nether_fossil",
            "cave",
            "cavern",
            "catacomb",
            "crypt",
            "sewer",
            "burrow",
            "grotto",
            "deepslate_dungeon",
            "fungal_cavern",
            "mushroom_cavern",
            "crimson_mineshaft",
            "nether_geode",
            "deep_dark",
            "depths"
    );

    private StructureFilterRules() {
    }

    /**
     * Both parts are lowercased before lookup, so "Qrafty" and "Farmer_Fort" match
     * "qrafty:farmer_fort"; a null part never matches.
     */
    static boolean isExplicitlyHidden(String namespace, String path) {
        if (namespace == null || path == null) {
            return false;
        }
        String structureId = namespace.toLowerCase(Locale.ROOT) + ":" + path.toLowerCase(Locale.ROOT);
        return EXPLICIT_HIDDEN_STRUCTURE_IDS.contains(structureId);
    }

    /**
     * Exposes the token matching to callers that have their own rule lists; lowerPath is not
     * lowercased here, so callers must pass it already lowercased.
     */
    static boolean matchesSmallStructureRule(String lowerPath, String rule) {
        return matchesStructureRule(lowerPath, rule);
    }

    static boolean isUndergroundStructure(String path) {
        return matchesUndergroundPath(path);
    }

    /**
     * Checks run from cheapest to most costly: path rules, then box minY against the absolute
     * threshold, then (Overworld only) box maxY against the sampled surface. With threshold 20, a
     * box with minY 10 is underground; otherwise, with surface 70 and maxY 50, it is underground
     * because 50 <= 70 - 20. A threshold of zero or less turns off both geometric checks.
     */
    static boolean isUndergroundStructure(Level level, BoundingBox boundingBox, String path, int undergroundThreshold) {
        if (matchesUndergroundPath(path)) {
            return true;
        }
        if (boundingBox == null || undergroundThreshold <= 0) {
            return false;
        }
        if (isBelowUndergroundThreshold(boundingBox.minY(), undergroundThreshold)) {
            return true;
        }
        if (level == null || !level.dimension().equals(Level.OVERWORLD)) {
            return false;
        }
        Integer surfaceReferenceY = estimateTrimmedSurfaceY(level, boundingBox);
        // When no surface could be sampled, Integer.MIN_VALUE is passed as a sentinel that makes
        // the surface comparison false.
        return isBelowTrimmedSurface(boundingBox.maxY(), surfaceReferenceY != null ? surfaceReferenceY : Integer.MIN_VALUE, undergroundThreshold);
    }

    /**
     * Outside the Overworld every non-null position uses underground style; in the Overworld a
     * surfaceY of Integer.MIN_VALUE leaves only the absolute threshold test.
     */
    static boolean shouldUseUndergroundStyle(Level level, BlockPos pos, boolean isUnderground, int surfaceY) {
        if (isUnderground) {
            return true;
        }
        if (level == null || pos == null) {
            return false;
        }
        if (!level.dimension().equals(Level.OVERWORLD)) {
            return true;
        }
        int undergroundThreshold = ModConfig.getInstance().undergroundDepthThreshold;
        return matchesUndergroundThreshold(pos.getY(), surfaceY, undergroundThreshold);
    }

    /**
     * The same threshold serves both as an absolute Y limit and as a depth below the surface. With
     * threshold 20 and surface 64, y 15 passes the first test, y 44 passes the second (44 <= 44),
     * and y 45 fails both.
     */
    private static boolean matchesUndergroundThreshold(int y, int surfaceY, int undergroundThreshold) {
        return isBelowUndergroundThreshold(y, undergroundThreshold) || isBelowTrimmedSurface(y, surfaceY, undergroundThreshold);
    }

    private static boolean isBelowUndergroundThreshold(int y, int undergroundThreshold) {
        return undergroundThreshold > 0 && y < undergroundThreshold;
    }

    private static boolean isBelowTrimmedSurface(int y, int surfaceY, int undergroundThreshold) {
        return undergroundThreshold > 0 && surfaceY != Integer.MIN_VALUE && y <= surfaceY - undergroundThreshold;
    }

    /**
     * Underground style widens the box by 1 horizontally, 1 below and 2 above; otherwise the
     * bounds are exact.
     */
    static boolean isInsideStructureBounds(BlockPos pos, BoundingBox boundingBox, List<BoundingBox> pieceBoxes, boolean undergroundStyle) {
        if (pos == null || boundingBox == null) {
            return false;
        }
        int horizontalPadding = undergroundStyle ? 1 : 0;
        int belowPadding = undergroundStyle ? 1 : 0;
        int abovePadding = undergroundStyle ? 2 : 0;
        return isWithinAnyBoundingBox(pos, pieceBoxes, boundingBox, horizontalPadding, belowPadding, abovePadding);
    }

    /**
     * Example for an above-ground Overworld box 40 wide: radius 20, percent 50 gives 10, raised to
     * the minimum 12; below padding is min(2, 12/48) = 0 and above padding is max(8, min(24, 6 +
     * 4)) = 10. Underground or other-dimension checks pad every direction by the full range.
     */
    static boolean isWithinDetectionRange(Level level, BlockPos pos, BoundingBox boundingBox, List<BoundingBox> pieceBoxes, boolean isUnderground, int surfaceY) {
        if (pos == null || boundingBox == null) {
            return false;
        }
        boolean isOverworld = level != null && level.dimension().equals(Level.OVERWORLD);
        boolean undergroundStyle = shouldUseUndergroundStyle(level, pos, isUnderground, surfaceY);
        int detectionPercent = getConfiguredDetectionPercent(level, undergroundStyle);
        int structureRadius = getStructureHorizontalRadius(boundingBox);
        // A null level counts as non-Overworld here, so it gets the smaller minimum range of 8.
        int detectionRange = computeDetectionRange(detectionPercent, structureRadius, undergroundStyle, !isOverworld);
        if (isOverworld && !undergroundStyle) {
            if (detectionRange <= 0) {
                return isWithinAnyBoundingBox(pos, pieceBoxes, boundingBox, 0, 0, 0);
            }
            int belowPadding = Math.min(2, Math.max(0, detectionRange / 48));
            int abovePadding = Math.max(8, Math.min(24, (detectionRange / 2) + 4));
            return isWithinAnyBoundingBox(pos, pieceBoxes, boundingBox, detectionRange, belowPadding, abovePadding);
        }
        return isWithinAnyBoundingBox(pos, pieceBoxes, boundingBox, detectionRange, detectionRange, detectionRange);
    }

    /**
     * Negative config values are clamped to 0, which turns off range padding; a null level reads
     * the other-dimension setting.
     */
    private static int getConfiguredDetectionPercent(Level level, boolean undergroundStyle) {
        ModConfig cfg = ModConfig.getInstance();
        if (level == null || !level.dimension().equals(Level.OVERWORLD)) {
            return Math.max(0, cfg.detectionRangeOtherDimension);
        }
        return Math.max(0, undergroundStyle ? cfg.detectionRangeUnderground : cfg.detectionRangeAboveGround);
    }

    /**
     * Example: radius 15 at 30 percent is 4.5, rounded to 5, then raised to the minimum of 8 or
     * 12; a percent of zero or less returns 0 before any minimum is applied.
     */
    private static int computeDetectionRange(int detectionPercent, int structureRadius, boolean isUnderground, boolean isNonOverworld) {
        if (detectionPercent <= 0) {
            return 0;
        }
        int baseRange = (int) Math.round(structureRadius * detectionPercent / 100.0);
        int minRange = (isUnderground || isNonOverworld) ? 8 : 12;
        return Math.max(baseRange, minRange);
    }

    /**
     * Half the larger side, rounded down but at least 1: a 1 by 1 box gives 1/2 = 0, raised to 1.
     */
    private static int getStructureHorizontalRadius(BoundingBox boundingBox) {
        int sizeX = boundingBox.maxX() - boundingBox.minX() + 1;
        int sizeZ = boundingBox.maxZ() - boundingBox.minZ() + 1;
        return Math.max(1, Math.max(sizeX, sizeZ) / 2);
    }

    /**
     * Each piece is tested on its own, so gaps between pieces inside the overall box do not count;
     * a null or empty list falls back to the whole box.
     */
    private static boolean isWithinAnyBoundingBox(BlockPos pos, List<BoundingBox> pieceBoxes, BoundingBox fallbackBox, int horizontalPadding, int belowPadding, int abovePadding) {
        if (pieceBoxes == null || pieceBoxes.isEmpty()) {
            return isInsideExpandedBoundingBox(pos, fallbackBox, horizontalPadding, belowPadding, abovePadding);
        }
        for (BoundingBox pieceBox : pieceBoxes) {
            if (isInsideExpandedBoundingBox(pos, pieceBox, horizontalPadding, belowPadding, abovePadding)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both ends are inclusive, matching the max - min + 1 size calculation used for the radius.
     */
    private static boolean isInsideExpandedBoundingBox(BlockPos pos, BoundingBox boundingBox, int horizontalPadding, int belowPadding, int abovePadding) {
        return pos.getX() >= boundingBox.minX() - horizontalPadding
                && pos.getX() <= boundingBox.maxX() + horizontalPadding
                && pos.getY() >= boundingBox.minY() - belowPadding
                && pos.getY() <= boundingBox.maxY() + abovePadding
                && pos.getZ() >= boundingBox.minZ() - horizontalPadding
                && pos.getZ() <= boundingBox.maxZ() + horizontalPadding;
    }

    /**
     * Any single matching rule returns true, so the unordered iteration of the rule set does not
     * change the result.
     */
    private static boolean matchesUndergroundPath(String path) {
        if (path == null || path.isBlank()) {
            return false;
        }
        String lowerPath = path.toLowerCase(Locale.ROOT);
        for (String rule : FALLBACK_UNDERGROUND_STRUCTURE_RULES) {
            if (matchesStructureRule(lowerPath, rule)) {
                return true;
            }
        }
        return false;
    }

    private static Integer estimateTrimmedSurfaceY(Level level, BoundingBox boundingBox) {
        if (level == null || boundingBox == null || !level.dimension().equals(Level.OVERWORLD)) {
            return null;
        }

        // Entries stay valid while their expiry is at or after the current game time, so one
        // sample serves up to 1200 ticks inclusive.
        long gameTime = level.getGameTime();
        SurfaceSampleKey cacheKey = new SurfaceSampleKey(
                level.dimension().toString(),
                boundingBox.minX(), boundingBox.minY(), boundingBox.minZ(),
                boundingBox.maxX(), boundingBox.maxY(), boundingBox.maxZ()
        );
        // A cached null surface is served the same as a number, so a box with no usable samples is
        // not resampled until its entry expires.
        SurfaceSampleCacheEntry cachedEntry = SURFACE_SAMPLE_CACHE.get(cacheKey);
        if (cachedEntry != null && cachedEntry.expiresAtGameTime() >= gameTime) {
            return cachedEntry.surfaceY();
        }

        Integer sampledSurfaceY = sampleTrimmedSurfaceY(level, boundingBox);

        // Pruning runs only when the cache is at capacity, just before a new insert.
        if (SURFACE_SAMPLE_CACHE.size() >= MAX_SURFACE_SAMPLE_CACHE_ENTRIES) {
            pruneSurfaceSampleCache(gameTime);
        }

        SURFACE_SAMPLE_CACHE.put(cacheKey, new SurfaceSampleCacheEntry(sampledSurfaceY, gameTime + SURFACE_SAMPLE_CACHE_TTL_TICKS));
        return sampledSurfaceY;
    }

    // Samples a grid over the box; grass surfaces are preferred, any surface is the fallback.
    private static Integer sampleTrimmedSurfaceY(Level level, BoundingBox boundingBox) {
        List<Integer> grassSurfaceHeights = new ArrayList<>();
        List<Integer> fallbackSurfaceHeights = new ArrayList<>();

        // Grid points include both box edges; a box from X 0 to 8 samples X 0, 2, 4, 6 and 8.
        for (int sampleX = 0; sampleX < SURFACE_SAMPLE_GRID_SIZE; sampleX++) {
            int worldX = interpolateSample(boundingBox.minX(), boundingBox.maxX(), sampleX, SURFACE_SAMPLE_GRID_SIZE);
            for (int sampleZ = 0; sampleZ < SURFACE_SAMPLE_GRID_SIZE; sampleZ++) {
                int worldZ = interpolateSample(boundingBox.minZ(), boundingBox.maxZ(), sampleZ, SURFACE_SAMPLE_GRID_SIZE);
                int surfaceBlockY = getSurfaceBlockY(level, worldX, worldZ);
                if (surfaceBlockY == Integer.MIN_VALUE) {
                    continue;
                }
                // Every usable sample goes into the fallback list, and grass samples also go into
                // the grass list.
                fallbackSurfaceHeights.add(surfaceBlockY);
                if (isGrassLike(level, worldX, surfaceBlockY, worldZ)) {
                    grassSurfaceHeights.add(surfaceBlockY);
                }
            }
        }

        // The grass average drops up to 3 of the highest values and the fallback average up to 2,
        // which cuts off peaks such as walls or roofs.
        Integer grassAverage = trimmedAverage(grassSurfaceHeights, SURFACE_GRASS_TRIM_TOP_COUNT);
        if (grassAverage != null) {
            return grassAverage;
        }
        return trimmedAverage(fallbackSurfaceHeights, SURFACE_FALLBACK_TRIM_TOP_COUNT);
    }

    private static int getSurfaceBlockY(Level level, int x, int z) {
        // The heightmap gives the first free Y above the highest motion-blocking block with leaves
        // ignored, so subtracting 1 gives that block's own Y.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
    }

    /**
     * Besides vanilla grass, any registered block whose id path ends in "grass_block" counts,
     * whatever its namespace.
     */
    private static boolean isGrassLike(Level level, int x, int y, int z) {
        BlockState state = level.getBlockState(new BlockPos(x, y, z));
        if (state.is(Blocks.GRASS_BLOCK)) {
            return true;
        }
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return blockId != null && blockId.getPath().endsWith("grass_block");
    }

    // Averages the values after dropping up to maxTrimTopCount of the highest ones.
    private static Integer trimmedAverage(List<Integer> values, int maxTrimTopCount) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        List<Integer> sorted = new ArrayList<>(values);
        Collections.sort(sorted);

        // Trimming only starts at 6 values, and the trim count is size / 5 clamped to between 1
        // and the maximum. With 25 values and a maximum of 3, 25 / 5 = 5 is capped to 3 and the
        // lowest 22 are averaged; 8 values trim 1; 5 values trim none.
        int trimTopCount = sorted.size() >= 6
                ? Math.min(maxTrimTopCount, Math.max(1, sorted.size() / 5))
                : 0;
        // Keeps at least one value in the average.
        int endExclusive = Math.max(1, sorted.size() - trimTopCount);

        long sum = 0;
        for (int i = 0; i < endExclusive; i++) {
            sum += sorted.get(i);
        }
        // The sum is a long to avoid int overflow, and rounding goes half up: 64 and 65 average to
        // 64.5, which becomes 65.
        return (int) Math.round((double) sum / endExclusive);
    }

    /**
     * Spreads sampleCount points evenly from min to max inclusive; from 0 to 10 with 5 points this
     * gives 0, 3, 5, 8 and 10, since 2.5 and 7.5 round up. A degenerate range returns min.
     */
    private static int interpolateSample(int min, int max, int index, int sampleCount) {
        if (sampleCount <= 1 || min >= max) {
            return min;
        }
        return min + (int) Math.round((max - min) * (index / (double) (sampleCount - 1)));
    }

    /**
     * Removes expired entries first. If the cache is still full, it removes entries in map
     * iteration order, not by age, until size is one below the cap, so the next put lands exactly
     * at the cap: 1024 live entries means 1 is removed.
     */
    private static void pruneSurfaceSampleCache(long gameTime) {
        SURFACE_SAMPLE_CACHE.entrySet().removeIf(entry -> entry.getValue().expiresAtGameTime() < gameTime);
        if (SURFACE_SAMPLE_CACHE.size() < MAX_SURFACE_SAMPLE_CACHE_ENTRIES) {
            return;
        }

        int overflow = SURFACE_SAMPLE_CACHE.size() - MAX_SURFACE_SAMPLE_CACHE_ENTRIES + 1;
        Iterator<SurfaceSampleKey> iterator = SURFACE_SAMPLE_CACHE.keySet().iterator();
        while (iterator.hasNext() && overflow-- > 0) {
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * A rule ending in "_" is a prefix match and a rule starting with "_" is a suffix match. Any
     * other rule must be a whole underscore-delimited token: "cave" matches "cave", "cave_small",
     * "big_cave" and "big_cave_small", but not "cavern". Both arguments are expected in lowercase.
     */
    private static boolean matchesStructureRule(String lowerPath, String rule) {
        if (lowerPath == null || rule == null || rule.isEmpty()) {
            return false;
        }
        if (rule.endsWith("_")) {
            return lowerPath.startsWith(rule);
        }
        if (rule.startsWith("_")) {
            return lowerPath.endsWith(rule);
        }
        return lowerPath.equals(rule)
                || lowerPath.startsWith(rule + "_")
                || lowerPath.endsWith("_" + rule)
                || lowerPath.contains("_" + rule + "_");
    }

    // Lang keys of the form "structure.<namespace>.<path>.show" set to "false" mark a structure as hidden.
    private static Set<String> loadExplicitHiddenStructureIds() {
        // Starting from the fallback ids means a lang value other than "false" cannot unhide them.
        HashSet<String> hiddenIds = new HashSet<>(FALLBACK_HIDDEN_STRUCTURE_IDS);

        // A resource missing from the classpath leaves only the fallback ids.
        try (InputStream stream = StructureFilterRules.class.getClassLoader().getResourceAsStream(BUNDLED_LANG_RESOURCE)) {
            if (stream == null) {
                return Collections.unmodifiableSet(hiddenIds);
            }

            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                // Gson returns null for empty input, which is handled just below.
                JsonObject json = new Gson().fromJson(reader, JsonObject.class);
                if (json == null) {
                    return Collections.unmodifiableSet(hiddenIds);
                }

                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    String key = entry.getKey();
                    if (!key.startsWith("structure.") || !key.endsWith(".show")) {
                        continue;
                    }

                    JsonElement value = entry.getValue();
                    if (value == null || value.isJsonNull()) {
                        continue;
                    }

                    // A non-primitive value makes getAsString throw; the outer catch then keeps
                    // every id added so far and stops reading further keys.
                    String raw = value.getAsString();
                    // The match ignores case and surrounding spaces, so " FALSE " also hides the
                    // structure.
                    if (!"false".equalsIgnoreCase(raw.trim())) {
                        continue;
                    }

                    // "structure.qrafty.farmer_fort.show" yields "qrafty.farmer_fort". The split
                    // is at the first dot, so "mymod.ruins.big" becomes "mymod:ruins.big".
                    String structureKey = key.substring("structure.".length(), key.length() - ".show".length());
                    int splitIndex = structureKey.indexOf('.');
                    // Rejects keys with an empty namespace or path, such as ".x" or "x.".
                    if (splitIndex <= 0 || splitIndex >= structureKey.length() - 1) {
                        continue;
                    }

                    String namespace = structureKey.substring(0, splitIndex).toLowerCase(Locale.ROOT);
                    String path = structureKey.substring(splitIndex + 1).toLowerCase(Locale.ROOT);
                    hiddenIds.add(namespace + ":" + path);
                }
            }
        } catch (Exception ignored) {
        }

        return Collections.unmodifiableSet(hiddenIds);
    }

    /**
     * Records compare by value, so boxes with equal coordinates in the same dimension share one
     * cache entry.
     */
    private record SurfaceSampleKey(
            String dimensionId,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ
    ) {
    }

    /**
     * A null surfaceY means no heightmap sample was usable when the entry was made.
     */
    private record SurfaceSampleCacheEntry(Integer surfaceY, long expiresAtGameTime) {
    }
}
