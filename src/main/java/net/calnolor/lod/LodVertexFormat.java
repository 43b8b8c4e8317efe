package net.calnolor.lod;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

/**
 * Calnolor's LOD terrain vertex format: position, color, and one extra block of bytes, under the
 * attribute names given below.
 *
 * <p>Layout, 16 bytes:
 * <pre>
 *   position + meta  8 bytes (4 × ushort)
 *   color            4 bytes
 *   extra            4 bytes (4 × ubyte)
 * </pre>
 */
public final class LodVertexFormat {

    /**
     * Position and metadata as four unsigned shorts.
     */
    public static final VertexFormatElement POSITION_META =
            VertexFormatElement.register(
                    VertexFormatElement.findNextId(),
                    0,
                    VertexFormatElement.Type.USHORT,
                    VertexFormatElement.Usage.UV,
                    4
            );

    /**
     * Four extra unsigned bytes.
     */
    public static final VertexFormatElement EXTRA =
            VertexFormatElement.register(
                    VertexFormatElement.findNextId(),
                    0,
                    VertexFormatElement.Type.UBYTE,
                    VertexFormatElement.Usage.UV,
                    4
            );

    /**
     * These names must match the shader's vertex inputs. Renaming one here unbinds that attribute.
     */
    public static final String ATTRIBUTE_POSITION = "vPosition";

    public static final String ATTRIBUTE_COLOR = "iris_color";

    public static final String ATTRIBUTE_EXTRA = "irisExtra";

    /**
     * Add order sets the offsets: position and meta at 0, color at 8, extra at 12, 16 bytes per
     * vertex. Reordering changes the layout.
     */
    public static final VertexFormat FORMAT = VertexFormat.builder()
            .add(ATTRIBUTE_POSITION, POSITION_META)
            .add(ATTRIBUTE_COLOR, VertexFormatElement.COLOR)
            .add(ATTRIBUTE_EXTRA, EXTRA)
            .build();

    private LodVertexFormat() {
    }
}
