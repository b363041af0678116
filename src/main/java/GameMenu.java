import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameMenu {

   /**
    * Menu animation phase: 1 while labels slide in, 0 while the cursor can move, 2 while they
    * slide out, 3 once the slide-out ends and the choice can be acted on.
    */
   public static short  phase = 0;
   /**
    * Per-screen counter: the next loadOrder index on the loading screen, the beat of the title
    * animation, and the number of frames shown on the splash and text screens.
    */
   private static short step;
   

   /**
    * Nine colours from the title colour to the darker purple, built in initFonts; drawSpacedText
    * indexes it to fade titles while labels slide out.
    */
   private static int[] fadePalette;
   /**
    * scrollPos is the label x position in 16.16 fixed point (x = scrollPos >> 16); scrollVelocity
    * is the slide-out step, which doubles every frame.
    */
   private static int scrollPos, scrollVelocity;
   /**
    * Intro slide counter, increased by 8 per frame in drawIntro.
    */
   static int introAnim;
   /**
    * screen selects the case in tick; values below 50 are menu screens, and only on those does
    * playMusic start the theme. previousState is where a dialog returns to.
    */
   public static int     previousState, screen;
   /**
    * Title shake strength, set to 24 at each beat and reduced by 3 per frame.
    */
   private static int    shakeAmount;
   /**
    * backPressed records that the slide-out was started by the back key rather than by select.
    * fromPause picks which GameCanvas call the No answer of the quit dialog makes.
    */
   private static boolean backPressed, fromPause;
   /**
    * Soft key captions from Language.strings; null hides that key's caption.
    */
   private static String leftLabel, rightLabel;
   /**
    * Labels of the current scrolling menu; whenever this is non-null, drawHud also runs drawMenu.
    */
   private static String[] menuLabels;
   /**
    * The position of a name in this array is the image id used everywhere else, for example
    * images[5] is the menu background and images[7] and images[8] are the top and bottom bars.
    */
   private static final String[] imageNames = {"splash", "mforma0", "mforma1", "marvelpunch", "banner", "menubg", "level_", "menubartop", "menubarbot", "rifle", "flames",
                                               "hud", "ingame", "hulk", "particles", "rocket_01", "laser_dome", "cars", "explosion", "oil_drum", "soundeffects", "energy", "tank", "turrets",
                                               "antenna", "forcefield", "helicopter_02", "bomb", "buster_bot"};
   /**
    * Each slot stays null until loadImage fills it and can be freed again by setting it to null.
    */
   public static Image[] images = new Image[imageNames.length];
   private static final String[] soundNames = {"thud", "explosion", "hulk_grunt", "punch", "human_scream", "pickup", "hulk_transform", "take_hit", "electric_zap"};
   /**
    * One player per entry of soundNames, with the same index; a slot stays null if its sound
    * failed to load.
    */
   private static Player[] soundPlayers = new Player[9];
   private static Player musicPlayer;
   /**
    * Image ids loaded one per tick on the loading screen, in this order. The entry 6 loads the
    * level background chosen by mode, and 512 runs GameCanvas.prepareLevel instead of loading an
    * image. There are 23 entries, which sets the progress bar step.
    */
   private static final short[]  loadOrder = {4, 13, 6, 9, 10, 11, 21, 12, 14,
                                              15, 16, 17, 18, 19, 20, 22, 23, 24, 25,
                                              26, 27, 28, 512};
   /**
    * High-score names as [challenge][row][letter]: five tables of five rows with three letters
    * each.
    */
   private static char[][][] scoreNames = new char[5][5][3];
   /**
    * Scores with the same [challenge][row] layout. Rows start at 3000 down to 1000 from resetSave,
    * and the insertion in renderMenu keeps each table in descending order.
    */
   private static int[][]    scores = new int[5][5];
   /**
    * Time the current screen or beat started, compared against GameCanvas.time for the delays.
    */
   public static long        stateTime;
   /**
    * textScroll is the y of the first wrapped text line; textScrollLimit is the smallest value it
    * may reach, where the last line sits just above the bottom bar.
    */
   private static int         textScroll, textScrollLimit;
   /**
    * Challenge index to level background number, for example challenge 1 loads level_2.png.
    */
   private static final int[] levelMap = {1, 2, 2, 3, 4};
   /**
    * Maps levelTier (0 to 7) to how many challenges are unlocked; writeSave raises unlockedLevel
    * to this value and never lowers it.
    */
   private static final byte[] tierTable = {0, 1, 2, 2, 3, 3, 4, 5};
   /**
    * Time of the last sound request; playSound ignores requests less than 200 ms after it.
    */
   private static long        lastSoundTime;

   static {
      // Constructs Language once, when this class is first initialised, ahead of any method here
      // reading Language.strings.
      new Language();
   }

   /**
    * Shared selection index: the chosen label in menuLabels, the letter position 0 to 2 during
    * name entry, or the selectable entry in a dialog.
    */
   private static int     cursor;
   /**
    * letterIndex is the position of the current letter in the name-entry alphabet; scoreRow is the
    * row being edited, or -1 when only viewing.
    */
   static int     letterIndex, scoreRow;
   public static Vector    textLines;
   /**
    * menuKind is the dialog kind given to openMenu and decides what renderMenu does on select.
    * unlockedLevel is the number of challenges offered, and the main menu shows the challenge
    * entry only when it is above 0.
    */
   public static byte      menuKind, unlockedLevel;
   /**
    * A non-zero overrideSeconds replaces the elapsed time shown by drawTimer; startTime is the
    * level start used to compute that elapsed time.
    */
   static long    overrideSeconds, startTime;
   public static Font smallFont, boldFont, defaultFont, largeFont;
   /**
    * smallFontHeight includes one extra pixel of line spacing; the other heights are the bare font
    * heights.
    */
   public static int smallFontHeight, boldFontHeight, defaultFontHeight, largeFontHeight;
   /**
    * Progress values stored in save bytes 2, 3 and 5; levelTier also decides the unlocked
    * challenge count through tierTable.
    */
   static byte    levelTier, savedRank, savedOption;
   public static Graphics graphics;
   /**
    * Also gates sound effects, not only the theme.
    */
   static boolean musicOn;
   // Menus
   private static Vector menuItems = new Vector();
   /**
    * Per-item flag saying whether a dialog entry can be chosen or is only a title; a dialog can
    * hold at most 16 items.
    */
   private static boolean[] selectable = new boolean[16];
   /**
    * Number of true flags; the dialog cursor wraps within 0 to selectableCount - 1.
    */
   private static int selectableCount; // Not including titles
   /**
    * Dialog box size, measured by renderMenu whenever menuWidth is 0.
    */
   private static int menuWidth, menuHeight;

   private static final int imageCount = imageNames.length;

   /**
    * Sets up the fonts, the fade palette and the top bar image, then the theme player and saved
    * settings, and finally starts the startup intro. It draws through graphics, so that field must
    * be set first.
    */
   public static final void initFonts() {
      // Set up fonts
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      smallFontHeight = smallFont.getHeight() + 1;
      boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      boldFontHeight = boldFont.getHeight();
      defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      defaultFontHeight = defaultFont.getHeight();
      largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      largeFontHeight = largeFont.getHeight();
      graphics.setFont(defaultFont);
      // The midpoint f[4] works out as 0x8572ac: red (160 + 105 + 1) / 2 = 133, green (145 + 83) /
      // 2 = 114, blue (192 + 151 + 1) / 2 = 172.
      fadePalette = buildFadePalette(0xa091c0, 0x695397, 8);
      loadImage(7); // menubartop
      // startMusic only creates and prefetches the player; nothing plays until playMusic, which
      // runs after loadSave has set musicOn.
      startMusic();
      loadSave();
      startIntro(true);
   }

// ================== Tick =======================
   public static final void tick() {
      // Clipping is reset before and after the screen so a clip set by one screen never limits the
      // next frame.
      GameCanvas.resetClip();
      switch (screen) {
         case 1: // Main menu
            drawHud(Language.strings[10]);
            // Phase 3 means drawMenu has finished the slide-out, so cursor and backPressed now
            // hold the final choice.
            if (phase == 3) {
               // Back from the main menu goes to the options screen with its first entry selected.
               if (backPressed) {
                  openOptions(0);
               } else {
                  // Cursor 0 is the first label; cursor 1 only exists when showMainMenu added the
                  // challenge label.
                  if (cursor == 0) {
                     setLevelMode(levelTier);
                     GameCanvas.challengeMode = false;
                     // With no progress at all the mode choice is skipped and the instructions
                     // open directly, which also resets the save.
                     if (levelTier == 0 && savedRank == 0) {
                        showInstructions();
                     } else {
                        showModeMenu();
                     }
                  } else {
                     GameCanvas.challengeMode = true;
                     // Cleared so drawTimer shows real elapsed time in challenges.
                     overrideSeconds = 0;
                     showChallengeMenu();
                  }
               }
            }
            break;
         case 2: // Options
            drawHud(Language.strings[9]);
            // The level select is reachable only from the options screen, with cheats on and key
            // mask 1024 pressed.
            if (Hulk.cheatsEnabled && GameCanvas.wasPressed(1024)) {
               showLevelSelect();
            }
            if (phase == 3) {
               // The cases follow the order of the six labels built in openOptions.
               switch (cursor) {
                  case 0: // Main menu
                     showMainMenu();
                     break;
                  case 1: // Sound Mode
                     showSoundMenu(0);
                     break;
                  case 2: // View High Scores
                     showHighScores(false);
                     break;
                  case 3: // Help
                     showHelpText();
                     break;
                  case 4: // About
                     showAbout();
                     break;
                  case 5: // Quit
                     showConfirm();
                     break;
               }
            }
            break;
         case 3: // Sound mode selection
            drawHud(Language.strings[12]);
            if (phase == 3) {
               // Back returns to options with the sound entry (index 1) selected.
               if (backPressed) {
                  openOptions(1);
               } else {
                  switch (cursor) {
                     case 0: // Toggle
                        // The toggle is saved at once, and showSoundMenu rebuilds the single label
                        // so it names the new state and scrolls it in again.
                        musicOn = !musicOn;
                        if (musicOn)
                           playMusic();
                        else
                           stopAllSounds();
                        writeSave();
                        break;
                  }
                  showSoundMenu(cursor);
               }
            }
            break;
         case 4: // View scores
         // updateNameEntry tells the two apart by screen.
         case 5: // Edit scores (name entry)
            updateNameEntry();
            break;
         case 6: // Help text
            updateHelpText();
            break;
         case 7: // About
            updateAbout();
            break;
         case 8: // Quit prompt
            drawHud(Language.strings[1]);
            if (phase == 3) {
               // Cursor 1 is No, which showConfirm selects by default.
               if (backPressed || cursor == 1) { // No
                  openOptions(5);
               } else // Yes
                  startIntro(false);
            }
            break;
         case 14: { // Level select level prompt
            // The last checkpoint of the highlighted level is read from the level data, so the
            // allowed range changes as the cursor moves.
            int lastCheckpoint = GameCanvas.levelData[3719 + cursor];
            if (GameCanvas.wasPressed(16) && GameCanvas.checkpoint > 0) {
               GameCanvas.checkpoint--;
            }
            if (GameCanvas.wasPressed(32) && GameCanvas.checkpoint < lastCheckpoint) {
               GameCanvas.checkpoint++;
            }
            drawHud("SELECT LEVEL");
            graphics.setFont(boldFont);
            drawShadowText("Checkpoint:"+GameCanvas.checkpoint, 2, 28, Graphics.TOP|Graphics.LEFT, 0xffffff, 0x808080);
            // Clamps a checkpoint chosen for a previous level that is beyond the range of the
            // level now highlighted.
            if (GameCanvas.checkpoint > lastCheckpoint) GameCanvas.checkpoint = lastCheckpoint;
            if (phase == 3) {
               if (backPressed) {
                  showMainMenu();
               } else {
                  setLevelMode(cursor);
                  // applyCheckpoint runs after setLevelMode so it sees the chosen level and
                  // sub-level.
                  GameCanvas.applyCheckpoint();
                  startLoading();
               }
            }
            break;
         }
         case 15: // Mode menu
         case 16: // Challenge menu
            drawHud(screen == 15 ? Language.strings[7] : Language.strings[8]);
            if (phase == 3) {
               if (backPressed) {
                  showMainMenu();
               } else {
                  if (screen == 15) {
                     // Entry 0 asks for confirmation first (screen 18, defaulting to No) because
                     // accepting calls showInstructions(), which resets the save.
                     if (cursor == 0) {
                        // The warning text starts 4 pixels below the top bar; for screen 18
                        // drawMenu places the Yes/No labels under these wrapped lines.
                        wrapText(Language.strings[183], 142, smallFont);
                        textScroll = images[7].getHeight() + 4;
                        // Screen 18 reuses the Yes/No labels; cursor 1 selects No by default.
                        enterScreen(18, 0, 19);
                        cursor = 1;
                        menuLabels = new String[]{Language.strings[20], Language.strings[21]};
                     } else {
                        startLoading();
                     }
                  } else {
                     // The challenge index is the cursor, and its level is four higher, for
                     // example cursor 2 gives level 6.
                     GameCanvas.challenge = cursor;
                     GameCanvas.level = cursor + 4;
                     startLoading();
                  }
               }
            }
            break;
         case 17: // Instructions prompt
            updatePrompt();
            break;
         case 18: // Mode prompt
            drawTextPanel(Language.strings[7], false);
            drawMenu();
            if (phase == 3) {
               if (backPressed || cursor == 1) { // No
                  showModeMenu();
               } else // Yes
                  showInstructions();
            }
            break;
         case 25: // Choose language
            drawHud("HULK");
            GameCanvas.resetClip();
            graphics.setFont(defaultFont);
            graphics.setColor(0xa091c0);
            // The soft key captions come from the language under the cursor, so they read in the
            // language being chosen.
            graphics.drawString(Language.selectLabels[cursor], 1, 219, Graphics.BOTTOM|Graphics.LEFT);
            graphics.drawString(Language.exitLabels[cursor], 175, 219, Graphics.BOTTOM|Graphics.RIGHT);
            if (phase == 3) {
               if (backPressed) {
                  // Back on the language screen ends the program.
                  Hulk.running = false;
                  return;
               } else {
                  Language.loadLanguage(cursor);
                  openOptions(0);
               }
            }
            break;
          case 50: // Loading
             boolean finished;
             // Only one loadOrder entry is handled per tick, so the progress bar is redrawn
             // between loads.
             if (step < loadOrder.length) {
                short prep = loadOrder[step];
                if (prep == 512) { // Preparing GameCanvas
                   finished = GameCanvas.prepareLevel();
                } else if (prep == 6) { // Loading new level background
                   // The old level background is dropped and collected before the new one is
                   // created, so the two are never held together.
                   if (images[6] != null) {
                      images[6] = null;
                      System.gc();
                   }
                   try {
                      int l;
                      if (GameCanvas.challengeMode) {
                         // Story mode uses the level number plus one, for example level 0 loads
                         // level_1.png; challenges use levelMap.
                         l = levelMap[GameCanvas.challenge];
                      } else {
                         l = GameCanvas.level + 1;
                      }
                      images[6] = Image.createImage("/level_" + l + ".png");
                      finished = true;
                   } catch (Exception ex) {
                      // A failed entry leaves step unchanged, so it is tried again on the next
                      // tick.
                      finished = false;
                   }
                } else {
                   finished = loadImage(prep);
                }
                if (finished) {
                   step++;
                   // unit is 160 / 23 = 6, so step 10 gives a 60-pixel bar; the last step is
                   // forced to the full 160.
                   int unit = 160 / loadOrder.length;
                   int progress = unit * step;
                   if (progress > 160 || step == loadOrder.length) progress = 160;
                   drawHud(Language.strings[57]); // Loading text
                   // The bar is drawn only on ticks where an entry finished; it shows a red
                   // outline 2 pixels below a yellow one and a yellow fill.
                   graphics.setColor(0xc02d2d); // Progress bar
                   graphics.drawRect(7, 209, 161, 7);
                   graphics.setColor(0xffe41b);
                   graphics.drawRect(7, 207, 161, 7);
                   graphics.fillRect(8, 207, progress, 7);
                }
             } else {
                // Finished loading - prepare game
                GameCanvas.startLevel();
                startTime = GameCanvas.time;
             }
             break;
         case 51: // First logos
            drawIntro();
            break;
         case 52: { // Title animation
            final int cx = 88;
            final int cy = 98;
            int x = cx;
            int y = cy;
            // startTitleScene sets step to 1, so the first tick here reaches 2, loads sounds 3 to
            // 5 and starts the beat timer.
            if (step < 2) {
               step++;
               if (step == 2) {
                  loadSounds(soundNames, 3, 6);
                  stateTime = GameCanvas.time;
               }
            } else {
               // Every second is one beat: beats 3 to 5 play sound 3, beat 6 plays sound 1 and
               // loads the splash image, and beat 7 moves to the splash screen.
               if (GameCanvas.time - stateTime > 1000) {
                  stateTime = GameCanvas.time;
                  step++;
                  if (step >= 7) {
                     screen = 53;
                     stateTime = GameCanvas.time;
                     step = 0;
                     break;
                  } else {
                     shakeAmount = 24;
                     if (step == 6) {
                        playSound(1);
                     } else if (step >= 3) {
                        playSound(3);
                     }
                  }
                  if (step == 6) loadImage(0);
               }
            }
            if (shakeAmount > 0) {
               // dx is half the shake, so the offsets shrink as shakeAmount falls 24, 21, ... 3;
               // with shakeAmount 24, dx is 12 and the offset is random() % 12 - 6. Because
               // shakeAmount only ever takes multiples of 3 from 24 down, dx is at least 1
               // whenever this runs.
               int dx = shakeAmount >> 1;
               x = cx + (GameCanvas.random() % dx - (dx >> 1));
               y = cy + (GameCanvas.random() % dx - (dx >> 1));
               shakeAmount -= 3;
            }
            // The beat chooses the sprite frame: step 2 gives frame 0, and steps 6 and later give
            // frame 4.
            int explOffset = step - 2;
            if (explOffset < 0) explOffset = 0;
            else if (explOffset > 4) explOffset = 4;
            GameCanvas.resetClip();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            GameCanvas.drawSprite(3296, x, y, explOffset, 3, false, -1);
            GameCanvas.resetClip();
            graphics.setFont(smallFont);
            graphics.setColor(0xffffff);
            graphics.drawString("TM & \u00a9 2005 ACME", cx, 216, Graphics.BOTTOM|Graphics.HCENTER);
            break;
         }
         case 53: // Splash image
            // The splash stays at least two seconds and three ticks. The second tick loads sounds
            // 6 to 8, the menu background and the bottom bar, so they are ready for the menus.
            if (GameCanvas.time - stateTime > 2000 && step > 2) {
               // The logo, title and splash images are freed before the menus start.
               unloadImages();
               showLanguageMenu();
            } else {
               GameCanvas.resetClip();
               graphics.drawImage(images[0], 88, 110, Graphics.VCENTER|Graphics.HCENTER);
               step++;
               if (step == 2) {
                  loadSounds(soundNames, 6, 9);
                  loadImage(5); // menubg
                  loadImage(8);
               }
            }
            break;
         case 54: {
            GameCanvas.resetClip();
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setFont(smallFont);
            // Centres the lines vertically, for example 5 lines of height 12 start at y = (220 -
            // 60) / 2 = 80.
            int y = (220 - (textLines.size() * smallFontHeight)) >> 1;
            for (int i = 0; i < textLines.size(); i++) {
               drawShadowText((String)textLines.elementAt(i), 88, y, Graphics.TOP|Graphics.HCENTER, 0xffffff, 0x202020);
               y += smallFontHeight;
            }
            step++;
            // The first tick loads the title image; after four seconds from stateTime the title
            // scene starts.
            if (step == 1) {
               loadImage(3);
            } else {
               if (GameCanvas.time - stateTime > 4000) startTitleScene();
            }
            break;
         }
         default: break;
      }
      GameCanvas.resetClip();
   }

   /**
    * Maps the seven level-select entries to a level and sub-level: 0 to level 0, 1 to 4 to level 1
    * with sub-level mode - 1, 5 to level 2 and 6 to level 3. For example mode 3 gives level 1,
    * sub-level 2. Any other mode leaves level unchanged with sub-level 0.
    */
   static final void setLevelMode(int mode) {
      GameCanvas.subLevel = 0;
      switch (mode) {
         case 0: GameCanvas.level = 0; break;
         case 1: case 2: case 3: case 4: GameCanvas.level = 1; GameCanvas.subLevel = mode - 1; break;
         case 5: GameCanvas.level = 2; break;
         case 6: GameCanvas.level = 3; break;
      }
   }

   // ================= Draw menu ===============
   private static void drawMenu() {
      // Scroll in
      int x = 104;
      final int len = menuLabels.length;
      switch (phase) {
         case 0: // Normal
            // Mask 128 moves down and 64 moves up, each wrapping at the ends of the list.
            if (GameCanvas.wasPressed(128)) {
               cursor++;
               if (cursor == len) cursor = 0;
            } else {
               if (GameCanvas.wasPressed(64)) {
                  if (cursor == 0) cursor = len - 1;
                  else             cursor--;
               }
            }
            break;
         case 1: // Scroll in
            // Each frame closes half the distance to x = 104: from 264 the x values are 184, 144,
            // 124, 114, 109, 106 and 105, and the cursor unlocks on the seventh frame.
            scrollPos += (104 << 16) - scrollPos >> 1;
            x = scrollPos >> 16;
            if (x <= 105) phase = 0;
            break;
         case 2: // Scroll out
            // The step starts at 2 pixels and doubles, so from x 105 the labels reach 107, 111,
            // 119, 135, 167, 231 and 359, and phase 3 starts after seven frames.
            scrollPos += scrollVelocity;
            scrollVelocity <<= 1;
            x = scrollPos >> 16;
            if (x >= 263) phase = 3;
            break;
         default: break;
      }
      // On screen 18 the labels go 8 pixels below the wrapped text; elsewhere they are centred
      // around y 107, for example two labels start at 107 - 14 = 93.
      int y = (screen == 18 ? (textScroll + (textLines.size() * (smallFontHeight)) + 8) : (107 - (14 * menuLabels.length >> 1)));
      for (int i = 0; i < menuLabels.length; i++) {
         GameCanvas.resetClip();
         if (i == cursor) { // Shadowed
            graphics.setFont(largeFont);
            // The chosen label bobs on a sine wave; during a slide-out started by select it stays
            // at x 104 and flashes while the other labels slide away.
            if (backPressed || phase != 2) {
               int y2 = GameCanvas.sine((int)(GameCanvas.time & 511)) >> 9;
               drawShadowText(menuLabels[i], x, y - 2 + y2, Graphics.TOP|Graphics.HCENTER, 0xffe41b, 0xc02d2d);
            } else {
               if ((GameCanvas.time & 128) == 0) // Flash cursor
                  drawShadowText(menuLabels[i], 104, y - 2, Graphics.TOP|Graphics.HCENTER, 0xffffff, 0xc02d2d);
            }
         } else {
            graphics.setFont(defaultFont);
            drawShadowText(menuLabels[i], x, y, Graphics.TOP|Graphics.HCENTER, 0xa5a5a5, 0x434343);
         }
         y += 18; // line spacing
      }
      if (phase == 0) {
         // Mask 512 selects and starts the slide-out. Mask 256 is back and is ignored on the
         // options screen, which therefore can only be left by choosing an entry.
         if (GameCanvas.wasPressed(512)) { // Selected
            phase = 2;
            return;
         }
         if (GameCanvas.wasPressed(256) && screen != 2) {
            backPressed = true;
            phase = 2;
         }
      }
   }

   // ================== Name entry =====================
   private static void updateNameEntry() {
      // Screen 5 edits the name in scoreRow; screen 4 only shows the tables.
      boolean editing = screen == 5;
      // upPressed and downPressed record whether up or down was pressed this frame, so that arrow
      // is drawn white.
      boolean upPressed = false;
      boolean downPressed = false;
      // Must match the alphabet in showHighScores. letterIndex is a position in it, and every
      // stored name character is expected to be one of these.
      String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~";
      if (editing) {
         if (GameCanvas.wasPressed(272) && cursor > 0) {
            cursor--;
            // Moving between letters reloads letterIndex from the letter already stored there.
            letterIndex = alphabet.indexOf(scoreNames[GameCanvas.challenge][scoreRow][cursor]);
         } else if (GameCanvas.wasPressed(544)) {
            // Confirming past the third letter saves and returns to the options screen.
            if (cursor >= 2) { // That's all
               writeSave();
               openOptions(0);
               return;
            }
            cursor++;
            letterIndex = alphabet.indexOf(scoreNames[GameCanvas.challenge][scoreRow][cursor]);
         } else if (GameCanvas.wasPressed(64)) {
            upPressed = true;
            if (letterIndex > 0) letterIndex--;
            else letterIndex = alphabet.length() - 1; // Wrap around
         } else if (GameCanvas.wasPressed(128)) {
            downPressed = true;
            if (letterIndex < alphabet.length() - 1) letterIndex++;
            else letterIndex = 0; // Wrap around
         }
         // The displayed letter is written back every frame, so scoreNames always holds what the
         // player sees.
         scoreNames[GameCanvas.challenge][scoreRow][cursor] = alphabet.charAt(letterIndex);
      } else {
         // In view mode back returns to options on the high-score entry, and masks 16 and 32 step
         // through the five challenge tables with wrap-around.
         if (GameCanvas.wasPressed(256)) {
            openOptions(2);
         } else if (GameCanvas.wasPressed(16)) {
            if (GameCanvas.challenge == 0) GameCanvas.challenge = 4;
            else GameCanvas.challenge--;
         } else if (GameCanvas.wasPressed(32)) {
            if (GameCanvas.challenge == 4) GameCanvas.challenge = 0;
            else GameCanvas.challenge++;
         }
      }
      drawHud(Language.strings[13]);
      int y = images[7].getHeight() + 2;
      graphics.setFont(largeFont);
      if (editing) {
         // Letters sit 11 pixels apart from x 103, and the arrows follow the letter under the
         // cursor.
         int x = 103 + (cursor * 11);
         graphics.setColor(upPressed ? 0xffffff : 0x695397);
         for (int i = 0; i < 4; i++) { // Up
            // Rows of width 0, 2, 4 and 6 form a triangle widening downwards; the down arrow uses
            // the same rows going up from below the letters.
            graphics.fillRect(x - i, y + i, i << 1, 1);
         }
         graphics.setColor(downPressed ? 0xffffff : 0x695397);
         for (int i = 0; i < 4; i++) { // Down
            graphics.fillRect(x - i, y+5+largeFontHeight+5 - i, i << 1, 1);
         }
         for (int i = 0; i < 3; i++) {
            drawShadowText(String.valueOf(scoreNames[GameCanvas.challenge][scoreRow][i]), 103 + (i * 11), y + 5, Graphics.TOP|Graphics.HCENTER, 0xffe41b, 0xc02d2d);
         }
      } else {
         // frameCount & 8 switches every 8 frames, so the arrows beside the challenge name blink.
         if ((GameCanvas.frameCount & 8) != 0) { // Blink the arrows
            drawShadowText("< "+Language.strings[176+GameCanvas.challenge]+" >", 104, y, Graphics.TOP|Graphics.HCENTER, 0xffe41b, 0xc02d2d);
         } else {
            drawShadowText(Language.strings[176+GameCanvas.challenge], 104, y, Graphics.TOP|Graphics.HCENTER, 0xffe41b, 0xc02d2d);
         }
      }
      y += 16 + largeFontHeight;
      String score;
      graphics.setFont(smallFont);
      // Five rows; the row equal to scoreRow is yellow, and in view mode scoreRow is -1 so none
      // is.
      for (int i = 0; i < 5; i++) {
         score = String.valueOf(scoreNames[GameCanvas.challenge][i]);
         drawShadowText(score, 69, y, Graphics.TOP|Graphics.LEFT, i == scoreRow ? 0xffe41b : 0xffffff, 0x434343);
         score = String.valueOf(scores[GameCanvas.challenge][i]);
         drawShadowText(score, 159, y, Graphics.TOP|Graphics.RIGHT, i == scoreRow ? 0xffe41b : 0xffffff, 0x434343);
         y += smallFontHeight + 2;
      }
   }

   // ==================== Transitions ================

   // Main menu
   private static void showMainMenu() {
      GameCanvas.state = 1;
      enterScreen(1, 0, 19);
      cursor = 0;
      // The challenge entry appears only once a challenge is unlocked.
      if (unlockedLevel > 0) {
         menuLabels = new String[]{Language.strings[7], Language.strings[8]};
      } else {
         menuLabels = new String[]{Language.strings[7]};
      }
   }

   // Game options (at the moment this is Mute)
   private static void showSoundMenu(int initCursor) {
      enterScreen(3, 0, 19);
      cursor = initCursor;
      // The single label names the current sound state; selecting it toggles the state in tick.
      menuLabels = new String[]{Language.strings[musicOn ? 30 : 31]};
   }

   // View the high scores, or edit the name in row scoreRow
   private static void showHighScores(boolean editing) {
      int scene;
      if (editing) {
         scene = 5;
         // Editing starts on the first letter, so letterIndex comes from the first stored
         // character.
         letterIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .*!$@#?~".indexOf(scoreNames[GameCanvas.challenge][scoreRow][0]);
      } else {
         scene = 4;
         // Viewing starts on challenge 0 with no highlighted row.
         scoreRow = -1;
         GameCanvas.challenge = 0;
      }
      // The left soft key is shown only while editing.
      enterScreen(scene, editing ? 0 : -1, 19);
      cursor = 0;
      menuLabels = null;
   }

   // Quit
   private static void showConfirm() {
      enterScreen(8, 0, 19);
      // The quit prompt starts on No.
      cursor = 1;
      menuLabels = new String[]{Language.strings[20], Language.strings[21]};
   }

   /**
    * Switches to nextScreen and restarts the slide-in from x 264 in phase 1. Keys are cleared so
    * the press that opened the screen is not seen again. A label index of -1 hides that soft key.
    * Callers set cursor and menuLabels afterwards, since menuLabels is cleared here.
    */
   private static void enterScreen(int nextScreen, int label1index, int label2index) {
      scrollVelocity = 1 << 17;
      backPressed = false;
      menuLabels = null;
      System.gc();
      screen = nextScreen;
      GameCanvas.clearKeys();
      GameCanvas.state = 1;
      if (label1index == -1) {
         leftLabel = null;
      } else {
         leftLabel = Language.strings[label1index];
      }
      if (label2index == -1) {
         rightLabel = null;
      } else {
         rightLabel = Language.strings[label2index];
      }
      stateTime = GameCanvas.time;
      scrollPos = 264 << 16;
      phase = 1;
   }

   /**
    * Sets GameCanvas.lastTime to the current time and clears keys; with menuLabels null, drawHud
    * draws no menu on the loading screen.
    */
   private static void resetTimer() {
      menuLabels = null;
      GameCanvas.lastTime = System.currentTimeMillis();
      GameCanvas.clearKeys();
   }

   // ==================== Utility ======================

   public static final void drawShadowText(String text, int x, int y, int anchor, int colour, int shadow) {
      // The shadow is drawn first, 1 pixel lower for the small font and 2 for the others, so the
      // main colour sits on top.
      graphics.setColor(shadow);
      if (graphics.getFont() == smallFont) {
         graphics.drawString(text, x, y+1, anchor);
      } else {
         graphics.drawString(text, x, y+2, anchor);
      }
      graphics.setColor(colour);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Stops the theme, opens screen 50 without soft keys and restarts the load sequence at
    * loadOrder[0].
    */
   public static final void startLoading() {
      stopMusic();
      enterScreen(50, -1, -1);
      resetTimer();
      step = 0;
   }

   // ==================== System dialog ================

   public static final void openMenu(byte kind) {
      // Clears the items and counters of any previous dialog; menuWidth 0 makes renderMenu measure
      // the new items.
      menuItems.removeAllElements();
      // previousState keeps the state from before the first dialog, so a dialog opened from
      // another dialog still returns to that earlier state.
      if (GameCanvas.state != 2) previousState = GameCanvas.state;
      GameCanvas.state = 2;
      menuHeight = 0;
      menuWidth = 0;
      menuKind = kind;
      cursor = 0;
      selectableCount = 0;
   }

   public static final void addMenuItem(String item, boolean canSelect) {
      // The flag is stored at the item's own index, while selectableCount counts only selectable
      // items.
      menuItems.addElement(item);
      selectable[menuItems.size() - 1] = canSelect;
      if (canSelect) selectableCount++;
   }

   public static final void renderMenu(Graphics g) {
      // Kind 21 clears the whole screen before drawing the box.
      if (menuKind == 21) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 220);
      }
      // Kind 20 shows the help text prepared by showHelpText; back resumes the game with state 3.
      if (menuKind == 20) { // Help text
         drawTextPanel(Language.strings[14], true);
         if (GameCanvas.wasPressed(256)) {
            GameCanvas.state = 3;
            GameCanvas.resumeGame(false);
            return;
         }
      } else {
         // The given Graphics replaces the shared field, so the helper drawing methods draw on it
         // too.
         graphics = g;
         graphics.setFont(largeFont);
         // Render
         int menuItemsLength = menuItems.size();
         if (menuItemsLength > 0) {
            // The size is measured only while menuWidth is 0: one large-font line per item plus 8
            // pixels of padding and 14 for the bar.
            if (menuWidth == 0) {
               menuHeight = (menuItemsLength * largeFontHeight) + 8 + 14; // 14 for menubartop
               for (int i = 0; i < menuItemsLength; i++) {
                  int w = largeFont.stringWidth((String)menuItems.elementAt(i));
                  if (w > menuWidth) menuWidth = w + 10;
               }
            }
            byte selected = 0;
            // Centre and draw
            int x = 176 - menuWidth >> 1;
            int y = 220 - menuHeight >> 1;
            GameCanvas.resetClip();
            graphics.setColor(0x000000);
            graphics.fillRect(x, y, menuWidth, menuHeight);
            graphics.setColor(0xffe41b);
            graphics.drawRect(x-1, y-1, menuWidth+1, menuHeight+1);
            // Draw the labels and selection options (with menubartop above the first selectable entry)
            graphics.setClip(x, y, menuWidth, menuHeight);
            // Find the first selectable item
            int i = 0;
            while (!selectable[i] && i < menuItemsLength) i++;
            // The area above the first selectable item is filled purple and the top bar image is
            // drawn so its lower part lines up with that item.
            int barHeight = images[7].getHeight() - 14;
            int highlightY = i * largeFontHeight;
            int firstItemY = y + highlightY + 5 + 14;
            highlightY -= barHeight;
            graphics.setColor(0x695397);
            graphics.fillRect(x, y, menuWidth, highlightY);
            graphics.drawImage(images[7], x, y + highlightY, Graphics.TOP|Graphics.LEFT);
            y += 6;
            for (i = 0; i < menuItemsLength; i++) {
               if (selectable[i]) {
                  // Selectable
                  if (selected == 0) y = firstItemY;
                  // cursor counts selectable items only, so cursor 0 is the first selectable entry
                  // whatever titles come before it.
                  if (cursor == selected) {
                     graphics.setFont(largeFont);
                     int y2 = GameCanvas.sine((int)(GameCanvas.time & 511)) >> 9;
                     drawShadowText((String)menuItems.elementAt(i), 88, y - 2 + y2, Graphics.TOP|Graphics.HCENTER, 0xffe41b, 0xc02d2d);
                  } else {
                     graphics.setFont(defaultFont);
                     drawShadowText((String)menuItems.elementAt(i), 88, y, Graphics.TOP|Graphics.HCENTER, 0xa5a5a5, 0x434343);
                  }
                  selected++;
               } else {
                  // Title
                  graphics.setColor(0xa091c0);
                  graphics.drawString((String)menuItems.elementAt(i), 88, y, Graphics.TOP|Graphics.HCENTER);
               }
               y += largeFontHeight;
            }
            if (GameCanvas.wasPressed(512)) {
               switch (menuKind) {
                  case 0: // Ingame menu
                     // In-game menu: resume, toggle sound, show help or ask to quit. After a sound
                     // toggle item 2 gets the new label and menuWidth is cleared so the box is
                     // measured again.
                     if (cursor == 0) { // Resume
                        GameCanvas.state = previousState;
                        GameCanvas.resume();
                     } else if (cursor == 1) { // Sound
                        musicOn = !musicOn;
                        writeSave();
                        menuWidth = 0;
                        if (musicOn)
                           menuItems.setElementAt(Language.strings[30], 2);
                        else
                           menuItems.setElementAt(Language.strings[31], 2);
                     } else if (cursor == 2) { // Help
                        // showHelpText prepares the wrapped lines, and the kind 20 dialog then
                        // draws them over the game.
                        showHelpText();
                        openMenu((byte)20);
                     } else { // Quit
                        showQuitQuestion(true);
                     }
                     break;
                  case 1:
                     // Quit question: Yes goes to the options screen; No returns to the game
                     // through resumeGame or cancelQuit, depending on where the question came
                     // from.
                     if (cursor == 0) {
                        openOptions(0);
                     } else {
                        if (fromPause) {
                           GameCanvas.resumeGame(false);
                        } else {
                           GameCanvas.cancelQuit();
                        }
                     }
                     break;
                  case 2:
                     GameCanvas.confirmMessage();
                     break;
                  case 3:
                     // Cursor 0 restores the earlier state and restarts the level with new flags;
                     // any other choice asks about quitting.
                     if (cursor == 0) {
                        GameCanvas.state = previousState;
                        GameCanvas.levelFlags = 22016; // Full energy, 86 << 8
                        GameCanvas.prepareLevel();
                        GameCanvas.startLevel();
                     } else {
                        showQuitQuestion(false);
                     }
                     break;
                  case 4: { // Check high score
                     // Finds the first row the score strictly beats. For example with 3000, 2500,
                     // 2000, 1500, 1000 and a score of 2200, row 2 is taken, 2000 and 1500 move
                     // down one row and 1000 is dropped. An equal score does not enter the table.
                     boolean found = false;
                     scoreRow = 0;
                     for (; scoreRow < 5; scoreRow++) {
                        if (GameCanvas.score > scores[GameCanvas.challenge][scoreRow]) {
                           // Shift down
                           for (int j = 4; j > scoreRow; j--) {
                              for (int j2 = 0; j2 < 3; j2++) {
                                 scoreNames[GameCanvas.challenge][j][j2] = scoreNames[GameCanvas.challenge][j - 1][j2];
                              }
                              scores[GameCanvas.challenge][j] = scores[GameCanvas.challenge][j - 1];
                           }
                           for (int j = 0; j < 3; j++) {
                              scoreNames[GameCanvas.challenge][scoreRow][j] = 'A';
                           }
                           scores[GameCanvas.challenge][scoreRow] = GameCanvas.score;
                           found = true;
                           showHighScores(true);
                           break;
                        }
                     }
                     // With no row beaten the player goes straight to options.
                     if (!found) openOptions(0);
                     break;
                  }
                  case 21:
                     // Kind 21 restarts the theme and returns to the menu state.
                     playMusic();
                     GameCanvas.state = 1;
                     break;
                  default: break;
               }
            }
            // Up and down cycle through the selectable entries only, wrapping at both ends.
            if (selectableCount > 0) {
               if (GameCanvas.wasPressed(64)) {
                  if (cursor == 0) cursor = selectableCount - 1;
                  else cursor--;
               } else if (GameCanvas.wasPressed(128)) {
                  if (cursor == selectableCount - 1) cursor = 0;
                  else cursor++;
               }
            }
         }
      }
   }

   private static void showQuitQuestion(boolean paused) {
      // Remembered so the No answer returns through the right GameCanvas call.
      fromPause = paused;
      openMenu((byte)1);
      // Two title rows then Yes and No; cursor 1 defaults to No. The first title depends on
      // whether the dialog came from the menus (previousState 1).
      if (previousState == 1) {
         addMenuItem(Language.strings[28], false);
      } else {
         addMenuItem(Language.strings[27], false);
      }
      addMenuItem(Language.strings[29], false);
      addMenuItem(Language.strings[20], true);
      addMenuItem(Language.strings[21], true);
      cursor = 1;
   }

   /**
    * Opens the options screen with defaultOption selected, reloads the save and starts the theme.
    * The six labels follow the order that tick's options case expects.
    */
   public static final void openOptions(int defaultOption) {
      // Set up options menu scroll
      enterScreen(2, 0, -1);
      // Set up menu items
      cursor = defaultOption;
      menuLabels = new String[]{Language.strings[11], Language.strings[12], Language.strings[13], Language.strings[14], Language.strings[15], Language.strings[16]};
      loadSave();
      playMusic();
   }

   // ======================= Helper functions =======================

   private static int[] buildFadePalette(int from, int to, int depth) {
      // Builds depth + 1 colours, from "from" at index 0 to "to" at index depth, by repeated
      // halving. With depth 8 it fills 4 first, then 2 and 6, then 1, 3, 5 and 7, each as the
      // average of its two already-set neighbours. depth must be a power of two, otherwise some
      // entries are never set.
      int quant = depth;
      int[] f = new int[quant + 1];
      f[0] = from;
      f[quant] = to;
      int range;
      do {
         // Each pass halves the step and sets only the entries lying halfway between two entries
         // already set; those are the indices that are not multiples of twice the step.
         range = quant >>= 1;
         for (int i = range; i < depth; i += quant) {
            if (i % (quant << 1) != 0) {
               int k = f[i - quant];
               int l = f[i + quant];
               // Averages the three 8-bit channels at once. Adding 1 where the two lowest bits of
               // a channel differ makes each channel sum even, so the shift never moves a bit into
               // the neighbouring channel, and odd sums round up.
               f[i] = k + l + ((k ^ l) & 0x10101) >>> 1;
            }
         }
      } while (range > 1);
      return f;
   }

   // ================== In-game instructions =================
   private static boolean startingUp;

   /**
    * Wraps the help text to 172 pixels and starts it 2 pixels below the top bar. The limit lets
    * the last line stop 2 pixels above the bottom bar, for example 30 lines of height 12 give a
    * limit of -360 plus the space between the bars.
    */
   private static void showHelpText() {
      enterScreen(6, -1, 19);
      wrapText(Language.strings[59], 176 - 4, smallFont);
      textScroll = images[7].getHeight() + 2;
      textScrollLimit = -(textLines.size() * smallFontHeight) + ((220 - images[8].getHeight()) - 2);
   }

   private static void updateHelpText() {
      // Back frees the text and returns to options with the help entry selected.
      if (GameCanvas.wasPressed(256)) {
         textLines = null;
         System.gc();
         openOptions(3);
      } else {
         drawTextPanel(Language.strings[14], true);
      }
   }

   /**
    * Dialog kind 21 with one title and one selectable entry; choosing it restarts the theme in
    * renderMenu.
    */
   public static final void showQuitPrompt() {
      openMenu((byte)21);
      addMenuItem(Language.strings[24], false);
      addMenuItem(Language.strings[25], true);
   }

   private static void drawTextPanel(String title, boolean showHuds) {
      int x;
      // Screen 18 centres the text at x 104, the same column drawMenu uses for its labels.
      if (screen == 18) {
         x = 104;
      } else {
         x = 88;
      }
      int y = textScroll;
      GameCanvas.resetClip();
      graphics.setFont(smallFont);
      graphics.drawImage(images[5], 0, 0, Graphics.TOP|Graphics.LEFT);
      // Only lines whose y lies between one line above the screen and the screen bottom are drawn;
      // the bars drawn afterwards cover text scrolled under them.
      for (int i = 0; i < textLines.size() && y < 220; i++, y += smallFontHeight) {
        if (y > -smallFontHeight) {
            drawShadowText((String)textLines.elementAt(i), x, y, Graphics.TOP|Graphics.HCENTER, 0xffffff, 0x202020);
        }
      }
      graphics.drawImage(images[7], 0, 0, Graphics.TOP|Graphics.LEFT);
      graphics.drawImage(images[8], 0, 220, Graphics.BOTTOM|Graphics.LEFT);
      graphics.setFont(defaultFont);

      drawSpacedText(title);
      drawSoftKeys();
      if (showHuds) {
         // The up arrow shows once the text has moved up from its start, and the down arrow while
         // it can still move further.
         boolean showUp = textScroll < images[7].getHeight() + 2;
         boolean showDown = textScroll > textScrollLimit;
         // Holding mask 128 or 64 scrolls the text 8 pixels per frame.
         if (showDown && GameCanvas.isDown(128)) {
            textScroll -= 8;
         } else if (showUp && GameCanvas.isDown(64)) {
            textScroll += 8;
         }
         if (showUp) {
            // A two-row red band is drawn below a six-row triangle, which is white while the key
            // is held and yellow otherwise.
            int centreY = 214 - 10;
            // Up arrow
            graphics.setColor(0xc02d2d);
            for (int i = 4; i < 6; i++) {
               graphics.drawLine(88 - i, centreY + i, 88 + i, centreY + i);
            }
            if (GameCanvas.isDown(64)) {
               graphics.setColor(0xffffff);
            } else {
               graphics.setColor(0xffe41b);
            }
            for (int i = 0; i < 6; i++) {
               graphics.drawLine(88 - i, centreY - 2 + i, 88 + i, centreY - 2 + i);
            }
         }
         if (showDown) {
            drawDownArrow();
         }
      }
   }

   /**
    * Draws the down arrow at the bottom centre: a red copy 2 pixels lower, then the front copy,
    * white while mask 128 is held and yellow otherwise.
    */
   private static void drawDownArrow() {
      int centreY = 216;
      // Down arrow
      graphics.setColor(0xc02d2d);
      for (int i = 0; i < 6; i++) {
         graphics.drawLine(88 - i, centreY + 1 - i, 88 + i, centreY + 1 - i);
      }
      if (GameCanvas.isDown(128)) {
         graphics.setColor(0xffffff);
      } else {
         graphics.setColor(0xffe41b);
      }
      for (int i = 0; i < 6; i++) {
         graphics.drawLine(88 - i, centreY - 1 - i, 88 + i, centreY - 1 - i);
      }
   }

   private static void showInstructions() {
      // Starting the game from here resets progress and restores the default high-score tables
      // before the instructions show.
      resetSave();
      enterScreen(17, 22, 19);
      wrapText(Language.strings[58], 174, smallFont);
      textScroll = images[7].getHeight() + 4;
      textScrollLimit = -(textLines.size() * smallFontHeight) + ((220 - images[8].getHeight()) - 2);
   }


   private static void updatePrompt() {
      // Back returns to the main menu and select starts loading; the wrapped lines are freed first
      // in both cases.
      if (GameCanvas.wasPressed(256)) { // No
         textLines = null;
         System.gc();
         showMainMenu();
         return;
      } else if (GameCanvas.wasPressed(512)) { // Yes
         textLines = null;
         System.gc();
         startLoading();
         return;
      }
      drawTextPanel(Language.strings[7], true);
   }

   private static void showAbout() {
      enterScreen(7, -1, 19);
      // Blank lines come from the "\n\n" pairs, which wrapText turns into empty lines.
      wrapText(Language.strings[34]+"\n"+Language.strings[35]+" "+Hulk.version+"\n\n"+Language.strings[188]+"\n\n"+Language.strings[32], 174, smallFont);
      textScroll = images[7].getHeight() + 8;
      textScrollLimit = -(textLines.size() * smallFontHeight) + ((220 - images[8].getHeight()) - 2);
   }

   private static void updateAbout() {
      if (GameCanvas.wasPressed(256)) {
         textLines = null;
         System.gc();
         openOptions(4);
      } else {
         // The text waits three seconds and then scrolls 1 pixel per frame, or 4 while mask 128 is
         // held. Holding it during the wait ends the wait early.
         if (textScroll > textScrollLimit) {
            if (GameCanvas.time - stateTime > 3000) {
               if (GameCanvas.isDown(128)) textScroll -= 4;
               else                    textScroll--;
               // Reaching the limit restarts the timer, so the end of the text stays three seconds
               // before options return.
               if (textScroll <= textScrollLimit) stateTime = GameCanvas.time;
            } else {
               if (GameCanvas.isDown(128)) {
                  stateTime = GameCanvas.time - 3000; // Skip ahead
               }
            }
            drawTextPanel(Language.strings[15], false);
            drawDownArrow();
            return;
         }
         if (GameCanvas.time - stateTime > 3000) {
            textLines = null;
            System.gc();
            openOptions(4);
         } else {
            drawTextPanel(Language.strings[15], false);
         }
      }
   }

   // ================== Splash screen and title screen =================
   private static void startIntro(boolean startup) {
      // true at program start, from initFonts; false when the player confirms quitting, where the
      // logos show briefly before exit.
      startingUp = startup;
      screen = 51;
      introAnim = 0;
      loadImage(1);
      loadImage(2);
      if (!startingUp)
         stopMusic();
      // Uses the system clock rather than GameCanvas.time.
      stateTime = System.currentTimeMillis();
   }

   private static void drawIntro() {
      // introAnim grows by 8 per frame. On the quit path (startingUp false) the logos stay until it
      // passes 240, then the application stops. At startup the logo slides in from the right and
      // the title scene starts after 400.
      introAnim += 8;
      int x = 0;
      int y = 0;
      int h = 0;
      int w = 0;
      // On the quit path x is fixed at -88, so the sliding part is off screen and only the rest of
      // the logo's top strip shows.
      if (!startingUp) {
         x = -88;
         if (introAnim > 240) {
            Hulk.running = false;
         }
      } else {
         if (introAnim > 400) {
            startTitleScene();
            return;
         }
         // At startup the logo enters from the right edge at 8 pixels per frame.
         x = 176 - introAnim;
      }
      h = images[2].getHeight();
      int lowerHeight = h - 35;
      y = (220 - h) >> 1;
      // w is the left edge of the centred logo; h is reused as its right edge minus 9, the right
      // end of the strip clip below.
      w = (176  - images[2].getWidth()) >> 1;
      h = (w + images[2].getWidth()) - 9;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      graphics.drawImage(images[1], 88, 110, Graphics.VCENTER|Graphics.HCENTER);
      if (!startingUp) {
         graphics.setColor(0xffffff);
         graphics.setFont(smallFont);
         graphics.drawString("acme.example", 88, 193, Graphics.BOTTOM|Graphics.HCENTER);
         graphics.drawString("\u00a92005 Northwind Studios, Inc.", 88, 27, Graphics.TOP|Graphics.HCENTER);
      }

      // Once the slide reaches its place, the top 35 rows stay in place and the rest of the logo
      // opens out from the centre.
      if (x <= w && startingUp) {
         graphics.setClip(0, y, 176, 35);
         graphics.drawImage(images[2], w, y, Graphics.TOP|Graphics.LEFT);
         // diff grows 8 per frame; above 98 the whole logo shows and the first three sounds are
         // loaded, only once.
         int diff = (w - x);
         if (diff > 98) {
            graphics.setClip(0, y+35, 176, lowerHeight);
            graphics.drawImage(images[2], w, y, Graphics.TOP|Graphics.LEFT);
            if (soundPlayers[0] == null) loadSounds(soundNames, 0, 3);
         } else {
            // Propagate out from centre
            graphics.setClip(88 - diff, y+35, diff << 1, lowerHeight);
            graphics.drawImage(images[2], w, y, Graphics.TOP|Graphics.LEFT);
            graphics.setColor(0xffffff);
            // White lines mark both edges of the part revealed so far.
            graphics.fillRect((88 - diff) + (diff << 1) - 1, y + 35, 1, lowerHeight);
            graphics.fillRect(88 - diff, y + 35, 1, lowerHeight);
         }
      } else {
         // While sliding, the 37-pixel left part moves with x and the top strip to its right shows
         // at its final place, so the strip appears behind the moving part.
         graphics.setClip(x + 37, y, (h - (x + 37)), 35);
         graphics.drawImage(images[2], w, y, Graphics.TOP|Graphics.LEFT);
         graphics.setClip(x, y, 37, 35);
         graphics.drawImage(images[2], x, y, Graphics.TOP|Graphics.LEFT);
      }
   }

   private static void startTitleScene() {
      screen = 52;
      stateTime = GameCanvas.time;
      loadImage(3);
      // Starts at 1 so the first title tick moves to step 2 and loads sounds.
      step = 1;
   }

   private static void showLanguageMenu() {
      GameCanvas.state = 1;
      enterScreen(25, -1, -1);
      cursor = 0;
      // The cursor index is passed to Language.loadLanguage when a language is chosen.
      menuLabels = Language.languageNames;
   }

   // ====================== Image loading ==================
   public static final boolean loadImage(int i) { // Returns false if failed
      // An image already loaded is kept; a failure leaves the slot null and returns false so the
      // loading screen retries it.
      if (images[i] == null) {
         try {
            images[i] = Image.createImage("/"+imageNames[i]+".png");
         } catch (Exception ex) {
            return false;
         }
      }
      return true;
   }

   public static final void unloadImages() {
      for (int i = 0; i < imageCount; i++) {
         // Frees the splash, the two logo images and the title image.
         if (i == 1 || i == 2 || i == 0 || i == 3) { // Intro images
            images[i] = null;
         }
      }
      System.gc();
   }

   // ======================= Helper functions =======================
   private static void drawHud(String title) {
      GameCanvas.resetClip();
      // Background first, then both bars, then the title, soft keys and menu on top.
      graphics.drawImage(images[5], 0, 0, Graphics.TOP|Graphics.LEFT);
      graphics.drawImage(images[8], 0, 220, Graphics.BOTTOM|Graphics.LEFT);
      graphics.drawImage(images[7], 0, 0, Graphics.TOP|Graphics.LEFT);
      if (title != null) {
         drawSpacedText(title);
      } else {
         // With no title this colour is set here, since drawSoftKeys uses whatever colour is
         // current, normally the title colour.
         graphics.setColor(0xa091c0);
      }
      drawSoftKeys();
      if (menuLabels != null) drawMenu();
   }

   private static final void drawSoftKeys() {
      // The soft keys take the title's current colour, so they fade with it during a slide-out.
      int col1 = graphics.getColor();
      int col2 = col1;
      if (phase == 2) { // Scrolling out
         // During a slide-out the key that caused it turns white: back lights the right caption,
         // select the left one.
         if (backPressed) col1 = 0xffffff;
         else col2 = 0xffffff;
      }
      graphics.setFont(defaultFont);
      if (leftLabel != null) {
         graphics.setColor(col2);
         graphics.drawString(leftLabel, 1, 220 - 1, Graphics.BOTTOM|Graphics.LEFT);
      }
      if (rightLabel != null) {
         graphics.setColor(col1);
         graphics.drawString(rightLabel, 176 - 1, 220 - 1, Graphics.BOTTOM|Graphics.RIGHT);
      }
   }

   private static void drawSpacedText(String s) {
      int l = s.length();
      graphics.setFont(defaultFont);
      // Each letter is drawn separately with 5 extra pixels between letters, and the whole word is
      // centred.
      int w = defaultFont.stringWidth(s) + (5 * (l - 1));
      int x = 176 - w >> 1;
      GameCanvas.resetClip();
      int i = 0;
      if (phase == 2) {
         // scrollPos >> 19 is about the label x divided by 8, so the fade index is x / 8 - 14
         // clamped to 0 to 8; for example x 135 gives 2 and x 167 gives 6.
         i = (scrollPos - 88 >> 19) - 14;
         if (i < 0) {
            i = 0;
         } else if (i > 8) {
            i = 8;
         }
      }
      graphics.setColor(fadePalette[i]);
      for (i = 0; i < l; i++) {
         graphics.drawString(s.substring(i, i + 1), x, 3, Graphics.TOP|Graphics.LEFT);
         x += 5 + defaultFont.stringWidth(s.substring(i, i + 1));
      }
   }

   /**
    * Draws the given number in the top right and the time below it as minutes:seconds, for example
    * 65 seconds shows 1:05. A non-zero overrideSeconds is shown instead of the time since
    * startTime.
    */
   static final void drawTimer(int timerPosition) {
      graphics.setFont(defaultFont);
      drawShadowText(Integer.toString(timerPosition), 176 - 2, 2, Graphics.TOP|Graphics.RIGHT, 0xffe41b, 0xc02d2d); // Shadowed score
      int seconds;
      if (overrideSeconds != 0) {
         seconds = (int)overrideSeconds;
      } else {
         seconds = (int)((GameCanvas.time - startTime ) / 1000);
      }
      String s = Integer.toString(seconds / 60)+":";
      String s2 = Integer.toString(seconds % 60);
      if (s2.length() == 1) s += "0";
      drawShadowText(s + s2, 176 - 2, 8 + defaultFontHeight, Graphics.TOP|Graphics.RIGHT, 0xffe41b, 0xc02d2d); // Shadowed timer
      // The full time text is measured so the sprite sits just left of it.
      s += s2;
      int bottomY = (defaultFontHeight<<1) + 10;
      GameCanvas.drawSprite(1056, 170 - defaultFont.stringWidth(s), bottomY, 15, 12, false, -1);
   }

   // ======================== Sounds ===============

   private static void loadSounds(String[] sounds, int first, int end) {
      // Loads indices first up to but not including end. A failed sound leaves its slot null, and
      // playSound skips null slots.
      for (int i = first; i < end; i++) {
         try {
            InputStream inputstream = Hulk.midlet.getClass().getResourceAsStream("/" + sounds[i] + ".amr");
            soundPlayers[i] = Manager.createPlayer(inputstream, "audio/amr");
            soundPlayers[i].realize();
         } catch (Exception exception) {
         }
      }

      // Loading can take time, so the throttle restarts here and the next sound waits at least 200
      // ms.
      lastSoundTime = GameCanvas.time;
   }

   public static final void playSound(int sound) {
      // Don't restart same sound if playing
      if (GameCanvas.time - lastSoundTime > 200) {
         lastSoundTime = GameCanvas.time;
         if (musicOn && soundPlayers[sound] != null && soundPlayers[sound].getState() != Player.STARTED) {
            try {
               soundPlayers[sound].start();
            } catch (Exception ex) {
            }
         }
      }
   }

   private static void stopSound(int i) {
      if (soundPlayers[i] != null) {
         try {
            soundPlayers[i].stop();
         } catch (Exception ex) {
         }
      }
   }

   /**
    * Stops every effect player and releases the theme player as well.
    */
   private static void stopAllSounds() {
      for (int i = 0; i < 9; i++) {
         stopSound(i);
      }
      stopMusic();
   }

   /**
    * Creates and prefetches the theme without starting it, then pauses 250 ms. Any failure is
    * ignored and leaves the theme silent.
    */
   private static void startMusic() {
      try {
         InputStream inputstream = Hulk.midlet.getClass().getResourceAsStream("/theme.mid");
         musicPlayer = Manager.createPlayer(inputstream, "audio/midi");
         musicPlayer.realize();
         musicPlayer.prefetch();
         try {
            Thread.sleep(250);
         } catch (Exception ex) {
         }
      } catch (Exception ex) {
      }
   }

   public static final void stopMusic() {
      if (musicPlayer != null) {
         try {
            // Stops the theme, waits 500 ms, then releases and clears the player so the next
            // playMusic builds a new one.
            musicPlayer.stop();
            try {
               Thread.sleep(500);
            } catch (Exception ex) {
            }
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
            System.gc();
         } catch (Exception ex) {
         }
      }
   }

   public static final void playMusic() {
      // Only menu screens (below 50) play the theme, looping without end; when no player could be
      // created, the failure is swallowed and the theme stays silent.
      if (screen < 50 && musicOn) {
         if (musicPlayer == null) startMusic();
         try {
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
         } catch (Exception ex) {
         }
      }
   }

   private static void loadSave() {
      byte data[] = null;
      try {
         // Record 1 holds 157 bytes: a marker, music, levelTier, savedRank, the saved flag,
         // savedOption and unlockedLevel, then 25 entries of three name letters and a three-byte
         // score. A missing store or a failed read resets the save.
         RecordStore recordstore = RecordStore.openRecordStore("hulksave", false);
         if (recordstore != null) {
            int numRecords = recordstore.getNumRecords();
            if (numRecords > 0) {
               data = recordstore.getRecord(1);
            }
            recordstore.closeRecordStore();
            // With an empty store data is still null here. The NullPointerException is caught
            // below and resets the save, as a wrong marker does.
            if (data[0] != 0x14) {
               resetSave();
               return;
            }
            musicOn = data[1] == 1;
            GameCanvas.savedFlag = data[4] == 1;
            levelTier = data[2];
            savedOption = data[5];
            savedRank = data[3];
            unlockedLevel = data[6];
            int l = 7;
            for (int j = 0; j < 5; j++) {
               for (int i = 0; i < 5; i++) {
                  scoreNames[j][i][0] = (char)data[l];
                  scoreNames[j][i][1] = (char)data[l + 1];
                  scoreNames[j][i][2] = (char)data[l + 2];
                  // Masking stops sign extension, for example the stored byte -56 becomes 200.
                  int b0 = data[l + 3] & 0xff;
                  int b1 = data[l + 4] & 0xff;
                  int b2 = data[l + 5] & 0xff;
                  // Scores are little-endian over three bytes, for example 3000 is stored as 0xB8,
                  // 0x0B, 0x00; only the low 24 bits are kept.
                  int score = b0 | (b1 << 8) | (b2 << 16);
                  scores[j][i] = score;
                  l += 6;
               }
            }
         } else {
            resetSave();
         }
      } catch (RecordStoreNotFoundException ex) {
         resetSave();
      } catch (Exception ex) {
         resetSave();
      }
   }

   private static void resetSave() {
      // Defaults: no progress, savedOption 86, names AAA to EEE and scores 3000 to 1000 in steps
      // of 500. The defaults are written at once.
      savedRank = 0;
      levelTier = 0;
      savedOption = 86;
      setLevelMode(levelTier);
      GameCanvas.savedFlag = false;
      for (int j = 0; j < scoreNames.length; j++) {
         for (int i = 0; i < 5; i++) {
            scoreNames[j][i][0] = (char)('A' + i);
            scoreNames[j][i][1] = (char)('A' + i);
            scoreNames[j][i][2] = (char)('A' + i);
            scores[j][i] = 3000 - (i * 500);
         }
      }
      writeSave();
   }

   public static final void writeSave() {
      byte[] data = new byte[7 + (5 * 5) * 6];
      data[0] = 20;
      data[1] = (byte)(musicOn ? 1 : 0);
      data[3] = savedRank;
      data[4] = (byte)(GameCanvas.savedFlag ? 1 : 0);
      data[5] = savedOption;
      data[2] = levelTier;
      // levelTier must be 0 to 7 to index tierTable; for example tier 5 unlocks 3 challenges.
      byte lt = tierTable[data[2]];
      if (lt > unlockedLevel) unlockedLevel = lt;
      data[6] = unlockedLevel;
      int l = 7;
      for (int j = 0; j < 5; j++) {
         for (int i = 0; i < 5; i++) {
            data[l] = (byte)scoreNames[j][i][0];
            data[l + 1] = (byte)scoreNames[j][i][1];
            data[l + 2] = (byte)scoreNames[j][i][2];
            data[l + 3] = (byte)(scores[j][i] & 0xff);
            data[l + 4] = (byte)((scores[j][i] >> 8) & 0xff);
            data[l + 5] = (byte)((scores[j][i] >> 16) & 0xff);
            l += 6;
         }
      }
      // Save failures are ignored, but the store is closed.
      RecordStore recordstore = null;
      try {
         recordstore = RecordStore.openRecordStore("hulksave", true);
         if (recordstore.getNumRecords() == 0) {
            recordstore.addRecord(data, 0, data.length);
         } else {
            // An existing store is deleted and recreated, so the data always goes in as the
            // store's only record, the record 1 that loadSave reads.
            recordstore.closeRecordStore();
            RecordStore.deleteRecordStore("hulksave");
            recordstore = RecordStore.openRecordStore("hulksave", true);
            recordstore.addRecord(data, 0, data.length);
         }
         recordstore.closeRecordStore();
      } catch (Exception ex) {
         try {
            recordstore.closeRecordStore();
         } catch (Exception ex2) {
         }
      }
   }

   /**
    * Splits fullText into textLines so each line fits lineWidth in the given font. prev is the
    * start of the line being built and pos is just past the last word that fits. Lines break at
    * spaces, and each newline forces a break. A single word wider than the line is kept whole on
    * its own line.
    */
   public static final void wrapText(String fullText, int lineWidth, Font font) {
      int pos = 0;
      int prev = 0;
      int tempLength = fullText.length();
      int nextSpace;
      textLines = new Vector<String>();
      int nextNewline = fullText.indexOf("\n", pos);
      while (prev < tempLength) {
         // Whatever remains after the last space becomes the final line.
         if (pos >= tempLength) {
            textLines.addElement(fullText.substring(prev));
            prev = tempLength;
         } else {
            nextSpace = fullText.indexOf(" ", pos);
            if (nextSpace == -1) nextSpace = tempLength;
            // The next newline comes before the next space, so the line ends there; if the text up
            // to it is too wide, the words that fit are emitted first as their own line.
            if (nextNewline != -1 && nextSpace > nextNewline) {
               int w = font.stringWidth(fullText.substring(prev, nextNewline));
               if (w > lineWidth) { // Text up to the newline is too wide
                  textLines.addElement(fullText.substring(prev, pos - 1));
                  prev = pos;
               }
               textLines.addElement(fullText.substring(prev, nextNewline));
               pos = nextNewline + 1;
               prev = pos;
               nextNewline = fullText.indexOf("\n", prev);
            } else {
               int w = font.stringWidth(fullText.substring(prev, nextSpace));
               if (w > lineWidth) {
                  // The first word alone is too wide, so the line takes that whole word.
                  if (pos == prev) { // First word is too big
                     pos = nextSpace + 1;
                  }
                  // pos - 1 drops the space that ended the last word that fits.
                  textLines.addElement(fullText.substring(prev, pos - 1));
                  prev = pos; // Reset position
               } else {
                  pos = nextSpace + 1;
               }
            }
         }
      }
   }

   private static void showLevelSelect() {
      enterScreen(14, 0, 19);
      cursor = 0;
      GameCanvas.checkpoint = 0;
      // The seven labels match setLevelMode's modes 0 to 6, and tick passes the cursor straight to
      // it.
      menuLabels = new String[]{"L1", "L2-1", "L2-2", "L2-3", "L2-4", "L3", "L4"};
   }

   private static void showModeMenu() {
      enterScreen(15, 0, 19);
      // The second entry is selected by default, because the first asks for confirmation before
      // resetting the save.
      cursor = 1;
      menuLabels = new String[]{Language.strings[5], Language.strings[6]};
   }

   private static void showChallengeMenu() {
      enterScreen(16, 0, 19);
      cursor = 0;
      GameCanvas.checkpoint = 0;
      // One label per unlocked challenge, named from the same strings as the high-score tables.
      menuLabels = new String[unlockedLevel];
      for (int i = 0; i < unlockedLevel; i++) {
         menuLabels[i] = Language.strings[176 + i];
      }
   }

}
