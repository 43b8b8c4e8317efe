// Stand-in for Minecraft's SampleLogger: a tick-time sample logger (passed through only).
package net.minecraft.util.debugchart;

public interface SampleLogger {}
