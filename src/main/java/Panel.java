/*
 * A Screen subclass whose paint and entity callbacks all do nothing.
 */
import javax.microedition.lcdui.Graphics;

final class Panel extends Screen {
    public final void paint(Graphics g) {
    }

    final void onEntity(Sprite entity) {
    }

    final void onEntityAt(Sprite entity, int tempX, int tempY) {
    }
}
