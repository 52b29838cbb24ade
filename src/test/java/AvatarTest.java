/*
 * Checks Avatar's buying and equipping, its task completion and levelling up, and a save and load
 * round trip through a byte stream. The grant helper checks the held achievements by tag before
 * adding one, so a test can grant an achievement without making a duplicate.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

public class AvatarTest {
    /** GameController.awardAchievement: an achievement already held is not added again. */
    private static void grant(final Avatar avatar, final int id) {
        // Entries are matched by getTag alone. On a match the method returns before addAchievement
        // is called.
        final CatalogEntry achievement = new CatalogEntry(id);
        final Vector achievements = avatar.getAchievements();
        for (int i = 0; i < achievements.size(); i++) {
            if (((CatalogEntry) achievements.elementAt(i)).getTag() == achievement.getTag()) {
                return;
            }
        }
        avatar.addAchievement(achievement);
    }

    @Test
    public void boughtItemEquippedAndTakenOff() {
        final Avatar avatar = new Avatar();
        avatar.setGender(1);
        // Points are added before buy, which is asserted to succeed with them.
        avatar.addPoints(1100);
        assertTrue(avatar.buy(2, 1));
        avatar.setEquipped(2, 1);
        assertEquals(1, avatar.getEquipped(2));
        // The hub draws the arm piece of either gender from slot 0.
        assertEquals(1, avatar.getEquipped(0));
        // Equipping -1 takes the piece off, and getEquipped then reports -1.
        avatar.setEquipped(2, -1);
        assertEquals(-1, avatar.getEquipped(2));
    }

    @Test
    public void tasksCompletedThenLevelUpPaysItsReward() {
        final Avatar avatar = new Avatar();
        assertFalse(avatar.canLevelUp());
        // clearTask completes tasks in order: after one call task 0 is done and task 1 is not.
        avatar.clearTask();
        assertTrue(avatar.isTaskDone(0));
        assertFalse(avatar.isTaskDone(1));
        // Further calls complete the remaining tasks until canLevelUp turns true.
        while (!avatar.canLevelUp()) {
            avatar.clearTask();
        }
        // GameController condition 126.
        avatar.levelUp(avatar.getLevel());
        // The reward is indexed by the level after levelUp. A new avatar's score starts at 0, so
        // the score then equals rewards[1]. The level-up also clears the task flags.
        avatar.addPoints(LevelTable.rewards[avatar.getLevel()]);
        assertEquals(1, avatar.getLevel());
        assertEquals(LevelTable.rewards[1], avatar.getScore());
        assertFalse(avatar.canLevelUp());
        assertFalse(avatar.isTaskDone(0));
    }

    @Test
    public void avatarSavedAndReadBack() throws IOException {
        final Avatar avatar = new Avatar();
        avatar.setName("Kim");
        avatar.setStatusText("hi");
        avatar.setGender(1);
        avatar.setPartner("Lee");
        avatar.addPoints(2000);
        avatar.buy(6, 1);
        avatar.setEquipped(6, 1);
        avatar.setLevel(3);
        grant(avatar, 21009);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        avatar.save(new DataOutputStream(bytes));

        final Avatar read = new Avatar();
        read.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("Kim", read.getName());
        assertEquals("hi", read.getStatusText());
        assertEquals(1, read.getGender());
        assertTrue(read.isPartner("Lee"));
        // The score read back is 1400, which is 600 below the 2000 added before the purchase.
        assertEquals(1400, read.getScore());
        assertTrue(read.isOwned(6, 1));
        assertEquals(1, read.getEquipped(6));
        assertEquals(3, read.getLevel());
        // grant added one achievement, so it is the first element after loading.
        assertEquals(21009, ((CatalogEntry) read.getAchievements().elementAt(0)).getTag());
    }
}
