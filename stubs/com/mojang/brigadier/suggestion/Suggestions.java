// Stand-in for Mojang's brigadier: the completions offered for a position in the input.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(int start, List<String> list) {
}
