/**
 * Holds either a SceneryObject (kind 0) or a RecordData (kind 1).
 */
public final class TypedRef {
    final int kind;
    final Object value;

    private TypedRef(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public TypedRef(SceneryObject item) {
        this(0, item);
    }

    public TypedRef(RecordData record) {
        this(1, record);
    }
}
