package net.calnolor.farlands.gen;

import java.util.Arrays;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.BlockColumn;

import org.jspecify.annotations.Nullable;

/**
 * A column the surface rules write into.
 *
 * <p>{@link #getBlock} resolves against placed state first, then against the resolved surface:
 * solid below {@code top}, fluid from {@code top} up to the fluid level, air above.
 * {@link #setBlock} records placed state in an array spanning the window and tracks the touched
 * range. A fluid level of {@link Integer#MIN_VALUE} means the column has no fluid.
 */
final class SurfaceColumn implements BlockColumn {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private final int minY;
    /**
     * Indexed by y - minY. Null means the rule layer never wrote that row.
     */
    private final @Nullable BlockState[] states;
    /**
     * low > high marks an empty touched range.
     */
    private int low = Integer.MAX_VALUE;
    private int high = Integer.MIN_VALUE;
    private int top;
    private int fluid;
    private BlockState solid = AIR;
    private BlockState liquid = AIR;

    SurfaceColumn(int minY, int height) {
        this.minY = minY;
        states = new BlockState[height];
    }

    /** Re-targets the resolved surfaces, clearing only the last column's touched span. */
    void reset(int base, int level, BlockState terrain, BlockState fill) {
        // Only the touched span is cleared, so the cost follows the number of writes, not the
        // window height.
        if (high >= low) {
            // high is inclusive, hence the +1.
            Arrays.fill(states, low - minY, high - minY + 1, null);
        }
        low = Integer.MAX_VALUE;
        high = Integer.MIN_VALUE;
        top = base;
        fluid = level;
        solid = terrain;
        liquid = fill;
    }

    /** Did any rule write into the window since the last reset? */
    boolean changed() {
        return high >= low;
    }

    int low() {
        return low;
    }

    int high() {
        return high;
    }

    /** The rule-written state at {@code y}, or {@code null} if untouched ( or outside the window ). */
    @Nullable BlockState placed(int y) {
        int at = y - minY;
        return at >= 0 && at < states.length ? states[at] : null;
    }

    @Override
    public BlockState getBlock(int y) {
        BlockState state = placed(y);
        if (state != null) {
            return state;
        }
        // Fluid fills [top, fluid). A level of Integer.MIN_VALUE disables it.
        if (fluid != Integer.MIN_VALUE && y >= top && y < fluid) {
            return liquid;
        }
        return y >= top ? AIR : solid;
    }

    @Override
    public void setBlock(int y, BlockState state) {
        int at = y - minY;
        // Writes outside the window are dropped and do not widen the touched range.
        if (at < 0 || at >= states.length) {
            return;
        }
        states[at] = state;
        if (y < low) {
            low = y;
        }
        if (y > high) {
            high = y;
        }
    }
}
