import javax.microedition.lcdui.Graphics;

/**
 * The shared drawing surface behind GameScreen.getPainter(): the Graphics of the frame being drawn
 * and an origin that every drawing call is relative to. drawFrame moves the origin to the sprite
 * and puts the old one back afterwards.
 */
public final class Painter {
    /**
     * graphics is null until setGraphics is called; every drawing call needs it bound first.
     */
    private Graphics graphics;
    private int originX;
    private int originY;

    /** Binds the painter to the Graphics of the frame about to be drawn. */
    public final void setGraphics(Graphics g) {
        graphics = g;
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    public final int getOriginX() {
        return originX;
    }

    public final int getOriginY() {
        return originY;
    }

    /** Sets the origin; callers pass the values they read before to put it back. */
    public final void restoreOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public final void fillRect(int x, int y, int w, int h) {
        // Every coordinate is shifted by the origin, so callers draw in the current sprite's
        // space.
        graphics.fillRect(originX + x, originY + y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(originX + x, originY + y, w, h);
    }

    /**
     * Draws a loaded image handle. The transform is a Sprite.TRANS_* value of MIDP (1 flips
     * vertically, 2 mirrors, 3 does both).
     */
    public final void drawImage(Dimension image, int x, int y, int transform, int anchor) {
        // The region is the handle's full width and height. These must not exceed the image, or
        // drawRegion throws IllegalArgumentException.
        graphics.drawRegion(image.image, 0, 0, image.width, image.height, transform,
                originX + x, originY + y, anchor);
    }

    /** Closed outline through count points, stored as x, y pairs from data[offset]. */
    public final void drawPolygon(int[] data, int offset, int count) {
        for (int i = 0; i < count; i++) {
            // Point i is at offset + 2i. The modulo joins the last point back to the first: a
            // count of 3 draws 0-1, 1-2 and 2-0. A count of 0 draws nothing.
            int a = offset + (i << 1);
            int b = offset + (((i + 1) % count) << 1);
            graphics.drawLine(originX + data[a], originY + data[a + 1],
                    originX + data[b], originY + data[b + 1]);
        }
    }

    /** Filled shape made of count triangles, six coordinates each from data[offset]. */
    public final void fillPolygon(int[] data, int offset, int count) {
        // Triangle k takes data[offset + 6k .. offset + 6k + 5].
        for (int i = offset; i < offset + count * 6; i += 6) {
            graphics.fillTriangle(originX + data[i], originY + data[i + 1],
                    originX + data[i + 2], originY + data[i + 3],
                    originX + data[i + 4], originY + data[i + 5]);
        }
    }
}
