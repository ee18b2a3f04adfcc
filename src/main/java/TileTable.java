/**
 * Static tile rows and two gaps derived from the screen width.
 */
class TileTable {
    public static final int centerGap = ScreenConstants.screenWidth - 40;
    static final int narrowGap = ScreenConstants.screenWidth - 10;
    /**
     * 34 rows of four ints. The second value is always 0 to 3, and the last two are either both -1
     * or both set, with the fourth then equal to the second.
     */
    static int[][] tileData = {{227, 0, -1, -1}, {227, 2, -1, -1}, {227, 1, -1, -1}, {227, 3, -1, -1}, {229, 0, -1, -1}, {229, 2, -1, -1}, {229, 1, -1, -1}, {229, 3, -1, -1}, {229, 0, -1, -1}, {229, 2, -1, -1}, {229, 1, -1, -1}, {229, 3, -1, -1}, {230, 0, -1, -1}, {230, 2, -1, -1}, {230, 1, -1, -1}, {230, 3, -1, -1}, {623, 0, -1, -1}, {623, 2, -1, -1}, {623, 1, -1, -1}, {623, 3, -1, -1}, {633, 0, -1, -1}, {633, 2, -1, -1}, {633, 1, -1, -1}, {633, 3, -1, -1}, {632, 0, 139, 0}, {632, 2, 140, 2}, {632, 1, 141, 1}, {632, 3, 142, 3}, {624, 0, 628, 0}, {624, 0, 625, 0}, {624, 2, 629, 2}, {624, 1, 630, 1}, {624, 0, 627, 0}, {306, 0, -1, -1}};
    public static final int[] emptyIntArray = new int[0];
}
