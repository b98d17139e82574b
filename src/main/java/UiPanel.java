/*
 * Sound and panels. The statics play the game's sounds through the phone's media players, one
 * player a channel, and paint nine-piece panels. An instance is the animated banner of the level
 * intro. Sound failures are caught: a phone without audio plays on in silence.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class UiPanel {
   private static byte[][] sounds = null;
   private static Player[] players = new Player[1];
   /**
    * Per channel the sound asked for by playSound, -1 for none, and its loop count (-1 loops).
    */
   private static int[] requested = new int[]{-1};
   private static int[] loopCounts = new int[1];
   public int x = 0;
   public int y = 0;
   private SpriteSheet layer;
   private int speed = 0;
   private int wait = 0;
   private int firstFrame = 0;
   private int frameCount = 1;
   private int frame = 0;

   public static void setSoundCount(int n) {
      sounds = new byte[n][];
   }

   public static void loadSound(String path, int i) throws IOException {
      sounds[i] = BaseCanvas.readBytes(path + "/" + i);
   }

   /**
    * Asks for a sound on a channel when music is enabled; mode 1 loops it, else it plays count
    * times. Every caller asks for full volume, the player's own.
    */
   public static void playSound(int channel, int sound, int mode, int volume, int count) {
      if (BaseCanvas.isMusicEnabled()) {
         requested[channel] = sound;
         loopCounts[channel] = mode == 1 ? -1 : count;
      }
   }

   /**
    * Starts the sounds asked for since the last frame, each in place of its channel's last one.
    */
   public static void update() {
      for(int channel = 0; channel < players.length; ++channel) {
         if (requested[channel] >= 0) {
            int sound = requested[channel];
            requested[channel] = -1;
            close(channel);

            try {
               players[channel] = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), "audio/x-wav");
               players[channel].setLoopCount(loopCounts[channel]);
               players[channel].start();
            } catch (Exception e) {
            }
         }
      }
   }

   public static boolean isPlaying(int channel) {
      return players[channel] != null && players[channel].getState() == Player.STARTED;
   }

   /**
    * Stops every sound and drops what was asked for.
    */
   public static void reset() {
      for(int channel = 0; channel < players.length; ++channel) {
         requested[channel] = -1;

         try {
            if (players[channel] != null) {
               players[channel].stop();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Closes the players.
    */
   public static void closePlayers() {
      for(int channel = 0; channel < players.length; ++channel) {
         close(channel);
      }
   }

   private static void close(int channel) {
      if (players[channel] != null) {
         players[channel].close();
         players[channel] = null;
      }
   }

   /**
    * A panel between the corners (x1, y1) and (x2, y2): the corner frames in the corners, the edge
    * frames repeated along the sides and the fill frame repeated inside.
    */
   public static void drawPanel(Graphics g, SpriteSheet sheet, int x1, int y1, int x2, int y2, int fill, int tl, int top, int tr, int left, int right, int bottom, int bl, int br) {
      int cornerW = sheet.widthAt(tl);
      int cornerH = sheet.heightAt(tl);
      tile(g, sheet, fill, x1 + cornerW, y1 + cornerH, x2 - cornerW, y2 - cornerH);
      tile(g, sheet, top, x1 + cornerW, y1, x2 - cornerW, y1 + cornerH);
      tile(g, sheet, bottom, x1 + cornerW, y2 - cornerH, x2 - cornerW, y2);
      tile(g, sheet, left, x1, y1 + cornerH, x1 + cornerW, y2 - cornerH);
      tile(g, sheet, right, x2 - cornerW, y1 + cornerH, x2, y2 - cornerH);
      sheet.paintCell(g, tl, x1, y1, 0);
      sheet.paintCell(g, tr, x2 - cornerW, y1, 0);
      sheet.paintCell(g, bl, x1, y2 - cornerH, 0);
      sheet.paintCell(g, br, x2 - cornerW, y2 - cornerH, 0);
   }

   /**
    * Repeats frame f over the rectangle between the corners, clipped to it.
    */
   private static void tile(Graphics g, SpriteSheet sheet, int f, int x1, int y1, int x2, int y2) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      g.clipRect(x1, y1, x2 - x1, y2 - y1);

      for(int y = y1; y < y2; y += sheet.heightAt(f)) {
         for(int x = x1; x < x2; x += sheet.widthAt(f)) {
            sheet.paintCell(g, f, x, y, 0);
         }
      }

      g.setClip(clipX, clipY, clipW, clipH);
   }

   public void setLayer(SpriteSheet layer) {
      this.layer = layer;
   }

   public SpriteSheet getLayer() {
      return this.layer;
   }

   /**
    * Frames shown between two steps of the banner.
    */
   public void setSpeed(int speed) {
      this.speed = speed;
   }

   /**
    * The banner cycles through count frames from first.
    */
   public void setFrames(int first, int count) {
      this.firstFrame = first;
      this.frameCount = count;
      this.frame = first;
   }

   /**
    * The frame shown now.
    */
   public int getFrame() {
      return this.frame;
   }

   public void animate() {
      if (this.wait < this.speed) {
         ++this.wait;
      } else {
         this.wait = 0;
         this.frame = this.firstFrame + (this.frame - this.firstFrame + 1) % this.frameCount;
      }
   }

   public void paint() {
      this.layer.paintCell(BaseCanvas.graphics, this.frame, this.x, this.y, 0);
   }
}
