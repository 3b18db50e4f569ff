/*
 * The race screen: loads the shape tables, track and racer tuning, creates every Sprite of a race,
 * runs the race loop and paints the road, the objects and the HUD. Sprite reads and writes the
 * shared race state through the statics here. Times are in 1/4096 s unless noted.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Segments drawn ahead of the player, and the camera: distance behind the player, height above
	 * the road, focal length and horizon line.
	 */
	final static int VIEW = 40;

	final static int CAM_DIST = 1600;

	final static int CAM_HEIGHT = 1200;

	final static int FOCAL = 200;

	final static int HORIZON = 120;

	/**
	 * Shapes in shapes.txt: racer poses, rider layer, effects and HUD, track items, background.
	 */
	final static int SHAPE_RACER = 0, SHAPE_RIDER = 1, SHAPE_FX = 2, SHAPE_ITEMS = 3, SHAPE_BACK = 4;

	final static int[] LEVEL_COUNTS = { 5, 5, 5, 5, 5, 5, 3, 3, 3 };

	final static int[] GAME_MODES = { 0, 1, 0, 0, 4, 0, 1, 4, 0 };

	final static int[] PLAYER_LEVELS = { 1, 1, 2, 2, 3, 3, 4, 4, 5 };

	final static int[] FINAL_LAPS = { 1, 1, 1, 1, 1, 1, 1, 1, 1 };

	/**
	 * Opponent ratings per slot, racerStats column 2; columns 0 and 1 hold the wall damage.
	 */
	final static int[] RATINGS = { 1, 2, 3, 2, 1 };

	static int[][] speedCurveA = { { 98, 99, 100, 101, 102, 103 }, { 100, 101, 102, 103, 104, 105 }, { 102, 103, 104, 105, 106, 107 }, { 101, 102, 103, 104, 105, 106 }, { 99, 100, 101, 102, 103, 104 } };
	static int[][] speedCurveB = { { 99, 100, 101, 102, 103, 104 }, { 101, 102, 103, 104, 105, 106 }, { 103, 104, 105, 106, 107, 108 }, { 102, 103, 104, 105, 106, 107 }, { 100, 101, 102, 103, 104, 105 } };
	static int[][] speedCurveC = { { 100, 101, 102, 103, 104, 105 }, { 102, 103, 104, 105, 106, 107 }, { 104, 105, 106, 107, 108, 109 }, { 103, 104, 105, 106, 107, 108 }, { 101, 102, 103, 104, 105, 106 } };
	static int[][] speedCurveD = { { 101, 102, 103, 104, 105, 106 }, { 103, 104, 105, 106, 107, 108 }, { 105, 106, 107, 108, 109, 110 }, { 104, 105, 106, 107, 108, 109 }, { 102, 103, 104, 105, 106, 107 } };
	static int[][] speedCurveE = { { 102, 103, 104, 105, 106, 107 }, { 104, 105, 106, 107, 108, 109 }, { 106, 107, 108, 109, 110, 111 }, { 105, 106, 107, 108, 109, 110 }, { 103, 104, 105, 106, 107, 108 } };
	static int[][] speedCurveF = { { 103, 104, 105, 106, 107, 108 }, { 105, 106, 107, 108, 109, 110 }, { 107, 108, 109, 110, 111, 112 }, { 106, 107, 108, 109, 110, 111 }, { 104, 105, 106, 107, 108, 109 } };
	static int[][] speedCurveG = { { 104, 105, 106, 107, 108, 109 }, { 106, 107, 108, 109, 110, 111 }, { 108, 109, 110, 111, 112, 113 }, { 107, 108, 109, 110, 111, 112 }, { 105, 106, 107, 108, 109, 110 } };
	static int[][] speedCurveH = { { 105, 106, 107, 108, 109, 110 }, { 107, 108, 109, 110, 111, 112 }, { 109, 110, 111, 112, 113, 114 }, { 108, 109, 110, 111, 112, 113 }, { 106, 107, 108, 109, 110, 111 } };
	static int[][] speedCurveI = { { 106, 107, 108, 109, 110, 111 }, { 108, 109, 110, 111, 112, 113 }, { 110, 111, 112, 113, 114, 115 }, { 109, 110, 111, 112, 113, 114 }, { 107, 108, 109, 110, 111, 112 } };

	/**
	 * Per level and slot, the effect code minus 14 an opponent's attack on the player plays.
	 */
	static int[][] teamEffects = { { 3, 4, 5, 6, 7 }, { 4, 5, 6, 7, 8 }, { 5, 6, 7, 8, 9 }, { 6, 7, 8, 9, 10 }, { 7, 8, 9, 10, 11 }, { 8, 9, 10, 11, 12 }, { 9, 10, 11, 12, 13 }, { 10, 11, 12, 13, 14 }, { 11, 12, 13, 14, 3 } };

	static int[] leaderSlots = { 0, 2, 4, 0, 2, 4, 1, 1, 1 };

	static int[] playerLabels = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };

	// ===== racers, items and effects =====

	static Sprite player, playerLayer, effectSprite, playerItemSprite, playerHitSprite, playerHitEffect,
	        itemEffect, comboSprite, labelSprite, leaderSprite, pickupSprite, pickupFlash, itemIcon,
	        playerStatusSprite, background;

	static Sprite[] enemies = new Sprite[5], blockPool = new Sprite[20], effectSprites = new Sprite[15],
	        enemyItemSprites = new Sprite[5], enemyHitSprites = new Sprite[5], enemyHitEffects = new Sprite[5],
	        obstacles;

	static ImageBank bank;

	// ===== race state =====

	static int levelIndex, levelCount, gameMode, playerLevel, finalLap, currentScreen, endTimer;

	static boolean canAct, paused, itemLocked, markersHidden;

	/**
	 * [8] road half width, [18] segments per lap.
	 */
	static int[] trackInfo = new int[19];

	static int layerStep, laneCount, laneMask;

	static int startTimer, countdown, place;

	// ===== keys =====

	/**
	 * [2] -1 while UP is held, 1 while DOWN; [3] LEFT, [4] RIGHT, [5] FIRE: ticks held.
	 */
	static int[] keys = new int[6];

	private static int held, latched, pressed;

	// ===== items and score =====

	static int itemSlotCount = 4;

	static int[] slotCodes = new int[4];

	static boolean[] activeFlags = new boolean[4];

	static int selectedSlot = -1, itemScore, itemUseCount, mergedIcon, score, nitro, nitroMax = 4096,
	        extraLives, playerSkin;

	static int[] itemPoints = { 20, 0, 0, 30, 0, 20, 0, 60, 0, 50, 30 };

	static int[] bonusValues = { 0, 100, 0, 0, 50, 0, 10 };

	static int[] stats = new int[20], settings = new int[20];

	static long pausedTime;

	private static long pauseStart;

	// ===== projection and view =====

	static int[] projDepthStep = new int[VIEW + 1], projDepthBase = new int[VIEW + 1], projXStep = new int[VIEW + 1],
	        projXBase = new int[VIEW + 1], projYStep = new int[VIEW + 1], projYBase = new int[VIEW + 1];

	static int focalLength = FOCAL, horizonY = HORIZON, curveSum, pitchSum, shakeY, prevShakeY, zoomTimer;

	static int cameraX, cameraY, cameraOffset, shakeTime, shakeAmpX, shakeAmpY, fadeTimer;

	static int eventFlags, uiFlags, hudFlags, tick, notice = -1, noticeTimer;

	static Graphics graphics;

	static int[] gaps = new int[3], sortedGaps = new int[3];

	/**
	 * sinTable[512 - a & 0x7ff] is the sine of angle a (2048 to a turn), 4096 being one.
	 */
	static int[] sinTable = new int[2048];

	static int[] cosTable, pitchTable, dirs, models, backPixels;

	static short[] trackObjects, objectX, leftItems, leftItemX, rightItems, rightItemX;

	static short[][] shapes;

	private static int[] racerData;

	private static boolean hashABad, hashBBad;

	private static Random random = new Random();

	private static int[] numbers;

	private static int cursor;

	private static Sprite[] drawList = new Sprite[64];

	private static int[] drawKeys = new int[64];

	private static int drawCount;

	private final GameMidlet midlet;

	/**
	 * The thread running the race loop; the loop ends when this no longer names it.
	 */
	volatile Thread loop;

	GameCanvas(GameMidlet midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
		for(int i = 0; i < 2048; i++)
			sinTable[i] = (int) Math.floor(Math.sin((512 - i) * Math.PI / 1024) * 4096 + 0.5);
		loadShapes();
		racerData = readNumbers("/racer.txt");
	}

	// ===== data =====

	/**
	 * Reads every number of a text resource, skipping '#' comment lines; 0x marks hexadecimal.
	 */
	private static int[] readNumbers(String name)
	{
		int[] out = new int[1024];
		int n = 0;
		try
		{
			InputStream in = GameCanvas.class.getResourceAsStream(name);
			StringBuffer token = new StringBuffer();
			boolean comment = false;
			for(int c = in.read();; c = in.read())
			{
				if(c == '#')
					comment = true;
				else if(c == '\n')
					comment = false;
				if(!comment && c > ' ')
					token.append((char) c);
				else if(token.length() > 0)
				{
					if(n == out.length)
					{
						int[] grown = new int[n * 2];
						System.arraycopy(out, 0, grown, 0, n);
						out = grown;
					}
					String s = token.toString();
					out[n++] = s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
					token.setLength(0);
				}
				if(c < 0)
					break;
			}
			in.close();
		}
		catch(IOException e)
		{
			throw new RuntimeException(name + ": " + e);
		}
		int[] result = new int[n];
		System.arraycopy(out, 0, result, 0, n);
		numbers = result;
		cursor = 0;
		return result;
	}

	private static int next()
	{
		return numbers[cursor++];
	}

	/**
	 * True when h = h * 31 + value over all numbers but the last differs from the last.
	 */
	private static boolean checksumBad(int[] d)
	{
		int h = 0;
		for(int i = 0; i < d.length - 1; i++)
			h = h * 31 + d[i];
		return h != d[d.length - 1];
	}

	/**
	 * Fills the bank with one plain-colour module per entry, Sprite's shape tables and the model
	 * boxes from shapes.txt.
	 */
	private static void loadShapes()
	{
		hashABad = checksumBad(readNumbers("/shapes.txt"));
		int count = next();
		byte[] sizes = new byte[count * 2];
		int[][] pixels = new int[count][];
		for(int m = 0; m < count; m++)
		{
			int w = next();
			int h = next();
			int colour = next();
			sizes[m * 2] = (byte) w;
			sizes[m * 2 + 1] = (byte) h;
			pixels[m] = new int[w * h];
			for(int i = 0; i < w * h; i++)
				pixels[m][i] = colour;
		}
		bank = new ImageBank(sizes, pixels, count);

		int shapeCount = next();
		Sprite.moduleRects = new byte[shapeCount][];
		Sprite.frameParts = new byte[shapeCount][];
		Sprite.frameOffsets = new short[shapeCount][];
		Sprite.animFrames = new byte[shapeCount][];
		Sprite.animOffsets = new short[shapeCount][];
		Sprite.animDurations = new byte[shapeCount][];
		Sprite.animShifts = new byte[shapeCount][];
		for(int s = 0; s < shapeCount; s++)
		{
			byte[] rects = new byte[count * 4];
			for(int m = 0; m < count; m++)
			{
				rects[m * 4 + 2] = sizes[m * 2];
				rects[m * 4 + 3] = sizes[m * 2 + 1];
			}
			Sprite.moduleRects[s] = rects;

			int frames = next();
			byte[] parts = new byte[next() * 4];
			short[] offsets = new short[frames + 1];
			for(int f = 0; f < frames; f++)
				offsets[f + 1] = (short) (offsets[f] + next() * 4);
			for(int i = 0; i < parts.length; i++)
				parts[i] = (byte) next();
			Sprite.frameParts[s] = parts;
			Sprite.frameOffsets[s] = offsets;

			int anims = next();
			int steps = next();
			short[] animOffsets = new short[anims + 1];
			for(int a = 0; a < anims; a++)
				animOffsets[a + 1] = (short) (animOffsets[a] + next());
			byte[] animFrames = new byte[steps];
			byte[] durations = new byte[steps];
			byte[] shifts = new byte[steps * 2];
			for(int i = 0; i < steps; i++)
			{
				animFrames[i] = (byte) next();
				durations[i] = (byte) next();
				shifts[i * 2] = (byte) next();
				shifts[i * 2 + 1] = (byte) next();
			}
			Sprite.animOffsets[s] = animOffsets;
			Sprite.animFrames[s] = animFrames;
			Sprite.animDurations[s] = durations;
			Sprite.animShifts[s] = shifts;
		}

		models = new int[next() * 3];
		for(int i = 0; i < models.length; i++)
			models[i] = next();
	}

	/**
	 * Reloads the track, whose item codes the race changes, and places its obstacles.
	 */
	private static void loadTrack()
	{
		hashBBad = checksumBad(readNumbers("/track.txt"));
		int n = next();
		trackInfo[18] = n;
		trackInfo[8] = next();
		layerStep = next();
		laneCount = next();
		laneMask = next();
		cosTable = new int[n];
		pitchTable = new int[n];
		dirs = new int[n];
		trackObjects = new short[n];
		objectX = new short[n];
		leftItems = new short[n];
		leftItemX = new short[n];
		rightItems = new short[n];
		rightItemX = new short[n];
		for(int i = 0; i < n; i++)
		{
			cosTable[i] = next();
			pitchTable[i] = next();
			dirs[i] = next();
			trackObjects[i] = (short) next();
			objectX[i] = (short) next();
			leftItems[i] = (short) next();
			leftItemX[i] = (short) next();
			rightItems[i] = (short) next();
			rightItemX[i] = (short) next();
		}
		shapes = new short[next()][];
		for(int k = 0; k < shapes.length; k++)
		{
			shapes[k] = new short[next()];
			for(int i = 0; i < shapes[k].length; i++)
				shapes[k][i] = (short) next();
		}
		obstacles = new Sprite[next()];
		for(int i = 0; i < obstacles.length; i++)
		{
			Sprite o = new Sprite(3, 0, SHAPE_ITEMS, -1, bank, true);
			setupRacer(o);
			o.reset(0, next(), 0, 0);
			o.posY = next();
			// Model 0 is drawn for a negative targetSpeed, model 1 otherwise.
			o.targetSpeed = next() == 0 ? -1 : 0;
			obstacles[i] = o;
		}
	}

	/**
	 * Gives s the drive setup of racer.txt: gear thresholds, speed table, tuning, accelScale,
	 * dragRate and mapIndex.
	 */
	private static void setupRacer(Sprite s)
	{
		int[] r = racerData;
		System.arraycopy(r, 0, s.gearThresholds, 0, 4);
		s.speedTable = new int[r[4]];
		System.arraycopy(r, 5, s.speedTable, 0, r[4]);
		int c = 5 + r[4];
		s.tuning = new short[12];
		for(int i = 0; i < 12; i++)
			s.tuning[i] = (short) r[c++];
		s.accelScale = r[c++];
		s.dragRate = r[c++];
		s.mapIndex = r[c];
	}

	static boolean hashAMismatch()
	{
		return hashABad;
	}

	static boolean hashBMismatch()
	{
		return hashBBad;
	}

	// ===== starting a race =====

	private static Sprite fx(int anim)
	{
		Sprite s = new Sprite(0, SHAPE_FX, anim, bank, true);
		s.finished = true;
		return s;
	}

	/**
	 * Sets up level: the track, the racers lined up by spawnAll, the item pool, the effect sprites
	 * and the background, then the start countdown on screen 38 with the racers held.
	 */
	final void startLevel(int level)
	{
		levelIndex = level;
		levelCount = LEVEL_COUNTS[level];
		gameMode = GAME_MODES[level];
		playerLevel = PLAYER_LEVELS[level];
		finalLap = FINAL_LAPS[level];
		loadTrack();

		player = new Sprite(1, 0, SHAPE_RACER, Sprite.NEUTRAL_POSE, bank, true);
		setupRacer(player);
		player.maxLife = player.life = 200;
		playerLayer = new Sprite(0, SHAPE_RIDER, Sprite.NEUTRAL_POSE, bank, true);
		Sprite.racerStats = new int[5][3];
		for(int i = 0; i < 5; i++)
		{
			enemies[i] = new Sprite(2, 0, SHAPE_RACER, Sprite.NEUTRAL_POSE, bank, true);
			enemies[i].copyFrom(player);
			enemies[i].maxLife = enemies[i].life = 200;
			enemies[i].modelIndex = 2 + i;
			enemies[i].labelIndex = i;
			Sprite.racerStats[i][0] = Sprite.racerStats[i][1] = 2;
			Sprite.racerStats[i][2] = RATINGS[i];
			enemyItemSprites[i] = fx(0);
			enemyHitSprites[i] = fx(0);
			enemyHitEffects[i] = fx(0);
		}
		for(int i = 0; i < 20; i++)
			blockPool[i] = new Sprite(5, 0, SHAPE_ITEMS, -1, bank, true);
		for(int i = 0; i < 15; i++)
			effectSprites[i] = fx(0);
		effectSprite = fx(0);
		playerItemSprite = fx(0);
		playerHitSprite = fx(0);
		playerHitEffect = fx(0);
		itemEffect = fx(0);
		comboSprite = fx(0);
		labelSprite = fx(0);
		leaderSprite = fx(22);
		pickupSprite = fx(2);
		pickupFlash = fx(11);
		itemIcon = fx(0);
		playerStatusSprite = fx(0);

		player.reset(0, 0, 0, 0);
		Sprite.spawnAll();
		Sprite.resetStatCounters();
		Sprite.stopSound();

		for(int i = 0; i < itemSlotCount; i++)
		{
			slotCodes[i] = 0;
			activeFlags[i] = false;
		}
		selectedSlot = -1;
		score = itemScore = itemUseCount = nitro = 0;
		curveSum = pitchSum = shakeY = zoomTimer = shakeTime = fadeTimer = noticeTimer = 0;
		tick = 0;
		held = latched = pressed = 0;
		for(int i = 0; i < keys.length; i++)
			keys[i] = 0;
		paused = false;
		pausedTime = pauseStart = 0;
		place = levelCount + 1;
		startTimer = 3 * 4096;
		canAct = true;
		changeScreen(38, 38);
		composeBackground();
	}

	/**
	 * Copies the hills into a 480 by 60 buffer over the sky colour, once per race; the hills use
	 * modules 3 and 4, whose pixels drawLayer keeps.
	 */
	private static void composeBackground()
	{
		background = new Sprite(0, SHAPE_BACK, -1, bank, true);
		backPixels = new int[480 * 60];
		for(int i = 0; i < backPixels.length; i++)
			backPixels[i] = 0xFF80C0FF;
		for(int x = 0; x < 480; x += 120)
		{
			background.drawLayer(backPixels, x, 0, 480, 20, 0);
			background.drawLayer(backPixels, x + 60, 0, 480, 36, 1);
		}
	}

	final void start()
	{
		loop = new Thread(this);
		loop.start();
	}

	public void run()
	{
		long last = now();
		while(loop == Thread.currentThread())
		{
			long t = now();
			int deltaTime = (int) ((t - last) * 4096 / 1000);
			last = t;
			if(paused)
			{
				if(pauseStart == 0)
					pauseStart = t;
			}
			else
			{
				if(pauseStart != 0)
				{
					pausedTime += t - pauseStart;
					pauseStart = 0;
				}
				synchronized(this)
				{
					update(Math.min(deltaTime, 410));
				}
			}
			repaint();
			serviceRepaints();
			try
			{
				Thread.sleep(30);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	// ===== the race loop =====

	/**
	 * One tick of the race: keys, the start countdown, every racer's step and track scan, item and
	 * racer collisions, crashes, the item slots, places and the end of the race.
	 */
	final void update(int deltaTime)
	{
		tick++;
		readKeys();
		if(zoomTimer > 0)
			zoomTimer = Math.max(zoomTimer - deltaTime, 0);
		focalLength = FOCAL - (zoomTimer * 30 / 6144);
		if(shakeTime > 0)
		{
			shakeTime -= deltaTime;
			cameraX = (tick & 1) == 0 ? shakeAmpX : -shakeAmpX;
			cameraY = (tick & 1) == 0 ? shakeAmpY : -shakeAmpY;
		}
		else
			cameraX = cameraY = 0;
		if(fadeTimer > 0)
			fadeTimer--;
		if(noticeTimer > 0)
			noticeTimer--;

		if(currentScreen == 39)
		{
			endTimer -= deltaTime * 100 >> 12;
			if(endTimer <= 0)
			{
				loop = null;
				midlet.showLevels();
			}
			return;
		}
		if(currentScreen == 38)
		{
			startTimer -= deltaTime;
			if(startTimer <= 0)
			{
				canAct = false;
				changeScreen(35, 38);
			}
		}

		player.stepPlayer(deltaTime);
		for(int i = 0; i < levelCount; i++)
			enemies[i].stepAi(deltaTime);
		player.scanTrack();
		for(int i = 0; i < levelCount; i++)
			if(enemies[i].active)
				enemies[i].scanTrack();

		for(int b = 0; b < blockPool.length; b++)
		{
			Sprite item = blockPool[b];
			item.checkHit();
			if(!item.active)
				continue;
			item.collidesWithPlayer();
			for(int i = 0; i < levelCount; i++)
				if(enemies[i].active)
					item.collide(enemies[i]);
		}
		for(int i = 0; i < levelCount; i++)
		{
			if(!enemies[i].active)
				continue;
			player.collide(enemies[i]);
			for(int j = i + 1; j < levelCount; j++)
				if(enemies[j].active)
					enemies[i].collide(enemies[j]);
		}
		for(int k = 0; k < obstacles.length; k++)
		{
			// Obstacles stand on every lap: they take the lap of the racer tested against them.
			Sprite o = obstacles[k];
			o.lap = o.prevLap = player.lap;
			player.collide(o);
			for(int i = 0; i < levelCount; i++)
				if(enemies[i].active)
				{
					o.lap = o.prevLap = enemies[i].lap;
					enemies[i].collide(o);
				}
		}

		player.updateCrash(deltaTime);
		for(int i = 0; i < levelCount; i++)
			enemies[i].updateCrash(deltaTime);

		for(int i = 0; i < itemSlotCount; i++)
			activeFlags[i] = slotCodes[i] != 0;
		if(selectedSlot < 0 && activeFlags[0])
			selectedSlot = 0;

		place = 1;
		for(int i = 0; i < levelCount; i++)
			if(enemies[i].active && enemies[i].trackPos > player.trackPos)
				place++;

		if(currentScreen == 35 && player.lap > finalLap)
		{
			endTimer = 400;
			changeScreen(39, 35);
		}
	}

	private static void readKeys()
	{
		int down = held | latched;
		keys[2] = (down & 1 << UP) != 0 ? -1 : (down & 1 << DOWN) != 0 ? 1 : 0;
		keys[3] = (down & 1 << LEFT) != 0 ? keys[3] + 1 : 0;
		keys[4] = (down & 1 << RIGHT) != 0 ? keys[4] + 1 : 0;
		keys[5] = (down & 1 << FIRE) != 0 ? keys[5] + 1 : 0;
		pressed = (latched & 1 << GAME_A) != 0 ? 2 : 0;
		latched = 0;
	}

	/**
	 * Key 1 is the item-select key, GAME_A or '#': true on the tick it went down.
	 */
	static boolean isKeyPressed(int key)
	{
		return (pressed >> key & 1) != 0;
	}

	protected void keyPressed(int keyCode)
	{
		paused = false;
		int bit = keyBit(keyCode);
		held |= bit;
		latched |= bit;
	}

	protected void keyReleased(int keyCode)
	{
		held &= ~keyBit(keyCode);
	}

	private int keyBit(int keyCode)
	{
		if(keyCode == KEY_POUND)
			return 1 << GAME_A;
		try
		{
			return 1 << getGameAction(keyCode);
		}
		catch(IllegalArgumentException e)
		{
			return 0;
		}
	}

	protected void showNotify()
	{
		paused = false;
	}

	/**
	 * Switches to screen; the race screen from stays drawn beneath the result.
	 */
	static void changeScreen(int screen, int from)
	{
		currentScreen = screen;
	}

	static void setCountdown(int t)
	{
		countdown = t;
	}

	/**
	 * Shakes the view for time: x and y weigh the two axes, strength sets the size in pixels.
	 */
	static void queueEffect(int time, int x, int y, int strength)
	{
		shakeTime = time;
		shakeAmpX = x * strength;
		shakeAmpY = y * strength;
	}

	static void startFade()
	{
		fadeTimer = 8;
	}

	static void playSound(int id)
	{
		try
		{
			Manager.playTone(60 + id % 24, 100, 60);
		}
		catch(Throwable e)
		{
		}
	}

	static void triggerAction(int id)
	{
		notice = id;
		noticeTimer = 30;
	}

	static int randomRange(int lo, int hi)
	{
		return lo + random.nextInt(hi - lo);
	}

	static void sortArray(int[] a)
	{
		for(int i = 1; i < a.length; i++)
			for(int j = i; j > 0 && a[j - 1] > a[j]; j--)
			{
				int t = a[j];
				a[j] = a[j - 1];
				a[j - 1] = t;
			}
	}

	static long now()
	{
		return System.currentTimeMillis();
	}

	// ===== drawing helpers =====

	static void renderSprite(Sprite s, int x, int y, boolean animate)
	{
		s.setPosition(x, y);
		s.draw(graphics, true);
		if(animate)
			s.update();
	}

	static void drawSpriteAt(Sprite s, int x, int y, boolean animate)
	{
		renderSprite(s, x, y, animate);
	}

	static void drawNumber(Sprite s, int x, int y, int n, int firstFrame)
	{
		String digits = String.valueOf(n);
		for(int i = 0; i < digits.length(); i++)
			s.drawSprite(graphics, x + i * 8, y, firstFrame + digits.charAt(i) - '0');
	}

	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * The stand-in renderer for the missing 3D art: model's plain box, scaled by scale / 4096,
	 * standing on x, y, with a darker band on the side it faces, in tint's colour when tint is set.
	 */
	static void drawModel(int model, int scale, int x, int y, int facing, int tint)
	{
		int w = models[model * 3] * scale >> 12;
		int h = models[model * 3 + 1] * scale >> 12;
		int colour = tint != 0 ? tint & 0xFFFFFF : models[model * 3 + 2] & 0xFFFFFF;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(colour);
		graphics.fillRect(x - w / 2, y - h, w, h);
		graphics.setColor(colour >> 1 & 0x7F7F7F);
		graphics.fillRect(facing == 0 ? x - w / 2 : x + w / 4, y - h, w / 4, h / 3);
	}

	// ===== painting =====

	protected void paint(Graphics g)
	{
		synchronized(this)
		{
			graphics = g;
			g.setClip(0, 0, 240, 320);
			if(player == null)
			{
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				return;
			}
			horizonY = HORIZON - cameraY;
			project();
			int scroll = (curveSum * 2 % 480 + 480) % 480;
			int backY = horizonY - 60 + (pitchSum >> 4);
			g.setColor(0x80C0FF);
			g.fillRect(0, 0, 240, 320);
			drawBackground(g, -scroll, backY);
			drawBackground(g, 480 - scroll, backY);
			drawRoad(g);
			drawObjects(g);
			drawHud(g);
		}
	}

	/**
	 * Shows the part of the background buffer at x, y that lies on the screen.
	 */
	private static void drawBackground(Graphics g, int x, int y)
	{
		int left = Math.max(x, 0);
		int right = Math.min(x + 480, 240);
		int top = Math.max(y, 0);
		int bottom = Math.min(y + 60, 320);
		if(left < right && top < bottom)
			g.drawRGB(backPixels, (top - y) * 480 + left - x, 480, left, top, right - left, bottom - top, true);
	}

	/**
	 * Fills the projection tables: slice idx is the segment idx ahead of the player's, its road
	 * centre bending by the accumulated curve and rising by the pitch, seen from the camera
	 * CAM_DIST behind and CAM_HEIGHT above the player, following its lateral position.
	 */
	private static void project()
	{
		int n = trackInfo[18];
		int x = 0;
		int y = 0;
		int dx = 0;
		for(int idx = 0; idx <= VIEW; idx++)
		{
			int seg = (player.segment + idx) % n;
			dx -= cosTable[seg] * 3;
			int dy = sinTable[512 - pitchTable[seg] & 0x7ff];
			projDepthStep[idx] = 4096;
			projDepthBase[idx] = (idx << 10) - player.posZ + CAM_DIST;
			projXStep[idx] = dx * 4;
			projXBase[idx] = x;
			projYStep[idx] = dy;
			projYBase[idx] = y;
			x += dx;
			y += dy >> 2;
		}
		int camX = (projXStep[0] * player.posZ >> 12) + player.posY + shakeY;
		int camY = (projYStep[0] * player.posZ >> 12) + CAM_HEIGHT;
		for(int idx = 0; idx <= VIEW; idx++)
		{
			projXBase[idx] -= camX;
			projYBase[idx] -= camY;
		}
	}

	private static int screenX(int idx, int lateral)
	{
		return 120 + (projXBase[idx] + lateral) * focalLength / projDepthBase[idx];
	}

	/**
	 * Fills the road band between lateral l0 and l1 over slice idx; the nearest slice is carried
	 * on down to the screen's bottom edge along the same lines.
	 */
	private static void quad(int idx, int l0, int l1)
	{
		int nearY = horizonY - projYBase[idx] * focalLength / projDepthBase[idx];
		int farY = horizonY - projYBase[idx + 1] * focalLength / projDepthBase[idx + 1];
		int a = screenX(idx, l0);
		int b = screenX(idx, l1);
		int c = screenX(idx + 1, l1);
		int d = screenX(idx + 1, l0);
		fillTriangle(a, nearY, b, nearY, c, farY);
		fillTriangle(a, nearY, c, farY, d, farY);
		if(idx == 0 && nearY < 320 && nearY > farY)
		{
			int ea = a + (a - d) * (320 - nearY) / (nearY - farY);
			int eb = b + (b - c) * (320 - nearY) / (nearY - farY);
			fillTriangle(ea, 320, eb, 320, b, nearY);
			fillTriangle(ea, 320, b, nearY, a, nearY);
		}
	}

	/**
	 * Draws the road far to near: grass, walls (dirs bits 0 and 1), narrowed edges (bits 2 to 5)
	 * and the lanes, those with a clear laneMask bit as rumble strips.
	 */
	private static void drawRoad(Graphics g)
	{
		int half = trackInfo[8];
		for(int idx = VIEW - 1; idx >= 0; idx--)
		{
			int seg = (player.segment + idx) % trackInfo[18];
			boolean light = (seg & 1) == 0;
			g.setColor(light ? 0x3CA03C : 0x2E8B2E);
			quad(idx, -half * 8, half * 8);
			g.setColor(0x505050);
			if((dirs[seg] & 1) != 0)
				quad(idx, -half - 150, -half);
			if((dirs[seg] & 2) != 0)
				quad(idx, half, half + 150);
			for(int lane = 0; lane < laneCount; lane++)
			{
				int l0 = -half + lane * layerStep;
				if((laneMask >> laneCount - lane - 1 & 1) == 0)
					g.setColor(light ? 0xE03030 : 0xF0F0F0);
				else
					g.setColor(light ? 0x777777 : 0x707070);
				quad(idx, l0, l0 + layerStep);
			}
			g.setColor(0x303030);
			int left = dirs[seg] >> 2 & 3;
			int right = dirs[seg] >> 4 & 3;
			if(left > 0)
				quad(idx, -half, -half + left * layerStep);
			if(right > 0)
				quad(idx, half - right * layerStep, half);
		}
	}

	private static void addObject(Sprite s)
	{
		int idx = (s.segment - player.segment + trackInfo[18]) % trackInfo[18];
		if(idx >= VIEW || !s.projectPoint(idx))
			return;
		int depth = (projDepthStep[idx] * s.posZ >> 12) + projDepthBase[idx];
		s.screenY -= s.airHeight * focalLength / depth;
		int i = drawCount++;
		while(i > 0 && drawKeys[i - 1] < depth)
		{
			drawKeys[i] = drawKeys[i - 1];
			drawList[i] = drawList[i - 1];
			i--;
		}
		drawKeys[i] = depth;
		drawList[i] = s;
	}

	/**
	 * Projects every visible racer, item and obstacle and paints them far to near, then the
	 * effects that play over the player.
	 */
	private static void drawObjects(Graphics g)
	{
		drawCount = 0;
		addObject(player);
		for(int i = 0; i < levelCount; i++)
			if(enemies[i].active)
				addObject(enemies[i]);
		for(int i = 0; i < blockPool.length; i++)
			if(blockPool[i].active)
				addObject(blockPool[i]);
		for(int i = 0; i < obstacles.length; i++)
			addObject(obstacles[i]);
		for(int i = 0; i < drawCount; i++)
		{
			g.setClip(0, 0, 240, 320);
			drawList[i].paint(g);
		}
		int x = player.screenX;
		int y = player.screenY - 30;
		for(int i = 3; i < effectSprites.length; i++)
			if(!effectSprites[i].finished)
				renderSprite(effectSprites[i], x, y, true);
		if(!itemEffect.finished)
			renderSprite(itemEffect, x, y, true);
	}

	private static void text(Graphics g, String s, int x, int y, int anchor)
	{
		g.setColor(0);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(0xFFFFFF);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Lap, place, life, nitro, score, the item slots with the selection, notices, the countdown,
	 * the result panel on screen 39, the pause notice and the fade.
	 */
	private static void drawHud(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		int tl = Graphics.TOP | Graphics.LEFT;
		int tr = Graphics.TOP | Graphics.RIGHT;
		int tc = Graphics.TOP | Graphics.HCENTER;
		text(g, "LAP " + Math.min(player.lap + 1, finalLap + 1) + "/" + (finalLap + 1), 4, 2, tl);
		text(g, "POS " + place + "/" + (levelCount + 1), 236, 2, tr);
		text(g, "SCORE " + (score + itemScore), 120, 2, tc);
		g.setColor(0x202020);
		g.fillRect(4, 20, 82, 6);
		g.fillRect(4, 30, 82, 8);
		g.setColor(0x30D030);
		g.fillRect(5, 21, 80 * player.life / player.maxLife, 4);
		itemIcon.setClipRect(5, 31, 80 * Math.max(nitro, 0) / nitroMax, 6);
		itemIcon.drawSprite(g, 5, 31, 90);
		itemIcon.clearClipRect();
		for(int i = 0; i < itemSlotCount; i++)
		{
			int x = 150 + i * 22;
			g.setClip(0, 0, 240, 320);
			g.setColor(i == selectedSlot ? 0xFFFF00 : 0x202020);
			g.drawRect(x - 1, 19, 19, 19);
			if(slotCodes[i] != 0)
				itemIcon.drawAt(g, x + 1, 21, slotCodes[i]);
		}
		g.setClip(0, 0, 240, 320);
		if(!pickupFlash.finished)
			renderSprite(pickupFlash, 183, 60, true);
		g.setClip(0, 0, 240, 320);
		if(noticeTimer > 0)
			text(g, NOTICES[notice < NOTICES.length ? notice : 0], 120, 60, tc);
		if(currentScreen == 38)
			text(g, String.valueOf(startTimer / 4096 + 1), 120, 140, tc);
		if(currentScreen == 39)
		{
			int[] box = new int[4];
			labelSprite.computeBounds(box, 91, 120, 160, 0);
			labelSprite.drawSprite(g, 120, 160, 91);
			g.setClip(0, 0, 240, 320);
			text(g, player.destroyed ? "CRASHED" : "FINISHED", 120, box[1] + 8, tc);
			text(g, "PLACE " + place + "/" + (levelCount + 1), 120, box[1] + 30, tc);
			text(g, "SCORE " + (score + itemScore), 120, box[1] + 52, tc);
		}
		if(paused)
			text(g, "PAUSED", 120, 150, tc);
		if(fadeTimer > 0)
		{
			g.setColor(0);
			for(int y = tick & 1; y < 320; y += 2)
				g.drawLine(0, y, 239, y);
		}
	}

	/**
	 * Notices by event id from triggerAction.
	 */
	final static String[] NOTICES = { "", "DAZED", "BURNING", "SWAPPED", "", "", "", "", "SCORE HALVED", "", "MERGED" };
}
