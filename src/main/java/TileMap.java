/*
 * Stores a map's tile layers, answers terrain questions for movement and line of sight, and
 * repaints the visible part of the map through an offscreen buffer. load reads the layers and init
 * binds them to sprite sheets; after that, every query and every paint uses layer 0's grid and
 * tile size. paintMap re-renders when the map is dirty or has scrolled: renderLayers registers the
 * view as a dirty rectangle, addDirtyRect marks the cells it covers, drawLayer draws only marked
 * cells, and clearRects unmarks them. traceHit and traceLine call stepAlong once horizontally and
 * once vertically and keep the nearer end in the static lastPath. collectNear and intersectSprite
 * then look for the nearest sprite on that segment and record it in the static hitSprite.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
    public IndexedImage[] layers;		//Tile layers
    /**
     * Indexed as column + row * cols; init sizes it to cols * rows.
     */
    public boolean[] cellMarked;                //Cells marked for rendering
    public int scrollX, scrollY;		//Scroll coordinates
    /**
     * Set by scrollTo as the new scroll position minus the old one; while either is nonzero,
     * paintMap re-renders on every call.
     */
    public int deltaX, deltaY;			//How much did we move
    public int cols, rows;			//Number of columns and rows
    public int tileW, tileH;			//Size of a single tile
    public boolean dirty;			//Anything to be repainted ?
    public Image buffer;                        //Offscreen buffer
    public int originX, originY;		//Left-top corner - destination
    /**
     * init rounds these up to whole tiles.
     */
    public int viewW, viewH;			//How much to repaint - height and width
    /**
     * drawLayer sets this as the drawing color before it draws each dirty rectangle.
     */
    public int color;
	
    /**
     * Reads count layers from the stream in order. Layer i takes its format from byte i of
     * formats, lowest byte first; for example, formats 0x0301 gives layer 0 format 1 and layer 1
     * format 3. An exception stops the loop silently, and the slots after the failing one stay
     * null.
     */
    public final void load(InputStream stream, int count, long formats)
    {
        byte[] header = new byte[6];
        this.color = 1722805;
        // Starting at -130 makes the first scrollTo produce nonzero deltas for any target except
        // -130, so the first paintMap renders.
        scrollX = -130;
        scrollY = -130;

        try
        {
            layers = new IndexedImage[count];

            //each layer takes its format from one byte of formats
            for(int i = 0; i < count; ++i)
                this.layers[i] = new IndexedImage(stream, (int)(formats >> (i << 3) & 255L));
        }
        catch(Exception e)
        {
        }

        System.gc();
    }

    /**
     * Expects load to have filled every layer and sheets to have at least as many entries as
     * layers. A shortfall is printed and leaves the later layers unbound. The grid size and tile
     * size come only from layer 0.
     */
    public final void init(int width, int height, SpriteSheet[] sheets)
    {
        try
        {
            for(int i = 0; i < layers.length; ++i)
            {
                layers[i].sheet = sheets[i];
                layers[i].tileWidth = sheets[i].frameWidth;
                layers[i].tileHeight = sheets[i].frameHeight;
                layers[i].terrain = sheets[i].nibbles;
            }
        }
        catch(Exception e)
        {
            System.out.println(e);
        }

        cols = layers[0].width;
        rows = layers[0].height;
        tileW = layers[0].sheet.frameWidth;
        tileH = layers[0].sheet.frameHeight;
        viewW = width;
        viewH = height;

        // Example: width 100 with tileW 16 gives a remainder of 4, so viewW becomes (1 + 6) * 16 =
        // 112.
        if (viewW %tileW!=0) viewW = (1+viewW/tileW)*tileW;

        if (viewH %tileH!=0) viewH = (1+viewH/tileH)*tileH;

        // The buffer has a fixed size that does not depend on width or height.
        buffer = Image.createImage(121, 125);
        buffer.getGraphics().setColor(-16777216);
        buffer.getGraphics().fillRect(0, 0, 130, 130);
        // Limits scrolling to the pixel extent of layer 0's grid.
        setBounds(0, 0, cols * tileW, rows * tileH);
        cellMarked = new boolean[cols * rows];
        // These four parallel arrays hold the dirty rectangles; addDirtyRect stores at most 100 of
        // them.
        rectX1 = new int[100];
        rectY1 = new int[100];
        rectX2 = new int[100];
        rectY2 = new int[100];
    }

    //cell value at a pixel position, the second layer is used where the first is empty
    public final int getCell(int x, int y)
    {
        // Turns pixels into a row-major cell index with no range check. Example: tileW 16, tileH
        // 16, cols 20, x 40, y 35 gives 2 + 2 * 20 = 42.
        int index = x / tileW + y / tileH * cols;
        y = layers[0].getTerrain(index);

        // OR-ing 16 keeps the low four bits of layer 1's value, so callers that mask with 15 read
        // the same code while bit 4 shows that layer 1 supplied it; for example, 9 becomes 25, and
        // 25 & 15 is 9.
        if(layers.length > 1 && y <= 0)
            y = layers[1].getTerrain(index) | 16;

        return y;
    }

    //is cell blocked ?
    public final boolean isBlocked(int x, int y)
    {
        // Only the low four bits count, so a code from either layer blocks in the same way.
        x = getCell(x, y) & 15;
        return x == 9 || x == 4;
    }

    //calculate if we can go from position
    //type - enum movement type
    //coordinates - position
    //direction
    public final boolean canStep(int type, int x, int y, int dir)
    {
        boolean clear;
        // dir multiplies the horizontal offsets, so probes look one tile ahead on the side dir
        // points to. Vertical offsets are whole tiles, with a negative offset meaning above.
        switch(type)
        {
            case 2:
                // Type 2 holds when the cell one tile below is open.
                if(!isBlocked(x, y + tileH))
                    return true;
                break;
            case 3:
                // Type 3 holds when the cell ahead is blocked one or two tiles up.
                if(isBlocked(x + tileW * dir, y - tileH) || isBlocked(x + tileW * dir, y - tileH * 2))
                    return true;
                break;
            case 4:
                if(isBlocked(x + tileW * dir, y - tileH))
                    return true;
                break;
            case 5:
                // Type 5 holds when the cell ahead and one tile below is open.
                if(!isBlocked(x + tileW * dir, y + tileH))
                    return true;
                break;
            case 6:
                if(!isBlocked(x, y - tileH * 2))
                    return true;
                break;
            case 7:
                // Type 7 needs the cell directly above open, the cell ahead one tile up blocked,
                // and the cells ahead two and three tiles up open.
                if(!isBlocked(x, y - tileH) && isBlocked(x + tileW * dir, y - tileH) && !isBlocked(x + tileW * dir, y - tileH * 2) && !isBlocked(x + tileW * dir, y - tileH * 3))
                    return true;
                break;
            case 8:
                // Type 8 tests only the low code of the cell at the position itself.
                x = getCell(x, y) & 15;
                return x == 6 || x == 7 || x == 4;
            case 9:
                clear = true;

                // Type 9 holds only if the four cells behind (opposite to dir), from the current
                // row down through three rows below, are all open.
                for(int row = 0; row <= 3; ++row)
                    clear &= !isBlocked(x - tileW * dir, y + tileH * row);

                return clear;
            case 10:
                // Type 10 holds when the cell one tile above has code 2 or 3.
                x = getCell(x, y - tileH) & 15;
                if(x == 2 || x == 3)
                	return true;
                break;
            case 11:
                if((getCell(x, y - tileH) & 15) == 12)
                    return true;
                break;
            case 13:
                if((getCell(x, y) & 15) == 8)
                    return true;
                break;
        }

        // Types with no case, and cases whose test fails, return false.
        return false;
    }
	
    /**
     * Bounds are pixel coordinates. Minimums are clamped up to 0 and maximums down to one grid
     * cell past the map; for example, cols 20 with tileW 16 caps clipRight at 335, so the 320
     * passed by init stays as it is.
     */
    public final void setBounds(int left, int top, int right, int bottom)
    {
        clipLeft = left;
        clipTop = top;
        clipRight = right;
        clipBottom = bottom;

        if(clipLeft < 0)
            clipLeft = 0;

        if(clipTop < 0)
            clipTop = 0;

        if(clipRight >= (cols + 1) * tileW)
            clipRight = (cols + 1) * tileW - 1;

        if(clipBottom >= (rows + 1) * tileH)
            clipBottom = (rows + 1) * tileH - 1;

    }

    /**
     * Left and top clamps run before right and bottom, so when the view is larger than the bounds
     * the right and bottom clamps win. Example: clipRight 320, viewW 112, x 300 gives x 208.
     */
    public final void scrollTo(int x, int y)
    {
        if(x < clipLeft)
            x = clipLeft;

        if(y < clipTop)
            y = clipTop;

        if(x + viewW > clipRight)
            x = clipRight - viewW;

        if(y + viewH > clipBottom)
            y = clipBottom - viewH;

        // The deltas must be computed before scrollX and scrollY are overwritten.
        deltaX = x - scrollX;
        deltaY = y - scrollY;
        scrollX = x;
        scrollY = y;
    }

    //PAINT MAP
	
    public final void paintMap(Graphics g)
    {
        // The deltas are not cleared here, so the buffer re-renders on each call until scrollTo
        // runs with an unchanged position.
        if(this.dirty || this.deltaX !=0 || this.deltaY !=0)
        {
            this.dirty = false;
            this.rendered = true;
            Graphics bufferGraphics = this.buffer.getGraphics();

            bufferGraphics.setClip(9, 8, 112, 114);
            this.renderLayers(bufferGraphics);
        }

        // Copies each registered rectangle from the buffer to the same screen position. The
        // position is the map position shifted by origin minus scroll, kept at x 0 or more and y 3
        // or more, with width and height at least 1.
        for(int rectId = 0; rectId < rectCount; ++rectId)
        {
            this.drawX = originX - scrollX + rectX1[rectId];
            this.drawY = originY - scrollY + rectY1[rectId];

            this.drawX = drawX < 0 ? 0 : drawX;
            this.drawY = drawY < 3 ? 3 : drawY;

            this.drawW = rectX2[rectId] - rectX1[rectId];
            this.drawH = rectY2[rectId] - rectY1[rectId];

            // Example: drawX 20 with drawW 112 reaches 132, which is not below 121, so drawW
            // becomes 101.
            this.drawW = (this.drawX + this.drawW) < 121 ? this.drawW : 121 - this.drawX;
            this.drawH = (this.drawY + this.drawH) < 122 ? this.drawH : 122 - this.drawY;

            this.drawW = this.drawW <= 0 ? 1 : drawW;
            this.drawH = this.drawH <= 0 ? 1 : drawH;

            if(this.drawX < 121 && this.drawY < 122)
                g.drawRegion(this.buffer, drawX, drawY, drawW, drawH, 0, drawX, drawY, 20);
        }
    }

    /**
     * Entries 0 to rectCount - 1 are valid, each holding inclusive map-pixel corners. renderLayers
     * and clearRects set rectCount back to 0.
     */
    public int[] rectX1, rectY1, rectX2, rectY2;
    public int rectCount;
    /**
     * Scratch values for paintMap's copy loop.
     */
    public int drawX, drawY, drawW, drawH;
    /**
     * Set to true whenever paintMap re-renders the buffer.
     */
    public boolean rendered;

    public final void renderLayers(Graphics g)
    {
        // Holds left, top, right and bottom in map pixels, covering 112 by 120 pixels from the
        // scroll position.
        int[] view = new int[] {scrollX, scrollY, scrollX + 112, scrollY + 120};
        // Only the count is reset; cells marked earlier stay marked until clearRects runs.
        rectCount = 0;
        g.setClip(9, 5, 112, 120);
        this.addDirtyRect(view);

        // drawLayer draws through this static Graphics, so it must be set before the layers are
        // drawn.
        SpriteSheet.graphics = g;

        for(int i = 0; i < layers.length; ++i)
            this.drawLayer(i, '\uffff');
    }

    /**
     * Scratch copy, so the caller's array is not altered.
     */
    public int[] clipRect = new int[4];
	
    /**
     * rect holds left, top, right and bottom, inclusive, in map pixels. The clamped rectangle
     * widens the dirty bounding box, is stored if there is room, and marks every cell it touches.
     */
    public final void addDirtyRect(int[] rect)
    {
        for(int i = 0; i < 4; ++i)
            clipRect[i] = rect[i];
		
        int corner = 0;

        for(int pass = 0; pass < 2; ++pass)
        {
            // corner << 1 selects the x entries 0 and 2; the loops below it select the y entries 1
            // and 3 through (corner << 1) + 1. Example: with a 320 by 240 map, {-10, 5, 400, 130}
            // becomes {0, 5, 319, 130}.
            for(corner = 0; corner < 2; ++corner)
                if(clipRect[corner << 1] < 0)
                    clipRect[corner << 1] = 0;
				
            for(corner = 0; corner < 2; ++corner)
                if(clipRect[corner << 1] > cols * tileW - 1)
                    clipRect[corner << 1] = cols * tileW - 1;
			
            for(corner = 0; corner < 2; ++corner)
                if(clipRect[(corner << 1) + 1] < 0)
                    clipRect[(corner << 1) + 1] = 0;
			
            for(corner = 0; corner < 2; ++corner)
                if(clipRect[(corner << 1) + 1] > rows * tileH - 1)
                    clipRect[(corner << 1) + 1] = rows * tileH - 1;
        }
		
        // The running dirty bounding box only grows; nothing in this class resets it.
        if(dirtyMinX > clipRect[0])
            dirtyMinX = clipRect[0];
			
        if(dirtyMaxX < clipRect[2])
            dirtyMaxX = clipRect[2];
		
        if(dirtyMinY > clipRect[1])
            dirtyMinY = clipRect[1];
		
        if(dirtyMaxY < clipRect[3])
            dirtyMaxY = clipRect[3];
		
        // After 100 rectangles, further ones are not stored, but their cells are still marked
        // below.
        if(rectCount < 100)
        {
            rectX1[rectCount] = clipRect[0];
            rectY1[rectCount] = clipRect[1];
            rectX2[rectCount] = clipRect[2];
            rectY2[rectCount++] = clipRect[3];
        }
        else
        {
            System.out.println("more rects required!!!!");
        }

        // Tile ranges are inclusive; for example, right edge 319 with tileW 16 gives last column
        // 19.
        int colStart = clipRect[0] / tileW;
        int colEnd = clipRect[2] / tileW;
        int rowStart = clipRect[1] / tileH;
        int rowEnd = clipRect[3] / tileH;

        for(int line = rowStart; line <= rowEnd; ++line)
        {
            // The row-major index of the first column in this row; it advances by one for each
            // column.
            int cell = colStart + line * cols;

            for(int column = colStart; column <= colEnd; ++column)
            {
					cellMarked[cell++] = true;
            }
        }
    }

    
    //CLIP RECTANGLE
    public int clipLeft, clipTop, clipRight, clipBottom;

    
    public int dirtyMinX, dirtyMinY, dirtyMaxX, dirtyMaxY;

    //DRAWS ONLY THE MARKED CELLS INSIDE THE DIRTY RECTANGLES

    public final void drawLayer(int layerNum, int mask)
    {
        // A layer index beyond the array is ignored.
        if(layerNum >= layers.length)
            return;

        IndexedImage layer = layers[layerNum];
        int colStart = 0;
        int rowStart = 0;
        int colEnd = 0;
        int rowEnd = 0;

        
        for(int rectId = 0; rectId < rectCount; ++rectId)
        {
            // Same tile range as addDirtyRect. Overlapping rectangles draw their shared cells more
            // than once.
            colStart = this.rectX1[rectId] / tileW;
            colEnd = this.rectX2[rectId] / tileW;
            rowStart = this.rectY1[rectId] / tileH;
            rowEnd = this.rectY2[rectId] / tileH;

            SpriteSheet.graphics.setColor(color);

            byte bank;

            // Layer 0 draws with Game.tileBank's palette, and every other layer with
            // Game.spriteBank's.
            if(layerNum == 0) bank = Game.tileBank;
            else bank = Game.spriteBank;

            layer.sheet.setPalette(bank);
            
            for(int line = rowStart; line <= rowEnd; ++line)
            {
                // Screen y of this tile row; the x for each cell is worked out the same way in the
                // call below.
                int dispY = originY + line * tileH - scrollY;

                int cell = colStart + line * (this.cols);

                for(int column = colStart; column <= colEnd; ++column)
                {
                    // Example for a partial mask: mask 4 (bit 2) draws only cells whose tile's
                    // terrain is 2. A cell whose pixel value is -1 is skipped.
                    if(cellMarked[cell])
                    {
                        //a full mask draws every tile, otherwise only tiles whose terrain bit is in the mask
                        if(mask == '\uffff' || layer.pixels[cell] != -1 && (mask & 1 << layer.terrain[layer.pixels[cell] & 255]) != 0)
                            layer.drawCell(cell, originX + column * tileW - scrollX, dispY);
                    }

                    // Advances for unmarked cells too, so cell stays in step with column.
                    ++cell;
                }
            }
        }
    }
    
    	
	/**
	 * Unmarks every cell covered by a stored rectangle and empties the list. Cells marked only by
	 * rectangles beyond the 100-entry cap are not unmarked here.
	 */
	public final void clearRects()
	{
		int colStart = 0;
		int colEnd = 0;
		int rowStart = 0;
		int rowEnd = 0;
		
		for(int rectId = 0; rectId < this.rectCount; ++rectId)
		{
			colStart = this.rectX1[rectId] / tileW;
            colEnd = this.rectX2[rectId] / tileW;
            rowStart = this.rectY1[rectId] / tileH;
            rowEnd = this.rectY2[rectId] / tileH;
            
            for(int line = rowStart; line <= rowEnd; ++line)
            {
            	int cell = colStart + line * this.cols;

                for(int column = colStart; column <= colEnd; ++column)
                    this.cellMarked[cell++] = false;
            }
		}
		
		rectCount = 0;
	}

    
    //LINE OF SIGHT VARS
    public static int[] lastPath;//movement path
    /**
     * The sprite intersectSprite found on the last trace, or null.
     */
    public static Sprite hitSprite;//sprite hit

    
    /**
     * Returns {x, y, blocked, axis} with absolute coordinates, also kept in lastPath. Starting
     * inside a blocked cell returns the three-entry {fromX, fromY, 1} and skips the sprite test.
     */
    public final int[] traceHit(int fromX, int fromY, int angle, int range, int flagMask)
    {
        int dir = -1;
        TileMap.hitSprite = null;

        if(this.isBlocked(fromX, fromY))
        {
            lastPath = new int[]{fromX, fromY, 1};
            return lastPath;
        }

        //fold the angle into a half turn and pick the side it points to
    	angle %= 570;
    	if (angle<0) angle = 570+angle;

        // After folding, an angle of 200 becomes 85 with dir -1, 350 becomes -65 with dir -1, and
        // 500 becomes -70 with dir 1.
        if(angle <= 142)
            dir = 1;
        else if(angle <= 285)
            angle = -(angle - 285);
        else if(angle <= 427)
            angle = -(angle - 285);
        else if(angle < 570)
        {
            angle -= 570;
            dir = 1;
        }

        // Example: range 100, angle 100 gives 100 * (100 - 50) / 100 = 50.
        int rangeX = (range * (100 - angle * angle / 200)) / (100);
        
        // The horizontal pass ignores its last argument.
        int[] horzPath = this.stepAlong(false, fromX, fromY, this.slopeRatio(angle, 0), dir, rangeX, 0);
        
        // Example: angle 100 gives 100 - 1000000/60000 = 84, so range 100 reaches 84.
        int rangeY = (range*(angle-(angle*angle*angle)/60000)/100);
        
        // Negative angles give a negative reach; for example, angle -65 gives -65 - (-4) = -61,
        // which is made positive here.
        if (rangeY<0) rangeY = -rangeY;
        
        
        // The vertical pass starts with dirY 1, but stepAlong takes the sign from the slope
        // whenever it is nonzero.
        int[] vertPath = this.stepAlong(true, fromX, fromY, slopeRatio(angle, 1), dir, rangeY, 1);

        
        // Within 17 either side of zero, x always comes from the horizontal pass. Otherwise it
        // comes from whichever pass ended nearer in x, and taking the vertical one sets the axis
        // entry to 0.
        if(angle >= -17 && angle <= 17)
            horzPath[0] =  horzPath[0] + fromX;
        else if((horzPath[0] >= 0 ? horzPath[0]:-horzPath[0]) < (vertPath[0] >= 0 ? vertPath[0]:-vertPath[0]))
            horzPath[0] += fromX;
        else
        {
            horzPath[0] = vertPath[0] + fromX;
            horzPath[3] = 0;
        }

        // Within 128 either side of zero, y comes from the pass that ended nearer in y; otherwise
        // it always comes from the vertical pass. Offsets count upward, so y is fromY minus the
        // offset.
        if (angle>-128 && angle<128)
        {
        
	        if((horzPath[1] >= 0 ? horzPath[1]:-horzPath[1])
	        		< (vertPath[1] >= 0 ? vertPath[1]:-vertPath[1]))
	            horzPath[1] = fromY - horzPath[1];
	        else
	        {
	            horzPath[1] = fromY - vertPath[1];
	            horzPath[3] = 0;
	        }
        }
        else
        {
            horzPath[1] = fromY - vertPath[1];
            horzPath[3] = 0;
        }

        // Blocked if either pass stopped early.
        horzPath[2] |= vertPath[2];
        
        // Game.distance receives the squared length of the traced segment.
        int distance = Game.distance((fromX - horzPath[0]) * (fromX - horzPath[0]) + (fromY - horzPath[1]) * (fromY - horzPath[1]));

        lastPath = horzPath;

        int[] hitPoint = null;
        Sprite[] collected = this.collectNear(fromX, fromY, distance, dir, flagMask);
		
        // intersectSprite reads the segment's end from lastPath, so lastPath must be set first.
        hitPoint = intersectSprite(collected, slopeRatio(angle, 0)*(dir), fromX, fromY);
        
		// intersectSprite returns null when nothing is hit and sets hitSprite only when it returns
		// a point, so hitPoint is read only behind this check.
		if(TileMap.hitSprite != null)
        {
            // Only x and y are replaced by the hit point; the blocked and axis entries stay.
            horzPath[0] = hitPoint[0];
            horzPath[1] = hitPoint[1];
        }   
		
        return lastPath;
    }

    
    /**
     * Same scheme as traceHit, but the slopes come from the end points. A blocked start returns
     * {fromX, fromY, 1}, and a zero-length line returns {fromX, fromY, 0}.
     */
    public final int[] traceLine(int fromX, int fromY, int toX, int toY, int flagMask)
    {
        int dir = -1;
        TileMap.hitSprite = null;

        if(isBlocked(fromX, fromY))
        {
            lastPath = new int[]{fromX, fromY, 1};
            return lastPath;
        }
        else if(fromX== toX && fromY == toY)
        {
            lastPath = new int[]{fromX, fromY, 0};
            return lastPath;
        }
        else
        {
            if(fromX < toX)//moving right
                dir = 1;

            int spanX = fromX - toX >= 0 ? fromX - toX:-(fromX - toX);

            long slope;
            
            if(spanX == 0)
                slope = 0;
            else
                slope = -(toY - fromY) * 1000 / spanX;
            
            
            int[] horzPath = this.stepAlong(false, fromX, fromY, slope, dir, spanX, 0);
            
            int spanY = fromY - toY >= 0 ? fromY - toY:-(fromY - toY);

            if(spanY == 0)
                slope = 0;
            else
                slope = dir * (toX - fromX) * 1000 / (fromY - toY);

            
            // dirY is -1 when the target is below the start; stepAlong replaces it whenever the
            // slope is nonzero.
            int[] vertPath = this.stepAlong(true, fromX, fromY, slope, dir, spanY, toY - fromY > 0 ? -1 : 1);
      
            // When the line is nearly flat (spanY under 8), x always comes from the horizontal
            // pass.
            if(spanY < 8)
            	horzPath[0] += fromX;
            else
            if(Math.abs(horzPath[0]) < Math.abs(vertPath[0]))
                horzPath[0] += fromX;
            else
            {
                horzPath[0] = fromX + vertPath[0];
                horzPath[3] = 0;
            }
         
            // When the line is nearly vertical (spanX under 8), y always comes from the vertical
            // pass and the axis entry is cleared.
            if (spanX < 8)
            {
        		horzPath[1] = fromY - vertPath[1];
        		horzPath[3] = 0;
            }
            else
            if(Math.abs(horzPath[1]) < Math.abs(vertPath[1]))
                horzPath[1] = fromY - horzPath[1];
            else
            {
                horzPath[1] = fromY - vertPath[1];
                horzPath[3] = 0;
            }
            
            horzPath[2] |= vertPath[2];

            lastPath = horzPath;

            // Recomputed because slope held the vertical ratio.
            if(spanX == 0)
                slope = 0;
            else
                slope = -(toY - fromY) * 1000 / spanX;
            
            int distance = Game.distance((fromX - horzPath[0]) * (fromX - horzPath[0]) + (fromY - horzPath[1]) * (fromY - horzPath[1]));
            
            Sprite[] collected = this.collectNear(fromX, fromY, distance, dir, flagMask);

            // vertPath now holds the hit point or null; it is read only when hitSprite is set.
            vertPath = intersectSprite(collected, slope * dir, fromX, fromY);
            
			if(TileMap.hitSprite != null)
            {
                horzPath[0] = vertPath[0];
                horzPath[1] = vertPath[1];
            }    

            return lastPath;
        }
    }

    
    
    /**
     * Returns 1000 times yPart/xPart (n 0) or xPart/yPart (n 1). Both parts are
     * forced nonzero, so the division never faults. Example: angle 100 gives xPart 50,
     * yPart 84, so n 0 returns 1680 and n 1 returns 595.
     */
    public final long slopeRatio(int angle, int n)
    {
        long xPart = (100 - angle * angle / 200);
        // Beyond +-142 the x part is kept negative. Inside that range it is kept at 1 or
        // more.
        if(angle < -142 || angle > 142)
        {
            if(xPart >= 0L)
                xPart = -1L;
        } 
        else if(xPart <= 0L)
        {
            xPart = 1L;
        }

        long yPart = angle - angle * angle * angle / 60000;
        
        // Angle 0 gives yPart 0, which falls through to -1.
        if(angle > 0 && angle < 285)
        {
            if(yPart <= 0L)
                yPart = 1L;
        }
        else if(yPart >= 0L)
        {
            yPart = -1L;
        }

        if(n == 1)
            return 1000L * xPart / yPart;
		else
            return 1000L * yPart / xPart;
        
    }

    //BUBBLE SORT BY FIRST ENTRY

    public final void sortByKey(int[][] entries, int count)
    {
        // Sorts rows 0 to count - 1 in ascending order of entry 0 by swapping row references.
        // Equal keys keep their order. The loop ends after a pass with no swap, so a count of 0 or
        // 1 takes a single pass.
        boolean swapped = true;

        while(swapped != false)
        {
            swapped = false;

            for(int i = 0; i < count - 1; ++i)
                if(entries[i][0] > entries[i + 1][0])
                {
                    int[] tmp = entries[i];
                    entries[i] = entries[i + 1];
                    entries[i + 1] = tmp;
                    swapped = true;
                }
        }

    }

    //STEP ALONG LINE

    public final int[] stepAlong(boolean vertical, int fromX, int fromY, long lateral, int dirX, int range, int dirY)
    {
        // Moves one tile at a time from the start and returns {dx, dy, blocked, axis}, where dy is
        // positive upward, so the point reached is (fromX + dx, fromY - dy). lateral is the slope
        // scaled by 1000. Stepping stops past range, at a blocked cell, or outside a 112 by 120
        // window from Game.camX >> 8 and Game.camY >> 8. The window test is skipped when
        // Game.state.mode is 1 and flag 512 is clear.
        int blocked = 0;
        int step = 0;
        int dx = 0;
        int dy = 0;

        if(vertical)
        {
            if(lateral != 0)
            {
                if(lateral > 0)
                    dirY = 1;
                else
                    dirY = -1;
            }

            // Adjusts lateral's sign for the chosen directions.
            lateral *= dirX * dirY;

            if(dirY == -1)
                step = this.tileH - (fromY % this.tileH);
            else
                step = fromY % this.tileH;

            ++step;
            
            while(step <= range && (Game.state.mode == 1 && (Game.state.flags & 512) == 0
                           || fromX + (int)(step * lateral / 1000L) > Game.camX >> 8
                           && fromX + (int)(step * lateral / 1000L) < (Game.camX >> 8) + 112
                           && fromY - dirY * step > Game.camY >> 8
                           && fromY - dirY * step < (Game.camY >> 8) + 120)
                     && !this.isBlocked(fromX + (int)(step * lateral / 1000L), fromY - dirY * step))
                step += this.tileH;
        }
        else
        {
            // Example: tileW 16, fromX 37, dirX 1 gives 11 + 1 = 12, reaching x 49 in the next
            // column; dirX -1 gives 6, reaching x 31.
            if(dirX == 1)
                step = this.tileW - (fromX % this.tileW);
            else
                step = fromX % this.tileW;

        	++step;
            
            while(step <= range
            		&& (Game.state.mode == 1 && (Game.state.flags & 512) == 0
                    || fromX + dirX * step > Game.camX >> 8
                    && fromX + dirX * step < (Game.camX >> 8) + 112
                    && fromY - (int)(step * lateral / 1000L) > Game.camY >> 8
                    && fromY - (int)(step * lateral / 1000L) < (Game.camY >> 8) + 120)
              && !this.isBlocked(fromX + dirX * step, fromY - (int)(step * lateral / 1000L)))

            {
                step += this.tileW;
            }

        }

        blocked = 0;

        // Passing range reports the full range with blocked 0. Stopping at a blocked cell or the
        // window edge reports blocked 1.
        if(step > range)
            step = range;
        else
            blocked = 1;

        int[] result;

        if(vertical)
            if(Game.state.mode == 1 && (Game.state.flags & 512) == 0)
                result = new int[]{(int)(step * lateral / 1000L), dirY * step, blocked, 0};
            else
            {
                dx = (int)(step * lateral / 1000L);
                dy = dirY * step;

                // Outside the unrestricted mode, an end point at or past a window edge is pulled
                // back to that edge.
                if(fromX + dx <= Game.camX >> 8)
                    dx = (Game.camX >> 8) - fromX - 2;

                if(fromX + dx >= (Game.camX >> 8) + 112)
                    dx = (Game.camX >> 8) + 112 - fromX;

                if(fromY - dy <= Game.camY >> 8)
                    dy = fromY - (Game.camY >> 8) + 2;

                if(fromY - dy >= (Game.camY >> 8) + 120)
                    dy = fromY - (Game.camY >> 8) - 120;

                result = new int[]{dx, dy, blocked, 0};
            }
        else
            if(Game.state.mode == 1 && (Game.state.flags & 512) == 0)
                result = new int[]{dirX * step, (int)(step * lateral / 1000L), blocked, 1};
            else
            {
                dx = dirX * step;
                dy = (int)(step * lateral / 1000L);

                if(fromX + dx <= Game.camX >> 8)
                    dx = (Game.camX >> 8) - fromX - 2;

                if(fromX + dx >= (Game.camX >> 8) + 112)
                    dx = (Game.camX >> 8) + 112 - fromX;

                if(fromY - dy <= Game.camY >> 8)
                    dy = fromY - (Game.camY >> 8) + 2;

                if(fromY - dy >= (Game.camY >> 8) + 120)
                    dy = fromY - (Game.camY >> 8) - 120;

                result = new int[]{dx, dy, blocked, 0};
            }

        return result;
    }
    
    
    //sprites within distance on the given side, sorted by distance
    public final Sprite[] collectNear(int fromX, int fromY, int distance, int side, int flagMask)
    {
        int found = 0;

        // Considers Game.sprites up to Game.spriteCount, testing each one's bounds center against
        // the side and the distance.
        for(int iSprite = 0; iSprite < Game.spriteCount; ++iSprite)
        {
            // This skips null sprites, sprites with flag bit 1 set, and sprites sharing no bit
            // with flagMask.
            if(Game.sprites[iSprite] != null && (Game.sprites[iSprite].flags & 1) == 0 && (Game.sprites[iSprite].flags & flagMask) != 0)
            {
                int[] clip = Game.sprites[iSprite].getBounds();
                int centerX = clip[0] + clip[2] >> 1;
                int centerY = clip[1] + clip[3] >> 1;

                // side -1 keeps centers at or left of fromX, and side 1 keeps those at or right of
                // it; any other value keeps both.
                if((centerX <= fromX || side != -1) && (centerX >= fromX || side != 1))
                {
                    int offX = centerX - fromX;
                    int offY = centerY - fromY;
                    int dist;

                    // Allows one unit beyond the traced distance.
                    if((dist = Game.distance(offX * offX + offY * offY)) <= distance + 1)
                    {
                        this.sortedBuffer[found][0] = dist;
                        this.sortedBuffer[found++][1] = iSprite;
                    }
                }
            }
        }

        // Sorts nearest first, then maps the stored indexes back to sprites.
        sortByKey(sortedBuffer, found);
        Sprite[] ret = new Sprite[found];

        for(int i = 0; i < found; ++i)
            ret[i] =  Game.sprites[sortedBuffer[i][1]];

        return ret;
    }
    
    /**
     * Reused scratch rows holding {distance, sprite index}, shared between collectNear and
     * sortByKey.
     */
    public int[][] sortedBuffer = new int[64][2];

    
    /**
     * Tests the segment from the start to lastPath's end against each sprite and returns the first
     * hit as {x, y, 2, 0}, or null. hitSprite is set only on a hit.
     */
    public final int[] intersectSprite(Sprite[] sprites, long slope, int fromX, int fromY)
    {
        TileMap.hitSprite = null;

		int toX = TileMap.lastPath[0];
		int toY = TileMap.lastPath[1];
		int dx;
		int dy;
				
	     dx = toX - fromX;
	     dy = toY - fromY;
        
        for(int i = 0; i < sprites.length; ++i)//sprites are sorted near to far, so the closest hit wins
        {
        	int[] bounds = sprites[i].getBounds();     

            int segX1;
            int segX2;
            int segY1;
            int segY2;

            //wide sprites are a horizontal segment through their middle, tall ones a vertical one
            if(bounds[2] - bounds[0] >= bounds[3] - bounds[1])
            {
                segX1 = bounds[0];
                segX2 = bounds[2];
                segY1 = segY2 = bounds[1] + bounds[3] >> 1;
            }
            else
            {
                segX1 = segX2 = bounds[0] + bounds[2] >> 1;
                segY1 = bounds[1];
                segY2 = bounds[3];
            }
            
            int segW = segX2 - segX1;
            int segH = segY2 - segY1;

            int offX = segX1 - fromX;
            int offY = segY1 - fromY;

            // This is the cross product of the path and the sprite segment; zero means they are
            // parallel, and such a sprite is skipped.
            int denom = dy * segW - dx * segH;

            if(denom != 0)
            {
                //intersection parameters in 8 bit fixed point
            	int t = (dx * offY - dy * offX << 8) / denom;
                // t runs along the sprite segment and u along the path; both between 0 and 256
                // means the segments cross. Example: path (0, 0) to (100, 0) and sprite segment x
                // 50, y -10 to 10 give denom -2000, t 128 and u 128, so the hit is (50, 0).
                int u = (segW * offY - segH * offX << 8) / denom;

                if(t >= 0 && t <= 256 && u >= 0 && u <= 256)
                {
                    hitSprite = sprites[i];
                    return new int[]{segX1 + (t * segW >> 8), segY1 + (t * segH >> 8), 2, 0};
                }
            }
        }

        return null;
    }
    
    
}
