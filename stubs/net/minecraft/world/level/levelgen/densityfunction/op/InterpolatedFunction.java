// Stand-in for Minecraft's interpolated density node: samples its input at cell corners and interpolates trilinearly.
package net.minecraft.world.level.levelgen.densityfunction.op;

import net.minecraft.util.Interval;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.densityfunction.DensityFunction;
import net.minecraft.world.level.levelgen.densityfunction.DensityBuffer;
import net.minecraft.world.level.levelgen.densityfunction.DensitySampler;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.DfRewriteRule;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public record InterpolatedFunction(DensityFunction input, int cellSizeXz, int cellSizeY) implements DensityFunction {
    @Override
    public DensitySampler compileSampler(CompileContext context) {
        DensitySampler in = input.compileSampler(context);
        return new DensitySampler() {
            @Override
            public float sampleValue(SamplerContext c, int x, int y, int z) {
                int x0 = Math.floorDiv(x, cellSizeXz) * cellSizeXz, y0 = Math.floorDiv(y, cellSizeY) * cellSizeY;
                int z0 = Math.floorDiv(z, cellSizeXz) * cellSizeXz;
                float fx = (x - x0) / (float) cellSizeXz, fy = (y - y0) / (float) cellSizeY, fz = (z - z0) / (float) cellSizeXz;
                if (fx == 0 && fy == 0 && fz == 0) return in.sampleValue(c, x0, y0, z0);
                int x1 = x0 + cellSizeXz, y1 = y0 + cellSizeY, z1 = z0 + cellSizeXz;
                return Mth.lerp3(fx, fy, fz,
                        in.sampleValue(c, x0, y0, z0), in.sampleValue(c, x1, y0, z0),
                        in.sampleValue(c, x0, y1, z0), in.sampleValue(c, x1, y1, z0),
                        in.sampleValue(c, x0, y0, z1), in.sampleValue(c, x1, y0, z1),
                        in.sampleValue(c, x0, y1, z1), in.sampleValue(c, x1, y1, z1));
            }

            /** Samples the input once per cell corner the volume touches, then interpolates every point. */
            @Override
            public void sampleVolume(SamplerContext c, DensityBuffer out, DensityVolume v) {
                int cx0 = Math.floorDiv(v.minBlockX(), cellSizeXz), cy0 = Math.floorDiv(v.minBlockY(), cellSizeY);
                int cz0 = Math.floorDiv(v.minBlockZ(), cellSizeXz);
                int nx = Math.floorDiv(v.minBlockX() + (v.sizeX() - 1) * v.stepBlockX(), cellSizeXz) - cx0 + 2;
                int ny = Math.floorDiv(v.minBlockY() + (v.sizeY() - 1) * v.stepBlockY(), cellSizeY) - cy0 + 2;
                int nz = Math.floorDiv(v.minBlockZ() + (v.sizeZ() - 1) * v.stepBlockZ(), cellSizeXz) - cz0 + 2;
                DensityVolume corners = new DensityVolume(nx, ny, nz, cx0 * cellSizeXz, cy0 * cellSizeY, cz0 * cellSizeXz,
                        cellSizeXz, cellSizeY, cellSizeXz);
                DensityBuffer k = new DensityBuffer(corners.size());
                in.sampleVolume(c, k, corners);
                for (int z = 0; z < v.sizeZ(); z++) {
                    int bz = v.minBlockZ() + z * v.stepBlockZ(), gz = Math.floorDiv(bz, cellSizeXz) - cz0;
                    float fz = (bz - (gz + cz0) * cellSizeXz) / (float) cellSizeXz;
                    for (int x = 0; x < v.sizeX(); x++) {
                        int bx = v.minBlockX() + x * v.stepBlockX(), gx = Math.floorDiv(bx, cellSizeXz) - cx0;
                        float fx = (bx - (gx + cx0) * cellSizeXz) / (float) cellSizeXz;
                        for (int y = 0; y < v.sizeY(); y++) {
                            int by = v.minBlockY() + y * v.stepBlockY(), gy = Math.floorDiv(by, cellSizeY) - cy0;
                            float fy = (by - (gy + cy0) * cellSizeY) / (float) cellSizeY;
                            out.set(v.indexUnchecked(x, y, z), Mth.lerp3(fx, fy, fz,
                                    k.get(corners.indexUnchecked(gx, gy, gz)), k.get(corners.indexUnchecked(gx + 1, gy, gz)),
                                    k.get(corners.indexUnchecked(gx, gy + 1, gz)), k.get(corners.indexUnchecked(gx + 1, gy + 1, gz)),
                                    k.get(corners.indexUnchecked(gx, gy, gz + 1)), k.get(corners.indexUnchecked(gx + 1, gy, gz + 1)),
                                    k.get(corners.indexUnchecked(gx, gy + 1, gz + 1)),
                                    k.get(corners.indexUnchecked(gx + 1, gy + 1, gz + 1))));
                        }
                    }
                }
            }
        };
    }

    @Override
    public DensityFunction rewriteChildren(DfRewriteRule rule) {
        DensityFunction in = rule.rewrite(input);
        return in == input ? this : new InterpolatedFunction(in, cellSizeXz, cellSizeY);
    }

    @Override public Interval range() { return input.range(); }
    @Override public int domainAxes() { return input.domainAxes(); }
}
