/**
 * A duel between the player's avatar and another one. Each round the player picks 1 or 2 and
 * wins the round on guessing the opponent's pick; the first to win two rounds wins the duel.
 * State 0 is idle, 1 waits for the player's pick and 3 is finished.
 */
public final class Challenge {
    private static final int WIN_TEXT = 589924;
    private static final int LOSE_TEXT = 589925;
    private static final int ROUND_WON_TEXT = 589926;
    private static final int ROUND_LOST_TEXT = 589927;
    private static int state;
    private static int round;
    private static boolean roundWon;
    private static Avatar self;
    private static Avatar opponent;

    public static void start(final Avatar self, final Avatar opponent) {
        Challenge.self = self;
        Challenge.opponent = opponent;
        // Both scores restart at 0 before the first round.
        self.clearChallenge();
        opponent.clearChallenge();
        round = 0;
        state = 1;
    }

    public static void choose(final int pick) {
        // Picks outside state 1 are ignored, including those made after the duel is finished.
        if (state != 1) {
            return;
        }
        round++;
        // The round is won when the pick equals the random value plus 1. The winner of the last
        // round is the one who reaches 2, so roundWon then also tells the duel's result.
        final Avatar winner = (roundWon = Util.random(2) + 1 == pick) ? self : opponent;
        if (++winner.challengeScore == 2) {
            self.addGame(roundWon);
            state = 3;
        }
    }

    public static int getState() {
        return state;
    }

    public static boolean isActive() {
        return state != 0;
    }

    /** The last round played, 1 for the first. */
    public static int getRound() {
        return round;
    }

    public static boolean isFinished() {
        return state == 3;
    }

    public static String getResultText() {
        final int id;
        // A finished duel uses the duel texts, otherwise the round texts. Both are formatted with
        // the opponent's name and the round number.
        if (state == 3) {
            id = roundWon ? WIN_TEXT : LOSE_TEXT;
        } else {
            id = roundWon ? ROUND_WON_TEXT : ROUND_LOST_TEXT;
        }
        return Platform.format(Platform.getText(id), new String[] {opponent.getName(), Integer.toString(round)});
    }

    public static void reset() {
        state = 0;
        round = 0;
        self = null;
        opponent = null;
    }
}
