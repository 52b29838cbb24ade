import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The look and progress of a player or of another avatar in the hub. Items are ShopCatalog rows
 * by category 0-8. Categories 0 and 2 are the arm piece and 1 and 3 the hand piece of gender 0
 * and gender 1, so both numbers of a pair name the same slot of the avatar's own gender.
 */
public final class Avatar {
    /** Longest name or status text the edit fields take. */
    static int maxTextLength = 12;
    /** Tasks to finish at each level before the next; the last level has no entry. */
    static int[] levelTable = {2, 3, 3, 4, 4};
    /** Definition columns 2 to 8 hold the items of these categories (the shop tab order). */
    private static final int[] defCategories = {5, 1, 0, 4, 8, 6, 7};
    private static final int TASK_TEXT = 262244;
    private static String taskText;

    private String name = "";
    private String account = "";
    private String statusText = "";
    private String partner = "";
    private int gender;
    private int skin;
    private int pose;
    private int speed;
    private int timer;
    private int category;
    private int level;
    private int points;
    private int tasksDone;
    private int gamesWon;
    private int gamesPlayed;
    // Bits: 1 tier 1, 2 tier 2, 4 partner bonus, 8 invitation sent.
    private int unlocks;
    /**
     * One bit per item in each category. save keeps the low 16 bits, so only items 0 to 15 survive
     * a save.
     */
    private final int[] owned = new int[9];
    /**
     * Nine slots, -1 for none. Slots are written as bytes, so item numbers must stay within -1 to
     * 127.
     */
    private final int[] equipped = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    private final Vector achievements = new Vector();
    /** Rounds won in the running challenge. */
    int challengeScore;

    /**
     * def: gender, skin, the items of defCategories, a column not read here, pose, and in longer
     * rows the preferred map slot, name text, status text, category and score. items index
     * Hud.getAchievementTags() for the achievements held.
     */
    public static Avatar create(final int[] def, final int[] items) {
        final Avatar avatar = new Avatar();
        avatar.gender = def[0];
        avatar.skin = def[1];
        for (int i = 0; i < defCategories.length; i++) {
            avatar.setEquipped(defCategories[i], def[i + 2]);
        }
        // Column 9 and the map slot in column 11 are not read.
        avatar.pose = def[10];
        // Rows of 15 or more columns carry name, status and category; rows of 16 or more also
        // carry the score.
        if (def.length > 14) {
            avatar.name = Platform.getText(def[12]);
            avatar.statusText = Platform.getText(def[13]);
            avatar.category = def[14];
        }
        if (def.length > 15) {
            avatar.points = def[15];
        }
        if (items != null) {
            final int[] tags = Hud.getAchievementTags();
            for (int i = 0; i < items.length; i++) {
                // Each entry of items is an index into tags, not a tag.
                avatar.achievements.addElement(new CatalogEntry(tags[items[i]]));
            }
        }
        return avatar;
    }

    public static void reloadTexts() {
        taskText = Platform.getText(TASK_TEXT);
    }

    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final void setAccount(final String account) {
        this.account = account;
    }

    public final String getStatusText() {
        return statusText;
    }

    public final void setStatusText(final String statusText) {
        this.statusText = statusText;
    }

    public final int getGender() {
        return gender;
    }

    public final void setGender(final int gender) {
        this.gender = gender;
    }

    public final int getSkin() {
        return skin;
    }

    public final void setSkin(final int skin) {
        this.skin = skin;
    }

    /** Pose 0 faces with sprite set 0, poses 1 and 3 with set 1. */
    public final void setPose(final int pose) {
        this.pose = pose;
    }

    public final int getSetIndex() {
        // Poses 0 and 2 give set 0, poses 1 and 3 give set 1.
        return pose & 1;
    }

    /** The body animation: 0 standing, 2 and 4 the two moves. */
    public final int getSpeed() {
        return speed;
    }

    public final void setSpeed(final int speed) {
        this.speed = speed;
    }

    public final void advance(final int ms) {
        timer += ms;
    }

    public final int getTimer() {
        return timer;
    }

    public final void setTimer(final int ms) {
        timer = ms;
    }

    public final int getCategory() {
        return category;
    }

    private int slot(final int category) {
        // Below 4: gender 0 uses slots 0 and 1, gender 1 uses slots 2 and 3. For example, category
        // 0 or 2 with gender 1 gives slot 2. The other gender's slots keep their values.
        return category < 4 ? (category & 1) + (gender << 1) : category;
    }

    /** The item worn in a category, or -1 for none. */
    public final int getEquipped(final int category) {
        return equipped[slot(category)];
    }

    public final void setEquipped(final int category, final int item) {
        equipped[slot(category)] = item;
    }

    public final boolean isOwned(final int category, final int item) {
        // Indexed by the category itself, not by slot, so ownership in categories 0 to 3 stays
        // apart per gender. item must be below 32.
        return (owned[category] >> item & 1) != 0;
    }

    public final void setOwned(final int category, final int item) {
        owned[category] |= 1 << item;
    }

    /** Pays the catalog price and owns the item, or returns false when the points fall short. */
    public final boolean buy(final int category, final int item) {
        // Row column 0 is the price and column 1 the level needed.
        final int price = ShopCatalog.shopItems[category][item][0];
        if (points < price) {
            return false;
        }
        points -= price;
        setOwned(category, item);
        return true;
    }

    /**
     * The cheapest item of this gender's categories that the level allows and that is not owned,
     * as {category, item}, or null. The default arm and hand pieces are never offered.
     */
    public final int[] getNextUnlock() {
        int[] next = null;
        for (int c = 0; c < ShopCatalog.shopItems.length; c++) {
            // Categories 0 and 1 belong to gender 0, and 2 and 3 to gender 1.
            if (c < 4 && c >> 1 != gender) {
                continue;
            }
            for (int i = 0; i < ShopCatalog.shopItems[c].length; i++) {
                final int[] row = ShopCatalog.shopItems[c][i];
                // In the arm and hand categories, item 1 - gender is skipped. The strict < keeps
                // the first of equally cheap items.
                if (!(c < 4 && i == 1 - gender) && row[1] <= level && !isOwned(c, i)
                    && (next == null || row[0] < ShopCatalog.shopItems[next[0]][next[1]][0])) {
                    next = new int[] {c, i};
                }
            }
        }
        return next;
    }

    public final boolean isMaxed() {
        return getNextUnlock() == null;
    }

    public final void confirmPurchase() {
        unlocks |= 8;
    }

    public final int getLevel() {
        return level;
    }

    public final void setLevel(final int level) {
        this.level = level;
    }

    /** True when the level has a next one and all its tasks are done. */
    public final boolean canLevelUp() {
        // For example, level 0 needs 2 tasks done. At level 5 there is no entry, so no further
        // level.
        return level < levelTable.length && tasksDone >= levelTable[level];
    }

    public final void levelUp(final int level) {
        // The new level is one above the argument, not above the current level.
        this.level = level + 1;
        tasksDone = 0;
    }

    public final void addPoints(final int points) {
        this.points += points;
    }

    public final int getScore() {
        return points;
    }

    public final int getGamesWon() {
        return gamesWon;
    }

    public final int getGamesPlayed() {
        return gamesPlayed;
    }

    /** Ends a challenge: one more played, and one more won when won. */
    final void addGame(final boolean won) {
        gamesPlayed++;
        if (won) {
            gamesWon++;
        }
    }

    public final int getTaskCount() {
        // 0 at the last level, so clearTask changes nothing there.
        return level < levelTable.length ? levelTable[level] : 0;
    }

    public final boolean isTaskDone(final int index) {
        return index < tasksDone;
    }

    public final String getTaskName(final int index) {
        if (taskText == null) {
            reloadTexts();
        }
        // For example, index 0 at level 1 gives the arguments "1" and "3".
        return Platform.format(taskText, new String[] {Integer.toString(index + 1), Integer.toString(getTaskCount())});
    }

    /** Marks the next task of the level done. */
    public final void clearTask() {
        if (tasksDone < getTaskCount()) {
            tasksDone++;
        }
    }

    public final void setPartner(final String partner) {
        this.partner = partner;
    }

    public final boolean isPartner(final String nickname) {
        return partner.equals(nickname);
    }

    public final void unlockPartnerBonus() {
        unlocks |= 4;
    }

    public final void unlockTier1() {
        unlocks |= 1;
    }

    public final void unlockTier2() {
        unlocks |= 2;
    }

    public final Vector getAchievements() {
        return achievements;
    }

    public final void addAchievement(final CatalogEntry achievement) {
        achievements.addElement(achievement);
    }

    /** Ends the animation a screen chose. */
    public final void clearSelection() {
        speed = 0;
    }

    public final void clearChallenge() {
        challengeScore = 0;
    }

    /** Restarts the animation clock when the hub is left for the game. */
    public final void prepareQuit() {
        timer = 0;
    }

    public final void save(final DataOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(account);
        out.writeUTF(statusText);
        out.writeUTF(partner);
        // Level, tasks done, gender, skin and unlocks are written as bytes. The field order must
        // match load exactly.
        out.writeByte(gender);
        out.writeByte(skin);
        out.writeByte(level);
        out.writeByte(tasksDone);
        out.writeInt(points);
        out.writeInt(gamesWon);
        out.writeInt(gamesPlayed);
        out.writeByte(unlocks);
        for (int i = 0; i < 9; i++) {
            out.writeShort(owned[i]);
            out.writeByte(equipped[i]);
        }
        // The count goes first so that load knows how many tags follow.
        out.writeByte(achievements.size());
        for (int i = 0; i < achievements.size(); i++) {
            out.writeInt(((CatalogEntry) achievements.elementAt(i)).getTag());
        }
    }

    /** Reads what save wrote. */
    public final void load(final DataInputStream in) throws IOException {
        name = in.readUTF();
        account = in.readUTF();
        statusText = in.readUTF();
        partner = in.readUTF();
        gender = in.readByte();
        skin = in.readByte();
        level = in.readByte();
        tasksDone = in.readByte();
        points = in.readInt();
        gamesWon = in.readInt();
        gamesPlayed = in.readInt();
        // Read back as a signed byte; the four flag bits fit.
        unlocks = in.readByte();
        for (int i = 0; i < 9; i++) {
            owned[i] = in.readShort();
            equipped[i] = in.readByte();
        }
        achievements.removeAllElements();
        for (int n = in.readByte(); n > 0; n--) {
            achievements.addElement(new CatalogEntry(in.readInt()));
        }
    }
}
