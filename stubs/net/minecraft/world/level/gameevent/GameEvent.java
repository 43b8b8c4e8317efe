// Stand-in for Minecraft's GameEvent: a vibration-style world event (passed through only).
package net.minecraft.world.level.gameevent;

public final class GameEvent {
    public record Context(Object source) {}
}
