/**
 * Declares two constant tables, each of eleven integer pairs whose second values are all negative.
 */
interface DirectionOffsets {
    static final int[][] deltasA = {{-1, -6}, {-3, -50}, {0, -10}, {-17, -20}, {0, -10}, {-1, -6}, {-16, -22}, {-3, -50}, {2, -42}, {3, -48}, {-3, -39}};
    static final int[][] deltasB = {{-1, -6}, {-3, -35}, {4, -17}, {-11, -16}, {4, -17}, {-1, -6}, {-11, -16}, {-3, -35}, {0, -31}, {0, -35}, {-3, -29}};
}
