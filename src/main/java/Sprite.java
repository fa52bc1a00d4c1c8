/**
 * Holds a rectangle with a handle taken from Screen; every construction also registers through
 * Screen.addSprite, and toIntArray packs handle, position and size into five ints.
 */
public final class Sprite {
   public int handle;
   public int x;
   public int y;
   public int width;
   public int height;
   private int[] data;

   private Sprite(Screen screen, int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.handle = Screen.allocateHandle();
      Screen.addSprite();
   }

   /**
    * Reuses one array per sprite, so each call overwrites what an earlier caller received.
    */
   public final int[] toIntArray() {
      if(this.data == null) {
         this.data = new int[5];
      }

      this.data[0] = this.handle;
      this.data[1] = this.x;
      this.data[2] = this.y;
      this.data[3] = this.width;
      this.data[4] = this.height;
      return this.data;
   }

   Sprite(Screen screen, int x, int y, int width, int height, Panel panel) {
      this(screen, x, y, width, height);
   }
}
