/*
 * Tests the stage-0 devices: each device type, given sight of the hero, raises the alarm and moves
 * to script 2, and a shot device ends the alarm and stops seeing. It also checks that the door
 * follows its group flag and that the rays' turn rate is clamped and then decays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DeviceTest
{
	// Puts the hero somewhere in the device's sight: it raises the alarm (event 10) and cools
	// down (script 2).
	static Sprite seen(int type, int col) throws Exception
	{
		Play.start();
		Sprite device = EventTest.object(type);
		Play.place(col, true);

		// The device is polled for up to 200 ticks until script 2 is at the head of its queue.
		for (int i = 0; i < 200 && device.scriptQueue[device.scriptReadPos] != 2; i++)
			Play.ticks(1);
		assertEquals(2, device.scriptQueue[device.scriptReadPos]);
		assertTrue(Game.alarm);
		return device;
	}

	// Shot, the device ends the alarm (event 11) and stops looking, though the hero is in sight.
	static void shot(Sprite device)
	{
		device.updateAction(1, Game.player.posX, Game.player.posY);
		assertFalse(Game.alarm);
		assertEquals(1, device.flags & 1);

		Play.ticks(2);
		// Trigger 1 is the sight test. Once shot, the device leaves its result bit clear even with
		// the hero in view.
		device.triggers = 1;
		Sprite.updateTriggerState(device);
		assertEquals(0, device.triggerState & 1);
	}

	@Test
	public void turretLaserSeesTheHero() throws Exception
	{
		Sprite turret = seen(5, 80);
		assertEquals(0, turret.children[0].flags & 0x20);
	}

	@Test
	public void cameraSeesTheHeroOutsideShade() throws Exception
	{
		shot(seen(52, 73));
	}

	@Test
	public void watcherSeesTheHero() throws Exception
	{
		shot(seen(53, 82));
	}

	@Test
	public void raysTouchTheHero() throws Exception
	{
		shot(seen(54, 80));
	}

	@Test
	public void theDoorFollowsItsFlag() throws Exception
	{
		Play.start();
		Sprite door = EventTest.object(55), hero = Play.place(67, true);

		Play.hold(Play.RIGHT, 30);
		assertEquals(67, Play.col(hero));
		assertEquals(1, door.animIndex);
		assertTrue((door.flags & 0x2000) != 0);

		// Event 12 toggles the door's group. Before it, the door blocks the hero at column 67.
		Game.fireEvent(12, null);
		Play.hold(Play.RIGHT, 30);
		assertEquals(2, door.animIndex);
		assertEquals(0, door.flags & 0x2000);
		assertTrue(Play.col(hero) > 69);
	}

	@Test
	public void raysTurnNoFasterThanTheirLimit() throws Exception
	{
		Play.start();
		Sprite rays = EventTest.object(54);
		rays.script = null;
		rays.scriptWritePos = rays.scriptReadPos;
		rays.params[1] = -5000;
		int angle = rays.params[0];

		Sprite.updateBehavior(rays);
		// The turn is clamped to 768 a step, and afterwards the turn rate decays to three
		// quarters: -768 * 3 / 4 = -576.
		assertEquals(angle - 768, rays.params[0]);
		assertEquals(-768, rays.params[1]);
		Sprite.updateBehavior(rays);
		assertEquals(angle - 2 * 768, rays.params[0]);
		assertEquals(-768 * 3 / 4, rays.params[1]);
	}
}
