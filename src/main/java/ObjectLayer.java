/**
 * Object layer of a level: SceneryObjects (kind 0) and RecordData objects (kind 1).
 */
public final class ObjectLayer {
    /**
     * There is one entry per object, in file order.
     */
    TypedRef[] items;
}
