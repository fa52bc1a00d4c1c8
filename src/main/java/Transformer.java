/*
 * Wraps an M3G Transform that callers reset to identity and build up by post-multiplying, so the
 * step applied last is the first one applied to vertices.
 */
import javax.microedition.m3g.Transform;

public final class Transformer {
    public Transform transform = new Transform();

    public final void reset() {
        this.transform.setIdentity();
    }

    public final void translate(float x, float y, float z) {
        this.transform.postTranslate(x, y, z);
    }

    public final void rotate(float angle, int ax, int ay, int az) {
        this.transform.postRotate(angle, ax, ay, az);
    }

    public final void scale(float x, float y, float z) {
        this.transform.postScale(x, y, z);
    }
}
