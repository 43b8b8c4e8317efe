// Stand-in for DataFixerUpper's DataFixer: upgrades saved data between versions (the stand-in has one version).
package com.mojang.datafixers;

public interface DataFixer {
}
