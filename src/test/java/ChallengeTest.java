/*
 * Plays a challenge between two new avatars by choosing option 1 each turn. It then checks the
 * finished state, the round count, the games tally, the result text and the reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest {
    @Test
    public void challengePlayedToItsResult() {
        // Util.init seeds the random generator from the clock, so the round count is only checked
        // to lie between 2 and 3.
        Util.init();
        final Avatar self = new Avatar();
        final Avatar opponent = new Avatar();
        opponent.setName("Lee");
        Challenge.start(self, opponent);
        assertEquals(1, Challenge.getState());
        assertTrue(Challenge.isActive());
        while (!Challenge.isFinished()) {
            Challenge.choose(1);
        }
        assertEquals(3, Challenge.getState());
        assertTrue(Challenge.getRound() >= 2 && Challenge.getRound() <= 3);
        assertEquals(1, self.getGamesPlayed());
        assertTrue(Challenge.getResultText().indexOf("Lee") >= 0);

        // Command 84.
        self.clearChallenge();
        Challenge.reset();
        assertFalse(Challenge.isActive());
    }
}
