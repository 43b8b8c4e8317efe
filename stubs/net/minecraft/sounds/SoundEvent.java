// Stand-in for Minecraft's SoundEvent: a sound (passed through only).
package net.minecraft.sounds;

public class SoundEvent {}
