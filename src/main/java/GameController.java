/*
 * Acts as the per-screen handler of a menu and screen framework: most public methods take a state
 * number and switch on it, passing the work to Device (gameState), GameEngine (screenRenderer),
 * the Navigator, SmsMenu, Challenge and Hud. The constructor restores two records: "settings"
 * holds the language slot, and "FRAMEWORKDATA" holds musicChoice, then renderer data, then game
 * data. saveState and saveSettings write those records back. Results go back to the caller through
 * update's return value, ahead of which come queued pushResult values and a pending requestBack.
 * onScreenChanged records currentMenu and currentState, and onCommand and updateMusic rely on
 * them, while loadStep stage 4 must run before the shop and task screens use buttonSet, imageRefs
 * and menuIcons.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController implements ScreenHandler {
   /**
    * Number of valid entries at the front of supportedMccs; the constructor compares deviceMcc
    * only against indices 0 to supportedMccCount - 1.
    */
   public static int supportedMccCount = 0;
   /**
    * Holds at most 100 codes; entries at or past supportedMccCount are ignored.
    */
   public static int[] supportedMccs = new int[100];
   /**
    * Parsed value of the first MCC system property found, or -1 when none of the tried names is
    * set.
    */
   private static int deviceMcc;
   /**
    * The constructor looks up the device code only when this and mccMatched are both true.
    */
   public static boolean mccCheckEnabled = false;
   public static String[] countryUrls = new String[100];
   /**
    * Starts true when platform setting 13 exists and is not "nolink". The constructor may then set
    * it false when the device code is not in supportedMccs. It gates many menu rows, texts and
    * layouts below.
    */
   public static boolean mccMatched = Platform.getSetting(13) != null && !Platform.getSetting(13).equals("nolink");
   private DCSoapFiesta app;
   private Image splashImage;
   private Image currentImage;
   /**
    * Milliseconds left on the splash screens 88 and 89. Below 3000 the splash image is shown, and
    * below 0 update returns -2. Key and pointer presses shorten it.
    */
   private int splashTimer;
   private Image backgroundImage;
   private MenuList currentMenu;
   /**
    * State passed to the last onScreenChanged; onSuspend and the music commands read it.
    */
   private int currentState;
   /**
    * Static copy of currentState, updated in the same step.
    */
   public static int activeState;
   /**
    * State before currentState. updateMusic reads it and may reset it to -1.
    */
   private int previousState;
   /**
    * LIFO queue of results that update returns before doing anything else, one per call.
    */
   private Stack resultStack;
   /**
    * Set by onResume and cleared on the next update, which then reselects music for states 106 and
    * 109.
    */
   private boolean justResumed;
   /**
    * Track playing now, or -1 for silence. onResume and setPanelVisible set -1 so the next
    * updateMusic starts a track even if it matches the old one.
    */
   public static int currentMusic = -1;
   /**
    * Chosen language index, or -1 when none is chosen yet. It is stored as byte 0 of the settings
    * record, and checkCondition 114 and isSelectable test it for -1.
    */
   private int selectedSlot;
   public static final boolean isExtendedBuild = Platform.getSetting(6) != null;
   /**
    * True when the navigator reports menu type 4, and later when a navigation result equals 4.
    * getLabel swaps the first row text of state 1 when it is set.
    */
   private boolean isSmallScreen;
   private Navigator stateMachine;
   /**
    * Result of navigator command 2, taken in loadStep stage 2 step 0; it decides whether step 1
    * builds the navigator screens.
    */
   private boolean hasSound;
   /**
    * Language menu of state 6. Key and pointer events there and command 106 read its selection,
    * and command 106 clears it.
    */
   private MenuList pendingMenu;
   /**
    * Language menu of state 7; command 102 reads its selection.
    */
   private MenuList selectedMenu;
   /**
    * When set, the next update that finds no queued result returns 0 and clears it.
    */
   private boolean skipNext;
   /**
    * Loading popup built by setPanelVisible for kind 4 and drawn by drawProgressBar in mode 1.
    */
   private MenuList popupMenu;
   /**
    * Throwaway avatar wearing the next unlockable item, drawn on the loading screen; it is cleared
    * when the panel hides.
    */
   private Avatar previewProfile;
   /**
    * Stays null if the Font2 constructor throws. Commands 104 and 105 also set it to null.
    */
   private Font2 headerFont;
   private Font2[] fonts;
   /**
    * Entries 0 and 1 serve as the left and right arrows in applyStyle.
    */
   private AnimatedSprite[] sharedButtons;
   /**
    * Makes states 95, 65540 and 65541 take two update ticks. The first tick prepares the quit, and
    * the second returns selectedIndex.
    */
   private boolean toggleFlag;
   private Hud listener;
   private GameEngine screenRenderer;
   /**
    * Value that the second tick of the quit states returns.
    */
   private int selectedIndex;
   private Device gameState;
   /**
    * Points added through addPoints since states 30 or 31 were last left; those screens show it in
    * their label.
    */
   private int pointsTotal;
   /**
    * Achievements earned since screen 27 was last left, excluding beginner ones. It is created on
    * the first awardAchievement call.
    */
   private Vector newAchievements;
   private AnimatedSprite buttonPrimary;
   private AnimatedSprite buttonSecondary;
   private AnimatedSprite buttonTertiary;
   private AnimatedSprite buttonQuaternary;
   /**
    * Ten slots, of which loadStep fills 0 to 7. 0 to 5 are shop tab icons, and 6 and 7 are the
    * shop arrows.
    */
   private AnimatedSprite[] buttonSet;
   /**
    * Frames loaded in loadStep stage 4. menuIcons is built from all of them, and indices 4, 5 and
    * 6 serve as the task screen icons.
    */
   private short[][] imageRefs;
   private AnimatedSprite menuIcons;
   private boolean isShiftHeld;
   /**
    * Text ids of the tips the loading popup can show. Non-extended builds get three, extended
    * builds get four, and the second entry depends on mccMatched.
    */
   private static int[] menuLabelIds;
   /**
    * Link opened by commands 12 to 16. isItemVisible, populateList phase 2 for state 40 and
    * initMenu for state 85 refresh it from Device.
    */
   private String newsUrl;
   /**
    * Row of the message chosen by command 63; populateList state 51 loads that message.
    */
   private int selectedMenuIndex;
   /**
    * Title for state 51, built by command 63 from the row's lines and cleared when state 51 exits.
    */
   private String messageTitle;
   /**
    * Selected music option from 0 to 5, where 5 means no menu music. It is the first int of the
    * FRAMEWORKDATA record.
    */
   private int musicChoice;
   public static final boolean isTrialBuild = Platform.getSetting(16) != null;
   /**
    * Digits of a fixed number, entered one key at a time in trial builds to set unlocked.
    */
   private static final char[] codeChars = new Integer(268623).toString().toCharArray();
   /**
    * Trial-only switch for test keys. While it is set, saveState writes nothing.
    */
   public static boolean unlocked;
   /**
    * Position of the next expected digit in codeChars; it resets to 0 after a wrong digit and
    * after the full code.
    */
   private int codeIndex;
   /**
    * Notice shown for bonusTimer milliseconds after the code unlocks, painted over states 26 and
    * 65536.
    */
   private MenuList bonusMenu;
   /**
    * Milliseconds the unlock notice stays up; update counts it down and disposes bonusMenu at
    * zero.
    */
   private int bonusTimer;
   /**
    * Set by command 33 and cleared when stage 4 is released. checkCondition returns it for id 139,
    * and for id 142 in non-extended builds.
    */
   private boolean exitFlag;
   /**
    * True after entering state 96 and false after entering state 25; checkCondition 140 returns
    * it.
    */
   private boolean menuOpen;
   /**
    * Extended builds only: true on entering state 16, false on entering 25 or 96; checkCondition
    * 142 reports it.
    */
   private boolean messageScreenOpen;
   /**
    * Set after a confirmed SMS purchase so that the next phase 2 fill of state 17 clears its text
    * field once.
    */
   private boolean flagAwaitingInput;
   /**
    * Row to scroll to the next time state 25 opens, or -1 for none. It is consumed there and reset
    * on entering state 96.
    */
   private int nextMenuTarget;
   /**
    * getLabel gives the first suffixed label extra text 1 and every later one extra text 0.
    */
   private boolean firstSuffixUsed;
   /**
    * Optional animated background for menus; when it is null, screens fall back to scrolling
    * background kind 2.
    */
   private Background menuBackground;
   /**
    * Name typed on the registration screen; command 53 stores it, command 54 registers it and
    * condition 147 checks its length.
    */
   private String playerNameInput;
   private boolean flagDirty;

   public GameController(DCSoapFiesta app, Font2[] fonts, AnimatedSprite[] sharedButtons) {
      this.splashTimer = 6000;
      this.resultStack = new Stack();
      this.selectedSlot = -1;
      this.isSmallScreen = false;
      this.toggleFlag = true;
      // Interim default; musicChoice is set again to 3 before the saved record is read.
      this.musicChoice = 5;
      this.flagAwaitingInput = false;
      this.nextMenuTarget = -1;
      this.firstSuffixUsed = false;
      this.flagDirty = false;

      try {
         // The code is looked up under seven property names in turn, and the first non-null one is
         // used.
         if (mccCheckEnabled && mccMatched) {
            String property;
            if ((property = System.getProperty("System.MCC")) == null) {
               property = System.getProperty("system.MCC");
            }

            if (property == null) {
               property = System.getProperty("system.mcc");
            }

            if (property == null) {
               property = System.getProperty("MCC");
            }

            if (property == null) {
               property = System.getProperty("mcc");
            }

            if (property == null) {
               property = System.getProperty("device.MCC");
            }

            if (property == null) {
               property = System.getProperty("device.mcc");
            }

            // A property that is not a number throws inside this try. The catch then leaves
            // deviceMcc and mccMatched as they were, so mccMatched stays true.
            deviceMcc = property == null ? -1 : Integer.parseInt(property);
            // Assume no match until the loop finds the device code in the supported list.
            mccMatched = false;

            for (int i = 0; i < supportedMccCount; i++) {
               if (deviceMcc == supportedMccs[i]) {
                  mccMatched = true;
                  break;
               }
            }
         }
      } catch (Exception e) {
      }

      this.app = app;
      this.fonts = fonts;
      this.sharedButtons = sharedButtons;
      this.stateMachine = Platform.getNavigator();
      this.isSmallScreen = this.stateMachine.getMenuType() == 4;

      try {
         // If the font cannot be built, headerFont stays null and the language menus get null
         // header fonts.
         this.headerFont = new Font2(null, null, Font.getFont(32, 0, 8), 0, -1);
      } catch (IOException e) {
      }

      // Label sets differ in length (3 or 4), and setPanelVisible draws a tip index within that
      // length.
      if (!isExtendedBuild) {
         menuLabelIds = new int[]{327684, 327687, 327688};
      } else if (mccMatched) {
         menuLabelIds = new int[]{327684, 327685, 327687, 327688};
      } else {
         menuLabelIds = new int[]{327684, 327686, 327687, 327688};
      }

      currentMusic = -1;
      // With setting 7 the platform's current language is used; with exactly one language, slot 0
      // is used. Otherwise the slot stays -1 so the language screen is offered.
      if (Platform.getSetting(7) != null) {
         this.selectedSlot = Platform.getLanguageIndex();
      } else if (Platform.getLanguages().length == 1) {
         this.selectedSlot = 0;
      }

      byte[] settings;
      // A stored settings record wins over the defaults above. A stored -1 keeps the slot unchosen
      // and does not change the language.
      if ((settings = Platform.loadRecord("settings")) != null) {
         this.selectedSlot = settings[0];
         if (this.selectedSlot != -1) {
            this.app.changeLanguage(this.selectedSlot);
         }
      }

      // Util is initialised before Device and the engine are created.
      Util.init();
      this.gameState = new Device(this);
      TileMap tileMap = new TileMap();
      this.screenRenderer = new GameEngine();
      this.screenRenderer.attachResources(this.gameState, tileMap, this.fonts);
      // Default music option when no saved record exists.
      this.musicChoice = 3;
      byte[] data;
      // The read order (int, renderer, game) must match saveState. An IOException partway through
      // leaves the earlier parts restored and the rest at defaults.
      if ((data = Platform.loadRecord("FRAMEWORKDATA")) != null) {
         try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            this.musicChoice = stream.readInt();
            this.screenRenderer.restoreState(stream);
            this.gameState.load(stream);
         } catch (IOException e) {
         }
      }
   }

   public final void setListener(Hud listener) {
      this.listener = listener;
   }

   /**
    * The music is forced to restart, and the engine recomputes its viewport for a screen that may
    * have changed size.
    */
   public final void onResume() {
      this.justResumed = true;
      currentMusic = -1;
      this.screenRenderer.updateViewport();
   }

   /**
    * Rebuilds the screens a suspend may have dropped. For SMS states 105 and 65538 this happens
    * only in extended builds. For the navigator states 91, 92, 93, 112, 113, 65542 and 65543 the
    * navigator rebuilds its screens. States 89, 90 and 94 rebuild nothing.
    */
   public final void onSuspend() {
      if (this.currentState != 89 && this.currentState != 90 && this.currentState != 94) {
         if (this.currentState != 65538 && this.currentState != 105) {
            if (this.currentState != 65539
               && this.currentState != 107
               && (this.currentState == 93
                  || this.currentState == 91
                  || this.currentState == 65543
                  || this.currentState == 113
                  || this.currentState == 65542
                  || this.currentState == 112
                  || this.currentState == 92)) {
               this.stateMachine.buildScreens();
            }
         } else if (isExtendedBuild) {
            SmsMenu.createScreens();
         }
      }

      // The popup timer restarts on every suspend, whatever the state.
      this.screenRenderer.resetPopupTimer();
   }

   /**
    * The value is boxed so the Stack can hold it; update unboxes it when popping.
    */
   private void pushResult(int value) {
      this.resultStack.push(new Integer(value));
   }

   /**
    * Returns the next navigation result. Values queued by pushResult always come first, one per call,
    * in last-in-first-out order. After that, a pending skipNext uses up one call and returns 0.
    * Otherwise the value is a target chosen by the current state, -2 or -3 from the splash, SMS
    * and navigator screens, or -1 when nothing happened.
    */
   public final int update(int state, MenuList menu, int delta) {
      if (!this.resultStack.isEmpty()) {
         return (Integer)this.resultStack.pop();
      }

      if (this.skipNext) {
         this.skipNext = false;
         return 0;
      }

      // The first tick after onResume() reselects the music for states 106 and 109, because returning
      // from a pause may have stopped it.
      if (this.justResumed) {
         this.justResumed = false;
         if (state == 106 || state == 109) {
            this.updateMusic(state);
         }
      }

      // Menus of types 8, 9, 21, 14, 16 and 13 advance the world frame behind them. State 38 skips
      // that even for those types, and a type 22 menu only animates the background.
      if (menu != null) {
         int type;
         if ((type = menu.menuType) != 8
               && type != 9
               && type != 21
               && type != 14
               && type != 16
               && type != 13
            || state == 38) {
            if (type == 22) {
               this.updateBackground(delta);
            }
         } else {
            this.screenRenderer.updateFrame(delta);
         }
      }

      // Activity states first run their own step. A returned target ends the tick, and otherwise
      // control falls to the second switch and the trial timer.
      switch (state) {
         case 76:
            // The status text screen stays open while its messages go out: each reply is taken
            // and the next request started here.
            this.gameState.update(delta);
            break;
         // Any nonzero frame result from the engine goes straight back as the next target.
         case 96:
         case 106:
         case 108:
         case 109: {
            int result;
            if ((result = this.screenRenderer.updateFrame(delta)) != 0) {
               return result;
            }
            break;
         }
         case 97:
            // Device.update returns 4 or 5 when the activity ends, and any other value keeps it
            // running. Here 5 also levels up before adding 100 points, so the bonus lands after
            // the level check.
            switch (this.gameState.update(delta)) {
               case 4:
                  return 35;
               case 5:
                  this.checkLevelUp();
                  this.gameState.addPoints(100);
                  return 34;
               default:
                  break;
            }
            break;
         case 98:
            switch (this.gameState.update(delta)) {
               case 4:
                  return 38;
               case 5:
                  this.checkLevelUp();
                  return 37;
               default:
                  break;
            }
            break;
         case 99:
            switch (this.gameState.update(delta)) {
               case 4:
                  return 47;
               case 5:
                  // The task is cleared before the level check runs.
                  this.gameState.getProfile().clearTask();
                  this.checkLevelUp();
                  return 46;
               default:
                  break;
            }
            break;
         case 100:
            switch (this.gameState.update(delta)) {
               case 4:
                  return 51;
               case 5:
                  this.checkLevelUp();
                  return 50;
               default:
                  break;
            }
            break;
         case 101:
            switch (this.gameState.update(delta)) {
               case 4:
                  return 56;
               case 5:
                  // The current nickname is stored as the profile's partner before checkLevelUp,
                  // which tests that same nickname.
                  this.gameState.getProfile().setPartner(this.gameState.getNickname());
                  this.checkLevelUp();
                  return 55;
               default:
                  break;
            }
            break;
         // States 104, 110 and 111 map 4 and 5 to targets without any level check.
         case 104:
            switch (this.gameState.update(delta)) {
               case 4:
                  return 62;
               case 5:
                  return 61;
               default:
                  break;
            }
            break;
         case 110:
            switch (this.gameState.update(delta)) {
               case 4:
                  return 44;
               case 5:
                  return 43;
               default:
                  break;
            }
            break;
         case 111:
            switch (this.gameState.update(delta)) {
               case 4:
                  return 40;
               case 5:
                  return 39;
               default:
                  break;
            }
            break;
         default:
            break;
      }

      switch (state) {
         case 88:
         case 89:
            // Example with delta 50 from 6000: after 61 ticks the timer is 2950 and the splash
            // image appears; after 121 ticks it is -50 and -2 is returned.
            this.splashTimer -= delta;
            if (this.splashTimer < 0) {
               return -2;
            }

            if (this.splashTimer < 3000) {
               this.currentImage = this.splashImage;
            }
            break;
         // In extended builds these SMS states end with -3 on any nonzero SMS result. Non-extended
         // builds fall into case 105, where the same check is false, so nothing happens.
         case 90:
         case 94:
         case 65538:
            if (isExtendedBuild) {
               this.updateBackground(delta);
               if (SmsMenu.update(delta) != 0) {
                  return -3;
               }
               break;
            }
         // Only state 105 reaches this in extended builds. SMS result 2 leads to target 65, and
         // result 1 confirms the purchase, marks the state 17 text for clearing, saves and leads
         // to target 64.
         case 105:
            if (isExtendedBuild) {
               int result;
               if ((result = SmsMenu.update(delta)) == 2) {
                  return 65;
               }

               if (result == 1) {
                  this.gameState.getProfile().confirmPurchase();
                  this.flagAwaitingInput = true;
                  this.saveState();
                  return 64;
               }
            }
            break;
         // Any nonzero navigation result ends the screen. State 93 returns -3 and the others -2,
         // and a result of 4 also sets isSmallScreen.
         case 91:
         case 92:
         case 93:
         case 112:
         case 113:
         case 65542:
         case 65543: {
            this.updateBackground(delta);
            int result;
            if ((result = this.stateMachine.updateNavigation(delta)) != 0) {
               this.isSmallScreen = result == 4;
               if (state == 93) {
                  return -3;
               }
               return -2;
            }
            break;
         }
         // The first tick prepares the quit, marks the exit, switches the app to screen 2 and
         // returns -1. The next tick rearms the flag and returns selectedIndex.
         case 95:
         case 65540:
         case 65541:
            if (this.toggleFlag) {
               this.gameState.getProfile().prepareQuit();
               this.listener.markExitRequested();
               this.toggleFlag = false;
               this.app.switchScreen(2);
               break;
            }

            this.toggleFlag = true;
            return this.selectedIndex;
         default:
            break;
      }

      // The notice timer only counts down on ticks that reach this point, so ticks that return a
      // target earlier do not shorten it.
      if (isTrialBuild && this.bonusTimer > 0) {
         this.bonusTimer -= delta;
         if (this.bonusTimer <= 0 && isTrialBuild && this.bonusMenu != null) {
            this.bonusMenu.dispose();
            this.bonusMenu = null;
         }
      }

      return -1;
   }

   /**
    * Level 6 or more unlocks tier 1, plus the partner bonus when the current nickname is the
    * profile's partner; level 21 or more also unlocks tier 2. At level 25, for example, both tiers
    * are unlocked on every call.
    */
   private void checkLevelUp() {
      int level;
      if ((level = this.gameState.getLevel()) >= 6
         && this.gameState.getProfile().isPartner(this.gameState.getNickname())) {
         this.gameState.getProfile().unlockPartnerBonus();
      }

      if (level >= 6) {
         this.gameState.getProfile().unlockTier1();
      }

      if (level >= 21) {
         this.gameState.getProfile().unlockTier2();
      }
   }

   public final void paint(int state, MenuList menu, Graphics graphics) {
      int width = Platform.getWidth();
      int height = Platform.getHeight();
      if (menu != null) {
         int type;
         // Unlike update, type 20 draws the world here and type 13 gets its own branch.
         if ((type = menu.menuType) != 8 && type != 9 && type != 21 && type != 14 && type != 20 && type != 16) {
            if (type == 13) {
               ScrollBackground.forKind(2).paint(graphics, 0, 0, width, height);
               Avatar profile = this.gameState.getProfile();
               // On the shop screen the highlighted item is equipped only for this frame, then the
               // old choice is put back. The preview therefore never changes the saved outfit.
               if (state == 13) {
                  int tab = this.currentMenu.selectedIndex;
                  MenuList subMenu = this.currentMenu.getSubMenu(tab);
                  int category = this.categoryForTab(tab);
                  int item = subMenu.selectedIndex;
                  int shownCategory;
                  // Tab 3 lists category 4 then category 7. With 5 category 4 items, for example,
                  // row 7 shows category 7 item 2.
                  if (category == 4 && item >= ShopCatalog.shopItems[4].length) {
                     item -= ShopCatalog.shopItems[4].length;
                     shownCategory = 7;
                  } else {
                     shownCategory = category;
                  }

                  int equipped = profile.getEquipped(shownCategory);
                  profile.setEquipped(shownCategory, item);
                  this.screenRenderer.paintAvatar(graphics, profile, width >> 1, 0, 3, false);
                  profile.setEquipped(shownCategory, equipped);
                  this.screenRenderer.paintHud(graphics);
               } else {
                  this.screenRenderer.paintAvatar(graphics, profile, width >> 1, 0, 3, false);
               }
            } else if (type == 22) {
               this.paintBackground(graphics, state);
            }
         } else {
            this.screenRenderer.paintWorld(graphics);
         }
      }

      // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the images are centred on the screen.
      switch (state) {
         case 88:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(this.currentImage, width >> 1, height >> 1, 3);
            return;
         case 89: {
            int screenWidth = Platform.getWidth();
            int screenHeight = Platform.getHeight();
            // A gradient with the same start and end colour, so the screen is filled with one
            // colour behind the background image.
            MenuList.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 16777215, 16777215, 3);
            graphics.drawImage(this.backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
            return;
         }
         case 90:
         case 94:
         case 105:
         case 65538:
            if (isExtendedBuild) {
               this.paintBackground(graphics, state);
               SmsMenu.paint(graphics);
            }
            break;
         case 91:
         case 92:
         case 93:
         case 112:
         case 113:
         case 65542:
         case 65543:
            this.paintBackground(graphics, state);
            // The navigator screen is drawn only while navigation is enabled, not finished and has
            // a current screen.
            if (this.stateMachine.enabled && !this.stateMachine.finished) {
               if (this.stateMachine.currentScreen != null) {
                  this.stateMachine.currentScreen.paintAt(graphics, 0, 0);
               }
            }

            return;
         case 96:
         case 108:
            this.screenRenderer.paintWorld(graphics);
            return;
         case 97:
         case 98:
         case 99:
         case 100:
         case 101:
         case 104:
         case 110:
         case 111:
            // All Device activity states draw the same scrolling background before Device paints
            // its own content.
            ScrollBackground.forKind(0).paint(graphics, 0, 0, width, height);
            this.gameState.paint(graphics);
            return;
         case 106:
         case 109:
            this.screenRenderer.paintWorld(graphics);
            return;
         default:
            break;
      }
   }

   /**
    * Runs on every screen switch. It clears the profile selection, ends pending Device outcomes
    * when leaving the activity range and picks the engine mode. It then handles leaving and
    * entering specific states and finally updates music and the current state.
    */
   public final void onScreenChanged(int previous, int state, MenuList menu) {
      this.gameState.getProfile().clearSelection();
      // A screen that is no activity of Device (97-111) ends the outcome of the requests made
      // before it, so a refused status text or stats request is not the next activity's outcome.
      if (state < 97 || state > 111) {
         this.gameState.update(0);
      }
      // Engine mode by screen: 38 gives 1 and 96 gives 0. Menu type 8 gives 3, 14 and 20 give 1,
      // and 9, 21 and 16 give 2. The switch below may override this for states 10, 106, 109 and
      // 108.
      if (state == 38) {
         this.screenRenderer.setState(1, state);
      } else if (state == 96) {
         this.screenRenderer.setState(0, state);
      } else if (menu != null) {
         if (menu.menuType == 8) {
            this.screenRenderer.setState(3, state);
         } else if (menu.menuType != 14 && menu.menuType != 20) {
            if (menu.menuType == 9 || menu.menuType == 21 || menu.menuType == 16) {
               this.screenRenderer.setState(2, state);
            }
         } else {
            this.screenRenderer.setState(1, state);
         }
      }

      // Leaving the shop (13) saves the outfit and purchases.
      if (previous == 13) {
         this.saveState();
      }

      // Leaving screens 2 and 38 stores the language slot.
      if (previous == 2 || previous == 38) {
         this.saveSettings();
      }

      // The points total shown on 30 and 31 starts again from 0 once they close.
      if (previous == 30 || previous == 31) {
         this.pointsTotal = 0;
      }

      // isShiftHeld is true only when 144 is entered from 40; condition 120 reports it.
      if (state == 144) {
         if (previous == 40) {
            this.isShiftHeld = true;
         } else {
            this.isShiftHeld = false;
         }
      }

      // Achievements are announced on 27 once, then forgotten.
      if (previous == 27) {
         this.newAchievements.removeAllElements();
      }

      if (isExtendedBuild) {
         if (state == 16) {
            this.messageScreenOpen = true;
         } else if (state == 25 || state == 96) {
            this.messageScreenOpen = false;
         }
      }

      switch (state) {
         case 10:
            this.screenRenderer.setState(5, state);
            break;
         case 16:
            if (previous == 23) {
               menu.scrollToItem(1);
            }
            break;
         case 25:
            // A row queued by entering 126 from 142 (6), entering 140 from 75 (2), or by commands
            // 57 (5), 95 and 97 (4) is scrolled to here, then dropped.
            if (this.nextMenuTarget != -1) {
               menu.scrollToItem(this.nextMenuTarget);
               this.nextMenuTarget = -1;
            }

            this.menuOpen = false;
            // The engine is told which row of state 25 is highlighted; key and pointer events in
            // state 25 repeat this.
            this.screenRenderer.setPendingState(menu.selectedIndex);
            break;
         case 26:
            if (mccMatched) {
               ScrollBackground.resetOffsets();
            }
            break;
         case 40:
            if (mccMatched) {
               BorderFrame.resetScroll();
            }
            break;
         case 96:
            this.menuOpen = true;
            this.screenRenderer.syncSound();
            this.nextMenuTarget = -1;
            break;
         case 106:
         case 109:
            // Mode 1024 is set on entering 106 or 109, and onScreenExit sets 256 when they close.
            Util.setMode(1024);
            this.screenRenderer.setState(4, state);
            this.screenRenderer.syncSound();
            break;
         case 108:
            this.screenRenderer.setState(6, state);
            // Focus moves to index 0 unless the screen is reached from state 12.
            if (previous != 12) {
               this.screenRenderer.cycleFocus(0);
            }

            this.screenRenderer.syncSound();
            break;
         case 126:
            if (previous == 142) {
               this.nextMenuTarget = 6;
            }
            break;
         case 140:
            if (previous == 75) {
               this.nextMenuTarget = 2;
            }
            break;
         default:
            break;
      }

      switch (state) {
         case 89:
            // Entering splash 89 gives it 5000 ms, less than the 6000 set in the constructor.
            this.splashTimer = 5000;
            break;
         default:
            break;
      }

      // These fields must be updated last, because updateMusic and onSuspend read the state from
      // before this switch.
      this.previousState = this.currentState;
      this.updateMusic(state);
      this.currentMenu = menu;
      this.currentState = state;
      activeState = this.currentState;
   }

   public final void keyEvent(int state, MenuList menu, int key, int type) {
      // State 82 ignores all keys.
      if (state == 82) {
         return;
      }

      int keyChar = Platform.getKeyAction(key);
      // In state 25, pressing key actions 52 or 54 updates the engine's pending row, as a tap
      // does.
      if (state == 25 && type == 0 && (keyChar == 52 || keyChar == 54)) {
         this.screenRenderer.setPendingState(menu.selectedIndex);
      }

      // Confirm is either a press (type 0) of key action 53 or a type 3 event whose game action is
      // 0.
      boolean confirm = type == 0 && keyChar == 53 || type == 3 && Platform.getAction(key) == 0;
      switch (state) {
         case 13:
            // Trial test key on the shop: key action 51 cycles speed 0 to 4 to 2 to 0, and any
            // other speed goes to 0.
            if (isTrialBuild && unlocked && type == 0 && keyChar == 51) {
               Avatar profile;
               int speed = (profile = this.gameState.getProfile()).getSpeed();
               int nextSpeed = 0;
               if (speed == 0) {
                  nextSpeed = 4;
               } else if (speed == 4) {
                  nextSpeed = 2;
               } else if (speed == 2) {
                  nextSpeed = 0;
               }

               profile.setSpeed(nextSpeed);
            }
            break;
         case 96:
            // Trial test keys in state 96: key action 42 adds 1000 points to the profile only (not
            // to Device), and key action 48 raises the level by one up to a maximum of 5. The key
            // is still passed to the engine.
            if (isTrialBuild && unlocked && type == 0) {
               if (keyChar == 42) {
                  this.gameState.getProfile().addPoints(1000);
                  this.screenRenderer.setPointerKey(key, type);
                  break;
               }

               Avatar profile;
               int level;
               if (keyChar == 48 && (level = (profile = this.gameState.getProfile()).getLevel()) < 5) {
                  profile.setLevel(level + 1);
               }
            }

            this.screenRenderer.setPointerKey(key, type);
            break;
         case 97:
         case 98:
         case 99:
         case 100:
         case 101:
         case 104:
         case 110:
         case 111:
            this.gameState.handleKey(key, type);
            break;
         case 106:
         case 109:
            this.screenRenderer.setPointerKey(key, type);
            break;
         case 108:
            this.screenRenderer.setPointerKey(key, type);
            break;
         default:
            break;
      }

      switch (state) {
         case 5:
            return;
         case 6:
            // Key actions 50 and 56 in state 6 copy column 1 of the highlighted language into text
            // entry 0.
            if (type == 0 && (keyChar == 50 || keyChar == 56)) {
               int index = this.pendingMenu.selectedIndex;
               Platform.setTextEntry(0, Platform.getLanguages()[index][1]);
               return;
            }
            break;
         case 26:
         case 102:
         case 65536:
            if (isTrialBuild && type == 0) {
               // typing the digits of codeChars in order unlocks the test features
               if (Character.digit(codeChars[this.codeIndex], 10) == key - 48) {
                  this.codeIndex++;
                  if (this.codeIndex < codeChars.length) {
                     break;
                  }

                  // The unlock notice is three quarters of the screen, minus the soft key bar, and
                  // centred. On 240x320 with a 20-pixel bar, for example, it is 180x220 at (30,
                  // 50).
                  unlocked = true;
                  Hud.resetGame();
                  if (isTrialBuild) {
                     int width = Platform.getWidth();
                     int height = Platform.getHeight();
                     int boxWidth = width - (width >> 2);
                     int boxHeight = height - (height >> 2) - Platform.getSoftKeyHeight();
                     int left = width - boxWidth >> 1;
                     int top = height - boxHeight >> 1;
                     this.bonusTimer = 5000;
                     this.bonusMenu = new MenuList();
                     this.bonusMenu.init(1, 2, 0);
                     this.bonusMenu.setTitle(Platform.getText(458792), (Image)null, 1);
                     this.bonusMenu.setItemImages(0, 1, Platform.getText(851972), (Image[])null, -1);
                     this.bonusMenu.setItemImages(1, 1, Platform.getText(131109), (Image[])null, -1);
                     this.bonusMenu.scrollDirection[0] = 1;
                     this.bonusMenu.setType(4);
                     this.bonusMenu.layout(left, top, boxWidth, boxHeight);
                  }
               }

               // Reached after a wrong digit and after the full code, so a new entry starts from
               // the first digit.
               this.codeIndex = 0;
            }
            break;
         case 90:
         case 94:
         case 105:
         case 65538:
            // In extended builds the SMS screens take the key. Otherwise control falls through to
            // the splash-skip handling.
            if (isExtendedBuild) {
               SmsMenu.handleKey(key, type);
               return;
            }
         case 88:
         case 89:
         case 103:
         case 107:
         case 65539:
            // The first confirm cuts the splash to 3000 ms, which shows the splash image; a
            // confirm at or below 3000 sets 0, so the next update returns -2. States 103, 107 and
            // 65539 only change the timer, because update counts it down only for 88 and 89.
            if (confirm) {
               if (this.splashTimer > 3000) {
                  this.splashTimer = 3000;
                  return;
               }

               this.splashTimer = 0;
               return;
            }
            break;
         case 91:
         case 92:
         case 93:
         case 112:
         case 113:
         case 65542:
         case 65543:
            // Keys go to the navigator's current screen only while navigation is enabled and not
            // finished; the key is dropped otherwise.
            if (this.stateMachine.enabled && !this.stateMachine.finished) {
               if (this.stateMachine.currentScreen != null) {
                  this.stateMachine.currentScreen.handleKey(key, type);
               }
            }

            return;
         default:
            break;
      }
   }

   /**
    * Pointer counterpart of keyEvent. type 0 is treated as the tap that skips the splash or
    * selects a tab.
    */
   public final void pointerEvent(int state, MenuList menu, int x, int y, int type) {
      switch (state) {
         case 6: {
            // Pointer types 0 and 1 copy the highlighted language as key actions 50 and 56 do;
            // other types are ignored.
            if (type != 0 && type != 1) {
               break;
            }

            int index = this.pendingMenu.selectedIndex;
            Platform.setTextEntry(0, Platform.getLanguages()[index][1]);
            return;
         }
         case 25:
            if (type == 0) {
               this.screenRenderer.setPendingState(menu.selectedIndex);
               return;
            }
            break;
         case 90:
         case 94:
         case 105:
         case 65538:
            if (isExtendedBuild) {
               SmsMenu.handlePointer(x, y, type);
               return;
            }
         case 88:
         case 89:
         case 103:
         case 107:
         case 65539:
            if (type == 0) {
               // Same two-step splash skip as the confirm key: above 3000 it cuts to 3000,
               // otherwise to 0.
               if (this.splashTimer > 3000) {
                  this.splashTimer = 3000;
                  return;
               }

               this.splashTimer = 0;
            }
            break;
         case 91:
         case 92:
         case 93:
         case 112:
         case 113:
         case 65542:
         case 65543:
            if (this.stateMachine.enabled && !this.stateMachine.finished) {
               if (this.stateMachine.currentScreen != null) {
                  this.stateMachine.currentScreen.handlePointer(x, y, type);
               }
            }

            return;
         // World and avatar screens forward pointer events to the engine.
         case 96:
         case 106:
         case 108:
         case 109:
            this.screenRenderer.handlePointer(x, y, type);
            return;
         default:
            break;
      }
   }

   /**
    * Answers the framework's condition ids 114 to 148 from current flags and game state; unknown
    * ids give false. Id 126 has a side effect: it levels the player up when possible.
    */
   public final boolean checkCondition(int id) {
      switch (id) {
         // True while no language has been chosen.
         case 114:
            if (this.selectedSlot == -1) {
               return true;
            }

            return false;
         case 115:
            return this.hasSound;
         case 116:
            return true;
         case 117:
            return false;
         case 118:
         case 119:
         case 134:
         case 135:
         case 136:
         case 137:
         case 138:
            // The online checks all defer to Device.isOnline.
            return this.gameState.isOnline();
         case 120:
            return this.isShiftHeld;
         case 121:
            if (Challenge.getState() == 1) {
               return true;
            }

            return false;
         case 122:
            return Challenge.isActive();
         case 123:
            if (Challenge.getState() == 3) {
               return true;
            }

            return false;
         case 124:
            if (this.gameState.getProfile().getLevel() > 0) {
               return true;
            }

            return false;
         case 125:
            if (this.newAchievements != null && this.newAchievements.size() > 0) {
               return true;
            }

            return false;
         case 126: {
            boolean canLevelUp;
            // When a level up is possible, rewards is indexed after levelUp, so the reward for the
            // new level is paid. From level 2 to 3, for example, rewards[3] goes both to Device
            // and to the profile.
            if (canLevelUp = this.gameState != null && this.gameState.getProfile().canLevelUp()) {
               this.gameState.getProfile().levelUp(this.gameState.getProfile().getLevel());
               int reward = LevelTable.rewards[this.gameState.getProfile().getLevel()];
               this.gameState.addPoints(reward);
               this.gameState.getProfile().addPoints(reward);
            }

            return canLevelUp;
         }
         case 127:
         case 128:
         case 129:
            return mccMatched;
         case 130:
            return this.gameState.isRegistered();
         case 131:
            return this.gameState.isOnline();
         case 132:
            if (this.gameState.getFriends().size() > 0) {
               return true;
            }

            return false;
         case 133:
         case 141:
            if (this.gameState.getProfile().getLevel() >= 5) {
               return true;
            }

            return false;
         case 139:
            // Id 139 falls out of the switch and returns exitFlag.
            break;
         case 140:
            return this.menuOpen;
         case 142:
            if (isExtendedBuild) {
               return this.messageScreenOpen;
            }
            // In non-extended builds id 142 also falls through to exitFlag.
            break;
         case 143:
            // Ids 143 and 145 both run navigator command 5.
            return this.stateMachine.handleCommand(5);
         case 144:
            return this.stateMachine.handleCommand(3);
         case 145:
            return this.stateMachine.handleCommand(5);
         case 146:
            return Device.hasNews();
         case 147:
            // The typed registration name must be 3 to 24 characters long.
            if (this.playerNameInput.length() >= 3 && this.playerNameInput.length() <= 24) {
               return true;
            }

            return false;
         case 148: {
            String name;
            // The profile name must be 3 to 12 characters long.
            if ((name = this.gameState.getProfile().getName()).length() >= 3 && name.length() <= 12) {
               return true;
            }

            return false;
         }
         default:
            return false;
      }

      return this.exitFlag;
   }

   /**
    * Draws a menu screen: a white fill for the language states 5 and 6, then the menu, then the
    * engine popup for type 14 menus and the trial unlock notice over states 26 and 65536.
    */
   public final void paintBackground(int state, Graphics graphics, MenuList menu) {
      if (state == 6 || state == 5) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
      }

      menu.paint(graphics);
      if (menu.menuType == 14) {
         this.screenRenderer.paintPopup(graphics, menu);
      }

      if (isTrialBuild && (state == 26 || state == 65536) && this.bonusMenu != null) {
         this.bonusMenu.paint(graphics);
      }
   }

   /**
    * State 105 and screens without a menuBackground use scrolling background kind 2.
    */
   private void paintBackground(Graphics graphics, int state) {
      if (this.menuBackground != null && state != 105) {
         if (this.menuBackground != null) {
            this.menuBackground.paint(graphics, 0, 0, Platform.getWidth(), Platform.getHeight());
            return;
         }

         MenuList.fillGradient(graphics, 0, 0, Platform.getWidth(), Platform.getHeight(), 6152443, 6152443, 3);
         return;
      }

      ScrollBackground.forKind(2).paint(graphics, 0, 0, Platform.getWidth(), Platform.getHeight());
   }

   private void updateBackground(int delta) {
      if (this.menuBackground != null) {
         this.menuBackground.update(delta);
      }
   }

   /**
    * Two switches run in turn, so a command can match one case in each. The first handles game
    * actions and the second handles soft keys, sound, language and data reset.
    */
   public final void onCommand(int state, int command) {
      switch (command) {
         // These commands only clear the listener state.
         case -262:
         case 0:
         case 17:
         case 94:
            this.listener.clearState();
            break;
         // Shop action on the highlighted row. Locked rows push target 3. If a purchase fails,
         // target 2 is pushed, which update returns on the next tick. An owned item
         // toggles between equipped and unequipped.
         case 1: {
            int tab = this.currentMenu.selectedIndex;
            MenuList subMenu;
            int item = (subMenu = this.currentMenu.getSubMenu(tab)).selectedIndex;
            Avatar profile = this.gameState.getProfile();
            int category;
            // categoryForTab must give the same category for a tab that populateList used to build it,
            // or rows point at the wrong items.
            if ((category = this.categoryForTab(tab)) == 4 && item >= ShopCatalog.shopItems[category].length) {
               item -= ShopCatalog.shopItems[category].length;
               category = 7;
            }

            // isUnlocked compares the item's required level with the player's level, and a row
            // below that level pushes 3. An owned item toggles between equipped (its index) and
            // unequipped (-1), and a successful purchase equips the item at once.
            if (this.isUnlocked(category, item)) {
               if (profile.isOwned(category, item)) {
                  if (profile.getEquipped(category) == item) {
                     profile.setEquipped(category, -1);
                  } else {
                     profile.setEquipped(category, item);
                  }
               } else if (!profile.buy(category, item)) {
                  this.pushResult(2);
                  // The menu is refreshed right away, and again after the row states are rebuilt
                  // below.
                  this.currentMenu.update();
               } else {
                  profile.setEquipped(category, item);
               }
            } else {
               this.pushResult(3);
            }

            // Called with category 7 for the second part of tab 3; updateRowStates maps that back
            // to 4 and refreshes both parts.
            this.updateRowStates(subMenu, category);
            this.currentMenu.update();
            break;
         }
         // Saves before asking the app to quit.
         case 5:
         case 24:
            this.saveState();
            AppBase.instance.quitRequested = true;
            break;
         case 11:
         case 19:
         case 81:
         case 93:
            // A challenge starts between the player's avatar and the avatar the engine has in
            // focus.
            Challenge.start(this.gameState.getProfile(), this.screenRenderer.getFocusAvatar());
            break;
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
            Platform.stopMusic();
            Platform.stopSound();
            // newsUrl holds the news link that isItemVisible or the menu setup set. Music and
            // sound are stopped before the platform opens it.
            AppBase.openUrl(this.newsUrl);
            break;
         case 20:
         case 45:
            this.gameState.refresh();
            break;
         case 25:
            // Replaces the profile with a fresh Avatar; nothing is saved here.
            this.gameState.setProfile(new Avatar());
            break;
         case 27:
            // Rows 0 and 1 of the avatar editor carry gender and skin as option values.
            this.gameState.getProfile().setGender(this.currentMenu.itemValues[0]);
            break;
         case 28:
            this.gameState.getProfile().setSkin(this.currentMenu.itemValues[1]);
            break;
         case 29:
            this.gameState.getProfile().setAccount(this.currentMenu.getItemText(0));
            break;
         case 30:
            this.gameState.getProfile().setName(this.currentMenu.getItemText(0));
            break;
         case 31:
            this.gameState.setLoggedIn(true);
            this.saveState();
            break;
         case 32:
            this.gameState.setUser(this.gameState.getProfile().getName());
            break;
         case 33:
            this.screenRenderer.clearIntroState();
            this.exitFlag = true;
            break;
         case 34:
         case 37:
            // The navigator's menu type decides which of two achievement ids is awarded; either
            // way the state is saved.
            if (Platform.getNavigator().getMenuType() == 4) {
               this.awardAchievement(21009);
               this.saveState();
               break;
            }

            this.awardAchievement(21008);
            this.saveState();
            break;
         case 35:
         case 38:
            this.gameState.setLoggedIn(false);
            break;
         case 36:
            // Rows 0 and 1 of the login form are passed as the two login fields.
            this.gameState.login(this.currentMenu.getItemText(0), this.currentMenu.getItemText(1));
            break;
         case 41:
            this.currentMenu.setEditText("");
            break;
         // The status text is stored on the profile, sent, and the field is cleared; then the data
         // is refreshed.
         case 42: {
            String text = this.currentMenu.getItemText(0);
            this.gameState.getProfile().setStatusText(text);
            this.gameState.sendMessage(text);
            this.currentMenu.setEditText("");
            this.gameState.refresh();
            break;
         }
         case 43:
         case 46:
            this.saveState();
            break;
         case 48:
            this.gameState.refreshFriends();
            break;
         case 49:
            this.gameState.addFriend(this.currentMenu.getItemText(0));
            break;
         case 50:
         case 55:
            this.gameState.completeTask();
            this.saveState();
            break;
         case 52: {
            int index = this.currentMenu.selectedIndex;
            // The friend added is column 1 of the suggestion at the highlighted row.
            String friend = this.gameState.getSuggestions()[index][1];
            this.gameState.addFriend(friend);
            break;
         }
         case 53:
            this.playerNameInput = this.currentMenu.getItemText(0);
            break;
         case 54:
            this.gameState.register(this.playerNameInput);
            break;
         case 57:
            this.nextMenuTarget = 5;
            this.screenRenderer.toggleMode();
            break;
         case 58:
            if (isExtendedBuild) {
               SmsMenu.setSmsText(this.currentMenu.getItemText(0) + this.getShareText());
               SmsMenu.setTitle(Platform.getText(65547));
            }
            break;
         case 59:
            this.gameState.getProfile().setName(this.currentMenu.getItemText(0));
            this.saveState();
            break;
         case 60:
            this.gameState.refreshStats();
            break;
         // Joins the row's lines with single spaces, so lines "Hi" and "there" give the title "Hi
         // there"; state 51 shows it as its title.
         case 63: {
            this.selectedMenuIndex = this.currentMenu.selectedIndex;
            this.messageTitle = "";
            String[] lines = this.currentMenu.itemLinesText[this.selectedMenuIndex];

            for (int i = 0; i < lines.length; i++) {
               this.messageTitle += lines[i];
               if (i < lines.length - 1) {
                  this.messageTitle += " ";
               }
            }
            break;
         }
         // Commands 66 to 71 set musicChoice 0 to 5. Each one redraws the check marks, reselects
         // the music and saves.
         case 66:
            this.musicChoice = 0;
            this.resetToggles(this.currentMenu);
            this.updateMusic(this.currentState);
            this.saveState();
            break;
         case 67:
            this.musicChoice = 1;
            this.resetToggles(this.currentMenu);
            this.updateMusic(this.currentState);
            this.saveState();
            break;
         case 68:
            this.musicChoice = 2;
            this.resetToggles(this.currentMenu);
            this.updateMusic(this.currentState);
            this.saveState();
            break;
         case 69:
            this.musicChoice = 3;
            this.resetToggles(this.currentMenu);
            this.updateMusic(this.currentState);
            this.saveState();
            break;
         case 70:
            this.musicChoice = 4;
            this.resetToggles(this.currentMenu);
            this.updateMusic(this.currentState);
            this.saveState();
            break;
         case 71:
            this.musicChoice = 5;
            this.resetToggles(this.currentMenu);
            this.updateMusic(this.currentState);
            this.saveState();
            break;
         case 82:
         case 85:
            Challenge.choose(1);
            break;
         case 83:
         case 86:
            Challenge.choose(2);
            break;
         case 84:
            // Clears the challenge on the profile and in Challenge, then saves.
            this.gameState.getProfile().clearChallenge();
            Challenge.reset();
            this.saveState();
            break;
         case 95:
         case 97:
            // State 25 will open scrolled to row 4.
            this.nextMenuTarget = 4;
            this.listener.clearState();
            break;
         default:
            break;
      }

      switch (command) {
         case -261:
            // Only sets the quit flag; unlike commands 5 and 24 it does not save first.
            AppBase.instance.quitRequested = true;
            return;
         case -260:
         case -259:
         case -258:
         case -257:
         case -256:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 22:
         case 23:
         case 91:
         case 92:
         case 100:
         case 101:
            // These soft key commands are handed to the listener unchanged.
            this.listener.setSoftKeyAction(command);
            break;
         case 21:
         case 90:
         case 99: {
            // Command 99 reads row 0 and commands 21 and 90 read row 1. A nonzero option turns
            // sound on (level 3) and zero turns it off, and sound 1048578 is then played with
            // count 1, where updateMusic passes -1 for tracks.
            int index = -1;
            if (command == 99) {
               index = 0;
            } else if (command == 21) {
               index = 1;
            } else if (command == 90) {
               index = 1;
            }

            this.setMusic(this.currentMenu.itemValues[index] != 0);
            Platform.playSound(1048578, 1);
            return;
         }
         case 102:
            // The state 7 menu's selection becomes the language. Only a real change reloads all
            // texts and saves the setting.
            this.selectedSlot = this.selectedMenu.selectedIndex;
            if (this.selectedSlot != Platform.getLanguageIndex()) {
               this.app.changeLanguage(this.selectedSlot);
               this.saveSettings();
               this.gameState.reloadLanguage();
               Device.reloadTexts();
               Avatar.reloadTexts();
               return;
            }
            break;
         case 103:
            // Writes an empty FRAMEWORKDATA record, clears Device data, resets the listener and
            // disposes the app.
            Platform.saveRecord("FRAMEWORKDATA", null, 0);
            this.gameState.clearData();
            this.listener.resetAll();
            this.app.dispose();
            return;
         case 104:
            this.setMusic(true);
            // Sound commands also drop the header font.
            this.headerFont = null;
            return;
         case 105:
            this.setMusic(false);
            this.headerFont = null;
            return;
         case 106:
            // Language picked on the first-run screen 6: it is applied and saved, and the menu
            // reference is released.
            this.selectedSlot = this.pendingMenu.selectedIndex;
            this.app.changeLanguage(this.selectedSlot);
            this.gameState.reloadLanguage();
            Device.reloadTexts();
            Avatar.reloadTexts();
            this.saveSettings();
            this.pendingMenu = null;
            return;
         default:
            break;
      }
   }

   /**
    * Maps shop tab to item category and must match populateList's tab loop. Tabs 1 and 2 depend on
    * gender (0 gives 1 and 0, otherwise 3 and 2), and tabs past 4 give 6.
    */
   private int categoryForTab(int tab) {
      switch (tab) {
         case 0:
            return 5;
         case 1:
            return this.gameState.getProfile().getGender() == 0 ? 1 : 3;
         case 2:
            return this.gameState.getProfile().getGender() == 0 ? 0 : 2;
         case 3:
            return 4;
         case 4:
            return 8;
         default:
            return 6;
      }
   }

   public final String getLabel(int state, int textId, int index) {
      // These four texts get a suffix: the first one requested gets extra text 1 and every later
      // one gets extra text 0.
      if (textId == 720903 || textId == 65557 || textId == 262144 || textId == 262146) {
         StringBuffer buffer = new StringBuffer().append(Platform.getText(textId));
         String suffix;
         if (this.firstSuffixUsed) {
            suffix = Platform.getExtraText(0);
         } else {
            this.firstSuffixUsed = true;
            suffix = Platform.getExtraText(1);
         }

         return buffer.append(suffix).toString();
      } else {
         switch (state) {
            case 26:
               if (index == 0) {
                  // Row 0 of state 26 shows the navigator help text, and row 7 has no label.
                  return this.stateMachine.getHelpText();
               }

               if (index == 7) {
                  return null;
               }
               break;
            case 30:
            case 31:
               if (textId == 131076) {
                  // The running points total is formatted into the state 30 and 31 message.
                  return Platform.format(Platform.getText(textId), new String[]{Integer.toString(this.pointsTotal)});
               }
               break;
            case 42:
               if (textId == 131094) {
                  return this.screenRenderer.getFocusAvatar().getName();
               }
               break;
            case 46:
            case 47:
               if (index == 0 || index == 0) {
                  return Challenge.getResultText();
               }

               if (textId == 589840) {
                  return this.screenRenderer.getFocusAvatar().getName();
               }
               break;
            case 50:
               if (index == 0) {
                  int round = Challenge.getRound();
                  String text = Platform.getText(textId);
                  // Round 1 uses one format text and any other round another. Round 3, for
                  // example, gives the base text, a space, then format 589848 filled with "3".
                  int formatId = round == 1 ? 589849 : 589848;
                  return text + " " + Platform.format(Platform.getText(formatId), new String[]{Integer.toString(round)});
               }

               if (index == 1) {
                  // Row 1 stays empty until the challenge is finished.
                  if (!Challenge.isFinished()) {
                     return "";
                  }
               } else if (textId == 589846) {
                  return this.screenRenderer.getFocusAvatar().getName();
               }
               break;
            case 86:
               if (textId == 851968) {
                  // States 86 and 87 fill the limits 24 and 12, the same upper lengths that
                  // conditions 147 and 148 check.
                  return Platform.format(Platform.getText(textId), new String[]{"24"});
               }
               break;
            case 87:
               if (textId == 851968) {
                  return Platform.format(Platform.getText(textId), new String[]{"12"});
               }
               break;
            default:
               break;
         }

         switch (state) {
            case 1:
               // State 1 shows a different first row text when isSmallScreen is set.
               if (index == 0 && this.isSmallScreen) {
                  textId = 524289;
               }
               break;
            default:
               break;
         }

         return Platform.getText(textId);
      }
   }

   /**
    * Phase 1 fills menu contents, phase 2 refreshes values that can change while the screen is
    * open, phase 3 resets the room list's scroll, and phase 0 does nothing.
    */
   public final void populateList(int state, MenuList menu, int phase) {
      Platform.getHeight();
      if (phase != 0) {
         if (phase == 1) {
            switch (state) {
               case 10: {
                  Avatar profile = this.gameState.getProfile();
                  // The avatar editor starts from the profile's current gender and skin.
                  menu.itemValues[0] = profile.getGender();
                  menu.itemValues[1] = profile.getSkin();
                  break;
               }
               case 13:
                  // Builds the six shop tabs, each a submenu of priced items with the category
                  // given by the same mapping as categoryForTab.
                  for (int tab = 0; tab < 6; tab++) {
                     MenuList subMenu;
                     (subMenu = new MenuList()).init(0, 20, 0);
                     subMenu.setType(23);
                     Avatar profile = this.gameState.getProfile();
                     String title;
                     AnimatedSprite icon;
                     int category;
                     if (tab == 0) {
                        title = Platform.getText(327689);
                        icon = this.buttonSet[0];
                        category = 5;
                     } else if (tab == 1) {
                        title = Platform.getText(327690);
                        icon = this.buttonSet[1];
                        if (profile.getGender() == 0) {
                           category = 1;
                        } else {
                           category = 3;
                        }
                     } else if (tab == 2) {
                        title = Platform.getText(327691);
                        icon = this.buttonSet[2];
                        if (profile.getGender() == 0) {
                           category = 0;
                        } else {
                           category = 2;
                        }
                     } else if (tab == 3) {
                        title = Platform.getText(327692);
                        icon = this.buttonSet[3];
                        category = 4;
                     } else if (tab == 4) {
                        title = Platform.getText(327693);
                        icon = this.buttonSet[4];
                        category = 8;
                     } else {
                        title = Platform.getText(327694);
                        category = 6;
                        icon = this.buttonSet[5];
                     }

                     // Tab 3 holds category 4 rows first, then category 7 rows offset by the
                     // category 4 count. With 5 category 4 items, for example, category 7 item 0
                     // sits on row 5.
                     if (category == 4) {
                        for (int item = 0; item < ShopCatalog.shopItems[category].length; item++) {
                           // Rows for items that isLocked rejects are not filled in.
                           if (!isLocked(category, item)) {
                              subMenu.setItemOptionWidgets(
                                 item,
                                 Platform.getText(ShopCatalog.shopItems[category][item][3]),
                                 null,
                                 new String[]{"" + ShopCatalog.shopItems[category][item][0], null, null, null, null, null, null},
                                 this.menuIcons.copy(),
                                 1
                              );
                           }
                        }

                        // the second part of this tab lists category 7 after the category 4 items
                        category = 7;
                        title = Platform.getText(327692);

                        for (int item = 0; item < ShopCatalog.shopItems[7].length; item++) {
                           if (!isLocked(7, item)) {
                              subMenu.setItemOptionWidgets(
                                 item + ShopCatalog.shopItems[4].length,
                                 Platform.getText(ShopCatalog.shopItems[7][item][3]),
                                 null,
                                 new String[]{"" + ShopCatalog.shopItems[7][item][0], null, null, null, null, null, null, null},
                                 this.menuIcons.copy(),
                                 1
                              );
                           }
                        }
                     } else {
                        for (int item = 0; item < ShopCatalog.shopItems[category].length; item++) {
                           if (!isLocked(category, item)) {
                              subMenu.setItemOptionWidgets(
                                 item,
                                 Platform.getText(ShopCatalog.shopItems[category][item][3]),
                                 null,
                                 new String[]{"" + ShopCatalog.shopItems[category][item][0], null, null, null, null, null, null, null},
                                 this.menuIcons.copy(),
                                 1
                              );
                           }
                        }
                     }

                     // The row states are set right after the items so the submenu opens with
                     // correct owned, equipped and locked marks.
                     this.updateRowStates(subMenu, category);
                     menu.setSubMenu(tab, subMenu, icon);
                     menu.setTitle("", null, 0);
                     // Title arrays are created once, on the first tab, and sized to the menu's
                     // item count.
                     if (menu.itemTitleTexts == null && title != null) {
                        menu.itemTitleTexts = new String[menu.itemCount];
                        menu.itemTitleLines = new String[menu.itemCount][];
                     }

                     if (title != null) {
                        menu.itemTitleTexts[tab] = title;
                     }
                  }
                  break;
               case 23:
                  this.populateMessageTitles(menu);
                  break;
               case 27:
                  if (this.newAchievements != null) {
                     this.buildNewAchievements(menu);
                  }
                  break;
               case 43:
                  this.buildEntryList(menu, false);
                  break;
               case 51:
                  menu.setItemWidget(0, 1, this.gameState.getMessage(this.selectedMenuIndex), null, -1);
                  break;
               case 52:
                  menu.setEditText(this.gameState.getProfile().getStatusText());
                  break;
               case 59:
                  menu.setEditText(this.gameState.getProfile().getName());
                  break;
               case 68:
                  this.populateSuggestions(menu);
                  break;
               case 69:
                  this.buildEntryList(menu, true);
                  break;
               case 75:
                  this.populateRooms(menu);
                  break;
               default:
                  break;
            }

            switch (state) {
               case 5:
                  // The language screens use the header font, which may be null if it could not be
                  // built.
                  menu.setFonts(null, this.headerFont, this.headerFont);
                  return;
               case 6:
                  this.pendingMenu = menu;
                  menu.setFonts(null, this.headerFont, this.headerFont);
                  return;
               case 7:
                  this.selectedMenu = menu;
                  break;
               default:
                  break;
            }

            return;
         }

         if (phase == 2) {
            int soundOn;
            // Options rows store sound as 0 for off and 1 for any nonzero level.
            if (Platform.getSoundLevel() == 0) {
               soundOn = 0;
            } else {
               soundOn = 1;
            }

            switch (state) {
               case 17:
                  // After a confirmed SMS purchase the state 17 message field is emptied once.
                  if (isExtendedBuild && this.flagAwaitingInput) {
                     menu.setEditText("");
                     this.flagAwaitingInput = false;
                  }
                  break;
               case 22:
                  menu.setEditText(this.gameState.getProfile().getStatusText());
                  break;
               case 38:
                  menu.itemValues[1] = soundOn;
                  break;
               // When news exists, row 10 of state 40 becomes the news item with its text in entry
               // 41. The menu is then laid out again and setupItems rerun, because the row's
               // content changed.
               case 40:
                  if (Device.hasNews()) {
                     String text;
                     int command;
                     if (Device.hasNews()) {
                        this.newsUrl = Device.getNewsUrl();
                        text = Device.getNewsTitle();
                        command = 16;
                        Platform.setTextEntry(41, Device.getNewsText());
                        menu.setItemKeyCode(10, 41);
                     } else {
                        text = Platform.getText(65554);
                        command = 15;
                     }

                     menu.setItemWidget(
                        10,
                        0,
                        text,
                        new AnimatedSprite(ResourceLoader.loadFrames(new int[]{2949153, 2949150, -1}, true), true),
                        command
                     );
                     menu.layout(0, 0, Platform.getWidth(), Platform.getHeight());
                     this.setupItems(state, menu);
                  }
                  break;
               case 44:
                  // Redraws the music check marks to match musicChoice.
                  this.resetToggles(menu);
                  break;
               case 45:
                  menu.itemValues[1] = soundOn;
                  break;
               default:
                  break;
            }

            switch (state) {
               case 2:
                  menu.itemValues[0] = soundOn;
                  break;
               default:
                  break;
            }

            return;
         }

         // Reopening the room list scrolls it back to the top when it can scroll.
         if (phase == 3 && state == 75) {
            if (menu.isScrollable()) {
               menu.scrollTop = 0;
            }
         }
      }
   }

   /**
    * The language screens are not selectable when only one language exists, and screen 6 also not
    * after a language is chosen.
    */
   public final boolean isSelectable(int state) {
      if (state == 6 || state == 7) {
         if (state == 6 && this.selectedSlot != -1) {
            return false;
         }

         if (Platform.getLanguages().length == 1) {
            return false;
         }
      }

      return true;
   }

   /**
    * Kind 0 accepts only value 1, kind 4 accepts the groups in isHubCompatible, and other kinds
    * accept nothing.
    */
   public final boolean groupsCompatible(int kind, int value) {
      if (kind == 0) {
         if (value == 1) {
            return true;
         }

         return false;
      }

      if (kind == 4) {
         return isHubCompatible(value);
      } else {
         return false;
      }
   }

   /**
    * Groups that can be entered while hub group 4 stays loaded (see groupsCompatible). paintScene
    * draws nothing when moving between them.
    */
   private static boolean isHubCompatible(int value) {
      return value == 8
         || value == 23
         || value == 10
         || value == 11
         || value == 12
         || value == 13
         || value == 14
         || value == 15
         || value == 16
         || value == 18
         || value == 19
         || value == 17
         || value == 20
         || value == 22
         || value == 24
         || value == 25
         || value == 26;
   }

   /**
    * Number of loadStep calls for each resource group. Group 7 gives 26, so steps 20 to 25 load
    * border parts 0 to 5.
    */
   public final int getLoadSteps(int kind) {
      switch (kind) {
         case 2:
         case 9:
            return 4;
         case 4:
            return 10;
         case 7:
            return 26;
         case 8:
         case 23:
            return 100;
         default:
            return 0;
      }
   }

   /**
    * Runs one loading step. Device gets the step number first, then stage 4 builds the engine
    * state and sprites, stage 2 prepares navigation and stage 7 loads splash and border assets.
    */
   public final void loadStep(int stage, int step) {
      Device.setLoadStep(step);
      switch (stage) {
         case 4:
            if (step == 0) {
               // Step 0 gives the engine its saved state data, and step 1 loads the shop icons,
               // arrows and menu frames. Every step of stage 4 is also passed to the engine.
               this.screenRenderer.loadState(Platform.loadData(1310720), 0);
            } else if (step == 1) {
               this.buttonSet = new AnimatedSprite[10];
               this.buttonSet[0] = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{3080236, 3014681}, false), true);
               this.buttonSet[1] = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{3014659, 3014677}, false), true);
               this.buttonSet[2] = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{3014664, 3014683}, false), true);
               this.buttonSet[3] = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{3080214, 3014670}, false), true);
               this.buttonSet[4] = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{3014680, 3014691}, false), true);
               this.buttonSet[5] = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{3080208, 3080228}, false), true);
               this.buttonSet[6] = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{3080209, 3080216}, false), true);
               this.buttonSet[7] = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{3080202, 3080195}, false), true);
               this.imageRefs = ResourceLoader.loadFrames(
                  new int[]{3407880, 3080205, 3080196, 3080212, 3145752, 3145763, 3145758}, false
               );
               this.menuIcons = new AnimatedSprite(this.imageRefs, true);
               this.buttonPrimary = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{3407882, 3407883}, false), true);
               this.buttonSecondary = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{3407884, 3407885}, false), true);
               this.buttonTertiary = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{3014674, 3145766}, false), true);
               this.buttonQuaternary = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{3014698, 3145765}, false), true);
            }

            this.screenRenderer.loadStateAssets(stage, step);
            break;
         case 8:
         case 23:
            // Stages 8 and 23 report 100 steps, but only step 1 does any work here.
            if (step == 1) {
               this.screenRenderer.loadStateAssets(stage, step);
            }
            break;
         default:
            break;
      }

      switch (stage) {
         case 2:
            if (step == 0) {
               // Step 0 asks the navigator (command 2) whether it is available. Step 1 builds its
               // screens only when it is.
               this.hasSound = this.stateMachine.handleCommand(2);
               return;
            }

            if (step == 1) {
               if (this.hasSound) {
                  this.stateMachine.buildScreens();
                  return;
               }
               break;
            }

            if (step != 2 && step == 3) {
               return;
            }
            break;
         case 7:
            if (step == 0) {
               // currentImage starts as the first splash picture; update swaps in splashImage once
               // the timer drops below 3000.
               this.splashImage = ResourceLoader.loadImage(2949176, 0, 65536);
               this.currentImage = Platform.loadImage(2228224);
               return;
            }

            if (step == 1) {
               // The background is loaded once and kept until stage 7 is released.
               if (this.backgroundImage == null) {
                  this.backgroundImage = Platform.loadImage(131072);
               }

               if (mccMatched) {
                  BorderFrame.setExtras(this.fonts);
                  return;
               }
               break;
            }

            // Steps 2 to 19 of stage 7 do nothing here; steps 20 to 25 load border parts 0 to 5.
            if (step >= 20) {
               BorderFrame.loadParts(step - 20);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Frees what loadStep loaded for the same stage. After stage 4, menuIcons is null until
    * stage 4 loads again.
    */
   public final void releaseResources(int stage) {
      switch (stage) {
         case 4:
            this.screenRenderer.releaseResources();
            // Releasing stage 4 also clears exitFlag, so conditions 139 and 142 report false until
            // command 33 runs again.
            this.exitFlag = false;
            this.imageRefs = null;
            this.menuIcons.release();
            this.menuIcons = null;
            break;
         default:
            break;
      }

      switch (stage) {
         case 7:
            this.splashImage = null;
            this.backgroundImage = null;
            break;
         default:
            break;
      }
   }

   /**
    * Returns 3 for states 90, 93, 103, 107, 112, 113, 65538, 65539, 65542 and 65543, and 0 for the
    * rest.
    */
   public final int getBuildSteps(int state) {
      switch (state) {
         case 90:
         case 103:
         case 107:
         case 112:
         case 113:
         case 65539:
            return 3;
         default:
            switch (state) {
               case 93:
               case 65542:
                  return 3;
               default:
                  switch (state) {
                     case 65538:
                        return 3;
                     default:
                        switch (state) {
                           case 65543:
                              return 3;
                        }

                        return 0;
                  }
            }
      }
   }

   /**
    * States 6, 91, 65543, 113, 65542, 112, 94, 5, 88, 89, 80 and 107 get 0; every other state gets
    * 75.
    */
   public final int getMinTransitionTime(int state) {
      return state == 6
            || state == 91
            || state == 65543
            || state == 113
            || state == 65542
            || state == 112
            || state == 94
            || state == 5
            || state == 88
            || state == 89
            || state == 80
            || state == 107
         ? 0
         : 75;
   }

   /**
    * Shows or hides a panel. Showing it stops music outside a fixed set of social and list
    * screens, and kind 4 also builds the loading popup. Hiding it drops the popup and preview and
    * notifies the app.
    */
   public final void setPanelVisible(int state, int kind, boolean visible) {
      if (visible) {
         if (state != 43
            && state != 69
            && state != 42
            && state != 50
            && state != 46
            && state != 47
            && state != 53
            && state != 19
            && state != 60
            && state != 23
            && state != 51
            && state != 24
            && state != 11
            && state != 85) {
            // currentMusic is set to -1 so the next screen's track starts again.
            Platform.stopMusic();
            currentMusic = -1;
         }

         if (kind == 4) {
            int width = Platform.getWidth();
            int height;
            // The popup may use 7/8 of the height minus 8; on a 320-pixel screen that is 273.
            int maxHeight = ((height = Platform.getHeight()) - 8) * 7 / 8;
            this.popupMenu = new MenuList();
            this.popupMenu.init(1, 2, 3);
            this.popupMenu.setType(18);
            Avatar profile = null;
            int[] unlock = null;
            if (this.gameState.isOnline()) {
               // The next unlock is looked up only when online, so profile is non-null whenever
               // unlock is.
               unlock = (profile = this.gameState.getProfile()).getNextUnlock();
            }

            // Values below menuLabelIds.length pick a tip label, and the remaining value shows the
            // next unlockable item when there is one.
            int tip = Util.random(menuLabelIds.length + 1);
            String text;
            if (unlock != null) {
               if (tip < menuLabelIds.length) {
                  this.popupMenu.setItemImages(0, 1, null, new Image[]{Platform.loadImage(1769472), null, null}, -1);
                  text = Platform.getText(menuLabelIds[tip]);
               } else {
                  // preview the next unlockable item on the player's figure
                  this.popupMenu.clearItem(0);
                  String format = Platform.getText(327683);
                  int nameId = ShopCatalog.shopItems[unlock[0]][unlock[1]][3];
                  String name = Platform.getText(nameId);
                  int price = ShopCatalog.shopItems[unlock[0]][unlock[1]][0];
                  text = Platform.format(format, new String[]{name, Integer.toString(price)});
                  this.previewProfile = new Avatar();
                  this.previewProfile.setGender(profile.getGender());
                  this.previewProfile.setSkin(profile.getSkin());
                  this.previewProfile.setPose(0);
                  this.previewProfile.setOwned(unlock[0], unlock[1]);
                  this.previewProfile.setEquipped(unlock[0], unlock[1]);
                  this.screenRenderer.setAvatarSlot(this.previewProfile, unlock[0]);
               }
            } else {
               this.popupMenu.setItemImages(0, 1, null, new Image[]{Platform.loadImage(1769472), null, null}, -1);
               if (mccMatched) {
                  text = Platform.getText(327681);
               } else {
                  text = Platform.getText(327682);
               }
            }

            this.popupMenu.setItemWidget(1, 1, text, null, -1);
            int contentWidth = width - 12;
            int contentHeight;
            // When the popup is too tall, row 0 (the image) is dropped and the height is measured
            // again.
            if ((contentHeight = this.popupMenu.getPreferredHeight(contentWidth, height)) > maxHeight) {
               this.popupMenu.clearItem(0);
               contentHeight = this.popupMenu.getPreferredHeight(contentWidth, height);
            }

            int top;
            if (unlock != null && tip >= menuLabelIds.length) {
               // A preview is placed at mid-screen above the soft keys, so the avatar drawn behind
               // it stays visible; other popups are centred in maxHeight. Both are kept at least 8
               // pixels from the top.
               top = height - Platform.getSoftKeyHeight() >> 1;
            } else {
               top = maxHeight - contentHeight >> 1;
            }

            this.popupMenu.layout(6, Math.max(top, 8), contentWidth, contentHeight);
            return;
         }
      } else {
         if (this.popupMenu != null) {
            this.popupMenu = null;
         }

         this.previewProfile = null;
         AppBase.instance.onPanelHidden();
      }
   }

   /**
    * At step 1 of state 65538, extended builds set the SMS text with the nickname, or with "0"
    * when there is none, and build the SMS screens. Non-extended builds fall through to the
    * navigator setup of the next group.
    */
   public final void onScreenStep(int state, int step) {
      switch (state) {
         case 65538:
            if (isExtendedBuild) {
               if (step == 1) {
                  String[] zero = {"" + 0};
                  if (this.gameState.getNickname() != null && !this.gameState.getNickname().equals("")) {
                     String[] nickname = {"" + this.gameState.getNickname()};
                     SmsMenu.setSmsText(Platform.format(Platform.getText(524304), nickname));
                     SmsMenu.createScreens();
                     return;
                  }

                  SmsMenu.setSmsText(Platform.format(Platform.getText(524303), zero));
                  SmsMenu.createScreens();
                  return;
               }
               break;
            }
         case 90:
         case 93:
         case 103:
         case 107:
         case 65539:
            // Step 1 runs navigator command 4 before building its screens.
            if (step == 1) {
               this.stateMachine.handleCommand(4);
               this.stateMachine.buildScreens();
            }
            break;
         default:
            break;
      }
   }

   public final void onScreenExit(int state, int next) {
      switch (state) {
         case 51:
            // The message title only lives while state 51 is open.
            this.messageTitle = null;
            return;
         case 106:
         case 109:
            // Puts back the mode that entering 106 or 109 changed to 1024.
            Util.setMode(256);
            break;
         default:
            break;
      }
   }

   /**
    * Sound on is level 3 and off is 0; populateList reads the level back as a 0 or 1 option.
    */
   private static void setMusic(boolean on) {
      int level;
      if (on) {
         level = 3;
      } else {
         level = 0;
      }

      Platform.setSoundLevel(level);
   }

   /**
    * Picks the background music for a screen. currentMusic holds
    * the track that is playing now, so the same track is never restarted when two screens share
    * it. A value of -1 means silence. Screens 126, 124, 133 and 139 leave the music exactly as it
    * was.
    */
   private void updateMusic(int state) {
      if (state != 126 && state != 124 && state != 133 && state != 139) {
         int music;
         switch (state) {
            case 0:
            case 1:
            case 3:
            case 9:
            case 26:
            case 28:
            case 29:
            case 32:
            case 33:
            case 34:
            case 35:
            case 40:
            case 55:
            case 56:
            case 57:
            case 78:
            case 79:
            case 80:
               // If the previous state was 65539, 107 or 103, previousState is cleared to -1 and
               // control falls through into default. That screen then gets no music, and
               // previousState is used up, so the next such screen gets track 983040 again.
               if (this.previousState != 65539 && this.previousState != 107 && this.previousState != 103) {
                  music = 983040;
                  break;
               }

               this.previousState = -1;
            default:
               music = -1;
               break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 39:
            case 42:
            case 43:
            case 44:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 53:
            case 54:
            case 60:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 74:
            case 75:
            case 76:
            case 77:
            case 83:
            case 85:
            case 96:
            case 108:
            case 121:
            case 122:
            case 123:
               // The track follows musicChoice 0 to 4. musicChoice 5 and any other value give
               // silence.
               if (this.musicChoice == 0) {
                  music = 1376256;
                  break;
               }

               if (this.musicChoice == 1) {
                  music = 1441792;
                  break;
               }

               if (this.musicChoice == 2) {
                  music = 1507328;
                  break;
               }

               if (this.musicChoice == 3) {
                  music = 1572864;
                  break;
               }

               if (this.musicChoice == 4) {
                  music = 1638400;
                  break;
               }

               music = -1;
               break;
            case 106:
            case 109:
               // Screens 106 and 109 play the same track whatever musicChoice is.
               music = 1572864;
               break;
         }

         // A new track is played looping (-1) only when it differs from currentMusic. -1 stops
         // playback, and currentMusic is updated either way.
         if (music == -1) {
            Platform.stopMusic();
         } else if (music != currentMusic) {
            Platform.playSound(music, -1);
         }

         currentMusic = music;
      }
   }

   /**
    * Record layout is one int for musicChoice, then the renderer data, then the game data. The
    * constructor reads it back in the same order, so the order must not change. Nothing is saved
    * while the trial unlock code is active, so test changes are not stored.
    */
   public final void saveState() {
      if (isTrialBuild && unlocked) {
         return;
      }

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream stream;
         (stream = new DataOutputStream(bytes)).writeInt(this.musicChoice);
         this.screenRenderer.saveState(stream);
         this.gameState.save(stream);
         // The stream is closed before its bytes are taken. Any IOException drops the save and
         // leaves the old record in place.
         stream.close();
         Platform.saveRecord("FRAMEWORKDATA", bytes.toByteArray(), 1);
      } catch (IOException e) {
      }
   }

   /**
    * Only byte 0 of the three is used. The slot is cast to byte, so -1 is stored as -1 and read
    * back signed by the constructor.
    */
   public final void saveSettings() {
      byte[] settings;
      (settings = new byte[3])[0] = (byte)this.selectedSlot;
      Platform.saveRecord("settings", settings, 1);
   }

   /**
    * The next update that finds no queued result returns 0.
    */
   public final void requestBack() {
      this.skipNext = true;
   }

   /**
    * Decides whether a menu row is shown. Some rows depend on the build, on mccMatched, on news or
    * on the language count, and checking row 10 of states 9 or 40 also refreshes newsUrl. Rows not
    * listed are shown.
    */
   private boolean isItemVisible(int state, int index) {
      switch (state) {
         case 9:
         case 40:
            // Rows 5 to 9 of states 9 and 40 are hidden. Row 10 is shown only while Device has
            // news, and the other rows are shown.
            if (index != 5 && index != 6 && index != 7 && index != 8 && index != 9 && index != 5 && index != 6
               && index != 7 && index != 8 && index != 9) {
               if (index != 5 && index != 5) {
                  if (index != 6 && index != 6) {
                     if (index != 7 && index != 7) {
                        if (index != 8 && index != 8) {
                           if (state == 9 && index == 9) {
                              return false;
                           }

                           if (state == 40 && index == 9) {
                              return false;
                           }

                           if (index != 10 && index != 10) {
                              break;
                           }

                           this.newsUrl = Device.getNewsUrl();
                           return Device.hasNews();
                        }

                        return false;
                     }

                     return false;
                  }

                  return false;
               }

               return false;
            }

            return false;
         case 16:
            // State 16: row 1 needs mccMatched and row 4 needs an extended build.
            if (index == 1) {
               return mccMatched;
            }

            if (index == 4) {
               return isExtendedBuild;
            }
            break;
         case 25:
            // State 25: rows 2 and 3 need mccMatched and row 6 an extended build.
            if (index != 3 && index != 2) {
               if (index == 6) {
                  return isExtendedBuild;
               }

               if (index == 8) {
                  return true;
               }
               break;
            }

            return mccMatched;
         case 26:
            // State 26 hides rows 3 and 7, and shows row 0 only when the navigator has help text.
            if (index == 3) {
               return false;
            }

            if (index == 0) {
               if (this.stateMachine.getHelpText() != null) {
                  return true;
               }

               return false;
            }

            if (index == 7) {
               return false;
            }
            break;
         case 38:
         case 45:
            // States 38 and 45 show row 1 and hide rows 2 and 3.
            if (index == 1) {
               return true;
            }

            if (index == 2) {
               return false;
            }

            if (index == 3) {
               return false;
            }
            break;
         case 79:
            // State 79: rows 1 and 4 need an extended build, and rows 2 and 3 need mccMatched.
            if (index != 1 && index != 4) {
               if (index != 2 && index != 3) {
                  break;
               }

               return mccMatched;
            }

            return isExtendedBuild;
         default:
            break;
      }

      switch (state) {
         case 2:
            // State 2 shows row 0, hides rows 1 and 2, and shows the language row 3 only with more
            // than one language.
            if (index == 0) {
               return true;
            }

            if (index == 1) {
               return false;
            }

            if (index == 2) {
               return false;
            }

            if (index == 3) {
               if (Platform.getLanguages().length > 1) {
                  return true;
               }

               return false;
            }
            break;
         default:
            break;
      }

      return true;
   }

   /**
    * Sizes and fills menus whose rows come from game data. The remaining states go to Hud.showHelp
    * with the menu background.
    */
   public final void initMenu(int state, MenuList menu, int columns, int rows, int layout) {
      switch (state) {
         case 5:
            menu.init(columns, rows, layout);
            return;
         case 6:
         case 7: {
            String[][] languages = Platform.getLanguages();
            if (state == 6) {
               // Screen 6 gets one row per language and its rows run command 106; state 7 rows run
               // command 102.
               menu.init(columns, languages.length, layout);
            } else {
               menu.backgroundLayer = this.menuBackground;
               Hud.showHelp(state, menu, columns, languages.length, layout);
            }

            int command = state == 6 ? 106 : 102;

            for (int i = 0; i < languages.length; i++) {
               menu.setItemImages(i, 0, languages[i][0], null, command);
            }
            break;
         }
         case 11:
         case 74:
         case 85: {
            Vector entries;
            // States 11 and 85 list contacts and 74 lists friends. An empty friend list gets a
            // single blank row.
            if (state != 11 && state != 85) {
               entries = this.gameState.getFriends();
            } else {
               entries = this.gameState.getContacts();
            }

            if (state != 11 && state != 85 && entries.size() == 0) {
               menu.init(columns, 1, layout);
               menu.setItemWidget(0, 1, "", null, -1);
               return;
            }

            AnimatedSprite onlineIcon = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{4194318, -1, -1}, false), true);
            AnimatedSprite offlineIcon = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{4194317, -1, -1}, false), true);
            AnimatedSprite newsIcon = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{3145754, -1, -1}, false), true);
            // Entries alternate name and status, so there is one row per pair plus row 0. For
            // example ["a", 1, "b", 0] gives 3 rows, with "a" online on row 1 and "b" offline on
            // row 2. Status values other than 0 and 1 get no icon.
            menu.init(columns, (entries.size() >> 1) + 1, layout);
            String newsTitle = Device.getNewsTitle();
            // State 85 puts the news title on row 0 with its text in entry 41, and state 11 shows
            // only the title there. State 74 leaves row 0 unset.
            if (state == 85) {
               this.newsUrl = Device.getNewsUrl();
               String newsText;
               if ((newsText = Device.getNewsText()) != null && !newsText.equals("")) {
                  Platform.setTextEntry(41, Device.getNewsText());
               }

               menu.setItemWidget(0, 10, newsTitle, newsIcon, -1);
            } else if (state == 11) {
               menu.setItemWidget(0, 1, Device.getNewsTitle(), newsIcon, -1);
            }

            // entries hold pairs of name and online status
            if (entries.size() != 0) {
               for (int i = 0; i < entries.size() >> 1; i++) {
                  int status = (Integer)entries.elementAt((i << 1) + 1);
                  AnimatedSprite icon = null;
                  if (status == 0) {
                     icon = offlineIcon;
                  } else if (status == 1) {
                     icon = onlineIcon;
                  }

                  menu.setItemWidget(i + 1, 1, (String)entries.elementAt(i << 1), icon, -1);
               }
            }
            break;
         }
         case 13:
            menu.init(columns, 6, layout);
            return;
         case 14:
         case 70:
         case 71: {
            int taskCount = this.gameState.getProfile().getTaskCount();
            // One row per task plus one extra. The icons come from imageRefs, so stage 4 must be
            // loaded first.
            menu.init(1, taskCount + 1, 3);
            menu.setType(16);

            for (int i = 0; i < taskCount; i++) {
               boolean done = this.gameState.getProfile().isTaskDone(i);
               String name = this.gameState.getProfile().getTaskName(i);
               AnimatedSprite icon;
               if (done) {
                  icon = new AnimatedSprite(this.imageRefs[5]);
               } else {
                  icon = new AnimatedSprite(this.imageRefs[4]);
               }

               menu.setItemSpansWidgets(i, new int[]{25, 75}, new int[]{3, 3}, new String[]{"", "" + name}, new AnimatedSprite[]{icon, null});
            }

            menu.setTitleWidget(Platform.getText(131106), new AnimatedSprite(this.imageRefs[6]), 0);
            return;
         }
         case 23:
            menu.init(columns, this.gameState.getMessageTitles().length, layout);
            return;
         case 27:
            if (this.newAchievements != null) {
               // Rows follow the number of new achievements when the list exists.
               rows = this.newAchievements.size();
            }

            menu.backgroundLayer = this.menuBackground;
            Hud.showHelp(state, menu, columns, rows, layout);
            return;
         case 43:
            // At least one row, so buildEntryList has room for its placeholder when the list is
            // empty.
            menu.init(columns, Math.max(1, this.screenRenderer.getFocusAvatar().getAchievements().size()), layout);
            return;
         case 51:
            menu.init(columns, 1, layout);
            return;
         case 68:
            menu.init(columns, this.gameState.getSuggestions().length, layout);
            return;
         case 69:
            menu.init(columns, Math.max(1, this.gameState.getProfile().getAchievements().size()), layout);
            return;
         case 75:
            // Sixteen rows; populateRooms fills them until the rooms run out.
            menu.init(columns, 16, layout);
            return;
         case 77: {
            int level = this.gameState.getProfile().getLevel();
            String text = "";
            // Builds help text for the current level, with extra lines for extended builds and
            // when mccMatched is set. Levels above 4 give an empty text.
            switch (level) {
               case 0: {
                  String format = Platform.getText(327695);
                  text = text + Platform.format(format, new String[]{Platform.getText(851971), Platform.getText(851971)});
                  if (isExtendedBuild) {
                     text = text + Platform.getText(393216);
                  }

                  if (mccMatched) {
                     text = text + Platform.getText(393217);
                  }
                  break;
               }
               case 1: {
                  text = text + Platform.getText(393218) + Platform.getText(393219);
                  if (isExtendedBuild) {
                     text = text + Platform.getText(393220);
                  }

                  if (mccMatched) {
                     text = text + Platform.getText(393221);
                  }
                  break;
               }
               case 2: {
                  String format = Platform.getText(393222);
                  text = text + Platform.format(format, new String[]{Platform.getText(851971)}) + Platform.getText(393223);
                  if (isExtendedBuild) {
                     text = text + Platform.getText(393224);
                  }

                  if (mccMatched) {
                     text = text + Platform.getText(393225);
                  }
                  break;
               }
               case 3: {
                  String start = text + Platform.getText(393226);
                  if (mccMatched) {
                     start = start + Platform.getText(393227);
                  }

                  text = start + Platform.getText(393228);
                  if (isExtendedBuild) {
                     text = text + Platform.getText(393229);
                  }

                  if (mccMatched) {
                     text = text + Platform.getText(458752);
                  }
                  break;
               }
               case 4: {
                  String start = text + Platform.getText(458753);
                  if (mccMatched) {
                     start = start + Platform.getText(458754);
                  }

                  text = start + Platform.getText(458755);
                  if (isExtendedBuild) {
                     text = text + Platform.getText(458756);
                  }

                  if (mccMatched) {
                     text = text + Platform.getText(458757);
                  }
                  break;
               }
               default:
                  break;
            }

            menu.init(columns, 1, layout);
            menu.setItemWidget(0, 1, text, null, -1);
            return;
         }
         default:
            menu.backgroundLayer = this.menuBackground;
            Hud.showHelp(state, menu, columns, rows, layout);
            break;
      }
   }

   public final void setTitleWithIcon(int state, MenuList menu, String title, AnimatedSprite icon, int style) {
      if (state == 51) {
         title = this.messageTitle;
      }

      Hud.setTitle(menu, title, icon);
   }

   /**
    * State 51 takes the message title. States 14, 70 and 71 format the title with the next level,
    * so level 3 shows 4.
    */
   public final void setTitle(int state, MenuList menu, String title, Image image, int style) {
      if (state == 51) {
         title = this.messageTitle;
      } else if (state == 14 || state == 71 || state == 70) {
         title = Platform.format(title, new String[]{Integer.toString(this.gameState.getProfile().getLevel() + 1)});
      }

      Hud.setTitleImage(menu, title, image, style);
   }

   public final void setColumnFlag(MenuList menu, int value, int column) {
      menu.scrollDirection[column] = value;
   }

   public final void addItem(int state, MenuList menu, int index, int type, String text, AnimatedSprite icon, Image[] images, int command) {
      // The added separators are a backslash followed by n, not newline characters.
      if (state == 1 && index == 0) {
         text = text + "\\n" + Platform.getText(3) + "\\n" + "v. " + "1.0.16" + "\\n";
      }

      switch (state) {
         case 9:
         case 40:
            // Row 10 of states 9 and 40 becomes the news title; when news exists, its text goes to
            // entry 41 and the row opens it.
            if (index != 10 && index != 10) {
               break;
            }

            text = Device.getNewsTitle();
            if (Device.hasNews()) {
               String newsText;
               if ((newsText = Device.getNewsText()) != null && !newsText.equals("")) {
                  Platform.setTextEntry(41, newsText);
               }

               menu.setItemKeyCode(index, 41);
            }
            break;
         case 14:
         case 70:
         case 71:
            // Task screens take no items here; initMenu already built their rows.
            return;
         case 19: {
            String[] values;
            // Offline stats show the status name and dashes for the other four values.
            if (this.gameState.isOnline()) {
               String nickname;
               if ((nickname = this.gameState.getNickname()) == null) {
                  nickname = "";
               }

               values = new String[]{
                  "" + this.gameState.getStatusName(),
                  "" + nickname,
                  "" + this.gameState.getRank(),
                  "" + this.gameState.getWins(),
                  "" + this.gameState.getLosses()
               };
            } else {
               values = new String[]{"" + this.gameState.getStatusName(), "-", "-", "-", "-"};
            }

            text = Platform.format(Platform.getText(720905), values);
            break;
         }
         case 24:
            if (index == 0) {
               // With mccMatched the stats text adds account name, id and points to the profile
               // figures.
               if (mccMatched) {
                  text = Platform.format(
                     Platform.getText(720906),
                     new String[]{
                        this.gameState.getAccountName(),
                        this.gameState.getAccountId(),
                        "" + this.gameState.getProfile().getGamesWon(),
                        "" + this.gameState.getProfile().getGamesPlayed(),
                        "" + this.gameState.getPoints(),
                        "" + this.gameState.getProfile().getLevel(),
                        this.gameState.getProfile().getStatusText()
                     }
                  );
                  break;
               }

               text = Platform.format(
                  Platform.getText(720907),
                  new String[]{
                     this.gameState.getProfile().getName(),
                     "" + this.gameState.getProfile().getGamesWon(),
                     "" + this.gameState.getProfile().getGamesPlayed(),
                     "" + this.gameState.getProfile().getLevel(),
                     this.gameState.getProfile().getStatusText()
                  }
               );
            }
            break;
         case 53:
            if (index == 0 && this.screenRenderer.isModeActive()) {
               icon = new AnimatedSprite(ResourceLoader.loadFrames(new int[]{4194314, 4194313, -1}, true), true);
               text = Platform.getText(131108);
            }
            break;
         case 54:
            if (index == 0) {
               text = Platform.format(text, new String[]{this.gameState.getProfile().getName()});
            }
            break;
         case 60:
            if (index == 0) {
               text = Platform.format(
                  text,
                  new String[]{
                     this.gameState.getProfile().getName(),
                     this.gameState.getStatusName(),
                     Integer.toString(this.gameState.getRank())
                  }
               );
            }
            break;
         case 63:
            if (index == 0) {
               int level;
               // At level 5 a different text is used, and the current level's reward is formatted
               // into it.
               if ((level = this.gameState.getProfile().getLevel()) == 5) {
                  text = Platform.getText(262148);
               }

               text = Platform.format(text, new String[]{Integer.toString(LevelTable.rewards[level])});
            }
            break;
         default:
            break;
      }

      // Only rows that isItemVisible allows reach the listener.
      if (this.isItemVisible(state, index)) {
         this.listener.setMenuLabel(state, menu, index, type, text, icon, images, command);
      }
   }

   public final void addOptionItem(
      int state, MenuList menu, int index, String text, AnimatedSprite icon, Image[] images, String[] options,
      AnimatedSprite optionIcon, Image[] optionImages, int command
   ) {
      // Hidden rows are skipped. An icon on the row or the option selects the widget form, and
      // otherwise the image form is used.
      if (this.isItemVisible(state, index)) {
         if (icon != null || optionIcon != null) {
            menu.setItemOptionWidgets(index, text, icon, options, optionIcon, command);
            return;
         }

         menu.setItemOptions(index, text, images, options, optionImages, command);
      }
   }

   public final void queryItemVisible(int state, int index) {
      // Only the side effect matters: for row 10 of states 9 and 40 it refreshes newsUrl.
      this.isItemVisible(state, index);
   }

   public final void addEditItem(
      int state, MenuList menu, int index, int type, String text, String hint, AnimatedSprite icon, Image[] images,
      int maxLength, int command
   ) {
      // Limits the text length per screen. The status and avatar fields use Avatar.maxTextLength,
      // which state 76 also uses when mccMatched is set.
      if (state == 22 && index == 0) {
         text = this.gameState.getProfile().getStatusText();
         maxLength = Avatar.maxTextLength;
      } else if (state == 10 && index == 0) {
         maxLength = Avatar.maxTextLength;
      } else if (state == 17 && index == 0 && isExtendedBuild) {
         // leave room for the appended share text in a 160 character message
         maxLength = 160 - this.getShareText().length();
      } else if (state == 76 && index == 0 && mccMatched) {
         maxLength = Avatar.maxTextLength;
      }

      // An icon selects the widget form of the edit row, and otherwise images are used.
      if (icon != null) {
         menu.setItemTextWidget(index, type, text, hint, icon, maxLength, command);
         return;
      }

      menu.setItemText(index, type, text, hint, images, maxLength, command);
   }

   public final void applyStyle(int state, MenuList menu, int style) {
      Hud.setTextMode(menu, style);
      // These styles get the three fonts and left and right arrows. The shop, the achievement
      // lists and list type 101 also get their own up and down arrows.
      if (style == 9 || style == 13 || style == 14 || style == 8 || style == 17 || style == 15 || style == 12) {
         menu.setFonts(this.fonts[2], this.fonts[0], this.fonts[1]);
         menu.setLeftRightArrows(this.sharedButtons[0], this.sharedButtons[1]);
         if (state == 13) {
            menu.setArrows(this.buttonSet[6], this.buttonSet[7]);
            return;
         }

         if (state == 43 || state == 69 || state == 27) {
            menu.setArrows(this.buttonPrimary, this.buttonSecondary);
            return;
         }

         if (menu.listType == 101) {
            menu.setArrows(this.buttonTertiary, this.buttonQuaternary);
         }
      }
   }

   /**
    * Positions a menu in the area above the soft keys according to its type and state, then lays
    * it out; with mccMatched, type 10 menus move down by one line of font 0.
    */
   public final void setupItems(int state, MenuList menu) {
      int width = Platform.getWidth();
      int available = Platform.getHeight() - Platform.getSoftKeyHeight();
      int menuWidth = width;
      int menuHeight = available;
      int left = 0;
      int top = 0;
      int type;
      if ((type = menu.menuType) != 14 && type != 20) {
         if (state != 13 && state != 10 && state != 59 && state != 73 && state != 52 && state != 87) {
            if (type != 22 && (type != 11 && type != 19 || menu.listType != 1 && menu.listType != 3) && state != 69 && state != 43) {
               // Boxed menus are 12 pixels narrower than the screen and centred. On 240x320 with a
               // 20-pixel bar, for example, a 150-pixel menu lands at (6, 75). Type 16 moves down
               // 18 pixels for its header.
               if (type == 4 || type == 5 || type == 16 || type == 9 || type == 21) {
                  int contentWidth = width - 12;
                  if (mccMatched && type == 21) {
                     available -= this.fonts[0].getHeight() + 8;
                  } else if (type == 16) {
                     available -= 18;
                  }

                  menuWidth = contentWidth;
                  menuHeight = menu.getPreferredHeight(menuWidth, available);
                  if (state == 11 || state == 74 || state == 85) {
                     // Contact and friend lists grow to 4/3 of their preferred height, capped at
                     // the space available.
                     menuHeight = Math.min((menuHeight << 2) / 3, available);
                  }

                  left = width - menuWidth >> 1;
                  top = available - menuHeight >> 1;
                  if (type == 16) {
                     top += 18;
                  }
               }
            } else {
               left = 6;
               top = 8;
               menuWidth = width - 12;
               menuHeight = available - 8;
            }
         } else {
            left = 6;
            // Shop, editor and text screens start below the engine's cursor area, plus the icon
            // height for list type 4.
            top = this.screenRenderer.getCursorHeight();
            if (menu.listType == 4) {
               top += this.buttonSet[0].getHeight();
            }

            menuWidth = width - 12;
            menuHeight = available - top;
         }
      } else {
         left = 6;
         top = 8;
         menuWidth = width - 12;
         if (type == 14) {
            // Popup menus are 8 pixels from the top and limited to 33% (type 14) or 50% (type 20)
            // of the height.
            menuHeight = menu.getPreferredHeight(menuWidth, available * 33 / 100);
         } else {
            menuHeight = menu.getPreferredHeight(menuWidth, available * 50 / 100);
         }
      }

      if (mccMatched && type == 10) {
         int offset = this.fonts[0].getHeight();
         menu.layout(left, top + offset, menuWidth, menuHeight - offset);
         return;
      }

      menu.layout(left, top, menuWidth, menuHeight);
   }

   /**
    * Splash, language and state 65 screens have no soft keys.
    */
   public final boolean showsSoftKeys(int state) {
      switch (state) {
         case 5:
         case 6:
         case 65:
         case 88:
         case 89:
            return false;
         default:
            return true;
      }
   }

   public final void loadBackgrounds() {
      ScrollBackground.loadImages(this.fonts);
   }

   /**
    * Transitions to or from group 2 show the loading screen. A move into group 4 or a group that
    * keeps group 4 loaded draws a progress bar, and mode 1 also paints the popup. A move between
    * two such groups draws nothing.
    */
   public final void paintScene(Graphics graphics, int progress, int fromState, int toState, int fromGroup, int toGroup) {
      if (fromGroup != 2 && toGroup != 2) {
         if (toGroup != 4 && !isHubCompatible(toGroup)) {
            this.listener.paintScene(graphics, progress, fromState, toState, fromGroup, toGroup);
            return;
         }

         if (fromGroup != 4 && !isHubCompatible(fromGroup) || !isHubCompatible(toGroup)) {
            int mode = 0;
            if (fromGroup != toGroup && toGroup == 4) {
               mode = 1;
            }

            this.drawProgressBar(graphics, 0, 0, progress, mode);
            return;
         }

         return;
      }

      // Moves to or from group 2 use the app's own progress bar.
      DCSoapFiesta.drawProgressBar(graphics, 0, 0, progress, 0);
   }

   public final void paintProgress(Graphics graphics, int progress) {
      this.drawProgressBar(graphics, 0, 0, progress, 0);
   }

   /**
    * Draws a bar 7/8 of the screen wide and at least 7 pixels high. On 240x320 that is 210x16 at
    * (15, 152), and 50% fills 103 pixels. Mode 2 centres the bar on the origin with no background.
    * Mode 1 needs popupMenu and moves the bar near the bottom, to y 296 in that example.
    */
   private void drawProgressBar(Graphics graphics, int x, int y, int percent, int mode) {
      int width = Platform.getWidth();
      int height = Platform.getHeight();
      int barWidth = width - width / 8;
      int barHeight = Math.max(height / 20, 7);
      int left = width - barWidth >> 1;
      int top = height - barHeight >> 1;
      int fillWidth = (barWidth - 4) * percent / 100;
      if (mode == 2) {
         left = 0 - (barWidth >> 1);
         top = 0 - (barHeight >> 1);
      } else {
         ScrollBackground.forKind(0).paint(graphics, 0, 0, width, height);
      }

      if (mode == 1) {
         if (this.previewProfile != null) {
            this.screenRenderer.paintAvatar(graphics, this.previewProfile, width >> 1, 0, 3, false);
         }

         this.popupMenu.paint(graphics);
         top = height - barHeight - (barHeight >> 1);
      }

      graphics.setColor(7540514);
      graphics.fillRect(left, top, barWidth, barHeight);
      graphics.setColor(16777215);
      graphics.fillRect(left + 1, top + 1, barWidth - 2, barHeight - 3);
      graphics.setColor(16529236);
      graphics.fillRect(left + 2, top + 2, fillWidth, barHeight - 5);
   }

   public final Font2[] getFonts() {
      return this.fonts;
   }

   /**
    * The same points go to the screen total, to Device and to the profile.
    */
   public final void addPoints(int points) {
      this.pointsTotal += points;
      this.gameState.addPoints(points);
      this.gameState.getProfile().addPoints(points);
   }

   /**
    * An achievement whose tag the profile already has is ignored. Beginner achievements are stored
    * but not announced on screen 27.
    */
   public final void awardAchievement(int id) {
      if (this.newAchievements == null) {
         this.newAchievements = new Vector(8);
      }

      CatalogEntry achievement = new CatalogEntry(id);
      Vector achievements = this.gameState.getProfile().getAchievements();

      for (int i = 0; i < achievements.size(); i++) {
         if (((CatalogEntry)achievements.elementAt(i)).getTag() == achievement.getTag()) {
            return;
         }
      }

      if (achievement.getName().indexOf("beginner") == -1 && achievement.getName().indexOf("Beginner") == -1) {
         this.newAchievements.addElement(achievement);
      }

      this.gameState.getProfile().addAchievement(achievement);
   }

   public final void setSelectedIndex(int selectedIndex) {
      this.selectedIndex = selectedIndex;
   }

   public final void setMenuBackground(Background menuBackground) {
      this.menuBackground = menuBackground;
   }

   /**
    * Four fixed category and item pairs are never listed in the shop; which pairs they are depends
    * on gender.
    */
   private static boolean isLocked(int category, int item) {
      if (category == 0 && item == 1 || category == 2 && item == 0 || category == 1 && item == 1 || category == 3 && item == 0) {
         return true;
      }

      return false;
   }

   /**
    * Column 1 of a shop entry is the required level. Level 3, for example, unlocks items needing 0
    * to 3.
    */
   private boolean isUnlocked(int category, int item) {
      Avatar profile = this.gameState.getProfile();
      if (ShopCatalog.shopItems[category][item][1] <= profile.getLevel()) {
         return true;
      }

      return false;
   }

   /**
    * Sets each shop row's value and key code: 0 and 20 for not owned, 1 and 36 for owned, 2 and 37
    * for equipped, 3 and 20 below the required level. Category 7 is refreshed together with
    * category 4.
    */
   private void updateRowStates(MenuList menu, int category) {
      if (category == 7) {
         category = 4;
      }

      Avatar profile = this.gameState.getProfile();

      for (int i = 0; i < ShopCatalog.shopItems[category].length; i++) {
         if (this.isUnlocked(category, i)) {
            int icon;
            if (profile.isOwned(category, i)) {
               if (profile.getEquipped(category) == i) {
                  menu.itemValues[i] = 2;
                  icon = 37;
               } else {
                  menu.itemValues[i] = 1;
                  icon = 36;
               }
            } else {
               menu.itemValues[i] = 0;
               icon = 20;
            }

            menu.setItemKeyCode(i, icon);
         } else {
            menu.itemValues[i] = 3;
            menu.setItemKeyCode(i, 20);
         }
      }

      if (category == 4) {
         for (int i = 0; i < ShopCatalog.shopItems[7].length; i++) {
            int row = i + ShopCatalog.shopItems[4].length;
            if (this.isUnlocked(7, i)) {
               int icon;
               if (profile.isOwned(7, i)) {
                  if (profile.getEquipped(7) == i) {
                     menu.itemValues[row] = 2;
                     icon = 37;
                  } else {
                     menu.itemValues[row] = 1;
                     icon = 36;
                  }
               } else {
                  menu.itemValues[row] = 0;
                  icon = 20;
               }

               menu.setItemKeyCode(row, icon);
            } else {
               menu.itemValues[row] = 3;
               menu.setItemKeyCode(row, 20);
            }
         }
      }

      menu.scrollDirection[1] = 5;
   }

   /**
    * Shows the player's achievements or the focused avatar's, one submenu with icon and
    * description per entry. An empty list gets one placeholder entry.
    */
   private void buildEntryList(MenuList menu, boolean own) {
      Avatar profile;
      if (own) {
         profile = this.gameState.getProfile();
      } else {
         profile = this.screenRenderer.getFocusAvatar();
      }

      int size = profile.getAchievements().size();
      Enumeration enumeration = profile.getAchievements().elements();
      if (size > 0) {
         for (int i = 0; i < size && enumeration.hasMoreElements(); i++) {
            CatalogEntry achievement;
            String name = (achievement = (CatalogEntry)enumeration.nextElement()).getName();
            String description = achievement.getDescription();
            MenuList entry;
            (entry = new MenuList()).init(1, 2, 3);
            entry.setType(17);
            entry.setTitle(name, null, 1);
            entry.setItemWidget(0, 1, null, this.screenRenderer.spriteFor(achievement, true, false), -1);
            entry.setItemImages(1, 1, description, null, -1);
            entry.scrollDirection[0] = 1;
            entry.scrollDirection[1] = 5;
            menu.setSubMenu(i, entry, null);
         }
      } else {
         MenuList entry;
         (entry = new MenuList()).init(1, 1, 3);
         entry.setType(2);
         entry.setItemWidget(0, 1, Platform.getText(131111), null, -1);
         entry.scrollDirection[0] = 1;
         entry.scrollDirection[1] = 5;
         menu.setSubMenu(0, entry, null);
      }
   }

   /**
    * Each new achievement gets a four-row card: heading, icon, formatted name and description.
    */
   private void buildNewAchievements(MenuList menu) {
      int size = this.newAchievements.size();
      Enumeration enumeration = this.newAchievements.elements();
      if (size > 0) {
         for (int i = 0; i < size && enumeration.hasMoreElements(); i++) {
            CatalogEntry achievement = (CatalogEntry)enumeration.nextElement();
            String title = Platform.format(Platform.getText(131077), new String[]{achievement.getName()});
            String description = achievement.getDescription();
            MenuList entry;
            (entry = new MenuList()).init(1, 4, 3);
            entry.setType(17);
            entry.setItemImages(0, 1, Platform.getText(131112), null, -1);
            entry.setItemWidget(1, 1, null, this.screenRenderer.spriteFor(achievement, true, true), -1);
            entry.setItemImages(2, 1, title, null, -1);
            entry.setItemImages(3, 1, description, null, -1);
            entry.scrollDirection[0] = 1;
            menu.setSubMenu(i, entry, null);
         }
      }
   }

   private void populateMessageTitles(MenuList menu) {
      String[] titles = this.gameState.getMessageTitles();

      for (int i = 0; i < titles.length; i++) {
         // Every title row runs command 63, which builds the title for the message screen.
         menu.setItemWidget(i, 0, titles[i], null, 63);
      }
   }

   private void populateSuggestions(MenuList menu) {
      String[][] entries = this.gameState.getSuggestions();

      for (int i = 0; i < entries.length; i++) {
         String name;
         // Suggestions with an empty name leave their row unfilled; the option shows column 1 in
         // upper case.
         if (!(name = entries[i][0]).equals("")) {
            menu.setItemOptions(i, name, null, new String[]{entries[i][1].toUpperCase()}, null, 52);
         }
      }
   }

   private void populateRooms(MenuList menu) {
      Vector rooms;
      // Rooms fill rows in order until the rooms or the rows run out. With no rooms, a single
      // placeholder text goes on row 0.
      if ((rooms = this.gameState.getRooms()).size() > 0) {
         Enumeration enumeration = rooms.elements();
         int i = 0;

         while (true) {
            if (i >= menu.itemCount) {
               return;
            }

            if (enumeration.hasMoreElements()) {
               menu.setItemImages(i, 1, (String)enumeration.nextElement(), null, -1);
            }

            i++;
         }
      }

      menu.setItemImages(0, 1, Platform.getText(65544), null, -1);
   }

   /**
    * Returns the share text with a leading space. It adds text 65549 when a nickname exists and
    * fills in the site and the nickname. Command 58 appends it, and the state 17 edit limit
    * subtracts its length.
    */
   private String getShareText() {
      String site = "http://m.games.example";
      String nickname = this.gameState.getNickname();
      String text = Platform.getText(65548);
      if (nickname != null) {
         text = text + " " + Platform.getText(65549);
      }

      return " " + Platform.format(text, new String[]{site, nickname});
   }

   /**
    * Clears every check mark, then marks the row that matches musicChoice. musicChoice 5 leaves
    * every row clear. The menu needs more rows than the highest mode.
    */
   private void resetToggles(MenuList menu) {
      for (int i = 0; i < menu.itemCount; i++) {
         menu.itemValues[i] = 0;
      }

      if (this.musicChoice != 5) {
         menu.itemValues[this.musicChoice] = 1;
      }
   }
}
