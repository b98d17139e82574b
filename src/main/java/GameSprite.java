/*
 * A picture on screen, made from a definition {kind, x, y, ...}: kinds 2 and 3 show a frame of
 * layer 2 (def[3] the first frame, else 0), 5 the shared background /3/<def[3]>, 100 a rectangle
 * def[3] by def[4] in the colour given by setColor, 103 the image /3/<def[3]>. Flag 64 hides it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameSprite {
   /**
    * The shared background, loaded by the first background sprite that finds it null.
    */
   public static Image backgroundImage = null;
   public Image image = null;
   public SpriteSheet layer = null;
   public short x;
   public short y;
   public short prevX;
   public short prevY;
   private int kind;
   private int width = 0;
   private int height = 0;
   private int color = 0;
   private int frame = 0;
   private int flags = 0;
   /**
    * The frames of the animation playing, null when none is; its step and the loops still to play.
    */
   private int[] animation = null;
   private int animationStep = 0;
   private int loopsLeft = 0;

   public GameSprite(short[] def) {
      this.kind = def[0];
      this.x = def[1];
      this.y = def[2];
      switch(this.kind) {
      case 2:
      case 3:
         GameData.loadLayer(2);
         this.layer = GameData.layers[2];
         if (def.length > 3) {
            this.frame = def[3];
         }
         break;
      case 5:
         if (backgroundImage == null) {
            backgroundImage = TextUtil.loadImage("/3", def[3]);
         }

         this.image = backgroundImage;
         break;
      case 100:
         this.width = def[3];
         this.height = def[4];
         break;
      case 103:
         this.image = TextUtil.loadImage("/3", def[3]);
         break;
      default:
         break;
      }
   }

   public void setPosition(int x, int y) {
      this.x = (short)x;
      this.y = (short)y;
   }

   public void setColor(int color) {
      this.color = color;
   }

   /**
    * Frame -1 paints nothing.
    */
   public void setFrame(int frame) {
      this.frame = frame;
   }

   public void setFlags(int flags) {
      this.flags = flags;
   }

   public void addFlag(int flag) {
      this.flags |= flag;
   }

   public boolean hasFlag(int flag) {
      return (this.flags & flag) != 0;
   }

   public void setAnimation(int a, int loops) {
      this.animation = this.layer.animations[a];
      this.animationStep = 0;
      this.loopsLeft = loops;
      this.frame = this.animation[0];
   }

   /**
    * Keeps the last position and steps the animation one frame; after its last loop the sprite
    * stays on the last frame.
    */
   public void update() {
      this.prevX = this.x;
      this.prevY = this.y;
      if (this.animation != null) {
         if (++this.animationStep >= this.animation.length) {
            if (--this.loopsLeft > 0) {
               this.animationStep = 0;
            } else {
               this.animation = null;
               return;
            }
         }

         this.frame = this.animation[this.animationStep];
      }
   }

   public boolean isAnimationDone() {
      return this.animation == null;
   }

   public void paint(Graphics g, int dx, int dy) {
      if (this.hasFlag(64)) {
         return;
      }

      if (this.kind == 100) {
         g.setColor(this.color);
         g.fillRect(this.x + dx, this.y + dy, this.width, this.height);
      } else if (this.image != null) {
         g.drawImage(this.image, this.x + dx, this.y + dy, 0);
      } else {
         this.layer.paintCell(g, this.frame, this.x + dx, this.y + dy, 0);
      }
   }

   /**
    * Corners {x1, y1, x2, y2} of the frame shown.
    */
   public int[] getBounds() {
      int[] bounds = new int[4];
      this.layer.measure(bounds, this.frame, 0, this.x, this.y, 0);
      return bounds;
   }
}
