// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: only what Seed Renderer calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** Templates by name; none unless put in. */
public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates = new ConcurrentHashMap<>();

    public Optional<StructureTemplate> get(Identifier name) {
        // Unlike Minecraft's, this never loads from files.
        return Optional.ofNullable(templates.get(name));
    }

    public void put(Identifier name, StructureTemplate template) {
        templates.put(name, template);
    }
}
