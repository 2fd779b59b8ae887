/*
 * Reads a count, then that many records from a DataInputStream into the static entries array,
 * keeping only each record's byte payload and reading past the byte and two UTF strings before it.
 * Each entry holds up to 15 payload bytes preset to -1, with dataLength counting how many the
 * stream filled.
 */
import java.io.DataInputStream;

public final class ScriptEntry {

    public static short entryCount;
    public static ScriptEntry[] entries;
    public short dataLength = 0;
    public byte[] data = new byte[15];

    /** Load entries from the data stream. */
    public static final void loadEntries(DataInputStream dis)
            throws Exception {
        short count = dis.readShort();
        entries = new ScriptEntry[count];
        entryCount = 0;

        for (int i = 0; i < count; i++) {
            ScriptEntry e = new ScriptEntry();
            entries[entryCount++] = e;
            dis.readByte();    // skip
            dis.readUTF();     // skip
            dis.readUTF();     // skip

            short len = dis.readShort();
            for (int j = 0; j < len; j++) {
                e.data[e.dataLength++] = dis.readByte();
            }
        }
    }

    public ScriptEntry() {
        for (int i = 0; i < 15; i++) data[i] = -1;
    }
}
