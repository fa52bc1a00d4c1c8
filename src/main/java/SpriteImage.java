import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image, or one frame of an image cut by split or splitGrid. width and height are the frame's.
 */
public class SpriteImage {

	public int width;
	public int height;

	private Image image;
	private int left;
	private int top;

	/**
	 * Loads the resource "/<id>.png", e.g. 65536 from "/65536.png".
	 */
	public SpriteImage(int id) {
		try {
			image = Image.createImage("/" + id + ".png");
		} catch (IOException e) {
			throw new RuntimeException("image " + id);
		}
		width = image.getWidth();
		height = image.getHeight();
	}

	/**
	 * Decodes PNG bytes.
	 */
	public SpriteImage(byte[] png) {
		image = Image.createImage(png, 0, png.length);
		width = image.getWidth();
		height = image.getHeight();
	}

	private SpriteImage(Image image, int left, int top, int width, int height) {
		this.image = image;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * Cuts this image into n frames of equal width, side by side from the left.
	 */
	public SpriteImage[] split(int n) {
		SpriteImage[] frames = new SpriteImage[n];
		int w = width / n;
		for (int i = 0; i < n; ++i) {
			frames[i] = new SpriteImage(image, left + i * w, top, w, height);
		}
		return frames;
	}

	/**
	 * Cuts this image into cells of cellW x cellH, row by row from the top left.
	 */
	public SpriteImage[] splitGrid(int cellW, int cellH) {
		int cols = width / cellW;
		SpriteImage[] cells = new SpriteImage[cols * (height / cellH)];
		for (int i = 0; i < cells.length; ++i) {
			cells[i] = new SpriteImage(image, left + (i % cols) * cellW, top + (i / cols) * cellH, cellW, cellH);
		}
		return cells;
	}

	/**
	 * Draws with its top left corner at x, y.
	 */
	public void draw(Graphics g, int x, int y) {
		g.drawRegion(image, left, top, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
