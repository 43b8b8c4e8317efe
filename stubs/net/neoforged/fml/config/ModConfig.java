// Stand-in for FML's ModConfig: one registered config file of a mod. load() reads the TOML file
// (night-config), corrects it against the spec, writes it back and hands the values to the spec.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.nio.file.Path;
import net.neoforged.fml.ModContainer;

public class ModConfig {
    public enum Type {
        CLIENT, COMMON, SERVER;

        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }
    public IConfigSpec getSpec() { return spec; }
    public ModContainer getModContainer() { return container; }
    public String getFileName() { return fileName; }

    public void load(Path configDir) {
        try (CommentedFileConfig file = CommentedFileConfig.builder(configDir.resolve(fileName), TomlFormat.instance())
                .sync().build()) {
            file.load();
            if (spec.correct(file)) {
                file.save();
            }
            spec.acceptConfig(file);
        }
    }
}
