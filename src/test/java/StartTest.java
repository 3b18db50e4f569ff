/*
 * Waits for the MIDlet to show its nine-entry level list, then starts level 2 and checks that
 * countdown screen 38 holds the player still and the opponents on their grid until racing screen
 * 35 begins.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest
{
	@Test
	public void levelListStartsARaceHeldByItsCountdown() throws Exception
	{
		GameMidlet midlet = Phone.midlet();
		Display display = Display.getDisplay(midlet);
		// Waits at most 40 * 50 = 2000 ms for the first screen.
		for(int i = 0; i < 40 && display.getCurrent() == null; i++)
			Thread.sleep(50);
		assertSame(midlet.levels, display.getCurrent());
		assertEquals(9, midlet.levels.size());

		GameCanvas canvas = Phone.race(2);
		assertEquals(38, GameCanvas.currentScreen);
		assertTrue(GameCanvas.canAct);
		Sprite player = GameCanvas.player;
		assertEquals(0, player.segment);
		for(int i = 0; i < GameCanvas.levelCount; i++)
		{
			Sprite e = GameCanvas.enemies[i];
			// Grid position (segment << 10) + posZ is (5120 - 1000i) / 2, so opponent 0 is at 2560
			// and opponent 1 at 2060, on alternating sides at -280 and 280.
			assertEquals((5120 - 1000 * i) / 2, (e.segment << 10) + e.posZ);
			assertEquals(i % 2 == 0 ? -280 : 280, e.posY);
		}
		Phone.ticks(canvas, 20);
		assertEquals(0, player.speed);
		// After 20 countdown ticks, opponent 0 is still at 2560.
		assertEquals(2560, (GameCanvas.enemies[0].segment << 10) + GameCanvas.enemies[0].posZ);
		Phone.ticks(canvas, 60);
		assertEquals(35, GameCanvas.currentScreen);
		assertFalse(GameCanvas.canAct);
		assertTrue(player.speed > 0);
	}
}
