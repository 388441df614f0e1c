import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.microemu.app.Headless;

// Starts the game once through its MIDlet in MicroEmulator's headless device, then stops its
// loop so that each test drives the ticks and keys of a freshly loaded stage 0 itself.
public class Play
{
	public static Game start() throws Exception
	{
		if (Game.state == null)
		{
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });

			while (Game.state == null || Game.state.thread == null)
				Thread.sleep(10);

			// Another screen in front keeps the emulator from painting the canvas meanwhile.
			Game.state.stop();
			Game.state.thread.join();
			Game.state.display.setCurrent(new Form(""));
			Thread.sleep(200);
		}

		Game.stage = 0;
		Game.score = 0;
		Game.stats = new int[4];
		Game.keysHeld = Game.keysPressed = 0;
		Game.state.loadStage();
		return Game.state;
	}

	public static void ticks(int n)
	{
		for (int i = 0; i < n; i++)
			Game.state.tick();
	}

	// Holds a key (a Canvas key code) for n ticks.
	public static void hold(int key, int n)
	{
		Game.state.keyPressed(key);
		ticks(n);
		Game.state.keyReleased(key);
	}

	// Taps a key between two ticks, then runs n ticks.
	public static void tap(int key, int n)
	{
		Game.state.keyPressed(key);
		Game.state.keyReleased(key);
		ticks(n);
	}

	public static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, UP = Canvas.KEY_NUM2,
		DOWN = Canvas.KEY_NUM8, FIRE = Canvas.KEY_NUM5, JUMP = Canvas.KEY_NUM0, ATTACK = Canvas.KEY_NUM1,
		ALT = Canvas.KEY_NUM3, GUARD = Canvas.KEY_NUM7, BACK = Canvas.KEY_NUM9;

	public static int col(Sprite sp)
	{
		return (sp.posX >> 8) / Sprite.cellWidth;
	}

	public static int row(Sprite sp)
	{
		return (sp.posY >> 8) / Sprite.cellHeight;
	}

	// Puts the hero on the floor (feet on row 16) at a column, facing right or left, idle.
	public static Sprite place(int col, boolean right)
	{
		Sprite hero = Game.player;
		Sprite.setPosition((col * 8 + 4) << 8, (16 * 8 + 7) << 8, hero);
		hero.flags = right ? hero.flags | 0x80 : hero.flags & ~0x80;
		Game.camX = hero.posX - (56 << 8);
		return hero;
	}

	public static boolean inPlay(Sprite sp)
	{
		return Game.indexOf(sp) >= 0;
	}

	// Hands over at most one byte a read call, as a stream is allowed to.
	public static InputStream trickle(InputStream in)
	{
		return new FilterInputStream(in)
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 1));
			}
		};
	}
}
