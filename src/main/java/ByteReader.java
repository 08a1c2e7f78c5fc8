import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Big-endian reader over a range of a byte array (a resource entry or a record), or a writer
 * that collects bytes for a record store. A read past the end of the range throws an
 * ArrayIndexOutOfBoundsException, which the callers take as the end of the record.
 */
public final class ByteReader {

    /** true for a reader over buffer/offset/length, false for a writer over stream */
    public boolean direct;

    /** true when there is no output stream to write to */
    public boolean readOnly;

    /**
     * The range the reader covers is buffer[offset .. offset + length).
     */
    public byte[] buffer;
    public int offset;
    public int length;

    /** read position in buffer */
    private int position;

    public ByteArrayOutputStream stream;
    public DataOutputStream out;

    /** An empty reader, pointed at its data later with {@link #set}. */
    public ByteReader() {
        this.direct = true;
        // Until set is called the range is empty, so every read throws at once.
        this.readOnly = true;
        set(new byte[0], 0, 0);
    }

    /** Reader over b[off .. off + len). */
    public static ByteReader wrap(byte[] b, int off, int len) {
        ByteReader reader = new ByteReader();
        reader.set(b, off, len);
        return reader;
    }

    /** A new writer; its bytes are in stream once written. */
    public static ByteReader getInstance() {
        ByteReader writer = new ByteReader();
        writer.direct = false;
        writer.readOnly = false;
        writer.stream = new ByteArrayOutputStream();
        writer.out = new DataOutputStream(writer.stream);
        return writer;
    }

    /** Points the reader at b[off .. off + len) and rewinds it. */
    public void set(byte[] b, int off, int len) {
        this.buffer = b;
        this.offset = off;
        this.length = len;
        this.position = off;
    }

    public void rewind() {
        position = offset;
    }

    public void skip(int n) {
        // skip does no bounds check; the next read past the end throws.
        position += n;
    }

    private int next() {
        if (position >= offset + length) {
            throw new ArrayIndexOutOfBoundsException("end of record");
        }
        // This returns the signed byte widened to int, so callers mask it with 0xFF.
        return buffer[position++];
    }

    public byte readByte() {
        return (byte) next();
    }

    public int readUnsignedByte() {
        return next() & 0xFF;
    }

    public boolean readBoolean() {
        return next() != 0;
    }

    public short readShort() {
        // The high byte comes first. The low byte is masked so its sign does not spill: 0x01 0xFF
        // gives 0x01FF, not -1.
        int high = next() & 0xFF;
        return (short) ((high << 8) | (next() & 0xFF));
    }

    /** The 16 bits of an unsigned short; callers mask it with 0xFFFF. */
    public short readUnsignedShort() {
        return readShort();
    }

    public int readInt() {
        // Both halves are masked with 0xFFFF, so 0x0001 0xFFFF gives 0x0001FFFF.
        int high = readShort() & 0xFFFF;
        return (high << 16) | (readShort() & 0xFFFF);
    }

    /** A string id, stored as an int. */
    public int readOffset() {
        return readInt();
    }

    /** A length-prefixed modified UTF-8 string, as written by DataOutputStream.writeUTF. */
    public String readUTF() {
        // size counts the 2-byte length prefix as well. The stream is opened at position - 2 to
        // read the prefix again, so a length of 5 gives a size of 7. The bounds check turns a
        // cut-off string into the usual end-of-record exception.
        int size = (readShort() & 0xFFFF) + 2;
        if (position - 2 + size > offset + length) {
            throw new ArrayIndexOutOfBoundsException("end of record");
        }
        try {
            String s = new DataInputStream(new ByteArrayInputStream(buffer, position - 2, size)).readUTF();
            // position is already past the prefix, so only the string bytes are added.
            position += size - 2;
            return s;
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public void writeInt(int v) {
        // A reader has no stream, so writing to it does nothing.
        if (!readOnly) {
            try {
                out.writeInt(v);
            } catch (IOException e) {
            }
        }
    }

    public void writeBoolean(boolean v) {
        if (!readOnly) {
            try {
                out.writeBoolean(v);
            } catch (IOException e) {
            }
        }
    }
}
