// Stand-in for Minecraft's BuiltInRegistries: the block registry, filled from the Blocks constants (the
// constant's name in lower case is the block's path in the minecraft namespace).
package net.minecraft.core.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);

    static {
        for (Field field : Blocks.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != Block.class && !Block.class.isAssignableFrom(field.getType())) continue;
            try {
                BLOCK.register(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(field.getName().toLowerCase(Locale.ROOT))),
                        (Block) field.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private BuiltInRegistries() {
    }
}
