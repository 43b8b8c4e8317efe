/*
 * Reads the mod's mixin config from the classpath and pulls the quoted names out of its "mixins"
 * array. These must be exactly five names in this order, and each must load as a class under
 * net.calnolor.farlands.mixin. The mod's neoforge.mods.toml must name the config file.
 */
package net.calnolor.farlands.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class MixinConfigTest {
    private static String read(String name) throws IOException {
        // A missing resource gives a null stream, so readAllBytes throws and the test fails
        // instead of passing vacuously.
        try (InputStream in = MixinConfigTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void farlandsMixinsAreListedAndNamedInTheModFile() throws Exception {
        String config = read("/calnolor-farlands.mixins.json");
        // [^]]* stops at the first closing bracket, so only a flat array of names is captured.
        Matcher common = Pattern.compile("\"mixins\"\\s*:\\s*\\[([^]]*)]").matcher(config);
        assertTrue(common.find());
        List<String> names = new ArrayList<>();
        Matcher name = Pattern.compile("\"(\\w+)\"").matcher(common.group(1));
        while (name.find()) names.add(name.group(1));
        assertEquals(List.of("BaseHeightMixin", "EffectiveDensityMixin", "NoiseColumnInvoker", "ServerChunkCacheMixin",
                "WorldFilesMixin"), names);
        // Class.forName throws if a listed mixin has no class, which fails the test.
        for (String mixin : names) Class.forName("net.calnolor.farlands.mixin." + mixin);
        assertTrue(read("/META-INF/neoforge.mods.toml").contains("\"calnolor-farlands.mixins.json\""));
    }
}
