/*
 * Each test starts from empty FRAMEWORKDATA and settings records and fresh menu fonts and arrows,
 * builds a controller that runs every load step of group 4, and calls it in the order its stage
 * would. The shop tests share enterShop and choose, the save test reads the record back through a
 * second controller, and the language test marks DCSoapFiesta's stages as not loaded through
 * reflection and switches back to the first language in a finally block.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives GameController as its Stage does: loading group 4 (the hub renderer and the shop sprites),
 * building the shop node 13 and the achievement list 69 through the handler callbacks, then the
 * shop command 1, and the FRAMEWORKDATA record read back by a new controller.
 */
public class GameControllerTest {
    private Font2 font;
    private AnimatedSprite[] arrows;

    @BeforeClass
    public static void emulator() {
        Emulator.start();
    }

    @Before
    public void freshStart() throws Exception {
        // Empty records before each test, so points, purchases and a language saved by one test
        // cannot reach the next.
        Platform.saveRecord("FRAMEWORKDATA", null, 0);
        Platform.saveRecord("settings", null, 0);
        font = new Font2(null, null, Font.getFont(32, 0, 8), 0, -1);
        MenuList.setDefaultFonts(font, font, font);
        MenuList.defaultUpArrow = new AnimatedSprite(ResourceLoader.loadFrames(new int[] {3080229, 3080210, -1}, false), true);
        MenuList.defaultDownArrow = new AnimatedSprite(ResourceLoader.loadFrames(new int[] {3080199, 3080204, -1}, false), true);
        MenuList.defaultLeftArrow = new AnimatedSprite(ResourceLoader.loadFrames(new int[] {3080215, 3014663, -1}, false), true);
        MenuList.defaultRightArrow = new AnimatedSprite(ResourceLoader.loadFrames(new int[] {3014685, 3014678, -1}, false), true);
        // The controller gets only the left and right arrows; up and down stay as MenuList
        // defaults.
        arrows = new AnimatedSprite[] {MenuList.defaultLeftArrow, MenuList.defaultRightArrow};
    }

    private GameController start() {
        // No app here; only the language test needs one.
        final GameController controller = new GameController(null, new Font2[] {font, font, font}, arrows);
        // Steps run in order from 0 up to the count getLoadSteps reports for group 4.
        for (int step = 0; step < controller.getLoadSteps(4); step++) {
            controller.loadStep(4, step);
        }
        return controller;
    }

    /** Node 13 as the front-end table builds it (menu 4 13 1, six tabs), then entered from 25. */
    private static MenuList enterShop(final GameController controller) {
        final MenuList shop = new MenuList();
        controller.initMenu(13, shop, 4, 6, 1);
        controller.applyStyle(13, shop, 13);
        controller.populateList(13, shop, 1);
        controller.setupItems(13, shop);
        // Entering from screen 25 comes last, after the list is built, styled, filled and set up.
        controller.onScreenChanged(25, 13, shop);
        return shop;
    }

    /** Selects a row of tab 0 (category 5) and runs the select command on it. */
    private static void choose(final GameController controller, final MenuList shop, final int row) {
        // Tab 0 must be the selected tab so that command 1 acts on its submenu's selected row.
        shop.selectedIndex = 0;
        shop.getSubMenu(0).selectedIndex = row;
        controller.onCommand(13, 1);
    }

    @Test
    public void buysWithEnoughPointsEquipsAndRefusesWithout() {
        final GameController controller = start();
        // Category 5 rows 0 and 1 need level 0; row 0 costs exactly what is paid in.
        controller.addPoints(ShopCatalog.shopItems[5][0][0]);
        final MenuList shop = enterShop(controller);
        // A row reads 0 when not owned, 1 when owned and 2 when equipped, as the assertions below
        // show.
        final int[] rows = shop.getSubMenu(0).itemValues;
        assertEquals(0, rows[0]);

        choose(controller, shop, 0);
        assertEquals("bought and equipped", 2, rows[0]);
        // After a purchase update gives -1; after a refusal it gives 2.
        assertEquals(-1, controller.update(13, shop, 20));

        choose(controller, shop, 0);
        assertEquals("owned, taken off", 1, rows[0]);

        choose(controller, shop, 1);
        assertEquals("no points left: not bought", 0, rows[1]);
        assertEquals("the shop's result for too few points", 2, controller.update(13, shop, 20));
    }

    @Test
    public void grantsEachAchievementOnce() {
        final GameController controller = start();
        controller.awardAchievement(21008);
        // The same id twice must still add only one row to list 69.
        controller.awardAchievement(21008);
        MenuList list = new MenuList();
        controller.initMenu(69, list, 0, 1, 1);
        assertEquals(1, list.itemCount);

        controller.awardAchievement(21009);
        // A new list, since initMenu builds list 69 from the achievements granted so far.
        list = new MenuList();
        controller.initMenu(69, list, 0, 1, 1);
        assertEquals(2, list.itemCount);
    }

    @Test
    public void keepsTheShopInTheSavedRecord() {
        GameController controller = start();
        controller.addPoints(ShopCatalog.shopItems[5][0][0]);
        choose(controller, enterShop(controller), 0);
        // Leaving the shop saves.
        controller.onScreenChanged(13, 26, null);

        // A new controller, so the equipped row can only come from the record saved on leaving.
        controller = start();
        final int[] rows = enterShop(controller).getSubMenu(0).itemValues;
        assertEquals(2, rows[0]);
        assertEquals(0, rows[1]);
    }

    @Test
    public void choosesTheOtherLanguageInTheOptions() throws Exception {
        // An app whose stages are not loaded yet: resume then only switches the language.
        final Field loaded = DCSoapFiesta.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // The field is static, so it is set with a null target.
        loaded.set(null, Boolean.FALSE);
        final GameController controller = new GameController(new DCSoapFiesta(), new Font2[] {font, font, font}, arrows);
        final MenuList languages = new MenuList();
        controller.initMenu(7, languages, 0, 0, 1);
        controller.populateList(7, languages, 1);
        languages.selectedIndex = 1;
        // Command 102 on list 7 switches to the language of the selected row; row 1 gives the
        // German label.
        controller.onCommand(7, 102);
        try {
            assertEquals("Optionen", controller.getLabel(2, 5242888, -1));
        } finally {
            // Switching back to row 0 in finally keeps later tests on the first language even when
            // the assertion fails.
            languages.selectedIndex = 0;
            controller.onCommand(7, 102);
        }
        assertEquals("Options", controller.getLabel(2, 5242888, -1));
    }
}
