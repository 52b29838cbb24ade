/*
 * Screen handler that a menu framework drives by screen id; only screens 4, 8 and 9 get real
 * logic, the rest only menus. The update method runs timed ticks for those screens, paint and
 * paintBackground draw, key and pointer events go to Game or its miniGame, and loadStep prepares
 * them in numbered steps. Static flags shared with other classes (stateChanged, resetPending,
 * playTime, loadingShown) link suspend and resume to update, loadStep and music. The field
 * pendingCommand records the screen that led into screen 0 and is read and cleared by
 * checkCondition and isItemShown. setDisplay must run before update, requestAction or a change
 * away from screen 0, since they use display.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud implements ScreenHandler {
   /**
    * Set by onSuspend for states 2, 4, 8 and 9 and cleared on the next onScreenChanged; while set,
    * loadStep skips its work if the current level is already loaded.
    */
   private static boolean resetPending = false;

   /**
    * Milliseconds spent ticking screen 4; clamped once it first passes the award threshold.
    */
   public static long playTime;
   /**
    * Clock reading from the latest update call; lastTick below holds the reading of the last
    * processed tick.
    */
   private static long lastTickTime;
   private static long lastTick;
   private DCSoapFiesta midlet;
   private GameController display;
   private Game gameState;
   private MenuList currentMenu;
   private int currentState;
   /**
    * Set on resume and by onSuspend for some states; the next update then returns 2 on screens 4,
    * 8 and 9, or refreshes the music on other screens, and updateMusic does nothing while it stays
    * set.
    */
   private static boolean stateChanged = false;
   /**
    * -1 means no known track, so updateMusic starts the next one even if it was played before.
    */
   private int lastMusicId = -1;
   private boolean backRequested;
   /**
    * Alternates on screen 7: the first tick returns exitCode, the next one resets the game and
    * switches screen.
    */
   private boolean pauseRequested;
   /**
    * Zero until markExitRequested sets it to -2; update returns it on the first tick of screen 7.
    */
   private int exitCode;
   /**
    * Screen that led into screen 0, or -1 when none; onCommand 10, resetAll, clearState and some
    * conditions reset it.
    */
   private int pendingCommand = -1;
   private Background painter;
   public static boolean loadingShown = false;
   /**
    * Both set together by requestAction; condition 17 reads and clears actionPending, condition 18
    * reads forcedAction.
    */
   private boolean actionPending;
   private boolean forcedAction;

   public Hud(DCSoapFiesta midlet) {
      this.midlet = midlet;
      this.gameState = new Game();
      this.gameState.setHandler(this);
      // Frames for the two arrow sprites that initMenu later attaches to every menu; each sprite
      // is set to frame 0 before use.
      short[][] primaryData = ResourceLoader.loadFrames(new int[]{2949178, 2949179, 2949179}, false);
      short[][] secondaryData = ResourceLoader.loadFrames(new int[]{2949181, 2949182, 2949182}, false);
      Game.primarySprite = new AnimatedSprite(primaryData, true);
      Game.secondarySprite = new AnimatedSprite(secondaryData, true);
      Game.primarySprite.setFrame(0, 1, true);
      Game.secondarySprite.setFrame(0, 1, true);
      this.painter = new BackgroundPainter();

      try {
         // Font2 is constructed only for what its constructor does; the instance is not kept, and
         // an IOException is ignored so the handler is still built.
         new Font2(null, null, Font.getFont(32, 0, 8), 0, -1);
      } catch (IOException ignored) {
      }

      this.lastMusicId = -1;
   }

   public final void setDisplay(GameController newDisplay) {
      // The display is passed on to the game state too, and given the background painter for
      // menus.
      this.display = newDisplay;
      this.gameState.setDisplay(this.display);
      this.display.setMenuBackground(this.painter);
   }

   public final void onResume() {
      // Makes the next update return 2 on screens 4, 8 and 9, or refresh the music elsewhere; the
      // cleared track id makes that track start again.
      stateChanged = true;
      RaceScene.needRedraw = true;
      this.lastMusicId = -1;
   }

   public final void onSuspend() {
      RaceScene.needRedraw = true;
      // Pausing happens on every suspend; only the states below also flag a reset.
      Game.pause();
      // Suspending during play, results, the mini-game or state 2 flags a reset so the next update
      // returns 2 for those screens and loadStep skips its preparation while the loaded level is
      // still current.
      if (this.currentState == 4 || this.currentState == 2 || this.currentState == 9 || this.currentState == 8) {
         resetPending = true;
         stateChanged = true;
      }
   }

   /**
    * Called every frame; returns -1 when nothing should change, otherwise a code from the back
    * request, a suspend or resume, or the active screen's logic. The frame argument is not read.
    */
   public final int update(int screen, MenuList menu, int frame) {
      // On screen 4 in phase 0 the repaint flag is left as the game set it; every other case
      // forces a repaint.
      if (screen != 4 || Game.phase != 0) {
         Game.needsRepaint = true;
      }

      // A back request beats everything else, including a pending state change and the tick.
      if (this.backRequested) {
         this.backRequested = false;
         this.display.setSelectedIndex(0);
         return 1;
      } else {
         if (stateChanged) {
            stateChanged = false;
            if (screen == 4 || screen == 8 || screen == 9) {
               return 2;
            }

            // stateChanged was cleared on the line above, so updateMusic is not skipped by its
            // own guard here.
            this.updateMusic(screen);
         }

         int elapsed;
         // Absolute difference, so a clock that steps back still counts: readings 1000 then 970
         // give 30.
         if ((elapsed = (int)((lastTickTime = System.currentTimeMillis()) - lastTick)) < 0) {
            elapsed = -elapsed;
         }

         // Short calls leave lastTick unchanged, so time adds up: 12 ms then 9 ms gives one 21 ms
         // tick. Long gaps are capped, so a 1500 ms stall advances only 200 ms.
         if (elapsed >= 20) {
            elapsed = Math.min(elapsed, 200);
            lastTick = lastTickTime;
            switch(screen) {
            case 4:
               int gameResult = this.gameState.updateGame(elapsed);
               // Input is cleared after every game tick so a key press acts on one tick only.
               Game.inputState = 0;
               this.gameState.pendingInput = 0;
               long previousPlayTime = playTime;
               playTime += elapsed;
               // award granted once, when the total play time passes eight hours
               if (previousPlayTime <= 28800000L && playTime > 28800000L) {
                  // E.g. 28,799,990 plus 30 gives 28,800,020, clamped to 28,800,001; later ticks
                  // start above the threshold, so the award is not granted again.
                  playTime = 28800001L;
                  Game.grantAward(6);
               }

               // Game result 1 maps to 2; result 2 maps to -2 in challenge mode after clearing
               // input, else to 4; any other result falls through to -1.
               if (gameResult == 1) {
                  return 2;
               }

               if (gameResult == 2) {
                  if (Game.challengeMode) {
                     Platform.clearInput();
                     return -2;
                  }

                  return 4;
               }
               break;
            case 7:
               // The first tick returns exitCode; the following tick resets the game state without
               // returning a code and switches the midlet to screen 1.
               if (!this.pauseRequested) {
                  this.pauseRequested = true;
                  this.display.setSelectedIndex(-2);
                  return this.exitCode;
               }

               this.gameState.resetState(false, false);
               this.pauseRequested = false;
               this.midlet.switchScreen(1);
               break;
            case 8:
               // Results 1 maps to 2, 3 maps to 11 after leaving challenge mode, 2 and 4 both map
               // to 13; any other value gives -1.
               int resultsState = this.gameState.updateResults(elapsed);
               this.gameState.pendingInput = 0;
               if (resultsState == 1) {
                  return 2;
               }

               if (resultsState == 3) {
                  Game.challengeMode = false;
                  return 11;
               }

               if (resultsState == 2) {
                  return 13;
               }

               if (resultsState == 4) {
                  return 13;
               }
               break;
            case 9:
               int miniGameResult;
               // A nonzero mini-game result sets flag 1024, which hides condition 13, and saves
               // progress before it is returned; nextScreen is cleared on both paths.
               if ((miniGameResult = this.gameState.miniGame.advance(elapsed)) != 0) {
                  this.gameState.miniGame.nextScreen = 0;
                  Game.setFlag(1024);
                  Game.saveProgress();
                  return miniGameResult;
               }

               this.gameState.miniGame.nextScreen = 0;
            }
         }

         return -1;
      }
   }

   public final void paint(int screen, MenuList menu, Graphics graphics) {
      // Only screens 4, 8 and 9 draw here; menu screens are drawn by paintBackground.
      switch(screen) {
      case 4:
         Game.paintGame(graphics);
         break;
      case 8:
         this.gameState.paintResults(graphics);
         break;
      case 9:
         this.gameState.miniGame.paint(graphics);
      }

   }

   public final void paintBackground(int screen, Graphics graphics, MenuList menu) {
      // Small layouts, menu types 4 and 5, get a white fill behind a centered menu; others draw
      // over the race scene background.
      if (isSmallLayout(menu)) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
      } else {
         RaceScene.drawBackground(graphics);
      }

      menu.paint(graphics);
   }

   public final String getLabel(int screen, int textId, int index) {
      // Screen and index are ignored; the label is the text for textId.
      return Platform.getText(textId);
   }

   public final void onScreenChanged(int previousScreen, int screen, MenuList menu) {
      // Leaving screen 0 saves the settings through the display.
      if (previousScreen == 0) {
         this.display.saveSettings();
      }

      if (resetPending) {
         // A reset flagged on suspend lasts only until the next screen change.
         resetPending = false;
      }

      switch(screen) {
      case 0:
         Platform.getInstance().setMode(6);
         // Only the first screen that led into screen 0 is kept until a condition or command
         // clears it.
         if (this.pendingCommand == -1) {
            this.pendingCommand = previousScreen;
         }
         break;
      case 4:
         Platform.getInstance().setMode(7);
         Game.startGame();
         break;
      case 8:
         Game.startResults();
         break;
      case 9:
         // Entering screen 9 releases the Level data first; the mini-game itself is built in
         // loadStep.
         Level.release();
      }

      // This runs before currentState is updated, and does nothing while stateChanged is still
      // set.
      this.updateMusic(screen);
      this.currentMenu = menu;
      this.currentState = screen;
   }

   public final void keyEvent(int screen, MenuList menu, int keyCode, int action) {
      int gameAction = Platform.getKeyAction(keyCode);
      // When action is 3 the first clause is always true, so every action-3 event releases the
      // key.
      if ((action != 0 || gameAction != 53) && action == 3) {
         Platform.releaseKey(keyCode);
      }

      switch(screen) {
      case 4:
         this.gameState.gameKeyEvent(keyCode, action);
         break;
      case 8:
         this.gameState.resultsKeyEvent(keyCode, action);
         break;
      case 9:
         this.gameState.miniGame.onEvent(keyCode, action);
      }

   }

   public final void pointerEvent(int screen, MenuList menu, int x, int y, int value) {
      switch(screen) {
      case 4:
         Game.gamePointerEvent(x, y, value);
         break;
      case 8:
         this.gameState.resultsPointerEvent(x, y, value);
         break;
      case 9:
         // The mini-game gets only the pointer value, not its position.
         this.gameState.miniGame.onPointer(value);
      }

   }

   /**
    * Evaluates a menu condition by id; ids 12, 14 and 17 also clear the state they read. Unknown
    * ids and the fall-through cases of 11 and 13 give false.
    */
   public final boolean checkCondition(int action) {
      switch(action) {
      case 11:
         if (!Game.challengeMode) {
            return true;
         }
         break;
      case 12:
         // True only outside challenge mode when screen 8 led into screen 0; pendingCommand is
         // cleared either way.
         boolean resultsPending = !Game.challengeMode && this.pendingCommand == 8;
         this.pendingCommand = -1;
         return resultsPending;
      case 13:
         if (!Game.hasFlag(1024)) {
            return !Game.challengeMode;
         }
         break;
      case 14:
         boolean miniGamePending;
         // Unlike id 12, pendingCommand is cleared only when it matched screen 9.
         if (miniGamePending = this.pendingCommand == 9) {
            this.pendingCommand = -1;
         }

         return miniGamePending;
      case 15:
         // False when screen 8 or 9 led here, and when screen 4 did during a challenge in phase 1.
         return this.pendingCommand != 8 && this.pendingCommand != 9 && (this.pendingCommand != 4 || !Game.challengeMode || Game.phase != 1);
      case 16:
         return this.actionPending;
      case 17:
         boolean wasPending = this.actionPending;
         this.actionPending = false;
         return wasPending;
      case 18:
         return this.forcedAction;
      case 65539:
         // One-time unlock: once bonusUnlocked is set and saved, later calls return false.
         if (!Game.bonusUnlocked && Game.getProgress(Game.level) > 12) {
            Game.bonusUnlocked = true;
            Game.saveProgress();
            return true;
         }

         return false;
      }

      return false;
   }

   public final void onCommand(int screen, int command) {
      switch(command) {
      case 6:
         // Item 1 of the current menu acts as the sound toggle: nonzero sets level 3, zero sets 0;
         // a sound then plays at the new level.
         int soundOn = this.currentMenu.itemValues[1] != 0 ? 1 : 0;
         int soundLevel = 0;
         if (soundOn != 0) {
            soundLevel = 3;
         }

         Platform.setSoundLevel(soundLevel);
         Platform.playSound(1048578, 1);
         return;
      case 7:
         return;
      case 8:
         return;
      case 9:
         // A restart in challenge mode ends the challenge and returns to level 0, stage 0 before
         // score, timers and level are reset in this order.
         if (Game.challengeMode) {
            Game.endChallenge();
            Game.level = 0;
            Game.stage = 0;
         }

         Game.resetScore();
         Game.resetTimers();
         this.gameState.reload();
         Game.startLevel();
         return;
      case 10:
         // Falls into the empty default, so only pendingCommand changes.
         this.pendingCommand = -1;
      default:
      }
   }

   public final void setTitle(int screen, MenuList menu, String text, Image image, int anchor) {
      // Text is passed only when there is no image, so an image replaces the text.
      menu.setTitle(image == null ? text : null, image, anchor);
   }

   public final void setTitleWithIcon(int screen, MenuList menu, String text, AnimatedSprite sprite, int anchor) {
      // The anchor argument is ignored; the widget is always set with 1.
      menu.setTitleWidget(sprite == null ? text : null, sprite, 1);
   }

   public static void setTitle(MenuList menu, String text, AnimatedSprite sprite) {
      menu.setTitleWidget(sprite == null ? text : null, sprite, 1);
   }

   public static void setTitleImage(MenuList menu, String text, Image image, int anchor) {
      menu.setTitle(image == null ? text : null, image, anchor);
   }

   public final void setColumnFlag(MenuList menu, int width, int column) {
      menu.scrollDirection[column] = width;
   }

   public final void populateList(int screen, MenuList menu, int choice) {
      // Reduces to choice == 2; only screen 0 is filled, with item 1 showing whether sound is on.
      if (choice != 0 && choice != 1 && choice == 2) {
         int soundLevel = Platform.getSoundLevel();
         int soundOn = 0;
         if (soundLevel != 0) {
            soundOn = 1;
         }

         switch(screen) {
         case 0:
            menu.itemValues[1] = soundOn;
         }
      }

   }

   public final void addOptionItem(int screen, MenuList menu, int index, String title, AnimatedSprite titleSprite, Image[] titleImages, String[] options, AnimatedSprite optionSprite, Image[] optionImages, int selected) {
      // Items hidden by isItemShown are not added at all; a sprite on either title or options
      // selects the widget form.
      if (this.isItemShown(screen, index)) {
         if (titleSprite == null && optionSprite == null) {
            menu.setItemOptions(index, title, titleImages, options, optionImages, selected);
         } else {
            menu.setItemOptionWidgets(index, title, titleSprite, options, optionSprite, selected);
         }
      }
   }

   public final void addEditItem(int screen, MenuList menu, int index, int type, String text, String subText, AnimatedSprite sprite, Image[] images, int value, int flags) {
      // Edit items skip the isItemShown filter that addItem and addOptionItem apply.
      if (sprite != null) {
         menu.setItemTextWidget(index, type, text, subText, sprite, value, flags);
      } else {
         menu.setItemText(index, type, text, subText, images, value, flags);
      }
   }

   public final void queryItemVisible(int screen, int value) {
   }

   public final void addItem(int screen, MenuList menu, int index, int type, String text, AnimatedSprite sprite, Image[] images, int flags) {
      if (this.isItemShown(screen, index)) {
         if (sprite != null) {
            menu.setItemWidget(index, type, text, sprite, flags);
         } else {
            menu.setItemImages(index, type, text, images, flags);
         }
      }
   }

   public final boolean isSelectable(int screen) {
      return true;
   }

   public final void applyStyle(int screen, MenuList menu, int index) {
      menu.setType(index);
   }

   public final int getBuildSteps(int screen) {
      return 0;
   }

   public final void initMenu(int screen, MenuList menu, int index, int type, int anchor) {
      menu.init(index, type, anchor);
      menu.setLeftRightArrows(Game.primarySprite, Game.secondarySprite);
   }

   public final void setupItems(int screen, MenuList menu) {
      int width = Platform.getWidth();
      int height = Platform.getHeight();
      int x = 0;
      int y = 0;
      // Small layouts are centered above the soft keys: 240 wide with preferred width 200 gives x
      // = 20; height 320, soft keys 20 and preferred height 180 give y = 60. Other menus fill the
      // screen from 0, 0.
      if (isSmallLayout(menu)) {
         int screenWidth = Platform.getWidth();
         int availableHeight = Platform.getHeight() - Platform.getSoftKeyHeight();
         width = menu.getPreferredWidth(screenWidth);
         height = menu.getPreferredHeight(width, availableHeight);
         x = screenWidth - width >> 1;
         y = availableHeight - height >> 1;
      }

      menu.layout(x, y, width, height);
   }

   public final boolean groupsCompatible(int screen, int option) {
      return screen == 0 && (option == 2 || option == 1);
   }

   /**
    * Screens 0, 4, 8 and 65536 hide the soft keys.
    */
   public final boolean showsSoftKeys(int screen) {
      switch(screen) {
      case 0:
      case 4:
      case 8:
         return false;
      case 65536:
         return false;
      default:
         return true;
      }
   }

   public final void loadStep(int screen, int step) {
      // After a suspend the current level is not prepared again if it is still loaded; any
      // mismatch or an unloaded scene runs the full preparation.
      if (!resetPending || Game.loadedLevel != Game.level || !RaceScene.loaded) {
         switch(screen) {
         case 4:
            if (step == 0) {
               RaceScene.pickLoadingMessage();
            }

            this.gameState.prepareGame(step);
            break;
         case 8:
            this.gameState.prepareResults(step);
            break;
         case 9:
            // The mini-game is created lazily on step 0 and kept across later visits.
            if (step == 0 && this.gameState.miniGame == null) {
               this.gameState.miniGame = new Level(this.gameState);
            }

            this.gameState.miniGame.loadStep(step);
         }
      }

   }

   public final void onScreenStep(int screen, int value) {
   }

   public final int getLoadSteps(int screen) {
      // currentState is the screen last entered: coming from 0, 12 or 14 runs no load steps;
      // otherwise screens 4, 8 and 9 load in 100 steps.
      switch(this.currentState) {
      case 0:
      case 12:
      case 14:
         return 0;
      default:
         switch(screen) {
         case 4:
         case 8:
         case 9:
            return 100;
         default:
            return 0;
         }
      }
   }

   public final void onScreenExit(int screen, int value) {
      switch(screen) {
      case 9:
         // Leaving screen 9 with a nonzero value resets the mini-game for the next visit.
         if (value != 0) {
            this.gameState.miniGame.reset();
         }
      default:
      }
   }

   public final int getMinTransitionTime(int screen) {
      return 75;
   }

   public final void setPanelVisible(int screen, int group, boolean visible) {
      // Showing the loading popup stops the music and forgets the last track, so it is restarted
      // rather than skipped as unchanged.
      loadingShown = visible;
      if (visible) {
         Platform.stopMusic();
         this.lastMusicId = -1;
      }

   }

   public final void releaseResources(int command) {
   }

   private void updateMusic(int screen) {
      // Skipped while a state change is pending; update clears the flag and calls this again.
      if (!stateChanged) {
         int musicId = -1;
         switch(screen) {
         case 0:
         case 1:
         case 6:
            musicId = -1;
            break;
         case 4:
            // Screen 4 is silent in phases 1, 2 and 5, otherwise plays the game's track; screens
            // 8, 9, 65536 and 26 share one track.
            if (Game.phase == 2 || Game.phase == 5 || Game.phase == 1) {
               musicId = -1;
            } else {
               musicId = Game.getMusicId();
            }
            break;
         case 8:
         case 9:
         case 65536:
         case 26:
            musicId = 983040;
            break;
         default:
            musicId = -1;
         }

         if (musicId == -1) {
            Platform.stopMusic();
         } else if (musicId != this.lastMusicId) {
            Platform.playSound(musicId, -1);
         }

         this.lastMusicId = musicId;
      }
   }

   public final void requestBack() {
      // Consumed by the next update, which returns 1 and selects index 0.
      this.backRequested = true;
   }

   private static boolean isSmallLayout(MenuList menu) {
      return menu.menuType == 4 || menu.menuType == 5;
   }

   /**
    * For screen 0, items 4 and 5 appear only when screen 4 is current or led here, item 5 also
    * only outside challenge mode in phase 0 or 3; items 2 and 3 are hidden. Other indexes fall
    * into default and show.
    */
   private boolean isItemShown(int screen, int index) {
      switch(screen) {
      case 0:
         if (index == 5) {
            return !Game.challengeMode && (this.currentState == 4 || this.pendingCommand == 4) && (Game.phase == 0 || Game.phase == 3);
         } else if (index == 4) {
            return this.currentState == 4 || this.pendingCommand == 4;
         } else if (index == 1) {
            return true;
         } else if (index == 2) {
            return false;
         } else if (index == 3) {
            return false;
         }
      default:
         return true;
      }
   }

   /**
    * The eight codes map to consecutive text ids; any other code gives an empty string.
    * getTextEntry and getCodeWeight use the same eight codes.
    */
   public static String getTextValue(int code) {
      switch(code) {
      case 20705:
         return Platform.getText(1114119);
      case 20706:
         return Platform.getText(1114120);
      case 20707:
         return Platform.getText(1114121);
      case 21311:
         return Platform.getText(1114122);
      case 21312:
         return Platform.getText(1114123);
      case 21313:
         return Platform.getText(1114124);
      case 21314:
         return Platform.getText(1114125);
      case 21315:
         return Platform.getText(1114126);
      default:
         return "";
      }
   }

   public static String getTextEntry(int code) {
      switch(code) {
      case 20705:
         return Platform.getText(1114127);
      case 20706:
         return Platform.getText(1114128);
      case 20707:
         return Platform.getText(1114129);
      case 21311:
         return Platform.getText(1114130);
      case 21312:
         return Platform.getText(1114131);
      case 21313:
         return Platform.getText(1114132);
      case 21314:
         return Platform.getText(1114133);
      case 21315:
         return Platform.getText(1114134);
      default:
         return "";
      }
   }

   /**
    * Unknown codes weigh 0.
    */
   public static int getCodeWeight(int code) {
      switch(code) {
      case 20705:
         return 10;
      case 20706:
         return 17;
      case 20707:
         return 12;
      case 21311:
         return 19;
      case 21312:
         return 14;
      case 21313:
         return 21;
      case 21314:
         return 9;
      case 21315:
         return 15;
      default:
         return 0;
      }
   }

   /**
    * Help screens 28, 32 to 35, 55 and 56 become a one-item menu of type 1 with a title and one
    * text; their title ids match the labels that setMenuLabel gives screen 29's items 0 to 6.
    * Other screens get a plain init with the given type.
    */
   public static void showHelp(int screen, MenuList menu, int index, int type, int anchor) {
      RaceScene.initScreen();
      if (screen == 28) {
         menu.init(index, 1, anchor);
         menu.setTitleWidget(Platform.getText(917521), null, 1);
         menu.setItemImages(0, 1, Platform.getText(917522), null, -1);
      } else if (screen == 32) {
         menu.init(index, 1, anchor);
         menu.setTitleWidget(Platform.getText(917523), null, 1);
         menu.setItemImages(0, 1, Platform.getText(983040), null, -1);
      } else if (screen == 33) {
         menu.init(index, 1, anchor);
         menu.setTitleWidget(Platform.getText(983041), null, 1);
         menu.setItemImages(0, 1, Platform.getText(983042), null, -1);
      } else if (screen == 34) {
         menu.init(index, 1, anchor);
         menu.setTitleWidget(Platform.getText(983043), null, 1);
         menu.setItemImages(0, 1, Platform.getText(1048576), null, -1);
      } else if (screen == 35) {
         menu.init(index, 1, anchor);
         menu.setTitleWidget(Platform.getText(1048581), null, 1);
         menu.setItemImages(0, 1, Platform.getText(1114112), null, -1);
      } else if (screen == 55) {
         menu.init(index, 1, anchor);
         menu.setTitleWidget(Platform.getText(1048579), null, 1);
         menu.setItemImages(0, 1, Platform.getText(1048580), null, -1);
      } else if (screen == 56) {
         menu.init(index, 1, anchor);
         menu.setTitleWidget(Platform.getText(1048577), null, 1);
         menu.setItemImages(0, 1, Platform.getText(1048578), null, -1);
      } else {
         menu.init(index, type, anchor);
      }
   }

   /**
    * Screens 9 and 40 relabel items 0 and 1 and drop items 2 to 4; screen 29 labels items 0 to 6
    * with the help titles and drops item 7. The two labels are looked up on every call.
    */
   public final void setMenuLabel(int screen, MenuList menu, int index, int type, String text, AnimatedSprite sprite, Image[] images, int flags) {
      String firstLabel = Platform.getText(851973);
      String secondLabel = Platform.getText(851974);
      if (screen == 9) {
         switch(index) {
         case 0:
            text = firstLabel;
            break;
         case 1:
            text = secondLabel;
            break;
         case 2:
         case 3:
         case 4:
            return;
         }
      } else if (screen == 40) {
         switch(index) {
         case 0:
            text = firstLabel;
            break;
         case 1:
            text = secondLabel;
            break;
         case 2:
         case 3:
         case 4:
            return;
         }
      }

      if (screen == 29) {
         switch(index) {
         case 0:
            text = Platform.getText(917521);
            break;
         case 1:
            text = Platform.getText(917523);
            break;
         case 2:
            text = Platform.getText(983041);
            break;
         case 3:
            text = Platform.getText(983043);
            break;
         case 4:
            text = Platform.getText(1048581);
            break;
         case 5:
            text = Platform.getText(1048579);
            break;
         case 6:
            text = Platform.getText(1048577);
            break;
         case 7:
            return;
         }
      }

      if (sprite != null) {
         menu.setItemWidget(index, type, text, sprite, flags);
      } else {
         menu.setItemImages(index, type, text, images, flags);
      }
   }

   public final void resetAll() {
      // Progress is cleared and saved at once, so the reset survives a restart.
      Game.clearProgress();
      Game.saveProgress();
      this.pendingCommand = -1;
   }

   public static void resetGame() {
      Game.newGame();
   }

   public final void clearState() {
      Game.clearSelection();
      this.actionPending = false;
      this.forcedAction = false;
      this.pendingCommand = -1;
   }

   public final void requestAction(boolean forced) {
      // Uses display, so setDisplay must have run; the selected index 18 is also the condition id
      // that reads forcedAction.
      this.display.setSelectedIndex(18);
      this.actionPending = true;
      this.forcedAction = forced;
   }

   public final void markExitRequested() {
      // Returned by the next screen-7 tick; nothing shown here resets it to 0.
      this.exitCode = -2;
   }

   public static void setTextMode(MenuList menu, int index) {
      menu.setType(index);
   }

   public static int[] getAchievementTags() {
      return new int[]{20705, 20707, 21312, 21315};
   }

   public final void paintScene(Graphics graphics, int progress, int fromState, int toState, int fromGroup, int toGroup) {
      // these group ids require the background to be redrawn
      if (fromGroup == 0 || fromGroup == 1 || fromGroup == 2 || fromGroup == 7 || fromGroup == 3 || toGroup == 0 || toGroup == 1 || toGroup == 2 || toGroup == 7 || toGroup == 3) {
         RaceScene.needRedraw = true;
      }

      // State 2 shows the display's progress bar instead of the race loading screen.
      if (toState == 2) {
         this.display.paintProgress(graphics, progress);
         return;
      }

      RaceScene.drawLoading(graphics, progress, toState);
   }

   public final void setSoftKeyAction(int keyCode) {
      int softKey = -1;
      // Keys -256 and 6 map to soft key 0, -257 and 7 to 1, any other key to -1.
      if (keyCode != -256 && keyCode != 6) {
         if (keyCode == -257 || keyCode == 7) {
            softKey = 1;
         }
      } else {
         softKey = 0;
      }

      Game.handleSoftKey(softKey);
   }
}
