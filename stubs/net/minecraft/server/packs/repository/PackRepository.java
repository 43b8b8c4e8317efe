// Stand-in for Minecraft's PackRepository: the data packs that are available and those selected, in order.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.server.packs.PackResources;

/**
 * Selected packs keep the given order, dropping unknown and repeated ids.
 */
public class PackRepository {
    private final Map<String, Supplier<PackResources>> available = new LinkedHashMap<>();
    private final List<String> selected = new ArrayList<>();

    public PackRepository(Map<String, Supplier<PackResources>> sources) {
        available.putAll(sources);
    }

    /**
     * Never rescans sources, unlike Minecraft's reload.
     */
    public void reload() {
        selected.retainAll(available.keySet());
    }

    public boolean isAvailable(String id) {
        return available.containsKey(id);
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }

    public void setSelected(Collection<String> ids) {
        selected.clear();
        ids.stream().filter(this::isAvailable).distinct().forEach(selected::add);
    }

    public List<PackResources> openAllSelected() {
        return selected.stream().map(id -> available.get(id).get()).toList();
    }
}
