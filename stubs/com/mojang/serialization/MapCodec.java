// Stand-in for Mojang's MapCodec (DFU): a codec type, named as a return type only.
package com.mojang.serialization;

public abstract class MapCodec<A> {}
