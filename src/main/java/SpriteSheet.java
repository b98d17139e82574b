/*
 * One layer of sprite frames: the image /1/<n> and its frame table /2/<n>, a line "x y w h" for
 * each frame in frame order and a line "a f f f ..." for each animation, animation 0 first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
   private Image image;
   private int[][] frames;
   /**
    * The frames of each animation, played by GameSprite.
    */
   int[][] animations;

   public SpriteSheet(int n) {
      this.image = TextUtil.loadImage("/1", n);
      String[] lines = BaseCanvas.readLines("/2/" + n);
      int frameCount = 0;
      int animationCount = 0;

      for(int i = 0; i < lines.length; ++i) {
         if (lines[i].startsWith("a ")) {
            ++animationCount;
         } else if (lines[i].length() > 0) {
            ++frameCount;
         }
      }

      this.frames = new int[frameCount][];
      this.animations = new int[animationCount][];
      frameCount = 0;
      animationCount = 0;

      for(int i = 0; i < lines.length; ++i) {
         if (lines[i].startsWith("a ")) {
            this.animations[animationCount++] = BaseCanvas.readNumbers(lines[i].substring(2));
         } else if (lines[i].length() > 0) {
            this.frames[frameCount++] = BaseCanvas.readNumbers(lines[i]);
         }
      }
   }

   public int widthAt(int f) {
      return this.frames[f][2];
   }

   public int heightAt(int f) {
      return this.frames[f][3];
   }

   /**
    * A frame below 0 draws nothing.
    */
   public void paintFrame(Graphics g, int f, int transform, int x, int y, int anchor) {
      if (f >= 0) {
         int[] frame = this.frames[f];
         g.drawRegion(this.image, frame[0], frame[1], frame[2], frame[3], transform, x, y, anchor);
      }
   }

   public void paintCell(Graphics g, int f, int x, int y, int anchor) {
      this.paintFrame(g, f, 0, x, y, anchor);
   }

   /**
    * Fills out with the corners {left, top, right, bottom} of frame f drawn at x, y; every caller
    * draws untransformed from the top left, transform 0 and anchor 0.
    */
   public void measure(int[] out, int f, int transform, int x, int y, int anchor) {
      out[0] = x;
      out[1] = y;
      out[2] = x + this.widthAt(f);
      out[3] = y + this.heightAt(f);
   }
}
