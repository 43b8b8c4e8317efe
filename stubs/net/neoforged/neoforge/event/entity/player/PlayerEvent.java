// Stand-in for NeoForge's PlayerEvent: something that happened to a player (logged in).
package net.neoforged.neoforge.event.entity.player;

import net.neoforged.bus.api.Event;

public abstract class PlayerEvent extends Event {
    private final Object entity;

    protected PlayerEvent(Object entity) {
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Object entity) {
            super(entity);
        }
    }
}
