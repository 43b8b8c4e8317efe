// Stand-in for Minecraft's BooleanProperty: a property with the values true and false.
package net.minecraft.world.level.block.state.properties;

public final class BooleanProperty extends Property<Boolean> {
    public BooleanProperty(String name) {
        super(name);
    }
}
