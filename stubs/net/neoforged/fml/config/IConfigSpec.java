// Stand-in for FML's IConfigSpec: a config layout that can take loaded values.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    /** Fills missing or invalid entries with their defaults; true when something changed. */
    boolean correct(CommentedConfig config);

    void acceptConfig(CommentedConfig config);
}
