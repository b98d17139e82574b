/*
 * The engine under GameScreen: a full screen canvas painted from a back buffer of the design size,
 * a frame loop on its own thread, key and pointer state kept per frame, the sound switch, the level
 * table and the big-endian helpers of the save record. Input events and frames take the canvas lock
 * in turn, so an event never lands in the middle of a frame.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas extends Canvas implements Runnable {
   /**
    * Current screen id; -1 after a frame ends the loop and the MIDlet.
    */
   public static int screen = 0;
   public static BaseCanvas target = null;
   /**
    * Graphics of the back buffer, which paint copies to the screen after every frame.
    */
   public static Graphics graphics = null;
   private static Image backBuffer = null;
   static int designWidth = 0;
   static int designHeight = 0;
   private static int tickRate = 30;
   private static int frameDelay = 1000;
   private static boolean running = false;
   private static boolean musicEnabled = false;
   /**
    * Lines of the text resource read by loadResources, the level table.
    */
   public static String[] resourceLines = null;
   /**
    * Binding table: key code, action id and whether a repeat presses it again.
    */
   private static int bindingCount = 0;
   private static int[] boundCodes = new int[32];
   private static int[] boundActions = new int[32];
   private static boolean[] boundRepeat = new boolean[32];
   /**
    * Bit a of pressedActions is set for action a pressed this frame, of heldActions until release.
    */
   private static int pressedActions = 0;
   private static int heldActions = 0;
   private static boolean keyEvent = false;
   private static int pointerX = 0;
   private static int pointerY = 0;
   private static boolean pointerDown = false;
   private static boolean pointerPressed = false;
   private static boolean pointerReleased = false;
   private MIDlet owner;

   public BaseCanvas(Object owner, Object display) {
      this.owner = (MIDlet)owner;
      this.setFullScreenMode(true);
      target = this;
      ((Display)display).setCurrent(this);
   }

   public abstract void onRender();

   public void onStart() {
      backBuffer = Image.createImage(designWidth, designHeight);
      graphics = backBuffer.getGraphics();
   }

   public void onStop() {
      running = false;
   }

   public void onInterrupt() {
      clearKeyState();
      clearPointerState();
   }

   /**
    * Runs onStart, then the frame loop on a thread of its own.
    */
   public void start() {
      this.onStart();
      running = true;
      new Thread(this).start();
   }

   public void run() {
      while (running && screen != -1) {
         long frameStart = System.currentTimeMillis();
         long wait = frameDelay;
         if (this.isShown()) {
            synchronized(this) {
               this.onRender();
               pressedActions = 0;
               keyEvent = false;
               pointerPressed = false;
               pointerReleased = false;
            }

            this.repaint();
            this.serviceRepaints();
            wait = 1000 / tickRate - (System.currentTimeMillis() - frameStart);
         }

         try {
            Thread.sleep(Math.max(1L, wait));
         } catch (InterruptedException e) {
         }
      }

      if (screen == -1) {
         this.onStop();
         this.owner.notifyDestroyed();
      }
   }

   protected void paint(Graphics g) {
      g.drawImage(backBuffer, 0, 0, 0);
   }

   protected synchronized void hideNotify() {
      this.onInterrupt();
   }

   public static void setTickRate(int rate) {
      tickRate = rate;
   }

   public static void setFrameDelay(int delay) {
      frameDelay = delay;
   }

   public static void setDesignWidth(int width) {
      designWidth = width;
   }

   public static void setDesignHeight(int height) {
      designHeight = height;
   }

   public void mapKeys() {
      bindingCount = 0;
   }

   public void bindAction(boolean repeat, int keyCode, int action) {
      boundCodes[bindingCount] = keyCode;
      boundActions[bindingCount] = action;
      boundRepeat[bindingCount] = repeat;
      ++bindingCount;
   }

   public synchronized void keyPressed(int keyCode) {
      keyEvent = true;

      for(int i = 0; i < bindingCount; ++i) {
         if (boundCodes[i] == keyCode) {
            pressedActions |= 1 << boundActions[i];
            heldActions |= 1 << boundActions[i];
         }
      }
   }

   public synchronized void keyRepeated(int keyCode) {
      for(int i = 0; i < bindingCount; ++i) {
         if (boundCodes[i] == keyCode && boundRepeat[i]) {
            keyEvent = true;
            pressedActions |= 1 << boundActions[i];
         }
      }
   }

   public synchronized void keyReleased(int keyCode) {
      for(int i = 0; i < bindingCount; ++i) {
         if (boundCodes[i] == keyCode) {
            heldActions &= ~(1 << boundActions[i]);
         }
      }
   }

   public static boolean isActionPressed(int action) {
      return (pressedActions & 1 << action) != 0;
   }

   public static boolean isActionHeld(int action) {
      return (heldActions & 1 << action) != 0;
   }

   public static boolean isUpPressed() {
      return isActionPressed(1);
   }

   public static boolean isDownPressed() {
      return isActionPressed(2);
   }

   public static boolean isLeftPressed() {
      return isActionPressed(3);
   }

   public static boolean isRightPressed() {
      return isActionPressed(4);
   }

   public static boolean isSelectPressed() {
      return isActionPressed(5);
   }

   public static boolean isKeyPressed() {
      return keyEvent;
   }

   public static void clearKeyState() {
      pressedActions = 0;
      heldActions = 0;
      keyEvent = false;
   }

   protected synchronized void pointerPressed(int x, int y) {
      pointerX = x;
      pointerY = y;
      pointerDown = true;
      pointerPressed = true;
   }

   protected synchronized void pointerReleased(int x, int y) {
      pointerX = x;
      pointerY = y;
      pointerDown = false;
      pointerReleased = true;
   }

   protected synchronized void pointerDragged(int x, int y) {
      pointerX = x;
      pointerY = y;
   }

   private static boolean isPointerIn(int x, int y, int w, int h) {
      return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
   }

   public static boolean isPointerPressedIn(int x, int y, int w, int h) {
      return pointerPressed && isPointerIn(x, y, w, h);
   }

   public static boolean isPointerReleasedIn(int x, int y, int w, int h) {
      return pointerReleased && isPointerIn(x, y, w, h);
   }

   public static boolean isPointerDownAt(int x, int y, int w, int h) {
      return pointerDown && isPointerIn(x, y, w, h);
   }

   public static boolean isScreenTapped() {
      return pointerReleased;
   }

   public static void clearPointerState() {
      pointerDown = false;
      pointerPressed = false;
      pointerReleased = false;
   }

   public static void setMusicEnabled(boolean enabled) {
      musicEnabled = enabled;
   }

   public static boolean isMusicEnabled() {
      return musicEnabled;
   }

   /**
    * Reads the bytes of a resource of the jar.
    */
   static byte[] readBytes(String path) throws IOException {
      InputStream in = BaseCanvas.class.getResourceAsStream(path);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];

      for(int n = in.read(chunk); n > 0; n = in.read(chunk)) {
         out.write(chunk, 0, n);
      }

      in.close();
      return out.toByteArray();
   }

   /**
    * Reads a UTF-8 text resource as its lines; a missing one is an error of the build.
    */
   static String[] readLines(String path) {
      try {
         return split(new String(readBytes(path), "UTF-8"), '\n');
      } catch (IOException e) {
         throw new RuntimeException(path);
      }
   }

   /**
    * Reads a line of space-separated numbers.
    */
   static int[] readNumbers(String line) {
      String[] parts = split(line, ' ');
      int[] numbers = new int[parts.length];

      for(int i = 0; i < parts.length; ++i) {
         numbers[i] = Integer.parseInt(parts[i]);
      }

      return numbers;
   }

   static String[] split(String text, char separator) {
      int count = 1;

      for(int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, i + 1)) {
         ++count;
      }

      String[] parts = new String[count];
      int start = 0;

      for(int i = 0; i < count; ++i) {
         int end = text.indexOf(separator, start);
         if (end < 0) {
            end = text.length();
         }

         parts[i] = text.substring(start, end);
         start = end + 1;
      }

      return parts;
   }

   public static void loadResources(String path) {
      resourceLines = readLines(path);
   }

   public static byte readByte(byte[] b, int off) {
      return b[off];
   }

   public static int readInt(byte[] b, int off) {
      return (b[off] & 255) << 24 | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | b[off + 3] & 255;
   }

   public static void writeByte(byte[] b, int off, int v) {
      b[off] = (byte)v;
   }

   public static void writeInt(byte[] b, int off, int v) {
      b[off] = (byte)(v >> 24);
      b[off + 1] = (byte)(v >> 16);
      b[off + 2] = (byte)(v >> 8);
      b[off + 3] = (byte)v;
   }
}
