/*
 * Decodes an encoded image into three bytes per pixel, red, green and blue, row after row, or cuts
 * a rectangle out of such a bitmap by copying whole rows.
 */
import javax.microedition.lcdui.Image;

public final class Bitmap {
    public byte[] pixels;
    private int width;
    private int height;

    public Bitmap(byte[] data) {
        this.loadImage(data);
    }

    public Bitmap(Bitmap src, int x, int y, int w, int h) {
        this.copyRegion(src, x, y, w, h);
    }

    // Decodes the image into packed RGB bytes; decoding errors are ignored.
    private void loadImage(byte[] data) {
        try {
            Image image = Image.createImage(data, 0, data.length);
            this.width = image.getWidth();
            this.height = image.getHeight();
            int count;
            int[] pixelsArgb = new int[count = this.width * this.height];
            image.getRGB(pixelsArgb, 0, this.width, 0, 0, this.width, this.height);
            int byteCount = count * 3;
            this.pixels = new byte[byteCount];
            int j = 0;

            while(j < byteCount) {
                // j counts bytes, so j / 3 is the pixel: 0xFF102030 gives 0x10, 0x20, 0x30,
                // dropping alpha.
                int argb = pixelsArgb[j / 3];
                this.pixels[j++] = (byte)(argb >> 16);
                this.pixels[j++] = (byte)(argb >> 8);
                this.pixels[j++] = (byte)argb;
            }
        } catch (Exception e) {
            return;
        }

    }

    private void copyRegion(Bitmap source, int x, int y, int w, int h) {
        this.width = w;
        this.height = h;
        int srcStride = source.width * 3;
        // Start byte of the region: a source 10 pixels wide with x 2 and y 1 gives 30 + 6 = 36.
        int srcOffset = y * srcStride + x * 3;
        int dstStride = w * 3;
        int dstSize = h * dstStride;
        this.pixels = new byte[dstSize];
        int pos = 0;

        // Each pass copies one row of w pixels and steps a whole source row; the region must lie
        // inside the source.
        while(pos < dstSize) {
            System.arraycopy(source.pixels, srcOffset, this.pixels, pos, dstStride);
            pos += dstStride;
            srcOffset += srcStride;
        }

    }
}
