import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud implements ScreenHandler {
   private static boolean resetPending = false;

   public static long playTime;
   private static long lastTickTime;
   private static long lastTick;
   private DCSoapFiesta midlet;
   private GameDisplay display;
   private GameState gameState;
   private Menu currentMenu;
   private int currentState;
   private static boolean stateChanged = false;
   private int lastCategory = -1;
   private boolean backRequested;
   private boolean pauseRequested;
   private int exitCode;
   private int pendingCommand = -1;
   private Painter painter;
   public static boolean focusLost = false;
   private boolean actionPending;
   private boolean forcedAction;

   public Hud(DCSoapFiesta midlet) {
      this.midlet = midlet;
      this.gameState = new GameState();
      this.gameState.setHandler(this);
      short[][] primaryData = ResourceLoader.loadPalettes(new int[]{2949178, 2949179, 2949179}, false);
      short[][] secondaryData = ResourceLoader.loadPalettes(new int[]{2949181, 2949182, 2949182}, false);
      GameState.primarySprite = new Sprite(primaryData, true);
      GameState.secondarySprite = new Sprite(secondaryData, true);
      GameState.primarySprite.setFrameRange(0, 1, true);
      GameState.secondarySprite.setFrameRange(0, 1, true);
      this.painter = new BackgroundPainter();

      try {
         new BitmapFont(null, null, Font.getFont(32, 0, 8), 0, -1);
      } catch (IOException ignored) {
      }

      this.lastCategory = -1;
   }

   public final void setDisplay(GameDisplay newDisplay) {
      this.display = newDisplay;
      this.gameState.setDisplay(this.display);
      this.display.setPainter(this.painter);
   }

   public final void markStateChanged() {
      stateChanged = true;
      Screen.dirty = true;
      this.lastCategory = -1;
   }

   public final void onSuspend() {
      Screen.dirty = true;
      GameState.pause();
      // Suspending during play, results, the mini-game or state 2 flags a reset so the next update
      // returns 2 for those screens and onTick skips its preparation while the loaded level is
      // still current.
      if (this.currentState == 4 || this.currentState == 2 || this.currentState == 9 || this.currentState == 8) {
         resetPending = true;
         stateChanged = true;
      }
   }

   public final int update(int screen, Menu menu, int frame) {
      if (screen != 4 || GameState.phase != 0) {
         Renderer.repaintAll = true;
      }

      if (this.backRequested) {
         this.backRequested = false;
         this.display.postEvent(0);
         return 1;
      } else {
         // A pending state change on the game, results or mini-game screens returns 2 before any
         // timing work is done; other screens only get their music refreshed.
         if (stateChanged) {
            stateChanged = false;
            if (screen == 4 || screen == 8 || screen == 9) {
               return 2;
            }

            // stateChanged was cleared on the line above, so updateStateCode is not skipped by its
            // own guard here.
            this.updateStateCode(screen);
         }

         int elapsed;
         // Elapsed time since the last processed tick; a negative gap (clock moved back) is turned
         // positive rather than rejected, so a backward clock change still advances the frame.
         if ((elapsed = (int)((lastTickTime = System.currentTimeMillis()) - lastTick)) < 0) {
            elapsed = -elapsed;
         }

         // Frames closer than 20 ms apart are skipped without moving lastTick, so the time keeps
         // accumulating until the next call; a single step is capped at 200 ms so a long stall
         // cannot make the game jump ahead.
         if (elapsed >= 20) {
            elapsed = Math.min(elapsed, 200);
            lastTick = lastTickTime;
            switch(screen) {
            case 4:
               int gameResult = this.gameState.updateGame(elapsed);
               // Input is cleared after every game step so a key press is consumed by exactly one
               // update.
               GameState.inputState = 0;
               this.gameState.pendingInput = 0;
               long previousPlayTime = playTime;
               playTime += elapsed;
               // award granted once, when the total play time passes eight hours
               if (previousPlayTime <= 28800000L && playTime > 28800000L) {
                  // Clamped just past the threshold so the previous-at-or-below, now-above test
                  // can never succeed again and the award is granted only once; playTime stops
                  // growing past this value only at this moment, later ticks keep adding.
                  playTime = 28800001L;
                  GameState.grantAward(6);
               }

               if (gameResult == 1) {
                  return 2;
               }

               if (gameResult == 2) {
                  if (GameState.challengeMode) {
                     Engine.endSession();
                     return -2;
                  }

                  return 4;
               }
               break;
            case 7:
               // Screen 7 needs two updates: the first posts event -2 and returns exitCode, the
               // second resets the game state and hands control back to the midlet.
               if (!this.pauseRequested) {
                  this.pauseRequested = true;
                  this.display.postEvent(-2);
                  return this.exitCode;
               }

               this.gameState.resetState(false, false);
               this.pauseRequested = false;
               this.midlet.changeState(1);
               break;
            case 8:
               int resultsState = this.gameState.updateResults(elapsed);
               this.gameState.pendingInput = 0;
               if (resultsState == 1) {
                  return 2;
               }

               if (resultsState == 3) {
                  GameState.challengeMode = false;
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
               // A non-zero mini-game result ends it; the completion flag 1024 is set and saved
               // before the result is passed on, which later hides action 13.
               if ((miniGameResult = this.gameState.miniGame.update(elapsed)) != 0) {
                  this.gameState.miniGame.pendingInput = 0;
                  GameState.setFlag(1024);
                  GameState.saveProgress();
                  return miniGameResult;
               }

               this.gameState.miniGame.pendingInput = 0;
            }
         }

         return -1;
      }
   }

   public final void paint(int screen, Menu menu, Graphics graphics) {
      switch(screen) {
      case 4:
         GameState.paintGame(graphics);
         break;
      case 8:
         this.gameState.paintResults(graphics);
         break;
      case 9:
         this.gameState.miniGame.paint(graphics);
      }

   }

   public final void paintBackground(int screen, Graphics graphics, Menu menu) {
      if (isSmallLayout(menu)) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, Engine.getWidth(), Engine.getHeight());
      } else {
         Screen.paintBackground(graphics);
      }

      menu.paint(graphics);
   }

   public final String getLabel(int screen, int textId, int index) {
      return Engine.getString(textId);
   }

   public final void enterState(int previousScreen, int screen, Menu menu) {
      if (previousScreen == 0) {
         this.display.clearKeys();
      }

      if (resetPending) {
         resetPending = false;
      }

      switch(screen) {
      case 0:
         Engine.getInstance().setMode(6);
         // pendingCommand keeps the first screen left for screen 0 and is not overwritten by later
         // entries until something resets it to -1.
         if (this.pendingCommand == -1) {
            this.pendingCommand = previousScreen;
         }
         break;
      case 4:
         Engine.getInstance().setMode(7);
         GameState.startGame();
         break;
      case 8:
         GameState.startResults();
         break;
      case 9:
         MiniGame.loadResources();
      }

      // Music is chosen before currentState is updated, so it reflects the new screen while
      // currentState still names the previous one here.
      this.updateStateCode(screen);
      this.currentMenu = menu;
      this.currentState = screen;
   }

   public final void pointerPressed(int screen, Menu menu, int keyCode, int action) {
      int gameAction = Engine.getGameAction(keyCode);
      // The key is released only for action 3; the check against game action 53 cannot change the
      // outcome because it applies only when action is 0.
      if ((action != 0 || gameAction != 53) && action == 3) {
         Engine.releaseKey(keyCode);
      }

      switch(screen) {
      case 4:
         this.gameState.gameKeyEvent(keyCode, action);
         break;
      case 8:
         this.gameState.resultsKeyEvent(keyCode, action);
         break;
      case 9:
         this.gameState.miniGame.keyEvent(keyCode, action);
      }

   }

   public final void pointerDragged(int screen, Menu menu, int x, int y, int value) {
      switch(screen) {
      case 4:
         GameState.gamePointerEvent(x, y, value);
         break;
      case 8:
         this.gameState.resultsPointerEvent(x, y, value);
         break;
      case 9:
         this.gameState.miniGame.dragEvent(value);
      }

   }

   public final boolean isActionAvailable(int action) {
      switch(action) {
      case 11:
         if (!GameState.challengeMode) {
            return true;
         }
         break;
      case 12:
         // Asking for action 12 always consumes pendingCommand, whether or not the answer is true.
         boolean resultsPending = !GameState.challengeMode && this.pendingCommand == 8;
         this.pendingCommand = -1;
         return resultsPending;
      case 13:
         if (!GameState.hasFlag(1024)) {
            return !GameState.challengeMode;
         }
         break;
      case 14:
         boolean miniGamePending;
         // Action 14 consumes pendingCommand only when it matched the mini-game screen.
         if (miniGamePending = this.pendingCommand == 9) {
            this.pendingCommand = -1;
         }

         return miniGamePending;
      case 15:
         return this.pendingCommand != 8 && this.pendingCommand != 9 && (this.pendingCommand != 4 || !GameState.challengeMode || GameState.phase != 1);
      case 16:
         return this.actionPending;
      case 17:
         // Action 17 reads and clears the flag set by requestAction, so it answers true at most
         // once per request; action 16 only peeks.
         boolean wasPending = this.actionPending;
         this.actionPending = false;
         return wasPending;
      case 18:
         return this.forcedAction;
      case 65539:
         // The bonus unlock is saved and reported only on the first query after progress on the
         // current level exceeds 12; later queries return false.
         if (!GameState.bonusUnlocked && GameState.getProgress(GameState.level) > 12) {
            GameState.bonusUnlocked = true;
            GameState.saveProgress();
            return true;
         }

         return false;
      }

      return false;
   }

   public final void onCommand(int screen, int command) {
      switch(command) {
      case 6:
         // Menu item 1 holds the sound toggle; any non-zero value maps to level 3, otherwise sound
         // is set to 0.
         int soundOn = this.currentMenu.itemValues[1] != 0 ? 1 : 0;
         int soundLevel = 0;
         if (soundOn != 0) {
            soundLevel = 3;
         }

         Engine.setSoundLevel(soundLevel);
         Engine.playSound(1048578, 1);
         return;
      case 7:
         return;
      case 8:
         return;
      case 9:
         // Restarting from a challenge ends it and returns to level 0, stage 0 before the usual
         // score and timer reset.
         if (GameState.challengeMode) {
            GameState.endChallenge();
            GameState.level = 0;
            GameState.stage = 0;
         }

         GameState.resetScore();
         GameState.resetTimers();
         this.gameState.reload();
         GameState.startLevel();
         return;
      // Command 10 clears pendingCommand and then falls through to the empty default.
      case 10:
         this.pendingCommand = -1;
      default:
      }
   }

   public final void setIconLabel(int screen, Menu menu, String text, Image image, int anchor) {
      menu.setTitleImage(image == null ? text : null, image, anchor);
   }

   public final void setLabel(int screen, Menu menu, String text, Sprite sprite, int anchor) {
      menu.setTitle(sprite == null ? text : null, sprite, 1);
   }

   public static void setTitle(Menu menu, String text, Sprite sprite) {
      menu.setTitle(sprite == null ? text : null, sprite, 1);
   }

   public static void setTitleImage(Menu menu, String text, Image image, int anchor) {
      menu.setTitleImage(image == null ? text : null, image, anchor);
   }

   public final void setColumnWidth(Menu menu, int width, int column) {
      menu.columnWidths[column] = width;
   }

   public final void applyChoice(int screen, Menu menu, int choice) {
      // Only choice 2 has an effect; it copies the current sound state into menu item 1 of screen
      // 0 so the toggle reflects the engine.
      if (choice != 0 && choice != 1 && choice == 2) {
         int soundLevel = Engine.getSoundLevel();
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

   public final void addChoice(int screen, Menu menu, int index, String title, Sprite titleSprite, Image[] titleImages, String[] options, Sprite optionSprite, Image[] optionImages, int selected) {
      if (this.allowTransition(screen, index)) {
         if (titleSprite == null && optionSprite == null) {
            menu.addImageChoice(index, title, titleImages, options, optionImages, selected);
         } else {
            menu.addChoice(index, title, titleSprite, options, optionSprite, selected);
         }
      }
   }

   public final void addDualItem(int screen, Menu menu, int index, int type, String text, String subText, Sprite sprite, Image[] images, int value, int flags) {
      if (sprite != null) {
         menu.addDualItem(index, type, text, subText, sprite, value, flags);
      } else {
         menu.addImageDualItem(index, type, text, subText, images, value, flags);
      }
   }

   public final void onHold(int screen, int value) {
   }

   public final void addItem(int screen, Menu menu, int index, int type, String text, Sprite sprite, Image[] images, int flags) {
      if (this.allowTransition(screen, index)) {
         if (sprite != null) {
            menu.addItem(index, type, text, sprite, flags);
         } else {
            menu.addImageItem(index, type, text, images, flags);
         }
      }
   }

   public final boolean isItemEnabled(int screen) {
      return true;
   }

   public final void setFocus(int screen, Menu menu, int index) {
      menu.setFocus(index);
   }

   public final int getFocusIndex(int screen) {
      return 0;
   }

   public final void layoutItem(int screen, Menu menu, int index, int type, int anchor) {
      menu.configure(index, type, anchor);
      menu.setSprites(GameState.primarySprite, GameState.secondarySprite);
   }

   public final void layoutCenter(int screen, Menu menu) {
      int width = Engine.getWidth();
      int height = Engine.getHeight();
      int x = 0;
      int y = 0;
      if (isSmallLayout(menu)) {
         int screenWidth = Engine.getWidth();
         int availableHeight = Engine.getHeight() - Engine.getSoftKeyHeight();
         width = menu.getPreferredWidth(screenWidth);
         height = menu.getPreferredHeight(width, availableHeight);
         // The menu is centred in the area above the soft keys; shifting right by one halves the
         // leftover, e.g. a width of 240 with a 200-wide menu gives x = 20.
         x = screenWidth - width >> 1;
         y = availableHeight - height >> 1;
      }

      menu.setBounds(x, y, width, height);
   }

   public final boolean isAllowed(int screen, int option) {
      return screen == 0 && (option == 2 || option == 1);
   }

   public final boolean showHelpKey(int screen) {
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

   public final void onTick(int screen, int step) {
      // Preparation is skipped only when a reset is pending, the loaded level still matches and
      // the screen is ready; any one of these failing reloads.
      if (!resetPending || GameState.loadedLevel != GameState.level || !Screen.ready) {
         switch(screen) {
         case 4:
            if (step == 0) {
               Screen.prepare();
            }

            this.gameState.prepareGame(step);
            break;
         case 8:
            this.gameState.prepareResults(step);
            break;
         case 9:
            // The mini-game object is created lazily on the first preparation step and reused
            // afterwards.
            if (step == 0 && this.gameState.miniGame == null) {
               this.gameState.miniGame = new MiniGame(this.gameState);
            }

            this.gameState.miniGame.prepare(step);
         }
      }

   }

   public final void onRepeat(int screen, int value) {
   }

   public final int getMaxCount(int screen) {
      // While currentState is 0, 12 or 14 the count is always 0, whatever screen is asked about.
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

   public final void onKeyReleased(int screen, int value) {
      switch(screen) {
      case 9:
         // Case 9 falls through to an empty default, so no other screen reacts to a release.
         if (value != 0) {
            this.gameState.miniGame.stop();
         }
      default:
      }
   }

   public final int getDefaultValue(int screen) {
      return 75;
   }

   public final void setSoundMuted(int screen, int value, boolean muted) {
      // Losing focus stops the music and forgets the last track so it is restarted, not skipped as
      // unchanged, when focus returns.
      focusLost = muted;
      if (muted) {
         Engine.stopMusic();
         this.lastCategory = -1;
      }

   }

   public final void onLeftKey(int command) {
   }

   private void updateStateCode(int screen) {
      // Skipped while a state change is pending; update calls this only after clearing the flag.
      if (!stateChanged) {
         int musicId = -1;
         switch(screen) {
         case 0:
         case 1:
         case 6:
            musicId = -1;
            break;
         case 4:
            if (GameState.phase == 2 || GameState.phase == 5 || GameState.phase == 1) {
               musicId = -1;
            } else {
               musicId = GameState.getMusicId();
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
            Engine.stopMusic();
         } else if (musicId != this.lastCategory) {
            Engine.playSound(musicId, -1);
         }

         this.lastCategory = musicId;
      }
   }

   public final void requestBack() {
      this.backRequested = true;
   }

   private static boolean isSmallLayout(Menu menu) {
      return menu.menuType == 4 || menu.menuType == 5;
   }

   private boolean allowTransition(int screen, int index) {
      switch(screen) {
      case 0:
         if (index == 5) {
            // On screen 0, item 5 is shown only outside challenge mode, during or after play, in
            // phase 0 or 3; item 4 only during or after play; items 2 and 3 never.
            return !GameState.challengeMode && (this.currentState == 4 || this.pendingCommand == 4) && (GameState.phase == 0 || GameState.phase == 3);
         } else if (index == 4) {
            return this.currentState == 4 || this.pendingCommand == 4;
         } else if (index == 1) {
            return true;
         } else if (index == 2) {
            return false;
         } else if (index == 3) {
            return false;
         }
      // Indexes other than 1 to 5 on screen 0 fall through to the default and are allowed.
      default:
         return true;
      }
   }

   public static String getHelpText(int code) {
      switch(code) {
      case 20705:
         return Engine.getString(1114119);
      case 20706:
         return Engine.getString(1114120);
      case 20707:
         return Engine.getString(1114121);
      case 21311:
         return Engine.getString(1114122);
      case 21312:
         return Engine.getString(1114123);
      case 21313:
         return Engine.getString(1114124);
      case 21314:
         return Engine.getString(1114125);
      case 21315:
         return Engine.getString(1114126);
      default:
         return "";
      }
   }

   public static String getHintText(int code) {
      switch(code) {
      case 20705:
         return Engine.getString(1114127);
      case 20706:
         return Engine.getString(1114128);
      case 20707:
         return Engine.getString(1114129);
      case 21311:
         return Engine.getString(1114130);
      case 21312:
         return Engine.getString(1114131);
      case 21313:
         return Engine.getString(1114132);
      case 21314:
         return Engine.getString(1114133);
      case 21315:
         return Engine.getString(1114134);
      default:
         return "";
      }
   }

   /**
    * Codes without a weight give 0, matching the empty strings from the help and hint lookups for
    * the same codes.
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

   public static void showHelp(int screen, Menu menu, int index, int type, int anchor) {
      Screen.reset();
      if (screen == 28) {
         menu.configure(index, 1, anchor);
         menu.setTitle(Engine.getString(917521), (Sprite)null, 1);
         menu.addImageItem(0, 1, Engine.getString(917522), (Image[])null, -1);
      } else if (screen == 32) {
         menu.configure(index, 1, anchor);
         menu.setTitle(Engine.getString(917523), (Sprite)null, 1);
         menu.addImageItem(0, 1, Engine.getString(983040), (Image[])null, -1);
      } else if (screen == 33) {
         menu.configure(index, 1, anchor);
         menu.setTitle(Engine.getString(983041), (Sprite)null, 1);
         menu.addImageItem(0, 1, Engine.getString(983042), (Image[])null, -1);
      } else if (screen == 34) {
         menu.configure(index, 1, anchor);
         menu.setTitle(Engine.getString(983043), (Sprite)null, 1);
         menu.addImageItem(0, 1, Engine.getString(1048576), (Image[])null, -1);
      } else if (screen == 35) {
         menu.configure(index, 1, anchor);
         menu.setTitle(Engine.getString(1048581), (Sprite)null, 1);
         menu.addImageItem(0, 1, Engine.getString(1114112), (Image[])null, -1);
      } else if (screen == 55) {
         menu.configure(index, 1, anchor);
         menu.setTitle(Engine.getString(1048579), (Sprite)null, 1);
         menu.addImageItem(0, 1, Engine.getString(1048580), (Image[])null, -1);
      } else if (screen == 56) {
         menu.configure(index, 1, anchor);
         menu.setTitle(Engine.getString(1048577), (Sprite)null, 1);
         menu.addImageItem(0, 1, Engine.getString(1048578), (Image[])null, -1);
      } else {
         menu.configure(index, type, anchor);
      }
   }

   public final void setMenuLabel(int screen, Menu menu, int index, int type, String text, Sprite sprite, Image[] images, int flags) {
      String firstLabel = Engine.getString(851973);
      String secondLabel = Engine.getString(851974);
      // On screens 9 and 40, items 0 and 1 get fixed labels and items 2 to 4 are not added at all.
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

      // On screen 29 the labels follow the help titles used by showHelp, and item 7 is never
      // added.
      if (screen == 29) {
         switch(index) {
         case 0:
            text = Engine.getString(917521);
            break;
         case 1:
            text = Engine.getString(917523);
            break;
         case 2:
            text = Engine.getString(983041);
            break;
         case 3:
            text = Engine.getString(983043);
            break;
         case 4:
            text = Engine.getString(1048581);
            break;
         case 5:
            text = Engine.getString(1048579);
            break;
         case 6:
            text = Engine.getString(1048577);
            break;
         case 7:
            return;
         }
      }

      if (sprite != null) {
         menu.addItem(index, type, text, sprite, flags);
      } else {
         menu.addImageItem(index, type, text, images, flags);
      }
   }

   public final void resetAll() {
      GameState.clearProgress();
      GameState.saveProgress();
      this.pendingCommand = -1;
   }

   public static void resetGame() {
      GameState.newGame();
   }

   public final void clearState() {
      GameState.clearSelection();
      this.actionPending = false;
      this.forcedAction = false;
      this.pendingCommand = -1;
   }

   public final void requestAction(boolean forced) {
      // The event is posted before the flags are set, so whatever handles event 18 must not rely
      // on them being set already.
      this.display.postEvent(18);
      this.actionPending = true;
      this.forcedAction = forced;
   }

   public final void markExitRequested() {
      this.exitCode = -2;
   }

   public static void setTextMode(Menu menu, int index) {
      menu.setFocus(index);
   }

   public static int[] getKeyCodes() {
      return new int[]{20705, 20707, 21312, 21315};
   }

   public final void paintCommand(Graphics graphics, int position, int offset, int type, int leftCommand, int rightCommand) {
      // these command ids require the background to be redrawn
      if (leftCommand == 0 || leftCommand == 1 || leftCommand == 2 || leftCommand == 7 || leftCommand == 3 || rightCommand == 0 || rightCommand == 1 || rightCommand == 2 || rightCommand == 7 || rightCommand == 3) {
         Screen.dirty = true;
      }

      if (type == 2) {
         this.display.paintSoftKeys(graphics, position);
         return;
      }

      Screen.paintSoftKey(graphics, position, type);
   }

   public final void setSoftKeyAction(int keyCode) {
      int softKey = -1;
      // Key codes -256 or 6 map to soft key 0, -257 or 7 to soft key 1; any other code passes -1.
      if (keyCode != -256 && keyCode != 6) {
         if (keyCode == -257 || keyCode == 7) {
            softKey = 1;
         }
      } else {
         softKey = 0;
      }

      GameState.handleSoftKey(softKey);
   }
}
