// Stand-in for renderpearl's FilterMode.
package com.mojang.renderpearl.api.textures;

public enum FilterMode { NEAREST, LINEAR }
