/**
 * Tile index of the levels, read from one resource entry: u8 n, then n s32 image resource ids.
 * Tile number t of a level map (1..n) is image t - 1; 0 is no tile.
 */
public final class IndexHandler {
    Tile[] tiles;

    public IndexHandler(int resId, ByteReader reader) {
        byte[] data = GameScreen.readResourceBytes(resId);
        reader.set(data, 0, data.length);
        // The count is one unsigned byte, at most 255. Tile numbers in a level map must not go
        // above it.
        tiles = new Tile[reader.readUnsignedByte()];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new Tile();
            tiles[i].image = GameScreen.loadImage(reader.readInt());
        }
    }
}
