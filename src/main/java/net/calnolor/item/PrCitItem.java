package net.calnolor.item;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/** The slice of a stack that CIT matching reads. */
public interface PrCitItem {
    Identifier item();

    int damage();

    int maxDamage();

    /** Count of the stack. */
    int count();

    int enchantments();

    /**
     * Pairs with enchantmentLevel at the same index; the count comes from enchantments().
     */
    Identifier enchantment(int index);

    int enchantmentLevel(int index);

    Tag components(String path);

    boolean offHand();
}
