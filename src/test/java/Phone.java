/*
 * Test helper: starts the game once in MicroEmulator's headless host, as the phone would, and
 * drives the race loop tick by tick.
 */
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Phone
{
	static GameMidlet midlet;

	static synchronized GameMidlet midlet()
	{
		if(midlet == null)
		{
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMidlet" });
			midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	/**
	 * Starts level without the loop thread, so the test alone runs the ticks.
	 */
	static GameCanvas race(int level)
	{
		GameCanvas canvas = midlet().canvas;
		canvas.loop = null;
		canvas.startLevel(level);
		return canvas;
	}

	/**
	 * Starts level and runs the countdown out.
	 */
	static GameCanvas racing(int level)
	{
		GameCanvas canvas = race(level);
		while(GameCanvas.currentScreen == 38)
			canvas.update(205);
		return canvas;
	}

	static void ticks(GameCanvas canvas, int n)
	{
		for(int i = 0; i < n; i++)
			canvas.update(205);
	}
}
