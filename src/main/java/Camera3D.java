/*
 * Keeps a look-at camera for M3G: the position and target set by callers become, lazily through a
 * dirty flag, a camera-to-world matrix, its inverse and frustum plane values. render hands the
 * camera to Graphics3D, while project maps world points to screen pixels through the same view and
 * the shared perspective projection. The projection and projection-view transforms are static, so
 * every instance shares them and each new instance replaces them.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class Camera3D {
    private static final float[] rightAxis;
    private static final float[] upAxis;
    private static final float[] tmpMatrix;
    private static final float[] tmpPoint;
    public static final float[] frustumPlanes;
    private static Transform projection;
    private static Transform projectionView;
    private final float[] target = new float[3];
    private final float[] upVector = new float[3];
    /**
     * Camera-to-world matrix in row-major order: columns 0 to 2 hold the right, up and backward
     * axes, and elements 3, 7 and 11 the position.
     */
    private final float[] transform = new float[16];
    private final float[] forward = new float[3];
    private boolean dirty;
    private float fovy;
    private float nearPlane;
    private float farPlane;
    private Transform cameraTransform;
    private Camera camera;

    public Camera3D() {
        this.camera = new Camera();
        cameraTransform = new Transform();
        projection = new Transform();
        projectionView = new Transform();
        target[0] = 0.0F;
        target[1] = 0.0F;
        target[2] = -1.0F;
        upVector[0] = 0.0F;
        upVector[1] = 1.0F;
        upVector[2] = 0.0F;
        cameraTransform.get(this.transform);
        this.dirty = true;
        this.setProjection(30.0F, 400.0F, 50000.0F);
    }

    public final void setProjection(float fieldOfView, float near, float far) {
        this.fovy = fieldOfView;
        this.nearPlane = near;
        this.farPlane = far;
        float aspect = 1.0F * (float)Engine2.screenWidth / (float)Engine2.screenHeight;
        this.camera.setPerspective(this.fovy, aspect, this.nearPlane, this.farPlane);
        // dirty is not set here, so the frustum planes follow a new projection only after the next
        // view rebuild.
        this.camera.getProjection(projection);
    }

    public final void render(Graphics3D graphics) {
        if(this.dirty) {
            this.updateView();
            cameraTransform.set(this.transform);
            graphics.setCamera(this.camera, cameraTransform);
            this.dirty = false;
        }

    }

    // Projects world points (groups of four floats) to screen coordinates in place.
    public final void project(float[] points) {
        // dirty stays set, so the next render still hands the new camera to Graphics3D.
        if(this.dirty) {
            this.updateView();
        }

        int count = points.length;
        cameraTransform.set(this.transform);
        // The rotation columns are orthonormal, so the transpose undoes the camera rotation once
        // the position has been subtracted.
        cameraTransform.transpose();

        for(int i = 0; i < count; i += 4) {
            points[i] -= this.transform[3];
            points[i + 1] -= this.transform[7];
            points[i + 2] -= this.transform[11];
            // Only this point is transformed, through the four-float scratch array.
            System.arraycopy(points, i, tmpPoint, 0, 4);
            cameraTransform.transform(tmpPoint);
            projection.transform(tmpPoint);
            System.arraycopy(tmpPoint, 0, points, i, 4);
            points[i] /= points[i + 3];
            points[i + 1] /= points[i + 3];
            // Maps -1..1 to pixels with y flipped: x 0 lands at half the screen width and y 1 at
            // the top, both shifted by the view offset.
            points[i] = (points[i] + 1.0F) * (float)Engine2.screenWidth / 2.0F + (float)Engine2.viewOffsetX;
            points[i + 1] = (1.0F - points[i + 1]) * (float)Engine2.screenHeight / 2.0F + (float)Engine2.viewOffsetY;
        }

    }

    public final void setPosition(float x, float y, float z, int flags) {
        // Multiplying by zero drops the old position; the axes are left for updateView to rebuild.
        this.transform[3] = this.transform[3] * 0.0F + x;
        this.transform[7] = this.transform[7] * 0.0F + y;
        this.transform[11] = this.transform[11] * 0.0F + z;
        this.dirty = true;
    }

    public final void setTarget(float x, float y, float z) {
        this.target[0] = x;
        this.target[1] = y;
        this.target[2] = z;
        this.dirty = true;
    }

    // Rebuilds the look-at matrix and the frustum plane values.
    private void updateView() {
        this.forward[0] = this.target[0] - this.transform[3];
        this.forward[1] = this.target[1] - this.transform[7];
        this.forward[2] = this.target[2] - this.transform[11];
        Engine2.normalize(this.forward);
        // Right is forward crossed with up, and the corrected up is right crossed with forward, so
        // the three axes are perpendicular; a target straight above or below makes the first
        // product zero.
        Engine2.cross(this.forward, this.upVector, rightAxis);
        Engine2.normalize(rightAxis);
        Engine2.cross(rightAxis, this.forward, upAxis);
        this.transform[0] = rightAxis[0];
        this.transform[4] = rightAxis[1];
        this.transform[8] = rightAxis[2];
        this.transform[1] = upAxis[0];
        this.transform[5] = upAxis[1];
        this.transform[9] = upAxis[2];
        // Backward is stored because an M3G camera looks down its negative Z axis.
        this.transform[2] = -this.forward[0];
        this.transform[6] = -this.forward[1];
        this.transform[10] = -this.forward[2];
        cameraTransform.set(this.transform);
        cameraTransform.invert();
        projectionView.set(projection);
        projectionView.postMultiply(cameraTransform);
        projectionView.get(tmpMatrix);
        // Each plane is row 3 of the combined matrix plus or minus another row, four floats per
        // plane.
        frustumPlanes[0] = tmpMatrix[12] + tmpMatrix[0];
        frustumPlanes[2] = tmpMatrix[14] + tmpMatrix[2];
        frustumPlanes[3] = tmpMatrix[15] + tmpMatrix[3];
        frustumPlanes[4] = tmpMatrix[12] - tmpMatrix[0];
        frustumPlanes[6] = tmpMatrix[14] - tmpMatrix[2];
        frustumPlanes[7] = tmpMatrix[15] - tmpMatrix[3];
        frustumPlanes[8] = tmpMatrix[12] + tmpMatrix[8];
        frustumPlanes[10] = tmpMatrix[14] + tmpMatrix[10];
        frustumPlanes[11] = tmpMatrix[15] + tmpMatrix[11];
    }

    public final float getYaw() {
        // Heading from target to camera in the XZ plane, in degrees by 57.29578, which is 180 over
        // pi.
        return Engine2.atan2(this.transform[3] - this.target[0], this.transform[11] - this.target[2]) * 57.29578F;
    }

    public final float getPitch() {
        float dx = this.transform[3] - this.target[0];
        float dy = this.transform[7] - this.target[1];
        float dz = this.transform[11] - this.target[2];
        // Elevation of the camera above its target against their horizontal distance, in degrees.
        return Engine2.atan2(dy, Engine2.sqrt(dx * dx + dz * dz)) * 57.29578F;
    }

    static {
        float[] values = new float[]{1.0F, 0.0F, 0.0F, 1.0F, 0.0F};
        rightAxis = new float[3];
        upAxis = new float[3];
        tmpMatrix = new float[16];
        tmpPoint = new float[4];
        frustumPlanes = new float[24];
    }
}
