// Stand-in for Minecraft's block-state Property: a named property whose values are of type T (one object per
// property: two properties may share a name).
package net.minecraft.world.level.block.state.properties;

public class Property<T> {
    private final String name;

    public Property(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
