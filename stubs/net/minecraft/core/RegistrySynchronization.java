// Stand-in for Minecraft's RegistrySynchronization: the packed form of one registry entry sent to clients.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public final class RegistrySynchronization {
    private RegistrySynchronization() {
    }

    public record PackedRegistryEntry(Identifier id, Optional<Tag> data) {
    }
}
