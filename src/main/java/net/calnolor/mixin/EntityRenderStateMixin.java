/*
 * Attaches the source Entity to each EntityRenderState through a unique field, so code holding
 * only the render state can get the entity back through the duck interface.
 */
package net.calnolor.mixin;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.calnolor.entity.PrEntityRenderStateDuck;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(EntityRenderState.class)
abstract class EntityRenderStateMixin implements PrEntityRenderStateDuck {
    @Unique
    private Entity prEntity;

    @Override
    public Entity prGetEntity() {
        return prEntity;
    }

    @Override
    public void prSetEntity(Entity entity) {
        this.prEntity = entity;
    }
}
