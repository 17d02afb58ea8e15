/*
 * Draws one layer of a MapData at a screen position. The layer is chosen by a frame sequence that
 * GameEngine builds from layerIndices in setLevel and steps forward in advance. Direction 1 draws
 * tiles as stored, while other directions mirror positions horizontally. With a null level,
 * drawing and advancing do nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class MapRenderer {
    public MapData level;
    public int[][] frames;
    public int direction;

    public final void setLevel(MapData data, int dir, boolean prev, int index) {
        // frames is cleared first so a null level leaves no stale sequence. direction keeps its
        // old value in that case.
        this.frames = null;
        this.level = data;
        if (data != null) {
            this.frames = GameEngine.configureSequence(GameEngine.newSequenceTable(), data.layerIndices, 1, 1, prev, index);
            this.direction = dir;
        }
    }

    public final void drawLevel(Graphics g, int x, int y) {
        if (this.level != null) {
            // Entry 8 of the first sequence row holds the layer currently shown.
            int layerIndex = this.frames[0][8];

            int tileCount = this.level.flags[layerIndex].length;
            for (int i = 0; i < tileCount; i++) {
                // mirror horizontally when facing left
                int drawX = this.direction == 1 ? this.level.xOffsets[layerIndex][i] : -(this.level.xOffsets[layerIndex][i] + (this.level.widths[layerIndex][i] - 1));
                short drawY = this.level.yOffsets[layerIndex][i];
                int x0 = x + drawX;
                int y0 = y + drawY;
                // In demo mode positions are computed but nothing is drawn.
                if (!GameEngine.isDemo()) {
                    // Flag bit 2 marks a tile as flipped. Facing -1 inverts it, so mirrored tiles
                    // use the opposite-facing image.
                    boolean flipped = (this.level.flags[layerIndex][i] & 2) != 0;
                    if (this.direction == -1) {
                        flipped = !flipped;
                    }
                    Sprite[][] sprites = flipped ? this.level.flippedSprites : this.level.sprites;

                    Sprite sprite = sprites[layerIndex][i];
                    if (sprite != null) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        sprite.draw(g, x0, y0, 20);
                    }
                }
            }
        }
    }

    public final void advance(int i) {
        if (this.level != null) {
            GameEngine.advanceSequence(this.frames, i);
        }
    }
}
