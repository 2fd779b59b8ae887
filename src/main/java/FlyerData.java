/*
 * Loads a binary resource of count-prefixed short tables into static arrays. loadFlyerData opens
 * the resource and runs five readers in a fixed order, each reading its section of the stream
 * where the previous one stopped. Each section is a group count, then for each group an entry
 * count and that many entries. Entries are four, fourteen, five or three shorts wide, or a row of
 * single bytes. Only the rows and paths sections are stored in the static fields rowData and
 * paths.
 */
import java.io.DataInputStream;

public final class FlyerData {
    public static short[][] rowData;
    public static short[][][] paths;

    public static final void loadFlyerData() {
        DataInputStream stream = null;

        try {
            stream = Game.openResource("flyer.bin");
            // The order of these calls must match the file: every reader takes its counts from the
            // current stream position, so skipping or reordering one misaligns all later reads.
            readPoints(stream);
            readHitBoxes(stream);
            readFrames(stream);
            rowData = readRows(stream);
            paths = readPaths(stream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (Exception closing) {
                // the stream never opened
            }
        }

    }

    /**
     * Example: a group count of 1, an entry count of 2 and then ten shorts yield one group of two
     * five-short entries.
     */
    private static short[][][] readFrames(DataInputStream stream) throws Exception {
        short groupCount = stream.readShort();
        short[][][] groups = new short[groupCount][][];

        for(int i = 0; i < groupCount; ++i) {
            short entryCount = stream.readShort();
            short[][] entries = new short[entryCount][];

            for(int j = 0; j < entryCount; ++j) {
                short[] entry = new short[5];
                entry[0] = stream.readShort();
                entry[1] = stream.readShort();
                entry[2] = stream.readShort();
                entry[3] = stream.readShort();
                entry[4] = stream.readShort();
                entries[j] = entry;
            }

            groups[i] = entries;
        }

        return groups;
    }

    private static short[][][] readHitBoxes(DataInputStream stream) throws Exception {
	// Counts are signed shorts, so a stored count above 32767 reads as negative and the array
	// allocation throws.
	short groupCount = stream.readShort();
	short[][][] groups = new short[groupCount][][];

	for (int i = 0; i < groupCount; i++) {
	    short entryCount = stream.readShort();
	    short[][] entries = new short[entryCount][];

	    for (int j = 0; j < entryCount; j++) {
	        // Fourteen shorts are read per entry, and only index 4 is adjusted after reading; for
	        // example -90 is stored as 270.
	        short[] entry = new short[14];
	        entry[0] = stream.readShort();
	        entry[1] = stream.readShort();
	        entry[2] = stream.readShort();
	        entry[3] = stream.readShort();
	        entry[4] = stream.readShort();
	        if (entry[4] < 0) {
			entry[4] = (short)(entry[4] + 360); // negative values are shifted by a full turn
	        }
	        entry[5] = stream.readShort();
	        entry[6] = stream.readShort();
	        entry[7] = stream.readShort();
	        entry[8] = stream.readShort();
	        entry[9] = stream.readShort();
	        entry[10] = stream.readShort();
	        entry[11] = stream.readShort();
	        entry[12] = stream.readShort();
	        entry[13] = stream.readShort();
	        entries[j] = entry;
	    }
	    groups[i] = entries;
	}
    return groups;
    }

    private static short[][][] readPoints(DataInputStream stream) throws Exception {
	    short groupCount = stream.readShort();
	    short[][][] groups = new short[groupCount][][];

	    for (int i = 0; i < groupCount; i++) {
	        short entryCount = stream.readShort();
	        short[][] entries = new short[entryCount][];

	        for (int j = 0; j < entryCount; j++) {
	            // Four shorts are read per entry, so a group of n entries takes 2 + 8n bytes of
	            // the stream.
	            short[] entry = new short[4];
	            entry[0] = stream.readShort();
	            entry[1] = stream.readShort();
	            entry[2] = stream.readShort();
	            entry[3] = stream.readShort();
	            entries[j] = entry;
	        }
	        groups[i] = entries;
	    }

    return groups;
    }

    private static short[][][] readPaths(DataInputStream stream) throws Exception {
        short groupCount = stream.readShort();
        short[][][] groups = new short[groupCount][][];

	    for (int i = 0; i < groupCount; i++) {
	        short entryCount = stream.readShort();
	        short[][] entries = new short[entryCount][];

	        for (int j = 0; j < entryCount; j++) {
		        System.out.println("");
		        // Each entry is 3 shorts. The result is stored into paths by loadFlyerData.
		        short[] entry = new short[3];
                entry[0] = stream.readShort();
                entry[1] = stream.readShort();
                entry[2] = stream.readShort();
	            entries[j] = entry;
             }
		  groups[i] = entries;
         }

    return groups;
    }

    // Each row holds twice the stored count of byte values
    private static short[][] readRows(DataInputStream stream) throws Exception {
	short rowCount = stream.readShort();
	short[][] rows = new short[rowCount][];

	for (int i = 0; i < rowCount; i++) {
	    // A stored count of 5 gives 10 values to read.
	    int valueCount = stream.readShort() << 1;
	    short[] row = new short[valueCount];

	    for (int j = 0; j < valueCount; j++) {
	        // readByte is signed, so each stored value lies in -128..127.
	        row[j] = stream.readByte();
	    }
	    rows[i] = row;
	}

        return rows;
    }
}
