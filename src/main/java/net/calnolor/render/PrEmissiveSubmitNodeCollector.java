/*
 * Filters submits on their way to a wrapped SubmitNodeCollector so that only model, model-part and
 * custom-geometry submits reach it, and only when their render type resolves to a texture that
 * PrEntityTextures.isEmissive accepts; everything else is discarded. Model and model-part submits
 * are forwarded with the caller's light replaced by FULL_BRIGHT, while custom geometry is
 * forwarded unchanged. Instances come only from wrap, and order() wraps its result too, so ordered
 * submits pass through the same filter. The wrapper keeps no state beyond its delegate.
 */
package net.calnolor.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.calnolor.entity.texture.PrEntityTextures;

import org.joml.Quaternionf;

/**
 * Wraps a {@link SubmitNodeCollector} so that only model geometry whose render type
 * uses an emissive texture is passed on, at full brightness; every other submit
 * is dropped.
 */
public final class PrEmissiveSubmitNodeCollector implements SubmitNodeCollector {

    /**
     * Light value sent to the delegate in place of the caller's lightCoords on every forwarded
     * model and model-part submit.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /**
     * Receives every submit that passes the emissive check; it is final, so a wrapper always
     * forwards to the same collector.
     */
    private final SubmitNodeCollector delegate;

    /**
     * Private so that instances are created only through wrap, which returns an existing wrapper
     * instead of nesting a second one.
     */
    private PrEmissiveSubmitNodeCollector(SubmitNodeCollector delegate) {
        this.delegate = delegate;
    }

    /** Returns the collector as is if already wrapped, else wraps it. */
    public static SubmitNodeCollector wrap(SubmitNodeCollector delegate) {
        // Wrapping a wrapper would only repeat the same filter, so wrap(wrap(c)) returns the same
        // object as wrap(c).
        return delegate instanceof PrEmissiveSubmitNodeCollector
                ? delegate
                : new PrEmissiveSubmitNodeCollector(delegate);
    }

    /**
     * Ordered submits must be filtered as well, so the result is always a wrapper and never the
     * bare ordered collector.
     */
    @Override
    public OrderedSubmitNodeCollector order(int orderId) {
        OrderedSubmitNodeCollector ordered = delegate.order(orderId);
        // When the delegate's ordered collector is not a SubmitNodeCollector, the wrapper's own
        // delegate is wrapped instead, and orderId then does not affect where submits go.
        if (ordered instanceof SubmitNodeCollector sc) {
            return wrap(sc);
        }
        // the ordered collector is not a full SubmitNodeCollector; wrap the delegate instead
        return wrap(delegate);
    }

    // Model submits pass through only when their render type's texture is emissive,
    // with the light forced to full brightness.
    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
            int lightCoords, int overlayCoords, int tintedColor, UvMapping uvMapping, int outlineColor) {
        // A render type whose texture resolves to null is treated as non-emissive, and the submit
        // is dropped.
        Identifier tex = PrRenderTypes.texture(renderType);
        if (tex != null && PrEntityTextures.isEmissive(tex)) {
            // Only the light argument changes; every other argument is passed on in the same
            // order.
            delegate.submitModel(model, state, poseStack, renderType, FULL_BRIGHT, overlayCoords,
                    tintedColor, uvMapping, outlineColor);
        }
    }

    /**
     * Applies the same texture check and light override as submitModel, but for a single model
     * part.
     */
    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
            int overlayCoords, UvMapping uvMapping, int outlineColor, int tintedColor) {
        Identifier tex = PrRenderTypes.texture(renderType);
        if (tex != null && PrEntityTextures.isEmissive(tex)) {
            delegate.submitModelPart(part, poseStack, renderType, FULL_BRIGHT, overlayCoords,
                    uvMapping, outlineColor, tintedColor);
        }
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
            SubmitNodeCollector.CustomGeometryRenderer geometryRenderer) {
        Identifier tex = PrRenderTypes.texture(renderType);
        if (tex != null && PrEntityTextures.isEmissive(tex)) {
            // Forwarded without a brightness change, because this method takes no light argument;
            // any lighting is up to geometryRenderer.
            delegate.submitCustomGeometry(poseStack, renderType, geometryRenderer);
        }
    }

    // --- all other submits are dropped ---------------------------------------

    public void submitShadow(PoseStack poseStack, float radius,
            List<EntityRenderState.ShadowPiece> pieces) {
    }

    /**
     * Name tags, text and the submits below have empty bodies, so nothing of theirs reaches the
     * delegate during a pass through this wrapper.
     */
    public void submitNameTag(PoseStack poseStack, Vec3 nameTagAttachment, int offset,
            Component name, boolean seeThrough, int lightCoords, CameraRenderState cameraRenderState) {
    }

    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text,
            boolean dropShadow, Font.DisplayMode displayMode, int lightCoords,
            int color, int backgroundColor, int outlineColor) {
    }

    public void submitTextBackground(PoseStack poseStack, float x, float y, float width, float height,
            int lightCoords, Font.DisplayMode displayMode, int color) {
    }

    public void submitFlame(PoseStack poseStack, EntityRenderState renderState, Quaternionf rotation) {
    }

    public void submitLeash(PoseStack poseStack, EntityRenderState.LeashState leashState) {
    }

    /**
     * Crumbling overlays are dropped even when their render type is emissive, because this method
     * performs no texture check.
     */
    public <S> void submitCrumblingOverlay(Model<? super S> model, S renderState, PoseStack poseStack,
            RenderType renderType, int lightCoords, int overlayCoords, int tintedColor,
            ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
    }

    public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState movingBlockRenderState,
            int lightCoords) {
    }

    /**
     * Block models are dropped whatever their render type or parts, unlike model submits above.
     */
    public void submitBlockModel(PoseStack poseStack, RenderType renderType,
            List<BlockStateModelPart> parts, int[] tintLayers, int lightCoords, int overlayCoords,
            int outlineColor) {
    }

    public void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts,
            int progress, boolean between) {
    }

    public void submitShapeOutline(PoseStack poseStack, VoxelShape shape,
            RenderType renderType, int color, float lineWidth, boolean useDepth) {
    }

    /**
     * Items are dropped regardless of their quads or foil type.
     */
    public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int lightCoords,
            int overlayCoords, int tintedColor, int[] tintLayers, ItemQuads quads,
            ItemStackRenderState.FoilType foilType) {
    }

    public void submitQuadParticleGroup(QuadParticleRenderState quadParticleGroupRenderState) {
    }

    /**
     * Gizmo primitives are dropped like every other submit after submitCustomGeometry.
     */
    public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group gizmoPrimitives,
            CameraRenderState cameraRenderState, boolean onTop) {
    }
}
