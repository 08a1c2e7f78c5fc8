/**
 * Tile map layer: columns * rows cells in row-major order, null where there is no tile.
 */
public final class TileLayer {
    int columns;
    int rows;
    int tileWidth;
    int tileHeight;
    /**
     * Cell (c, r) is tiles[r * columns + c]; with 10 columns, cell (2, 1) is tiles[12].
     */
    Tile[] tiles;
}
