/*
 * The pixel store behind bank-backed Sprites. Each module is a block of ARGB pixels; sizes holds
 * its width and height, and pixels holds rowStride modules per colour page, page choosing the page
 * drawn. The art is a placeholder: every module is one plain colour (see shapes.txt). Images are
 * made once from the pixels, so drawing still works after Sprite.drawLayer frees a module's pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank
{
	byte[] sizes;

	int[][] pixels;

	int rowStride;

	int page;

	private Image[] images;

	ImageBank(byte[] sizes, int[][] pixels, int rowStride)
	{
		this.sizes = sizes;
		this.pixels = pixels;
		this.rowStride = rowStride;
		images = new Image[pixels.length];
		for(int i = 0; i < pixels.length; i++)
		{
			int m = i % rowStride;
			images[i] = Image.createRGBImage(pixels[i], colCount(m), rowCount(m), true);
		}
	}

	final int rowCount(int m)
	{
		return sizes[m * 2 + 1] & 0xFF;
	}

	final int colCount(int m)
	{
		return sizes[m * 2] & 0xFF;
	}

	/**
	 * Draws module m with its top left corner at x, y.
	 */
	final void drawFrame(Graphics g, int m, int x, int y, int transform)
	{
		drawModule(g, m, x, y, transform, 0);
	}

	/**
	 * Draws module m of the current page with a MIDP Sprite transform; anchor 0 means top left.
	 */
	final void drawModule(Graphics g, int m, int x, int y, int transform, int anchor)
	{
		Image img = images[m + rowStride * page];
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
		        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
