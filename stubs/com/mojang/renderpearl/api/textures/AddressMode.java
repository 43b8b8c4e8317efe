// Stand-in for renderpearl's AddressMode.
package com.mojang.renderpearl.api.textures;

public enum AddressMode { CLAMP_TO_EDGE, REPEAT }
