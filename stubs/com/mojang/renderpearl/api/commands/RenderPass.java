// Stand-in for renderpearl's RenderPass: a type only.
package com.mojang.renderpearl.api.commands;

public class RenderPass {
}
