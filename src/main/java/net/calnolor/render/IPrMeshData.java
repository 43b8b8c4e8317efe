package net.calnolor.render;

/**
 * Accessor for the CORE-vertex count stored alongside a mesh.
 */
public interface IPrMeshData {

    /**
     * Setter paired with calnolor$getCoreVertices; both use one stored count.
     */
    int calnolor$getCoreVertices();

    void calnolor$setCoreVertices(int value);
}
