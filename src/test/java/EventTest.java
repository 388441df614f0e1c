/*
 * Tests the stage-0 event objects: areas fire their event ids into Game.fireEvent to toggle the
 * door or clear the stage, and a bomb downs the guard beside it and raises the alarm, even with no
 * free explosion. It also covers water splashes from the hero and an enemy, an area re-arming only
 * once the hero leaves its grown bounds, and a timer that fires once per arming.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EventTest
{
	static Sprite object(int type)
	{
		for (int i = 0; i < Game.spriteCount; i++)
			if (Game.sprites[i] != null && Game.sprites[i].spriteType == type)
				return Game.sprites[i];
		return null;
	}

	static Sprite area(int event)
	{
		for (int i = 0; i < Game.spriteCount; i++)
			if (Game.sprites[i] != null && Game.sprites[i].spriteType == 10 && Game.sprites[i].params[2] == event)
				return Game.sprites[i];
		return null;
	}

	@Test
	public void walkingIntoAreasSwitchesTheDoorAndClearsTheStage() throws Exception
	{
		Play.start();
		Sprite door = object(55);
		Play.place(62, true);

		Play.hold(Play.RIGHT, 1);
		Play.ticks(9);
		assertTrue((door.flags & 1) != 0);

		Sprite hero = Play.place(90, true);
		Play.hold(Play.RIGHT, 20);
		// Walking into the clearing area reloads the stage, so the player is a new sprite and the
		// door is back in its loaded state.
		assertNotSame(hero, Game.player);
		assertFalse((object(55).flags & 1) != 0);
	}

	@Test
	public void aBombHurtsTheEnemyBesideItAndLeavesAnExplosion() throws Exception
	{
		Play.start();
		Sprite bomb = object(51), guard = EnemyTest.enemy(2);

		bomb.updateAction(1, Game.player.posX, Game.player.posY);
		Play.ticks(2);
		assertFalse(Play.inPlay(bomb));
		assertTrue((guard.flags & 1) != 0);
		assertTrue(ShootTest.anyInPlay(Game.explosions));
		assertTrue(Game.alarm);

		// With every explosion in play, a bomb still blows, with none of its own.
		Play.start();
		// With every explosion in the list, countPool reports the pool as full.
		for (int i = 0; i < Game.explosions.length; i++)
			Game.addSprite(Game.explosions[i], 3);
		object(51).updateAction(1, Game.player.posX, Game.player.posY);
		Play.ticks(2);
		assertTrue((EnemyTest.enemy(2).flags & 1) != 0);
	}

	@Test
	public void steppingIntoWaterSplashes() throws Exception
	{
		Play.start();
		Play.place(25, true);
		Play.hold(Play.RIGHT, 1);
		Play.ticks(8);

		boolean splash = false;
		for (int i = 0; i < Game.spriteCount; i++)
			splash |= Game.sprites[i] != null && Game.sprites[i].sheet == Game.sheets[8];
		assertTrue(splash);
	}

	@Test
	public void theEnemyWadingIntoThePuddleSplashesAtItsSurface() throws Exception
	{
		Play.start();
		Sprite splash = null;

		for (int i = 0; i < 600 && splash == null; i++)
		{
			Play.ticks(1);
			for (int j = 0; j < Game.waters.length; j++)
				if (Play.inPlay(Game.waters[j]))
					splash = Game.waters[j];
		}

		assertNotNull(splash);
		assertEquals(15, Play.row(splash));
		assertTrue(Play.col(splash) == 26 || Play.col(splash) == 27);

		// Splashes leave play when drawn; undrawn, they fill the pool, and a later wading makes none.
		Play.ticks(400);
		// Undrawn splashes stay in play, so all 3 water sprites end up counted.
		assertEquals(3, Game.waterCount);
	}

	@Test
	public void anAreaFiresAgainOnlyAfterTheHeroLeavesItsGrownBox() throws Exception
	{
		Play.start();
		Sprite hero = Play.place(60, true), area = area(12), door = object(55);
		int left = area.bounds[0];

		Play.place(64, true);
		Sprite.updateBehavior(area);
		assertEquals(1, door.flags & 1);
		// Once fired, the area's box grows 8 pixels to the left. Standing inside that grown box
		// does not fire it again.
		assertEquals(left - 8, area.bounds[0]);

		Play.place(62, true);
		Sprite.updateBehavior(area);
		assertEquals(left - 8, area.bounds[0]);
		Play.place(64, true);
		Sprite.updateBehavior(area);
		assertEquals(1, door.flags & 1);

		Play.place(58, true);
		Sprite.updateBehavior(area);
		assertEquals(left, area.bounds[0]);
		Play.place(64, true);
		Sprite.updateBehavior(area);
		assertEquals(0, door.flags & 1);
		assertSame(hero, Game.player);
	}

	@Test
	public void theTimerFiresOncePerArming() throws Exception
	{
		Play.start();
		Sprite timer = object(11);
		Game.alarm = true;

		for (int i = 0; i < 200; i++)
			Sprite.updateBehavior(timer);
		assertTrue(Game.alarm);

		// Event 14 arms the timer. It needs 90 updates, ends the alarm on the 91st and then resets
		// its countdown to 90.
		Game.fireEvent(14, null);
		for (int i = 0; i < 90; i++)
			Sprite.updateBehavior(timer);
		assertTrue(Game.alarm);
		Sprite.updateBehavior(timer);
		assertFalse(Game.alarm);
		assertEquals(1, timer.flags & 1);
		assertEquals(90, timer.countdown);

		Game.alarm = true;
		for (int i = 0; i < 200; i++)
			Sprite.updateBehavior(timer);
		assertTrue(Game.alarm);
	}
}
