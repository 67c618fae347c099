// Stand-in for Minecraft's class of this name, written from the First Steps mod's calls; not Minecraft's code.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer {
    // What this player's client has received, decoded, in order.
    public final List<CustomPacketPayload> received = new ArrayList<>();
    private final String name;
    private final UUID uuid;
    private final ServerLevel level;
    private Vec3 position;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private float yaw;
    private float pitch;
    private boolean spectator;

    public ServerPlayer(String name, ServerLevel level, Vec3 position) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.level = level;
        this.position = position;
    }

    public Component getName() {
        return () -> name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }

    public Vec3 getEyePosition() {
        // Eye height is fixed at 1.62 here, while Minecraft lowers it when the player crouches,
        // swims or sleeps.
        return position.add(new Vec3(0, 1.62, 0));
    }

    // Yaw 0 faces +z and 90 faces -x; pitch 90 faces down.
    public Vec3 getLookAngle() {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        return new Vec3(-Math.sin(yawRad) * Math.cos(pitchRad), -Math.sin(pitchRad), Math.cos(yawRad) * Math.cos(pitchRad));
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public ServerLevel level() {
        return level;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    public void moveTo(Vec3 target) {
        // Delta movement becomes the whole jump from the old position here, while in Minecraft it
        // is the entity's velocity, which moveTo leaves alone.
        deltaMovement = target.subtract(position);
        position = target;
    }

    public void lookAt(Vec3 target) {
        Vec3 d = target.subtract(getEyePosition());
        yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        pitch = (float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
    }
}
