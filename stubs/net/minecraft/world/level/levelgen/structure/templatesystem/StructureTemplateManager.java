// Stand-in for Minecraft's StructureTemplateManager: structure templates by name.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates = new ConcurrentHashMap<>();

    public Optional<StructureTemplate> get(Identifier name) { return Optional.ofNullable(templates.get(name)); }
}
