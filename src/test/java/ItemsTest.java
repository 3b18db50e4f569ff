/*
 * Tests item pickups, inventory slots, firing, selection and hazards in races driven tick by tick
 * through Phone. placeItem puts a pool sprite 300 units ahead of the player in its lane; quietRace
 * starts level 0 past the countdown with every opponent inactive and the player at segment 5;
 * press holds a key for one update(205). After setting static GameCanvas fields such as slotCodes,
 * nitro or score, each test runs ticks and checks the effect on player life, dazedState, score,
 * nitro or slots.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ItemsTest
{
	/**
	 * Puts a pool item with code just ahead of the player in its lane, as scanTrack spawns them.
	 */
	static Sprite placeItem(int code)
	{
		Sprite player = GameCanvas.player;
		// Always reuses pool entry 19, so each call replaces the item placed by the previous call.
		Sprite b = GameCanvas.blockPool[19];
		b.active = true;
		b.stunned = false;
		b.setAnimation(code);
		b.itemKind = code;
		// mapIndex, lap and prevLap are copied from the player, so the item matches the player's
		// segment and lap.
		b.mapIndex = player.segment;
		b.lap = b.prevLap = player.lap;
		RaceTest.place(b, player.segment, player.posZ + 300, player.posY);
		b.airHeight = 100;
		return b;
	}

	static GameCanvas quietRace() throws Exception
	{
		GameCanvas canvas = Phone.racing(0);
		RaceTest.park(0);
		RaceTest.place(GameCanvas.player, 5, 0, 0);
		return canvas;
	}

	static void press(GameCanvas canvas, int keyCode)
	{
		canvas.keyPressed(keyCode);
		// Exactly one update runs between press and release, so the key is held for a single tick.
		canvas.update(205);
		canvas.keyReleased(keyCode);
	}

	@Test
	public void theTrackSpawnsItemsAheadAndAnItemBoxFillsASlot() throws Exception
	{
		GameCanvas canvas = Phone.racing(0);
		RaceTest.park(0);
		Sprite player = GameCanvas.player;
		// Once the player reaches segment 2, exactly three itemKind 4 items must be active, all at
		// segment 21.
		while(player.segment < 2)
			canvas.update(205);
		int spawned = 0;
		for(int i = 0; i < 20; i++)
			if(GameCanvas.blockPool[i].active && GameCanvas.blockPool[i].itemKind == 4)
			{
				assertEquals(21, GameCanvas.blockPool[i].segment);
				spawned++;
			}
		assertEquals(3, spawned);
		// This loop is capped at 400 ticks, and resetting posY each tick keeps the player in the
		// centre lane so it drives over the items at segment 21 before reaching segment 23.
		for(int i = 0; i < 400 && player.segment < 23; i++)
		{
			player.posY = 0;
			canvas.update(205);
		}
		assertTrue(GameCanvas.slotCodes[0] >= 10);
		assertTrue(GameCanvas.activeFlags[0]);
		assertEquals(0, GameCanvas.selectedSlot);
	}

	@Test
	public void fireAttacksTheNearestOpponentWhoseLifeDropsWhenTheHitEnds() throws Exception
	{
		GameCanvas canvas = Phone.racing(0);
		Sprite player = GameCanvas.player;
		RaceTest.place(player, 10, 0, 0);
		// Opponents 0 to 3 trail at segment 5 with posZ 900, 500, 100 and -300, and opponent 4 is
		// moved ahead to segment 12, which makes it the nearest target.
		for(int i = 0; i < 5; i++)
			RaceTest.place(GameCanvas.enemies[i], 5, 0, 900 - 400 * i);
		RaceTest.place(GameCanvas.enemies[4], 12, 0, 300);
		GameCanvas.slotCodes[0] = 13;
		GameCanvas.slotCodes[1] = 14;
		Phone.ticks(canvas, 1);
		press(canvas, canvas.getKeyCode(Canvas.FIRE));
		// Firing slot 0 shifts slot 1's code 14 down into slot 0 and empties slot 1.
		assertEquals(14, GameCanvas.slotCodes[0]);
		assertEquals(0, GameCanvas.slotCodes[1]);
		Sprite target = GameCanvas.enemies[4];
		assertEquals(200, target.life);
		// The hit is held in pendingDamage; the loop paints up to 60 frames while keeping the
		// target two segments ahead, and life drops by 20 to 180 during paint, not update.
		assertEquals(20, target.pendingDamage);
		Image image = Image.createImage(240, 320);
		for(int i = 0; i < 60 && target.life == 200; i++)
		{
			canvas.paint(image.getGraphics());
			target.segment = player.segment + 2;
			target.posY = 300;
		}
		assertEquals(180, target.life);
	}

	@Test
	public void theSelectionCyclesOverFilledSlotsAndAHealRestoresLife() throws Exception
	{
		GameCanvas canvas = quietRace();
		GameCanvas.slotCodes[0] = 13;
		GameCanvas.slotCodes[1] = 14;
		Phone.ticks(canvas, 1);
		assertEquals(0, GameCanvas.selectedSlot);
		// With only slots 0 and 1 filled, KEY_POUND cycles 0 to 1 and back to 0; the third press
		// selects slot 1, so FIRE uses code 14, raising life from 150 to 175 and emptying slot 1.
		press(canvas, Canvas.KEY_POUND);
		assertEquals(1, GameCanvas.selectedSlot);
		press(canvas, Canvas.KEY_POUND);
		assertEquals(0, GameCanvas.selectedSlot);
		press(canvas, Canvas.KEY_POUND);
		GameCanvas.player.life = 150;
		press(canvas, canvas.getKeyCode(Canvas.FIRE));
		assertEquals(175, GameCanvas.player.life);
		assertEquals(13, GameCanvas.slotCodes[0]);
		assertEquals(0, GameCanvas.slotCodes[1]);
	}

	@Test
	public void alikeItemsMergeAndAFullInventoryPauses() throws Exception
	{
		GameCanvas canvas = quietRace();
		boolean merged = false;
		// Up to 100 attempts are made, each one refilling the slots and dropping item 4; a merge
		// shows as slot 3 staying 0.
		for(int k = 0; k < 100 && !merged; k++)
		{
			int[] slots = { 14, 11, 13, 0 };
			System.arraycopy(slots, 0, GameCanvas.slotCodes, 0, 4);
			placeItem(4);
			Phone.ticks(canvas, 1);
			merged = GameCanvas.slotCodes[3] == 0;
		}
		assertTrue(merged);
		int sum = GameCanvas.slotCodes[0] + GameCanvas.slotCodes[1] + GameCanvas.slotCodes[2];
		// Exactly one of the first three slots must grow: 14 to 18, 11 to 16 or 13 to 17.
		assertTrue(sum == 18 + 11 + 13 || sum == 14 + 16 + 13 || sum == 14 + 11 + 17);

		int[] full = { 14, 11, 13, 20 };
		System.arraycopy(full, 0, GameCanvas.slotCodes, 0, 4);
		Phone.ticks(canvas, 1);
		// With all four slots filled, KEY_NUM5 leaves the game unpaused, but picking up item 6
		// then pauses it.
		canvas.keyPressed(Canvas.KEY_NUM5);
		assertFalse(GameCanvas.paused);
		placeItem(6);
		Phone.ticks(canvas, 1);
		assertTrue(GameCanvas.paused);
	}

	@Test
	public void pickupsAndHazardsActOnThePlayer() throws Exception
	{
		GameCanvas canvas = quietRace();
		Sprite player = GameCanvas.player;
		placeItem(0);
		Phone.ticks(canvas, 1);
		// score must equal bonusValues[1] exactly.
		assertEquals(GameCanvas.bonusValues[1], GameCanvas.score);

		placeItem(9);
		Phone.ticks(canvas, 1);
		assertEquals(GameCanvas.nitroMax, GameCanvas.nitro);
		GameCanvas.nitro = 0;

		GameCanvas.score = 1000;
		// Item 8 turns a score of 1000 into 500.
		placeItem(8);
		Phone.ticks(canvas, 1);
		assertEquals(500, GameCanvas.score);

		int[] codes = { 10, 11 };
		// Codes 10 and 11 each cost 10 life and set dazedState to 6.
		for(int i = 0; i < 2; i++)
		{
			player.life = 200;
			placeItem(codes[i]);
			Phone.ticks(canvas, 1);
			assertEquals(190, player.life);
			assertEquals(6, player.dazedState);
		}

		player.dazedState = 0;
		placeItem(1);
		Phone.ticks(canvas, 1);
		assertEquals(3, player.dazedState);
		assertEquals(1, GameCanvas.notice);
		// While dazedState is 3, three ticks of LEFT leave steer unchanged; moving dazedSince back
		// by 4000 clears the daze on the next tick.
		int steer = player.steer;
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		Phone.ticks(canvas, 3);
		assertEquals(steer, player.steer);
		player.dazedSince -= 4000;
		Phone.ticks(canvas, 1);
		assertEquals(0, player.dazedState);
		canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));

		placeItem(3);
		Phone.ticks(canvas, 1);
		assertEquals(5, player.dazedState);
		player.steer = 0;
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		Phone.ticks(canvas, 3);
		canvas.keyReleased(canvas.getKeyCode(Canvas.LEFT));
		// Under dazedState 5, holding LEFT from steer 0 ends with steer above zero.
		assertTrue(player.steer > 0);
	}

	@Test
	public void aShieldAbsorbsAHazard() throws Exception
	{
		GameCanvas canvas = quietRace();
		Sprite player = GameCanvas.player;
		// One shield point is used up, and life and dazedState stay unchanged.
		player.shield = 1;
		placeItem(10);
		Phone.ticks(canvas, 1);
		assertEquals(0, player.shield);
		assertEquals(200, player.life);
		assertEquals(0, player.dazedState);
	}

	@Test
	public void aShapePushesThePlayerOutSideways() throws Exception
	{
		GameCanvas canvas = quietRace();
		Sprite player = GameCanvas.player;
		// At speed 100000, one tick carries the player from segment 67 to 68, where posY is set to
		// -300 plus tuning[6 + steerDir] and a crash starts.
		RaceTest.place(player, 67, 1000, -250);
		player.speed = 100000;
		Phone.ticks(canvas, 1);
		assertEquals(68, player.segment);
		assertEquals(-300 + player.tuning[6 + player.steerDir], player.posY);
		assertTrue(player.crashTimer > 0);
	}

	@Test
	public void anObstacleStopsARacerRunningIntoIt() throws Exception
	{
		GameCanvas canvas = quietRace();
		Sprite player = GameCanvas.player;
		Sprite obstacle = GameCanvas.obstacles[0];
		// Starting one segment before the obstacle and in its lane, the speed must fall by more
		// than 11377 in one tick.
		RaceTest.place(player, obstacle.segment - 1, 900, obstacle.posY);
		player.speed = 200000;
		Phone.ticks(canvas, 1);
		assertTrue(player.speed < 200000 - 11377);
		assertTrue(player.crashTimer > 0);
	}

	@Test
	public void opponentsFireTheirPendingItems() throws Exception
	{
		GameCanvas canvas = Phone.racing(0);
		Sprite e = GameCanvas.enemies[1];
		e.life = 150;
		// Within 50 ticks, opponent 1 clears pendingAction to -1 and its life goes from 150 to
		// 175.
		e.pendingAction = 4;
		for(int i = 0; i < 50 && e.pendingAction != -1; i++)
			Phone.ticks(canvas, 1);
		assertEquals(-1, e.pendingAction);
		assertEquals(175, e.life);
	}
}
