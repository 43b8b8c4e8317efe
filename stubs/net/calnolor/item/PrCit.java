// Stand-in for Calnolor's CIT rule set (item models replaced by resource-pack rules): the rules are
// added by code, each matching stacks, optionally one hand, and naming the model to use.
package net.calnolor.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class PrCit {
    /** offHand null: either hand. */
    public record Rule(Predicate<ItemStack> items, @Nullable Boolean offHand, ItemModel model) {
    }

    private static final List<Rule> RULES = new ArrayList<>();
    private static boolean offHand;

    private PrCit() {
    }

    public static void addRule(Rule rule) {
        RULES.add(rule);
    }

    public static void clearRules() {
        RULES.clear();
    }

    public static boolean hasRules(ItemStack stack) {
        return RULES.stream().anyMatch(rule -> rule.items().test(stack));
    }

    /** Sets the flag for the item being resolved and returns the one before. */
    public static boolean setOffHand(boolean value) {
        boolean previous = offHand;
        offHand = value;
        return previous;
    }

    public static boolean isOffHand() {
        return offHand;
    }

    public static @Nullable ItemModel resolveModel(ItemStack stack) {
        for (Rule rule : RULES) {
            if (rule.items().test(stack) && (rule.offHand() == null || rule.offHand() == offHand)) {
                return rule.model();
            }
        }
        return null;
    }
}
