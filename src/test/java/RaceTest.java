/*
 * Drives level races tick by tick to check steering into walls, gears, lap wrapping, track codes,
 * nitro, jumps, opponent speed curves, collisions, destruction and pause. place moves a sprite,
 * and park deactivates opponents from a given index through 4. Tests set static GameCanvas and
 * Sprite fields directly between update calls and then read the results.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class RaceTest
{
	static void place(Sprite s, int segment, int posZ, int posY)
	{
		// The prev fields get the same values, so the sprite starts the next tick with no gap
		// between its previous and current position.
		s.segment = s.prevSegment = segment;
		s.posZ = s.prevPosZ = posZ;
		s.posY = s.prevPosY = posY;
	}

	static void park(int from)
	{
		for(int i = from; i < 5; i++)
			GameCanvas.enemies[i].active = false;
	}

	@Test
	public void holdingLeftSteersIntoTheWallWhichBumpsBack() throws Exception
	{
		GameCanvas canvas = Phone.racing(0);
		park(0);
		Sprite player = GameCanvas.player;
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		int lowest = player.posY;
		// The loop stops at the first crash or after 200 ticks; lowest must stay above -1000, and
		// after the bump posY is -900 plus tuning[6 + steerDir].
		for(int i = 0; i < 200 && player.crashTimer == 0; i++)
		{
			canvas.update(205);
			lowest = Math.min(lowest, player.posY);
		}
		canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
		assertTrue(player.crashTimer > 0);
		assertTrue(player.steer + Sprite.driftSpeed >= 50);
		assertTrue(lowest > -1000);
		assertEquals(-900 + player.tuning[6 + player.steerDir], player.posY);
	}

	@Test
	public void downBrakesInGearZeroAndUpSelectsGearOne() throws Exception
	{
		GameCanvas canvas = Phone.racing(0);
		park(0);
		Sprite player = GameCanvas.player;
		// Sixty ticks of cruising reach gear 1; holding DOWN for five ticks drops to gear 0 and
		// lowers speed, and one tick of UP selects gear 1 again.
		Phone.ticks(canvas, 60);
		assertEquals(1, player.gear);
		int cruising = player.speed;
		canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
		Phone.ticks(canvas, 5);
		assertEquals(0, player.gear);
		assertTrue(player.speed < cruising);
		canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		Phone.ticks(canvas, 1);
		canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
		assertEquals(1, player.gear);
	}

	@Test
	public void lapsWrapAtTheLastSegmentAndTheFinalLapEndsTheRace() throws Exception
	{
		GameCanvas canvas = Phone.racing(0);
		Sprite player = GameCanvas.player;
		player.speed = 200000;
		// At speed 200000 from segment 199, posZ 900, two ticks cross the last segment: lap
		// becomes 1 and segment wraps below 5, while the screen stays 35.
		place(player, 199, 900, 0);
		Phone.ticks(canvas, 2);
		assertEquals(1, player.lap);
		assertTrue(player.segment < 5);
		assertEquals(35, GameCanvas.currentScreen);

		place(player, 199, 900, 0);
		Phone.ticks(canvas, 2);
		assertEquals(2, player.lap);
		// The second wrap reaches lap 2 and switches to screen 39; ticks then run until the level
		// list is current.
		assertEquals(39, GameCanvas.currentScreen);
		GameMidlet midlet = Phone.midlet();
		for(int i = 0; i < 200 && GameCanvas.currentScreen == 39 && Display.getDisplay(midlet).getCurrent() != midlet.levels; i++)
			canvas.update(205);
		// The sleep gives Display time to apply the pending screen change, since MIDP's setCurrent
		// need not take effect immediately.
		Thread.sleep(200);
		assertSame(midlet.levels, Display.getDisplay(midlet).getCurrent());
	}

	@Test
	public void aCountdownCodeOnTheTrackSetsTheCountdown() throws Exception
	{
		GameCanvas canvas = Phone.racing(0);
		park(0);
		GameCanvas.countdown = 0;
		// Segment 3 gets code 0xb00a; moving the player from segment 2 into 3 sets countdown to
		// 10.
		GameCanvas.trackObjects[3] = (short) 0xb00a;
		place(GameCanvas.player, 2, 1000, 0);
		Phone.ticks(canvas, 2);
		assertEquals(3, GameCanvas.player.segment);
		assertEquals(10, GameCanvas.countdown);
	}

	@Test
	public void nitroStepsUpTheGearsUntilTheBoostRunsOut() throws Exception
	{
		GameCanvas canvas = Phone.racing(0);
		park(0);
		Sprite player = GameCanvas.player;
		// With full nitro, gear steps to 2 and then 3 on consecutive ticks, and nitro falls by
		// 2048 over those two ticks; once nitro is 0, sixty ticks bring gear back to 1.
		GameCanvas.nitro = GameCanvas.nitroMax;
		Phone.ticks(canvas, 1);
		assertEquals(2, player.gear);
		Phone.ticks(canvas, 1);
		assertEquals(3, player.gear);
		assertEquals(GameCanvas.nitroMax - 2048, GameCanvas.nitro);

		GameCanvas.nitro = 0;
		Phone.ticks(canvas, 60);
		assertEquals(1, player.gear);
	}

	@Test
	public void aCrestLaunchesTheRacerWhichLandsWithAShake() throws Exception
	{
		GameCanvas canvas = Phone.racing(0);
		park(0);
		Sprite player = GameCanvas.player;
		// From segment 45, posZ 700, at speed 200000, the racer must leave the ground within five
		// ticks.
		place(player, 45, 700, 0);
		player.speed = 200000;
		int highest = 0;
		int ticks = 0;
		for(; ticks < 5 && player.airHeight == 0; ticks++)
			canvas.update(205);
		assertTrue(player.airHeight > 0);
		for(; ticks < 100 && player.airHeight != 0; ticks++)
		{
			highest = Math.max(highest, player.airHeight);
			// shakeTime is cleared on every airborne tick, so a positive value afterwards can only
			// come from the landing tick.
			GameCanvas.shakeTime = 0;
			canvas.update(205);
		}
		assertEquals(0, player.airHeight);
		assertTrue(highest > 50);
		assertTrue(GameCanvas.shakeTime > 0);
	}

	@Test
	public void opponentsTakeTheirLevelsSpeedCurveAndTeams() throws Exception
	{
		// Level 0 is paired with speedCurveA and level 8 with speedCurveI.
		int[][][] curves = { GameCanvas.speedCurveA, GameCanvas.speedCurveI };
		int[] levels = { 0, 8 };
		for(int l = 0; l < 2; l++)
		{
			GameCanvas canvas = Phone.racing(levels[l]);
			int[] bias = new int[5];
			for(int i = 0; i < 5; i++)
				bias[i] = GameCanvas.enemies[i].speedBias;
			Phone.ticks(canvas, 1);
			for(int i = 0; i < GameCanvas.levelCount; i++)
			{
				Sprite e = GameCanvas.enemies[i];
				// targetSpeed is (curve entry - 7 + bias) << 11; for example, an entry of 10 with
				// bias 0 gives 3 * 2048 = 6144. With five opponents, even indices are on team 1;
				// otherwise odd indices are.
				assertEquals((curves[l][i][Sprite.racerStats[i][2]] - 7 + bias[i]) << 11, e.targetSpeed);
				assertEquals(i % 2 == (GameCanvas.levelCount == 5 ? 0 : 1) ? 1 : 0, e.team);
			}
			int start = GameCanvas.enemies[0].trackPos;
			Phone.ticks(canvas, 100);
			// Opponent 0 must advance trackPos by more than 10000 in 100 ticks.
			assertTrue(GameCanvas.enemies[0].trackPos > start + 10000);
		}
	}

	@Test
	public void touchingRacersArePushedApartAndRivalsTakeDamage() throws Exception
	{
		GameCanvas canvas = Phone.racing(0);
		park(0);
		Sprite player = GameCanvas.player;
		Sprite rival = GameCanvas.enemies[0];
		Sprite mate = GameCanvas.enemies[1];
		assertEquals(1, rival.team);
		for(int k = 0; k < 2; k++)
		{
			// Each pass puts one opponent 150 units to the side at equal speed: touching the rival
			// costs both racers 5 life, touching the teammate costs none, and both passes push the
			// racers apart.
			Sprite other = k == 0 ? rival : mate;
			other.active = true;
			place(player, 10, 100, 0);
			place(other, 10, 100, 150);
			other.speed = player.speed = 150000;
			other.aimMode = 3;
			Phone.ticks(canvas, 1);
			assertEquals(k == 0 ? 195 : 200, other.life);
			assertEquals(k == 0 ? 195 : 200, player.life);
			assertTrue(player.steer < 0 && other.steer > 0);
			assertTrue(player.crashTimer > 0 && other.crashTimer > 0);
			other.active = false;
			player.life = 200;
			// Twenty ticks let the pair separate before the next pass.
			Phone.ticks(canvas, 20);
		}
	}

	@Test
	public void aDestroyedPlayerCrashesAndTheResultFollows() throws Exception
	{
		GameCanvas canvas = Phone.racing(0);
		// park(1) leaves only opponent 0 active; the contact takes the player's last 5 life, so it
		// is destroyed with a long crashTimer.
		park(1);
		Sprite player = GameCanvas.player;
		Sprite rival = GameCanvas.enemies[0];
		place(player, 10, 100, 0);
		place(rival, 10, 100, 150);
		player.life = 5;
		Phone.ticks(canvas, 1);
		assertTrue(player.destroyed);
		assertEquals(0, player.life);
		assertTrue(player.crashTimer > 10000);
		// This runs up to 600 ticks while the race screen 35 is showing, and the result screen 39
		// must follow.
		for(int i = 0; i < 600 && GameCanvas.currentScreen == 35; i++)
			canvas.update(205);
		assertEquals(39, GameCanvas.currentScreen);
	}

	@Test
	public void pauseAppFreezesTheRaceUntilAKey() throws Exception
	{
		GameCanvas canvas = Phone.racing(0);
		Phone.midlet().pauseApp();
		assertTrue(GameCanvas.paused);
		// A single keyPressed clears the pause with no update in between.
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		assertFalse(GameCanvas.paused);
	}
}
