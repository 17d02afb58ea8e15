/**
 * Parallel per-layer tile arrays of sprites, flags, offsets and sizes, indexed by layer then tile.
 */
public final class MapData {
    public short[][] tileIds;
    public byte[][] flags;
    public byte[][] animFrames;
    public Sprite[][] sprites;
    public short[][] widths;
    public short[][] rotations;
    public Sprite[][] flippedSprites;
    public short[][] xOffsets;
    public short[][] yOffsets;
    public int[] layerIndices;
}
