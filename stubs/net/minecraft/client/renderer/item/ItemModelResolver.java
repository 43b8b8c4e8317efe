// Stand-in for Minecraft's ItemModelResolver: the target of ItemModelResolverMixin.
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
}
