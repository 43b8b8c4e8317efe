// Stand-in for Minecraft's AnimationMetadataSection: a texture's animation (frame time only).
package net.minecraft.client.resources.metadata.animation;

public record AnimationMetadataSection(int frameTime) {
}
