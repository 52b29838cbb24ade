/**
 * Holds only static lookup tables. Every array is public and shared, so writing into one changes
 * it for all readers.
 */
public final class GameTables2 {

    /**
     * Five entries, the same length as upgradeCosts.
     */
    public static final int[] upgradeSpeeds = {0x34, 0x3e, 0x46, 0x4e, 0x58};

    // Cost table: 4 rows x 18 columns
    public static final int[][] costTable = {
        {2000,  4500,  1800,  3000,  1000,  2000,  1000,  1800,  1900,  3000,  1200,  1500,  11000, 16000, 6000,  10000, 1400,  2200},
        {2300,  3500,  1000,  1500,  1100,  1700,  900,   1500,  3200,  5000,  900,   1300,  15000, 19000, 1600,  2200,  1500,  2000},
        {4500,  6300,  1300,  2000,  1400,  2200,  1000,  4300,  800,   1400,  1200,  1800,  10000, 13000, 600,   1200,  1000,  1600},
        {1000,  1600,  1100,  2000,  2000,  3200,  700,   1500,  1300,  2000,  500,   900,   12000, 17000, 600,   1200,  1500,  2200}
    };

    // Five pairs of values
    public static final int[] rewardPairs = {
        0x0c, 0x07, 0x15, 0x04, 0x24, 0x02,
        0x34, 0x01, 0x4b, 0x00
    };

    public static final int[] upgradeCosts = {0x3e8, 0x28, 0x50, 0x96, 0x118};

    // Rows of three values each
    public static final int[][] transitions = {
        {0, 1, 3},
        {0, 5, 0},
        {0, 7, -5},
        {1, 1, 2},
        {1, 5, 1},
        {1, 7, 8},
        {2, 1, 5},
        {2, 5, 7},
        {3, 1, 4},
        {3, 5, 6}
    };

    /**
     * Holds 36 entries and is not final, so code can reassign or overwrite it at run time.
     */
    public static int[] delays = {200, 275, 250, 0, 250, 200, 0, 275, 125, 275, 325, 375, 0, 300, 275, 0, 400, 500, 300, 350, 375, 0, 350, 450, 0, 325, 300, 225, 350, 300, 0, 350, 350, 0, 300, 400};

    // Index lists: 4 groups x 9 slots
    public static final int[][][] cellIndices = {
        {{1, 2}, {3, 4}, {5, 6}, {7}, {8, 9}, {0x0a, 0x0b}, {0x0c}, {0x0d, 0x0e}, {0x0f, 0x10}},
        {{0x11, 0x12}, {0x13, 0x14}, {0x15, 0x16}, {0x17}, {0x18, 0x19}, {0x1a, 0x1b}, {0x1c}, {0x1d, 0x1e}, {0x1f, 0x20}},
        {{0x21, 0x22}, {0x23, 0x24}, {0x25, 0x26}, {0x27}, {0x28, 0x29}, {0x2a, 0x2b}, {0x2c}, {0x2d, 0x2e}, {0x2f, 0x30}},
        {{0x31, 0x32}, {0x33, 0x34}, {0x35, 0x36}, {0x37}, {0x38, 0x39}, {0x3a, 0x3b}, {0x3c}, {0x3d, 0x3e}, {0x3f}}
    };

}
