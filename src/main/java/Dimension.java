import javax.microedition.lcdui.Image;

/**
 * A width and height. As an image handle (Sprite.getImage) it also holds the image, which
 * stays null until the image is loaded.
 */
public final class Dimension {
    /**
     * A slice handle gets its width when registered; its height is 0 until the strip is loaded.
     */
    public int width;
    public int height;
    public Image image;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
