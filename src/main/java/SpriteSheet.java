/*
 * Loads a run-length-coded sprite sheet from a byte stream and draws its images through one shared
 * MIDP Graphics. readHeader reads a little-endian flag word, then palettes and pixel codes, then
 * optional cell, offset, frame-timing and nibble tables, each gated by flag bits. An image is
 * either a whole cell of fixed or per-cell size or, once a sizes table exists, a cell built from
 * several positioned, individually flipped regions. Drawing decodes runs into the static buffer
 * with the current palette, then blits the pixels directly or wraps them in an Image cached per
 * palette after reset. setGraphics must be called before draw.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{
	public int kind;	
	public byte[] codes;	
	/**
	 * Start position of each image's runs inside codes; read as unsigned by decodeRuns.
	 */
	public short[] offsets;	
	public int frameWidth, frameHeight, dataSize, shift, mask, sizeCount, regionCount, count;	
	public byte[] sizes;	
	public byte[] regions;	
	public byte[] cellSizes;
	public byte[] cellCount;
	/**
	 * Index of each cell's first 4-byte record in regions, with cellCount giving how many records
	 * follow.
	 */
	public short[] cellStart;	
	public int[][] palettes;
	public int curWidth, curHeight;
	public Image tempImage = null;
	public byte pad = 0;	
	public int mode = 0;	
	public byte[] nibbles;	
	public byte[] frames;
	public byte[] durations;
	/**
	 * Running start time of each frame: durations 3 and 5 give offsets 0 and 3.
	 */
	public short[] timeOffsets;	
	public int frameTotal;
	public int[] currentPalette;
	public long flags;	
	/**
	 * One image array per palette, created only by reset; while null, every draw decodes again.
	 */
	public Image[][] frameImages;
	public Image[] currentImages;	
	public int[][][] paletteCache;
	public int[][] currentCache;
	public static Graphics graphics;

	/**
	 * Set by each draw call and shared by every sheet.
	 */
	public static int clipX, clipY, clipW, clipH,
					   safeRight, safeLeft, safeBottom, safeTop;	
	public Image rgbImage;
	
	public SpriteSheet(int kind)
	{
		this.kind = kind;
		
		// One 1280-pixel buffer is shared by all sheets, so any decoded image must fit within 1280
		// pixels.
		if (buffer == null)
		{
			buffer = new int[20 * 64];
		}
	}	
	
	public final void readHeader(InputStream in)
	{
		try
		{
			// Four bytes, low byte first.
			flags = ((in.read() & 255) | ((in.read() & 255) << 8)) | (((in.read() & 255) << 16) | ((in.read() & 255) << 24));		
			readPalettes(in);
			
			// 2560 is 2048 plus 512, so either bit leads to readCells, and the cell count then
			// replaces count.
			if ((flags & 2560) != 0)
			{
				readCells(in);
				count = cellSizes.length / 2;
			}
			
			if ((flags & 16) != 0)
			{
				offsets = new short[count];
				for (int i = 0; i < count; i++)
					offsets[i] = (short) ((in.read() & 255) | ((in.read() & 255) << 8));
			}
			
			if ((flags & 262144) != 0)
				readFrames(in);
			
			if ((flags & 524288) != 0 && (in.read() == 24))
			{
				int n = count + (count & 1);
				nibbles = new byte[n];
				int r = 0;
				
				// Two 4-bit values per byte, low nibble first: 0x3A gives 10 then 3. The length is
				// rounded up to an even number so the pair loop stays in bounds.
				for (int i = 0; i < n; i++)
				{
					r = in.read();
					nibbles[i++] = (byte) (r & 15);
					nibbles[i  ] = (byte) (r >> 4 & 15);
				}
			}
			
			setPalette(0);
		} catch (Exception e) {}
	}	
	
	public final void readPalettes(InputStream in)
	{
		try
		{
			// 264704 is 262144 + 2048 + 512; the single-byte size and count header is present only
			// when none of those bits is set.
			if ((flags & 264704) == 0)
			{
				frameWidth = in.read() & 255;
				frameHeight = in.read() & 255;
				count = in.read() & 255;
			}
			
			if ((flags & 262168) != 0)
				shift = in.read() & 255;
			
			dataSize = (in.read() & 255) | ((in.read() & 255) << 8);
			// Low shift bits of a code select a colour and the high bits a run length; shift 4
			// gives mask 15.
			mask = 255 >> (8 - shift);
			palettes = new int[in.read() & 255][];
			
			// Colours per palette; this local hides the count field.
			int count = in.read() & 255;
			
			for (int i = 0; i < palettes.length; i++)
			{
				palettes[i] = new int[count];
				
				for (int j = 0; j < count; j++)
				{
					palettes[i][j] = (in.read() & 255) | ((in.read() & 255) << 8);					
					// Each 4-bit channel is scaled by 17 to fill a byte, so 0xF80F becomes
					// 0xFF88_00FF with the top nibble as alpha.
					palettes[i][j] = ((((palettes[i][j]) & 0xf000) >>> 12) *
						17 << 24) | ((((palettes[i][j] & 0xf00) >>> 8) * 17) << 16) | ((((palettes[i][j] &
							240) >>> 4) * 17) << 8) | ((palettes[i][j] & 15) * 17);
				}
			}
			
			paletteCache = new int[palettes.length][][];
			
			setPalette( 0 );		

			// Without bit 4 no code stream is read, and decodeRuns cannot be used.
			if ((flags & 4) == 0)
			{
				codes = new byte[dataSize];
				new DataInputStream(in).readFully(codes);
			}			
		} catch (Exception e) {}
	}

	public final void readCells(InputStream in)
	{
		try
		{
			// Cell count, low byte first; cellSizes holds a width and height byte per cell.
			int n = (in.read() & 255) | (in.read() & 255) << 8;
			cellSizes = new byte[n * 2];
			cellStart = new short[n];
			cellCount = new byte[n];
			new DataInputStream(in).readFully(cellSizes);
			
			if (((flags & 2048) == 0))
				return;
			
			n = in.read() & 255;
			timeOffsets = new short[n];
			durations = new byte[n];
			
			// Duration bytes are signed, so values above 127 lower the running offset.
			for (int i = 0, cur = 0; i < n; i++)
			{
				timeOffsets[i] = (short) cur;
				durations[i] = (byte) (in.read() & 255);
				cur += durations[i];
			}
			
			// One byte is skipped before the frame count; one extra zeroed 5-byte record is
			// allocated past the frames read.
			in.read();
			n = (in.read() & 255) | (in.read() & 255) << 8;
			frames = new byte[(n + 1) * 5];
			frameTotal = (n + 1);
			
			for (int i = 0, n3; i < n; i++)
			{
				new DataInputStream(in).readFully(frames, i * 5, 5);
				// Bits 3 to 5 of a record's second byte say which of up to three trailing bytes
				// follow; 0x28 gives 5, so two bytes are skipped.
				n3 = (frames[(i * 5) + 1] & 248) & ~192;
				n3 = (n3 >> 3) & 7;
				
				if ((n3 & 4) != 0) in.read();
				if ((n3 & 2) != 0) in.read();
				if ((n3 & 1) != 0) in.read();
			}
			
		} catch (Exception e) {}
	}
	
	public final void readFrames(InputStream in)
	{
		try
		{
			offsets = new short[ count = (in.read() & 255) | ((in.read() & 255) << 8) ];
			
			for (int i = 0; i < offsets.length; i++)
				offsets[i] = (short) ((in.read() & 255) | ((in.read() & 255) << 8));
		} catch (Exception exception) { }
		
		// sizes
		try
		{
			// Each section has its own try, so a failure leaves later sections still read from
			// wherever the stream stopped.
			int n = (short) ( (in.read() & 255) | ((in.read() & 255) << 8) );
			
			sizes = new byte[n * 2];
			sizeCount = n;
			new DataInputStream(in).readFully(sizes);
			
			n = (short) ( (in.read() & 255) | ((in.read() & 255) << 8) );
			
			regions = new byte[n * 4];
			regionCount = n;
			new DataInputStream(in).readFully(regions);
			
			int k = 0, maxX, maxY;
			
			n = (short) ( (in.read() & 255) | ((in.read() & 255) << 8) );
			
			count = n;
			cellSizes = new byte[n * 2];
			cellStart = new short[n];
			cellCount = new byte[n];
			
			new DataInputStream(in).readFully(cellCount);
			
			// A cell's bounds are the largest offset plus size over its regions: sizes 8x8 at
			// (0,0) and 4x6 at (10,2) give 14 by 8.
			for (int i = 0; i < n; i++)
			{
				int n2 = cellCount[i];
				cellStart[i] = (short) k;
				
				if (n2 > 0)
				{
					// A region's size id is the first byte plus the low 5 bits of the second;
					// bytes 2 and 3 are signed offsets.
					maxX = sizes[((regions[k * 4] & 255) + ((regions[k * 4 + 1] & 31) << 8)) * 2] +
						regions[k * 4 + 2];
					maxY = sizes[((regions[k * 4] & 255) + ((regions[k * 4 + 1] & 31) << 8)) * 2 + 1] +
						regions[k * 4 + 3];
					
					for (int j = 1; j < n2; j++)
					{
						int i2 = sizes [ ( (regions[(k + j) * 4] & 255) + ((regions[(k + j) * 4 + 1] &
															31) << 8) ) * 2];
						int j2 = sizes [ ( (regions[(k + j) * 4] & 255) + ((regions[(k + j) * 4 + 1] &
															31) << 8) ) * 2 + 1];
						i2 += regions[(k + j) * 4 + 2 ];
						j2 += regions[(k + j) * 4 + 3 ];
						
						if (maxX < i2) maxX = i2;
						if (maxY < j2) maxY = j2;
					}
					
					k += n2;
					cellSizes[i * 2 + 0] = (byte) (maxX);
					cellSizes[i * 2 + 1] = (byte) (maxY);
				}
				else
				{
					cellSizes[i * 2 + 0] = 0;
					cellSizes[i * 2 + 1] = 0;
				}
			}
		} catch (Exception exception) { }
		
		// read frames
		try
		{
			int n = (short) ( (in.read() & 255) | ((in.read() & 255) << 8) );
			frames = new byte[n * 5];
			frameTotal = n;
			new DataInputStream(in).readFully(frames);
		} catch (Exception exception) { }
		
		// read frame durations
		try
		{
			int n = (short) ( (in.read() & 255) | ((in.read() & 255) << 8) );
			timeOffsets = new short[n];
			durations = new byte[n];
			new DataInputStream(in).readFully(durations);
			
			short j = 0;
			for (int i = 0; i < n; i++)
			{
				timeOffsets[i] = j;
				j = (short) (j + durations[i]);
			}
			
			// Marks that timing tables now exist, the same bit readHeader tests before readCells.
			flags |= 512;
		}
		catch (Exception exception) { }
	}	
	
	public final void setFrame(int n)
	{
		if (n >= count) 
			return;
		
		// Bit 1024 uses the single header size for every frame instead of the per-cell table.
		if ( (flags & 1024) != 0 )
		{
			curWidth = frameWidth;
			curHeight = frameHeight;
		}
		else
		{
			curWidth = cellSizes[n*2] & 255;
			curHeight = cellSizes[ n * 2 + 1] & 255;
		}
	}
	
	public static int[] buffer;	
	
	// run-length decodes image i from the code stream into buffer
	public static final void decodeRuns(int i, int pixels, SpriteSheet data)
	{		
		// The offset is masked because the short table stores values up to 65535.
		int n = 0, pos = data.offsets[i] & 0xFFFF;
	
		while (n < pixels)
		{
			// A zero run field means one pixel of the palette colour; otherwise r + 1 copies come
			// from the cache row, so code 0x35 with shift 4 writes four pixels of colour 5.
			int r = (data.codes[pos] & 255) >> data.shift;
			
			if (r == 0)
			{
				buffer[n++] = data.currentPalette[data.codes[pos++] & data.mask];
			}
			else
			{
				System.arraycopy(data.currentCache[data.codes[pos++] & data.mask], 0, buffer, n, ++r);
				n += r;
			}
		}
	}
	
	public final void setPalette(int i)
	{
		if (i >= palettes.length) 
			return;		
		
		// Image arrays are switched only when the palette changes, sized by the sizes table in
		// region mode and by count otherwise.
		if (currentPalette != palettes[i] && frameImages != null)
		{
			if (frameImages[i] == null)
			{
				int n;
				
				if (sizes == null) n = count; else n = sizeCount;
				frameImages[i] = new Image[n];
			}
			
			currentImages = frameImages[i];
		}

		currentPalette = palettes[i];		
		// Each colour gets a row of (255 >> shift) + 1 identical values, the longest run, so
		// decodeRuns can fill a run with one arraycopy.
		if (paletteCache[i] == null)
		{
			paletteCache[i] = new int[palettes[i].length][];
			for (int i1 = 0; i1 < paletteCache[i].length; i1++)
			{
				paletteCache[i][i1] = new int[(255 >> shift) + 1];
				for (int i2 = 0; i2 <= 255 >> shift; i2++)
				{
					paletteCache[i][i1][i2] = palettes[i][i1];
				}
			}
		}		
		currentCache = paletteCache[i];
	}

	/**
	 * Maps flip bits to Sprite transform constants: 128 to TRANS_MIRROR, 64 to
	 * TRANS_MIRROR_ROT180, both to TRANS_ROT180.
	 */
	public static final int transformOf(int transform)
	{
		switch (transform & 192)
		{
			case 64: return 1;
			case 128: return 2;
			case 192: return 3;
			default: return 0;
		}	
	}
	
	public final void draw( int n, int x, int y, int transform)
	{		
		// These kinds are clipped to a 112 by 120 area at (9, 5); others use the full 130 by 130
		// area, and kind 13 never sets the clip.
		if (kind >= 0 && kind < 22 && kind != 13 && kind != 16 && kind != 21)
		{
			clipX = 9;
			clipY = 5;
			clipW = 112;
			clipH = 120;
			safeLeft = 9;
			safeRight = safeLeft + 112;
			safeTop = 5;
			safeBottom = safeTop + 120;
		}
		else
		{
			clipX = 0;
			clipY = 0;
			clipW = 130;
			clipH = 130;
			safeLeft = 0;
			safeRight = 130;
			safeTop = 0;
			safeBottom = 130;
		}
		
		if (kind != 13)
		{
			graphics.setClip(clipX, clipY, clipW, clipH);
		}
		
		// Whole-cell mode: the index names one image directly.
		if (sizes == null) // no regions
		{
			setFrame(n);			
			
			if (currentImages == null)
			{
				decodeRuns( n, curWidth * curHeight, this );
				
				if ( ( transform & 192 ) != 0 )
				{
					rgbImage = Image.createRGBImage( buffer, curWidth, curHeight, (flags & 0x10000L) != 0 );									
					if (kind != 13)
					{
						graphics.setClip(clipX, clipY, clipW, clipH);
					}						
					// Anchor 20 is TOP | LEFT.
					graphics.drawRegion( rgbImage, 0, 0, curWidth, curHeight, transformOf(transform), x, y, 20 );				
				}				
				else
				{
					if (kind != 13)
					{
						graphics.setClip(clipX, clipY, clipW, clipH);
					}					
					graphics.drawRGB( buffer, 0, curWidth, x, y, curWidth, curHeight, (flags & 0x10000L) != 0 );
				}				
			}
			else
			{
				if (currentImages[n] == null)
					cacheFrame(n, transform);				
				if ( ( transform & 192 ) != 0 )
				{
					if (kind != 13)
					{
						graphics.setClip(clipX, clipY, clipW, clipH);
					}					
					graphics.drawRegion( currentImages[n], 0, 0, curWidth, curHeight, transformOf( transform ), x, y, 20 );
				}
				else
				{
					if (kind != 13)
					{
						graphics.setClip(clipX, clipY, clipW, clipH);
					}					
					graphics.drawImage(currentImages[n], x, y, 20);
				}				
			}			
			return;
		}
		
		// Cells starting past the clip are skipped before bounds are looked up, and those ending
		// before it after.
		if (n >= count) return;
		if (x >= graphics.getClipX() + graphics.getClipWidth() || y >=
			graphics.getClipY() + graphics.getClipHeight())
		{
			return;
		}
		setFrame(n);
		
		if (x + curWidth < graphics.getClipX() || y + curHeight <
			graphics.getClipY()) return;
		
		// draw each region of the cell, combining the cell transform with the region's own flip bits
		int cells = cellCount[n];
		n = cellStart[n];
		
		for (int i = 0; i < cells; i++)
		{
			int id = ( regions[n * 4 + 0] & 255 ) + ( ( regions[n * 4 + 1] & 31 ) << 8 );
			int tr = 0;
			int trX = x + regions[n * 4 + 2];
			int trY = y + regions[n * 4 + 3];
			
			// Flipping the cell mirrors each region inside the cell bounds: width 14, region x 10
			// and width 4 give trX = x.
			if ((transform & 128) != 0)
			{
				trX = x + (curWidth - regions[ n * 4 + 2]) - sizes[id * 2 + 0];
				tr ^= 128;
			}
			
			if ((transform & 64) != 0)
			{
				trY = y + (curHeight - regions[n * 4 + 3]) - sizes[id * 2 + 1];
				tr ^= 64;
			}
			
			// A region's own flip bits are XORed in, so a flipped region inside a flipped cell
			// draws unflipped.
			if ((regions[n * 4 + 1] & 32) != 0)
				tr ^= 128;
			
			if ((regions[n * 4 + 1] & 64) != 0)
				tr ^= 64;			
			
			byte w = sizes[id * 2 + 0];
			byte h = sizes[id * 2 + 1];
			
			if (currentImages == null)
			{
				decodeRuns( id, w * h, this );				
				
				if ((tr & 192) != 0)
				{
					rgbImage = Image.createRGBImage(buffer, w, h, ((flags & 0x10000L) != 0));
					
					if (kind != 13)
					{
						graphics.setClip(clipX, clipY, clipW, clipH);
					}					
					graphics.drawRegion(rgbImage, 0, 0, w, h, transformOf(tr), trX, trY, 20);				
				}
				else
				{
					if (kind != 13)
					{
						graphics.setClip(clipX, clipY, clipW, clipH);
					}					
					graphics.drawRGB( buffer, 0, w, trX, trY, w, h,( (flags & 0x10000L) != 0 ) );
				}
			}
			else
			{
				if (currentImages[id] == null)
					cacheFrame( id, transform );
				if ((tr & 192) != 0)
				{
					if (kind != 13)
					{
						graphics.setClip(clipX, clipY, clipW, clipH);
					}					
					graphics.drawRegion(currentImages[id], 0, 0, w, h, transformOf(tr), trX, trY, 20);
				}
				else
				{
					if (kind != 13)
					{
						graphics.setClip(clipX, clipY, clipW, clipH);
					}					
					graphics.drawImage(currentImages[id], trX, trY, 20);
				}				
			}
			
			n++;
		}
	}
	
	public static final void setGraphics(Graphics gfx)
	{
		graphics = gfx;
	}
	
	public final void reset()
	{
		if (frameImages == null)
		{
			frameImages = new Image[palettes.length][];
		}
		
		// Clearing the palette forces setPalette to switch to the new image arrays even when
		// palette 0 was already current.
		currentPalette = null;
		setPalette(0);
	}
	
	public final void onStart() {}
	
	public final void onStop() {}
	
	/**
	 * Decodes image i once and keeps it in the current palette's image array for later draws.
	 */
	public void cacheFrame(int i, int transform)
	{
		if (sizes == null)
		{
			setFrame(i);
			decodeRuns( i, curWidth * curHeight, this );
			currentImages[i] = Image.createRGBImage( buffer, curWidth, curHeight, (flags &
								0x10000L) != 0);
		}
		else
		{
			// Region images take their size from the sizes table and always keep alpha.
			decodeRuns( i, sizes[i * 2 + 0] * sizes[i * 2 + 1], this );
			currentImages[i] = Image.createRGBImage(buffer, sizes[i * 2 + 0], sizes[i * 2 + 1], true);
		}
	}
}
