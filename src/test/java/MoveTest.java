/*
 * Tests the hero's movement on stage 0: walking right until a wall stops it at column 11 and back,
 * and jumping, climbing ledges up to row 10 and dropping back to the floor on row 16.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MoveTest
{
	@Test
	public void walksToTheWallAndBack() throws Exception
	{
		Play.start();
		Sprite hero = Game.player;
		int start = Play.col(hero);

		Play.hold(Play.RIGHT, 80);
		assertEquals(11, Play.col(hero));
		// The map point 8 pixels ahead at waist height is blocked, so the wall is what stopped the
		// hero.
		assertTrue(Game.map.isBlocked((hero.posX >> 8) + 8, (hero.posY >> 8) - 8));

		Play.hold(Play.LEFT, 60);
		assertTrue(Play.col(hero) <= start);
		assertEquals(0, hero.flags & 0x80);
	}

	@Test
	public void jumpsClimbsAndDropsFromTheLedge() throws Exception
	{
		Play.start();
		Sprite hero = Game.player;

		Play.tap(Play.JUMP, 3);
		assertTrue(Play.row(hero) < 16);
		Play.ticks(30);
		assertEquals(16, Play.row(hero));
		assertEquals(7, Play.col(hero));

		Play.hold(Play.RIGHT, 50);
		Play.tap(Play.JUMP, 12);
		assertEquals(12, Play.col(hero));
		assertEquals(14, Play.row(hero));

		Play.hold(Play.RIGHT, 12);
		Play.tap(Play.JUMP, 12);
		assertEquals(14, Play.col(hero));
		assertEquals(12, Play.row(hero));

		Play.hold(Play.RIGHT, 60);
		Play.tap(Play.JUMP, 12);
		assertEquals(20, Play.col(hero));
		assertEquals(10, Play.row(hero));

		// Walking off the ledge at column 21 drops the hero back to floor row 16 within 24 ticks.
		Play.hold(Play.RIGHT, 8);
		Play.ticks(24);
		assertEquals(16, Play.row(hero));
		assertEquals(21, Play.col(hero));
	}
}
