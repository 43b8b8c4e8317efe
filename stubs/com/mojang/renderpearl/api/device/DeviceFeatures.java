// Stand-in for renderpearl's DeviceFeatures: what the device can do.
package com.mojang.renderpearl.api.device;

public record DeviceFeatures(boolean drawIndirect, boolean multiDrawIndirect, boolean nonZeroFirstInstance,
                             boolean multiDrawDirectSeparate) {
}
