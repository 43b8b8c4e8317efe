/*
 * Resolves private members of the material rule context and the material system into method
 * handles, once, in three static blocks. Each block sets its own flag: AVAILABLE for building and
 * moving a context, EXTENSIONS for the two surface extensions, and PRESET for presetting the
 * minimum surface level. PRESET also requires AVAILABLE. Callers check the matching flag before
 * using a wrapper, because a null handle fails inside the wrapper. Every wrapper turns any
 * Throwable into an IllegalStateException. For one column, the order is create, then updateXZ,
 * then presetMinSurface and updateY.
 */
package net.calnolor.farlands.gen;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.BlockColumn;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.densityfunction.DensitySamplerSet;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.material.MaterialRuleContext;
import net.minecraft.world.level.levelgen.material.MaterialSystem;
import net.calnolor.farlands.Farlands;

/**
 * Reflective access to private members of the material rule context and the
 * material system.
 */

final class MaterialAccess {

    private static final MethodHandle NEW_CONTEXT;
    private static final MethodHandle UPDATE_XZ;
    private static final MethodHandle UPDATE_Y;

    /**
     * True only when all three handles resolved; otherwise create, updateXZ and updateY throw
     * IllegalStateException.
     */
    static final boolean AVAILABLE;

    static {

        MethodHandle create = null;
        MethodHandle xz = null;
        MethodHandle y = null;

        // A failure partway leaves the later locals null. For example, if updateY is missing,
        // create and xz stay set but AVAILABLE is false.
        try {

            MethodHandles.Lookup lookup = MethodHandles.lookup();

            // The parameter list must match the declared constructor exactly, or
            // NoSuchMethodException is thrown and caught below.
            Constructor<MaterialRuleContext> constructor = MaterialRuleContext.class.getDeclaredConstructor(
                    MaterialSystem.class, RandomState.class, DensityVolume.class, DensitySamplerSet.class,
                    Function.class, WorldGenerationContext.class, Set.class);
            // Without setAccessible, unreflecting a private member from this class would throw
            // IllegalAccessException.
            constructor.setAccessible(true);
            create = lookup.unreflectConstructor(constructor);

            Method updateXZ = MaterialRuleContext.class.getDeclaredMethod("updateXZ", int.class, int.class, int.class, int.class);
            updateXZ.setAccessible(true);
            xz = lookup.unreflect(updateXZ);

            Method updateY = MaterialRuleContext.class.getDeclaredMethod("updateY", int.class, int.class, int.class, int.class);
            updateY.setAccessible(true);
            y = lookup.unreflect(updateY);

        } catch (ReflectiveOperationException | RuntimeException e) {
            // RuntimeException is caught too, since setAccessible can fail with an unchecked
            // exception. Either way, this warning is logged once at class initialisation.
            Farlands.LOG.warn("Surface materials unavailable, using stone and fluids only", e);
        }

        NEW_CONTEXT = create;
        UPDATE_XZ = xz;
        UPDATE_Y = y;
        AVAILABLE = create != null && xz != null && y != null;

    }

    // optional material system extensions, usable only when both resolve
    private static final MethodHandle ERODED_BADLANDS;
    private static final MethodHandle FROZEN_OCEAN;

    /**
     * Independent of AVAILABLE, so a caller needing both must check both flags.
     */
    static final boolean EXTENSIONS;

    static {
        MethodHandle eroded = null;
        MethodHandle frozen = null;
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            Method erodedMethod = MaterialSystem.class.getDeclaredMethod("erodedBadlandsExtension",
                    BlockColumn.class, int.class, int.class, int.class, LevelHeightAccessor.class);
            erodedMethod.setAccessible(true);
            eroded = lookup.unreflect(erodedMethod);
            Method frozenMethod = MaterialSystem.class.getDeclaredMethod("frozenOceanExtension", int.class,
                    Biome.class, BlockColumn.class, BlockPos.MutableBlockPos.class, int.class, int.class, int.class);
            frozenMethod.setAccessible(true);
            frozen = lookup.unreflect(frozenMethod);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Farlands.LOG.warn("Icebergs and badlands pillars unavailable in distant terrain", e);
        }
        ERODED_BADLANDS = eroded;
        FROZEN_OCEAN = frozen;
        EXTENSIONS = eroded != null && frozen != null;
    }

    // field accessors used to preset the context's minimum surface level
    private static final MethodHandle SURFACE_DEPTH;
    private static final MethodHandle LAST_XZ;
    private static final MethodHandle MIN_SURFACE;
    private static final MethodHandle MIN_SURFACE_STAMP;

    static final boolean PRESET;

    static {
        MethodHandle depth = null;
        MethodHandle stamp = null;
        MethodHandle level = null;
        MethodHandle levelStamp = null;
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            // open rejects a field of the wrong type or a static one here, rather than letting
            // invokeExact in presetMinSurface fail later on every call.
            depth = lookup.unreflectGetter(open(MaterialRuleContext.class.getDeclaredField("surfaceDepth"), int.class));
            stamp = lookup.unreflectGetter(open(MaterialRuleContext.class.getDeclaredField("lastUpdateXZ"), long.class));
            level = lookup.unreflectSetter(open(MaterialRuleContext.class.getDeclaredField("minSurfaceLevel"), int.class));
            levelStamp = lookup.unreflectSetter(open(MaterialRuleContext.class.getDeclaredField("lastMinSurfaceLevelUpdate"), long.class));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Clearing depth is enough to make PRESET false, even if other handles resolved.
            depth = null;
        }
        SURFACE_DEPTH = depth;
        LAST_XZ = stamp;
        MIN_SURFACE = level;
        MIN_SURFACE_STAMP = levelStamp;
        PRESET = AVAILABLE && depth != null && stamp != null && level != null && levelStamp != null;
    }

    /**
     * Throws NoSuchFieldException on a mismatch so the caller's catch handles it like a missing
     * field.
     */
    private static Field open(Field field, Class<?> type) throws NoSuchFieldException {
        if (field.getType() != type || Modifier.isStatic(field.getModifiers())) throw new NoSuchFieldException(field.getName());
        field.setAccessible(true);
        return field;
    }

    /**
     * Sets the context's minimum surface level from the given surface height and the
     * current surface depth, stamped with the last XZ update.
     */

    static void presetMinSurface(MaterialRuleContext context, float surface) {
        try {
            // invokeExact needs the exact return types, hence the int and long casts. The setter
            // calls are statements, so they match a void return.
            int depth = (int) SURFACE_DEPTH.invokeExact(context);
            long stamp = (long) LAST_XZ.invokeExact(context);
            // For example, a surface of 63.7 and a depth of 3 give floor 63 + 3 - 8 = 58.
            MIN_SURFACE.invokeExact(context, Mth.floor(surface) + depth - 8);
            // Copies the last XZ stamp, so this must run after updateXZ for the column. Otherwise
            // the previous column's stamp is copied.
            MIN_SURFACE_STAMP.invokeExact(context, stamp);
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    static void erodedBadlands(MaterialSystem system, BlockColumn column, int x, int z, int height, LevelHeightAccessor heights) {
        try {
            // invoke, unlike invokeExact, adapts the arguments to the handle's type. A null handle
            // when EXTENSIONS is false surfaces as IllegalStateException.
            ERODED_BADLANDS.invoke(system, column, x, z, height, heights);
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    static void frozenOcean(MaterialSystem system, MaterialRuleContext context, Biome biome, BlockColumn column, BlockPos.MutableBlockPos pos, int x, int z, int height) {
        try {
            // The context's minimum surface level goes in as the first int argument. That is the
            // value presetMinSurface may have written.
            FROZEN_OCEAN.invoke(system, (int) context.getMinSurfaceLevel(), biome, column, pos, x, z, height);
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    private MaterialAccess() {}

    static MaterialRuleContext create(MaterialSystem system, RandomState randomState, DensityVolume volume, DensitySamplerSet samplers, Function<BlockPos, Holder<Biome>> biomes, WorldGenerationContext generationContext, Set<Holder<Biome>> biomeSet) {
        try {
            // The raw Function and Set casts match the constructor's erased parameter types.
            return (MaterialRuleContext) NEW_CONTEXT.invoke(system, randomState, volume, samplers, (Function) biomes, generationContext, (Set) biomeSet);
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /**
     * Moves the context to a column.
     */

    static void updateXZ(MaterialRuleContext context, int x, int z, int gradientX, int gradientZ) {
        try {
            // The context moves to the given column with its gradient offsets. Any failure is
            // rethrown unchecked.
            UPDATE_XZ.invokeExact(context, x, z, gradientX, gradientZ);
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /**
     * Sets the context's vertical state for one y in the current column, so it must follow
     * updateXZ.
     */
    static void updateY(MaterialRuleContext context, int stoneAbove, int stoneBelow, int waterHeight, int y) {
        try {
            UPDATE_Y.invokeExact(context, stoneAbove, stoneBelow, waterHeight, y);
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

}
