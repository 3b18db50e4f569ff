/*
 * Renders race frames into an off-screen 240 by 320 image and checks pixel colours, projection
 * tables, HUD pixels and the frame-table drawing of sprite parts. frame turns one paint call into
 * a row-major RGB array, count tallies pixels of one colour, and model looks up a colour from
 * GameCanvas.models. Each test first restarts a level through Phone, because the tests share and
 * change static GameCanvas state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawingTest
{
	/**
	 * Pixel (x, y) of the painted frame ends up at index y * 240 + x; for example, (230, 70) is at
	 * 70 * 240 + 230.
	 */
	static int[] frame(GameCanvas canvas)
	{
		Image image = Image.createImage(240, 320);
		canvas.paint(image.getGraphics());
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	/**
	 * The & 0xFFFFFF mask drops the alpha byte, so opaque ARGB pixels match a plain 24-bit colour.
	 */
	static int count(int[] rgb, int colour)
	{
		int n = 0;
		for(int i = 0; i < rgb.length; i++)
			if((rgb[i] & 0xFFFFFF) == colour)
				n++;
		return n;
	}

	/**
	 * Reads the third int of model m's three-int record; model 2, for example, reads models[8].
	 */
	static int model(int m)
	{
		return GameCanvas.models[m * 3 + 2] & 0xFFFFFF;
	}

	@Test
	public void aRaceFrameShowsSkyRoadPlayerAndNearerOpponentsLarger() throws Exception
	{
		GameCanvas canvas = Phone.race(0);
		int[] rgb = frame(canvas);
		assertEquals(0x80C0FF, rgb[70 * 240 + 230] & 0xFFFFFF);
		int road = rgb[312 * 240 + 120] & 0xFFFFFF;
		assertTrue(road == 0x777777 || road == 0x707070);
		// The 0x2040E0 pixel sits at column 120, row 262.
		assertEquals(0x2040E0, rgb[262 * 240 + 120] & 0xFFFFFF);
		Sprite far = GameCanvas.enemies[0];
		Sprite near = GameCanvas.enemies[2];
		assertTrue(near.screenScale > far.screenScale);
		assertTrue(near.screenY > far.screenY);
		// The nearer opponent has the larger screenScale, so more pixels should carry its model
		// colour.
		assertTrue(count(rgb, model(near.modelIndex)) > count(rgb, model(far.modelIndex)));
	}

	@Test
	public void theRoadBendsWithTheCurvesAndRisesWithThePitch() throws Exception
	{
		GameCanvas canvas = Phone.race(0);
		// Moving the player to segment 12 before painting means paint refills projXBase and
		// projYBase for that stretch; the test compares only two entries of each table.
		RaceTest.place(GameCanvas.player, 12, 0, 0);
		frame(canvas);
		assertTrue(GameCanvas.projXBase[30] < GameCanvas.projXBase[5]);
		assertTrue(GameCanvas.projYBase[25] > GameCanvas.projYBase[15]);
	}

	@Test
	public void theHudShowsTheFilledSlotsAndTheNitroBar() throws Exception
	{
		GameCanvas canvas = Phone.racing(0);
		int slot = 0x40E0FF;
		int bar = 0x00C0FF;
		int[] before = frame(canvas);
		// A code in slot 0 must add exactly 16 * 16 = 256 slot-coloured pixels, and half of
		// nitroMax must add 40 * 6 = 240 bar-coloured pixels.
		GameCanvas.slotCodes[0] = 11;
		GameCanvas.nitro = GameCanvas.nitroMax / 2;
		int[] after = frame(canvas);
		assertEquals(count(before, slot) + 16 * 16, count(after, slot));
		assertEquals(count(before, bar) + 40 * 6, count(after, bar));
	}

	@Test
	public void frameTablesDrawAndMeasureTheirParts() throws Exception
	{
		Phone.race(0);
		Sprite label = GameCanvas.labelSprite;
		int[] box = new int[4];
		// The last argument changes only the first two entries here (0 gives 93, 96 and 3 gives
		// 99, 94), while the last two stay 8 and 10.
		label.computeBounds(box, 72, 100, 100, 0);
		assertArrayEquals(new int[] { 93, 96, 8, 10 }, box);
		label.computeBounds(box, 72, 100, 100, 3);
		assertArrayEquals(new int[] { 99, 94, 8, 10 }, box);

		Image image = Image.createImage(240, 320);
		label.drawParts(image.getGraphics(), 100, 100, 91, 0);
		int[] rgb = new int[240 * 320];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		// The 9600 pixels with corners at (40, 60) and (159, 139) form a 120 by 80 block centred
		// on (100, 100), since 40 + 60 = 100 and 60 + 40 = 100.
		assertEquals(120 * 80, count(rgb, 0x202040));
		assertEquals(0x202040, rgb[60 * 240 + 40] & 0xFFFFFF);
		assertEquals(0x202040, rgb[139 * 240 + 159] & 0xFFFFFF);

		int[] layer = new int[200 * 50];
		GameCanvas.background.drawLayer(layer, 10, 0, 200, 5, 1);
		// This is full ARGB with alpha 0xFF, because drawLayer writes raw ints into the buffer and
		// nothing masks them.
		int hill = 0xFF43A047;
		// With these arguments, column 10 is filled on rows 5 to 28 only, and row 28 is filled up
		// to column 69.
		assertEquals(0, layer[4 * 200 + 10]);
		assertEquals(hill, layer[5 * 200 + 10]);
		assertEquals(hill, layer[28 * 200 + 69]);
		assertEquals(0, layer[28 * 200 + 70]);
		assertEquals(0, layer[29 * 200 + 10]);

		layer = new int[200 * 50];
		// Passing 6 and 0 instead of 0 and 5 moves the filled run down so that it ends at row 29.
		GameCanvas.background.drawLayer(layer, 10, 6, 200, 0, 1);
		assertEquals(hill, layer[29 * 200 + 10]);
		assertEquals(0, layer[30 * 200 + 10]);

		layer = new int[200 * 50];
		// flip is set back to 0 right after the call, because background is shared static state
		// used by later tests.
		GameCanvas.background.flip = 1;
		GameCanvas.background.drawLayer(layer, 10, 0, 200, 5, 1);
		GameCanvas.background.flip = 0;
		assertEquals(0, layer[4 * 200 + 10]);
		assertEquals(hill, layer[28 * 200 + 69]);
	}
}
