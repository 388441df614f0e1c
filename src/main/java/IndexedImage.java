import java.io.DataInputStream;
import java.io.InputStream;

public class IndexedImage
{
	public int tileWidth, tileHeight, width, height, index;	
	public byte[] pixels;
	public byte[] transforms;
	public byte[] terrain;
	
	public SpriteSheet sheet;
	
	public IndexedImage(InputStream in, int index)
	{
		load(in, index);
	}
	
	// draws the sheet cell referenced by entry p, using the entry's transform bits
	public final void drawCell(int p, int x, int y)
	{
		byte transform = 0;
		
		if (p >= 0 && p < pixels.length)
		{
			// Index 255 marks an empty pixel: drawCell skips it and getTerrain reports it as
			// 0xFFFFFFFF, as it does for an out-of-range p.
			if (pixels[p] != (byte) 255)
			{
				if (transforms != null)
					transform = transforms[p];
				
				sheet.draw(pixels[p] & 255, x, y, transform);
			}
		}
	}
	
	public final int getTerrain(int p)
	{
		int value;
		
		if (p >= 0 && p < pixels.length)
		{
			if (pixels[p] == (byte) 255)
				value = 0xFFFFFFFF;
			else
				value = terrain[pixels[p] & 255];
		}
		else
			value = 0xFFFFFFFF;
		
		return value;
	}	
	
	public final void load(InputStream in, int index)
	{
		// Any read failure is swallowed, so fields keep whatever was assigned before it.
		try
		{
			int mode = in.read() & 255;
			
			// A first byte other than 10 or 11 is dropped, and the next byte is taken as the mode.
			if (mode != 10 && mode != 11)
				mode = in.read() & 255;
			
			if (mode == 11)
			{
				Game.stepX = (byte) in.read();
				if (Game.stepXDefault == -1)
					Game.stepXDefault = Game.stepX;
				
				Game.stepY = (byte) in.read();
				if (Game.stepYDefault == -1)
					Game.stepYDefault = Game.stepY;
			}
			
			tileWidth = in.read() & 255;
			
			tileHeight = in.read() & 255;
			
			int count = (in.read() & 255) | ((in.read() & 255) << 8);
			
			int bps = in.read() & 255;
			if (bps == 24)
			{
				// Entries are packed two 4-bit values per byte, low nibble first, so an odd count
				// is rounded up to even. For example, 5 entries read 3 bytes into 6 slots.
				count += (count & 1);
				terrain = new byte[count];
				int r = 0;
				
				for (int i = 0; i < terrain.length; i++)
				{
					r = in.read();
					terrain[i++] = (byte) (r & 15);
					terrain[i  ] = (byte) (r >> 4 & 15);
				}
				
				bps = in.read() & 255;
			}
			
			width  = (in.read() & 255) | ((in.read() & 255) << 8);
			height = (in.read() & 255) | ((in.read() & 255) << 8);
			
			pixels = new byte[width * height];
			
			if (bps == 15)
			{
				int i = 0;
				int n = 0;
				transforms = new byte[width * height];
				
				for (int y = 0; y < height; y++)
				{
					for (int x = 0; x < width; x++)
					{
						pixels[i] = (byte) (in.read() & 255);
						n = in.read() & 255;
						// Only the top two bits of the second byte are kept; they are the
						// transform bits that SpriteSheet.transformOf reads.
						transforms[i] = (byte) (n & 192);
						i++;
					}
				}
			}
			else if (bps == 16)
			{
				new DataInputStream(in).readFully(pixels);
			}
			else if (bps == 17) // pixel + transform
			{
				transforms = new byte[width * height];
				new DataInputStream(in).readFully(pixels);
				new DataInputStream(in).readFully(transforms);
			}
			else if (bps == 18) // pix + transform
			{
				int n = width * height;
				new DataInputStream(in).readFully(pixels);
				transforms = new byte[n];
				
				for (int i = 0; i < n; i++)
				{
					// In this format a set high bit on a non-empty index carries the horizontal
					// flip. The bit is cleared and stored as transform 128, so 0x85 becomes index 5
					// with transform 128.
					if (pixels[i] < 0 && pixels[i] != (byte) 255)
					{
						pixels[i] &= 127;
						transforms[i] = (byte) 128;
					}
				}
			}
		} catch (Exception e) {}
		
		System.gc();
		
		this.index = index;
	}	
	
	/**
	 * Both rectangles must lie inside the width x height grid. Cells are copied in ascending
	 * order, so overlapping rectangles see already-copied values.
	 */
	public final void copyRegion(int dx, int dy, int sx, int sy, int w, int h)
	{
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				pixels[dx + x + (dy + y) * width] = pixels[sx + x + (sy + y) * width];
				if (transforms != null)
					transforms[dx + x + (dy + y) * width] = transforms[sx + x + (sy + y) * width];
			}
		}
	}
}
