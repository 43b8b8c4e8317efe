/*
 * Wraps item layer building so that items with custom rules can use a model chosen by PrCit
 * instead of the vanilla one. Items without rules go straight to the original method. For other
 * items, the off-hand flag is set from the display context while the model is resolved and
 * updated, then restored. The vanilla layers are used only when no model resolves.
 */
package net.calnolor.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.calnolor.item.PrCit;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemModelResolver.class)
abstract class ItemModelResolverMixin {
    @WrapMethod(method = "appendItemLayers")
    private void prCitAppendLayers(ItemStackRenderState output, ItemStack item, ItemDisplayContext context,
                                   Level level, ItemOwner owner, int seed, Operation<Void> original) {
        if (!PrCit.hasRules(item)) {
            original.call(output, item, context, level, owner, seed);
            return;
        }

        // setOffHand returns the previous flag value, and the finally block puts it back even if
        // resolving or updating throws, so later calls see the earlier state.
        boolean prevOffHand = PrCit.setOffHand(context.leftHand());
        ItemModel custom;
        try {
            custom = PrCit.resolveModel(item);
            if (custom != null) {
                // Any level that is not a ClientLevel is passed as null, because update takes a
                // ClientLevel.
                ClientLevel clientLevel = level instanceof ClientLevel cl ? cl : null;

                // The cast through Object is needed because the mixin class is not statically an
                // ItemModelResolver, though at runtime this is the resolver instance.
                custom.update(output, item, (ItemModelResolver) (Object) this, context, clientLevel, owner, seed);
            }
        } finally {
            PrCit.setOffHand(prevOffHand);
        }

        // No custom model matched: fall back to the vanilla layers
        if (custom == null) {
            original.call(output, item, context, level, owner, seed);
        }
    }
}
