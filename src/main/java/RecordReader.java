/**
 * Reads single fields from a flat short array of fixed-size records, whose size recordSize works
 * out from two Settings flags, and splits a string range at a separator.
 */
public class RecordReader {

    static final int getSlot1(short[] records, int idx) {
        return (records[(idx * recordSize()) + 1]);

    }

    /**
     * Two fields plus one per set flag, so 2, 3 or 4; with one flag set, record 3's slot 1 is
     * records[10].
     */
    static final int recordSize() {
        int check = 2;
        if (Settings.hasExtraSlot)
            check++;
        if (Settings.hasExtraSlot2)
            check++;
        return (check);
    }

    static final int getSlot3(short[] records, int idx) {
        return (records[(idx * recordSize()) + 3]);

    }

    /**
     * Stores from - 1, each separator position and to, and returns the part count, so slices needs
     * count + 1 entries; "a,b" over 0 to 3 gives -1, 1, 3 and returns 2.
     */
    static int splitIndices(String str, int from, int to, char separator, int[] slices) {
        int count = 0;
        int i;

        slices[0] = from - 1;
        for (i = from; i < to; i++) {
            if (str.charAt(i) == separator) {
                count++;
                slices[count] = i;
            }
        }
        count++;
        slices[count] = to;

        return (count);
    }

    static final int getSlot2(short[] records, int idx) {
        return (records[(idx * recordSize()) + 2]);

    }

    /**
     * The offset is 2, or 3 when hasExtraSlot is set.
     */
    static final int getSlot4(short[] records, int idx) {
        int offset = 2;
        if (Settings.hasExtraSlot)
            offset++;
        return (records[((idx) * recordSize() + offset)]);

    }

}
