/*
 * Tracks, for each non-spectator player on every server tick, which nearby structure matters most
 * and whether the player can see it. It sends a structure data packet only when that id or
 * visibility changes. The tick handler first reuses the player's active structure if it is still
 * in range. Otherwise it waits until the player has been in the same chunk section for a few ticks
 * and the check interval has elapsed, then scans the surrounding chunks through a per-chunk
 * candidate cache. It casts rays to check visibility and passes the result to
 * syncPlayerDetectionState. Per-player maps keyed by UUID are cleared on disconnect and on config
 * change, and the join handler sends a hello packet followed by the style settings from the server
 * config.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Серверная часть мода. Определяет структуру, рядом с которой находится игрок, и при изменении отправляет ему пакет с
 * её данными. При входе игрока рассылает клиенту настройки стиля из серверного конфига и пишет отладочные сообщения.
 */
public class FirstStepsServerMod implements ModInitializer {
  /**
   * Set in onInitialize, so getInstance returns null if called before the mod has initialized.
   */
  private static FirstStepsServerMod instance;
  /**
   * Lifetime in level game ticks of a cached chunk candidate list that is non-empty; an empty list
   * gets the much shorter lifetime below, so chunks where nothing was found are rebuilt soon
   * after.
   */
  private static final int STRUCTURE_CANDIDATE_CACHE_TICKS = 1200;
  private static final int EMPTY_STRUCTURE_CANDIDATE_CACHE_TICKS = 40;
  /**
   * Soft cap on chunkStructureCache: pruning is considered only once the size reaches this value,
   * and between prune passes the map can grow beyond it.
   */
  private static final int MAX_CHUNK_CACHE_ENTRIES = 512;
  /**
   * A radius of 1 scans a 3x3 block of chunks around the player, so each full detection does nine
   * cache lookups.
   */
  private static final int STRUCTURE_SEARCH_CHUNK_RADIUS = 1;
  /**
   * The player must stay in the same dimension, chunk and vertical section for at least this many
   * ticks before a full scan runs.
   */
  private static final int SERVER_CHUNK_STABLE_TICKS = 4;
  /**
   * Length in blocks of the single ray cast along the look direction in hasDirectLookAtStructure.
   */
  private static final double STRUCTURE_VISIBILITY_TRACE_DISTANCE = 128.0;
  /**
   * Maximum number of nearest piece boxes tested for line of sight, with a lower cap for
   * underground-style checks than for surface ones.
   */
  private static final int UNDERGROUND_VISIBILITY_BOX_LIMIT = 10;
  private static final int ABOVEGROUND_VISIBILITY_BOX_LIMIT = 12;
  /**
   * Structures with more pieces than this are reduced by selectRepresentativePieceBoxes before
   * being stored in a candidate.
   */
  private static final int MAX_RECORDED_PIECE_BOXES = 256;
  /**
   * Minimum full-scan intervals in ticks applied while the player moves fast or very fast
   * horizontally; they never lower a larger configured interval.
   */
  private static final int FAST_MOVE_CHECK_INTERVAL = 80;
  private static final int VERY_FAST_MOVE_CHECK_INTERVAL = 140;
  /**
   * Ticks between visibility rechecks of an already active structure, growing with horizontal
   * speed.
   */
  private static final int ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 8;
  private static final int FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 12;
  private static final int VERY_FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS = 18;
  /**
   * Thresholds are squared horizontal speeds in blocks per tick: 0.35 squared is 0.1225, and 0.81
   * is 0.9 squared. They are compared with x*x + z*z of the movement vector so no square root is
   * taken.
   */
  private static final double FAST_MOVE_HORIZONTAL_SPEED_SQR = 0.35D * 0.35D;
  private static final double VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR = 0.81;
  /**
   * Minimum gap in game ticks between two prune passes of the chunk cache.
   */
  private static final long CHUNK_CACHE_PRUNE_INTERVAL_TICKS = 200L;

  /** Шаблоны путей структур, которые считаются "мелкими" и не попадают в кандидаты для title. */
  private static final Set<String> SMALL_STRUCTURES =
      Set.of(
        "buried_treasure",
        "ruined_portal",
        "ruined_portal_desert",
        "ruined_portal_jungle",
        "ruined_portal_mountain",
        "ruined_portal_nether",
        "ruined_portal_ocean",
        "ruined_portal_swamp",
        "nether_fossil",
        "ocean_ruin_cold",
        "ocean_ruin_warm",
        "ocean_ruin",
        "ruins",
        "fossil",
        "desert_well",
        "spring",
        "geode",
        "igloo",
        "camp",
        "well",
        "hobbit_hole",
        "small_dungeon",
        "shroom_cabin",
        "spruce_cabin",
        "hunter_cabin",
        "lush_waterfall",
        "oak_cabin",
        "ruin_small",
        "small_",
        "_small",
        "tiny_",
        "_tiny",
        "mini_",
        "_mini",
        "rubble",
        "garden",
        "gate",
        "house",
        "spire",
        "stable",
        "underground_cabin",
        "dead_tree",
        "fallen_tree",
        "giant_flower",
        "hanging_moss",
        "huge_mushroom",
        "mycelial_roots",
        "origin_grass",
        "origin_tree",
        "pumpkin_patch",
        "undergrowth",
        "amber_deposit",
        "ancient_gate",
        "ancient_obelisk",
        "beach_bar",
        "bee_dome",
        "beekeeper",
        "caravan_stop",
        "devil",
        "dock",
        "fossil_bed",
        "geyser_field",
        "mud_pots",
        "quicksand_pool",
        "tar_pit",
        "volcanic_vent",
        "watermill",
        "windmill",
        "waystone_shrine",
        "boats",
        "camps",
        "dead_trees",
        "wells",
        "rubble_forest"
      );

  private static final Set<String> UNDERGROUND_STRUCTURES =
      Set.of(
        "mineshaft",
        "mineshaft_mesa",
        "stronghold",
        "dungeon",
        "cave_dungeon",
        "underground_cabin",
        "buried_treasure",
        "geode",
        "fossil",
        "nether_fossil",
        "ancient_city",
        "trial_chambers",
        "trail_ruins",
        "cave_settlement",
        "small_dungeon",
        "deepslate_dungeon",
        "fungal_cavern",
        "mushroom_cavern",
        "crimson_mineshaft",
        "nether_geode"
      );

  /** Считается ли пара namespace+path одной из "мелких" структур. Результат кешируется в
   *  smallStructureCache. Сначала проверяется явное скрытие, затем правила из SMALL_STRUCTURES.
   */
  private boolean isSmallStructure(String ns, String path) {
    // Namespace and path together form the key, so the same path under two namespaces is cached
    // separately; entries are only dropped by onConfigChanged.
    String cacheKey = ns + ":" + path;
    if (smallStructureCache.containsKey(cacheKey)) {
      return smallStructureCache.get(cacheKey);
    }
    // Only the rule matching uses the lowercased path; the explicit-hidden check receives the path
    // as given.
    String lowerPath = path.toLowerCase(Locale.ROOT);
    boolean result = StructureFilterRules.isExplicitlyHidden(ns, path);
    if (!result) {
      // Set.of has no defined iteration order, but the result only records whether any rule
      // matched, so the order does not change it; the loop stops at the first match.
      for (String small : SMALL_STRUCTURES) {
        if (StructureFilterRules.matchesSmallStructureRule(lowerPath, small)) {
          result = true;
          break;
        }
      }
    }
    // Both true and false are cached, so later calls for the same id skip the loop and the
    // explicit-hidden check.
    smallStructureCache.put(cacheKey, result);
    return result;
  }

  /** Подземная ли структура по её пути. */
  private boolean isUndergroundStructure(String path) {
    // Path-only variant that does not consider depth or position.
    return StructureFilterRules.isUndergroundStructure(path);
  }

  /** Подземная ли структура с учётом её положения в мире.
   *
   *  Порог глубины берётся из ModConfig. */
  private boolean isUndergroundStructure(Level level, BoundingBox boundingBox, String path) {
    // The depth threshold is read from the config on every call, so a changed threshold applies to
    // candidates built afterwards; cached candidates keep the flag they were built with.
    return StructureFilterRules.isUndergroundStructure(
        level,
        boundingBox,
        path,
        ModConfig.getInstance().undergroundDepthThreshold);
  }

  // Кэш приоритетов структур
  private final Map<String, Integer> priorityCache = new HashMap<>();
  // Кэш для isSmallStructure
  private final Map<String, Boolean> smallStructureCache = new HashMap<>();
  // Кэш кандидатов структур по чанкам
  private final Map<ChunkCacheKey, ChunkStructureCacheEntry> chunkStructureCache = new HashMap<>();
  // Последнее обнаруженное состояние игрока
  private final Map<UUID, String> playerLastStructure = new HashMap<>();
  /**
   * Last visibility actually sent to each player; together with playerLastStructure it decides
   * whether a new packet is needed.
   */
  private final Map<UUID, Boolean> playerLastVisibility = new HashMap<>();
  /**
   * Block position from the previous tick, used to tell whether the player moved less than four
   * blocks since then.
   */
  private final Map<UUID, BlockPos> playerLastPos = new HashMap<>();
  /**
   * Last detection result per player, including the server tick at which it was computed;
   * throttling decisions compare against that tick.
   */
  private final Map<UUID, PlayerDetectionState> playerDetectionState = new HashMap<>();
  /**
   * Records when the player entered the current chunk section, so scans wait until the position
   * has settled.
   */
  private final Map<UUID, PlayerChunkObservation> playerChunkObservations = new HashMap<>();
  /**
   * Structure the player was last detected near. It is kept while the player stays inside it or in
   * range, which lets the tick loop skip chunk scans.
   */
  private final Map<UUID, ActiveStructureState> playerActiveStructures = new HashMap<>();
  /**
   * Game time before which no prune pass runs; reset to zero on config change so the next full
   * cache can be pruned at once.
   */
  private long nextChunkCachePruneGameTime = 0L;
  // Кэш идентификаторов структур из реестра
  private final Map<Structure, String> structureIdCache = new HashMap<>();
  /**
   * Registry lookup results per Structure object, including null for unresolved ones;
   * onConfigChanged does not clear this map.
   */
  private final Map<Structure, Identifier> structureIdentifierCache = new HashMap<>();

  // --- форматирование объектов для отладочных логов.
  private String describePlayer(ServerPlayer player) {
    // Shows the display name together with the UUID so log lines can be matched to one player
    // across name changes.
    return player.getName().getString() + "(" + player.getUUID() + ")";
  }

  private String describePos(BlockPos pos) {
    // Null-safe because callers may pass a position that was never recorded.
    return pos == null ? "null" : pos.getX() + "," + pos.getY() + "," + pos.getZ();
  }

  private String describeChunk(String dimensionId, int chunkX, int chunkZ, int sectionY) {
    return dimensionId + " chunk(" + chunkX + "," + chunkZ + ") sectionY=" + sectionY;
  }

  /**
   * One-line summary for logs with the id, the overall box corners and the priority.
   */
  private String describeStructureCandidate(StructureCandidate candidate) {
    if (candidate == null) {
      return "null";
    }
    BoundingBox box = candidate.boundingBox();
    return candidate.id()
        + " box=["
        + box.minX()
        + ","
        + box.minY()
        + ","
        + box.minZ()
        + " -> "
        + box.maxX()
        + ","
        + box.maxY()
        + ","
        + box.maxZ()
        + "] priority="
        + candidate.priority();
  }

  /**
   * Summarises the cached detection state; the visible flag is not included.
   */
  private String describeDetectionState(PlayerDetectionState state) {
    if (state == null) {
      return "null";
    }
    return "dim="
        + state.dimensionId()
        + ", chunkKey="
        + state.chunkKey()
        + ", sectionY="
        + state.sectionY()
        + ", structure="
        + state.structureId()
        + ", checkedTick="
        + state.checkedTick();
  }

  /** Отладочный лог с префиксом "server ". */
  private void logServer(String message, Object... args) {
    // Arguments are passed through, so placeholders in message are filled by FirstStepLog.
    FirstStepLog.info("server " + message, args);
  }

  /** Лог ошибки с префиксом "server " и stacktrace. */
  private void logServerError(String message, Throwable throwable) {
    // Passes the throwable so the stack trace is logged with the message.
    FirstStepLog.error("server " + message, throwable);
  }

  /**
   * Кэшированный Identifier структуры из реестра. Если структура не найдена или реестр недоступен,
   * кешируется и возвращается null.
   */
  private Identifier getCachedStructureId(ServerLevel level, Structure structure) {
    // containsKey is used instead of checking get for null, so a cached null result is returned
    // without repeating the registry lookup.
    if (structureIdentifierCache.containsKey(structure)) {
      return structureIdentifierCache.get(structure);
    }
    try {
      // The lookup returns an empty Optional when the structure registry is absent, and the code
      // falls through to cache null.
      Optional<Registry<Structure>> opt = level.registryAccess().lookup(Registries.STRUCTURE);
      if (opt.isPresent()) {
        Identifier res = opt.get().getKey(structure);
        structureIdentifierCache.put(structure, res);
        return res;
      }
    } catch (Exception e) {
      // silently ignore
    }
    // Reached when the registry is missing or the lookup threw; null stays cached for this
    // Structure object for the lifetime of the mod.
    structureIdentifierCache.put(structure, null);
    return null;
  }

  /** Преобразует (chunkX, chunkZ) в long-ключ для HashMap. */
  private long toChunkKey(int chunkX, int chunkZ) {
    // Puts chunkX into the high 32 bits and chunkZ into the low 32 bits. The mask stops a negative
    // chunkZ from sign-extending over chunkX. Example: chunkX=1, chunkZ=-1 gives
    // 0x00000001_FFFFFFFF. Without the mask, -1 would become all ones and the XOR would flip
    // chunkX's bits.
    return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
  }

  /**
   * Priorities are cached by the full id string; onConfigChanged clears the cache.
   */
  private int getStructurePriority(Identifier id) {
    // Кэш по id
    String cacheKey = id.toString();
    if (priorityCache.containsKey(cacheKey)) {
      return priorityCache.get(cacheKey);
    }
    int result = calculateStructurePriority(id);
    priorityCache.put(cacheKey, result);
    return result;
  }

  /**
   * Вычисление приоритета структуры на основе namespace и пути. Чем меньше число, тем выше приоритет.
   */
  private int calculateStructurePriority(Identifier id) {
    // detectStructure keeps the candidate with the smallest number, so 1 beats 50.
    String path = id.getPath();
    String ns = id.getNamespace();

    // Known paths in this namespace get 14 to 16. Any other path gets 20 if it contains village,
    // fort, station or outpost, and 45 otherwise. For example, "river_fort" gives 20 and "tower"
    // gives 45.
    if (ns.equals("qraftyfied")) {
      return switch (path) {
        case "plains", "plains_village", "plains_fort" -> 15;
        case "savanna_watchtower", "savanna_tower" -> 15;
        case "farmer_fort", "farmers_fort" -> 15;
        case "orbital_station", "space_station", "station" -> 14;
        case "jungle_tree_village", "jungle_village", "tree_village" -> 15;
        case "desert_outpost", "desert_watchtower" -> 15;
        case "taiga_camp", "taiga_outpost" -> 16;
        case "snowy_camp", "snowy_outpost" -> 16;
        default -> path.contains("village")
                || path.contains("fort")
                || path.contains("station")
                || path.contains("outpost")
            ? 20
            : 45;
      };
    }
    // Same idea for a second namespace, but its default does not test for "outpost", so
    // "desert_outpost" here gives 45 instead of 15.
    if (ns.equals("qrafty")) {
      return switch (path) {
        case "plains", "plains_village" -> 15;
        case "savanna_watchtower", "savanna_tower" -> 15;
        case "farmer_fort", "farmers_fort" -> 15;
        case "orbital_station", "space_station" -> 14;
        case "jungle_tree_village", "jungle_village" -> 15;
        default ->
            path.contains("village") || path.contains("fort") || path.contains("station") ? 20 : 45;
      };
    }

    // Every other namespace is matched by path alone, so any namespace whose structure path is
    // "stronghold" gets 2; paths not listed get 50.
    return switch (path) {
      case "ancient_city" -> 1;
      case "stronghold" -> 2;
      case "monument" -> 3;
      case "mansion" -> 4;
      case "mineshaft", "mineshaft_mesa" -> 5;
      case "trial_chambers" -> 6;
      case "buried_treasure" -> 7;
      case "ruined_portal",
          "ruined_portal_desert",
          "ruined_portal_jungle",
          "ruined_portal_mountain",
          "ruined_portal_nether",
          "ruined_portal_ocean",
          "ruined_portal_swamp" ->
          8;
      case "shipwreck", "shipwreck_beached" -> 9;
      case "ocean_ruin_cold", "ocean_ruin_warm" -> 10;
      case "igloo" -> 11;
      case "desert_pyramid" -> 12;
      case "jungle_pyramid" -> 13;
      case "swamp_hut" -> 14;
      case "pillager_outpost" -> 15;
      case "village_plains",
          "village_desert",
          "village_savanna",
          "village_snowy",
          "village_taiga",
          "village" ->
          16;
      case "nether_fossil" -> 17;
      case "bastion_remnant" -> 18;
      case "fortress" -> 19;
      case "end_city" -> 20;
      default -> 50;
    };
  }

  /**
   * Находится ли позиция в радиусе обнаружения структуры.
   */
  private boolean isWithinDetectionRange(
      ServerLevel level,
      BlockPos pos,
      BoundingBox boundingBox,
      List<BoundingBox> pieceBoxes,
      boolean isUnderground,
      int surfaceY) {
    // Thin wrapper so the detection loop and the active-structure check use the same range rule.
    return StructureFilterRules.isWithinDetectionRange(
        level, pos, boundingBox, pieceBoxes, isUnderground, surfaceY);
  }

  /**
   * Returns false for no candidate. Otherwise it decides whether to use underground style from the
   * player's position, then tests line of sight against the piece boxes nearest to the player.
   */
  private boolean canPlayerSeeStructure(
      ServerLevel level, ServerPlayer player, StructureCandidate candidate) {
    if (candidate == null) {
      return false;
    }

    // Outside the Overworld this is Integer.MIN_VALUE, which is passed on unchanged to the style
    // and range rules.
    int surfaceY = getSurfaceYForDetection(level, player.blockPosition());
    boolean undergroundStyle =
        StructureFilterRules.shouldUseUndergroundStyle(
            level, player.blockPosition(), candidate.underground(), surfaceY);
    boolean playerInsideStructure =
        isPlayerInsideStructureBounds(
            player.blockPosition(),
            candidate.boundingBox(),
            candidate.pieceBoxes(),
            undergroundStyle);
    // Limits ray casting to the 10 or 12 nearest pieces so large structures do not cost hundreds
    // of rays per check.
    List<BoundingBox> visibilityBoxes =
        getVisibilityBoxes(candidate, player.blockPosition(), undergroundStyle);

    return hasLineOfSightToStructure(
        level, player, visibilityBoxes, undergroundStyle, playerInsideStructure);
  }

  private boolean isPlayerInsideStructureBounds(
      BlockPos pos,
      BoundingBox structureBox,
      List<BoundingBox> pieceBoxes,
      boolean undergroundStyle) {
    return StructureFilterRules.isInsideStructureBounds(
        pos, structureBox, pieceBoxes, undergroundStyle);
  }

  /**
   * Casts rays from the eyes to sample points around each visibility box and counts the samples
   * whose ray hits a block inside that box. The total is counted across all boxes, and the method
   * returns as soon as the required number is reached.
   */
  private boolean hasLineOfSightToStructure(
      ServerLevel level,
      ServerPlayer player,
      List<BoundingBox> visibilityBoxes,
      boolean isUnderground,
      boolean playerInsideStructure) {
    Vec3 eyePos = player.getEyePosition();
    Vec3 lookVec = player.getLookAngle();
    // minDot is the cosine of the widest allowed angle between the look direction and a sample.
    // 0.0 allows the whole front half, 0.10 allows about 84 degrees, and 0.15 about 81 degrees.
    double minDot = playerInsideStructure ? 0.0D : (isUnderground ? 0.15D : 0.10D);
    int visibleSamples = 0;
    // An underground-style check from outside needs two visible samples; every other case needs
    // one.
    int requiredVisibleSamples = isUnderground ? (playerInsideStructure ? 1 : 2) : 1;

    for (BoundingBox visibilityBox : visibilityBoxes) {
      for (Vec3 sample :
          buildStructureVisibilitySamples(eyePos, visibilityBox, isUnderground, playerInsideStructure)) {
        Vec3 toSample = sample.subtract(eyePos);
        double distanceSq = toSample.lengthSqr();
        // A sample within 0.01 blocks of the eye counts as seen without a ray, which also avoids
        // normalizing a near-zero vector.
        if (distanceSq < 1.0E-4D) {
          visibleSamples++;
          if (visibleSamples >= requiredVisibleSamples) {
            return true;
          }
          continue;
        }

        // getLookAngle is a unit vector, so after normalizing toSample the dot product is the
        // cosine of the angle to the sample.
        double dot = lookVec.dot(toSample.normalize());
        if (dot < minDot) {
          continue;
        }

        // OUTLINE uses block outline shapes and Fluid.NONE lets rays pass through water and lava;
        // the player is given as the context entity.
        BlockHitResult hit =
            level.clip(
                new ClipContext(
                    eyePos, sample, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // A ray that reaches the sample without hitting anything returns a miss and does not
        // count. A hit counts only if the block lies in this box, widened by one block when the
        // player is inside, so terrain in front of the structure blocks it.
        if (hit.getType() == HitResult.Type.BLOCK
            && isInsideBoundingBox(
                hit.getBlockPos(), visibilityBox, playerInsideStructure ? 1 : 0)) {
          visibleSamples++;
          if (visibleSamples >= requiredVisibleSamples) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Casts one ray up to 128 blocks along the look direction and is true only when the first block
   * hit lies on an outer face of one of the given boxes.
   */
  private boolean hasDirectLookAtStructure(
      ServerLevel level, ServerPlayer player, List<BoundingBox> visibilityBoxes) {
    Vec3 eyePos = player.getEyePosition();
    Vec3 traceEnd = eyePos.add(player.getLookAngle().scale(STRUCTURE_VISIBILITY_TRACE_DISTANCE));
    BlockHitResult hit =
        level.clip(
            new ClipContext(
                eyePos, traceEnd, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
    return hit.getType() == HitResult.Type.BLOCK
        && isOnAnyBoundingBoxSurface(hit.getBlockPos(), visibilityBoxes);
  }

  /**
   * Uses the overall box when there are no piece boxes. Otherwise it sorts a copy of the pieces by
   * squared distance from the player's block to each box and keeps the nearest 10
   * underground-style or 12 otherwise. For example, 30 pieces checked underground give the 10
   * closest.
   */
  private List<BoundingBox> getVisibilityBoxes(
      StructureCandidate candidate, BlockPos playerPos, boolean isUnderground) {
    if (candidate.pieceBoxes() == null || candidate.pieceBoxes().isEmpty()) {
      return List.of(candidate.boundingBox());
    }

    ArrayList<BoundingBox> orderedBoxes = new ArrayList<>(candidate.pieceBoxes());
    orderedBoxes.sort(Comparator.comparingDouble(box -> distanceToBoundingBoxSqr(playerPos, box)));
    int limit =
        Math.min(
            isUnderground ? UNDERGROUND_VISIBILITY_BOX_LIMIT : ABOVEGROUND_VISIBILITY_BOX_LIMIT,
            orderedBoxes.size());
    if (limit <= 0) {
      return List.of(candidate.boundingBox());
    }

    ArrayList<BoundingBox> selected = new ArrayList<>(limit);
    for (int i = 0; i < limit; i++) {
      selected.add(orderedBoxes.get(i));
    }
    // Returned as an unmodifiable copy so callers cannot change the list.
    return List.copyOf(selected);
  }

  private boolean isOnAnyBoundingBoxSurface(BlockPos pos, List<BoundingBox> boundingBoxes) {
    for (BoundingBox boundingBox : boundingBoxes) {
      if (isOnBoundingBoxSurface(pos, boundingBox)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when the position is inside the box with no padding and lies on at least one of its six
   * boundary planes, so edges and corners count as well.
   */
  private boolean isOnBoundingBoxSurface(BlockPos pos, BoundingBox boundingBox) {
    if (!isInsideBoundingBox(pos, boundingBox, 0)) {
      return false;
    }

    return pos.getX() == boundingBox.minX()
        || pos.getX() == boundingBox.maxX()
        || pos.getY() == boundingBox.minY()
        || pos.getY() == boundingBox.maxY()
        || pos.getZ() == boundingBox.minZ()
        || pos.getZ() == boundingBox.maxZ();
  }

  /**
   * Collects each non-null piece box. If reading the pieces throws, the boxes gathered so far are
   * kept. If none were found, the overall box is used instead. The result is always unmodifiable
   * and is empty only if both the pieces and fallbackBox give nothing.
   */
  private List<BoundingBox> collectPieceBoxes(StructureStart start, BoundingBox fallbackBox) {
    ArrayList<BoundingBox> boxes = new ArrayList<>();
    if (start != null) {
      try {
        for (StructurePiece piece : start.getPieces()) {
          if (piece == null) {
            continue;
          }
          BoundingBox pieceBox = piece.getBoundingBox();
          if (pieceBox != null) {
            boxes.add(pieceBox);
          }
        }
      } catch (Exception ignored) {
      }
    }

    if (boxes.isEmpty()) {
      if (fallbackBox != null) {
        boxes.add(fallbackBox);
      }
      return List.copyOf(boxes);
    }

    // Up to 256 pieces are kept exactly; larger structures are thinned to a representative subset.
    if (boxes.size() <= MAX_RECORDED_PIECE_BOXES) {
      return List.copyOf(boxes);
    }

    return List.copyOf(selectRepresentativePieceBoxes(boxes, MAX_RECORDED_PIECE_BOXES));
  }

  /**
   * First takes the most extreme pieces in each direction so the outline of the structure
   * survives, then fills the rest with pieces spread evenly through the list. For a limit of 256,
   * edgeQuota is max(8, 21) = 21 for each horizontal side and max(4, 10) = 10 for the bottom and
   * the top, at most 104 boxes before the even fill.
   */
  private List<BoundingBox> selectRepresentativePieceBoxes(List<BoundingBox> boxes, int limit) {
    // Keyed by coordinates so identical boxes are stored once, while LinkedHashMap keeps the order
    // in which they were chosen.
    LinkedHashMap<BoundingBoxKey, BoundingBox> selected = new LinkedHashMap<>();
    int edgeQuota = Math.max(8, limit / 12);

    addRepresentativeBoxesByComparator(
        selected, boxes, Comparator.comparingInt(BoundingBox::minX), edgeQuota, limit);
    addRepresentativeBoxesByComparator(
        selected, boxes, Comparator.comparingInt(BoundingBox::maxX).reversed(), edgeQuota, limit);
    addRepresentativeBoxesByComparator(
        selected, boxes, Comparator.comparingInt(BoundingBox::minZ), edgeQuota, limit);
    addRepresentativeBoxesByComparator(
        selected, boxes, Comparator.comparingInt(BoundingBox::maxZ).reversed(), edgeQuota, limit);
    addRepresentativeBoxesByComparator(
        selected, boxes, Comparator.comparingInt(BoundingBox::minY), Math.max(4, edgeQuota / 2), limit);
    addRepresentativeBoxesByComparator(
        selected,
        boxes,
        Comparator.comparingInt(BoundingBox::maxY).reversed(),
        Math.max(4, edgeQuota / 2),
        limit);

    addEvenlyDistributedBoxes(selected, boxes, limit);
    // Returns a mutable list; collectPieceBoxes wraps it in List.copyOf.
    return new ArrayList<>(selected.values());
  }

  /**
   * Sorts a copy by the given comparator, with ties broken on all six coordinates so the choice is
   * deterministic. It adds boxes until count new ones were actually added or the overall limit is
   * reached.
   */
  private void addRepresentativeBoxesByComparator(
      Map<BoundingBoxKey, BoundingBox> selected,
      List<BoundingBox> boxes,
      Comparator<BoundingBox> comparator,
      int count,
      int limit) {
    if (selected.size() >= limit || count <= 0 || boxes.isEmpty()) {
      return;
    }

    ArrayList<BoundingBox> ordered = new ArrayList<>(boxes);
    ordered.sort(
        comparator
            .thenComparingInt(BoundingBox::minX)
            .thenComparingInt(BoundingBox::minY)
            .thenComparingInt(BoundingBox::minZ)
            .thenComparingInt(BoundingBox::maxX)
            .thenComparingInt(BoundingBox::maxY)
            .thenComparingInt(BoundingBox::maxZ));

    int added = 0;
    for (BoundingBox box : ordered) {
      int previousSize = selected.size();
      addPieceBoxSelection(selected, box, limit);
      // Because of the short-circuit &&, added only grows when the box was new, so duplicates do
      // not use up the quota.
      if (selected.size() > previousSize && ++added >= count) {
        return;
      }
      if (selected.size() >= limit) {
        return;
      }
    }
  }

  /**
   * Picks indices spaced evenly across the list, then tops up from the start of the list until the
   * limit is reached. Example: 1000 boxes with 104 already chosen gives remaining 152 and step
   * about 6.58, so indices 3, 9, 16 and so on are tried.
   */
  private void addEvenlyDistributedBoxes(
      Map<BoundingBoxKey, BoundingBox> selected, List<BoundingBox> boxes, int limit) {
    if (selected.size() >= limit || boxes.isEmpty()) {
      return;
    }

    int remaining = limit - selected.size();
    // The step is at least 1, so with fewer boxes than free slots every index is visited in order.
    double step = Math.max(1.0D, (double) boxes.size() / Math.max(1, remaining));
    for (int i = 0; i < boxes.size() && selected.size() < limit; i++) {
      // Clamps the computed index to the last element in case rounding runs past the end.
      int index = Math.min(boxes.size() - 1, (int) Math.floor((i + 0.5D) * step));
      addPieceBoxSelection(selected, boxes.get(index), limit);
      // Stops once the final box has been tried and the map holds at least `remaining` entries;
      // the loop condition also stops it once the limit is reached.
      if (index >= boxes.size() - 1 && selected.size() >= remaining) {
        break;
      }
    }

    // Second pass in list order fills any slots left empty because the spaced picks hit boxes that
    // were already chosen.
    for (BoundingBox box : boxes) {
      if (selected.size() >= limit) {
        return;
      }
      addPieceBoxSelection(selected, box, limit);
    }
  }

  private void addPieceBoxSelection(
      Map<BoundingBoxKey, BoundingBox> selected, BoundingBox box, int limit) {
    // Null boxes are ignored and nothing is added once the limit is reached, so every caller can
    // rely on the map never growing past limit.
    if (box == null || selected.size() >= limit) {
      return;
    }
    // putIfAbsent keeps the first box seen for a given set of coordinates.
    selected.putIfAbsent(
        new BoundingBoxKey(
            box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()),
        box);
  }

  /**
   * Each axis contributes zero when the coordinate lies within the box range, otherwise its gap to
   * the nearer face. Example: x=5 against 10..20 gives dx=5, and a position inside the box gives
   * 0.
   */
  private double distanceToBoundingBoxSqr(BlockPos pos, BoundingBox boundingBox) {
    double dx =
        pos.getX() < boundingBox.minX()
            ? boundingBox.minX() - pos.getX()
            : pos.getX() > boundingBox.maxX() ? pos.getX() - boundingBox.maxX() : 0.0D;
    double dy =
        pos.getY() < boundingBox.minY()
            ? boundingBox.minY() - pos.getY()
            : pos.getY() > boundingBox.maxY() ? pos.getY() - boundingBox.maxY() : 0.0D;
    double dz =
        pos.getZ() < boundingBox.minZ()
            ? boundingBox.minZ() - pos.getZ()
            : pos.getZ() > boundingBox.maxZ() ? pos.getZ() - boundingBox.maxZ() : 0.0D;
    return dx * dx + dy * dy + dz * dz;
  }

  /**
   * Builds world-space sample points around a box for the ray test. Points are slightly inside the
   * faces nearest the eye, above the top, and, when the player is inside, just outside each face.
   */
  private List<Vec3> buildStructureVisibilitySamples(
      Vec3 eyePos, BoundingBox boundingBox, boolean isUnderground, boolean playerInsideStructure) {
    double minX = boundingBox.minX();
    double minY = boundingBox.minY();
    double minZ = boundingBox.minZ();
    // Box maxima are inclusive block coordinates, so +1 moves to the far face in world space. For
    // a box 0..9 this gives maxX=10 and centerX=5.
    double maxX = boundingBox.maxX() + 1.0D;
    double maxY = boundingBox.maxY() + 1.0D;
    double maxZ = boundingBox.maxZ() + 1.0D;
    double centerX = (minX + maxX) * 0.5D;
    double centerY = (minY + maxY) * 0.5D;
    double centerZ = (minZ + maxZ) * 0.5D;
    // Projects the eye onto the box, kept half a block from each face; with a box 0..9 and eye
    // x=-20 this gives 0.5.
    double clampedX = clampToRange(eyePos.x, minX + 0.5D, maxX - 0.5D);
    double clampedY = clampToRange(eyePos.y, minY + 0.5D, maxY - 0.5D);
    double clampedZ = clampToRange(eyePos.z, minZ + 0.5D, maxZ - 0.5D);
    // The face toward the eye on each horizontal axis, set 0.25 inside so the sample lies within
    // the face's blocks.
    double faceX = eyePos.x <= centerX ? minX + 0.25D : maxX - 0.25D;
    double faceZ = eyePos.z <= centerZ ? minZ + 0.25D : maxZ - 0.25D;
    // topY sits 0.25 above the top face; upperY follows the eye height but stays in the upper half
    // of the box.
    double topY = maxY + 0.25D;
    double upperY = clampToRange(eyePos.y, centerY, maxY - 0.25D);
    List<Vec3> samples = new ArrayList<>(playerInsideStructure ? 13 : (isUnderground ? 6 : 8));

    // When inside, the points sit 0.25 outside each of the six faces, aligned with the player's
    // projection, plus the box centre. These give seven samples before the common ones.
    if (playerInsideStructure) {
      addVisibilitySample(samples, minX - 0.25D, clampedY, clampedZ);
      addVisibilitySample(samples, maxX + 0.25D, clampedY, clampedZ);
      addVisibilitySample(samples, clampedX, clampedY, minZ - 0.25D);
      addVisibilitySample(samples, clampedX, clampedY, maxZ + 0.25D);
      addVisibilitySample(samples, clampedX, minY - 0.25D, clampedZ);
      addVisibilitySample(samples, clampedX, maxY + 0.25D, clampedZ);
      addVisibilitySample(samples, centerX, centerY, centerZ);
    }
    // These three points are used in every case: one on the near X face, one on the near Z face,
    // and one above the centre of the top.
    addVisibilitySample(samples, faceX, upperY, clampedZ);
    addVisibilitySample(samples, clampedX, upperY, faceZ);
    addVisibilitySample(samples, centerX, topY, centerZ);
    // Underground style adds three points at eye height, giving 6 samples from outside, and
    // returns before the surface points are added.
    if (isUnderground) {
      addVisibilitySample(samples, clampedX, clampedY, faceZ);
      addVisibilitySample(samples, faceX, clampedY, clampedZ);
      addVisibilitySample(samples, centerX, clampToRange(eyePos.y, minY + 1.0D, maxY - 0.25D), centerZ);
      return samples;
    }

    // Surface style adds four points above the top, inset one block from the corners, and one on
    // the near Z face two blocks above the centre, giving 8 from outside.
    addVisibilitySample(samples, minX + 1.0D, topY, minZ + 1.0D);
    addVisibilitySample(samples, minX + 1.0D, topY, maxZ - 1.0D);
    addVisibilitySample(samples, maxX - 1.0D, topY, minZ + 1.0D);
    addVisibilitySample(samples, maxX - 1.0D, topY, maxZ - 1.0D);
    addVisibilitySample(
        samples, centerX, clampToRange(centerY + 2.0D, minY + 1.0D, maxY - 0.25D), faceZ);
    return samples;
  }

  private void addVisibilitySample(List<Vec3> samples, double x, double y, double z) {
    samples.add(new Vec3(x, y, z));
  }

  /**
   * If min exceeds max, which happens for boxes one block tall in the minY + 1.0 ranges, the
   * result is min.
   */
  private double clampToRange(double value, double min, double max) {
    return Math.max(min, Math.min(max, value));
  }

  private boolean isInsideAnyBoundingBox(
      BlockPos pos, List<BoundingBox> boundingBoxes, int padding) {
    for (BoundingBox boundingBox : boundingBoxes) {
      if (isInsideBoundingBox(pos, boundingBox, padding)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Bounds are inclusive and padding widens every side equally; with padding 1 a block adjacent to
   * the box also counts.
   */
  private boolean isInsideBoundingBox(BlockPos pos, BoundingBox boundingBox, int padding) {
    return pos.getX() >= boundingBox.minX() - padding
        && pos.getX() <= boundingBox.maxX() + padding
        && pos.getY() >= boundingBox.minY() - padding
        && pos.getY() <= boundingBox.maxY() + padding
        && pos.getZ() >= boundingBox.minZ() - padding
        && pos.getZ() <= boundingBox.maxZ() + padding;
  }

  /**
   * Zero inside [min, max], otherwise the gap to the nearer end.
   */
  private int distanceToRange(int value, int min, int max) {
    if (value < min) {
      return min - value;
    }
    if (value > max) {
      return value - max;
    }
    return 0;
  }

  private List<StructureCandidate> getOrBuildChunkCandidates(ServerLevel level, int chunkX, int chunkZ) {
    // The key combines the dimension's string form with the packed chunk coordinates, so equal
    // chunk coordinates in different dimensions do not share an entry.
    ChunkCacheKey cacheKey =
        new ChunkCacheKey(level.dimension().toString(), toChunkKey(chunkX, chunkZ));
    long gameTime = level.getGameTime();
    ChunkStructureCacheEntry cachedEntry = chunkStructureCache.get(cacheKey);
    // An entry is valid up to and including its expiry tick. For example, a non-empty list stored
    // at game time 1000 is reused through 2200.
    if (cachedEntry != null && cachedEntry.expiresAtGameTime() >= gameTime) {
      logServer(
          "server chunk candidate cache hit chunk=({}, {}) count={} expiresAt={} now={}",
          chunkX,
          chunkZ,
          cachedEntry.candidates().size(),
          cachedEntry.expiresAtGameTime(),
          gameTime);
      return cachedEntry.candidates();
    }

    // Pruning runs only when the cache is at its cap and the interval since the last prune has
    // passed, so the map may stay above 512 for up to 200 ticks.
    if (gameTime >= nextChunkCachePruneGameTime
        && chunkStructureCache.size() >= MAX_CHUNK_CACHE_ENTRIES) {
      logServer(
          "prune server chunk candidate cache size={} now={}",
          chunkStructureCache.size(),
          gameTime);
      pruneChunkStructureCache(gameTime);
      nextChunkCachePruneGameTime = gameTime + CHUNK_CACHE_PRUNE_INTERVAL_TICKS;
    }

    // An unloaded chunk yields an empty list, which is cached for only 40 ticks so the chunk is
    // read again soon after it loads.
    List<StructureCandidate> candidates = buildChunkCandidates(level, chunkX, chunkZ);
    long cacheTtl = candidates.isEmpty() ? EMPTY_STRUCTURE_CANDIDATE_CACHE_TICKS : STRUCTURE_CANDIDATE_CACHE_TICKS;
    chunkStructureCache.put(cacheKey, new ChunkStructureCacheEntry(candidates, gameTime + cacheTtl));
    logServer(
        "server chunk candidate cache store chunk=({}, {}) count={} ttl={} expiresAt={}",
        chunkX,
        chunkZ,
        candidates.size(),
        cacheTtl,
        gameTime + cacheTtl);
    return candidates;
  }

  /**
   * Removes expired entries first. If the map still holds 512 or more, it removes just enough
   * entries in HashMap iteration order, which is arbitrary, to leave one free slot. Example: 600
   * live entries lose 89, leaving 511 before the new entry is stored.
   */
  private void pruneChunkStructureCache(long gameTime) {
    Iterator<Map.Entry<ChunkCacheKey, ChunkStructureCacheEntry>> iterator =
        chunkStructureCache.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<ChunkCacheKey, ChunkStructureCacheEntry> entry = iterator.next();
      if (entry.getValue().expiresAtGameTime() < gameTime) {
        iterator.remove();
      }
    }

    int overflow = chunkStructureCache.size() - MAX_CHUNK_CACHE_ENTRIES + 1;
    if (overflow <= 0) {
      return;
    }

    iterator = chunkStructureCache.entrySet().iterator();
    while (overflow > 0 && iterator.hasNext()) {
      iterator.next();
      iterator.remove();
      overflow--;
    }
  }

  /**
   * Uses getChunkNow, so a start chunk that is not already loaded gives null and is never loaded
   * here. Only the start belonging to the given structure is read, and invalid starts and
   * exceptions also give null.
   */
  private StructureStart resolveStructureStart(
      ServerLevel level,
      ChunkAccess playerChunk,
      Structure structure,
      int startChunkX,
      int startChunkZ) {
    LevelChunk startChunk = level.getChunkSource().getChunkNow(startChunkX, startChunkZ);
    if (startChunk == null) {
      return null;
    }

    try {
      // Берём старт только для текущей структуры, а не всю коллекцию стартов чанка.
      Map<Structure, StructureStart> allStarts = startChunk.getAllStarts();
      if (allStarts == null || allStarts.isEmpty()) {
        return null;
      }
      StructureStart directStart = allStarts.get(structure);
      if (directStart == null || !directStart.isValid()) {
        return null;
      }
      return directStart;
    } catch (Exception ignored) {
      return null;
    }
  }

  /** Собирает кандидатов структур в чанке: сначала по ссылкам на структуры (getAllReferences()),
   *  а если ссылок нет — по стартам структур в самом чанке (getAllStarts()). */
  private List<StructureCandidate> buildChunkCandidates(ServerLevel level, int chunkX, int chunkZ) {
    // A chunk that is not loaded produces no candidates instead of forcing a load.
    LevelChunk playerChunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
    if (playerChunk == null) {
      logServer("buildChunkCandidates skipped because chunk not loaded chunk=({}, {})", chunkX, chunkZ);
      return List.of();
    }
    // Maps each structure to the packed positions of the chunks holding its starts.
    Map<Structure, LongSet> references = playerChunk.getAllReferences();
    if (references == null || references.isEmpty()) {
      logServer(
          "buildChunkCandidates found no structure references chunk=({}, {}) fallback=direct_starts",
          chunkX,
          chunkZ);
      // Without references, only starts located in this chunk itself are considered.
      Map<Structure, StructureStart> starts = playerChunk.getAllStarts();
      if (starts == null || starts.isEmpty()) {
        return List.of();
      }

      List<StructureCandidate> directCandidates = new ArrayList<>();
      Set<StructureCandidateKey> directSeen = new HashSet<>();
      for (Map.Entry<Structure, StructureStart> entry : starts.entrySet()) {
        try {
          Structure structure = entry.getKey();
          StructureStart start = entry.getValue();
          if (start == null || !start.isValid()) {
            continue;
          }
          Identifier res = getCachedStructureId(level, structure);
          // Unresolved ids and structures filtered as small are skipped before any piece boxes are
          // collected.
          if (res == null || isSmallStructure(res.getNamespace(), res.getPath())) {
            continue;
          }
          BoundingBox boundingBox = start.getBoundingBox();
          if (boundingBox == null) {
            continue;
          }
          List<BoundingBox> pieceBoxes = collectPieceBoxes(start, boundingBox);
          boolean underground = isUndergroundStructure(level, boundingBox, res.getPath());
          StructureCandidateKey candidateKey =
              new StructureCandidateKey(
                  res.toString(),
                  boundingBox.minX(),
                  boundingBox.minY(),
                  boundingBox.minZ(),
                  boundingBox.maxX(),
                  boundingBox.maxY(),
                  boundingBox.maxZ());
          // The same structure id with the same overall box is added only once.
          if (!directSeen.add(candidateKey)) {
            continue;
          }
          int priority = getStructurePriority(res);
          directCandidates.add(
              new StructureCandidate(
                  res.toString(), res.getPath(), boundingBox, pieceBoxes, priority, underground));
        } catch (Exception ex) {
          logServerError(
              "buildChunkCandidates direct starts fallback failed in chunk ("
                  + chunkX
                  + ", "
                  + chunkZ
                  + ")",
              ex);
        }
      }

      if (directCandidates.isEmpty()) {
        return List.of();
      }
      // Sorted by ascending priority so the most important candidate is first; the returned list
      // is unmodifiable.
      directCandidates.sort(Comparator.comparingInt(StructureCandidate::priority));
      logServer(
          "buildChunkCandidates direct starts fallback produced {} candidates chunk=({}, {})",
          directCandidates.size(),
          chunkX,
          chunkZ);
      return List.copyOf(directCandidates);
    }

    List<StructureCandidate> candidates = new ArrayList<>();
    Set<StructureCandidateKey> seen = new HashSet<>();
    // Reference path: each referenced structure may have several start chunks, and each start is
    // resolved and checked separately.
    for (Map.Entry<Structure, LongSet> entry : references.entrySet()) {
      try {
        Structure structure = entry.getKey();
        Identifier res = getCachedStructureId(level, structure);
        if (res == null) {
          logServer("skip structure reference because id is null chunk=({}, {})", chunkX, chunkZ);
          continue;
        }
        if (isSmallStructure(res.getNamespace(), res.getPath())) {
          logServer(
              "skip structure reference because filtered as small structure chunk=({}, {}) id={}",
              chunkX,
              chunkZ,
              res);
          continue;
        }
        LongSet starts = entry.getValue();
        if (starts == null || starts.isEmpty()) {
          logServer(
              "skip structure {} because start chunk list is empty chunk=({}, {})",
              res,
              chunkX,
              chunkZ);
          continue;
        }
        int priority = getStructurePriority(res);
        // Each long is a packed chunk position, unpacked with ChunkPos.getX and getZ.
        for (LongIterator iterator = starts.iterator(); iterator.hasNext(); ) {
          long startChunkPos = iterator.next();
          int scx = ChunkPos.getX(startChunkPos);
          int scz = ChunkPos.getZ(startChunkPos);
          StructureStart start = resolveStructureStart(level, playerChunk, structure, scx, scz);
          if (start == null || !start.isValid()) {
            logServer(
                "skip structure {} because start is null/invalid startChunk=({}, {}) sourceChunk=({}, {})",
                res,
                scx,
                scz,
                chunkX,
                chunkZ);
            continue;
          }
          BoundingBox boundingBox = start.getBoundingBox();
          if (boundingBox == null) {
            logServer(
                "skip structure {} because bounding box is null startChunk=({}, {})",
                res,
                scx,
                scz);
            continue;
          }
          List<BoundingBox> pieceBoxes = collectPieceBoxes(start, boundingBox);
          boolean underground = isUndergroundStructure(level, boundingBox, res.getPath());
          StructureCandidateKey candidateKey =
              new StructureCandidateKey(
                  res.toString(),
                  boundingBox.minX(),
                  boundingBox.minY(),
                  boundingBox.minZ(),
                  boundingBox.maxX(),
                  boundingBox.maxY(),
                  boundingBox.maxZ());
          // Two references leading to the same id and box produce one candidate.
          if (!seen.add(candidateKey)) {
            continue;
          }
          candidates.add(
              new StructureCandidate(
                  res.toString(), res.getPath(), boundingBox, pieceBoxes, priority, underground));
          logServer(
              "add structure candidate chunk=({}, {}) id={} priority={} underground={} box=[{}, {}, {} -> {}, {}, {}]",
              chunkX,
              chunkZ,
              res,
              priority,
              underground,
              boundingBox.minX(),
              boundingBox.minY(),
              boundingBox.minZ(),
              boundingBox.maxX(),
              boundingBox.maxY(),
              boundingBox.maxZ());
        }
      } catch (Exception ex) {
        // A failure in one structure is logged and the loop moves to the next structure;
        // candidates added before the failure are kept.
        logServerError("buildChunkCandidates failed in chunk (" + chunkX + ", " + chunkZ + ")", ex);
      }
    }

    if (candidates.isEmpty()) {
      logServer("buildChunkCandidates produced no candidates chunk=({}, {})", chunkX, chunkZ);
      return List.of();
    }
    // List.sort is stable, so candidates with equal priority keep the order in which the reference
    // map was iterated.
    candidates.sort(Comparator.comparingInt(StructureCandidate::priority));
    logServer(
        "buildChunkCandidates complete chunk=({}, {}) totalCandidates={}",
        chunkX,
        chunkZ,
        candidates.size());
    return List.copyOf(candidates);
  }

  /** Высота поверхности в точке игрока для Overworld. В других измерениях возвращает
   *  Integer.MIN_VALUE. */
  private int getSurfaceYForDetection(ServerLevel level, BlockPos pos) {
    // Integer.MIN_VALUE is passed on unchanged to StructureFilterRules for non-Overworld
    // dimensions.
    if (!level.dimension().equals(Level.OVERWORLD)) {
      return Integer.MIN_VALUE;
    }
    // The heightmap skips leaves, so tree canopies do not raise the surface height.
    return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
  }

  /** При быстром горизонтальном движении интервал проверки увеличивается; ниже базового он не опускается.
   */
  private int getMovementAdjustedCheckInterval(ServerPlayer player, int baseInterval) {
    // Example: movement (0.3, 0, 0.3) gives 0.18, which is at least 0.1225 but below 0.81, so the
    // result is max(base, 80). A configured base above 80 is kept.
    Vec3 movement = player.getDeltaMovement();
    double horizontalSpeedSqr = (movement.x * movement.x) + (movement.z * movement.z);
    if (horizontalSpeedSqr >= VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR) {
      return Math.max(baseInterval, VERY_FAST_MOVE_CHECK_INTERVAL);
    }
    if (horizontalSpeedSqr >= FAST_MOVE_HORIZONTAL_SPEED_SQR) {
      return Math.max(baseInterval, FAST_MOVE_CHECK_INTERVAL);
    }
    return baseInterval;
  }

  /** Интервал повторной проверки видимости активной структуры; при быстром движении проверка выполняется реже. */
  private int getActiveStructureVisibilityRecheckInterval(ServerPlayer player) {
    // Uses the same speed thresholds but returns fixed values of 8, 12 or 18 ticks, ignoring the
    // configured interval.
    Vec3 movement = player.getDeltaMovement();
    double horizontalSpeedSqr = (movement.x * movement.x) + (movement.z * movement.z);
    if (horizontalSpeedSqr >= VERY_FAST_MOVE_HORIZONTAL_SPEED_SQR) {
      return VERY_FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
    }
    if (horizontalSpeedSqr >= FAST_MOVE_HORIZONTAL_SPEED_SQR) {
      return FAST_MOVE_ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
    }
    return ACTIVE_STRUCTURE_VISIBILITY_RECHECK_TICKS;
  }

  /**
   * Запоминает, с какого тика игрок находится в текущем chunk+section.
   *
   * <p>При любой смене dimension/chunk/section отсчёт начинается заново.
   */
  private PlayerChunkObservation observePlayerChunk(
      UUID playerId,
      String dimensionId,
      int chunkX,
      int chunkZ,
      long chunkKey,
      int sectionY,
      int currentTick) {
    // Any change of dimension, chunk or section replaces the record with the current tick.
    // Otherwise the existing record is returned so its first-seen tick keeps counting.
    PlayerChunkObservation observation = playerChunkObservations.get(playerId);
    if (observation == null
        || !observation.dimensionId().equals(dimensionId)
        || observation.chunkX() != chunkX
        || observation.chunkZ() != chunkZ
        || observation.chunkKey() != chunkKey
        || observation.sectionY() != sectionY) {
      PlayerChunkObservation updated =
          new PlayerChunkObservation(
              dimensionId, chunkX, chunkZ, chunkKey, sectionY, currentTick);
      playerChunkObservations.put(playerId, updated);
      return updated;
    }
    return observation;
  }

  /**
   * Example: a player who entered the section at tick 100 is stable from tick 104 onward.
   */
  private boolean isChunkObservationStable(PlayerChunkObservation observation, int currentTick) {
    return observation != null
        && currentTick - observation.firstSeenTick() >= SERVER_CHUNK_STABLE_TICKS;
  }

  /**
   * Returns the remembered candidate while the player is inside it or within detection range. It
   * uses the candidate's own underground flag here instead of shouldUseUndergroundStyle.
   */
  private StructureCandidate getActiveStructureCandidate(
      UUID playerId, ServerLevel level, BlockPos pos) {
    ActiveStructureState activeState = playerActiveStructures.get(playerId);
    // In another dimension it returns null but leaves the stored state in place.
    if (activeState == null || !activeState.dimensionId().equals(level.dimension().toString())) {
      return null;
    }

    StructureCandidate candidate = activeState.candidate();
    boolean isUnderground = candidate.underground();
    boolean insideStructure =
        isPlayerInsideStructureBounds(
            pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground);
    int surfaceY = getSurfaceYForDetection(level, pos);
    if (insideStructure
        || isWithinDetectionRange(
            level, pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground, surfaceY)) {
      return candidate;
    }

    // Leaving the range clears the active structure, so the next tick falls back to the
    // chunk-based path.
    playerActiveStructures.remove(playerId);
    return null;
  }

  private void updateActiveStructureState(
      UUID playerId, String dimensionId, StructureCandidate candidate) {
    // A null candidate clears the stored state, so a scan that finds nothing also ends any active
    // structure.
    if (candidate == null) {
      playerActiveStructures.remove(playerId);
      return;
    }
    playerActiveStructures.put(playerId, new ActiveStructureState(dimensionId, candidate));
  }

  /**
   * Resync with a stored id and no candidate, so any packet it sends carries no bounding box.
   */
  private void syncPlayerDetectionState(
      ServerPlayer player,
      String dimensionId,
      long chunkKey,
      int sectionY,
      String structureId,
      boolean visible,
      int checkedTick) {
    syncPlayerDetectionState(
        player, dimensionId, chunkKey, sectionY, structureId, visible, checkedTick, null);
  }

  /**
   * A structure that is not visible is reported as no structure: the id and candidate become null.
   * For example, a detected but unseen structure leads to an empty packet with a null id and
   * visible false.
   */
  private void syncPlayerDetectionState(
      ServerPlayer player,
      String dimensionId,
      long chunkKey,
      int sectionY,
      StructureCandidate candidate,
      boolean visible,
      int checkedTick) {
    syncPlayerDetectionState(
        player,
        dimensionId,
        chunkKey,
        sectionY,
        visible && candidate != null ? candidate.id() : null,
        visible,
        checkedTick,
        visible ? candidate : null);
  }

  /**
   * Records the detection state on every call, then sends a packet only if the id or the
   * visibility differs from what was last sent.
   */
  private void syncPlayerDetectionState(
      ServerPlayer player,
      String dimensionId,
      long chunkKey,
      int sectionY,
      String structureId,
      boolean visible,
      int checkedTick,
      StructureCandidate candidate) {
    UUID playerId = player.getUUID();
    // Visibility is forced to false whenever there is no id, so null with true is never stored or
    // sent.
    boolean effectiveVisible = structureId != null && visible;
    playerDetectionState.put(
        playerId,
        new PlayerDetectionState(
            dimensionId, chunkKey, sectionY, structureId, effectiveVisible, checkedTick));

    String lastId = playerLastStructure.get(playerId);
    Boolean lastVisible = playerLastVisibility.get(playerId);
    // Objects.equals handles a null id. Before the first send lastVisible is null and never equals
    // false, so the first sync for a player always sends, even when there is no structure.
    if (Objects.equals(lastId, structureId)
        && Objects.equals(lastVisible, effectiveVisible)) {
      return;
    }

    // Returning before the last-sent maps are updated means the same change is tried again on a
    // later tick once the client can receive this packet type.
    if (!ServerPlayNetworking.canSend(player, NetworkPackets.StructureDataPacket.TYPE)) {
      return;
    }

    NetworkPackets.StructureDataPacket packet;
    // The bounding box is included only when a candidate is passed in; resyncs from cached state
    // pass null and send an empty packet if they get this far.
    if (candidate != null && structureId != null && candidate.boundingBox() != null) {
      BoundingBox box = candidate.boundingBox();
      packet =
          new NetworkPackets.StructureDataPacket(
              structureId,
              effectiveVisible,
              true,
              box.minX(),
              box.minY(),
              box.minZ(),
              box.maxX(),
              box.maxY(),
              box.maxZ());
    } else {
      packet = NetworkPackets.StructureDataPacket.empty(structureId, effectiveVisible);
    }
    ServerPlayNetworking.send(player, packet);
    logServer(
        "server send structure packet player={} id={} visible={} hasBoundingBox={}",
        describePlayer(player),
        structureId,
        effectiveVisible,
        packet.hasBoundingBox());
    // The last-sent values are updated only after a successful send call, so they always reflect
    // what the client was sent.
    playerLastStructure.put(playerId, structureId);
    playerLastVisibility.put(playerId, effectiveVisible);
  }

  /**
   * Scans the 3x3 chunks around the given chunk and keeps the candidate with the smallest priority
   * number. A candidate qualifies if the position is inside it or within detection range, and
   * distance does not decide between qualifying candidates.
   */
  private StructureCandidate detectStructure(ServerLevel level, BlockPos pos, int chunkX, int chunkZ) {
    int surfaceY = getSurfaceYForDetection(level, pos);
    StructureCandidate bestCandidate = null;
    int bestPriority = Integer.MAX_VALUE;

    for (int searchChunkX = chunkX - STRUCTURE_SEARCH_CHUNK_RADIUS;
        searchChunkX <= chunkX + STRUCTURE_SEARCH_CHUNK_RADIUS;
        searchChunkX++) {
      for (int searchChunkZ = chunkZ - STRUCTURE_SEARCH_CHUNK_RADIUS;
          searchChunkZ <= chunkZ + STRUCTURE_SEARCH_CHUNK_RADIUS;
          searchChunkZ++) {
        List<StructureCandidate> candidates =
            getOrBuildChunkCandidates(level, searchChunkX, searchChunkZ);
        if (candidates.isEmpty()) {
          continue;
        }
        for (StructureCandidate candidate : candidates) {
          boolean isUnderground = candidate.underground();
          boolean undergroundStyle =
              StructureFilterRules.shouldUseUndergroundStyle(
                  level, pos, isUnderground, surfaceY);
          // The inside test uses the style derived from the position, while the range test below
          // uses the candidate's stored underground flag.
          boolean insideStructure =
              isPlayerInsideStructureBounds(
                  pos, candidate.boundingBox(), candidate.pieceBoxes(), undergroundStyle);
          if (!insideStructure
              && !isWithinDetectionRange(
                  level, pos, candidate.boundingBox(), candidate.pieceBoxes(), isUnderground, surfaceY)) {
            continue;
          }
          // Only a strictly smaller number replaces the current best, so on a tie the first
          // candidate found, in chunk order and then list order, wins.
          if (bestCandidate != null && candidate.priority() >= bestPriority) {
            continue;
          }
          bestCandidate = candidate;
          bestPriority = candidate.priority();
        }
      }
    }

    return bestCandidate;
  }

  /** Возвращает экземпляр мода, заданный в onInitialize.
   */
  public static FirstStepsServerMod getInstance() {
    return instance;
  }

  /** Обнаруживает структуру для произвольной позиции без привязки к игроку. */
  public DetectedStructureSnapshot detectStructureSnapshot(ServerLevel level, BlockPos pos) {
    // Null inputs give null instead of an exception.
    if (level == null || pos == null) {
      return null;
    }

    // Runs the same detection as players, through the same chunk cache, but reads and changes no
    // per-player state. The shift floors toward negative infinity, so x=-1 falls in chunk -1.
    StructureCandidate detected = detectStructure(level, pos, pos.getX() >> 4, pos.getZ() >> 4);
    if (detected == null) {
      return null;
    }

    return new DetectedStructureSnapshot(
        detected.id(),
        detected.path(),
        detected.boundingBox(),
        detected.pieceBoxes(),
        detected.underground());
  }

  /** Вызывается при изменении конфига. Сбрасывает состояние игроков и все кеши. */
  private void onConfigChanged() {
    // Clearing the last-sent maps makes the next check send a packet again for every player, so
    // clients get results under the new settings.
    this.playerLastStructure.clear();
    this.playerLastVisibility.clear();
    this.playerLastPos.clear();
    this.playerDetectionState.clear();
    this.playerChunkObservations.clear();
    this.playerActiveStructures.clear();
    this.priorityCache.clear();
    this.smallStructureCache.clear();
    this.chunkStructureCache.clear();
    this.nextChunkCachePruneGameTime = 0L;
  }

  public void onInitialize() {
    // The instance and the config are set up before any handler is registered, and handlers read
    // the config on every call.
    instance = this;
    ModConfig.load();
    ModConfig.addOnConfigChangedListener(this::onConfigChanged);
    // Packet types are registered before the join and tick handlers can send anything.
    NetworkPackets.register();
    logServer("mod initialized");

    ServerPlayConnectionEvents.JOIN.register(
        (handler, sender, server) -> {
          try {
            // Join sync: a hello packet first, then one packet per style setting.
            logServer("player joined {} sending hello/style sync", describePlayer(handler.player));
            sender.sendPacket(
                new NetworkPackets.HelloPacket("0.99-26.2-alpha.4"));
            // Синхронизация серверных настроек стиля
            sendServerStyleOverrides(server, sender);
          } catch (Exception e) {
            logServerError("failed during join sync for " + describePlayer(handler.player), e);
          }
        });

    // Основная логика: каждый тик проверяем положение игроков
    ServerTickEvents.END_SERVER_TICK.register(
        server -> {
          // Per-player ticks use the server tick count, while the chunk cache uses level game
          // time; the two values are never compared with each other.
          int currentTick = server.getTickCount();

          ModConfig cfg = ModConfig.getInstance();
          // While disabled, nothing is detected or sent, and the stored per-player state stays as
          // it was.
          if (!cfg.enabled) {
            return;
          }

          List<ServerPlayer> players = server.getPlayerList().getPlayers();
          if (players.isEmpty()) {
            return;
          }

          for (ServerPlayer player : players) {
            // Spectators are skipped, and their stored state is kept until they disconnect.
            if (player.isSpectator()) {
              continue;
            }

            // An exception for one player is swallowed so the loop continues with the next player.
            try {
              UUID playerId = player.getUUID();
              BlockPos pos = player.blockPosition();
              ServerLevel serverLevel = player.level();
              String dimensionId = serverLevel.dimension().toString();
              int chunkX = pos.getX() >> 4;
              int chunkZ = pos.getZ() >> 4;
              long chunkKey = toChunkKey(chunkX, chunkZ);
              // The vertical section is 16 blocks tall: y=-1 falls in section -1 and y=15 in
              // section 0.
              int sectionY = pos.getY() >> 4;
              int effectiveCheckInterval =
                  getMovementAdjustedCheckInterval(player, cfg.getEffectiveCheckInterval());
              int activeVisibilityRecheckInterval =
                  getActiveStructureVisibilityRecheckInterval(player);

              // put returns the previous tick's position; an immutable copy is stored so later
              // changes to the player's position object cannot alter it.
              BlockPos lastPos = playerLastPos.put(playerId, pos.immutable());
              PlayerDetectionState cachedState = playerDetectionState.get(playerId);
              boolean sameChunkSection =
                  cachedState != null
                      && cachedState.dimensionId().equals(dimensionId)
                      && cachedState.chunkKey() == chunkKey
                      && cachedState.sectionY() == sectionY;
              // True when the player moved less than four blocks since the previous tick (squared
              // distance below 16).
              boolean movedSlightly =
                  lastPos != null && lastPos.distSqr(pos) < (4.0D * 4.0D);

              // An active structure skips the chunk stability check and the chunk scan, and only
              // visibility is rechecked on its own interval.
              StructureCandidate activeCandidate = getActiveStructureCandidate(playerId, serverLevel, pos);
              if (activeCandidate != null) {
                if (cachedState == null
                    || currentTick - cachedState.checkedTick() >= activeVisibilityRecheckInterval) {
                  boolean activeVisible = canPlayerSeeStructure(serverLevel, player, activeCandidate);
                  syncPlayerDetectionState(
                      player,
                      dimensionId,
                      chunkKey,
                      sectionY,
                      activeCandidate,
                      activeVisible,
                      currentTick);
                } else {
                  // Between rechecks the cached result is resynced, which records the current
                  // chunk and section with the old check tick and usually sends nothing.
                  syncPlayerDetectionState(
                      player,
                      dimensionId,
                      chunkKey,
                      sectionY,
                      cachedState.structureId(),
                      cachedState.visible(),
                      cachedState.checkedTick());
                }
                continue;
              }

              PlayerChunkObservation observation =
                  observePlayerChunk(
                      playerId, dimensionId, chunkX, chunkZ, chunkKey, sectionY, currentTick);
              // Until the section is stable nothing is scanned; the cached result is resynced only
              // if it was computed for this same section.
              if (!isChunkObservationStable(observation, currentTick)) {
                if (sameChunkSection) {
                  syncPlayerDetectionState(
                      player,
                      dimensionId,
                      chunkKey,
                      sectionY,
                      cachedState.structureId(),
                      cachedState.visible(),
                      cachedState.checkedTick());
                }
                continue;
              }

              // A scan is skipped while the player stays in the same section, moves slowly and the
              // speed-adjusted interval has not passed since the last check.
              if (sameChunkSection
                  && movedSlightly
                  && currentTick - cachedState.checkedTick() < effectiveCheckInterval) {
                syncPlayerDetectionState(
                    player,
                    dimensionId,
                    chunkKey,
                    sectionY,
                    cachedState.structureId(),
                    cachedState.visible(),
                    cachedState.checkedTick());
                continue;
              }

              // The active structure is updated before visibility is tested, so a detected but
              // unseen structure still becomes active and is rechecked on the shorter interval.
              StructureCandidate detected = detectStructure(serverLevel, pos, chunkX, chunkZ);
              updateActiveStructureState(playerId, dimensionId, detected);
              boolean detectedVisible =
                  detected != null && canPlayerSeeStructure(serverLevel, player, detected);
              syncPlayerDetectionState(
                  player, dimensionId, chunkKey, sectionY, detected, detectedVisible, currentTick);
            } catch (Exception ignored) {
            }
          }
        });

    ServerPlayConnectionEvents.DISCONNECT.register(
        (handler, server) -> {
          // Removes every per-player map entry for this UUID; shared caches are not
          // player-specific and are kept.
          UUID uuid = handler.player.getUUID();
          logServer("player disconnect cleanup {}", describePlayer(handler.player));
          playerLastStructure.remove(uuid);
          playerLastVisibility.remove(uuid);
          playerLastPos.remove(uuid);
          playerDetectionState.remove(uuid);
          playerChunkObservations.remove(uuid);
          playerActiveStructures.remove(uuid);
        });
  }

  /**
   * Отправляет клиенту ключи настроек стиля из серверного конфига.
   */
  private void sendServerStyleOverrides(MinecraftServer server, PacketSender sender) {
    try {
      try {
        ModConfig cfg = ModConfig.getInstance();
        // Colours are masked to 24 bits and written as #RRGGBB, so 0xFF12AB34 becomes "#12AB34".
        logServer(
            "send server style overrides showTitle={} showSubtitle={} titleColor={} subtitleColor={} volume={} sound={}",
            cfg.showTitle,
            cfg.showSubtitle,
            String.format("#%06X", cfg.titleColor & 0xFFFFFF),
            String.format("#%06X", cfg.subtitleColor & 0xFFFFFF),
            cfg.soundVolume,
            cfg.enterSound);
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.showtitle", String.valueOf(cfg.showTitle)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.showsubtitle", String.valueOf(cfg.showSubtitle)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.title.color",
                String.format("#%06X", cfg.titleColor & 0xFFFFFF)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.title.opacity", String.valueOf(cfg.titleOpacity)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.title.posx", String.valueOf(cfg.titlePosX)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.title.posy", String.valueOf(cfg.titlePosY)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.title.scale", String.valueOf(cfg.titleScale)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.subtitle.color",
                String.format("#%06X", cfg.subtitleColor & 0xFFFFFF)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.subtitle.opacity", String.valueOf(cfg.subtitleOpacity)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.subtitle.posx", String.valueOf(cfg.subtitlePosX)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.subtitle.posy", String.valueOf(cfg.subtitlePosY)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.subtitle.scale", String.valueOf(cfg.subtitleScale)));
        // ключи без префикса title, со значениями заголовка
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.color",
                String.format("#%06X", cfg.titleColor & 0xFFFFFF)));
        // These keys without a title prefix carry the title's values.
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.opacity", String.valueOf(cfg.titleOpacity)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.posx", String.valueOf(cfg.titlePosX)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.posy", String.valueOf(cfg.titlePosY)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.scale", String.valueOf(cfg.titleScale)));
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.volume", String.valueOf(cfg.soundVolume)));
        // A null sound is sent as an empty string.
        sender.sendPacket(
            new NetworkPackets.StyleSyncPacket(
                "server_config.sound", cfg.enterSound != null ? cfg.enterSound : ""));
      } catch (Exception e) {
        logServerError("failed while sending server style overrides", e);
      }
    } catch (Exception e) {
      logServerError("failed entering sendServerStyleOverrides", e);
    }
  }

  /**
   * Определяет, является ли ключ ключом настроек стиля.
   */
  private boolean isStyleKey(String key) {
    // Excluded prefixes are checked first, so "firststeps.config.color" is rejected even though it
    // ends in ".color", while "structure.x" passes through the prefix test.
    if (key.startsWith("_")
        || key.startsWith("firststeps.config.")
        || key.startsWith("firststeps.overworld")
        || key.startsWith("firststeps.the_")
        || key.startsWith("firststeps.unknown")
        || key.startsWith("firststeps.prefix.")) return false;
    return key.startsWith("structure.")
        || key.endsWith(".show")
        || key.endsWith(".showtitle")
        || key.endsWith(".showsubtitle")
        || key.endsWith(".color")
        || key.endsWith(".opacity")
        || key.endsWith(".scale")
        || key.endsWith(".sound")
        || key.endsWith(".volume")
        || key.endsWith(".fadein")
        || key.endsWith(".stay")
        || key.endsWith(".fadeout")
        || key.endsWith(".posx")
        || key.endsWith(".posy")
        || key.endsWith(".bold")
        || key.endsWith(".italic")
        || key.endsWith(".underline")
        || key.endsWith(".strikethrough");
  }

  /**
   * Cache key: the dimension's string form plus the packed chunk coordinates.
   */
  private record ChunkCacheKey(String dimensionId, long chunkKey) {}

  /**
   * Value key of the six coordinates, so boxes with the same coordinates count as one when
   * selecting pieces.
   */
  private record BoundingBoxKey(
      int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}

  /**
   * Result of detectStructureSnapshot; id is the full namespace:path string and path is the path
   * part alone.
   */
  public record DetectedStructureSnapshot(
      String id,
      String path,
      BoundingBox boundingBox,
      List<BoundingBox> pieceBoxes,
      boolean underground) {}

  /**
   * One structure found in a chunk: full id, path, overall box, up to 256 piece boxes, priority
   * where smaller wins, and the depth-based underground flag.
   */
  private record StructureCandidate(
      String id,
      String path,
      BoundingBox boundingBox,
      List<BoundingBox> pieceBoxes,
      int priority,
      boolean underground) {}

  /**
   * Deduplication key within a single chunk build: the id together with the overall box corners.
   */
  private record StructureCandidateKey(
      String id,
      int minX,
      int minY,
      int minZ,
      int maxX,
      int maxY,
      int maxZ) {}

  /**
   * Structure a player is currently near, together with the dimension it was found in.
   */
  private record ActiveStructureState(String dimensionId, StructureCandidate candidate) {}

  /**
   * Candidate list for one chunk with the last game tick, inclusive, at which it may be reused.
   */
  private record ChunkStructureCacheEntry(List<StructureCandidate> candidates, long expiresAtGameTime) {}

  /**
   * checkedTick is a server tick count. structureId is null when nothing visible was found.
   */
  private record PlayerDetectionState(
      String dimensionId,
      long chunkKey,
      int sectionY,
      String structureId,
      boolean visible,
      int checkedTick) {}

  /**
   * firstSeenTick is the server tick at which the player entered this exact dimension, chunk and
   * section.
   */
  private record PlayerChunkObservation(
      String dimensionId,
      int chunkX,
      int chunkZ,
      long chunkKey,
      int sectionY,
      int firstSeenTick) {}
}
