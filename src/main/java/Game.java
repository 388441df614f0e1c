/*
 * Runs the game as a canvas driven by its own thread: loadStage reads sprite sheets, the map,
 * behaviour scripts and the object and event list from resources, and tick then updates every
 * sprite's behaviour and animation, eases the camera after the hero and handles restart and stage
 * advance, at about fifteen ticks a second. Nearly all state is static and shared with Sprite and
 * the tests, and loadStage must run before tick or paint because it sets player, map, the sheets
 * and the one-shot pools. Sprites leave play by being nulled in removeSprite and are compacted at
 * the start of the next tick, where countPools also re-sorts each pool so its free sprites follow
 * those in play. Key callbacks only set bits, which tick turns into inputs that are masked off
 * while the game is locked. fireEvent maps event ids onto the alarm, group switches and stage
 * clear.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class Game extends Canvas implements Runnable, PlayerListener
{
	// Key bits. checkTriggers pairs keyGrabLeft/keyGrabRight and keyKickLeft/keyKickRight by facing.
	public static final int keyLeft = 1, keyRight = 2, keyUp = 4, keyDown = 8, keyJump = 16, keyFire = 32,
		keyGrabLeft = 64, keyGrabRight = 128, keyKickLeft = 256, keyKickRight = 512;

	// Per-stage tables, indexed by stage. baseScripts are the enemies' script ids, the altScripts
	// tables the devices' first script ids.
	public static final int[][] baseScripts = {
		{ 1, 1, 1, 1, 1, 1, 1, 1 },
		{ 2, 2, 2, 2, 2, 2, 2, 2 },
		{ 3, 3, 3, 3, 3, 3, 3, 3 },
		{ 4, 4, 4, 4, 4, 4, 4, 4 },
		{ 5, 5, 5, 5, 5, 5, 5, 5 } };
	public static final int[] altScripts = { 1, 1, 1, 1, 1, 1, 1, 1 };
	public static final int[] altScriptsB = { 1, 1, 1, 1, 1, 1, 1, 1 };
	public static final int[] altScriptsC = { 1, 1, 1, 1, 1, 1, 1, 1 };
	public static final int[] altScriptsD = { 1, 1, 1, 1, 1, 1, 1, 1 };
	public static final int[] altScriptsE = { 1, 1, 1, 1, 1, 1, 1, 1 };
	public static final int[] scoreRates = { 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000 };
	public static final int[] shiftA = { 1, 1, 1, 1, 1, 1, 1, 1 };
	public static final int[] shiftB = { 0, 0, 0, 0, 0, 0, 0, 0 };
	public static final boolean[] dropFlags = { true, true, true, true, true, true, true, true };
	public static byte tileBank = 0, spriteBank = 0;

	/**
	 * The single instance, set by the constructor, through which static code reaches the display
	 * and registers as the sound listener.
	 */
	public static Game state;
	public int mode, flags;
	public Display display;
	public Thread thread;
	public boolean running;

	public static int stage;
	public static SpriteSheet[] sheets = new SpriteSheet[19];
	public static TileMap map;
	public static Sprite player;
	public static Sprite[] sprites = new Sprite[128];
	/**
	 * Parallel to sprites: the draw layer of each list entry. paint draws only layers 0 to 3.
	 */
	public static int[] spriteLayers = new int[128];
	public static int spriteCount;
	public static Random random = new Random();
	/**
	 * camX and camY are in 8.8 fixed point, like sprite positions (pixels shifted left by 8). hold
	 * counts down the ticks left before a locked game restarts.
	 */
	public static int camX, camY, animPhase, hold, score;
	/**
	 * keysHeld and keysPressed are written by the key callbacks. inputs and inputsPressed are
	 * their per-tick snapshots that sprites read.
	 */
	public static int inputs, inputsPressed, inputMask, keysHeld, keysPressed;
	public static boolean locked, alarm, hasMood = true, cleared;
	public static int[] hudFlags = new int[2];
	public static int[] stats = new int[4];
	public static int stepX, stepY, stepXDefault = -1, stepYDefault = -1;
	// The stage's events: id, action (1 alarm on, 2 alarm off, 3 switch a group, 4 clear), argument.
	public static int[] events = new int[0];

	/**
	 * Pools of reusable one-shot sprites (type 42). After countPools, each count is how many of
	 * its pool are in play, and those sprites sit at the front of the pool.
	 */
	public static Sprite[] bloods, impacts, moods, waters, explosions, flames;
	public static int bloodCount, impactCount, moodCount, waterCount, explosionCount, flameCount;

	public static Player sound;
	/**
	 * While a sound plays, a request with a lower priority is dropped. A request with an equal or
	 * higher priority replaces the sound.
	 */
	public static int soundPriority;
	public static boolean soundPlaying;

	public Game(Display display)
	{
		state = this;
		this.display = display;
		setFullScreenMode(true);
		loadStage();
	}

	public static InputStream open(String name)
	{
		return Game.class.getResourceAsStream(name);
	}

	public final void loadStage()
	{
		// A fresh list drops every sprite of the previous stage. spriteLayers is not cleared,
		// because addSprite overwrites each entry it uses.
		sprites = new Sprite[128];
		spriteCount = 0;
		mode = 1;
		locked = alarm = cleared = false;
		hold = 0;

		// Sheet slot i is read from resource /s<i>; slots without a resource stay empty.
		for (int i = 0; i < sheets.length; i++)
		{
			InputStream in = open("/s" + i);
			sheets[i] = null;

			if (in != null)
			{
				sheets[i] = new SpriteSheet(i);
				sheets[i].readHeader(in);
				sheets[i].reset();
			}
		}

		map = new TileMap();
		map.load(open("/m" + stage), 2, 0);
		// The view is 112 by 120 pixels. paint's HUD and playEffect's on-screen test rely on these
		// same bounds.
		map.init(112, 120, new SpriteSheet[] { sheets[0], sheets[12] });
		// The view sits 9 pixels right of and 5 pixels below the canvas corner, and paint offsets
		// sprites by the same (9, 5). This leaves a border for the HUD.
		map.originX = 9;
		map.originY = 5;
		map.dirty = true;
		Sprite.cellWidth = map.tileW;
		Sprite.cellHeight = map.tileH;

		// Kind runs -7, 1, 9, 17, 25, 33, 41, which gives set 0 and then kind + stage. For stage 2
		// that loads /f0, /f3, /f11, /f19, /f27, /f35 and /f43. The largest set index is 41 + 7 =
		// 48, inside the 49 slots.
		Sprite.scriptSets = new byte[49][][];
		// Set 0 is the hero's; the others are grouped by kind, eight per kind and indexed by stage.
		for (int kind = -7; kind < 49; kind += 8)
		{
			int set = (kind < 0) ? 0 : kind + stage;
			InputStream in = open("/f" + set);

			if (in != null)
				Sprite.loadScripts(in, set);
		}

		bloods = pool(8, 7);
		impacts = pool(8, 3);
		moods = pool(8, 9);
		waters = pool(3, 8);
		explosions = pool(15, 10);
		flames = pool(5, 11);
		// No pooled sprite is in the fresh list yet, so every count starts at 0.
		countPools();

		// Object list: a count byte, then per object its type, sheet slot, data count and that many
		// little-endian 16-bit data values; then an event count and 4-byte events (id as 2 bytes,
		// action, argument).
		try
		{
			InputStream in = open("/o" + stage);
			int n = in.read();

			for (int i = 0; i < n; i++)
			{
				int type = in.read();
				int slot = in.read();
				int[] data = new int[in.read()];

				for (int j = 0; j < data.length; j++)
					data[j] = (short) ((in.read() & 255) | ((in.read() & 255) << 8));

				Sprite sp = new Sprite(sheets[slot], type, data, 1);

				if (type == 1)
					player = sp;

				// Only the object's non-null children are added here, each on layer 1.
				for (int j = 0; sp.children != null && j < sp.children.length; j++)
					if (sp.children[j] != null)
						addSprite(sp.children[j], 1);
			}

			// Unlike the object data, event ids are not sign-extended, so they range from 0 to
			// 65535.
			events = new int[in.read() * 3];

			for (int i = 0; i < events.length; i += 3)
			{
				events[i] = (in.read() & 255) | ((in.read() & 255) << 8);
				events[i + 1] = in.read();
				events[i + 2] = in.read();
			}
		} catch (Exception e) {}

		// The camera starts exactly where followCamera aims, with the hero 56 pixels right of and
		// 80 pixels below the view's corner, so a stage opens without easing.
		camX = player.posX - (56 << 8);
		camY = player.posY - (80 << 8);
	}

	public static Sprite[] pool(int n, int slot)
	{
		Sprite[] pool = new Sprite[n];

		for (int i = 0; i < n; i++)
			pool[i] = new Sprite(sheets[slot], 42, null, -1);

		return pool;
	}

	public static int indexOf(Sprite sp)
	{
		for (int i = 0; i < spriteCount; i++)
			if (sprites[i] == sp)
				return i;

		return -1;
	}

	// Moves the pool's sprites in play to its front, so that pool[count] is a free one.
	public static int countPool(Sprite[] pool)
	{
		int n = 0;

		for (int i = 0; i < pool.length; i++)
		{
			if (indexOf(pool[i]) >= 0)
			{
				Sprite sp = pool[i];
				pool[i] = pool[n];
				pool[n++] = sp;
			}
		}

		return n;
	}

	public static void countPools()
	{
		bloodCount = countPool(bloods);
		impactCount = countPool(impacts);
		moodCount = countPool(moods);
		waterCount = countPool(waters);
		explosionCount = countPool(explosions);
		flameCount = countPool(flames);
	}

	public static void addSprite(Sprite sp, int layer)
	{
		// Adding a sprite already in the list does nothing. Once the list holds 128 sprites,
		// further adds are dropped silently.
		if (indexOf(sp) >= 0 || spriteCount >= sprites.length)
			return;

		sprites[spriteCount] = sp;
		spriteLayers[spriteCount++] = layer;
	}

	public static void removeSprite(Sprite sp)
	{
		int i = indexOf(sp);

		// The slot is nulled rather than shifted, so the indices of a running tick loop stay
		// valid. tick skips the null and compacts the list on the next tick.
		if (i >= 0)
			sprites[i] = null;

		// A one-shot starts afresh when it is next used.
		if (sp.spriteType == 42)
		{
			sp.flags = 0;
			sp.init(42, null, -1);
		}
	}

	public final void tick()
	{
		// Sprites removed during the last tick leave the list.
		int n = 0;
		// Compaction keeps the list order and moves each sprite together with its layer.
		for (int i = 0; i < spriteCount; i++)
		{
			if (sprites[i] != null)
			{
				spriteLayers[n] = spriteLayers[i];
				sprites[n++] = sprites[i];
			}
		}
		for (int i = n; i < spriteCount; i++)
			sprites[i] = null;
		spriteCount = n;
		// Counting after compaction lets the pools see the sprites removed during the last tick as
		// free.
		countPools();

		inputMask = locked ? 0 : -1;
		inputs = keysHeld & inputMask;
		inputsPressed = keysPressed & inputMask;
		// Clearing keysPressed here makes a press count for exactly one tick, even when the key
		// was released before that tick.
		keysPressed = 0;

		// spriteCount is re-read on every pass, so a sprite appended by addSprite during this loop
		// is updated in the same tick.
		for (int i = 0; i < spriteCount; i++)
		{
			Sprite sp = sprites[i];
			if (sp == null)
				continue;

			Sprite.updateBehavior(sp);

			if (sp == player && (sp.flags & 0x200) != 0)
				sp.aimAndFire();

			Sprite.advanceFrame(sp);
		}

		followCamera();
		animPhase++;

		// fireEvent 1001 sets hold to 60, so 60 ticks later the stage reloads, and loadStage
		// unlocks the game.
		if (hold > 0 && --hold == 0 && locked)
			loadStage();

		// The stage advances only if resource /m<stage> exists. Otherwise play wraps to stage 0;
		// for example, stage 4 without /m5 goes to stage 0.
		if (cleared)
		{
			stage++;
			if (Game.class.getResource("/m" + stage) == null)
				stage = 0;
			loadStage();
		}
	}

	public static void followCamera()
	{
		// The camera eases towards the hero, a third of the distance a tick.
		camX += (player.posX - (56 << 8) - camX) / 3;
		camY += (player.posY - (80 << 8) - camY) / 3;
		map.scrollTo(camX >> 8, camY >> 8);
		// The camera is read back from the map, so whatever scroll position scrollTo settles on is
		// kept, and the sub-pixel part is dropped.
		camX = map.scrollX << 8;
		camY = map.scrollY << 8;
	}

	protected void paint(Graphics g)
	{
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());

		map.paintMap(g);
		SpriteSheet.setGraphics(g);

		// Layer 0 is drawn first, so higher layers cover lower ones. Within a layer, sprites are
		// drawn in list order.
		for (int layer = 0; layer < 4; layer++)
			for (int i = 0; i < spriteCount; i++)
				if (sprites[i] != null && spriteLayers[i] == layer)
					sprites[i].draw(camX - (9 << 8), camY - (5 << 8));

		// HUD in the border: energy and air above the view, ammo and spare clips below it.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xFF2020);
		// The red bar is one pixel per unit of the hero's countdown, and a negative countdown
		// draws nothing.
		g.fillRect(9, 1, player.countdown > 0 ? player.countdown : 0, 3);
		g.setColor(0x40A0FF);
		// The blue bar ends at x = 121 and grows leftward. For example, params[7] = 90 fills x 91
		// to 120.
		g.fillRect(121 - player.params[7] / 3, 1, player.params[7] / 3, 3);
		g.setColor(0xFFFF00);
		// Each ammo unit is a 3-pixel square at a 4-pixel pitch from the left. Spare clips run
		// from x = 118 leftward.
		for (int i = 0; i < player.params[5]; i++)
			g.fillRect(9 + i * 4, 126, 3, 3);
		g.setColor(0xFFFFFF);
		for (int i = 0; i < player.params[6]; i++)
			g.fillRect(118 - i * 4, 126, 3, 3);
		g.drawString("" + score, 0, 130, Graphics.TOP | Graphics.LEFT);

		if (locked)
			g.drawString("game over", 65, 60, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Digit codes are checked before game actions, so the digit keys always give their own bits.
	 * Only other keys fall back to the arrow and fire actions, and an unmapped key gives 0, which
	 * changes nothing.
	 */
	public static int keyBit(int code, int action)
	{
		switch (code)
		{
			case KEY_NUM4: return keyLeft;
			case KEY_NUM6: return keyRight;
			case KEY_NUM2: return keyUp;
			case KEY_NUM8: return keyDown;
			case KEY_NUM5: return keyFire;
			case KEY_NUM0: return keyJump;
			case KEY_NUM1: return keyGrabLeft;
			case KEY_NUM3: return keyGrabRight;
			case KEY_NUM7: return keyKickLeft;
			case KEY_NUM9: return keyKickRight;
		}

		switch (action)
		{
			case LEFT: return keyLeft;
			case RIGHT: return keyRight;
			case UP: return keyUp;
			case DOWN: return keyDown;
			case FIRE: return keyFire;
		}

		return 0;
	}

	protected void keyPressed(int code)
	{
		int bit = keyBit(code, getGameAction(code));
		keysHeld |= bit;
		keysPressed |= bit;
	}

	protected void keyReleased(int code)
	{
		// Only the held bit is cleared. A press released before the next tick still shows in
		// keysPressed for that tick.
		keysHeld &= ~keyBit(code, getGameAction(code));
	}

	public final void start()
	{
		// A second start while running would otherwise create a second loop thread.
		if (running)
			return;

		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public final void stop()
	{
		// The loop ends after the iteration in progress, and the thread is not joined.
		running = false;
	}

	public void run()
	{
		while (running)
		{
			long t = System.currentTimeMillis();

			tick();
			repaint();
			serviceRepaints();

			try
			{
				// The loop aims at 66 ms per tick and sleeps at least 10 ms. For example, a 20 ms
				// tick sleeps 46 ms, and a 70 ms tick sleeps 10 ms.
				Thread.sleep(Math.max(10, 66 - (System.currentTimeMillis() - t)));
			} catch (InterruptedException e) {}
		}
	}

	public static int distance(int sq)
	{
		return sqrtInt(sq);
	}

	/**
	 * Example: for 10, r is 10, 5, 3 in turn, and the next step also gives 3, so the loop stops
	 * and returns 3.
	 */
	public static int sqrtInt(int sq)
	{
		// Integer square root by Newton's method, rounded down.
		if (sq <= 0)
			return 0;

		int r = sq, next = (r + 1) >> 1;

		while (next < r)
		{
			r = next;
			next = (r + sq / r) >> 1;
		}

		return r;
	}

	/**
	 * Each of the four bytes, alpha included, is blended on its own as a * percent / 100 + b *
	 * (100 - percent) / 100, with both terms floored. For example, 0xFF against 0x00 at 25 percent
	 * gives 63.
	 */
	public static int blendColor(int a, int b, int percent)
	{
		int color = 0;

		for (int shift = 0; shift < 32; shift += 8)
			color |= (((a >>> shift) & 255) * percent / 100 + ((b >>> shift) & 255) * (100 - percent) / 100) << shift;

		return color;
	}

	// The nearest other sprite with a flag of mask within two cells on the side sp faces.
	public static Sprite findTarget(Sprite sp, int mask)
	{
		Sprite best = null;
		// The reach is two cells in 8.8 units plus one, so a distance of exactly two cells still
		// counts. With 8-pixel cells the limit is 4097.
		int bestDist = (Sprite.cellWidth << 9) + 1;

		for (int i = 0; i < spriteCount; i++)
		{
			Sprite other = sprites[i];

			if (other == null || other == sp || (other.flags & mask) == 0)
				continue;

			// With facing flag 0x80 set, sprites to the right give a positive dx. Otherwise dx is
			// mirrored, and sprites behind give a negative dx and are skipped. A dx of 0 counts.
			int dx = ((sp.flags & 0x80) != 0) ? other.posX - sp.posX : sp.posX - other.posX;

			if (dx >= 0 && dx < bestDist)
			{
				best = other;
				bestDist = dx;
			}
		}

		return best;
	}

	public static void spawnFlame(int sheet)
	{
		flames[flameCount] = new Sprite(sheets[sheet], 42, null, -1);
	}

	public static void spawnFx(Sprite sp)
	{
		Sprite.setPosition(sp.posX, sp.posY, new Sprite(sheets[8], 42, null, 3));
	}

	public static void playSound(int id, int loops, int volume, int priority)
	{
		// A negative id requests silence and leaves any current sound playing.
		if (id < 0)
			return;

		try
		{
			if (soundPlaying && priority < soundPriority)
				return;

			if (sound != null)
				sound.close();

			// Sound id n is read from resource /n.wav.
			sound = Manager.createPlayer(open("/" + id + ".wav"), "audio/x-wav");
			sound.realize();

			// The volume control is optional on a device; without it the sound plays at its
			// default level.
			VolumeControl volumeControl = (VolumeControl) sound.getControl("VolumeControl");
			if (volumeControl != null)
				volumeControl.setLevel(volume);

			sound.setLoopCount(loops);
			sound.addPlayerListener(state);
			sound.start();
			soundPlaying = true;
			soundPriority = priority;
		} catch (Exception e) {}
	}

	public void playerUpdate(Player player, String event, Object data)
	{
		// Events from a player that has already been replaced are ignored.
		if (player == sound && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.CLOSED.equals(event)))
			soundPlaying = false;
	}

	public static void playEffect(Sprite sp, int strength)
	{
		// Vibration happens only when the sprite is inside the 112 by 120 view, for strength * 100
		// ms.
		int x = (sp.posX - camX) >> 8;
		int y = (sp.posY - camY) >> 8;

		if (x >= 0 && x < 112 && y >= 0 && y < 120 && state.display != null)
			state.display.vibrate(strength * 100);
	}

	public static void fireEvent(int id, Sprite sp)
	{
		// The hero is down: the game is locked and held, then the stage starts again.
		if (id == 1001)
		{
			locked = true;
			hold = 60;
			return;
		}

		// Every table entry with this id runs, in table order, and an id with no entry does
		// nothing.
		for (int i = 0; i < events.length; i += 3)
		{
			if (events[i] != id)
				continue;

			switch (events[i + 1])
			{
				case 1: alarm = true; break;
				case 2: alarm = false; break;
				case 3:
					for (int j = 0; j < spriteCount; j++)
						if (sprites[j] != null && sprites[j].group == events[i + 2])
							sprites[j].flags ^= 1;
					break;
				case 4: cleared = true; break;
			}
		}
	}
}
