// Stand-in for Minecraft's SystemReport: a crash/system report (passed through only).
package net.minecraft;

public class SystemReport {}
