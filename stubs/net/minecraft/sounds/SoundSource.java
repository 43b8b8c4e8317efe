// Stand-in for Minecraft's SoundSource: a sound category (passed through only).
package net.minecraft.sounds;

public enum SoundSource { MASTER, BLOCKS, AMBIENT }
