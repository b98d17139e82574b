/*
 * Test helper: starts the game in MicroEmulator's Headless mode, as a phone would, and drives it
 * with the keys and taps a player uses. Waits are generous: the machines are shared and noisy.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.microemu.app.Headless;

public class Phone {
   static final int SOFT_LEFT = -6;
   static final int SOFT_RIGHT = -7;

   static BaseCanvas canvas() {
      return BaseCanvas.target;
   }

   static void start(String rms, int width, int height) {
      Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", "--resizableDevice", "" + width, "" + height, "GameMidlet"});
   }

   /**
    * A first start up to the main menu: a language, no sound, the help image, a tap.
    */
   static void startToMainMenu(String rms, int language) throws Exception {
      start(rms, 360, 640);
      waitFor(1);
      tapItem(5, language);
      waitFor(2);
      tapItem(2, 0);
      waitFor(3);
      tap(180, 320);
      waitFor(4);
   }

   /**
    * Opens a screen between two frames, as the game's own code does.
    */
   static void show(int screen) throws Exception {
      synchronized(canvas()) {
         GameScreen.setScreen(screen);
      }

      waitFor(screen);
   }

   /**
    * Opens the board of a level through its intro, opening the level first.
    */
   static void toBoard(int slot) throws Exception {
      GameScreen.unlockSlot(slot - 1);
      GameData.selectLevel(slot);
      show(15);
      key(SOFT_RIGHT);
      waitFor(10);
   }

   static void waitFor(int screen) throws Exception {
      for(int i = 0; i < 600 && BaseCanvas.screen != screen; ++i) {
         Thread.sleep(50);
      }

      assertEquals("screen", screen, BaseCanvas.screen);
      Thread.sleep(200);
   }

   /**
    * A game action (Canvas.UP, FIRE...) or a raw key code below 0 (the soft keys).
    */
   static void key(int key) throws Exception {
      int code = key < 0 ? key : canvas().getKeyCode(key);
      canvas().keyPressed(code);
      settle();
      canvas().keyReleased(code);
      Thread.sleep(100);
   }

   /**
    * Press and release in different frames, as a finger does.
    */
   static void tap(int x, int y) throws Exception {
      canvas().pointerPressed(x, y);
      settle();
      canvas().pointerReleased(x, y);
      settle();
   }

   /**
    * Item i of a menu of n items, stacked in the middle of the screen.
    */
   static void tapItem(int n, int i) throws Exception {
      tap(180, (650 - 60 * n) / 2 + 60 * i + 25);
   }

   static void tapCell(int cell) throws Exception {
      tap(52 + cell % 5 * 64, 180 + cell / 5 * 64);
   }

   /**
    * Waits until a frame has taken this frame's input.
    */
   static void settle() throws Exception {
      for(int i = 0; i < 200 && (BaseCanvas.isKeyPressed() || BaseCanvas.isPointerPressedIn(-9999, -9999, 99999, 99999) || BaseCanvas.isScreenTapped()); ++i) {
         Thread.sleep(25);
      }

      Thread.sleep(60);
   }

   /**
    * A private static field of the game, for what no screen shows in numbers.
    */
   static Object field(Class owner, String name) throws Exception {
      java.lang.reflect.Field f = owner.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }
}
