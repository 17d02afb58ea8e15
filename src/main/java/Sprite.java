/*
 * Wraps an Image either whole, decoded from bytes, or as a rectangle sharing another Sprite's
 * image. draw adds offsetX and offsetY to the given position. It then uses drawImage for whole,
 * untransformed images and drawRegion for regions or transformed images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image image;
    private boolean isRegion = false;
    public int regionX;
    public int regionY;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    private int transform = 0;

    public Sprite(byte[] data) {
        // width and height come from the decoded image, and regionX and regionY stay 0, so a whole
        // sprite covers the full image.
        this.image = Image.createImage(data, 0, data.length);
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        this.isRegion = false;
    }

    public Sprite(Sprite source, int x, int y, int w, int h) {
        this.width = w;
        this.height = h;
        // The region keeps a reference to the source Image and does not copy pixels. x and y are
        // coordinates inside that image.
        this.image = source.image;
        this.regionX = x;
        this.regionY = y;
        this.isRegion = true;
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        int drawX = x + this.offsetX;
        int drawY = y + this.offsetY;
        if (!this.isRegion && this.transform == 0) {
            g.drawImage(this.image, drawX, drawY, anchor);
        } else {
            g.drawRegion(this.image, this.regionX, this.regionY, this.width, this.height, this.transform, drawX, drawY, anchor);
        }
    }
}
