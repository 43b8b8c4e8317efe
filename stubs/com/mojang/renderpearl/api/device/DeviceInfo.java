// Stand-in for renderpearl's DeviceInfo: features, limits and known driver issues of a device.
package com.mojang.renderpearl.api.device;

public record DeviceInfo(DeviceFeatures features, Limits limits, Hints hintsAndWorkarounds) {
    public record Limits(int maxDrawIndirectDrawCount, int minUniformOffsetAlignment) {
    }

    public record Hints(boolean multiDrawIndirectHasKnownIssues) {
    }
}
