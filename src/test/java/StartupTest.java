/*
 * Polls the game's screen number on a background thread while the phone starts, then checks the
 * order of screens it passed through.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Logos, the title animation, the splash, then the language screen. */
public class StartupTest {
   @Test
   public void introRunsIntoTheLanguageScreen() throws Exception {
      List<Integer> seen = new ArrayList<>();
      Thread watch = new Thread(() -> {
         while (!Thread.interrupted()) {
            int s = GameMenu.screen;
            // Zero and back-to-back repeats are skipped, so a screen held over many polls is
            // recorded once.
            if (s != 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != s)) seen.add(s);
            Thread.yield();
         }
      });
      watch.start();
      Phone.start();
      watch.interrupt();
      // Joining stops all writes to the list before it is read.
      watch.join();
      assertEquals("[51, 52, 53, 25]", seen.toString());
   }
}
