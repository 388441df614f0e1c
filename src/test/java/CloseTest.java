/*
 * Tests close combat on stage 0: grabbing a guard with key 1 and carrying it, letting go with key
 * 7 so it counts as downed and scores 500, kicking down an enemy on the floor below, and
 * findTarget's choice among sprites ahead.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CloseTest
{
	@Test
	public void grabsCarriesAndLetsGoOfAnEnemy() throws Exception
	{
		Play.start();
		Sprite hero = Game.player;
		Sprite guard = EnemyTest.enemy(0);

		Play.hold(Play.LEFT, 1);
		Play.ticks(10);
		assertEquals(5, Play.col(hero));
		Play.hold(Play.ATTACK, 2);
		Play.ticks(10);
		assertSame(guard, hero.children[2]);
		assertTrue((guard.flags & 0x10000) != 0);

		Play.hold(Play.ALT, 2);
		Play.ticks(20);
		assertSame(guard, hero.children[2]);
		// Holding key 3 while carrying keeps the grab and counts nothing.
		assertEquals(0, Game.stats[2]);

		Play.hold(Play.GUARD, 2);
		Play.ticks(10);
		assertNull(hero.children[2]);
		assertTrue((guard.flags & 1) != 0);
		assertEquals(1, Game.stats[2]);
		assertEquals(500, Game.score);
	}

	@Test
	public void kicksDownAnEnemyBelow() throws Exception
	{
		Play.start();
		Sprite patrol = EnemyTest.enemy(1);
		Sprite hero = Game.player;
		// The hero stands on row 14, and the patrol stands two rows below and one column to the
		// left, with the hero facing left.
		Sprite.setPosition((35 * 8 + 4) << 8, (14 * 8 + 7) << 8, hero);
		Sprite.setPosition((34 * 8 + 4) << 8, (16 * 8 + 7) << 8, patrol);
		hero.flags &= ~0x80;

		Play.hold(Play.GUARD, 2);
		Play.ticks(2);
		assertTrue((patrol.flags & 1) != 0);
		assertEquals(1, Game.stats[2]);
		assertEquals(47, patrol.scriptQueue[patrol.scriptReadPos]);
	}

	@Test
	public void findTargetTakesTheNearestOnTheFacingSideWithinTwoCells() throws Exception
	{
		Play.start();
		Sprite hero = Play.place(30, true);
		Sprite a = EnemyTest.enemy(0), b = EnemyTest.enemy(1), c = EnemyTest.enemy(2);
		// With 8-pixel cells the reach is 16 pixels: a at 12 pixels ahead is taken, and c at 17 is
		// out of reach.
		Sprite.setPosition(hero.posX + (12 << 8), hero.posY, a);
		Sprite.setPosition(hero.posX - (8 << 8), hero.posY, b);
		Sprite.setPosition(hero.posX + (17 << 8), hero.posY, c);

		assertSame(a, Game.findTarget(hero, 0x1000));
		hero.flags &= ~0x80;
		assertSame(b, Game.findTarget(hero, 0x1000));
		Sprite.setPosition(hero.posX + (24 << 8), hero.posY, b);
		assertNull(Game.findTarget(hero, 0x1000));
		hero.flags |= 0x80;
		Sprite.setPosition(hero.posX + (30 << 8), hero.posY, a);
		assertNull(Game.findTarget(hero, 0x1000));
	}
}
