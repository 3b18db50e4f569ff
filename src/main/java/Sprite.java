/*
 * Holds one animated, drawable object whose pose comes from shared static animation tables,
 * together with the driving, steering, jumping, item and damage state of a racer, roadside item or
 * obstacle on a track made of segments. stepPlayer for kind 1 and stepAi for other racers feed
 * drive and advance to move the object along segments of 1024 depth units. scanTrack, collide,
 * checkHit and updateCrash then react to what was crossed or hit, and projectPoint turns the track
 * position into the screen position and scale that paint and its helpers draw at. Much state is
 * shared through GameCanvas statics and through this class's own static fields, so the sound slot,
 * bob, drift and float texts are single values for all objects. setAnimation must be called
 * before an animation is advanced or drawn, because it seeds the step, duration and offset fields
 * that advanceAnimation and draw read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

	/**
	 * Neutral pose index: pose runs from 0 to 8 around this centre, and 9 and 10 are used as
	 * extra poses by drawPlayer and useItem.
	 */
	final static int NEUTRAL_POSE = 4;

	/**
	 * Depth units per track segment: posZ is kept in [0, 1024) and every overflow moves segment by
	 * one; getDist and packPosition use the matching shift of 10.
	 */
	final static int PACKED_SCALE = 1024;

	/**
	 * Per shape, four bytes per module holding its source position and size; width and height are
	 * always at offsets 2 and 3.
	 */
	static byte[][] moduleRects;

	/**
	 * Per shape, four bytes per frame part: module index, signed y offset, signed x offset and
	 * flag bits (1 mirrors x, 2 mirrors y, 4 swaps width and height).
	 */
	static byte[][] frameParts;

	/**
	 * Per shape, start offsets into frameParts; frame i owns the bytes from entry i up to entry
	 * i+1, so there is one more entry than frames.
	 */
	static short[][] frameOffsets;

	/**
	 * Per shape, the frame index of every animation step, with all animations packed end to end
	 * and split by animOffsets.
	 */
	static byte[][] animFrames;

	/**
	 * Per shape, the first step of each animation; animation a spans entries a to a+1, so an
	 * animation with equal bounds is empty and setPose ignores it.
	 */
	static short[][] animOffsets;

	/**
	 * Ticks each step lasts, indexed like animFrames; a zero entry turns looping off in
	 * advanceAnimation.
	 */
	static byte[][] animDurations;

	/**
	 * Two signed bytes per step, x then y, added to the draw position of every part of that step.
	 */
	static byte[][] animShifts;

	int shapeIndex;

	/**
	 * Holds the index of the playing animation, set by setPose and compared by drawItemEffect and
	 * drawHitEffect.
	 */
	public int animIndex;

	int stepIndex;

	/**
	 * Frame index of the current step, used by draw to select the parts to draw.
	 */
	int frameValue;

	/**
	 * Ticks left before advanceAnimation moves to the next step.
	 */
	int frameTicks;

	byte offsetX;

	byte offsetY;

	public boolean looping = true;

	public boolean playing = true;

	/**
	 * Set when a non-looping animation passes its last step and cleared again by setPose; callers
	 * poll it to learn that an effect has ended.
	 */
	public boolean finished = false;

	/**
	 * Bit 1 mirrors horizontally and bit 2 vertically, on top of each part's own flip flags.
	 */
	public int flip;

	/**
	 * With bit 1 set, draw returns without drawing anything.
	 */
	public int flags = 0;

	int lastAction = -1;

	public short x;

	public short y;

	/**
	 * Choose the pixel source: the ImageBank when useBank is set, otherwise image regions when
	 * useImage is set; setBank, the only setter here, always picks the bank.
	 */
	boolean useBank, useImage;

	ImageBank bank;

	Image image;

	/**
	 * Selects the draw path in paint and many branches elsewhere; kind 1 takes the drawPlayer path
	 * and alone drives the shared curve sums, sounds and input handling.
	 */
	int kind;

	/**
	 * stepAi and checkHit skip inactive objects, and scanTrack reuses inactive blockPool entries
	 * for new items.
	 */
	boolean active;

	/**
	 * Index into enemies, racerStats and the per-enemy sprite arrays; reset sets it to -1, or to 2
	 * for kind 1.
	 */
	int slot;

	/**
	 * Twelve entries: 0 and 1 divide steering change with and without input, 6 plus or minus
	 * steerDir give the left and right half widths, 9 the depth extent, 10 and 11 lean frames.
	 */
	short[] tuning;

	/**
	 * Scales how much of the gap to targetSpeed drive closes per tick.
	 */
	int accelScale;

	/**
	 * Speed lost per tick, scaled by deltaTime and shifted right by 15, while targetSpeed is zero.
	 */
	int dragRate;

	/**
	 * Target speed for each gear 0 to 3; only the six-argument constructor allocates it, and only
	 * when its k is positive, yet reset reads it.
	 */
	int[] gearThresholds;

	/**
	 * Ascending speed steps that stepPlayer tracks with gearSoundIndex.
	 */
	int[] speedTable;

	int gear;

	int speed;

	int targetSpeed;

	int speedDelta;

	/**
	 * Track distance covered by the last drive call, used for jump launch, flight height and
	 * collision response.
	 */
	int stepDist;

	/**
	 * Sideways drift added to posY each tick in drive, kept within ±130.
	 */
	int sideLean;

	/**
	 * Follows sideLean, moving halfway toward it whenever the racer is not steering, and biases
	 * steering acceleration and the shared shakeY.
	 */
	int lean;

	/**
	 * For racers, the steering scale behind turn rates and pose thresholds; for pooled items, the
	 * segment they spawned from, or after a hit the negated distance to the hitter.
	 */
	int mapIndex;

	/**
	 * Lateral velocity: steering input pushes it toward ±2061, and wall bumps and collisions add
	 * impulses.
	 */
	int steer;

	/**
	 * Discrete turn state from -2 to 2 with hysteresis against prevSteerDir; it also shifts the
	 * tuning index so the turning side's half width grows.
	 */
	int steerDir;

	int pose = NEUTRAL_POSE;

	int prevPose;

	int shownPose = 3;

	int prevSteerDir;

	int segment;

	/**
	 * The prev* copies of segment, posY, posZ and lap are taken at the start of drive and
	 * checkHit, giving collide and scanTrack the span swept in the last move.
	 */
	int prevSegment;

	/**
	 * Lateral position; the road limits are symmetric around 0, and stepPlayer keeps it within
	 * ±trackInfo[8].
	 */
	int posY;

	int prevPosY;

	/**
	 * Depth within the current segment, 0 to 1023 after advance.
	 */
	int posZ;

	int prevPosZ;

	/**
	 * Height above the road; zero means grounded, and most of the physics branches on that.
	 */
	int airHeight;

	/**
	 * Peak airHeight of the current jump, which scales the landing effect.
	 */
	int maxAirHeight;

	int lap;

	int prevLap;

	int screenX;

	int screenY;

	/**
	 * Size factor from projectPoint, at most 3000; thresholds 800, 2000 and 4096 elsewhere pick
	 * smaller or closer sprite variants.
	 */
	int screenScale;

	int pitch;

	/**
	 * For pooled items, the track code they were spawned from; it selects the effect in collide.
	 */
	int itemKind;

	int vertVel;

	boolean landed;

	int offRoad;

	int offRoadSide;

	/**
	 * Set by applyAction and item hits; drive then skips speed and steering updates, and collide
	 * reports no contact.
	 */
	boolean stunned;

	/**
	 * Counts down how long a bump or crash lasts; applyAction sets 1638 for bumps and 12288 for
	 * crashes.
	 */
	int crashTimer;

	boolean destroyed;

	/**
	 * Steering input that stepAi hands to drive: ±100 toward or away from a lateral target, or 0.
	 */
	int steerTarget = 0;

	/**
	 * AI behaviour chosen by chooseMode and applied by applyAim; zero means a new mode may be
	 * picked.
	 */
	int aimMode = 0;

	static int bobOffset;

	static int bobTimer;

	static int cooldownTimer;

	static int speedExcess;

	static int gearSoundIndex;

	/**
	 * soundId to soundPriority form one shared effect slot: -1 means empty, and a lower priority
	 * number takes the slot over.
	 */
	static int soundId;

	static int soundTime;

	static int soundLength;

	static boolean soundLoop;

	static int soundPriority;

	static int tiltAnim;

	static int tiltTime;

	/**
	 * Per racer slot: column 2 is compared as a rating and indexes the speed curves, column 0 is
	 * the wall damage, and column 1 is the value resetTimers copies into column 0.
	 */
	static int[][] racerStats;

	int speedBias = 0;

	int team = 0;

	int lastEffect = -1;

	int labelIndex = 0;

	static int driftSpeed;

	static int steerInput;

	static int rumbleTimer;

	static int speedLineTimer;

	static int boostTimer;

	/**
	 * Nonzero while a status effect lasts; it expires once more than dazedState times 1000 has
	 * passed since dazedSince. State 2 brakes, 3 blocks steering and 5 swaps left and right.
	 */
	int dazedState = 0;

	long dazedSince = 0L;

	/**
	 * Item code waiting to be used: the player's comes from the selected slot, and an AI's from
	 * chooseAction, to be fired in chooseMode.
	 */
	int pendingAction = -1;

	/**
	 * Number of hits absorbed before damage; each absorbed hit takes one away.
	 */
	int shield = 0;

	int shieldFrame = 0;

	int spareValue = 0;

	int spareCount = 0;

	int spareIndex = -1;

	boolean hitShown = false;

	static int[] statCounters = new int[10];

	int nearTarget = 0;

	int strongTarget = 0;

	static int damageShift = 0;

	/**
	 * Damage held while a hit animation plays, applied by drawHitEffect when the effect ends or
	 * the target leaves range.
	 */
	int pendingDamage = 0;

	static int pickupState = 0;

	/**
	 * bounceTimer to bounceStep drive applyBounce; drawHitEffect starts a hop by setting
	 * bounceTimer to bounceLimit plus 15.
	 */
	int bounceTimer = 0;

	int bounceHeight = 5;

	int bounceLimit = 50;

	boolean bounced = false;

	int bounceStep = 0;

	/**
	 * Rising text offsets: a zero entry is free, collide starts one at 1, and drawFloatTexts
	 * raises it by 8 per draw until it passes 60.
	 */
	static int[] floatTexts =
	{
	    0,
	    0,
	    0,
	    0,
	    0,
	    0,
	    0,
	    0,
	    0,
	    0
	};

	boolean burning = false;

	int modelIndex = 0;

	boolean clipOn = false;

	int[] clipRect = new int[4];

	int life = 200;

	/**
	 * Set to 10 on damage and decremented on each stepAi call; odd values change the last argument
	 * drawEnemy passes to drawModel.
	 */
	int hurtTimer = 0;

	int maxLife = 0;

	int rivalIndex = 0;

	/**
	 * Lap, segment and depth packed into one comparable number by packPosition.
	 */
	int trackPos = 0;

	int actionWait = 0;

	/**
	 * A value of 1 gives the larger base size in projectPoint.
	 */
	int sizeClass = 0;

	// ===== methods =====

	public Sprite()
	{
	}

	/**
	 * Builds a bank-backed object whose kind is -1, so paint falls to draw; k is not stored. A
	 * negative anim leaves the animation unset.
	 */
	public Sprite(int k, int shape, int anim, ImageBank b, boolean loop)
	{
		kind = -1;
		shapeIndex = shape;
		if(anim >= 0)
			setAnimation(anim);

		looping = loop;
		setBank(b);
	}

	public Sprite(int k, int variant, int shape, int anim, ImageBank b, boolean loop)
	{
		// gearThresholds exists only for positive k, which reset and copyFrom require.
		kind = k;
		if(k > 0)
			gearThresholds = new int[4];

		shapeIndex = shape;
		if(anim >= 0)
			setAnimation(anim);
		this.looping = loop;
		setBank(b);
	}

	/**
	 * Switches the object to bank drawing and turns image mode off.
	 */
	private void setBank(ImageBank b)
	{
		useBank = true;
		useImage = false;
		bank = b;
	}

	/**
	 * After this, any call that reads tuning or gearThresholds, such as reset, collide or
	 * updateBounds, throws until they are assigned again.
	 */
	final void releaseBuffers()
	{
		if(GameCanvas.hashAMismatch())
			return;

		gearThresholds = null;

		tuning = null;

		System.gc();
	}

	/**
	 * Resets motion, then clones the drive parameters of other. reset reads this.gearThresholds[1]
	 * before the copy, so this object needs a gear table already; other needs four thresholds, a
	 * speedTable and twelve tuning entries.
	 */
	final void copyFrom(Sprite other)
	{
		reset(0, 0, 0, 0);
		dragRate = other.dragRate;
		accelScale = other.accelScale;

        for(int i = 0; i < 4; i++)
            gearThresholds[i] = other.gearThresholds[i];
        
        speedTable = new int[other.speedTable.length];
        for(int i = 0; i < other.speedTable.length; i++)
            speedTable[i] = other.speedTable[i];

		tuning = new short[12];
		for(int i = 0; i < 12; i++)
			tuning[i] = other.tuning[i];

		mapIndex = other.mapIndex;
	}

	/**
	 * Moves along the track by dz depth units, carrying whole segments into segment and wrapping
	 * segment at trackInfo[18] into lap. Example: posZ 900 plus dz 300 gives 1200, so one loop
	 * pass leaves posZ 176 and segment one higher; a negative dz walks backwards the same way and
	 * can lower lap.
	 */
	private void advance(int dz)
	{
		int displacement = GameCanvas.cosTable[segment] * dz / PACKED_SCALE * 0 << 12;
		if(posZ + dz < PACKED_SCALE)
		{
			sideLean += displacement;
			lean += displacement;
			GameCanvas.shakeY += displacement;
		}
		else
		{
			int remain = PACKED_SCALE - posZ;
			int carry = GameCanvas.cosTable[segment] * remain / PACKED_SCALE * 0;

			sideLean += carry;
			lean += carry;
			GameCanvas.shakeY += carry;

			int left = dz - remain;
			int i = segment;
			while(left > PACKED_SCALE)
			{
				if(++i == 200) i = 0;
				carry = GameCanvas.cosTable[i] * 0;
				sideLean += carry;
				lean += carry;
				GameCanvas.shakeY += carry;

				left -= PACKED_SCALE;
			}

			if(left > 0)
			{
				if(++i == 200) i = 0;
				carry = GameCanvas.cosTable[i] * left / PACKED_SCALE * 0;
				sideLean += carry;
				lean += carry;
				GameCanvas.shakeY += carry;
			}
		}

		// All three lean values stay within ±130 after every call.
		if(sideLean > 130)
			sideLean = 130;
		else if(sideLean < -130) sideLean = -130;
		if(lean > 130)
			lean = 130;
		else if(lean < -130) lean = -130;
		if(GameCanvas.shakeY > 130)
			GameCanvas.shakeY = 130;
		else if(GameCanvas.shakeY < -130) GameCanvas.shakeY = -130;

		posZ += dz;
		while(posZ >= PACKED_SCALE)
		{
			// Only kind 1 keeps the shared curve and pitch sums in step with the segments passed,
			// adding on the way forward and subtracting on the way back.
			if(kind == 1)
			{
				GameCanvas.curveSum += GameCanvas.cosTable[segment];
				GameCanvas.pitchSum += GameCanvas.pitchTable[segment];
			}

			posZ -= PACKED_SCALE;
			segment++;
			if(segment == GameCanvas.trackInfo[18])
			{
				lap++;
				segment = 0;
			}
		}
		while(posZ < 0)
		{
			posZ += PACKED_SCALE;
			segment--;
			if(segment < 0)
			{
				segment = GameCanvas.trackInfo[18] - 1;
				lap--;
			}

			if(kind == 1)
			{
				GameCanvas.curveSum -= GameCanvas.cosTable[segment];
				GameCanvas.pitchSum -= GameCanvas.pitchTable[segment];
			}
		}
	}

	/**
	 * Places the object at a start position and clears its motion. offsetZ goes through advance,
	 * so it may cross segments, and the prev* copies are taken afterwards so the first collide
	 * sweep has zero length. The racer starts in gear 1 with its target from gearThresholds.
	 */
	final void reset(int startLap, int startSegment, int startZ, int offsetZ)
	{
		posY = 200;
		prevPosY = posY;
		sideLean = 0;
		lap = startLap;
		segment = startSegment;
		posZ = startZ;
		advance(offsetZ);
		prevLap = lap;
		prevPosZ = posZ;
		prevSegment = segment;
		airHeight = 0;
		vertVel = 0;
		pitch = 0;
		itemKind = 0;
		speed = 0;
		speedDelta = 0;
		stepDist = 0;
		gear = 1;
		targetSpeed = gearThresholds[gear];
		stunned = false;
		crashTimer = 0;
		destroyed = false;
		steer = 0;
		steerDir = 0;
		pose = NEUTRAL_POSE;
		prevSteerDir = steerDir;
		prevPose = pose;
		slot = -1;
		// Kind 1 restarts the shared bob timer and takes slot 2.
		if(kind == 1)
		{
			bobOffset = 0;
			bobTimer = 1228;
			slot = 2;
		}
		offRoad = 0;
	}

	final void setClipRect(int left, int top, int width, int height)
	{
		clipOn = true;
		clipRect[0] = left;
		clipRect[1] = top;
		clipRect[2] = width;
		clipRect[3] = height;
	}

	/**
	 * Turns clipping off and also restores a full 240 by 320 rectangle.
	 */
	final void clearClipRect()
	{
		clipOn = false;
		clipRect[0] = 0;
		clipRect[1] = 0;
		clipRect[2] = 240;
		clipRect[3] = 320;
	}

	/**
	 * Restarts animation anim at its first step and keeps the current position.
	 */
	public final void setAnimation(int anim)
	{
		setPose(anim, 0, x, y);
	}

	/**
	 * Selects the given step of animation anim, wrapping with modulo, and loads its frame,
	 * duration and offsets. Example: an animation spanning entries 10 to 14 has 4 steps, so
	 * step 6 selects step 2, entry 12, with offsets at bytes 24 and 25. The position is
	 * stored even when there is no shape or the animation is empty.
	 */
	private void setPose(int anim, int step, int posX, int posYArg)
	{
		x = (short) posX;
		y = (short) posYArg;

		if(shapeIndex == -1)
			return;

		short next = animOffsets[shapeIndex][anim];
		int steps;
		if((steps = animOffsets[shapeIndex][anim + 1] - next) == 0)
			return;

		int idx = step % steps;

		frameValue = animFrames[shapeIndex][next + idx] & 0xFF;
		frameTicks = animDurations[shapeIndex][next + idx] & 0xFF;
		// Shifts are stored as x, y pairs, so the entry index is doubled.
		offsetX = animShifts[shapeIndex][next + idx << 1];
		offsetY = animShifts[shapeIndex][(next + idx << 1) + 1];

		stepIndex = idx;

		this.animIndex = anim;

		finished = false;
	}

	public final void setPosition(int posX, int posYArg)
	{
		x = (short) posX;
		y = (short) posYArg;
	}

	/**
	 * Uses the prev* positions of both objects, giving the distance before this tick's move.
	 */
	private int distanceTo(Sprite other)
	{
		return getDist(prevLap, prevSegment, prevPosZ, other.prevLap, other.prevSegment, other.prevPosZ);
	}

	// 1 and 2: pushed off a left or right wall, 0: crash, 4: no response
	private void applyAction(int evt)
	{
		// Every event, 4 included, stuns the object; the crashTimer set below bounds how long, and
		// updateCrash clears the stun when it runs out.
		stunned = true;
		destroyed = life <= 0;
		if(evt == 1)
		{
			if(kind == 1)
			{
				// The push only raises steer to at least 50 minus the curve drift, toward positive
				// posY; a faster sideways speed already in that direction is kept.
				if(steer + driftSpeed < 50)
					steer = 50 - driftSpeed;
				queueSound(7, 819, false, 10);
				GameCanvas.queueEffect(1638, 1, 0, 2);
			}
			else
			{
				if(steer + driftSpeed < 50)
					steer = 50 - driftSpeed;
				steerDir = -1;
			}
			crashTimer = 1638;
			return;
		}
		else if(evt == 2)
		{
			if(kind == 1)
			{
				if(steer + driftSpeed > -50)
					steer = -50 - driftSpeed;
				queueSound(8, 819, false, 10);
				GameCanvas.queueEffect(1638, 1, 0, 2);
			}
			else
			{
				if(steer + driftSpeed > -50)
					steer = -50 - driftSpeed;
				steerDir = 1;
			}
			crashTimer = 1638;
			return;
		}
		else if(evt == 0)
		{
			// A crash lasts 12288 time units and aims steer back across the centre over that time:
			// posY 300 gives -(600 << 12) / 12288 = -200.
			crashTimer = 12288;
			steer = (-(posY * 2) << 12) / crashTimer;
			if(airHeight == 0)
			{
				vertVel = GameCanvas.randomRange(600, 1000) << 12;
				airHeight = 1;
			}
			if(kind == 1)
			{
				gear = 1;
				GameCanvas.zoomTimer = 6144;
				boostTimer = 0;
				GameCanvas.queueEffect(1638, 0, 1, 4);
				return;
			}
			GameCanvas.startFade();
			return;
		}
		else if(evt == 4)
		{
			return;
		}
		else
		{
			// Any other code, such as 3 from collide, pushes toward negative posY, but only kind 1
			// gets the steer change, sound and effect.
			if(kind == 1)
			{
				if(steer + driftSpeed > -50)
					steer = -50 - driftSpeed;
				queueSound(15, 819, false, 10);
				GameCanvas.queueEffect(1638, 1, 0, 2);
			}
			crashTimer = 1638;
		}
	}

	public final void update()
	{
		advanceAnimation();
	}

	/**
	 * Draws the shared effect slot at the given position, stepping through it by soundTime over
	 * soundLength.
	 */
	private static void drawEffect(int posX, int posYArg)
	{
		if(soundId >= 0)
			placeFrame(GameCanvas.effectSprite, soundId, posX, posYArg, soundTime, soundLength);
	}

	/**
	 * Takes the shared slot when it is empty or the new priority number is lower; an equal
	 * priority does not replace it. stopSound leaves priority 100, so later requests with smaller
	 * numbers win.
	 */
	static void queueSound(int id, int length, boolean loop, int priority)
	{
		if(soundId == -1 || soundPriority > priority)
		{
			soundId = id;
			soundTime = 0;
			soundLength = length;
			soundLoop = loop;
			soundPriority = priority;
		}
	}

	/**
	 * Chooses the step of anim in proportion to elapsed over duration and draws sprite there,
	 * returning true once the last step is reached. Example: 8 steps, elapsed 2048 and duration
	 * 4096 give step 4; elapsed past duration clamps to step 7 and returns true. A null sprite
	 * draws nothing and returns false.
	 */
	private static boolean placeFrame(Sprite sprite, int anim, int posX, int posYArg, int elapsed,
	        int duration)
	{
		boolean done = false;
		if(null == sprite)
			return false;

		int steps = sprite.animLength(anim);
		int frame = (elapsed * steps / duration);
		if(frame > (steps - 1))
		{
			frame = steps - 1;
			done = true;
		}

		sprite.setAnimation(anim);
		sprite.setPose(anim, frame, posX, posYArg);
		sprite.paint(GameCanvas.graphics);

		return done;
	}

	/**
	 * Advances the shared slot's time: a looping entry wraps by its length, any other is cleared
	 * once its time exceeds its length.
	 */
	static void tickSound(int time)
	{
		if(soundId >= 0)
		{
			soundTime += time;
			if(soundTime > soundLength)
			{
				if(soundLoop)
				{
					soundTime -= soundLength;
					return;
				}
				stopSound();
			}
		}
	}

	/**
	 * Integrates one tick: snapshots prev* for swept checks, moves speed and steer toward their
	 * targets unless stunned, applies curve drift and steering to posY, moves forward by stepDist,
	 * handles jump launch, flight and landing, then refreshes the road-edge flags.
	 */
	private void drive(int deltaTime, int steerIn, boolean curve)
	{
		prevPosY = posY;
		prevPosZ = posZ;
		prevSegment = segment;
		prevLap = lap;

		int oldSpeed = speed;

		if(!stunned)
		{
			if(targetSpeed == 0)
			{
				// With no target the object coasts down by dragRate and never goes below zero.
				speedDelta = -(dragRate * deltaTime >> 15);
				speed += speedDelta;
				if(speed < 0)
					speed = 0;
			}
			else
			{
				speedDelta = speed;
				// accelT is the share of the gap closed this tick, capped at 4096, the whole gap.
				// Example: speed 0, targetSpeed 100000, deltaTime 100 and accelScale 2048 give
				// accelT 50 and a gain of 1220; the next lines then add a flat 48.
				int accelT = Math.min(Math.max(deltaTime * accelScale >> 12, 0), 4096);
				speed += accelT * (targetSpeed - speed) >> 12;
				// speedDelta keeps the approach change only, without the flat bonus that follows.
				speedDelta = speed - speedDelta;
				speed += 2000 * deltaTime >> 12;
			}

			if(steerIn == 0)
			{
				int turnRate;
				// Without input, steer decays toward zero by deltaTime * mapIndex / tuning[1] and
				// snaps to zero instead of overshooting.
				if(Math.abs(turnRate = deltaTime * mapIndex / tuning[1]) >= Math.abs(steer))
					steer = 0;
				else if(steer < 0)
					steer += turnRate;
				else if(steer > 0)
					steer -= turnRate;
			}
			else
			{
				int newSteer = steerIn > 0 ? 2061 : -2061;
				// Acceleration is proportional to the gap to ±2061, biased by lean and divided by
				// tuning[0]. Integer division can round it to zero, so at least one unit toward
				// the input side is applied, and it doubles while airborne.
				int turnAcc = deltaTime * (newSteer - steer + lean * 15) / tuning[0];
				if(steer != newSteer && turnAcc == 0)
				{
					turnAcc = (newSteer >= 0 ? 1 : -1);
				}
				if(airHeight != 0)
					turnAcc = turnAcc << 1;
				steer += turnAcc;
			}
		}

		// Only kind 1 updates the shared speedExcess; other kinds reuse the player's last value.
		// Above 261688, half the excess is removed: oldSpeed 271688 has excess 10000, so
		// effectiveSpeed keeps 5000 above the limit.
		if(kind == 1)
		{
			if(oldSpeed > 261688)
				speedExcess = oldSpeed - 261688 - (oldSpeed - 261688 >> 1);
			else
				speedExcess = 0;
		}

		int effectiveSpeed = oldSpeed - speedExcess;
		// Curves push outward in proportion to the segment's cosTable value and to effectiveSpeed;
		// the push is also stored in the shared driftSpeed, which wall bumps and collisions read.
		if(curve)
		{
			int radius = (GameCanvas.cosTable[segment] << 12) / 91;
			int lataccel = 1100 * ((effectiveSpeed << 12) / 91022) >> 12;
			int centrifugal = lataccel * radius >> 12;
			posY += centrifugal * deltaTime >> 12;
			driftSpeed = centrifugal;
		}
		// Lateral motion happens only while moving; in the air steer alone moves posY at half rate
		// and sideLean is ignored.
		if(speed != 0)
		{
			int move = sideLean + (steer * deltaTime >> 13);
			if(airHeight == 0)
				posY += move;
			else
				posY += (steer >> 1) * deltaTime >> 12;
		}

		// Forward distance is effectiveSpeed times deltaTime, shifted right by 12 and divided by
		// 40.
		stepDist = (effectiveSpeed * deltaTime >> 12) / 40;

		// Pitch is read before and after advancing so that a crest can be detected.
		int oldPitch = GameCanvas.pitchTable[segment];
		advance(stepDist);
		pitch = GameCanvas.pitchTable[segment];

		landed = false;
		if(airHeight == 0)
		{
			// a sharp drop in pitch launches the racer into the air
			if(oldPitch - pitch > 22)
			{
				// Launch speed is the forward step projected through the old slope; the starting
				// height then loses the drop of the new slope over posZ, so the launch is lower
				// the further the racer already is into the new segment.
				vertVel = GameCanvas.sinTable[512 - oldPitch & 0x7ff] * stepDist / deltaTime;
				airHeight = (vertVel >> 12) * deltaTime >> 12;
				airHeight -= GameCanvas.sinTable[512 - pitch & 0x7ff] * posZ >> 12;
				maxAirHeight = airHeight;
			}
		}
		else
		{
			// In flight, height follows vertVel and falls with the road slope, and gravity takes
			// deltaTime * 2200 from vertVel each tick.
			airHeight += (vertVel >> 12) * deltaTime >> 12;
			airHeight -= GameCanvas.sinTable[512 - pitch & 0x7ff] * stepDist >> 12;

			if(airHeight > maxAirHeight)
				maxAirHeight = airHeight;
			vertVel -= deltaTime * 2200;
			// A hard landing, vertVel below -4915200, bounces back with a quarter of the speed
			// when destroyed and moving, or a third on flat road; otherwise the object settles and
			// both values return to zero.
			if(airHeight <= 0)
			{
				landed = true;
				if(destroyed && speed > 0 && vertVel < -4915200)
				{
					vertVel = -vertVel / 4;
					airHeight = 1;
				}
				else if(vertVel < -4915200 && pitch == 0)
				{
					vertVel = -(vertVel / 3);
					airHeight = 1;
				}
				else
				{
					vertVel = 0;
					airHeight = 0;
				}
			}
		}

		updateBounds();
	}

	/**
	 * Inner left limit: half width trackInfo[8] less 100, narrowed by layerStep for each unit of
	 * the two-bit count in dirs bits 2 and 3. Example: half width 1000, count 1 and layerStep 200
	 * give -700.
	 */
	private int leftLimit()
	{
		int narrowing = GameCanvas.dirs[segment] >> 2 & 3;
		return -GameCanvas.trackInfo[8] + 100 + narrowing * GameCanvas.layerStep;
	}

	/**
	 * Mirror of leftLimit, using dirs bits 4 and 5 for the right side.
	 */
	private int rightLimit()
	{
		int narrowing = GameCanvas.dirs[segment] >> 4 & 3;
		return GameCanvas.trackInfo[8] - 100 - narrowing * GameCanvas.layerStep;
	}

	/**
	 * Each call costs 1024 nitro, starts a boost of 10240 and a zoom, and raises an event flag.
	 */
	private void setGear(int newGear)
	{
		gear = newGear;
		GameCanvas.zoomTimer = 6144;
		if(gear == 2)
		{
			GameCanvas.queueEffect(6144, 0, 1, 2);
		}
		else
		{
			GameCanvas.queueEffect(6144, 0, 1, 3);
		}
		boostTimer = 10240;
		GameCanvas.nitro -= 1024;
		GameCanvas.eventFlags |= 0x80000;
	}

	// offRoad: 1 partly past a road edge, 2 fully past it; offRoadSide: 1 left, 2 right
	private void updateBounds()
	{
		offRoad = 0;

		// The box widens on the turning side, because steerDir shifts which tuning entry gives
		// each half width.
		int leftEdge = posY - tuning[6 + steerDir];
		int rightEdge = posY + tuning[6 - steerDir];

		int leftBound = leftLimit();
		if(leftEdge < leftBound)
		{
			offRoadSide = 1;
			// Fully past when even the far edge is beyond the limit.
			if(rightEdge < leftBound)
				offRoad = 2;
			else
				offRoad = 1;
		}
		int rightBound = rightLimit();
		// The right side is checked second, so it overrides offRoadSide when both edges are out.
		if(rightEdge > rightBound)
		{
			offRoadSide = 2;
			if(leftEdge > rightBound)
			{
				offRoad = 2;
				return;
			}
			offRoad = 1;
		}
	}

	static void stopSound()
	{
		soundId = -1;
		soundTime = 0;
		soundPriority = 100;
	}

	/**
	 * Per-tick step for pooled items. A stunned item is retired unless its kind is 9 or 20 and
	 * above; an item more than one segment behind the player is retired, and for kinds 2 and 3 its
	 * track entry becomes negative so scanTrack does not spawn it again.
	 */
	final void checkHit()
	{
		if(!active)
			return;

		if(stunned)
		{
			if(itemKind != 9 && itemKind < 20)
				active = false;
			return;
		}

		// Items do not call drive, so prev* are copied here to keep the collide sweep at zero
		// length.
		prevPosZ = posZ;
		prevSegment = segment;
		prevPosY = posY;
		prevLap = lap;
		steer = 0;
		if(trackDistance(GameCanvas.player) < -PACKED_SCALE)
		{
			active = false;
			if(itemKind == 3 || itemKind == 2)
				GameCanvas.trackObjects[mapIndex] = -4096;
		}
	}

	static void resetStatCounters()
	{
		for(int i = 0; i < 10; i++)
			statCounters[i] = 0;
	}

	/**
	 * Positive when this object is ahead of other, in depth units.
	 */
	private int trackDistance(Sprite other)
	{
		return getDist(lap, segment, posZ, other.lap, other.segment, other.posZ);
	}

	/**
	 * Signed distance in depth units between two track positions; only the sign of the lap
	 * difference counts, as one whole track. Example with 200 segments: lap 2, segment 5, posZ 100
	 * against lap 1, segment 198, posZ 900 gives (200 + 5 - 198) * 1024 + 100 - 900 = 6368.
	 */
	private static int getDist(int lap, int tile, int z, int fromLap, int fromTile, int fromZ)
	{
		int dx = ((lap - fromLap > 0) ? 1 : ((lap - fromLap == 0) ? 0 : -1))
		        * GameCanvas.trackInfo[18];
		dx += (tile - fromTile);
		dx = (dx << 10);
		dx = dx + z - fromZ;
		return dx;
	}

	/**
	 * Example with trackInfo[18] of 200: lap 1, tile 3, depth 200 gives (203 << 10) + 200 =
	 * 208072.
	 */
	private static int packPosition(int lap, int tile, int depth)
	{
		int ret = ((lap * GameCanvas.trackInfo[18]) + tile) << 10;
		ret += depth;
		return ret;
	}

	/**
	 * Per-tick update for kind 1: reads keys and items, manages nitro gears and daze, sets
	 * targetSpeed and calls drive. It then derives the turn state, pose, landing effects, sounds,
	 * shake, rumble and tilt from the new motion.
	 */
	final void stepPlayer(int deltaTime)
	{
		prevSteerDir = steerDir;
		prevPose = pose;
		trackPos = packPosition(lap, segment, posZ);
		tickSound(deltaTime);
		if(cooldownTimer > 0)
			cooldownTimer -= deltaTime;

		// While canAct is set the racer is held in gear 0 without steering, with its crash state
		// and sound cleared, and only coasts through drive.
		if(GameCanvas.canAct)
		{
			gear = 0;
			targetSpeed = gearThresholds[gear];
			if(posY >= GameCanvas.trackInfo[8])
				posY = GameCanvas.trackInfo[8];
			else if(posY <= -GameCanvas.trackInfo[8])
				posY = -GameCanvas.trackInfo[8];
			crashTimer = 0;
			destroyed = false;
			stunned = false;
			steer = 0;
			tiltAnim = -1;
			drive(deltaTime, 0, false);
			steerDir = 0;
			pose = NEUTRAL_POSE;
			stopSound();
			GameCanvas.eventFlags |= 0x10000;
			return;
		}

		boolean onGround = airHeight == 0;
		// On the ground steerIn starts at 0 and only the keys set it; in the air it starts from
		// steer plus a small growth term, so the racer keeps turning.
		int steerIn = onGround ? 0 : steer + ((steer >> 4) * deltaTime >> 12);
		boolean firePressed = false;
		if(GameCanvas.keys[5] == 1)
			firePressed = true;

		if(GameCanvas.player.dazedState > 0)
		{
			boolean releaseGear = false;
			if(GameCanvas.player.dazedState == 2)
				releaseGear = true;
			// Time spent paused is subtracted before the expiry test; when state 2 ends, gear 1 is
			// restored.
			dazedState = GameCanvas.now() - GameCanvas.pausedTime - dazedSince > dazedState * 1000 ? 0
			        : dazedState;
			if(dazedState == 0)
				GameCanvas.pausedTime = 0L;
			if(releaseGear && dazedState == 0)
				gear = 1;
		}

		if(!destroyed)
		{
			if(GameCanvas.keys[3] > 0)
			{
				// dazedState 5 swaps the left and right keys.
				if(dazedState != 5)
					steerIn = -mapIndex;
				else
					steerIn = mapIndex;
			}
			else if(GameCanvas.keys[4] > 0)
			{
				if(dazedState == 5)
					steerIn = -mapIndex;
				else
					steerIn = mapIndex;
			}

			// A negative keys[2] selects gear 1; a positive one drops to gear 0 and cancels any
			// boost.
			if(GameCanvas.keys[2] < 0)
			{
				gear = 1;
			}
			else if(GameCanvas.keys[2] > 0)
			{
				if(gear != 0)
				{
					if(gear > 1)
						boostTimer = 0;
					gear = 0;
					GameCanvas.zoomTimer = 6144;
				}
			}
			else if(GameCanvas.isKeyPressed(1))
			{
				// Cycles the selected slot, wrapping to 0 at the end or at the first inactive
				// slot.
				if(GameCanvas.selectedSlot >= 0)
				{
					GameCanvas.uiFlags |= 0x200000;
					GameCanvas.selectedSlot++;
					if(GameCanvas.selectedSlot == GameCanvas.activeFlags.length)
						GameCanvas.selectedSlot = 0;
					else if(!GameCanvas.activeFlags[GameCanvas.selectedSlot])
						GameCanvas.selectedSlot = 0;
				}
			}
			else if(!GameCanvas.itemLocked && firePressed
			        && (GameCanvas.activeFlags[0] || GameCanvas.activeFlags[1] || GameCanvas.activeFlags[2] || GameCanvas.activeFlags[3]))
			{
				GameCanvas.uiFlags |= 0x100000;
				// Slots hold an item code plus 10, so subtracting 10 recovers the code; the second
				// useItem argument is the animation it plays.
				pendingAction = GameCanvas.slotCodes[GameCanvas.selectedSlot] - 10;
				switch(pendingAction)
				{
					case 0:
						useItem(0, 19, GameCanvas.playerItemSprite);
						break;

					case 1:
						useItem(1, 24, GameCanvas.playerItemSprite);
						break;

					case 3:
						useItem(3, 7, GameCanvas.playerItemSprite);
						break;

					case 4:
						useItem(4, 1, GameCanvas.playerItemSprite);
						break;

					case 5:
						useItem(5, 20, GameCanvas.playerItemSprite);
						break;

					case 6:
						useItem(6, 21, GameCanvas.playerItemSprite);
						break;

					case 7:
						useItem(7, 7, GameCanvas.playerItemSprite);
						break;

					case 8:
						useItem(8, 4, GameCanvas.playerItemSprite);
						break;

					case 9:
						useItem(9, 10, GameCanvas.playerItemSprite);
						break;

					case 10:
						useItem(10, 13, GameCanvas.playerItemSprite);
						break;

					default:
						break;
				}
				// After use the selection returns to the first slot, or to -1 when that slot is
				// empty.
				GameCanvas.selectedSlot = !GameCanvas.activeFlags[0] ? -1 : 0;
				if(GameCanvas.gameMode == 4
				        && (pendingAction == 3 || pendingAction == 7 || pendingAction == 9 || pendingAction == 10))
					GameCanvas.itemUseCount++;
			}

			// Every tick with 1024 or more nitro steps the gear up once, first to 2 and then to 3,
			// and setGear charges 1024 for each step.
			if(GameCanvas.nitro >= 1024)
			{
				if(gear < 2)
					setGear(2);
				else if(gear == 2)
					setGear(3);
			}

			if(dazedState == 3)
				steerIn = 0;
			else if(dazedState == 2 && speed != 0)
				gear = 0;

			// A stopped racer in gear 0 is put back into gear 1 unless canAct holds.
			if(speed == 0 && gear == 0 && !GameCanvas.canAct)
				gear = 1;

			// Returns to the neutral pose when the item animation ends.
			if(lastAction != -1 && GameCanvas.playerItemSprite.finished)
			{
				lastAction = -1;
				pose = NEUTRAL_POSE;
			}
		}

		// updateLean reads steerInput, which still holds last tick's value because it is only set
		// just before drive below.
		updateLean(deltaTime);

		if(boostTimer > 0)
		{
			boostTimer -= deltaTime;
			if(boostTimer <= 0)
			{
				// When a boost expires with 2048 nitro or more left, 2048 is spent and the gear is
				// kept; otherwise the racer drops back to gear 1.
				if(GameCanvas.nitro >= 2048)
				{
					GameCanvas.nitro -= 1024;
					GameCanvas.nitro -= 1024;
					GameCanvas.eventFlags |= 0x80000;
				}
				else
				{
					gear = 1;
					GameCanvas.zoomTimer = 6144;
				}
			}
		}

		// An airborne racer keeps its current speed as the target; a gear past the end of the
		// table gives a zero target, so drag applies.
		if(gear < gearThresholds.length)
			targetSpeed = onGround ? gearThresholds[gear] : speed;
		else
			targetSpeed = 0;

		// Past a road edge the target drops: gears 2 and 3 to three quarters of the target, gear 1
		// to seven eighths of its threshold, so 200000 becomes 150000 or 175000.
		if(offRoad != 0 && gear != 0 && onGround)
		{
			if(gear >= 2)
				targetSpeed = targetSpeed * 3 >> 2;
			else
				targetSpeed = gearThresholds[gear] * 7 >> 3;
		}

		if(gear > 0 && speed == 0)
			queueSound(14, 4096, false, 10);

		steerInput = steerIn;
		// Curve drift applies only on the ground and while not destroyed.
		drive(deltaTime, steerIn, onGround && !destroyed);

		boolean grounded = airHeight == 0;
		if(speed > 0 && grounded)
		{
			if(offRoad == 2)
			{
				queueSound(13, 2048, false, 10);
			}
			else if(offRoad == 1)
			{
				queueSound(offRoadSide == 1 ? 12 : 11, 2048, false, 10);
			}
		}

		// Slow in gear 0 shows the straight pose.
		if(gear == 0 && speed < 28444)
		{
			steerDir = 0;
			pose = NEUTRAL_POSE;
		}
		else
		{
			// Each turn threshold has a lower hold value that keeps the previous state. With
			// mapIndex 1024, turnIn is 50 and turnHard 350, with holds 40 and 300, so steer 320
			// stays at 2 when prevSteerDir was 2 and becomes 1 otherwise. In the centre band
			// steerDir steps back toward 0 by one per tick.
			int s = steer;
			int turnIn = mapIndex * 50 >> 10;
			int turnHard = mapIndex * 350 >> 10;
			int turnInHold = mapIndex * 40 >> 10;
			int turnHardHold = mapIndex * 300 >> 10;
			if(s > -turnHard && (s > -turnHardHold || prevSteerDir != -2))
			{
				if(s < turnHard && (s < turnHardHold || prevSteerDir != 2))
				{
					if(s > -turnIn && (s > -turnInHold || prevSteerDir != -1))
					{
						if(s < turnIn && (s < turnInHold || prevSteerDir != 1))
						{
							if(steerDir > 0)
								steerDir--;
							else if(steerDir < 0)
								steerDir++;
						}
						else
						{
							steerDir = 1;
						}
					}
					else
					{
						steerDir = -1;
					}
				}
				else
				{
					steerDir = 2;
				}
			}
			else
			{
				steerDir = -2;
			}

			// pose thresholds, with a lower hold value that keeps the previous pose
			int pose1 = mapIndex * 50 >> 10;
			int pose2 = mapIndex * 170 >> 10;
			int pose3 = mapIndex * 350 >> 10;
			int pose4 = mapIndex * 700 >> 10;
			int hold1 = mapIndex * 40 >> 10;
			int hold2 = mapIndex * 140 >> 10;
			int hold3 = mapIndex * 300 >> 10;
			int hold4 = mapIndex * 600 >> 10;
			// Poses 0 to 8 run from the most negative steer to the most positive, with 4 in the
			// centre, and each band holds on the previous pose like steerDir. In the centre band
			// pose steps one toward 4 per tick; the upper bound keeps item pose 10, while 9 steps
			// down.
			if(s > -pose4 && (s > -hold4 || prevPose != 0))
			{
				if(s < pose4 && (s < hold4 || prevPose != 8))
				{
					if(s > -pose3 && (s > -hold3 || prevPose != 1))
					{
						if(s < pose3 && (s < hold3 || prevPose != 7))
						{
							if(s > -pose2 && (s > -hold2 || prevPose != 2))
							{
								if(s < pose2 && (s < hold2 || prevPose != 6))
								{
									if(s > -pose1 && (s > -hold1 || prevPose != 3))
									{
										if(s < pose1 && (s < hold1 || prevPose != 5))
										{
											if(pose > NEUTRAL_POSE && pose < 10)
												pose--;
											else if(pose < NEUTRAL_POSE)
												pose++;
										}
										else
										{
											pose = 5;
										}
									}
									else
									{
										pose = 3;
									}
								}
								else
								{
									pose = 6;
								}
							}
							else
							{
								pose = 2;
							}
						}
						else
						{
							pose = 7;
						}
					}
					else
					{
						pose = 1;
					}
				}
				else
				{
					pose = 8;
				}
			}
			else
			{
				pose = 0;
			}
		}

		// A destroyed racer plays one sound when it comes to rest and another when it bounces.
		// Otherwise the landing effect grows with the jump: maxAirHeight 150 gives impact 2048, an
		// effect lasting 1638 with strength 3; heights of 300 or more give the full 4096.
		if(landed)
		{
			if(destroyed)
			{
				if(airHeight == 0)
					queueSound(16, 6144, false, 0);
				else
					queueSound(15, 2457, false, 1);
			}
			else
			{
				int impact;
				if((impact = (maxAirHeight << 12) / 300) > 4096)
					impact = 4096;
				GameCanvas.queueEffect(819 + (1638 * impact >> 12), 0, 1, 6 * impact >> 12);
				queueSound(6, 2048, false, 10);
			}
		}

		// Raises an event flag whenever speed lands in a different 2048-wide band from speed minus
		// speedDelta.
		if(speed << 1 >> 12 != speed - speedDelta << 1 >> 12)
			GameCanvas.eventFlags |= 0x10000;

		if(posY >= GameCanvas.trackInfo[8])
			posY = GameCanvas.trackInfo[8];
		else if(posY <= -GameCanvas.trackInfo[8])
			posY = -GameCanvas.trackInfo[8];

		// Moves gearSoundIndex one entry at a time toward the step that brackets speed, never
		// going below 1 on the way down.
		while(gearSoundIndex < speedTable.length - 1 && speed > speedTable[gearSoundIndex])
			gearSoundIndex++;
		while(gearSoundIndex > 1 && speed < speedTable[gearSoundIndex - 1])
			gearSoundIndex--;

		// The previous shake value is saved before smoothing.
		GameCanvas.prevShakeY = GameCanvas.shakeY;
		smoothShake();

		if(speed > 0)
		{
			if(speed > 227555)
			{
				speedLineTimer -= deltaTime;
				if(speedLineTimer < 0)
					speedLineTimer += 4096;
			}
			int offset;
			int lane;
			// Lane is (posY + half width) / layerStep, with the -1 rounding negative offsets down;
			// a clear laneMask bit for the lane, the highest bit for lane 0, runs the rumble
			// timer.
			if((offset = posY + GameCanvas.trackInfo[8]) < 0)
				lane = offset / GameCanvas.layerStep - 1;
			else
				lane = offset / GameCanvas.layerStep;
			if(lane < GameCanvas.laneCount && lane >= 0
			        && (GameCanvas.laneMask >> GameCanvas.laneCount - lane - 1 & 1) == 0)
			{
				rumbleTimer -= deltaTime;
				if(rumbleTimer < 0)
					rumbleTimer += 4096;
			}
			updateBob(deltaTime);
		}

		// The tilt animation starts when the racer enters a hard turn on the ground or lands in
		// one, and is cleared when it leaves the hard turn or the ground.
		if(grounded)
		{
			if(prevSteerDir != steerDir || landed)
			{
				if(Math.abs(steerDir) == 2)
				{
					tiltAnim = steerDir < 0 ? 11 : 13;
					tiltTime = 0;
				}
				else if(Math.abs(prevSteerDir) == 2)
				{
					tiltAnim = -1;
				}
			}
		}
		else if(tiltAnim >= 0)
		{
			tiltAnim = -1;
		}

		if(tiltAnim >= 0)
			tiltTime += deltaTime;
	}

	/**
	 * Fires item type: kind 1 first removes the used slot and scores it, then targets are picked,
	 * the effect applied and fx started. frame is the animation fx plays, except that types 1, 6
	 * and 10 play animation 0, and for 1 and 6 frame becomes shieldFrame.
	 */
	private void useItem(int type, int frame, Sprite fx)
	{
		// Every type except the shields 1 and 6 shows item pose 10 for kind 1.
		if(type != 1 && type != 6 && kind == 1)
			pose = 10;

		if(kind == 1)
		{
			// Later slots shift left over the used one; shifting stops at the first empty follower
			// and clears the slot reached, and the last slot is always cleared.
			for(int idx = GameCanvas.selectedSlot; idx < GameCanvas.itemSlotCount - 1; idx++)
			{
				if(GameCanvas.slotCodes[idx + 1] == 0)
				{
					GameCanvas.activeFlags[idx] = false;
					GameCanvas.slotCodes[idx] = 0;
					break;
				}
				GameCanvas.slotCodes[idx] = GameCanvas.slotCodes[idx + 1];
			}
			GameCanvas.slotCodes[GameCanvas.itemSlotCount - 1] = 0;
			GameCanvas.activeFlags[GameCanvas.itemSlotCount - 1] = false;

			switch(type)
			{
				case 0:
					GameCanvas.itemScore += GameCanvas.itemPoints[0];
					break;

				case 3:
					GameCanvas.itemScore += GameCanvas.itemPoints[3];
					break;

				case 5:
					GameCanvas.itemScore += GameCanvas.itemPoints[5];
					break;

				case 7:
					GameCanvas.itemScore += GameCanvas.itemPoints[7];
					break;

				case 9:
					GameCanvas.itemScore += GameCanvas.itemPoints[9];
					break;

				case 10:
					GameCanvas.itemScore += GameCanvas.itemPoints[10];
					break;

				default:
					break;
			}
		}

		this.lastAction = type;
		nearTarget = pickNearTarget();
		strongTarget = pickStrongTarget();

		switch(this.lastAction)
		{
			case 0:
				if(kind == 1)
				{
					if(GameCanvas.levelIndex <= 5)
						GameCanvas.enemies[GameCanvas.randomRange(0, 3) * 2].applyDamage(10);
					else
						GameCanvas.enemies[1].applyDamage(10 >> damageShift);
				}
				// Types 0 and 5 also leave track object 11 at this segment and lateral position.
				GameCanvas.trackObjects[segment] = 11;
				GameCanvas.objectX[segment] = (short) posY;
				break;

			case 1:
				shield = 1;
				this.shieldFrame = frame;
				break;

			case 3:
				if(nearTarget == -1)
				{
					// A target of -1 sends the damage to the player through hitRacer.
					hitRacer(-1, 20, 3, 6);
					playItemEffect(14 + GameCanvas.teamEffects[GameCanvas.levelIndex][slot]);
					break;
				}
				GameCanvas.enemies[nearTarget].lastEffect = this.lastAction;
				playItemEffect(this.lastAction);
				// Targets on team 0 take full damage; others take it shifted right by damageShift.
				if(GameCanvas.enemies[nearTarget].team == 0)
				{
					hitRacer(nearTarget, 20, 3, 6);
					break;
				}
				hitRacer(nearTarget, 20 >> damageShift, 3, 6);
				break;

			case 4:
				applyDamage(-25);
				break;

			case 5:
				if(kind == 1)
				{
					if(GameCanvas.levelIndex <= 5)
					{
						GameCanvas.enemies[0].applyDamage(10 >> damageShift);
						GameCanvas.enemies[2].applyDamage(10 >> damageShift);
						GameCanvas.enemies[4].applyDamage(10 >> damageShift);
					}
					else
					{
						GameCanvas.enemies[1].applyDamage(10 >> damageShift);
					}
				}
				GameCanvas.trackObjects[segment] = 11;
				GameCanvas.objectX[segment] = (short) posY;
				break;

			case 6:
				shield = 3;
				this.shieldFrame = frame;
				break;

			case 7:
				if(strongTarget == -1)
				{
					hitRacer(-1, 60, 3, 6);
					playItemEffect(14 + GameCanvas.teamEffects[GameCanvas.levelIndex][slot]);
					break;
				}
				GameCanvas.enemies[strongTarget].lastEffect = this.lastAction;
				playItemEffect(this.lastAction);
				if(GameCanvas.enemies[strongTarget].team == 0)
					hitRacer(strongTarget, 60, 3, 6);
				else
					hitRacer(strongTarget, 60 >> damageShift, 3, 6);
				System.out.println("Life  " + GameCanvas.enemies[strongTarget].life);
				break;

			case 8:
				applyDamage(-75);
				break;

			case 9:
				// Type 9 from team 1 hits the player and two enemies; from anyone else it hits
				// enemies 0, 2 and 4, or enemy 1 on levels above 5.
				if(team == 1)
				{
					if(GameCanvas.levelIndex <= 5)
					{
						GameCanvas.player.applyDamage(30);
						GameCanvas.enemies[1].applyDamage(30);
						GameCanvas.enemies[3].applyDamage(30);
						break;
					}
					GameCanvas.player.applyDamage(30);
					GameCanvas.enemies[0].applyDamage(30);
					GameCanvas.enemies[2].applyDamage(30);
					break;
				}
				if(GameCanvas.levelIndex <= 5)
				{
					GameCanvas.enemies[0].applyDamage(30 >> damageShift);
					GameCanvas.enemies[2].applyDamage(30 >> damageShift);
					GameCanvas.enemies[4].applyDamage(30 >> damageShift);
					break;
				}
				GameCanvas.enemies[1].applyDamage(30 >> damageShift);
				break;

			case 10:
				if(nearTarget == -1)
				{
					hitRacer(-1, 20, 3, 13);
					playItemEffect(14 + GameCanvas.teamEffects[GameCanvas.levelIndex][slot]);
					break;
				}
				playItemEffect(this.lastAction);
				if(GameCanvas.enemies[nearTarget].team == 0)
					hitRacer(nearTarget, 20, 3, 14);
				else
					hitRacer(nearTarget, 20 >> damageShift, 3, 14);
				GameCanvas.enemies[nearTarget].lastEffect = this.lastAction;
				break;

			default:
				break;
		}

		if(type != 1 && type != 6 && type != 10)
		{
			fx.setAnimation(frame);
			return;
		}
		fx.setAnimation(0);
	}

	/**
	 * Picks the racer with the highest racerStats column 2 among the opposing side. Outside
	 * gameMode 1 above level 5, team 0 gets whichever of slots 0, 2 and 4 is strictly greatest,
	 * with ties going to later slots; -1 means the player.
	 */
	private int pickStrongTarget()
	{
		if(GameCanvas.gameMode == 1 && GameCanvas.levelIndex > 5)
		{
			if(team == 1)
			{
				if(GameCanvas.playerLevel != 5
				        && (GameCanvas.playerLevel <= racerStats[0][2] || GameCanvas.playerLevel <= racerStats[2][2]))
				{
					if(racerStats[0][2] > racerStats[2][2])
						return 0;
					return 2;
				}
				return -1;
			}
			return 1;
		}

		if(team == 1)
		{
			if(GameCanvas.playerLevel != 5
			        && (GameCanvas.playerLevel <= racerStats[1][2] || GameCanvas.playerLevel <= racerStats[3][2]))
			{
				if(racerStats[1][2] > racerStats[3][2])
					return 1;
				return 3;
			}
			if(GameCanvas.levelIndex == 0 && GameCanvas.randomRange(0, 100) > 60 && GameCanvas.enemies[1].life > 0)
				return 1;
			return -1;
		}

		if(racerStats[0][2] > racerStats[2][2] && racerStats[0][2] > racerStats[4][2])
			return 0;
		if(racerStats[2][2] > racerStats[4][2])
			return 2;
		return 4;
	}

	/**
	 * Starts the effect for code effect; codes 17 to 28 each restart one effectSprites entry and
	 * all set lastEffect to 17, and every call restarts comboSprite.
	 */
	private void playItemEffect(int effect)
	{
		switch(effect)
		{
			case 3:
				GameCanvas.itemEffect.setAnimation(6);
				break;

			case 7:
				GameCanvas.itemEffect.setAnimation(6);
				break;

			case 9:
				GameCanvas.itemEffect.setAnimation(6);
				break;

			case 10:
				GameCanvas.itemEffect.setAnimation(13);
				break;

			case 16:
				lastEffect = 16;
				burning = true;
				GameCanvas.itemEffect.setAnimation(16);
				GameCanvas.triggerAction(2);
				break;

			case 17:
				lastEffect = 17;
				GameCanvas.effectSprites[3].setAnimation(0);
				break;

			case 18:
				lastEffect = 17;
				GameCanvas.effectSprites[4].setAnimation(0);
				break;

			case 19:
				lastEffect = 17;
				GameCanvas.effectSprites[5].setAnimation(0);
				break;

			case 20:
				lastEffect = 17;
				GameCanvas.effectSprites[6].setAnimation(0);
				break;

			case 21:
				lastEffect = 17;
				GameCanvas.effectSprites[7].setAnimation(0);
				break;

			case 22:
				lastEffect = 17;
				GameCanvas.effectSprites[8].setAnimation(0);
				break;

			case 23:
				lastEffect = 17;
				GameCanvas.effectSprites[9].setAnimation(0);
				break;

			case 24:
				lastEffect = 17;
				GameCanvas.effectSprites[10].setAnimation(0);
				break;

			case 25:
				lastEffect = 17;
				GameCanvas.effectSprites[11].setAnimation(0);
				break;

			case 26:
				lastEffect = 17;
				GameCanvas.effectSprites[12].setAnimation(0);
				break;

			case 27:
				lastEffect = 17;
				GameCanvas.effectSprites[13].setAnimation(0);
				break;

			case 28:
				lastEffect = 17;
				GameCanvas.effectSprites[14].setAnimation(0);
				break;

			default:
				break;
		}
		GameCanvas.comboSprite.setAnimation(0);
	}

	/**
	 * Starts the hit and effect animations for target, where -1 means the player, whose damage
	 * always waits in pendingDamage.
	 */
	private static void hitRacer(int target, int damage, int hitAnim, int effectAnim)
	{
		if(target == -1)
		{
			GameCanvas.player.pendingDamage += damage;
			GameCanvas.player.hitShown = true;
			GameCanvas.playerHitSprite.setAnimation(hitAnim);
			GameCanvas.playerHitEffect.setAnimation(effectAnim);
			return;
		}

		int extra = 0;
		// A racer drawn small, screenScale below 2000, uses the animations two further on, except
		// effect 14.
		if(GameCanvas.enemies[target].screenScale < 2000)
			extra = 2;
		GameCanvas.enemies[target].hitShown = true;
		GameCanvas.enemyHitSprites[target].setAnimation(hitAnim + extra);
		if(effectAnim == 14)
			GameCanvas.enemyHitEffects[target].setAnimation(effectAnim);
		else
			GameCanvas.enemyHitEffects[target].setAnimation(effectAnim + extra);

		int d;
		// Within -500 to 6500 of the player the damage waits in pendingDamage for drawHitEffect;
		// outside that window it lands at once and dazes the target with state 2.
		if((d = getDist(GameCanvas.enemies[target].lap, GameCanvas.enemies[target].segment, GameCanvas.enemies[target].posZ,
		        GameCanvas.player.prevLap, GameCanvas.player.prevSegment, GameCanvas.player.prevPosZ)) >= -500 && d <= 6500)
		{
			GameCanvas.enemies[target].pendingDamage += damage;
			return;
		}
		GameCanvas.enemies[target].applyDamage(damage);
		GameCanvas.enemies[target].dazedState = 2;
		GameCanvas.enemies[target].dazedSince = System.currentTimeMillis();
		GameCanvas.enemies[target].hitShown = false;
	}

	/**
	 * Picks the nearest opponent ahead of this racer, or -1 for the player. In five-racer levels
	 * gaps hold each opponent's distance ahead, with dead racers set to -1, and missing counts the
	 * negative gaps.
	 */
	private int pickNearTarget()
	{
		int missing = 0;
		for(int k = 0; k < 3; k++)
		{
			GameCanvas.sortedGaps[k] = 0;
			GameCanvas.gaps[k] = 0;
		}

		if(GameCanvas.levelCount == 5)
		{
			if(team == 0)
			{
				for(int k = 0; k < 3; k++)
				{
					if(GameCanvas.enemies[k * 2].life == 0)
					{
						GameCanvas.gaps[k] = -1;
						missing++;
					}
					else
					{
						GameCanvas.gaps[k] = -trackDistance(GameCanvas.enemies[k * 2]);
						missing += GameCanvas.gaps[k] < 0 ? 1 : 0;
					}
					GameCanvas.sortedGaps[k] = GameCanvas.gaps[k];
				}
				if(missing > 2)
					missing = 2;
				// When sortArray orders ascending, sortedGaps[missing] skips the negative entries,
				// so the first match is the nearest racer ahead. Example: gaps -300, 800 and 200
				// give missing 1 and sorted -300, 200, 800; 200 matches k 2, so enemy 4 is
				// returned.
				GameCanvas.sortArray(GameCanvas.sortedGaps);
				int k = 0;
				while(k < 3)
				{
					if(GameCanvas.gaps[k] != GameCanvas.sortedGaps[missing])
					{
						k++;
						continue;
					}
					if(GameCanvas.enemies[k * 2].life != 0)
						return k * 2;
					break;
				}
				// Fallback when the match is dead: the first living even-indexed enemy, or 0.
				for(int n = 0; n < 3; n++)
				{
					if(GameCanvas.enemies[n * 2].life != 0)
						return n * 2;
				}
				return 0;
			}

			for(int k = 1; k < 3; k++)
			{
				if(GameCanvas.enemies[k * 2 - 1].life == 0)
				{
					GameCanvas.gaps[k] = -1;
					missing++;
				}
				else
				{
					GameCanvas.gaps[k] = -trackDistance(GameCanvas.enemies[k * 2 - 1]);
					missing += GameCanvas.gaps[k] < 0 ? 1 : 0;
				}
				GameCanvas.sortedGaps[k] = GameCanvas.gaps[k];
			}
			// Team 1 puts the player in entry 0 against enemies 1 and 3; entry 0 winning returns
			// -1, or enemy 1 at random on level 0.
			GameCanvas.gaps[0] = -trackDistance(GameCanvas.player);
			GameCanvas.sortedGaps[0] = GameCanvas.gaps[0];
			GameCanvas.sortArray(GameCanvas.sortedGaps);
			int k = 0;
			while(k < 3)
			{
				if(GameCanvas.gaps[k] != GameCanvas.sortedGaps[missing])
				{
					k++;
					continue;
				}
				if(k == 0)
				{
					if(GameCanvas.levelIndex == 0 && GameCanvas.randomRange(0, 100) > 60 && GameCanvas.enemies[1].life > 0)
						return 1;
					return -1;
				}
				if(GameCanvas.enemies[k * 2 - 1].life != 0)
					return k * 2 - 1;
				break;
			}
			return -1;
		}

		// Outside five-racer levels team 0 always targets enemy 1, while team 1 picks at random,
		// and a pick of 1 or of a dead racer means the player.
		if(team == 0)
			return 1;
		int pick;
		if((pick = GameCanvas.randomRange(0, 3)) == 1)
			return -1;
		if(GameCanvas.enemies[pick].life == 0)
			return -1;
		return pick;
	}

	/**
	 * Example: deltaTime 100 gives 43000 >> 12 = 10, halved to 5.
	 */
	private static int leanStep(int deltaTime)
	{
		return 430 * deltaTime >> 12 >> 1;
	}

	/**
	 * While steering above speed 5688, both sideLean and lean move one step toward the input side,
	 * clamped to ±130.
	 */
	private void updateLean(int deltaTime)
	{
		int step = leanStep(deltaTime);
		int dir = 0;
		if(steerInput != 0)
			dir = steerInput > 0 ? 1 : -1;
		int delta;
		if((delta = dir * step) != 0 && speed > 5688)
		{
			sideLean += delta;
			lean += delta;
			if(sideLean < -130)
				sideLean = -130;
			if(lean < -130)
				lean = -130;
			if(sideLean > 130)
				sideLean = 130;
			if(lean > 130)
				lean = 130;
			return;
		}
		int diff = sideLean - lean;
		// With no steering, or at low speed, lean moves halfway to sideLean each call; sideLean
		// itself does not decay here.
		lean += diff >> 1;
	}

	/**
	 * Eases the shared shakeY a quarter of the way toward lean and clamps it so it never passes
	 * lean. Example: lean 100 and shakeY 0 give 25.
	 */
	private void smoothShake()
	{
		int diff = lean - GameCanvas.shakeY;
		GameCanvas.shakeY += diff >> 2;
		if(diff > 0 && GameCanvas.shakeY > lean)
		{
			GameCanvas.shakeY = lean;
			return;
		}
		if(diff < 0 && GameCanvas.shakeY < lean)
			GameCanvas.shakeY = lean;
	}

	/**
	 * Picks a new shared bob offset each time the timer runs out and restarts it with the
	 * overshoot kept: 1228 when straight, 819 in a gentle turn, 409 in a hard one.
	 */
	final void updateBob(int deltaTime)
	{
		bobTimer -= deltaTime;
		if(bobTimer <= 0)
		{
			bobOffset = GameCanvas.randomRange(-1, 2);
			int add;
			if(steerDir == 0)
			{
				add = 1228;
			}
			else
			{
				add = Math.abs(steerDir) == 1 ? 819 : 409;
			}
			bobTimer += add;
		}
	}

	/**
	 * drawPlayer, drawEnemy, drawObstacle and drawItem use screenX, screenY and screenScale from
	 * projectPoint; every other kind draws at x, y through draw.
	 */
	public final void paint(Graphics g)
	{
		switch(kind)
		{
			case 1:
				drawPlayer(screenX, screenY);
				return;
			case 2:
				drawEnemy(screenX, screenY, screenScale);
				return;
			case 3:
				drawObstacle(screenX, screenY, screenScale);
				return;
			case 5:
				drawItem(screenX, screenY, screenScale);
				return;
			default:
				draw(g, false);
				return;
		}
	}

	/**
	 * Model number is 18 plus the current animation's first step relative to animation 0 plus the
	 * current step, giving each step of each animation its own model; each draw also advances the
	 * animation by one tick.
	 */
	private void drawItem(int posX, int posYArg, int scale)
	{
		if(GameCanvas.hashAMismatch())
			return;

		short first = animOffsets[shapeIndex][0];
		GameCanvas.drawModel(18 + (animOffsets[shapeIndex][animIndex] - first) + stepIndex, scale, posX, posYArg, 0, 0);
		advanceAnimation();
	}

	private void drawPlayer(int posX, int posYArg)
	{
		// bobOffset is shared, so every kind 1 draw gets the same jitter.
		int drawY = posYArg + bobOffset;
		if(destroyed)
		{
			drawCrash(posX, drawY);
		}
		else
		{
			short leanFrame;
			// The straight pose is 9 in gear 0 and 4 otherwise.
			if(steerDir == 0)
			{
				pose = gear == 0 ? 9 : NEUTRAL_POSE;
				leanFrame = -1;
			}
			else
			{
				leanFrame = tuning[(steerDir & 1) == 1 ? 10 : 11];
			}
			drawPlayerBody(posX, drawY, leanFrame);
			int flame = 0;
			if(gear > 1)
				flame = 2;
			drawBoostFlames(flame);
		}
		if(airHeight != 0 || gear <= 1)
			drawEffect(posX, drawY);
	}

	/**
	 * Bit 2 of mode draws two flame frames at the screen position; adding tick & 2 alternates each
	 * between two frames, and gear 3 uses a different set.
	 */
	private void drawBoostFlames(int mode)
	{
		if((mode & 2) != 0)
		{
			int outer = (gear == 3 ? 78 : 74) + (GameCanvas.tick & 2);
			int inner = (gear == 3 ? 75 : 72) + (GameCanvas.tick & 2);
			GameCanvas.effectSprite.drawSprite(GameCanvas.graphics, screenX, screenY, outer);
			GameCanvas.effectSprite.drawSprite(GameCanvas.graphics, screenX, screenY, inner);
		}
	}

	private void drawPlayerBody(int posX, int posYArg, int leanFrame)
	{
		// setAnimation restarts the animation, so it is called only when the pose changes; the
		// layer sprite shows the same pose offset by playerSkin.
		if(shownPose != pose)
		{
			shownPose = pose;
			GameCanvas.player.setAnimation(shownPose);
			GameCanvas.playerLayer.setAnimation(shownPose + GameCanvas.playerSkin);
		}
		GameCanvas.graphics.setClip(0, 0, 240, 320);
		int drawY = posYArg;
		// An active shield suppresses the hit hop.
		if(shield == 0)
			drawY = applyBounce(drawY, 12);
		GameCanvas.renderSprite(GameCanvas.player, posX, drawY, true);
		GameCanvas.renderSprite(GameCanvas.playerLayer, posX, drawY, true);
		drawHitEffect(GameCanvas.player, GameCanvas.playerHitSprite, GameCanvas.playerHitEffect, posX, posYArg);
		drawFloatTexts(posX, posYArg);
		drawItemEffect(GameCanvas.playerItemSprite, posX, posYArg);
		drawPickup(posX, posYArg);
		if(GameCanvas.currentScreen == 38)
		{
			GameCanvas.labelSprite.drawParts(GameCanvas.graphics, posX, posYArg - 70, 2, 4);
			if(GameCanvas.gameMode == 1)
			{
				GameCanvas.labelSprite.drawParts(GameCanvas.graphics, posX, posYArg - 70, 57 + GameCanvas.playerLabels[GameCanvas.levelIndex], 7);
				return;
			}
			GameCanvas.labelSprite.drawParts(GameCanvas.graphics, posX, posYArg - 70, 57 + GameCanvas.settings[17], 7);
		}
	}

	/**
	 * An entry started at 1 is drawn at 1, 9, 17 and so on above the player and freed after its
	 * eighth draw, when it reaches 65.
	 */
	private static void drawFloatTexts(int posX, int posYArg)
	{
		for(int i = 0; i < floatTexts.length; i++)
		{
			if(floatTexts[i] != 0)
			{
				GameCanvas.playerHitEffect.drawParts(GameCanvas.graphics, (short) posX, (short) posYArg - floatTexts[i], 45, 7);
				floatTexts[i] += 8;
				if(floatTexts[i] > 60)
					floatTexts[i] = 0;
			}
		}
	}

	/**
	 * Above bounceLimit the timer only counts down; at bounceLimit the sprite is lifted by
	 * bounceLimit + 5 * bounceHeight, and bounceHeight grows by step - 5 * bounceStep per draw.
	 * With step 12 and limit 50 heights run 0, 12, 19, 21, 18, 10, -3, -21, lifting by 50, 110,
	 * 145, 155, 140, 100, 35; once the lift would be zero or less both fields reset.
	 */
	private int applyBounce(int drawY, int step)
	{
		if(bounceTimer > 0 && bounceTimer + 5 * bounceHeight > 0)
		{
			if(bounceTimer > bounceLimit)
			{
				bounceTimer--;
				bounceStep = 0;
			}
			else
			{
				drawY -= bounceTimer + 5 * bounceHeight;
				if(bounceHeight < step * 4 && bounceTimer == bounceLimit)
				{
					bounceHeight += step - 5 * bounceStep;
					if(bounceHeight == step * 4)
						bounceTimer = bounceLimit - 1;
				}
				else if(bounceTimer == bounceLimit - 1)
				{
					bounceHeight -= step - 5 * bounceStep;
				}
				bounceStep++;
				// The seventh hop draw for kind 1, or the sixth for other kinds, queues the
				// landing effect.
				if(bounceStep == 7 && kind == 1 || bounceStep == 6 && kind != 1)
					GameCanvas.queueEffect(1638, 0, 3, 4);
			}
		}
		else
		{
			bounceTimer = 0;
			bounceHeight = 0;
		}
		return drawY;
	}

	private static void drawPickup(int posX, int posYArg)
	{
		// The pickup sprite shows only while the player's last action is 0, until it finishes.
		if(GameCanvas.player.lastAction == 0 && pickupState == 2)
		{
			GameCanvas.renderSprite(GameCanvas.pickupSprite, posX, posYArg, true);
			if(GameCanvas.pickupSprite.finished)
				pickupState = 0;
		}
	}

	private void drawHitEffect(Sprite target, Sprite hitSprite, Sprite hitEffect, int posX, int posYArg)
	{
		// A dazed player, in states other than 1 and 3, shows the status sprite instead of hit
		// effects.
		if(GameCanvas.player.dazedState != 0 && GameCanvas.player.dazedState != 3 && GameCanvas.player.dazedState != 1
		        && target == GameCanvas.player)
		{
			GameCanvas.renderSprite(GameCanvas.playerStatusSprite, posX, posYArg, true);
			return;
		}
		if(target.hitShown)
		{
			if(!hitSprite.finished)
			{
				GameCanvas.renderSprite(hitSprite, posX, posYArg, true);
			}
			else if(shield > 0)
			{
				shield--;
				target.hitShown = false;
				bounced = false;
			}
			else
			{
				GameCanvas.renderSprite(hitEffect, posX, posYArg, true);
				// The hop starts once per hit, and only for effect animations below 13.
				if(bounceTimer == 0 && !bounced && hitEffect.animIndex < 13)
				{
					bounceTimer = bounceLimit + 15;
					bounced = true;
				}
			}
			int d = getDist(target.lap, target.segment, target.posZ, GameCanvas.player.prevLap,
			        GameCanvas.player.prevSegment, GameCanvas.player.prevPosZ);
			// This object's pendingDamage is applied to target when the effect ends or the target
			// leaves the -500 to 6500 window around the player, which also dazes it with state 2.
			if(hitEffect.finished || d < -500 || d > 6500)
			{
				target.applyDamage(pendingDamage);
				pendingDamage = 0;
				target.hitShown = false;
				target.dazedState = 2;
				target.dazedSince = GameCanvas.now();
				bounced = false;
				GameCanvas.hudFlags |= 6;
			}
		}
	}

	private void drawItemEffect(Sprite fx, int posX, int posYArg)
	{
		if(shield > 0)
		{
			int sizeStep = 0;
			// The shield overlay uses smaller variants for racers drawn at screenScale below 2000,
			// and smaller still below 800.
			if(kind != 1)
			{
				if(screenScale > 800 && screenScale < 2000)
					sizeStep = 1;
				else if(screenScale < 800)
					sizeStep = 2;
			}
			fx.drawParts(GameCanvas.graphics, (short) posX, (short) posYArg, shieldFrame + sizeStep, 6);
		}
		GameCanvas.graphics.setClip(0, 0, 240, 320);
		if(lastAction != -1)
		{
			if(lastAction != 1 && lastAction != 6 && (kind == 1 || lastAction != 0 && lastAction != 5))
			{
				// Animation 10 ends the item effect: fx is marked finished, lastAction is cleared
				// and a sound plays.
				if(fx.animIndex == 10)
				{
					fx.finished = true;
					lastAction = -1;
					GameCanvas.playSound(48);
				}
				else
				{
					GameCanvas.renderSprite(fx, posX, posYArg, true);
				}
			}
			// For kind 1 this also restarts the pickup sprite and, in game mode 4 after an attack
			// item, draws the use count.
			if(kind == 1)
			{
				pickupState = 2;
				GameCanvas.pickupSprite.setAnimation(pickupState);
				if(GameCanvas.gameMode == 4 && (lastAction == 3 || lastAction == 7 || lastAction == 9 || lastAction == 10))
				{
					GameCanvas.comboSprite.drawSprite(GameCanvas.graphics, 120, 160, 92);
					GameCanvas.drawNumber(GameCanvas.comboSprite, 135, 160, GameCanvas.itemUseCount, 47);
				}
			}
		}
	}

	/**
	 * The phase comes from crashTimer, which applyAction(0) starts at 12288. The first 1536, above
	 * 10752, draws the body; the next 4608, down to 6144, plays an effect spread over exactly that
	 * span by placeFrame; the rest draws the body again, with variants chosen by the sign of posY.
	 */
	private void drawCrash(int posX, int posYArg)
	{
		boolean drawBody = true;
		short leanFrame = -1;
		int anim;
		if(crashTimer > 10752)
		{
			leanFrame = tuning[11];
			if(posY < 0)
				anim = 4;
			else
				anim = 0;
		}
		else if(crashTimer > 6144)
		{
			anim = posY < 0 ? 0 : 1;
			drawBody = false;
		}
		else
		{
			leanFrame = tuning[11];
			if(posY < 0)
				anim = 6;
			else
				anim = 7;
			// A crashing non-player starts its burning effect once.
			if(kind != 1 && lastEffect != 16 && !burning)
				playItemEffect(16);
		}

		if(drawBody)
		{
			if(kind == 1)
			{
				drawPlayerBody(posX, posYArg, leanFrame);
				return;
			}
			if(anim == 6 || anim == 0)
				return;
		}
		else
		{
			placeFrame(GameCanvas.effectSprite, anim, posX, posYArg, 10752 - crashTimer, 4608);
			if(kind != 1 && lastEffect != 16 && !burning)
				playItemEffect(16);
		}
	}

	/**
	 * Lines every enemy up at the player's position, ahead by (5120 - 1000 * i) / 2 (2560, 2060,
	 * 1560 and so on) and alternately at posY -280 and 280. Team 1 takes the even indexes when
	 * there are five racers and the odd ones otherwise.
	 */
	static void spawnAll()
	{
		for(int i = 0; i < GameCanvas.levelCount; i++)
		{
			GameCanvas.enemies[i].reset(GameCanvas.player.lap, GameCanvas.player.segment, GameCanvas.player.posZ, 5120 - 1000 * i >> 1);
			GameCanvas.enemies[i].slot = i;
			GameCanvas.enemies[i].active = true;
			GameCanvas.enemies[i].posY = 280 * (i % 2 == 0 ? -1 : 1);
			GameCanvas.enemies[i].speed = 0;
			GameCanvas.enemies[i].resetTimers();
			if(i % 2 == (GameCanvas.levelCount == 5 ? 0 : 1))
				GameCanvas.enemies[i].team = 1;
		}
	}

	private void drawEnemy(int posX, int posYArg, int scale)
	{
		if(GameCanvas.hashBMismatch())
			return;

		if(destroyed)
		{
			drawCrash(posX, posYArg);
			// Life drops to zero once the shared effect animation has finished.
			if(GameCanvas.effectSprite.finished)
				life = 0;
			// For the first 819 of the 12288 crash time, animation 19 plays across exactly that
			// span.
			if(crashTimer > 11469)
			{
				placeFrame(GameCanvas.effectSprite, 19, posX, posYArg, 12288 - crashTimer, 819);
				return;
			}
		}
		else
		{
			int model;
			int facing;
			// Only at scale 4096 or more does the model face by the sign of steerDir.
			if(scale < 4096)
			{
				model = this.modelIndex;
				facing = 0;
			}
			else
			{
				model = this.modelIndex;
				facing = steerDir < 0 ? 0 : 1;
			}
			int drawY = posYArg;
			if(shield == 0)
				drawY = applyBounce(drawY, 10);
			// The last argument alternates between -65536 and 0 while hurtTimer counts down.
			GameCanvas.drawModel(model, scale, posX, drawY, facing, hurtTimer % 2 == 1 ? -65536 : 0);
			if(lastAction != -1)
			{
				GameCanvas.graphics.setClip(0, 0, 240, 320);
				drawItemEffect(GameCanvas.enemyItemSprites[slot], posX, posYArg);
			}
			GameCanvas.graphics.setClip(0, 0, 240, 320);
			drawHitEffect(GameCanvas.enemies[slot], GameCanvas.enemyHitSprites[slot], GameCanvas.enemyHitEffects[slot], posX, posYArg);
			if(!GameCanvas.canAct && slot >= 0)
				drawMarker(posX, posYArg, scale);
		}
	}

	/**
	 * Model 0 when targetSpeed is negative, model 1 otherwise.
	 */
	private void drawObstacle(int posX, int posYArg, int scale)
	{
		if(targetSpeed < 0)
		{
			GameCanvas.drawModel(0, scale, posX, posYArg, 0, 0);
			return;
		}
		GameCanvas.drawModel(1, scale, posX, posYArg, 0, 0);
	}

	/**
	 * Colour is RGB 0xFF0000 for kind 2 and 0x0000FF otherwise. Racers less than 300 behind the
	 * player get team and name labels, plus the leader icon for the level's leader slot; those
	 * further behind get a small triangle at the bottom edge, with x scaled by 8192 / scale when
	 * scale exceeds 8192.
	 */
	private void drawMarker(int posX, int posYArg, int scale)
	{
		if(GameCanvas.hashAMismatch())
			return;

		int d = trackDistance(GameCanvas.player);
		GameCanvas.graphics.setColor(kind == 2 ? 16711680 : 255);
		if(!GameCanvas.markersHidden)
		{
			if(d > -300)
			{
				if(kind == 2)
				{
					GameCanvas.labelSprite.drawParts(GameCanvas.graphics, posX, posYArg + (-70 * scale >> 12), team == 0 ? 2 : 3, 4);
					GameCanvas.labelSprite.drawParts(GameCanvas.graphics, posX, posYArg + (-70 * scale >> 12), labelIndex + 57, 7);
					if(slot == GameCanvas.leaderSlots[GameCanvas.levelIndex])
					{
						GameCanvas.drawSpriteAt(GameCanvas.leaderSprite, posX, posYArg + (-70 * scale >> 12), false);
						return;
					}
				}
			}
			else
			{
				if(scale > 8192)
					posX = (posX << 13) / scale;
				GameCanvas.fillTriangle(posX, 320, posX + 6, 314, posX - 6, 314);
			}
		}
	}

	/**
	 * Counts down the current step and moves to the next one when its ticks run out, then reloads
	 * frame, duration and offsets.
	 */
	private void advanceAnimation()
	{
		if(shapeIndex == -1 || finished)
			return;

		--frameTicks;
		if(frameTicks > 0)
			return;

		++stepIndex;
		short next = animOffsets[shapeIndex][this.animIndex];
		int steps = animOffsets[shapeIndex][this.animIndex + 1] - next;
		if(stepIndex >= steps)
		{
			if(looping)
				stepIndex = 0;
			else
			{
				// A non-looping animation stops on its last step with finished set; if playing is
				// set, looping is re-armed for the next setAnimation.
				finished = true;
				if(playing)
					looping = true;
				return;
			} 
		}

		frameValue = animFrames[shapeIndex][next + stepIndex] & 0xFF;
		frameTicks = animDurations[shapeIndex][next + stepIndex] & 0xFF;
			
		// A zero duration lasts a single tick and turns looping off, so the animation finishes
		// after its last step.
		if(frameTicks == 0)
		{
			looping = false;
			playing = true;
		}
		offsetX = animShifts[shapeIndex][next + stepIndex << 1];
		offsetY = animShifts[shapeIndex][(next + stepIndex << 1) + 1];
	}

	/**
	 * Each part is four bytes, so the byte span divided by four gives the part count.
	 */
	private int partCount(int i)
	{
		if(GameCanvas.hashBMismatch())
			return 0;

		short start = frameOffsets[shapeIndex][i];
		return frameOffsets[shapeIndex][i + 1] - start >> 2;
	}

	/**
	 * Draws one module, not a whole frame, through the bank or as an image region; the clip is the
	 * fixed rectangle or 300 by 300.
	 */
	public final void drawAt(Graphics g, int posX, int posYArg, int module)
	{
		if(GameCanvas.hashAMismatch())
			return;

		if(clipOn)
			g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
		else g.setClip(0, 0, 300, 300);

		if(useBank)
			bank.drawFrame(g, module, posX, posYArg, 0);
		else if(useImage)
		{
			byte[] rects = moduleRects[shapeIndex];
			int r = module << 2;

			g.drawRegion(image, rects[r + 1] & 0xFF, rects[r + 0] & 0xFF, rects[r + 2] & 0xFF, rects[r + 3] & 0xFF, 0, posX, posYArg, 0);
		}
	}

	/**
	 * Fills parts with the x, y, width and height of part idx of frame frameIdx; width and height
	 * come from the module's rectangle.
	 */
	private void readPart(int parts[], int idx, int frameIdx)
	{
		byte[] partData = frameParts[shapeIndex];
		int base = frameOffsets[shapeIndex][frameIdx] + idx * 4;
		int module = partData[base + 0] & 0xFF;
		byte[] rects = moduleRects[shapeIndex];

		parts[0] = partData[base + 2];
		parts[1] = partData[base + 1];
		int rect = module * 4;
		parts[2] = rects[rect + 2] & 0xFF;
		parts[3] = rects[rect + 3] & 0xFF;
	}

	private int animLength(int anim)
	{
		if(GameCanvas.hashBMismatch())
			return 0;
		short next = animOffsets[shapeIndex][anim];
		return animOffsets[shapeIndex][anim + 1] - next;
	}

	/**
	 * Returns in parts the box around every part of frameIdx, together with the origin since the
	 * union starts at 0. Example: parts at (-5, -10) of 20 by 30 and (10, 0) of 8 by 8 give (-5,
	 * -10, 23, 30); with x and y 100 and align 0 the result is (95, 90, 23, 30).
	 */
	public final void computeBounds(int parts[], int frameIdx, int x, int y, int align)
	{
		int num = partCount(frameIdx);
		parts[3] = 0;
		parts[2] = 0;
		parts[1] = 0;
		parts[0] = 0;
		if(num <= 0)
			return;

		int accumX = 0;
		int accumY = 0;
		int accumW = 0;
		int accumH = 0;

		for(int i = 0; i < num; i++)
		{
			readPart(parts, i, frameIdx);

			int minX = Math.min(accumX, parts[0]);
			int minY = Math.min(accumY, parts[1]);
			int w = Math.max(accumX + accumW, parts[0] + parts[2]) - minX;
			int h = Math.max(accumY + accumH, parts[1] + parts[3]) - minY;

			accumX = minX;
			accumY = minY;
			accumW = w;
			accumH = h;
		}

		// Bit 1 of align anchors the box at its right edge and bit 2 at its bottom edge.
		int bx = (align & 1) != 0 ? x - (accumX + accumW) : x + accumX;
		int by = (align & 2) != 0 ? y - (accumY + accumH) : y + accumY;
		
		parts[0] = bx;
		parts[1] = by;
		parts[2] = accumW;
		parts[3] = accumH;
	}

	public final void drawSprite(Graphics g, int posX, int posYArg, int frame)
	{
		drawParts(g, posX, posYArg, frame, 0);
	}

	/**
	 * Draws every part of frame frameIdx at the base position plus the current step's offsets,
	 * clipping each part to its own rectangle unless a fixed clip is set.
	 */
	public final void drawParts(Graphics g, int baseX, int baseY, int frameIdx, int anchor)
	{
		int imageW = 0;
		int imageH = 0;
		Image img = null;
		ImageBank rb = null;
		
		if(useBank)
			rb = bank;
		else if(useImage)
		{
			img = image;
			imageW = img.getWidth();
			imageH = img.getHeight();
		}

		int sx = 0;
		int sy = 0;
		int sw = 0;
		int sh = 0;
		int clipW;
		int clipH;
		int module;
		int partFlags;
		int ax;
		int ay;
		int rotate;
		byte[] parts = frameParts[shapeIndex];
		byte[] regions = moduleRects[shapeIndex];

		short start = frameOffsets[shapeIndex][frameIdx];
		short end = frameOffsets[shapeIndex][frameIdx + 1];

		for(int p = start; p < end; p += 4)
		{
			module = parts[p + 0] & 0xFF;
			partFlags = parts[p + 3] & 0xFF;
			if(useBank)
			{
				// Bank sizes are two bytes per module, width then height.
				int sizeIdx = module * 2;
				sw = rb.sizes[sizeIdx] & 0xFF;
				sh = rb.sizes[sizeIdx + 1] & 0xFF;
			}
			else if(useImage)
			{
				module <<= 2;
				sx = regions[module + 1] & 0xFF;
				sy = regions[module + 0] & 0xFF;
				sw = regions[module + 2] & 0xFF;
				sh = regions[module + 3] & 0xFF;
			}

			int relX = baseX + this.offsetX;
			int relY = baseY + this.offsetY;

			// Mirroring subtracts the part offset and toggles the part's own flip bit, so a
			// flipped part in a flipped frame draws unflipped.
			if((this.flip & 1) != 0)
			{
				ax = relX - parts[p + 2];
				partFlags ^= 1;
			}
			else
				ax = relX + parts[p + 2];

			if((this.flip & 2) != 0)
			{
				ay = relY - parts[p + 1];
				partFlags ^= 2;
			}
			else
				ay = relY + parts[p + 1];

			// Flag bit 4 swaps width and height for the clip.
			if((partFlags & 4) != 0)
			{
				clipW = sh;
				clipH = sw;
			}
			else
			{
				clipW = sw;
				clipH = sh;
			}

			// Flags map to MIDP Sprite transforms: 1 to TRANS_MIRROR, 2 to TRANS_MIRROR_ROT180 (a
			// vertical flip), 3 to TRANS_ROT180; any value with bit 4 set gets no transform.
			switch(partFlags)
			{
				case 1:
					rotate = 2;
					break;
				case 2:
					rotate = 1;
					break;
				case 3:
					rotate = 3;
					break;
				default:
					rotate = 0;
					break;
			}

			if(useBank)
			{
				if(clipOn)
					g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				else
					g.setClip(ax, ay, clipW, clipH);
				rb.drawModule(g, module, ax, ay, rotate, 0);
			}
			else if(useImage)
			{
				// Regions are trimmed to the image and skipped when nothing is left.
				if(sx + sw > imageW)
					sw = imageW - sx;
				if(sy + sh > imageH)
					sh = imageH - sy;
				if(sw <= 0 || sh <= 0)
					continue;

				if(clipOn)
					g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				else
					g.setClip(ax, ay, clipW, clipH);
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				g.drawRegion(img, sx, sy, sw, sh, rotate, ax, ay, 20);
			}
		}
	}

	/**
	 * Same as drawLayer, with the row offset forced to zero.
	 */
	final void drawLayerPart(int pixels[], int baseX, int baseY, int stride, int rowOffset, int frameIdx)
	{
		drawLayer(pixels, baseX, baseY, stride, 0, frameIdx);
	}

	/**
	 * Copies the bank pixels of every part of frameIdx straight into the int buffer pixels, whose
	 * rows are stride long, instead of drawing through Graphics; without a bank nothing is copied.
	 */
	final void drawLayer(int pixels[], int baseX, int baseY, int stride, int rowOffset, int frameIdx)
	{
		if(GameCanvas.hashBMismatch())
			return;

		Image img = null;
		boolean banked = false;
		ImageBank rb = null;

		if(useBank)
			rb = bank;
		else if(useImage)
			img = image;

		if(rb != null)
		{
			banked = true;
		}
		else if(img == null)
		{
			return;
		}

		byte[] bytes = frameParts[shapeIndex];

		short start = frameOffsets[shapeIndex][frameIdx];
		short end = frameOffsets[shapeIndex][frameIdx + 1];

		for(int p = start; p < end; p += 4)
		{
			int module = bytes[p + 0] & 0xFF;
			int partFlags = bytes[p + 3] & 0xFF;

			if(!banked)
				module = module << 2;
			int relX = baseX + this.offsetX;
			int relY = baseY + this.offsetY;

			int ax;
			if((this.flip & 1) != 0)
			{
				ax = relX - bytes[p + 2];
				partFlags ^= 1;
			}
			else
			{
				ax = relX + bytes[p + 2];
			}

			int ay;
			if((this.flip & 2) != 0)
			{
				ay = relY - bytes[p + 1];
				partFlags ^= 2;
			}
			else
			{
				ay = relY + bytes[p + 1];
			}

			int rotate;
			switch(partFlags)
			{
				case 1:
					rotate = 2;
					break;
				case 2:
					rotate = 1;
					break;
				case 3:
					rotate = 3;
					break;
				default:
					rotate = 0;
					break;
			}

			if(banked)
			{
				int j;
				if(rotate == 2)
				{
					for(j = ay; j < ay + rb.rowCount(module); j++)
					{
						int pos = (j + rowOffset) * stride + ax + rb.colCount(module) - 1;
						int srcBase = (j - ay) * rb.colCount(module);
						for(int i = 0; i < rb.colCount(module); i++)
						{
							pixels[pos] = bank.pixels[module][srcBase];
							pos--;
							srcBase++;
						}
					}
				}
				else
				{
					for(j = ay; j < ay + rb.rowCount(module); j++)
					{
						int pos = (j + rowOffset) * stride + ax;
						int srcBase = (j - ay) * rb.colCount(module);
						for(int i = 0; i < rb.colCount(module); i++)
						{
							// Zero pixels are skipped, so they act as transparent.
							if(rb.pixels[module + rb.rowStride * rb.page][srcBase] == 0)
							{
								pos++;
								srcBase++;
							}
							else
							{
								pixels[pos] = rb.pixels[module + rb.rowStride * rb.page][srcBase];
								pos++;
								srcBase++;
							}
						}
					}
					
					// After one copy the module's pixel data for the current page is set to null,
					// except for modules 3 and 4.
					if(module != 3 && module != 4)
					{
						rb.pixels[module + rb.rowStride * rb.page] = null;
					}
				}
			}
		}
	}

	final boolean collidesWithPlayer()
	{
		return collide(GameCanvas.player);
	}

	/**
	 * Tests and resolves contact between this object and other. Items (kind 5) apply their effect
	 * to other; kind 7 only reports the hit; racers exchange impulses, are pushed apart, take team
	 * damage and get bump or crash actions. Returns true on any contact.
	 */
	final boolean collide(Sprite other)
	{
		if(stunned)
			return false;
		if(GameCanvas.canAct)
			return false;
		// Objects more than 100 apart in height never touch.
		if(Math.abs(airHeight - other.airHeight) > 100)
			return false;

		short left;
		short right;
		short depth;
		// Items use a fixed box; racers use their tuning widths and depth.
		if(kind == 5)
		{
			left = 150;
			right = 150;
			depth = 200;
		}
		else
		{
			left = tuning[6 + steerDir];
			right = tuning[6 - steerDir];
			depth = tuning[9];
		}
		short otherLeft = other.tuning[6 + other.steerDir];
		short otherRight = other.tuning[6 - other.steerDir];
		short otherDepth = other.tuning[9];
		int d = trackDistance(other);
		int prevD = distanceTo(other);
		int near;
		int far;
		// The depth overlap is swept over both ticks: near is the smaller of the previous and
		// current distance, and far is the larger plus this object's depth, so objects that passed
		// through each other between ticks still meet. Contact needs near no more than other's
		// depth and far at least 0.
		if(prevD > d)
		{
			near = d;
			far = prevD + depth;
		}
		else
		{
			near = prevD;
			far = d + depth;
		}

		if(otherDepth >= near && far >= 0)
		{
			int ourL = posY - left;
			int ourR = posY + right;
			int otherL;
			int otherR;
			// The other's lateral range also spans its previous and current posY.
			if(other.posY < other.prevPosY)
			{
				otherL = other.posY - otherLeft;
				otherR = other.prevPosY + otherRight;
			}
			else
			{
				otherL = other.prevPosY - otherLeft;
				otherR = other.posY + otherRight;
			}

			if(otherR >= ourL && ourR >= otherL)
			{
				if(kind == 7)
					return true;

				if(kind == 5)
				{
					// Items are spent when hit, except kind 9, which only kind 1 spends, and kinds
					// 20 and up, which stay.
					if(other.kind == 1 && itemKind == 9)
						stunned = true;
					else if(itemKind != 9 && itemKind < 20)
						stunned = true;
					if(other.kind == 1)
						GameCanvas.playerStatusSprite.setAnimation(0);

					switch(itemKind)
					{
						case 0:
							if(other.kind == 1)
							{
								GameCanvas.score += GameCanvas.bonusValues[1];
								GameCanvas.stats[13] += GameCanvas.bonusValues[6];
								GameCanvas.eventFlags |= 0x40;
								GameCanvas.trackObjects[mapIndex] = -4096;
								for(int i = 0; i < floatTexts.length; i++)
								{
									if(floatTexts[i] == 0)
									{
										floatTexts[i] = 1;
										break;
									}
								}
							}
							break;

						case 1:
							// A shield on other absorbs hazard items 1, 3, 8, 10 and 11 at the
							// cost of one charge.
							if(other.shield > 0)
							{
								other.shield--;
								break;
							}
							other.dazedState = 3;
							other.dazedSince = GameCanvas.now();
							if(other.kind == 1)
								GameCanvas.playerStatusSprite.setAnimation(11);
							if(other.kind == 1)
								GameCanvas.triggerAction(1);
							break;

						case 3:
							if(other.shield > 0)
							{
								other.shield--;
								break;
							}
							other.dazedState = 5;
							other.dazedSince = GameCanvas.now();
							if(other.kind == 1)
								GameCanvas.playerStatusSprite.setAnimation(11);
							if(other.kind == 1)
								GameCanvas.triggerAction(3);
							break;

						case 4:
							GameCanvas.stats[13] += GameCanvas.bonusValues[4];
							GameCanvas.eventFlags |= 0x40;
							chooseAction(other);
							break;

						case 6:
							chooseAction(other);
							break;

						case 8:
							if(other.shield > 0)
							{
								other.shield--;
								break;
							}
							if(other.kind == 1)
							{
								other.dazedState = 4;
								other.dazedSince = GameCanvas.now();
								GameCanvas.score /= 2;
								GameCanvas.playerStatusSprite.setAnimation(1);
							}
							if(other.kind == 1)
								GameCanvas.triggerAction(8);
							break;

						case 9:
							if(other.kind == 1 && GameCanvas.nitro < GameCanvas.nitroMax)
							{
								GameCanvas.nitro = GameCanvas.nitroMax;
								GameCanvas.eventFlags |= 0x80000;
							}
							break;

						case 10:
							if(other.shield > 0)
							{
								other.shield--;
								break;
							}
							if(other.kind == 1)
								GameCanvas.playerStatusSprite.setAnimation(12);
							other.dazedState = 6;
							other.dazedSince = GameCanvas.now();
							other.applyDamage(10);
							GameCanvas.trackObjects[mapIndex] = -1;
							break;

						case 11:
							if(other.shield > 0)
							{
								other.shield--;
								break;
							}
							if(other.kind == 1)
								GameCanvas.playerStatusSprite.setAnimation(12);
							GameCanvas.trackObjects[mapIndex] = -1;
							other.applyDamage(10);
							other.dazedState = 6;
							other.dazedSince = GameCanvas.now();
							break;

						default:
							break;
					}
					// The lateral and depth offsets of the hit are kept in pitch and mapIndex.
					pitch = other.posY - posY;
					mapIndex = -trackDistance(other);
					return true;
				}

				// Racer contact: the impulse is split between lateral and forward by the squares
				// of the relative motion. Example: dLat 3 and dStep 4 give lenSq 25, latShare 1474
				// and stepShare 2621 out of 4096. Zero relative motion counts as purely forward.
				int myLat = posY - prevPosY;
				int myStep = stepDist;
				int otherLat = other.posY - other.prevPosY;
				int otherStep = other.stepDist;
				int dLat = myLat - otherLat;
				int dStep = myStep - otherStep;
				int lenSq;
				if((lenSq = dLat * dLat + dStep * dStep) == 0)
				{
					dStep = 1;
					lenSq = 1;
				}
				int latShare = (dLat * dLat << 12) / lenSq;
				int stepShare = (dStep * dStep << 12) / lenSq;
				int latPart = Math.abs(steer - (other.steer + driftSpeed)) * latShare >> 12;
				int latImpulse;
				// Impulses have floors of 500 lateral and 11377 forward (when there is forward
				// motion), take the sign of the relative motion, and the forward one is limited to
				// -79644 on the negative side.
				if((latImpulse = latPart * 2048 >> 12) < 500)
					latImpulse = 500;
				if(dLat < 0)
					latImpulse = -latImpulse;
				int speedPart = Math.abs(speed - other.speed) * stepShare >> 12;
				int speedImpulse = speedPart * 4096 >> 12;
				if(dStep != 0 && speedImpulse < 11377)
					speedImpulse = 11377;
				if(dStep < 0)
					speedImpulse = -speedImpulse;
				if(speedImpulse < -79644)
					speedImpulse = -79644;
				steer -= latImpulse;
				other.steer += latImpulse;
				speed -= speedImpulse;
				other.speed += speedImpulse;
				// When this racer gains speed yet is still slower than the other, it is set 30720
				// above the other's speed.
				if(speedImpulse < 0 && other.speed > speed)
					speed = other.speed + 30720;

				boolean sideHit = false;
				// Mostly forward hits, with stepShare over a quarter, push this racer along the
				// track out of the other's depth; mostly sideways hits place it beside the other
				// and count as a side hit.
				if(stepShare > 1024)
				{
					if(posY + right > other.posY - otherLeft && posY - left < other.posY + otherRight)
					{
						if(prevD > 0 && d < otherDepth)
							advance(otherDepth - d);
						else if(prevD < 0 && d > 0)
							advance(-d);
					}
				}
				else if(d >= 0 && d <= otherDepth)
				{
					if(prevPosY < other.prevPosY)
						posY = other.posY - otherLeft - right;
					else
						posY = other.posY + otherRight + left;
					sideHit = true;
				}

				// Opponents from different teams take 5 damage each and update nearTarget.
				if(team != other.team)
				{
					if(other.kind == 1)
						other.nearTarget = -1;
					else if(kind == 1)
						nearTarget = -1;
					else
						nearTarget = 1;
					applyDamage(5);
					other.applyDamage(5);
				}

				// The racer with the lower posY is pushed toward negative posY, or crashes when
				// out of life, and the other gets action 1 the opposite way.
				if(posY < other.posY)
				{
					if(life <= 0)
						applyAction(0);
					else if(sideHit)
						applyAction(2);
					else
						applyAction(3);
					other.applyAction(1);
				}
				else
				{
					if(life <= 0)
						applyAction(0);
					else if(sideHit)
						applyAction(1);
					else
						applyAction(3);
					other.applyAction(2);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Rolls an item code into other.pendingAction. For non-players, a rating above 4 always gives
	 * 0 and bands of the roll pick the rest, with team 1 above level 5 getting attack codes
	 * instead of 4 and 8. For the player, 99 gives 9, 1 to 20 gives 4, 21 to 35 gives 1, then 0
	 * when playerLevel is 5, 36 to 63 gives 3, 64 to 98 gives 10, anything else 4.
	 */
	private void chooseAction(Sprite other)
	{
		int roll = GameCanvas.randomRange(0, 100);
		if(other.kind != 1)
		{
			if(racerStats[other.slot][2] > 4)
			{
				other.pendingAction = 0;
			}
			else if(roll > 0 && roll <= 10)
			{
				other.pendingAction = 1;
			}
			else if(roll > 10 && roll <= 40)
			{
				other.pendingAction = 3;
			}
			else if(roll > 40 && roll <= 50)
			{
				other.pendingAction = 0;
			}
			else if(roll > 50 && roll <= 70)
			{
				other.pendingAction = 10;
			}
			else if(roll > 70 && roll <= 80)
			{
				if(GameCanvas.levelIndex > 5 && other.team == 1)
				{
					other.pendingAction = 3;
				}
				else
					other.pendingAction = 4;
			}
			else if(roll > 80 && roll <= 85)
			{
				if(GameCanvas.levelIndex > 5 && other.team == 1)
				{
					other.pendingAction = 10;
				}
				else
					other.pendingAction = 8;
			}
			else if(roll > 85 && roll <= 100)
			{
				other.pendingAction = 7;
			}
		}
		else if(roll == 99)
		{
			other.pendingAction = 9;
		}
		else if(roll <= 0 || roll > 20)
		{
			if(roll > 20 && roll <= 35)
			{
				other.pendingAction = 1;
			}
			else if(GameCanvas.playerLevel == 5)
			{
				other.pendingAction = 0;
			}
			else if(roll > 35 && roll <= 63)
			{
				other.pendingAction = 3;
			}
			else if(roll > 63 && roll <= 98)
			{
				other.pendingAction = 10;
			}
			else
			{
				other.pendingAction = 4;
			}
		}
		else
		{
			other.pendingAction = 4;
		}

		if(other.kind == 1)
		{
			GameCanvas.pickupFlash.setAnimation(11);
			// The new item goes into the first empty slot as its code plus 10, unless assignAction
			// merged it into a matching earlier slot.
			for(int i = 0; i < GameCanvas.itemSlotCount; i++)
			{
				if(GameCanvas.slotCodes[i] == 0)
				{
					if(!assignAction(i))
					{
						GameCanvas.slotCodes[i] = 10 + GameCanvas.player.pendingAction;
					}
					break;
				}
			}

			// The game pauses while the last slot is occupied.
			if(GameCanvas.activeFlags[GameCanvas.itemSlotCount - 1])
				GameCanvas.paused = true;
			else
				GameCanvas.paused = false;
		}
	}

	/**
	 * Looks backwards from pos for a slot already holding the same code plus 10 and upgrades it to
	 * 15 to 19, setting mergedIcon to the icon offset; returns false with mergedIcon -1 when none
	 * matches.
	 */
	private static boolean assignAction(int pos)
	{
		for(int i = pos; i >= 0; i--)
		{
			if((10 + GameCanvas.player.pendingAction) == GameCanvas.slotCodes[i])
			{
				switch(GameCanvas.player.pendingAction)
				{
					case 0:
						GameCanvas.slotCodes[i] = 15;
						GameCanvas.mergedIcon = 0;
						break;

					case 1:
						GameCanvas.slotCodes[i] = 16;
						GameCanvas.mergedIcon = 1;
						break;

					case 3:
						GameCanvas.slotCodes[i] = 17;
						GameCanvas.mergedIcon = 3;
						break;

					case 4:
						GameCanvas.slotCodes[i] = 18;
						GameCanvas.mergedIcon = 2;
						break;

					case 10:
						GameCanvas.slotCodes[i] = 19;
						GameCanvas.mergedIcon = 4;
						break;
					default:
						break;
				}

				GameCanvas.itemIcon.setAnimation(14 + GameCanvas.mergedIcon);
				GameCanvas.triggerAction(10);
				return true;
			}
		}
		GameCanvas.mergedIcon = -1;
		return false;
	}

	/**
	 * Per-tick AI step: sets the target speed from the level's speed curve, expires daze, may roll
	 * items, picks an aim mode relative to the player or a rival, and then calls drive with
	 * steerTarget.
	 */
	final void stepAi(int deltaTime)
	{
		if(!active)
			return;

		if(GameCanvas.canAct)
		{
			// While canAct holds, AIs match the player's speed and drive straight.
			speed = targetSpeed = GameCanvas.player.speed;
			steer = 0;
			drive(deltaTime, 0, false);
			steerDir = 0;
			pose = NEUTRAL_POSE;
			return;
		}

		int d = getDist(lap, segment, posZ, GameCanvas.player.prevLap, GameCanvas.player.prevSegment,
		        GameCanvas.player.prevPosZ);

		// While aimMode is 0 the rival is picked again every tick: enemy 1 in three-racer levels,
		// otherwise a random even index.
		if(aimMode == 0 && GameCanvas.levelCount == 3)
			rivalIndex = 1;
		else if(aimMode == 0)
			rivalIndex = GameCanvas.randomRange(0, 3) * 2;
		int d1 = getDist(lap, segment, posZ, GameCanvas.enemies[rivalIndex].prevLap,
		        GameCanvas.enemies[rivalIndex].prevSegment, GameCanvas.enemies[rivalIndex].prevPosZ);

		trackPos = packPosition(lap, segment, posZ);

		int p = 0;
		switch(GameCanvas.levelIndex)
		{
			case 0:
				// The target comes from a per-level curve indexed by slot and rating, minus 7 plus
				// speedBias, times 2048. Example: a curve value of 20 with bias 0 gives 13 << 11 =
				// 26624.
				p = (GameCanvas.speedCurveA[slot][racerStats[slot][2]] - 7 + speedBias) << 11;
				break;

			case 1:
				p = (GameCanvas.speedCurveB[slot][racerStats[slot][2]] - 7 + speedBias) << 11;
				break;

			case 2:
				p = (GameCanvas.speedCurveC[slot][racerStats[slot][2]] - 7 + speedBias) << 11;
				break;

			case 3:
				p = (GameCanvas.speedCurveD[slot][racerStats[slot][2]] - 7 + speedBias) << 11;
				break;

			case 4:
				p = (GameCanvas.speedCurveE[slot][racerStats[slot][2]] - 7 + speedBias) << 11;
				break;

			case 5:
				p = (GameCanvas.speedCurveF[slot][racerStats[slot][2]] - 7 + speedBias) << 11;
				break;

			case 6:
				p = (GameCanvas.speedCurveG[slot][racerStats[slot][2]] - 7 + speedBias) << 11;
				break;

			case 7:
				p = (GameCanvas.speedCurveH[slot][racerStats[slot][2]] - 7 + speedBias) << 11;
				break;

			case 8:
				p = (GameCanvas.speedCurveI[slot][racerStats[slot][2]] - 7 + speedBias) << 11;
				break;

			default:
				break;
		}

		if(life == 0)
			p = 0;

		if(dazedState > 0)
		{
			boolean flag = false;

			// State 2 holds speedBias at -70 until the daze expires, dazedState times 1000 after
			// dazedSince; reaching segment 100 ends any daze.
			if(dazedState == 2)
			{
				flag = true;
				speedBias = -70;
			}
			dazedState = (GameCanvas.now() - dazedSince > dazedState * 1000 ? 0
			        : dazedState);
			if(flag && dazedState == 0)
			{
				speedBias = 0;
			}
			if(segment == 100)
			{
				dazedState = 0;
				speedBias = 0;
			}
		}
		// After the final lap the AI stops when the randomRange(1, 4) roll equals its segment.
		if(lap > GameCanvas.finalLap && GameCanvas.randomRange(1, 4) == segment)
			p = 0;

		// Far ahead of the player (beyond 6500), or more than 500 behind when playerLevel is 5,
		// the AI rolls an item at segments 15, 65, 115 and 165; team 1 above level 5 also rolls at
		// 40, 90, 140 and 190.
		if(((d < -500 && GameCanvas.playerLevel == 5) || d > 6500) && (segment == 15 || segment == 65 || segment == 115 || segment == 165))
			chooseAction(this);

		if(GameCanvas.levelIndex > 5 && team == 1 && (segment == 40 || segment == 90 || segment == 140 || segment == 190))
			chooseAction(this);

		// A stunned AI keeps its previous target speed.
		if(!stunned)
			targetSpeed = p;

		// Team 1 aims relative to the player, other teams relative to their rival.
		if(team == 1)
			chooseMode(d, 1);
		else
			chooseMode(d1, 1);

		if(lastAction != -1 && GameCanvas.enemyItemSprites[slot].finished)
		{
			lastAction = -1;
		}
		drive(deltaTime, steerTarget, false);
		if(hurtTimer > 0)
			hurtTimer--;
	}

	/**
	 * pz is the distance ahead of the reference racer. Any pz above -2000 resets aimMode to 0, so
	 * only AIs more than 2000 behind keep a mode. The bands 0 to 1000, 1000 to 2000 and below
	 * -8000 then pick new modes at random, with mode widening the first roll's range.
	 */
	private void chooseMode(int pz, int mode)
	{
		if(pz < 50 && pz > -50)
		{
			aimMode = 0;
		}
		else if(pz > -2000)
		{
			aimMode = 0;
		}

		// Beyond ±950 the AI steers back toward the centre, and beyond ±1100 it is clamped.
		if(posY > 950)
		{
			if(posY > 1100)
				posY = 1100;
			steerTarget = -100;
		}
		else if(posY < -950)
		{
			if(posY < -1100)
				posY = -1100;
			steerTarget = 100;
		}

		if(pz < 1000 && pz > 0 && aimMode == 0)
		{
			speedBias = 0;
			if(GameCanvas.randomRange(0, 100 * mode) > 80)
			{
				aimMode = 1;
			}
			else if(GameCanvas.randomRange(0, 100) <= 30)
			{
				if(GameCanvas.randomRange(0, 100) > 5)
					aimMode = 2;
			}
			else
			{
				aimMode = 3;
			}
		}
		else if(pz < 2000 && pz > 1000 && aimMode == 0)
		{
			if(GameCanvas.randomRange(0, 100 * mode) > 65)
			{
				aimMode = 5;
			}
			else if(GameCanvas.randomRange(0, 100) <= 30)
			{
				if(GameCanvas.randomRange(0, 100) > 5)
					aimMode = 4;
			}
			else
			{
				aimMode = 3;
			}
		}
		else if(pz < -8000 && aimMode == 0)
		{
			if(GameCanvas.randomRange(0, 100 * mode) > 40)
			{
				aimMode = 4;
			}
			else
			{
				aimMode = 3;
			}
		}

		if(pendingAction != -1 && life != 0)
		{
			// A pending item fires when the roll exceeds 50; racers drawn small use the smaller
			// animation variants through offset.
			if(GameCanvas.randomRange(0, 100) > 50)
			{
				int offset = 0;

				if(screenScale > 800 && screenScale < 2000)
				{
					offset = 1;
				}
				else if(screenScale < 800)
				{
					offset = 2;
				}

				switch(pendingAction)
				{
					case 0:
						useItem(0, 19, GameCanvas.enemyItemSprites[slot]);
						break;

					case 1:
						useItem(1, 24, GameCanvas.enemyItemSprites[slot]);
						break;

					case 3:
						useItem(3, 7 + offset, GameCanvas.enemyItemSprites[slot]);
						break;

					case 4:
						useItem(4, 1 + offset, GameCanvas.enemyItemSprites[slot]);
						break;

					case 5:
						useItem(5, 20, GameCanvas.enemyItemSprites[slot]);
						break;

					case 6:
						useItem(6, 21, GameCanvas.enemyItemSprites[slot]);
						break;

					case 7:
						useItem(7, 7 + offset, GameCanvas.enemyItemSprites[slot]);
						break;

					case 8:
						useItem(8, 4 + offset, GameCanvas.enemyItemSprites[slot]);
						break;

					case 9:
						useItem(9, 10, GameCanvas.enemyItemSprites[slot]);
						break;

					case 10:
						useItem(10, 13, GameCanvas.enemyItemSprites[slot]);
						break;

					default:
						break;
				}

				pendingAction = -1;
				actionWait = 0;
			}
			// actionWait counts calls with an item pending, starting again from 1 on the call that
			// fires it.
			actionWait++;
		}
		applyAim();
	}

	/**
	 * Mode 1 steers toward the lateral position of the player (team 1) or the rival, mode 2 steers
	 * away from the player, mode 3 drives straight. Modes 4 and 5 only change speedBias and keep
	 * the previous steering: rating 2 gives 21 in mode 4 and -14 in mode 5.
	 */
	private void applyAim()
	{
		switch(aimMode)
		{
			case 1:
				if(posY < (team == 1 ? GameCanvas.player.posY
				        : GameCanvas.enemies[rivalIndex].posY))
				{
					steerTarget = 100;
					return;
				}
				if(posY > (team == 1 ? GameCanvas.player.posY
				        : GameCanvas.enemies[rivalIndex].posY))
				{
					steerTarget = -100;
					return;
				}
				steerTarget = 0;
				return;

			case 2:
				if(posY < GameCanvas.player.posY)
				{
					steerTarget = -100;
					return;
				}
				if(posY > GameCanvas.player.posY)
				{
					steerTarget = 100;
					return;
				}
				break;

			case 3:
				if(speedBias != -70)
					speedBias = 0;
				steerTarget = 0;
				return;

			case 4:
				speedBias = 17 + 2 * (4 - racerStats[slot][2]);
				break;

			case 5:
				speedBias = -10 - 2 * (4 - racerStats[slot][2]);
				return;

			default:
				break;
		}
	}

	/**
	 * Draws the current step's frame (frameValue) at x, y, relative to the camera unless fixed.
	 * Parts with flag 4 are moved left by their height unless mirrored in x, and up by their width
	 * when mirrored in y.
	 */
	public final void draw(Graphics g, boolean fixed)
	{
		if((this.flags & 1) != 0)
			return;

		int drawX = this.x;
		int drawY = this.y;
		if(!fixed)
		{
			drawX -= GameCanvas.cameraX;
			drawY -= GameCanvas.cameraY - GameCanvas.cameraOffset;
		}

		int imageW = 0;
		int imageH = 0;
		Image srcImage = null;
		ImageBank srcBank = null;

		if(useBank)
			srcBank = bank;
		else if(useImage)
		{
			srcImage = this.image;
			imageW = srcImage.getWidth();
			imageH = srcImage.getHeight();
		}

		int sx = 0;
		int sy = 0;
		int sw = 0;
		int sh = 0;
		byte parts[] = frameParts[shapeIndex];
		byte regionTable[] = moduleRects[shapeIndex];

		short start = frameOffsets[shapeIndex][frameValue];
		short end = frameOffsets[shapeIndex][frameValue + 1];

		for(int p = start; p < end; p += 4)
		{
			int module = parts[p] & 0xff;
			int rawFlag = parts[p + 3] & 0xff;

			if(useBank)
			{
				int sizeIdx = module * 2;
				sw = srcBank.sizes[sizeIdx] & 0xff;
				sh = srcBank.sizes[sizeIdx + 1] & 0xff;
			}
			else if(useImage)
			{
				module <<= 2;
				sx = regionTable[module] & 0xff;
				sy = regionTable[module + 1] & 0xff;
				sw = regionTable[module + 2] & 0xff;
				sh = regionTable[module + 3] & 0xff;
			}

			int relX = drawX + offsetX;
			int relY = drawY + offsetY;

			int destX;
			if((flip & 1) != 0)
			{
				destX = relX - parts[p + 2];
				rawFlag ^= 1;
			}
			else
			{
				destX = relX + parts[p + 2];
			}

			int destY;
			if((flip & 2) != 0)
			{
				destY = relY - parts[p + 1];
				rawFlag ^= 2;
			}
			else
			{
				destY = relY + parts[p + 1];
			}

			int clipW;
			int clipH;
			if((rawFlag & 4) != 0)
			{
				if((rawFlag & 1) == 0)
					destX -= sh;
				if((rawFlag & 2) != 0)
					destY -= sw;
				clipW = sh;
				clipH = sw;
			}
			else
			{
				clipW = sw;
				clipH = sh;
			}

			int rotate;
			switch(rawFlag)
			{
				case 1:
					rotate = 2;
					break;
				case 2:
					rotate = 1;
					break;
				case 3:
					rotate = 3;
					break;
				default:
					rotate = 0;
					break;
			}

			if(useBank)
			{
				// In fixed mode without a set clip, the clip already on g is kept.
				if(fixed)
				{
					if(clipOn)
						g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				}
				else if(clipOn)
					g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				else
					g.setClip(destX, destY, clipW, clipH);

				srcBank.drawFrame(g, module, destX, destY, rotate);
			}
			else if(useImage)
			{
				if(sx + sw > imageW)
					sw = imageW - sx;
				if(sy + sh > imageH)
					sh = imageH - sy;
				if(sw > 0 && sh > 0)
				{
					if(clipOn)
						g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
					else
						g.setClip(destX, destY, clipW, clipH);

					g.drawRegion(srcImage, sx, sy, sw, sh, rotate, destX, destY, 20);
				}
			}
		}
	}

	/**
	 * Runs down crash and bump timers. A crashed player slows until the race ends; a crashed AI
	 * keeps pace with the player and recovers or is retired once left behind.
	 */
	final void updateCrash(int deltaTime)
	{
		if(destroyed)
		{
			if(crashTimer > deltaTime)
				crashTimer -= deltaTime;
			else
				crashTimer = 0;

			if(kind == 1)
			{
				// The player loses deltaTime * 3 / 2 parts in 4096 of speed and steer per tick:
				// deltaTime 100 removes 150 / 4096 of each.
				speed += Math.min(Math.max(deltaTime * 3 >> 1, 0), 4096) * (0 - speed) >> 12;
				steer += Math.min(Math.max(deltaTime * 3 >> 1, 0), 4096) * (0 - steer) >> 12;
				// Once slow, straight, grounded and out of crash time, the end timer starts and
				// the screen changes.
				if(speed < 11377 && Math.abs(steer) < 50 && airHeight == 0 && crashTimer == 0)
				{
					GameCanvas.endTimer = 400;
					GameCanvas.changeScreen(39, 35);
					return;
				}
			}
			else
			{
				// A crashed AI moves at 28/32 of the player's speed until it is one segment
				// behind, then recovers, or is retired if it is kind 2.
				speed = GameCanvas.player.speed * 28 >> 5;
				if(speed < 0)
					speed = 0;
				if(trackDistance(GameCanvas.player) < -PACKED_SCALE)
				{
					stunned = false;
					destroyed = false;
					if(kind == 2)
					{
						active = false;
						return;
					}
				}
			}
		}
		else if(crashTimer > 0)
		{
			// Without a crash, the timer only ends a bump stun; non-players also return to the
			// neutral pose.
			crashTimer -= deltaTime;
			if(crashTimer <= 0)
			{
				stunned = false;
				if(kind != 1)
				{
					steerDir = 0;
					pose = NEUTRAL_POSE;
				}
			}
		}
	}

	private void resetTimers()
	{
		// Restores the wall damage value in column 0 from column 1.
		racerStats[slot][0] = racerStats[slot][1];
	}

	/**
	 * Walks every segment crossed since prevSegment, wrapping at trackInfo[18]. For kind 1 it
	 * handles shape obstacles and spawns items 20 segments ahead into the 20-entry blockPool;
	 * afterwards it applies the road-edge walls.
	 */
	final void scanTrack()
	{
		if(destroyed)
			return;
		short width_L = tuning[6 + steerDir];
		short width_R = tuning[6 - steerDir];
		int our_l = posY - width_L;
		int our_r = posY + width_R;

		int i = prevSegment;
		while(i != segment)
		{
			i = (i + 1) % GameCanvas.trackInfo[18];
			short opcode = GameCanvas.trackObjects[i];
			int opcode_high = opcode & 0xf000;

			if(kind == 1)
			{
				if(opcode_high == 0x3000)
				{
					System.out.println("F3D!!!!");
					// Shape data comes in coordinate pairs, and opcode bit 0x800 swaps and negates
					// them. A pair that overlaps this racer's span pushes it out of the nearer
					// side when that overlap is under 100 and bumps it.
					short[] meshData = GameCanvas.shapes[opcode & 0x7FF];
					if (meshData == null)
					{
						return;
					}
					
					boolean flipped = (opcode & 0x800) != 0;
						
					for (int k = 0, n = meshData.length; k < n; k += 2)
					{
						int x = meshData[k];
						int y = meshData[k+1];
						
						if (flipped)
						{
							int tmp = x;
							x = -y;
							y = -tmp;
						}
						
						int dx = y - our_l;
						int dy = our_r - x;
						
						if(dx > 0 && dy > 0)
						{
							if(dx < 100)
							{
								posY = y + width_L;
								prevPosY = posY;
								applyAction(1);
							}
							else if(dy < 100)
							{
								posY = x - width_R;
								prevPosY = posY;
								applyAction(2);
							}
							else
							{
								advance(-posZ + (segment - i << 10));
							}
						}
					}
				}

				short itemL = GameCanvas.leftItems[i];
				short itemR = GameCanvas.rightItems[i];
				// No items are spawned in the last 50 segments of the final lap.
				if(itemL >= 0 && (lap < GameCanvas.finalLap || i + 50 < GameCanvas.trackInfo[18]))
				{
					// Left items sit relative to the left edge, -trackInfo[8], and right items to
					// the right edge.
					int bX = GameCanvas.leftItemX[i] - GameCanvas.trackInfo[8];
					for(int a = 0; a < 20; a++)
						if(!GameCanvas.blockPool[a].active)
						{
							Sprite sp = GameCanvas.blockPool[a];
							sp.active = true;
							sp.stunned = false;
							sp.segment = i + 20;
							sp.lap = lap;
							if(sp.segment >= GameCanvas.trackInfo[18])
							{
								sp.segment -= GameCanvas.trackInfo[18];
								sp.lap++;
							}
							sp.posZ = 0;
							sp.posY = bX;
							sp.airHeight = 100;
							sp.prevSegment = sp.segment;
							sp.prevPosZ = sp.posZ;
							sp.prevPosY = sp.posY;
							sp.prevLap = sp.lap;
							// Item codes from 20 up map to animations from 12 up.
							sp.setAnimation(12 + itemL - 20);
							sp.itemKind = itemL;
							sp.mapIndex = i;
							sp.sizeClass = 1;
							break;
						}
				}

				if(itemR >= 0 && (lap < GameCanvas.finalLap || i + 50 < GameCanvas.trackInfo[18]))
				{
					int bX = GameCanvas.rightItemX[i] + GameCanvas.trackInfo[8];
					for(int a = 0; a < 20; a++)
						if(!GameCanvas.blockPool[a].active)
						{
							Sprite sp = GameCanvas.blockPool[a];
							sp.active = true;
							sp.stunned = false;
							sp.segment = i + 20;
							sp.lap = lap;
							if(sp.segment >= GameCanvas.trackInfo[18])
							{
								sp.segment -= GameCanvas.trackInfo[18];
								sp.lap++;
							}
							sp.posZ = 0;
							sp.posY = bX;
							sp.airHeight = 100;
							sp.prevSegment = sp.segment;
							sp.prevPosZ = sp.posZ;
							sp.prevPosY = sp.posY;
							sp.prevLap = sp.lap;
							sp.setAnimation(12 + itemR - 20);
							sp.itemKind = itemR;
							sp.mapIndex = i;
							sp.sizeClass = 1;
							break;
						}
				}

				// Negative track codes spawn nothing; those with a high nibble below 0xf are the
				// marker and countdown codes handled below.
				if(opcode < 0 && opcode_high == 0xf000)
					continue;

				if(opcode >= 0 && opcode_high == 0)
				{
					if(lap >= GameCanvas.finalLap && i + 50 >= GameCanvas.trackInfo[18])
						continue;

					short bY = GameCanvas.objectX[i];
					int toggle = 0;
					for(int b = 0; b < 20; b++)
						if(!GameCanvas.blockPool[b].active)
						{
							Sprite sp = GameCanvas.blockPool[b];
							sp.active = true;
							sp.stunned = false;
							sp.segment = i + 20;
							sp.lap = lap;
							if(sp.segment >= GameCanvas.trackInfo[18])
							{
								sp.segment -= GameCanvas.trackInfo[18];
								sp.lap++;
							}
							sp.posZ = 0;
							// Codes 4 and 10 spawn three copies at bY, bY - 700 and bY + 700;
							// other codes spawn one.
							sp.posY = bY + (toggle > 0 ? ((toggle % 2 == 0 ? 1 : -1) * 700) : 0);
							sp.airHeight = 100;
							sp.prevSegment = sp.segment;
							sp.prevPosZ = sp.posZ;
							sp.prevPosY = sp.posY;
							sp.prevLap = sp.lap;
							sp.setAnimation(opcode);
							sp.itemKind = opcode;
							sp.mapIndex = i;
							sp.sizeClass = 1;
							toggle++;
							if(toggle == (opcode != 4 && opcode != 10 ? 1 : 3))
								break;
						}
					continue;
				}

				if(opcode_high == 0x8000)
				{
					if(airHeight == 0)
						applyAction(4);
					continue;
				}

				if(opcode_high == 0x5000)
					continue;

				if(opcode_high == 0xb000 && lap <= GameCanvas.finalLap)
				{
					GameCanvas.setCountdown(opcode & 0xfff);
				}
			}
		}

		if(!destroyed && offRoad != 0)
		{
			// The low two bits of dirs tell which sides have a wall: 1 left, 2 right, 3 both.
			int walls = GameCanvas.dirs[segment] & 3;
			boolean wallLeft = walls == 3 || walls == 1;
			boolean wallRight = walls == 3 || walls == 2;
			if(kind == 1)
			{
				// The player is snapped back inside the limit and bumped away from the wall.
				if(offRoadSide == 1 && wallLeft)
				{
					posY = leftLimit() + width_L;
					applyAction(1);
				}
				if(offRoadSide == 2 && wallRight)
				{
					posY = rightLimit() - width_R;
					applyAction(2);
					return;
				}
			}
			else if(stunned && ((offRoad == 1 && offRoadSide == 1 && wallLeft) || (offRoad == 1 && offRoadSide == 2 && wallRight) ||
			        offRoad == 2))
			{
				// A stunned AI at a wall, or fully off the road, takes the damage from wallDamage.
				applyDamage(wallDamage());
			}
		}
	}

	/**
	 * Wall damage: 100 for kinds 1 and 3 and for objects without a slot, otherwise
	 * racerStats[slot][0].
	 */
	private int wallDamage()
	{
		if(kind == 1)
			return 100;
		if(kind == 3)
			return 100;
		if(slot >= 0)
			return racerStats[slot][0];
		return 100;
	}

	/**
	 * A negative dmg heals and is never absorbed, while a shield absorbs one non-negative hit.
	 * Life is clamped to maxLife; reaching zero destroys the object, zeroes a kind 2's rating,
	 * clears extraLives and starts a fade. Objects already at zero ignore both.
	 */
	private void applyDamage(int dmg)
	{
		if(life <= 0)
			return;
		if(shield >= 1 && dmg >= 0)
		{
			shield--;
		}
		else
		{
			life -= dmg;
			hurtTimer = 10;
		}

		if(life <= 0)
		{
			life = 0;
			if(kind == 2)
			{
				racerStats[slot][2] = 0;
			}
			destroyed = true;
			GameCanvas.extraLives = 0;
			GameCanvas.startFade();
		}
		else if(life >= maxLife)
		{
			life = maxLife;
		}
		if(shield < 0)
		{
			shield = 0;
		}
	}

	/**
	 * Projects this object through camera slice idx: depth, x and y each grow linearly with posZ
	 * from a per-slice base, and perspective divides by depth around screen x 120 and horizonY.
	 * Example: sizeClass 1 at depth 4096 gives size 1200, while depth 1024 gives 4800, capped to
	 * 3000. Returns false, leaving the screen values unchanged, when depth is not positive.
	 */
	final boolean projectPoint(int idx)
	{
		int depth;
		if((depth = (GameCanvas.projDepthStep[idx] * posZ >> 12) + GameCanvas.projDepthBase[idx]) <= 0)
		{
			return false;
		}
		int tx = (GameCanvas.projXStep[idx] * posZ >> 12) + posY + GameCanvas.projXBase[idx];
		int ty = (GameCanvas.projYStep[idx] * posZ >> 12) + GameCanvas.projYBase[idx];

		int sx = 120 + tx * GameCanvas.focalLength / depth;
		int sy = GameCanvas.horizonY - ty * GameCanvas.focalLength / depth;

		int size = (600 + (sizeClass == 1 ? 600 : 150) << 12) / depth;
		this.screenX = sx;
		this.screenY = sy;
		// On screens 35, 48 and 49 kind 1 is never drawn below y 298.
		if(kind == 1 && (GameCanvas.currentScreen == 35 || GameCanvas.currentScreen == 48 || GameCanvas.currentScreen == 49))
			this.screenY = this.screenY > 298 ? 298 : this.screenY;
		if(size > 3000)
		{
			size = 3000;
		}
		this.screenScale = size;
		return true;
	}
}
