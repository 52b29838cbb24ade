/**
 * Points paid on reaching each level; index 0 is the starting level and pays nothing.
 */
public final class LevelTable {
    /**
     * Indexed by level, so level 3 pays 3000 and level 5 pays 5000.
     */
    static int[] rewards = {0, 1000, 2000, 3000, 4000, 5000};
}
