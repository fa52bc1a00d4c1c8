/**
 * Holds a two-dimensional integer vector, mostly treated as fixed point with six fraction bits so
 * that 64 is one unit. Mutators such as add, rotate and normalize change the point in place, while
 * normalized and intersect return new points, and the arithmetic goes through Engine2 helpers.
 */
public final class Point {
   public int x;
   public int y;

   public Point() {
      this.y = 0;
      this.x = 0;
   }

   public Point(int newX, int newY) {
      this.x = newX;
      this.y = newY;
   }

   // Converts whole units to 6-bit fixed point.
   public Point(boolean fixed, int px, int py) {
      this.x = px << 6;
      this.y = py << 6;
   }

   public Point(Point p) {
      this.x = p.x;
      this.y = p.y;
   }

   public final void set(Point p) {
      this.x = p.x;
      this.y = p.y;
   }

   public final void set(int newX, int newY) {
      this.x = newX;
      this.y = newY;
   }

   final void setZero() {
      this.x = 0;
      this.y = 0;
   }

   public final int length() {
      // An axis-aligned vector's length is the other component's absolute value, with no square
      // root.
      if(this.x == 0) {
         return Math.abs(this.y);
      } else if(this.y == 0) {
         return Math.abs(this.x);
      } else {
         int sum;
         int len;
         // If the sum from Engine2.mul is not positive, the length is taken from plain integer
         // squares instead.
         if((sum = Engine2.mul(this.x, this.x) + Engine2.mul(this.y, this.y)) > 0) {
            len = Engine2.sqrt(sum);
         } else {
            len = Engine2.sqrt(this.x * this.x + this.y * this.y);
         }

         return len;
      }
   }

   final int lengthSquared() {
      return Engine2.mul(this.x, this.x) + Engine2.mul(this.y, this.y);
   }

   public final void clampLength(int max) {
      if(this.length() > max) {
         // Scaling to unit length and then by max keeps the direction; shorter vectors are left as
         // they are.
         this.normalize();
         this.multiply(max);
      }

   }

   public final int distance(Point p) {
      int dy = p.y - this.y;
      int dx;
      int sum;
      if((sum = Engine2.mul(dx = p.x - this.x, dx) + Engine2.mul(dy, dy)) > 0) {
         // A non-positive sum, such as 0 for equal points, is returned without a square root.
         sum = Engine2.sqrt(sum);
      }

      return sum;
   }

   public final int distanceSquared(Point p) {
      int dy = p.y - this.y;
      int dx;
      return Engine2.mul(dx = p.x - this.x, dx) + Engine2.mul(dy, dy);
   }

   final int tileDistanceSquared(Point p) {
      // The shifts drop the fraction bits first, so the result is in whole tiles: x 130 against 0
      // gives 2 squared, 4.
      int dy = (p.y >> 6) - (this.y >> 6);
      int dx;
      return (dx = (p.x >> 6) - (this.x >> 6)) * dx + dy * dy;
   }

   final Point normalized() {
      // Works on a copy, so this point is unchanged; a zero vector comes back as zero.
      Point p = new Point();
      p.x = this.x;
      p.y = this.y;
      int len;
      if((len = p.length()) > 0) {
         p.x = Engine2.scaleDown(p.x, len);
         p.y = Engine2.scaleDown(p.y, len);
      }

      return p;
   }

   final void multiply(int m) {
      this.x = Engine2.mul(this.x, m);
      this.y = Engine2.mul(this.y, m);
   }

   // Keeps a non-zero component from rounding to zero by keeping its sign.
   final void divide(int d) {
      int quotientX = Engine2.divide(this.x, d);
      int quotientY = Engine2.divide(this.y, d);
      if(quotientX == 0 && this.x != 0 && d != 0) {
         // x XOR d has a clear sign bit when both share a sign: x 3 with d -100, if their quotient
         // is 0, gives -1.
         if(((this.x ^ d) & Integer.MIN_VALUE) == 0) {
            quotientX = 1;
         } else {
            quotientX = -1;
         }
      }

      if(quotientY == 0 && this.y != 0 && d != 0) {
         if(((this.y ^ d) & Integer.MIN_VALUE) == 0) {
            quotientY = 1;
         } else {
            quotientY = -1;
         }
      }

      this.x = quotientX;
      this.y = quotientY;
   }

   final void scaleDown(int d) {
      this.x = Engine2.scaleDown(this.x, d);
      this.y = Engine2.scaleDown(this.y, d);
   }

   final void add(Point p) {
      this.x += p.x;
      this.y += p.y;
   }

   final void subtract(Point p) {
      this.x -= p.x;
      this.y -= p.y;
   }

   final boolean isNearZero() {
      // With integer fields this holds only when both components are exactly zero.
      return this.x > -1 && this.x < 1 && this.y > -1 && this.y < 1;
   }

   final int dot(Point p) {
      return Engine2.mul(this.x, p.x) + Engine2.mul(this.y, p.y);
   }

   public final void rotate(int angle) {
      int sin = Engine2.sin(angle);
      int cos;
      // Both results are computed before assigning, so ny uses the old x.
      int nx = Engine2.mul(cos = Engine2.cos(angle), this.x) + Engine2.mul(-sin, this.y);
      int ny = Engine2.mul(sin, this.x) + Engine2.mul(cos, this.y);
      this.x = nx;
      this.y = ny;
   }

   public final void normalize() {
      int len;
      if((len = this.length()) > 0) {
         this.x = Engine2.scaleDown(this.x, len);
         this.y = Engine2.scaleDown(this.y, len);
      }

   }

   // Intersection of segments p1-p2 and p3-p4; t and u are fixed point where 64 is one.
   public static Point intersect(Point p1, Point p2, Point p3, Point p4) {
      int tNum = Engine2.mul(p1.y - p3.y, p4.x - p3.x) - Engine2.mul(p1.x - p3.x, p4.y - p3.y);
      int uNum = Engine2.mul(p1.y - p3.y, p2.x - p1.x) - Engine2.mul(p1.x - p3.x, p2.y - p1.y);
      int vDen = Engine2.mul(p2.x - p1.x, p4.y - p3.y) - Engine2.mul(p2.y - p1.y, p4.x - p3.x);
      // Both numerators zero, as for collinear segments, or a zero denominator, as for parallel
      // ones, gives null.
      if((tNum != 0 || uNum != 0) && vDen != 0) {
         int t = Engine2.scaleDown(tNum, vDen);
         int u = Engine2.scaleDown(uNum, vDen);
         // t and u from 0 to 64 put the crossing within both segments; the point lies along p1 to
         // p2 at t.
         if(t >= 0 && t <= 64 && u >= 0 && u <= 64) {
            Point result = new Point();
            result.x = p1.x + Engine2.mul(t, p2.x - p1.x);
            result.y = p1.y + Engine2.mul(t, p2.y - p1.y);
            return result;
         } else {
            return null;
         }
      } else {
         return null;
      }
   }
}
