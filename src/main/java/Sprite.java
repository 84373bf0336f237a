/*
 * Wraps an Image with a source rectangle and a transform, so whole images and sub-regions draw
 * through the same drawRegion call. Region sprites share their sheet's image and add the sheet's
 * offset, so a region of a region still points at absolute image coordinates. split cuts a strip
 * into n equal frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, or a region of one, drawn with MIDP's Graphics.drawRegion.
 */
public final class Sprite {

    private Image image;
    private int x, y, transform;
    public short width, height;

    public Sprite(int resourceId) {
        this(GameScreen.getResourceBytes(resourceId));
    }

    public Sprite(String name) {
        this(GameScreen.getResourceByName(name));
    }

    public Sprite(byte[] png) {
        image = Image.createImage(png, 0, png.length);
        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }

    /**
     * A mutable blank image of the given size, which getGraphics can draw into.
     */
    public Sprite(int w, int h) {
        image = Image.createImage(w, h);
        width = (short) w;
        height = (short) h;
    }

    public Sprite(Sprite sheet, int x, int y, int w, int h) {
        this(sheet, x, y, w, h, 0);
    }

    public Sprite(Sprite sheet, int x, int y, int w, int h, int transform) {
        // Offsets add to the sheet's own origin, so nested regions stay in image coordinates; the
        // sheet's transform is not carried over.
        image = sheet.image;
        this.x = sheet.x + x;
        this.y = sheet.y + y;
        this.transform = transform;
        width = (short) w;
        height = (short) h;
    }

    public Graphics getGraphics() {
        return image.getGraphics();
    }

    public void draw(Graphics g, int x, int y) {
        draw(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        g.drawRegion(image, this.x, this.y, width, height, transform, x, y, anchor);
    }

    /**
     * Draws with the given transform instead of the stored one, always anchored top-left.
     */
    public void drawTransformed(Graphics g, int x, int y, int transform) {
        g.drawRegion(image, this.x, this.y, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public Sprite[] split(int n) {
        Sprite[] parts = new Sprite[n];
        // Integer division: for a width of 50 and n = 3, each frame is 16 wide and the last 2
        // columns are never used.
        int w = width / n;
        for (int i = 0; i < n; i++) {
            parts[i] = new Sprite(this, i * w, 0, w, height);
        }
        return parts;
    }
}
