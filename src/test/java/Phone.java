import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet headless in MicroEmulator and presses its keys. The game
 * keeps its state in statics, so each test class runs in a JVM of its own (see pom.xml).
 */
final class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7, POUND = 35;

   /** Starts the MIDlet with the built JAD plus the given lines, and waits for the language screen. */
   static void start(String... jadLines) throws Exception {
      File jad = File.createTempFile("hulk", ".jad");
      jad.deleteOnExit();
      try (FileWriter w = new FileWriter(jad)) {
         w.write(new String(Files.readAllBytes(Paths.get("target/Hulk.jad")), "UTF-8"));
         for (String line : jadLines) w.write(line + "\n");
      }
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "Hulk"});
      ready(25);
   }

   /**
    * Waits for a menu screen to take input. The screen changes a moment before phase does, so phase
    * is read a little after the screen has changed.
    */
   static void ready(int screen) {
      waitFor("screen " + screen, () -> GameMenu.screen == screen);
      sleep(100);
      waitFor("screen " + screen + " ready for input", () -> GameMenu.phase == 0);
   }

   /** From the language screen: English, then the options menu ready for input. */
   static void english() {
      key(FIRE);
      ready(2);
   }

   static void key(int code) {
      MIDletBridge.getMIDletAccess(Hulk.midlet).getDisplayAccess().keyPressed(code);
      MIDletBridge.getMIDletAccess(Hulk.midlet).getDisplayAccess().keyReleased(code);
      sleep(120);
   }

   static void hold(int code) {
      MIDletBridge.getMIDletAccess(Hulk.midlet).getDisplayAccess().keyPressed(code);
      sleep(120);
   }

   static void release(int code) {
      MIDletBridge.getMIDletAccess(Hulk.midlet).getDisplayAccess().keyReleased(code);
      sleep(120);
   }

   /** On a menu screen: moves n entries down (up if n < 0), selects, and waits for the next screen. */
   static void choose(int n, int nextScreen) {
      waitFor("a menu ready for input", () -> GameMenu.phase == 0);
      for (int i = 0; i < Math.abs(n); i++) key(n > 0 ? DOWN : UP);
      key(FIRE);
      waitFor("screen " + nextScreen, () -> GameMenu.screen == nextScreen);
      sleep(100);
   }

   /** Back, and waits for the options menu to take input. */
   static void backToOptions() {
      // The text screens 4 to 7 take back at once, the menus once their entries are in place.
      waitFor("a screen ready for input", () -> GameMenu.phase == 0 || (GameMenu.screen >= 4 && GameMenu.screen <= 7));
      key(BACK);
      ready(2);
   }

   /** A private static of the game, for what the screen shows but no other field tells. */
   static Object field(Class<?> c, String name) {
      try {
         java.lang.reflect.Field f = c.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(null);
      } catch (ReflectiveOperationException ex) {
         throw new RuntimeException(ex);
      }
   }

   static int intField(Class<?> c, String name) {
      return (Integer)field(c, name);
   }

   /** Holds right and punches while the level plays, until a dialog opens. */
   static void smashOn() {
      smashUntil(() -> false);
      assertTrue("no dialog opened", GameCanvas.state == 2);
   }

   static void smashUntil(BooleanSupplier done) {
      hold(RIGHT);
      long end = System.currentTimeMillis() + 90000;
      while (GameCanvas.state == 3 && !done.getAsBoolean() && System.currentTimeMillis() < end) key(FIRE);
      release(RIGHT);
   }

   /** From the options menu: Story, then play through the instructions or, with a save, continue. */
   static void playStory(boolean saved) {
      choose(0, 1);
      if (saved) {
         choose(0, 15);
         choose(0, 50);
      } else {
         choose(0, 17);
         key(FIRE);
      }
      waitFor("play", () -> GameCanvas.state == 3);
   }

   static void waitFor(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 30000;
      while (!condition.getAsBoolean()) {
         assertTrue("not reached: " + what + " (screen " + GameMenu.screen + ", phase " + GameMenu.phase + ", state "
               + GameCanvas.state + ")", System.currentTimeMillis() < end);
         sleep(20);
      }
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException ex) {
         throw new RuntimeException(ex);
      }
   }

   /** The save record as GameMenu.writeSave lays it out. */
   static byte[] save() {
      try {
         RecordStore store = RecordStore.openRecordStore("hulksave", false);
         byte[] record = store.getRecord(1);
         store.closeRecordStore();
         return record;
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Replaces the save with one of the given progress, every score table row at tableScore; it is
    * read on the next entry into the options menu.
    */
   static void writeSave(int tier, int rank, int unlocked, int tableScore) throws Exception {
      byte[] record = new byte[157];
      record[0] = 20;
      record[2] = (byte)tier;
      record[3] = (byte)rank;
      record[4] = (byte)(rank > 0 ? 1 : 0);
      record[6] = (byte)unlocked;
      for (int row = 7; row < 157; row += 6) {
         record[row] = record[row + 1] = record[row + 2] = 'Z';
         record[row + 3] = (byte)tableScore;
         record[row + 4] = (byte)(tableScore >> 8);
         record[row + 5] = (byte)(tableScore >> 16);
      }
      RecordStore.deleteRecordStore("hulksave");
      RecordStore store = RecordStore.openRecordStore("hulksave", true);
      store.addRecord(record, 0, record.length);
      store.closeRecordStore();
   }
}
