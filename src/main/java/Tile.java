import javax.microedition.lcdui.Image;

/**
 * One kind of map tile; every cell of a tile layer with that tile number shares it.
 */
public final class Tile {
    /**
     * One object serves every cell with this tile number; LevelTest expects it non-null for each
     * one.
     */
    Image image;
}
