/*
 * Drives a started game through the Play helpers and checks firing: flag 0x200 on the hero, the
 * counters params[5] and params[6], Game.stats[1], the impact and flame pools, and where
 * TileMap.traceHit stops against walls and sprites.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShootTest
{
	/**
	 * Returns true as soon as one entry passes Play.inPlay; an empty pool gives false.
	 */
	static boolean anyInPlay(Sprite[] pool)
	{
		for (int i = 0; i < pool.length; i++)
			if (Play.inPlay(pool[i]))
				return true;
		return false;
	}

	@Test
	public void firesAtTheWallAndReloads() throws Exception
	{
		Play.start();
		Sprite hero = Game.player;

		Play.tap(Play.FIRE, 6);
		assertTrue((hero.flags & 0x200) != 0);
		Play.tap(Play.FIRE, 1);
		assertEquals(6, hero.params[5]);
		assertEquals(1, Game.stats[1]);
		assertTrue(anyInPlay(Game.impacts));
		assertTrue(anyInPlay(Game.flames));
		Play.ticks(5);

		// Each of these taps lowers params[5] by one and raises stats[1] by one, so 6 falls to 0
		// and 1 rises to 7.
		for (int i = 0; i < 6; i++)
			Play.tap(Play.FIRE, 6);
		assertEquals(0, hero.params[5]);
		assertEquals(7, Game.stats[1]);

		int spare = hero.params[6];
		// With params[5] at 0, the long tap sets it to 7, takes one from params[6] and counts
		// nothing in stats[1].
		Play.tap(Play.FIRE, 16);
		assertEquals(7, hero.params[5]);
		assertEquals(spare - 1, hero.params[6]);
		assertEquals(7, Game.stats[1]);

		Play.hold(Play.RIGHT, 2);
		assertEquals(0, hero.flags & 0x200);
	}

	@Test
	public void emptyClipsCannotFire() throws Exception
	{
		Play.start();
		Sprite hero = Game.player;
		// With both counters zeroed, neither short nor long taps may count a shot.
		hero.params[5] = 0;
		hero.params[6] = 0;

		Play.tap(Play.FIRE, 6);
		Play.tap(Play.FIRE, 16);
		Play.tap(Play.FIRE, 16);
		assertEquals(0, Game.stats[1]);
		assertTrue(hero.params[5] <= 0);
	}

	@Test
	public void traceStopsAtTheFirstBlockedCell() throws Exception
	{
		Play.start();
		int[] path = Game.map.traceHit(52, 114, 0, 200, 0);

		assertEquals(1, path[2]);
		assertTrue(Game.map.isBlocked(path[0], path[1]));
		assertFalse(Game.map.isBlocked(path[0] - 8, path[1]));
		// path[0] is in pixels, so dividing by 8 gives column 14, and the cell 8 pixels left is
		// open.
		assertEquals(14, path[0] / 8);
		assertNull(TileMap.hitSprite);
	}

	@Test
	public void traceHitsTheNearestSprite() throws Exception
	{
		Play.start();
		Sprite far = Game.sprites[Game.indexOf(Game.player) + 3];
		Sprite near = Game.sprites[Game.indexOf(Game.player) + 4];
		// Positions are pixels shifted left 8 bits, so the sprites sit at x 84 and 68 on one row.
		Sprite.setPosition((10 * 8 + 4) << 8, 135 << 8, far);
		Sprite.setPosition((8 * 8 + 4) << 8, 135 << 8, near);

		Game.map.traceHit(44, 114, 0, 200, 0x1000);
		assertSame(near, TileMap.hitSprite);
		// Column 8 ends before pixel 72, so the trace stopped at the near sprite.
		assertTrue(TileMap.lastPath[0] < 72);
	}
}
