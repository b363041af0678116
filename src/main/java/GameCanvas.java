import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas {

   // 1 menus (GameMenu.tick), 2 dialog (GameMenu.renderMenu), 3 playing
   public static int state = 1;
   public static long time, lastTime;
   public static int frameCount;
   /**
    * Loaded once from /levels.dat (written by the build from src/main/text/levels.txt): the level
    * layouts, the kinds of things in them, the sprite frame tables and the checkpoint counts.
    */
   public static int[] levelData;
   public static int level, subLevel, challenge, checkpoint, score;
   public static boolean challengeMode, savedFlag;
   // Hulk's energy sits in the bits above 8; 22016 is the full 86.
   public static int levelFlags;

   private static Image screenImage;
   private static Random rand = new Random();
   private static int keysHit, keysDown, keysPressed;
   private static volatile boolean hidden;

   // The level in play: Hulk's place, the checkpoint places and the things still to smash.
   private static final int GROUND = 196;
   // In levelData: kind k's entry (image, hit points, points, damage, height) at KINDS + 5k, and
   // its frame at KIND_FRAMES + 6k.
   private static final int KINDS = 960, KIND_FRAMES = 1200;
   private static int layout, hulkX, lastMark;
   private static int[] marks = new int[8];
   private static int objCount;
   private static int[] objKind = new int[40], objX = new int[40], objHp = new int[40];
   // While a thing stands, when it next strikes; once broken, when its explosion ends.
   private static long[] objTime = new long[40];
   private static long punchTime;
   private static boolean facingLeft;

   // ================== Frame =======================
   /**
    * One frame, called over and over by Hulk.run. The first frame sets up the off-screen image and
    * the menus here, not in the constructor, because Hulk.midlet is set only after it.
    */
   public final void run() {
      if (screenImage == null) {
         screenImage = Image.createImage(176, 220);
         GameMenu.graphics = screenImage.getGraphics();
         try {
            DataInputStream in = new DataInputStream(Hulk.midlet.getClass().getResourceAsStream("/levels.dat"));
            levelData = new int[in.readInt()];
            for (int i = 0; i < levelData.length; i++) levelData[i] = in.readInt();
            in.close();
         } catch (Exception ex) {
            System.out.println("Error loading level data: " + ex.toString());
         }
         lastTime = System.currentTimeMillis();
         GameMenu.initFonts();
      }
      long now = System.currentTimeMillis();
      synchronized (this) {
         keysPressed = keysHit;
         keysHit = 0;
      }
      time += now - lastTime;
      lastTime = now;
      if (hidden) {
         // Interrupted: play pauses, the menus stop the music and wait for the player.
         hidden = false;
         if (state == 3) {
            pauseMenu();
         } else if (state == 1) {
            GameMenu.stopMusic();
            GameMenu.showQuitPrompt();
         }
      }
      switch (state) {
         case 1: GameMenu.tick(); break;
         case 2: GameMenu.renderMenu(GameMenu.graphics); break;
         case 3: play(); break;
      }
      repaint();
      frameCount++;
      // A steady 20 frames a second, however long the frame took.
      long wait = 50 - (System.currentTimeMillis() - now);
      try {
         Thread.sleep(wait > 1 ? wait : 1);
      } catch (InterruptedException ex) {
      }
   }

   protected final void paint(Graphics g) {
      if (screenImage != null) g.drawImage(screenImage, 0, 0, Graphics.TOP|Graphics.LEFT);
   }

   protected final void hideNotify() {
      // Acted on by the game thread at the start of the next frame.
      hidden = true;
   }

   // ================== Keys =======================
   protected final synchronized void keyPressed(int keyCode) {
      keysHit |= keyBit(keyCode);
      keysDown |= keyBit(keyCode);
   }

   protected final synchronized void keyReleased(int keyCode) {
      keysDown &= ~keyBit(keyCode);
   }

   private static int keyBit(int keyCode) {
      switch (keyCode) {
         case -1: return 64; // Up
         case -2: return 128; // Down
         case -3: return 16; // Left
         case -4: return 32; // Right
         case -5: case -6: return 512; // Fire, left soft key
         case -7: case -8: return 256; // Right soft key, clear
         case Canvas.KEY_POUND: return 1024;
         default: return 0;
      }
   }

   /** One of the keys in mask was pressed since the previous frame. */
   public static boolean wasPressed(int mask) {
      return (keysPressed & mask) != 0;
   }

   public static boolean isDown(int mask) {
      return (keysDown & mask) != 0;
   }

   public static void clearKeys() {
      keysHit = keysDown = keysPressed = 0;
   }

   // ================== Drawing and maths =======================
   public static void resetClip() {
      GameMenu.graphics.setClip(0, 0, 176, 220);
   }

   public static int random() {
      return rand.nextInt() & 0x7fffffff;
   }

   /** A full turn is 512; the result is the sine times 1024. */
   public static int sine(int a) {
      return (int)(Math.sin(a * Math.PI / 256) * 1024);
   }

   /**
    * A frame table holds 6 ints a frame: its place and size in the image, then its anchor. The
    * frame is drawn with its anchor at (x, y), mirrored when flip, at most width px of it unless
    * width is -1.
    */
   public static void drawSprite(int table, int x, int y, int frame, int image, boolean flip, int width) {
      int f = table + frame * 6;
      int w = levelData[f + 2];
      if (width != -1 && width < w) w = width;
      if (w > 0) {
         GameMenu.graphics.drawRegion(GameMenu.images[image], levelData[f], levelData[f + 1], w, levelData[f + 3],
               flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, flip ? x - w + levelData[f + 4] : x - levelData[f + 4],
               y - levelData[f + 5], Graphics.TOP|Graphics.LEFT);
      }
   }

   // ================== Level =======================
   /**
    * Builds the level for level and subLevel: layout n sits at n * 80, n being the mode of
    * GameMenu.setLevelMode in the story and level + 3 for the challenges. Story play starts at the
    * saved checkpoint; what lies behind it is already smashed.
    */
   public static boolean prepareLevel() {
      int[] d = levelData;
      layout = mode() * 80;
      checkpoint = savedFlag && !challengeMode ? GameMenu.savedRank : 0;
      marks[0] = 20;
      lastMark = 0;
      objCount = 0;
      for (int i = layout + 2; i < layout + 2 + 2 * d[layout + 1]; i += 2) {
         // Kind 0 marks a checkpoint.
         if (d[i] == 0) {
            marks[++lastMark] = d[i + 1];
         } else {
            objKind[objCount] = d[i];
            objX[objCount] = d[i + 1];
            objTime[objCount] = 0;
            objHp[objCount++] = d[KINDS + 5 * d[i] + 1];
         }
      }
      hulkX = marks[checkpoint];
      for (int i = 0; i < objCount; i++) {
         if (objX[i] < hulkX) objHp[i] = 0;
      }
      facingLeft = false;
      levelFlags = 22016;
      score = 0;
      return true;
   }

   public static void startLevel() {
      state = 3;
      clearKeys();
      lastTime = System.currentTimeMillis();
   }

   /** Back from the pause menu's Resume. */
   public static void resume() {
      startLevel();
   }

   /** Back from the pause menu's Help or from No on its quit question: false opens it again. */
   public static void resumeGame(boolean play) {
      if (play) resume();
      else pauseMenu();
   }

   /** No on the quit question after game over. */
   public static void cancelQuit() {
      gameOver();
   }

   /** The level select's level and checkpoint become the story progress. */
   public static void applyCheckpoint() {
      challengeMode = false;
      GameMenu.levelTier = (byte)mode();
      GameMenu.savedRank = (byte)checkpoint;
      savedFlag = true;
      GameMenu.writeSave();
   }

   /** The mode of GameMenu.setLevelMode that gives level and subLevel, or 7 to 11 for the challenges. */
   private static int mode() {
      return level < 2 ? level + subLevel : level + 3;
   }

   /** OK on the level-complete message: the next story level, or the ending after the last. */
   public static void confirmMessage() {
      if (GameMenu.levelTier < 7) {
         GameMenu.setLevelMode(GameMenu.levelTier);
         GameMenu.startLoading();
      } else {
         state = 1;
         GameMenu.screen = 54;
         GameMenu.stateTime = time;
         GameMenu.wrapText(Language.strings[36], 170, GameMenu.smallFont);
      }
   }

   // ================== Play =======================
   private static void play() {
      int[] d = levelData;
      Graphics g = GameMenu.graphics;
      if (wasPressed(256)) {
         pauseMenu();
         return;
      }
      int dir = isDown(16) ? -1 : (isDown(32) ? 1 : 0);
      if (dir != 0) facingLeft = dir < 0;
      int x = hulkX + dir * 4;
      boolean punch = wasPressed(512) && time - punchTime > 300;
      if (punch) punchTime = time;
      int target = -1, targetGap = 0, standing = 0;
      for (int i = 0; i < objCount; i++) {
         if (objHp[i] <= 0) continue;
         standing++;
         int k = KINDS + 5 * objKind[i];
         // Things are as far apart as half Hulk's width plus half their own.
         int size = 20 + d[KIND_FRAMES + 6 * objKind[i] + 2] / 2;
         int gap = objX[i] - hulkX;
         // Nothing standing can be walked through.
         if (gap > 0 && x > objX[i] - size) x = objX[i] - size;
         if (gap < 0 && x < objX[i] + size) x = objX[i] + size;
         if (facingLeft) gap = -gap;
         if (punch && gap >= 0 && gap <= size + 16 && (target < 0 || gap < targetGap)) {
            target = i;
            targetGap = gap;
         }
         // Each strikes once a second, and hurts Hulk when he is within its reach.
         if (time >= objTime[i]) {
            objTime[i] = time + 1000;
            if (d[k + 3] > 0 && Math.abs(gap) <= size + 24) {
               levelFlags -= d[k + 3] << 8;
               GameMenu.playSound(7);
            }
         }
      }
      if (target >= 0) {
         if (--objHp[target] == 0) {
            score += d[KINDS + 5 * objKind[target] + 2];
            objTime[target] = time + 500;
            standing--;
            GameMenu.playSound(1);
         } else {
            GameMenu.playSound(3);
         }
      }
      if (x < 0) x = 0;
      if (x > d[layout]) x = d[layout];
      hulkX = x;

      // Draw: the background repeats across the level, Hulk stays 60 px from the left edge.
      int cam = hulkX > 60 ? hulkX - 60 : 0;
      Image bg = GameMenu.images[6];
      resetClip();
      for (int bx = -(cam % bg.getWidth()); bx < 176; bx += bg.getWidth()) {
         g.drawImage(bg, bx, 0, Graphics.TOP|Graphics.LEFT);
      }
      for (int i = 0; i < objCount; i++) {
         int k = KINDS + 5 * objKind[i];
         if (objHp[i] > 0) {
            drawSprite(KIND_FRAMES + 6 * objKind[i], objX[i] - cam, GROUND - d[k + 4], 0, d[k], false, -1);
         } else if (time < objTime[i]) {
            drawSprite(1170, objX[i] - cam, GROUND - d[k + 4], 0, 18, false, -1);
         }
      }
      int frame = time - punchTime < 200 ? 2 : (dir != 0 ? (frameCount >> 2) & 1 : 0);
      drawSprite(1152, hulkX - cam, GROUND, frame, 13, facingLeft, -1);
      g.setColor(0);
      g.fillRect(3, 3, 88, 8);
      drawSprite(1056, 4, 4, 0, 11, false, levelFlags >> 8);
      if (challengeMode) {
         GameMenu.drawTimer(score);
      } else {
         g.setFont(GameMenu.defaultFont);
         GameMenu.drawShadowText(Integer.toString(score), 174, 2, Graphics.TOP|Graphics.RIGHT, 0xffe41b, 0xc02d2d);
      }

      if (levelFlags >> 8 <= 0) {
         gameOver();
      } else if (challengeMode) {
         if (standing == 0) {
            // Finished: the timer stops, and a faster finish earns more.
            GameMenu.overrideSeconds = (time - GameMenu.startTime) / 1000;
            score += Math.max(0, 3000 - 25 * (int)GameMenu.overrideSeconds);
            GameMenu.openMenu((byte)4);
            GameMenu.addMenuItem(Language.strings[26], false);
            GameMenu.addMenuItem(Language.strings[33] + " " + score, false);
            GameMenu.addMenuItem(Language.strings[23], true);
         }
      } else if (checkpoint < lastMark && hulkX >= marks[checkpoint + 1]) {
         GameMenu.savedRank = (byte)++checkpoint;
         savedFlag = true;
         GameMenu.writeSave();
      } else if (hulkX >= d[layout]) {
         // writeSave throws past the last tier, 7.
         if (GameMenu.levelTier < 7) GameMenu.levelTier++;
         GameMenu.savedRank = 0;
         savedFlag = false;
         GameMenu.writeSave();
         GameMenu.openMenu((byte)2);
         GameMenu.addMenuItem(Language.strings[18], false);
         GameMenu.addMenuItem(Language.strings[23], true);
      }
   }

   // ================== Dialogs =======================
   private static void pauseMenu() {
      GameMenu.openMenu((byte)0);
      GameMenu.addMenuItem(Language.strings[2], false);
      GameMenu.addMenuItem(Language.strings[3], true);
      // Element 2: renderMenu swaps this label when the sound is toggled.
      GameMenu.addMenuItem(Language.strings[GameMenu.musicOn ? 30 : 31], true);
      GameMenu.addMenuItem(Language.strings[14], true);
      GameMenu.addMenuItem(Language.strings[16], true);
   }

   private static void gameOver() {
      GameMenu.openMenu((byte)3);
      GameMenu.addMenuItem(Language.strings[4], false);
      GameMenu.addMenuItem(Language.strings[17], false);
      GameMenu.addMenuItem(Language.strings[20], true);
      GameMenu.addMenuItem(Language.strings[21], true);
   }
}
