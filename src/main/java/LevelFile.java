import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A level read from a file in the JAR (big-endian): u8 layer count, then per layer u8 type and
 * type 0 (tiles): u16 columns, u16 rows, u16 tile width, u16 tile height, columns * rows u8 tile
 * numbers (row-major, numbers of the IndexHandler, 0 = none);
 * type 1 (objects): u16 count, then per object u8 kind and kind 0 (SceneryObject): s32 animation
 * id, s32 x, s32 y, s32 type, u8 active; kind 1: a 50-byte RecordData.
 * The file is read as a stream, as RecordData reads itself from one; reader is not needed here.
 */
public final class LevelFile {
    LevelEntry[] entries;

    public LevelFile(String file, ByteReader reader, IndexHandler index) throws IOException {
        InputStream is = LevelFile.class.getResourceAsStream(file);
        // getResourceAsStream returns null for a missing file; this turns that into an IOException
        // that names the file.
        if (is == null) {
            throw new IOException(file);
        }
        DataInputStream in = new DataInputStream(is);
        try {
            entries = new LevelEntry[in.readUnsignedByte()];
            for (int i = 0; i < entries.length; i++) {
                LevelEntry entry = new LevelEntry();
                entry.type = in.readUnsignedByte();
                if (entry.type == 0) {
                    TileLayer layer = new TileLayer();
                    layer.columns = in.readUnsignedShort();
                    layer.rows = in.readUnsignedShort();
                    layer.tileWidth = in.readUnsignedShort();
                    layer.tileHeight = in.readUnsignedShort();
                    // The tiles are row-major. With 20 columns, the tile at column 3, row 2 is at
                    // index 2 * 20 + 3 = 43.
                    layer.tiles = new Tile[layer.columns * layer.rows];
                    for (int k = 0; k < layer.tiles.length; k++) {
                        int tile = in.readUnsignedByte();
                        if (tile != 0) {
                            // A 0 leaves the slot null, and number n maps to index n - 1. A number
                            // above the index count throws ArrayIndexOutOfBoundsException.
                            layer.tiles[k] = index.tiles[tile - 1];
                        }
                    }
                    entry.data = layer;
                } else {
                    ObjectLayer layer = new ObjectLayer();
                    layer.items = new TypedRef[in.readUnsignedShort()];
                    for (int k = 0; k < layer.items.length; k++) {
                        // Kind 0 is scenery; any other kind is read as a RecordData.
                        if (in.readUnsignedByte() == 0) {
                            SceneryObject scenery = new SceneryObject();
                            scenery.animationId = in.readInt();
                            // Java evaluates array initializers left to right, so x is read before
                            // y, in file order.
                            scenery.position = new int[]{in.readInt(), in.readInt()};
                            scenery.type = in.readInt();
                            scenery.active = in.readBoolean();
                            layer.items[k] = new TypedRef(scenery);
                        } else {
                            // RecordData reads from the same stream, so it must use exactly its
                            // bytes for the next object to line up.
                            layer.items[k] = new TypedRef(new RecordData(in));
                        }
                    }
                    entry.data = layer;
                }
                entries[i] = entry;
            }
        } finally {
            // The stream is also closed when a short file throws EOFException partway through.
            in.close();
        }
    }
}
