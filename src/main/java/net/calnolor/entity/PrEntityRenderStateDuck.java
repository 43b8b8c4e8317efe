package net.calnolor.entity;

import net.minecraft.world.entity.Entity;

/** The source entity slot that EntityRenderStateMixin adds to every entity render state. */
public interface PrEntityRenderStateDuck {
    Entity prGetEntity();

    void prSetEntity(Entity entity);
}
