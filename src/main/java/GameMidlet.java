/*
 * The MIDlet: makes the game canvas once and starts it. A pause is an interruption of the game and
 * a destroy stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
   private GameScreen canvas = null;

   protected void startApp() {
      if (canvas == null) {
         canvas = new GameScreen(this, Display.getDisplay(this));
         canvas.start();
      }
   }

   protected void pauseApp() {
      canvas.hideNotify();
   }

   protected void destroyApp(boolean unconditional) {
      canvas.onStop();
   }
}
