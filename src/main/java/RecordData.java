/*
 * Reads one fixed-layout record from a big-endian stream, keeping some fields and reading past the
 * others. The constructor consumes 50 bytes in a set order, so any change to the read sequence
 * shifts every later field.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class RecordData {
    int recordId;
    boolean isActive;
    int count;
    boolean isLocked;
    int value;
    int[] range;
    Sprite target;

    public RecordData(DataInputStream is) throws IOException {
        recordId = is.readInt();
        range = new int[]{is.readInt(), is.readInt()};
        is.readInt();
        is.readInt();
        isActive = is.readByte() != 0;
        is.readInt();
        is.readInt();
        count = is.readInt();
        is.readInt();
        is.readInt();
        isLocked = is.readByte() != 0;
        value = is.readInt();
        is.readInt();
    }
}
