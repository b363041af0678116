/*
 * Checks what a frame does after the canvas was hidden: in the menus the quit prompt, kind 21,
 * whose select returns to options; in play the pause menu, kind 0.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** An interruption waits in the menus with the quit prompt, and pauses play. */
public class InterruptTest {
   private static void interrupt() {
      Display.getDisplay(Hulk.midlet).setCurrent(new Alert("Call"));
      // The Alert hides the canvas, and hideNotify sets the flag that the next frame acts on.
      Phone.sleep(300);
      Display.getDisplay(Hulk.midlet).setCurrent(Hulk.canvas);
      Phone.waitFor("a dialog", () -> GameCanvas.state == 2);
   }

   @Test
   public void menusWaitAndPlayPauses() throws Exception {
      Phone.start();
      Phone.english();
      interrupt();
      assertEquals(21, GameMenu.menuKind);
      Phone.key(Phone.FIRE);
      Phone.waitFor("the options menu", () -> GameCanvas.state == 1 && GameMenu.screen == 2);

      Phone.playStory(false);
      interrupt();
      assertEquals(0, GameMenu.menuKind);
   }
}
