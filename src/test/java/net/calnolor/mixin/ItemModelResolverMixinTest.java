/*
 * Drives ItemModelResolverMixin's prCitAppendLayers handler directly through Handlers.call, with a
 * counting Operation standing in for the vanilla call it wraps. Rules are added to PrCit's shared
 * rule list per test and cleared afterwards. The tests check when the handler falls through to
 * vanilla and that the off-hand flag it sets while resolving is cleared even if a rule throws.
 */
package net.calnolor.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.concurrent.atomic.AtomicInteger;

import net.calnolor.item.PrCit;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ItemModelResolverMixinTest {
    /**
     * An anonymous subclass, because Handlers.call looks up the handler on the instance's
     * superclass.
     */
    private final ItemModelResolverMixin resolver = new ItemModelResolverMixin() {};
    private final ItemStack sword = new ItemStack();
    private final AtomicInteger vanillaCalls = new AtomicInteger();
    /**
     * Counts how often the handler passes through to vanilla layering.
     */
    private final Operation<Void> vanilla = args -> {
        vanillaCalls.incrementAndGet();
        return null;
    };

    @AfterEach
    void restore() {
        // The rules are shared state, so they are cleared after every test to keep tests
        // independent.
        PrCit.clearRules();
    }

    private void appendLayers(ItemDisplayContext context) throws Throwable {
        // The arguments follow the handler's parameter order, ending with the wrapped operation.
        Handlers.call(resolver, "prCitAppendLayers", new ItemStackRenderState(), sword, context, null, null, 7, vanilla);
    }

    @Test
    void itemsWithNoRuleOrNoMatchingModelKeepTheVanillaLayers() throws Throwable {
        // With no rules the handler falls through to vanilla once.
        appendLayers(ItemDisplayContext.GUI);
        ItemModel offHandModel = (output, stack, r, context, level, owner, seed) -> {};
        // A rule that matches the sword but has no model for a right-hand context still falls
        // through, bringing the count to 2.
        PrCit.addRule(new PrCit.Rule(stack -> stack == sword, true, offHandModel));
        appendLayers(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND);
        assertEquals(2, vanillaCalls.get());
    }

    @Test
    void offHandFlagIsRestoredWhenResolvingThrows() throws Throwable {
        // The rule throws only while the off-hand flag is set, so it fails during left-hand
        // resolution.
        PrCit.addRule(new PrCit.Rule(stack -> {
            if (PrCit.isOffHand()) {
                throw new IllegalStateException("broken rule");
            }
            return true;
        }, null, null));
        // Handlers unwraps the invocation error, so the rule's own exception reaches assertThrows.
        assertThrows(IllegalStateException.class, () -> appendLayers(ItemDisplayContext.FIRST_PERSON_LEFT_HAND));
        // The flag is cleared after the throw, so a failed resolve does not make later calls look
        // off-hand; vanilla was never reached.
        assertFalse(PrCit.isOffHand());
        assertEquals(0, vanillaCalls.get());
    }
}
