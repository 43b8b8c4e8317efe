// Stand-in for FML's FMLLoader: the running loader and the mod files it found. Null from getCurrent() until the
// host sets one.
package net.neoforged.fml.loading;

public final class FMLLoader {
    private static volatile FMLLoader current;

    private final LoadingModList loadingModList;

    public FMLLoader(LoadingModList loadingModList) {
        this.loadingModList = loadingModList;
    }

    public static FMLLoader getCurrent() {
        return current;
    }

    public static void setCurrent(FMLLoader loader) {
        current = loader;
    }

    public LoadingModList getLoadingModList() {
        return loadingModList;
    }
}
