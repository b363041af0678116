/*
 * Drives the pause menu from play through its sound toggle, help, quit question and resume,
 * reading menuItems by reflection to see the sound label change in place.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** The pause menu resumes, toggles the sound, shows the help and quits. */
public class PauseMenuTest {
   @Test
   public void eachEntryDoesItsThing() throws Exception {
      Phone.start();
      Phone.english();
      Phone.playStory(false);
      Phone.key(Phone.BACK);
      Phone.waitFor("the pause menu", () -> GameCanvas.state == 2 && GameMenu.menuKind == 0);
      Vector<?> items = (Vector<?>)Phone.field(GameMenu.class, "menuItems");
      // With the music off, pauseMenu put strings[31] at element 2.
      assertEquals(Language.strings[31], items.elementAt(2));

      Phone.key(Phone.DOWN);
      Phone.key(Phone.FIRE);
      // Selecting the sound entry turns the music on, and renderMenu swaps the label in the same
      // Vector read above.
      assertEquals(true, GameMenu.musicOn);
      assertEquals(Language.strings[30], items.elementAt(2));

      Phone.key(Phone.DOWN);
      Phone.key(Phone.FIRE);
      Phone.waitFor("the help", () -> GameMenu.menuKind == 20);
      Phone.key(Phone.BACK);
      Phone.waitFor("the pause menu", () -> GameCanvas.state == 2 && GameMenu.menuKind == 0);

      // Quit, then No (the default) comes back.
      Phone.key(Phone.UP);
      Phone.key(Phone.FIRE);
      Phone.waitFor("the quit question", () -> GameMenu.menuKind == 1);
      Phone.key(Phone.FIRE);
      Phone.waitFor("the pause menu", () -> GameMenu.menuKind == 0);

      Phone.key(Phone.FIRE);
      Phone.waitFor("play", () -> GameCanvas.state == 3);
      // Some frames of play pass here, so a punch taken from that select would have set punchTime
      // by now.
      Phone.sleep(200);
      // The select that resumed is not taken as a punch.
      assertEquals(0L, Phone.field(GameCanvas.class, "punchTime"));

      Phone.key(Phone.BACK);
      Phone.waitFor("the pause menu", () -> GameCanvas.state == 2 && GameMenu.menuKind == 0);
      // This time the quit question gets the other answer, which leaves play for the options menu.
      Phone.key(Phone.UP);
      Phone.key(Phone.FIRE);
      Phone.key(Phone.UP);
      Phone.key(Phone.FIRE);
      Phone.waitFor("the options menu", () -> GameMenu.screen == 2 && GameCanvas.state == 1);
   }
}
