import javax.microedition.lcdui.Graphics;

public final class Level {

   /** True while loadStep() is running. */
   public  static boolean busy = false;

   private Game        game;
   private byte    stage;

   private static final int[]   spriteIds = { 2, 6, 1, 1, 4 };

   // Cumulative progress thresholds at which the stage advances
   private static final int[]   stageThresholds = {
       1500, 19400, 30000, 31500
   };

   private byte       subStage;

   // Cumulative progress thresholds at which the sub-stage of stage 1 advances
   private static final int[]   subStageThresholds = {
       4000, 8000, 10500, 13000, 15000, 18500, 19400
   };

   // Screen positions of the 5 sprites as x,y pairs in 1/1024 of the screen size
   private static final int[]   layoutPositions = {
       256,750,  768,750,  512,760,  380,850,  680,850
   };

   private int       progress;   // cumulative ms
   private AnimatedSprite      scene;      // level-level scene sprite
   public  int         nextScreen; // screen returned by advance(), 0 for none
   /**
    * Static, so it survives between Level instances until event 0 resets it.
    */
   private static int  nextSpawn;     // next particle burst at this progress

   // ==========================================================================
   //  Construction
   // ==========================================================================
   public Level(Game owner) {
      game = owner;
   }

   // ==========================================================================
   //  loadStep — runs one loading step (0-99); step 0 also resets the scene, step 99 stops the
   //    music.
   // ==========================================================================
   public final void loadStep(int step) {
      // Raised for the duration of loadStep so other code can tell a loading step is in progress.
      busy = true;

      if (step == 0) {
         // First entry
         Game.level = -1;
         Game.frameCounter      = 0;
         Game.lives          = 3;
         progress      = 0;
         stage   = 0;
         subStage    = 0;
         nextScreen  = 0;
         // The first entry and the event 0 reset build the same 11-entry scene sprite; sub-stage 4
         // paints frames 7-10.
         scene        = RaceScene.newSprite(new int[]{
                 2686988, 2686986, 2686987, 2686989, 2752513, 2752515, 2752512, 2752514,
                 2949143, 2949142, 2949144});
      }

      Game.needsRepaint = true;
      game.prepareGame(step);

      if( step==99 ) {
         Game.needsRepaint = true;
         Game.setMusic(0);
         Platform.clearInput();
      }

      busy = false;
   }

   // ==========================================================================
   //  reset — clean up level-owned resources when leaving the level.
   // ==========================================================================
   public final void reset() {
      Game.frameCounter = 0;
      Game.setTimeScale(1024);
      // Relies on scene having been built by loadStep(0) or event 0; before that it is null.
      scene.release();
   }

   // ==========================================================================
   //  release — clears input and releases the level.
   // ==========================================================================
   public static void release() {
      Platform.clearInput();
      Platform.sendEvent(14, 0);
      Platform.sendEvent(9, 0);
      AppBase.surface.release();
   }

   // ==========================================================================
   //  paint
   // ==========================================================================
   public final void paint(Graphics g) {
      if (stage >= 4) return;

      // Stages 0 and 1 measure from 0; stages 2 and 3 from the threshold at which they began
      // (stageThresholds[stage - 1]), so into restarts there.
      int prev   = Math.max(0, stage - 1);
      int base   = (prev == 0) ? 0 : stageThresholds[prev];
      int into   = progress - base;

      // Sub-stage progress fraction 0-1024 (only computed in stage 1)
      int camT = 0;
      if( stage==1 ) {
         int subPrev = Math.min(Math.max(0, subStage - 1), subStageThresholds.length - 1);
         int subBase = (subStage == 0) ? 0 : subStageThresholds[subPrev];
         int subTotal = subStageThresholds[Math.min(subStage, subStageThresholds.length - 1)] - subBase;
         // camT is the 0-1024 fraction through the current sub-stage; OR-ing 1 keeps the divisor
         // non-zero. For sub-stage 2, base 8000, end 10500, into 9250 gives 1280000 / 2501 = 511.
         camT = ((into - subBase) << 10) / (subTotal | 1);
      }
      int w = Game.screenWidth, h = Game.screenHeight;
      switch (stage) {
         case 0:
            // Stage 0 falls through into the stage 1 drawing with camT pinned to 0.
            camT = 0;
         case 1: {
            scene.setFrame(1, -1, false);
            scene.paintFrame(g, w >> 1, h >> 1);
            int travel = h * camT >> 10;
            switch (subStage) {
               case 0: {
                  Game.effects.drawLayers(g, true);
                  for( int b=0; b<5; b++ )
                     drawSprite(g, b, b % 4);
                  break;
               }
               case 1: {
                  if( RaceScene.effectsEnabled ) {
                     g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                     RaceScene.drawScene(g);
                  } else {
                     g.setColor(0x92E2FC);
                     g.fillRect(0, 0, w, h);
                  }
                  int cx = w >> 1, cy = h/3;
                  // Items appear only in the second half of the sub-stage and spread
                  // quadratically: camT 1024 gives (512*512>>9)=512, so the offsets reach their
                  // full values (b*30-60 across, h/2 down).
                  if( camT>512 ) {
                     for( int b=0; b<5; b++ ) {
                        if( b!=2 )
                           RaceScene.itemSprites[spriteIds[b]].paintFrame(g,
                              cx + (((b*30)-60)*((camT-512)*(camT-512)>>9)>>9),
                              cy + ((h>>1)*((camT-512)*(camT-512)>>9)>>9));
                     }
                  }
                  // Resetting before advancing makes the car frame depend only on total progress,
                  // not on how often paint runs.
                  RaceScene.carBodySprite.resetTo(0);
                  RaceScene.carDetailSprite.resetTo(0);
                  RaceScene.carBodySprite.advance(progress);
                  RaceScene.carDetailSprite.advance(progress);
                  RaceScene.carBodySprite.paintFrame(g, cx, cy);
                  RaceScene.carDetailSprite.paintFrame(g, cx, cy);
                  break;
               }
               case 2: {
                  Game.effects.drawLayers(g, true);
                  for( int b=0; b<5; b++ )
                     drawSprite(g, b, b % 2);
                  break;
               }
               case 3: {
                  Game.effects.drawLayers(g, true);
                  for( int b=0; b<5; b++ )
                     drawSprite(g, b, 5);
                  for( int b=0; b<5; b++ ) {
                     if( b!=2 ) {
                        int k = b<<1;
                        int xx = Game.screenWidth*layoutPositions[k]>>10;
                        // travel runs from 0 to the screen height over the sub-stage, so items slide
                        // down from one screen above their layout positions.
                        int yy = (Game.screenHeight*layoutPositions[k+1]>>10)-(h-travel);
                        RaceScene.itemSprites[spriteIds[b]].paintFrame(g, xx, yy);
                     }
                  }
                  break;
               }
               case 4: {
                  Game.effects.drawLayers(g, true);
                  Game.effects.drawParticles(g, 0, false);
                  int sideIndex=0;
                  for( int b=0; b<5; b++ ) {
                     if( b==2 )
                        drawSprite(g, b, (camT<400)?5:6);
                     else {
                        int k = b<<1;
                        int xx = Game.screenWidth*layoutPositions[k]>>10;
                        // travel*travel/h makes the rise ease in, reaching a full screen height at the end
                        // of the sub-stage.
                        int yy = (Game.screenHeight*layoutPositions[k+1]>>10)-(travel*travel/h);
                        // Frames 7 onward hold one per non-centre sprite, picked in order by sideIndex.
                        scene.setFrame(sideIndex + 7, -1, false);
                        scene.resetTo(0);
                        scene.advance(progress + (b*150));
                        scene.paintFrame(g, xx, yy);
                        sideIndex++;
                     }
                  }
                  break;
               }
               case 5: {
                  Game.effects.drawLayers(g, true);
                  Game.effects.drawParticles(g, 0, false);
                  drawSprite(g, 2, 6);
                  break;
               }
               case 7:
               case 6:
                  Game.effects.drawLayers(g, true);
                  break;
            }
            break;
         }
         case 2: {
            Game.paintGame(g);
            break;
         }
         case 3: {
            Game.paintGame(g);
            break;
         }
      }
      if( stage<2 )
         Game.effects.drawParticles(g, 1, false);
      // FX overlay (vignette)
      if( stage==3 ) {
         int vcx = Game.getCameraX()-RaceScene.cameraScreenX, vcy = Game.getCameraY()-RaceScene.cameraScreenY;
         // The stage 3 vignette shrinks from full size to zero over 1500 ms of into; the stage 0
         // one grows over the same span.
         int vr = Math.max(w, h)*(1500-into)/1500;
         RaceScene.drawVignette(g, (vcx<<8)>>8, (vcy<<8)>>8, vr, vr, 0x332D19);
      }

      if( stage==0 ) {
         int vcx = w>>1, vcy = h>>1;
         int vr = Math.max(w, h)*into/1500;
         RaceScene.drawVignette(g, vcx, vcy, vr, vr, 0x332D19);
      }
      RaceScene.drawFade(g, 0xFF);
   }

   private final void drawSprite(Graphics g, int i, int frame) {
      int k = i<<1;
      int xx=Game.screenWidth*layoutPositions[k]>>10,
          yy=Game.screenHeight*layoutPositions[k+1]>>10;
      int dy = (frame==6) ? 1 : -1;
      scene.setFrame(frame, dy, false);
      scene.resetTo(0);
      // The 150 ms offset per sprite staggers their animation so they are not in step.
      scene.advance(progress+(i*150));
      scene.paintFrame(g, xx, yy);
   }

   // ==========================================================================
   //  advance — per-frame logic update for the current level state.
   //    Returns a new screen ID if a transition is requested, else 0.
   // ==========================================================================
   public final int advance(int dt) {
      progress += dt;
      int msNow    = progress;

      // ── Sub-stage advancement ──
      if( progress > stageThresholds[stage] ) {
         stage++;
         // Screen 14 is returned at once past the last threshold, which also keeps stageThresholds
         // from being read past its end.
         if( stage >= 4 ) return 14; // exit update loop immediately
      }
      // The index is capped at the last threshold, so once sub-stage passes 6 it keeps counting up
      // on every call after 19400 ms.
      if( stage==1 && msNow>subStageThresholds[Math.min(subStageThresholds.length-1, subStage)] ) {
         subStage++;
         if( subStage==5 ) {
            Game.effects.stopParticles();
            Game.effects.stopParticles();
            int xx = Game.screenWidth*layoutPositions[4]>>10,
                yy = Game.screenHeight*layoutPositions[5]>>10;
            Game.effects.spawnEffect(8,
               xx, yy, 8, 1, false);
         }
         // Spawn particles on sub-stage transitions
         if( subStage==4 ) {
            Game.effects.stopParticles();
            for( int b=0; b<5; b++ ) {
               if( b!=2 ) {
                  int k = b<<1;
                  int xx=Game.screenWidth*layoutPositions[k]>>10,
                      yy=Game.screenHeight*layoutPositions[k+1]>>10;
                  // Particle type packs the item sprite id into the high byte and 7 into the low
                  // byte.
                  for (int i = 0; i < 2; i++)
                     Game.effects.spawnEffect( spriteIds[b] << 8 | 7,
                        xx, yy, 10, 1, false);
               }
            }
         }
      }

      // ── Per-stage logic ──
      switch (stage) {
         case 0:
         case 1:
            if( subStage<=1 ) {
               Game.effects.resetViewFor(160);
            } else {
               Game.effects.resetViewFor(240);
            }
            RaceScene.cameraBob = 0;
            Game.effects.setCameraSpeed(1);
            if( RaceScene.effectsEnabled && subStage==1 ) {
               RaceScene.cameraBob = RaceScene.getRestingBob();
               // The scroll offset cycles 0-511 over every 20 seconds of wall-clock time,
               // independent of progress.
               RaceScene.scrollOffset = ((int)(System.currentTimeMillis() % 20000L) << 9) / 20000;
               RaceScene.layoutTrack();
            }
            break;
         case 2:
         case 3:
            game.updateGame(dt);
            break;
      }

      // Effects are not ticked in stage 2.
      if( stage!=2 )
      Game.effects.advance(dt);

      return nextScreen;
   }

   // ==========================================================================
   //  Input
   // ==========================================================================
   public final void onEvent(int keyCode, int action) {
      // Game action 0x35 on a press (action 0) requests screen 14; the repeated test after the
      // action 3 branch changes nothing, as the branches exclude each other.
      if( action==0 && Platform.getKeyAction(keyCode)==0x35 )
         nextScreen = 14;
      else if( action==3 ) {
         if( keyCode==14 )
            nextScreen = 14;
         if( keyCode==9 )
            nextScreen = 12;
      }

      if( action==0 && Platform.getKeyAction(keyCode)==0x35 )
         nextScreen = 14;
   }

   // ==========================================================================
   //  Scene event callback
   // ==========================================================================
   public final void onSceneEvent(int event) {
      switch (event) {
         case 0:
            nextSpawn = 0;
            progress        = 0;
            stage           = 0;
            scene   = RaceScene.newSprite(new int[]{
                  2686988, 2686986, 2686987, 2686989, 2752513, 2752515, 2752512, 2752514,
                  2949143, 2949142, 2949144})
            ;
            subStage        = 0;
            nextScreen      = 0;
            break;
         case 10:
            RaceScene.loadLayoutData();
            RaceScene.loadTrackObjects();
            break;
      }
   }

   // ==========================================================================
   //  paintIntro — renders the 5 sprites at their fixed intro positions.
   // ==========================================================================
   public final void paintIntro(Graphics g) {
      Game.effects.drawLayers(g, true);
      Game.effects.drawParticles(g, 0, false);
      Game.effects.drawParticles(g, 1, false);
      for( int i=0; i<5; i++ )
         drawSprite( g, i, (i + 2) % 4);
   }

   // ==========================================================================
   //  addProgress — advances progress and effects, spawning two random
   //    particles whenever progress passes the next spawn time.
   // ==========================================================================
   public final void addProgress(int ms) {
      progress += ms;
      Game.effects.resetViewFor(480);
      RaceScene.cameraBob = 0;
      Game.effects.setCameraSpeed(1);
      Game.effects.advance(ms);
      if( progress > nextSpawn ) {
         // Next burst falls 50 to 399 ms later, so bursts come at irregular intervals.
         nextSpawn = progress + 50 + Game.randomInt(350);
         for (int i = 0; i < 2; i++)
            Game.effects.spawnEffect( ((1 + Game.randomInt(4)) << 8) | 7,
               Game.randomInt(Game.screenWidth), Game.randomInt(Game.screenHeight >> 1), 10, 1, false);
      }
   }

   // ==========================================================================
   //  onPointer — a pointer press (type 0) requests screen 14.
   // ==========================================================================
   public final void onPointer(int type) {
      if( type==0 )
         nextScreen = 14;
   }
}
