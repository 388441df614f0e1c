/*
 * Hosts the game, creating the canvas once, then showing it and starting its loop on each start
 * and stopping it on pause or destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	public Game game;

	protected void startApp()
	{
		if (game == null)
			game = new Game(Display.getDisplay(this));

		Display.getDisplay(this).setCurrent(game);
		game.start();
	}

	protected void pauseApp()
	{
		game.stop();
	}

	protected void destroyApp(boolean unconditional)
	{
		game.stop();
	}
}
