import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/*
 * Job 8: the exit question; No goes back, Yes ends the MIDlet.
 */
public class ExitTest {
   @Test
   public void noGoesBackAndYesEndsTheGame() throws Exception {
      // Main menu item 2 opens the exit question, 13. No returns to 4, Yes sets the screen to -1,
      // and the sleep gives the MIDlet time to end.
      Phone.startToMainMenu("memory", 0);
      Phone.tapItem(3, 2);
      Phone.waitFor(13);
      Phone.tapItem(2, 0);
      Phone.waitFor(4);
      Phone.tapItem(3, 2);
      Phone.waitFor(13);
      Phone.tapItem(2, 1);
      Phone.waitFor(-1);
      Thread.sleep(1000);
      assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
   }
}
