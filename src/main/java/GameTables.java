/**
 * Holds only static lookup tables, with no methods. A few values scale with Util.getBaseUnit and
 * are fixed at class initialization; the rest are literals.
 */
public final class GameTables {
	/**
	 * These three values are derived from the base unit at class load, so Util must be usable before
	 * GameTables is first touched.
	 */
	public static final int scaleFactor = ((Util.getBaseUnit() << 1) << 10) / 15;
	/**
	 * Both equal the base unit divided by 32, so a base of 64 gives 2. scaleFactor is the base
	 * times 2048 / 15, truncated, so a base of 60 gives 8192.
	 */
	public static final int stepSize = Util.getBaseUnit() >> 5;
	public static final int margin = Util.getBaseUnit() >> 5;
	/**
	 * 23 rows of 11 columns; columns 0 and 1 hold only 0 or 1, and row 19 has -1 in column 3.
	 */
	public static final int[][] startAvatarDefs;
	public static final int[][] introLabels;
	/**
	 * Each row has six columns. Columns 2 to 5 use -1 where a row has no entry. Column 0 is 0 in
	 * row 0; the other rows scale with the base unit: row 1 uses 5/6, the rest 1.5 units. Rows whose
	 * column 1 is Integer.MIN_VALUE are exactly those with 2 in column 2.
	 */
	public static final int[][] introParts = new int[][] { { 0, 2000, -1, -1, -1, 14 }, { (5 * Util.getBaseUnit()) / 6, 5000, 0, 589833, -1, 14 }, { (3 * Util.getBaseUnit()) / 2, 500, -1, -1, 0, -1 }, { (3 * Util.getBaseUnit()) / 2, 500, -1, -1, -1, -1 }, { (3 * Util.getBaseUnit()) / 2, Integer.MIN_VALUE, 2, 589834, -1, 1 }, { (3 * Util.getBaseUnit()) / 2, 500, -1, -1, -1, -1 }, { (3 * Util.getBaseUnit()) / 2, Integer.MIN_VALUE, 2, 589835, -1, 1 }, { (3 * Util.getBaseUnit()) / 2, 0, -1, -1, -1, -1 }, { (3 * Util.getBaseUnit()) / 2, 500, -1, -1, 96, -1 }, { (3 * Util.getBaseUnit()) / 2, 500, -1, -1, -1, -1 }, { (3 * Util.getBaseUnit()) / 2, Integer.MIN_VALUE, 2, 589836, -1, 1 }, { (3 * Util.getBaseUnit()) / 2, 500, -1, -1, -1, -1 }, { (3 * Util.getBaseUnit()) / 2, Integer.MIN_VALUE, 2, 589837, -1, 1 }, { (3 * Util.getBaseUnit()) / 2, 0, -1, -1, -1, -1 }, { (3 * Util.getBaseUnit()) / 2, 0, -1, -1, -1, -1 } };
	/**
	 * Four rows of 16 columns, with -1 in columns 5 to 8 of every row.
	 */
	public static final int[][] extraAvatarDefs;
	/**
	 * Rows of lengths 4, 4, 3 and 3 whose entries all lie in 0 to 3; the first two rows are
	 * orderings of 0 to 3.
	 */
	public static final int[][] extraAvatarAwards;
	/**
	 * 15 rows of 15 columns, the same row count as introParts and linkData.
	 */
	public static final int[][] animData;
	/**
	 * 15 rows of varying length, some empty, with entries from 0 to 3.
	 */
	public static final int[][] linkData;
	/**
	 * Six values rising from 0 by 1000.
	 */
	public static final int[] speedSteps = new int[] { 0, 1000, 2000, 3000, 4000, 5000 };

	static {
		startAvatarDefs = new int[][] { { 1, 0, 0, 0, 0, 0, 0, 0, 0, 6, 3 }, { 0, 1, 1, 1, 1, 1, 1, 1, 1, 6, 3 }, { 1, 0, 2, 2, 2, 2, 2, 2, 2, 6, 3 }, { 0, 1, 3, 3, 3, 3, 3, 3, 3, 6, 3 }, { 1, 0, 4, 4, 4, 4, 4, 4, 4, 6, 3 }, { 0, 1, 5, 5, 5, 5, 5, 5, 0, 6, 3 }, { 1, 0, 6, 6, 6, 1, 6, 6, 1, 6, 3 }, { 0, 1, 7, 7, 7, 2, 7, 7, 2, 6, 3 }, { 1, 0, 8, 1, 8, 3, 8, 8, 3, 6, 3 }, { 0, 1, 9, 2, 1, 4, 1, 9, 4, 6, 3 }, { 1, 0, 10, 3, 2, 5, 2, 1, 1, 6, 3 }, { 0, 1, 11, 4, 3, 1, 3, 2, 2, 6, 3 }, { 1, 0, 12, 5, 4, 2, 4, 3, 3, 6, 3 }, { 0, 1, 13, 6, 5, 3, 5, 4, 4, 6, 3 }, { 1, 0, 0, 7, 6, 4, 6, 5, 0, 6, 3 }, { 0, 1, 12, 4, 7, 5, 7, 6, 1, 6, 3 }, { 1, 0, 2, 1, 0, 0, 8, 7, 2, 6, 3 }, { 0, 1, 3, 2, 1, 1, 0, 8, 3, 6, 3 }, { 1, 0, 4, 3, 2, 2, 1, 9, 4, 6, 3 }, { 0, 0, 6, -1, 0, 4, 3, 1, 0, 0, 1 }, { 1, 1, 2, 1, 1, 0, 0, 0, 0, 6, 3 }, { 1, 1, 11, 4, 3, 1, 3, 2, 0, 2, 0 }, { 0, 1, 1, 0, 7, 5, 7, 6, 0, 2, 1 } };
		introLabels = new int[][] { { 21, 589830 }, { 22, 589831 }, { 19, 589832 } };
		extraAvatarDefs = new int[][] { { 1, 1, 3, 1, 5, -1, -1, -1, -1, 6, 0, 1, 458765, 458759, 5, 107290 }, { 0, 0, 2, 2, 2, -1, -1, -1, -1, 6, 1, 2, 458766, 458760, 4, 14801 }, { 1, 0, 1, 6, 3, -1, -1, -1, -1, 6, 0, 4, 458763, 458761, 4, 29035 }, { 0, 1, 0, 2, 4, -1, -1, -1, -1, 6, 1, 7, 458764, 458762, 2, 5790 } };
		extraAvatarAwards = new int[][] { new int[] { 0, 1, 2, 3 }, new int[] { 1, 0, 3, 2 }, new int[] { 2, 1, 0 }, new int[] { 1, 3, 2 } };
		animData = new int[][] { { 1, 0, 0, 1, 1, -1, -1, 0, -1, 6, 3, -1, 262169, 262154, 1 }, { 0, 0, 2, 1, 1, -1, 1, -1, -1, 6, 3, -1, 262170, 262155, 1 }, { 1, 1, 1, 2, 2, -1, -1, 2, -1, 6, 3, -1, 262171, 262156, 0 }, { 1, 1, 3, 3, 3, -1, 3, -1, -1, 6, 3, -1, 262172, 262157, 0 }, { 0, 0, 13, 4, 4, -1, -1, 4, -1, 6, 3, -1, 262173, 262158, 0 }, { 1, 0, 4, 5, 5, -1, -1, -1, -1, 6, 3, -1, 262174, 262159, 0 }, { 1, 1, 7, 6, 6, -1, 6, 6, -1, 6, 3, -1, 262175, 262160, 0 }, { 0, 1, 6, 7, 7, -1, 7, -1, -1, 6, 3, -1, 262176, 262161, 0 }, { 0, 0, 2, 1, 6, -1, 8, 8, -1, 6, 3, -1, 262177, 262162, 0 }, { 1, 0, 10, 2, 1, -1, -1, -1, -1, 0, 1, -1, 262178, 262163, 0 }, { 0, 1, 8, 3, 2, -1, 0, 1, -1, 6, 3, -1, 262179, 262164, 0 }, { 1, 1, 11, 4, 3, -1, -1, -1, -1, 6, 3, -1, 262180, 262165, 0 }, { 0, 0, 9, 5, 4, -1, 4, 3, -1, 6, 3, -1, 262181, 262166, 0 }, { 0, 0, 13, 6, 5, -1, 5, -1, -1, 2, 1, -1, 262182, 262167, 0 }, { 1, 1, 12, 0, 0, -1, -1, 0, -1, 6, 3, -1, 262183, 262168, 0 } };
		linkData = new int[][] { new int[] { 0, 2, 1 }, new int[] { 1, 2 }, new int[] { 0, 3 }, new int[] { 1, 3 }, new int[] { 2, 1 }, new int[] { 1 }, new int[] { 2 }, new int[] { 0 }, new int[] { 1, 0 }, new int[] { 0 }, new int[] { 0, 1 }, new int[0], new int[] { 1 }, new int[0], new int[0] };
	}

	/**
	 * Five rising values, the same count as upgradeCosts.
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
	 * 36 entries, zero at indices 3, 6, 12, 15, 21, 24, 30 and 33. The field is not final, so it
	 * can be reassigned at run time.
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
