/*
 * Starts stage zero and checks that the hero stands on solid ground, is visible, animates and
 * reloads equal scripts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void stageZeroIsUpAndRunning() throws Exception
	{
		Play.start();
		Play.ticks(1);
		Sprite hero = Game.player;

		assertEquals(1, hero.spriteType);
		assertTrue(Game.map.isBlocked(hero.posX >> 8, (hero.posY >> 8) + Sprite.cellHeight));
		assertFalse(Game.map.isBlocked(hero.posX >> 8, hero.posY >> 8));

		// Camera-relative position, taken out of 8-bit fixed point, must fit a 112 by 120 area.
		int x = (hero.posX - Game.camX) >> 8, y = (hero.posY - Game.camY) >> 8;
		assertTrue(x >= 0 && x < 112 && y >= 0 && y < 120);

		int frame = hero.frameId;
		boolean changed = false;
		for (int i = 0; i < 8; i++)
		{
			Play.ticks(1);
			changed |= hero.frameId != frame;
		}
		assertTrue(changed);

		byte[][] set = Sprite.scriptSets[0];
		Sprite.loadScripts(Play.trickle(Game.open("/f0")), 0);
		assertArrayEquals(set, Sprite.scriptSets[0]);
	}
}
