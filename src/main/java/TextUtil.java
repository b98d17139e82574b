/*
 * Text of the game: the messages of the chosen language, the system font, anchored and wrapped
 * drawing in white, the pending text box of the about screen and the level intro, and images.
 * Anchors are Graphics bits placed here, since lcdui refuses VCENTER for text.
 */
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextUtil {
   /**
    * Line i of /4/<lang> is message i.
    */
   public static String[] messages = null;
   /**
    * Whether text stands on a filled backdrop; nothing turns it on, so fillRect paints nothing.
    */
   public static boolean hasBorder = false;
   private static Font[] fonts = new Font[1];
   private static int currentFont = 0;
   private static int lineGap = 0;
   private static int offsetX = 0;
   private static int offsetY = 0;
   private static int wrappedLines = 0;
   /**
    * The pending text, already wrapped, its line count and its box {x, y, w, h}.
    */
   private static String pendingText = null;
   private static int pendingLines = 0;
   private static int[] pendingBox = null;

   public static void setLanguage(int lang) {
      messages = BaseCanvas.readLines("/4/" + lang);
   }

   public static String getString(int id) {
      return messages[id];
   }

   public static boolean isBorderOn() {
      return hasBorder;
   }

   public static void fillRect(Graphics g, int x, int y, int w, int h) {
      if (hasBorder) {
         g.setColor(0);
         g.fillRect(x, y, w, h);
      }
   }

   public static void prepareFont(int n) {
      if (fonts[n] == null) {
         fonts[n] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      }
   }

   public static void setFont(int n) {
      prepareFont(n);
      currentFont = n;
   }

   public static void releaseFonts() {
      for(int i = 0; i < fonts.length; ++i) {
         fonts[i] = null;
      }
   }

   private static Font font() {
      prepareFont(currentFont);
      return fonts[currentFont];
   }

   public static void configureText(int gap, int dx, int dy) {
      lineGap = gap;
      offsetX = dx;
      offsetY = dy;
   }

   public static int getLineHeight() {
      return lineHeightValue(currentFont);
   }

   public static int lineHeightValue(int n) {
      prepareFont(n);
      return fonts[n].getHeight() + lineGap;
   }

   public static void drawString(Graphics g, String text, int x, int y, int anchor) {
      Font f = font();
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= f.stringWidth(text) / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= f.stringWidth(text);
      }

      if ((anchor & Graphics.VCENTER) != 0) {
         y -= f.getHeight() / 2;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= f.getHeight();
      }

      g.setFont(f);
      g.setColor(16777215);
      g.drawString(text, x + offsetX, y + offsetY, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Wraps the text to width and anchors the whole block at x, y.
    */
   public static void drawText(String text, Graphics g, int width, int x, int y, int anchor) {
      String wrapped = wrapText(text, width);
      int height = wrappedLines * getLineHeight() - lineGap;
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= height / 2;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= height;
      }

      drawWrapped(wrapped, g, width, x, y, 0, wrappedLines, anchor & (Graphics.HCENTER | Graphics.RIGHT));
   }

   /**
    * Breaks the text into lines no wider than width, at spaces and at its own line breaks.
    */
   public static String wrapText(String text, int width) {
      Font f = font();
      StringBuffer out = new StringBuffer();
      StringBuffer line = new StringBuffer();
      wrappedLines = 1;

      for(int start = 0; start <= text.length(); ) {
         int end = start;
         while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
            ++end;
         }

         String word = text.substring(start, end);
         if (line.length() > 0 && f.stringWidth(line.toString() + " " + word) > width) {
            out.append(line).append('\n');
            line.setLength(0);
            ++wrappedLines;
         } else if (line.length() > 0) {
            line.append(' ');
         }

         line.append(word);
         if (end < text.length() && text.charAt(end) == '\n') {
            out.append(line).append('\n');
            line.setLength(0);
            ++wrappedLines;
         }

         start = end + 1;
      }

      return out.append(line).toString();
   }

   public static int lineCount() {
      return wrappedLines;
   }

   public static String wrapLine(String text) {
      return wrapText(text, BaseCanvas.designWidth - 20);
   }

   /**
    * Draws lines first to first + count - 1 of a wrapped text, one line height apart.
    */
   public static void drawWrapped(String text, Graphics g, int width, int x, int y, int first, int count, int anchor) {
      int start = 0;

      for(int line = 0; line < first + count && start <= text.length(); ++line) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = text.length();
         }

         if (line >= first) {
            drawString(g, text.substring(start, end), x, y + (line - first) * getLineHeight(), anchor);
         }

         start = end + 1;
      }
   }

   /**
    * Keeps the text, wrapped to w, as the pending text of the box at x, y.
    */
   public static void layoutText(String text, int w, int h, int x, int y) {
      pendingText = wrapText(text, w);
      pendingLines = wrappedLines;
      pendingBox = new int[]{x, y, w, h};
   }

   /**
    * A box of the full width and the given height, centred vertically.
    */
   public static void setInfo(String text, int height) {
      layoutText(text, BaseCanvas.designWidth, height, 0, (BaseCanvas.designHeight - height) / 2);
   }

   public static boolean hasPendingText() {
      return pendingText != null;
   }

   /**
    * Fills area black when given, then paints the pending lines centred in their box, as many as
    * its height holds.
    */
   public static void drawTextBox(String text, Graphics g, int[] area, Object unused) {
      if (area != null) {
         g.setColor(0);
         g.fillRect(area[0], area[1], area[2], area[3]);
      }

      int lines = Math.min(pendingLines, pendingBox[3] / getLineHeight());
      drawWrapped(pendingText, g, pendingBox[2], pendingBox[0] + pendingBox[2] / 2, pendingBox[1], 0, lines, Graphics.HCENTER);
   }

   public static Image loadImage(String path, int i) {
      try {
         return Image.createImage(path + "/" + i);
      } catch (IOException e) {
         throw new RuntimeException(path + "/" + i);
      }
   }

   public static boolean isReady(Canvas canvas) {
      return canvas.getWidth() >= BaseCanvas.designWidth && canvas.getHeight() >= BaseCanvas.designHeight;
   }
}
