import javax.microedition.lcdui.Image;

/**
 * An image read from a resource entry that holds PNG bytes (GameScreen.loadImage).
 */
public final class ImageResource {
    public Image image;

    public ImageResource(int resId) {
        // The image is read on construction; Sprite.loadCachedImage keeps one per id.
        image = GameScreen.loadImage(resId);
    }
}
