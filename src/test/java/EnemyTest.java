/*
 * Tests stage-0 enemies: a spotting patrol shoots the hero down, which locks the game and restarts
 * the stage after 60 ticks. A shot patrol adds to stats[3] and the score, shade (hero flag 8)
 * hides the hero only while the alarm is off, and walkTowards queues scripts per cell walked.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest
{
	// The enemies of stage 0, in the order of its object list: a guard, a patrol, a guard.
	static Sprite enemy(int n)
	{
		// n counts down past each enemy, so enemy(1) is the second enemy in list order.
		for (int i = 0; i < Game.spriteCount; i++)
			if (Game.sprites[i] != null && Game.sprites[i].spriteType == 2 && n-- == 0)
				return Game.sprites[i];
		return null;
	}

	@Test
	public void aSpottingEnemyShootsTheHeroDownAndTheStageRestarts() throws Exception
	{
		Play.start();
		Sprite hero = Play.place(22, true);

		int ticks = 0;
		// The hero starts with a countdown of 60; the loop waits for the first hit to lower it.
		while (hero.countdown == 60 && ticks++ < 200)
			Play.ticks(1);
		assertTrue(hero.countdown < 60);
		assertNotNull(enemy(1).children[0]);

		while (!Game.locked && ticks++ < 600)
			Play.ticks(1);
		assertTrue(Game.locked);
		assertTrue((hero.flags & 1) != 0);

		// 60 ticks matches the hold that fireEvent 1001 sets, so the stage has reloaded with a new
		// hero.
		Play.ticks(60);
		assertFalse(Game.locked);
		assertNotSame(hero, Game.player);
		assertEquals(60, Game.player.countdown);
	}

	@Test
	public void aShotEnemyIsCountedInStatsAndScore() throws Exception
	{
		Play.start();
		Play.place(22, true);
		Sprite patrol = enemy(1);

		Play.tap(Play.FIRE, 6);
		for (int i = 0; i < 3 && (patrol.flags & 1) == 0; i++)
			Play.tap(Play.FIRE, 6);

		assertTrue((patrol.flags & 1) != 0);
		assertEquals(1, Game.stats[3]);
		assertEquals(1000, Game.score);
	}

	@Test
	public void shadeHidesTheHeroUnlessTheAlarmIsOn() throws Exception
	{
		Play.start();
		Sprite hero = Play.place(22, true);
		Sprite patrol = enemy(1);
		// The patrol stands at column 26 facing left, toward the hero at column 22.
		Sprite.setPosition((26 * 8 + 4) << 8, hero.posY, patrol);
		patrol.flags &= ~0x80;
		patrol.triggers = 1;

		Sprite.updateTriggerState(patrol);
		assertEquals(1, patrol.triggerState & 1);

		hero.flags |= 8;
		Sprite.updateTriggerState(patrol);
		assertEquals(0, patrol.triggerState & 1);

		Game.alarm = true;
		Sprite.updateTriggerState(patrol);
		assertEquals(1, patrol.triggerState & 1);

		patrol.flags |= 0x80;
		Sprite.updateTriggerState(patrol);
		assertEquals(0, patrol.triggerState & 1);

		// Behind the parapet both sight tests, 1 and 0x400, meet the wall.
		Sprite.setPosition((16 * 8 + 4) << 8, (12 * 8 + 7) << 8, hero);
		patrol.flags &= ~0x80;
		patrol.triggers = 0x401;
		Sprite.updateTriggerState(patrol);
		// Both sight bits are asked for, and neither is set.
		assertEquals(0, patrol.triggerState & 0x401);
	}

	@Test
	public void walkTowardsQueuesATurnAndOneScriptACell() throws Exception
	{
		Play.start();
		Sprite guard = enemy(0);
		guard.scriptWritePos = guard.scriptReadPos = 0;

		// A target 7 pixels away, less than a cell, queues nothing and returns false.
		assertFalse(guard.walkTowards(guard.posX + (7 << 8)));
		assertEquals(0, guard.scriptWritePos);

		assertTrue(guard.walkTowards(guard.posX + (3 * 8 << 8)));
		// Three cells ahead queue a start script, then one script per cell, each followed by a 0.
		assertArrayEquals(new byte[] { 7, 0, 9, 0, 11, 0, 9, 0 }, java.util.Arrays.copyOf(guard.scriptQueue, 8));

		guard.scriptWritePos = 0;
		Game.alarm = true;
		guard.flags |= 0x80;
		assertTrue(guard.walkTowards(guard.posX + (2 * 8 << 8)));
		// With the alarm on, the queued scripts change to 10 and 12.
		assertArrayEquals(new byte[] { 10, 0, 12, 0 }, java.util.Arrays.copyOf(guard.scriptQueue, 4));
	}
}
