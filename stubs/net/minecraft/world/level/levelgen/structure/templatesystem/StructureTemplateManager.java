// Stand-in for Minecraft's StructureTemplateManager: structure templates by name.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.core.HolderGetter;
import com.mojang.datafixers.DataFixer;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates = new ConcurrentHashMap<>();

    public StructureTemplateManager() {
    }

    /** One over a pack's resources and a level's saved templates; the stand-in world has no structure templates. */
    public StructureTemplateManager(ResourceManager resources, LevelStorageSource.LevelStorageAccess storage, DataFixer fixer, HolderGetter<Block> blocks) {
    }

    public Optional<StructureTemplate> get(Identifier name) { return Optional.ofNullable(templates.get(name)); }
}
