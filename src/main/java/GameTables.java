public final class GameTables {
	/**
	 * Both factors are derived from the base unit at class load, so Util must be usable before
	 * GameTables is first touched.
	 */
	public static final int scaleFactor = ((Util.getBaseUnit() << 1) << 10) / 15;
	public static final int stepSize = Util.getBaseUnit() >> 5;
	public static final int margin = Util.getBaseUnit() >> 5;
	public static final int[][] tileData;
	public static final int[][] itemData;
	/**
	 * Each row has six columns. Columns 2 to 5 use -1 where a row has no entry. Rows without an
	 * entry in column 0 scale with the base unit: most use 1.5 units, row 1 uses 5/6. Rows whose
	 * column 1 is Integer.MIN_VALUE are exactly those with 2 in column 2.
	 */
	public static final int[][] enemyData = new int[][] { { 0, 2000, -1, -1, -1, 14 }, { (5 * Util.getBaseUnit()) / 6, 5000, 0, 589833, -1, 14 }, { (3 * Util.getBaseUnit()) / 2, 500, -1, -1, 0, -1 }, { (3 * Util.getBaseUnit()) / 2, 500, -1, -1, -1, -1 }, { (3 * Util.getBaseUnit()) / 2, -2147483648, 2, 589834, -1, 1 }, { (3 * Util.getBaseUnit()) / 2, 500, -1, -1, -1, -1 }, { (3 * Util.getBaseUnit()) / 2, -2147483648, 2, 589835, -1, 1 }, { (3 * Util.getBaseUnit()) / 2, 0, -1, -1, -1, -1 }, { (3 * Util.getBaseUnit()) / 2, 500, -1, -1, 96, -1 }, { (3 * Util.getBaseUnit()) / 2, 500, -1, -1, -1, -1 }, { (3 * Util.getBaseUnit()) / 2, -2147483648, 2, 589836, -1, 1 }, { (3 * Util.getBaseUnit()) / 2, 500, -1, -1, -1, -1 }, { (3 * Util.getBaseUnit()) / 2, -2147483648, 2, 589837, -1, 1 }, { (3 * Util.getBaseUnit()) / 2, 0, -1, -1, -1, -1 }, { (3 * Util.getBaseUnit()) / 2, 0, -1, -1, -1, -1 } };
	public static final int[][] spriteData;
	public static final int[][] pathData;
	public static final int[][] animData;
	public static final int[][] linkData;
	/**
	 * Evenly spaced steps of 1000, from 0 to 5000.
	 */
	public static final int[] speedSteps = new int[] { 0, 1000, 2000, 3000, 4000, 5000 };

	static {
		// Rows have eleven columns. The first two columns alternate 1,0 / 0,1 through row 18, and
		// column 3 holds -1 only in row 19.
		tileData = new int[][] { { 1, 0, 0, 0, 0, 0, 0, 0, 0, 6, 3 }, { 0, 1, 1, 1, 1, 1, 1, 1, 1, 6, 3 }, { 1, 0, 2, 2, 2, 2, 2, 2, 2, 6, 3 }, { 0, 1, 3, 3, 3, 3, 3, 3, 3, 6, 3 }, { 1, 0, 4, 4, 4, 4, 4, 4, 4, 6, 3 }, { 0, 1, 5, 5, 5, 5, 5, 5, 0, 6, 3 }, { 1, 0, 6, 6, 6, 1, 6, 6, 1, 6, 3 }, { 0, 1, 7, 7, 7, 2, 7, 7, 2, 6, 3 }, { 1, 0, 8, 1, 8, 3, 8, 8, 3, 6, 3 }, { 0, 1, 9, 2, 1, 4, 1, 9, 4, 6, 3 }, { 1, 0, 10, 3, 2, 5, 2, 1, 1, 6, 3 }, { 0, 1, 11, 4, 3, 1, 3, 2, 2, 6, 3 }, { 1, 0, 12, 5, 4, 2, 4, 3, 3, 6, 3 }, { 0, 1, 13, 6, 5, 3, 5, 4, 4, 6, 3 }, { 1, 0, 0, 7, 6, 4, 6, 5, 0, 6, 3 }, { 0, 1, 12, 4, 7, 5, 7, 6, 1, 6, 3 }, { 1, 0, 2, 1, 0, 0, 8, 7, 2, 6, 3 }, { 0, 1, 3, 2, 1, 1, 0, 8, 3, 6, 3 }, { 1, 0, 4, 3, 2, 2, 1, 9, 4, 6, 3 }, { 0, 0, 6, -1, 0, 4, 3, 1, 0, 0, 1 }, { 1, 1, 2, 1, 1, 0, 0, 0, 0, 6, 3 }, { 1, 1, 11, 4, 3, 1, 3, 2, 0, 2, 0 }, { 0, 1, 1, 0, 7, 5, 7, 6, 0, 2, 1 } };
		itemData = new int[][] { { 21, 589830 }, { 22, 589831 }, { 19, 589832 } };
		spriteData = new int[][] { { 1, 1, 3, 1, 5, -1, -1, -1, -1, 6, 0, 1, 458765, 458759, 5, 107290 }, { 0, 0, 2, 2, 2, -1, -1, -1, -1, 6, 1, 2, 458766, 458760, 4, 14801 }, { 1, 0, 1, 6, 3, -1, -1, -1, -1, 6, 0, 4, 458763, 458761, 4, 29035 }, { 0, 1, 0, 2, 4, -1, -1, -1, -1, 6, 1, 7, 458764, 458762, 2, 5790 } };
		// Rows have different lengths, so index by each row's own length.
		pathData = new int[][] { new int[] { 0, 1, 2, 3 }, new int[] { 1, 0, 3, 2 }, new int[] { 2, 1, 0 }, new int[] { 1, 3, 2 } };
		// Rows have fifteen columns. Columns 12 and 13 climb by one per row in two parallel
		// sequences.
		animData = new int[][] { { 1, 0, 0, 1, 1, -1, -1, 0, -1, 6, 3, -1, 262169, 262154, 1 }, { 0, 0, 2, 1, 1, -1, 1, -1, -1, 6, 3, -1, 262170, 262155, 1 }, { 1, 1, 1, 2, 2, -1, -1, 2, -1, 6, 3, -1, 262171, 262156, 0 }, { 1, 1, 3, 3, 3, -1, 3, -1, -1, 6, 3, -1, 262172, 262157, 0 }, { 0, 0, 13, 4, 4, -1, -1, 4, -1, 6, 3, -1, 262173, 262158, 0 }, { 1, 0, 4, 5, 5, -1, -1, -1, -1, 6, 3, -1, 262174, 262159, 0 }, { 1, 1, 7, 6, 6, -1, 6, 6, -1, 6, 3, -1, 262175, 262160, 0 }, { 0, 1, 6, 7, 7, -1, 7, -1, -1, 6, 3, -1, 262176, 262161, 0 }, { 0, 0, 2, 1, 6, -1, 8, 8, -1, 6, 3, -1, 262177, 262162, 0 }, { 1, 0, 10, 2, 1, -1, -1, -1, -1, 0, 1, -1, 262178, 262163, 0 }, { 0, 1, 8, 3, 2, -1, 0, 1, -1, 6, 3, -1, 262179, 262164, 0 }, { 1, 1, 11, 4, 3, -1, -1, -1, -1, 6, 3, -1, 262180, 262165, 0 }, { 0, 0, 9, 5, 4, -1, 4, 3, -1, 6, 3, -1, 262181, 262166, 0 }, { 0, 0, 13, 6, 5, -1, 5, -1, -1, 2, 1, -1, 262182, 262167, 0 }, { 1, 1, 12, 0, 0, -1, -1, 0, -1, 6, 3, -1, 262183, 262168, 0 } };
		// Some rows are empty arrays rather than null, so iterating them is a no-op.
		linkData = new int[][] { new int[] { 0, 2, 1 }, new int[] { 1, 2 }, new int[] { 0, 3 }, new int[] { 1, 3 }, new int[] { 2, 1 }, new int[] { 1 }, new int[] { 2 }, new int[] { 0 }, new int[] { 1, 0 }, new int[] { 0 }, new int[] { 0, 1 }, new int[0], new int[] { 1 }, new int[0], new int[0] };
	}
}
