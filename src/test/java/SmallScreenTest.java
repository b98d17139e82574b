import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/*
 * Job 15: on a screen smaller than 360 x 640 the game waits on its message, and a tap ends it.
 */
public class SmallScreenTest {
   @Test
   public void tooSmallScreenWaitsThenATapEndsTheGame() throws Exception {
      Phone.start("memory", 320, 480);
      Thread.sleep(4000);
      assertEquals(0, BaseCanvas.screen);
      assertEquals(BaseCanvas.readLines("/4/0")[27], TextUtil.getString(27));
      Phone.tap(160, 240);
      Phone.waitFor(-1);
      Thread.sleep(1000);
      assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
   }
}
