/**
 * One layer of a level: type 0 has a TileLayer as data, type 1 an ObjectLayer.
 */
public final class LevelEntry {
    /**
     * LevelFile reads any type other than 0 as an object layer.
     */
    int type;
    Object data;
}
