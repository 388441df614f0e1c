import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawTest
{
	static int[] frame()
	{
		Image image = Image.createImage(130, 130);
		Game.state.paint(image.getGraphics());
		int[] rgb = new int[130 * 130];
		image.getRGB(rgb, 0, 130, 0, 0, 130, 130);
		return rgb;
	}

	static int at(int[] rgb, int worldX, int worldY)
	{
		return rgb[(worldX - (Game.camX >> 8) + 9) + (worldY - (Game.camY >> 8) + 5) * 130] & 0xFFFFFF;
	}

	@Test
	public void drawsTheMapAndTheHeroFacingItsWay() throws Exception
	{
		Play.start();
		Play.ticks(1);
		Sprite hero = Game.player;
		int x = hero.posX >> 8, y = hero.posY >> 8;
		int[] rgb = frame();

		assertEquals(0x888888, at(rgb, x, y + 4));
		assertEquals(0xBBBBBB, at(rgb, x, y + 1));
		assertEquals(0x222233, at(rgb, x, y - 40));
		assertEquals(0xFFCC88, at(rgb, x + 6, y - 10));
		assertNotEquals(0xFFCC88, at(rgb, x - 6, y - 10));
		assertNotEquals(0x222233, at(rgb, x - 6, y - 10));

		Play.hold(Play.LEFT, 1);
		rgb = frame();
		assertEquals(0xFFCC88, at(rgb, x - 6, y - 10));
		assertNotEquals(0xFFCC88, at(rgb, x + 6, y - 10));
	}

	// Each child is drawn straight after its parent, with the palette that parent set.
	@Test
	public void theHerosArmIsShadedInTheShadeWithTheFigureInView() throws Exception
	{
		Play.start();
		Sprite hero = Game.player;
		Sprite.setPosition((16 * 8 + 4) << 8, (12 * 8 + 7) << 8, hero);
		Play.tap(Play.FIRE, 8);

		assertTrue(Play.inPlay(EventTest.object(7)));
		assertEquals(0x111111, at(frame(), (hero.posX >> 8) + 4, (hero.posY >> 8) - 20));
	}

	// The figure's raised weapon stands where the figure does; the beam sweeps between its limits
	// as it is drawn.
	@Test
	public void theFigureHoldsItsWeaponAndTheBeamSweeps() throws Exception
	{
		Play.start();
		Sprite figure = EventTest.object(7), beam = EventTest.object(90);

		for (int i = 0; i < 200 && figure.animIndex != 41; i++)
			Play.ticks(1);
		assertEquals(41, figure.animIndex);
		assertEquals(figure.posX, figure.primaryChild.posX);
		assertEquals(figure.posY, figure.primaryChild.posY);

		int low = beam.posY, high = beam.posY;
		for (int i = 0; i < 100; i++)
		{
			Play.ticks(1);
			frame();
			assertTrue(beam.posY > beam.params[0] && beam.posY < beam.params[1]);
			low = Math.min(low, beam.posY);
			high = Math.max(high, beam.posY);
		}
		assertTrue(high - low >= 8 << 8);
	}

	static IndexedImage layer(int... bytes)
	{
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) bytes[i];
		return new IndexedImage(Play.trickle(new ByteArrayInputStream(b)), 0);
	}

	@Test
	public void readsEachLayerFormat()
	{
		// bps 24: a nibble terrain table packed low nibble first, its odd count rounded up, then bps 16
		IndexedImage image = layer(10, 0, 0, 3, 0, 24, 0x21, 0x43, 16, 2, 0, 1, 0, 2, 255);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, image.terrain);
		assertArrayEquals(new byte[] { 2, (byte) 255 }, image.pixels);
		assertEquals(3, image.getTerrain(0));
		assertEquals(-1, image.getTerrain(1));
		assertNull(image.transforms);

		// bps 15: index and transform byte, of which only the top two bits stay
		image = layer(10, 0, 0, 0, 0, 15, 2, 0, 1, 0, 5, 0xFF, 6, 0x41);
		assertArrayEquals(new byte[] { 5, 6 }, image.pixels);
		assertArrayEquals(new byte[] { (byte) 0xC0, 0x40 }, image.transforms);

		// bps 17: the indices, then the transforms
		image = layer(10, 0, 0, 0, 0, 17, 2, 0, 1, 0, 5, 6, 0x80, 0);
		assertArrayEquals(new byte[] { (byte) 0x80, 0 }, image.transforms);

		// bps 18: a high bit on an index other than 255 is the horizontal flip
		image = layer(11, 3, 4, 0, 0, 0, 0, 18, 3, 0, 1, 0, 0x85, 255, 5);
		assertArrayEquals(new byte[] { 5, (byte) 255, 5 }, image.pixels);
		assertArrayEquals(new byte[] { (byte) 128, 0, 0 }, image.transforms);
		assertEquals(3, Game.stepX);
		assertEquals(4, Game.stepY);
	}

	static SpriteSheet sheet(int... bytes)
	{
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) bytes[i];
		SpriteSheet sheet = new SpriteSheet(0);
		sheet.readHeader(Play.trickle(new ByteArrayInputStream(b)));
		return sheet;
	}

	@Test
	public void readsSheetsAndDecodesRuns()
	{
		// cells with durations: flags 512 | 2048 | 16, shift 4, one palette of three colours
		SpriteSheet sheet = sheet(0x10, 0x0A, 0, 0, 4, 2, 0, 1, 3, 0, 0, 0x0C, 0xF8, 0x21, 0x43,
			0x32, 0x01, 1, 0, 5, 1, 1, 1, 0, 1, 0, 0, 0, 3, 0, 0, 0, 0);
		assertEquals(0xFF8800CC, sheet.palettes[0][1]);
		assertEquals(0x44332211, sheet.palettes[0][2]);
		assertEquals(5, sheet.cellSizes[0]);

		SpriteSheet.decodeRuns(0, 5, sheet);
		assertEquals(sheet.palettes[0][2], SpriteSheet.buffer[0]);
		assertEquals(sheet.palettes[0][2], SpriteSheet.buffer[3]);
		assertEquals(sheet.palettes[0][1], SpriteSheet.buffer[4]);

		// bit 8 of a frame record's second byte: one extra byte follows it and is skipped
		sheet = sheet(0x10, 0x0A, 0, 0, 4, 2, 0, 1, 3, 0, 0, 0x0C, 0xF8, 0x21, 0x43,
			0x32, 0x01, 1, 0, 5, 1, 1, 2, 0, 2, 0, 0, 0x08, 3, 0, 0, 0x7F, 0, 0, 6, 1, 2, 0, 0);
		assertArrayEquals(new byte[] { 0, 0, 6, 1, 2 }, java.util.Arrays.copyOfRange(sheet.frames, 5, 10));

		// region frames: flag 262144; regions of 10x8 at (0,0) and 6x6 at (12,4) make an 18x10 cell
		sheet = sheet(0, 0, 4, 0, 4, 0, 0, 1, 1, 0, 0,
			2, 0, 0, 0, 0, 0,
			2, 0, 10, 8, 6, 6,
			2, 0, 0, 0, 0, 0, 1, 0, 12, 4,
			1, 0, 2,
			1, 0, 0, 0, 3, 0, 0,
			1, 0, 1);
		assertEquals(18, sheet.cellSizes[0]);
		assertEquals(10, sheet.cellSizes[1]);
		assertTrue((sheet.flags & 512) != 0);
	}
}
