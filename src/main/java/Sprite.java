/*
 * Models every map object as one Sprite whose spriteType picks its behaviour: the hero, enemies,
 * turrets, bombs, trigger areas, line segments and one-shot effects. configure reads a map-cell
 * record and sets position, flags, params, children and a starting script; animation frames come
 * from the SpriteSheet through setAnimation, loadFrame and advanceFrame. Each tick updateBehavior
 * drains stepScript, which reads the head of the circular script queue and runs section conditions
 * against bits built by updateTriggerState and checkTriggers and actions through executeOp; then a
 * per-type update moves the sprite. draw sets palettes and positions attachments before drawSprite
 * blits the current frame. Many static scratch fields (tmpSprite, idx, cmd, arg and the scan
 * positions) are shared by every sprite and every call.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Sprite
{
    /**
     * Supplies the frame records, durations, time offsets and images; when it is null, loadFrame,
     * setAnimation and advanceFrame return without changing any frame field.
     */
    public SpriteSheet sheet;

    /**
     * Fixed point with 8 fraction bits: posX >> 8 is the pixel column, so 0x2400 is pixel 36.
     * snapToGrid puts this anchor at the horizontal centre and bottom pixel row of a cell.
     */
    public int posX, posY;

    /**
     * Size in pixels of the current frame, taken from the sheet's per-image cellSizes when sheet
     * flag 0x200 is set, otherwise from the sheet's common size.
     */
    public int frameWidth, frameHeight;
    /**
     * Anchor offset inside the frame; drawSprite and getBounds use width - offsetX or height -
     * offsetY instead when flags 0x80 or 0x40 mirror the sprite.
     */
    public int offsetX, offsetY;
    /**
     * Indexes sheet.durations and sheet.timeOffsets; executeOp 0 sets it to -1 before setAnimation
     * so the same animation restarts.
     */
    public int animIndex;
    /**
     * Frame within the current animation; loadFrame wraps it to 0 once it reaches the frame count
     * and counts the wrap in loopCount.
     */
    public int frameNum;
    /**
     * Always five times the global frame index: each frame record is five bytes (image id low
     * byte, image id high 5 bits plus 3 flag bits, duration, offsetX, offsetY).
     */
    public int frameDataOffset;
    /**
     * Accumulates speed on each advanceFrame call; the frame moves on once it reaches the record's
     * duration byte.
     */
    public int tickCounter;
    /**
     * Top three bits of record byte 1; bits 0xC0 are combined with the sprite's own 0xC0 flip bits
     * when drawing.
     */
    public int frameFlags;
    /**
     * Holds the global frame index briefly, then the 13-bit image id that sheet.draw receives and
     * that indexes cellSizes.
     */
    public int frameId;
    /**
     * Added to tickCounter per advanceFrame call; with 3 and a duration byte of 9 a frame shows
     * for exactly three calls.
     */
    public int speed = 3;
    /**
     * Bit field read across the class: 0x20 hides the sprite in drawSprite, 0x80 and 0x40 mirror
     * drawing and bounds, 8 picks the second palette entry, and 1 makes many updates and scripts
     * treat the sprite as finished.
     */
    public int flags;
    /**
     * Scratch for advanceFrame only: the duration byte of the current frame.
     */
    public static int frameTime;
    /**
     * Counts animation wraps since the last animation change; type 42 effects and marker children
     * are dropped once it goes above 0, so a negative start keeps them alive longer.
     */
    public int loopCount;
    /**
     * Cached box in pixels as left, top, right, bottom; valid only while boundsValid is true.
     */
    public int[] bounds = new int[4];
    public boolean boundsValid;
    /**
     * data[0] of the map record; an enemy with group 8 starts in mode -1 instead of 0.
     */
    public int group;
    /**
     * Chooses the branch taken in configure, updateBehavior, draw, updateAction, executeOp and
     * updateTriggerState.
     */
    public int spriteType;
    public int subState;
    /**
     * Twelve per-type slots whose meaning depends on spriteType: for the hero 0 to 2 are aim angle
     * and speed, 4 a mode, 5 and 6 shot counters, 7 a counter refilled up to 120; for enemies 0 to
     * 4 script offsets, 5 a mode, 6 to 8 patrol x positions and 9 the starting flags.
     */
    public int[] params = new int[12];
    /**
     * For the hero 0xF00F: its low nibble makes dirKeyMask reset per section, and in stepScript
     * condition bits that fall inside it are checked by checkTriggers rather than against
     * triggerState. Types 11, 12 and 51 keep an event id here instead.
     */
    public int attrMask;
    /**
     * Per-type attachments. The hero uses five slots, an enemy one slot for its mood marker, type
     * 5 one segment, type 54 one segment per beam.
     */
    public Sprite[] children;
    /**
     * Scratch pointer to the child currently worked on; updateTriggerState, updateLinked and
     * executeOp overwrite it, so it holds no lasting state.
     */
    public Sprite primaryChild;
    /**
     * Per-tick displacement in fixed point added by updatePlayer, updateLinked and updateEnemy.
     * Type 51 uses velX as a fuse, type 11 as its period and type 90 as a timer.
     */
    public int velX, velY;
    /**
     * Hero and enemy hit counter lowered by updateAction; type 11 uses it as its timer, types 6
     * and 42 as a palette index.
     */
    public int countdown;
    /**
     * Cell size in pixels, shared by every sprite; snapToGrid divides by it, so it must be nonzero
     * before any sprite snaps. Type 7 sets 8 by 8 when it is still 0.
     */
    public static int cellWidth;
    public static int cellHeight;

    /**
     * Palette index pairs per stage: entry stage * 2 is used normally and stage * 2 + 1 while flag
     * 8 is set, so 16 entries cover stages 0 to 7.
     */
    public static final byte[] heroPalettes = { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 };
    public static final byte[] enemyPalettes = { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 };
    public static final byte[] frameTableC = { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 };
    public static final byte[] frameTableD = { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 };
    public static final byte[] frameTableE = { 0, 1, 0, 1, 0, 1, 1, 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1 };
    /**
     * Initial params[6] of the hero for each stage, read with Game.stage as the index, so nine
     * entries cover stages 0 to 8.
     */
    public static final byte[] spareClips = { 5, 4, 4, 3, 3, 3, 3, 4, 4 };

    /**
     * Scratch for drawSprite: the flip bits passed to sheet.draw.
     */
    public static int drawFlags;
    /**
     * Static scratch reused by several update methods; a method that calls another may find it
     * overwritten.
     */
    public static Sprite tmpSprite;
    public static int idx;
    /**
     * Tile under the sprite after movement, read by updatePlayer and updateEnemy.
     */
    public static int tileHere;
    /**
     * Tile under the sprite before its scripts run this tick, recorded by updateBehavior so the
     * updates can tell when water is entered.
     */
    public static int prevTile;
    public static int[] tmpBounds;
    /**
     * Argument width in bytes for action opcodes 0 to 14; any other width, including 0, skips one
     * byte.
     */
    public byte[] actionParamSizes = { 1, 1, 2, 2, 2, 2, 1, 2, 2, 1, 1, 1, 2, 1, 1 };
    /**
     * Argument width for condition opcodes 0 to 4: none for 0, one byte for the step test 1 and
     * for mask test 2, two bytes for 3, four bytes for 4.
     */
    public byte[] paramSizes = { 0, 1, 1, 2, 4 };
    /**
     * Direction bits of Game.inputMask gathered during the current section by updateTriggerState.
     */
    public int dirKeyMask;
    /**
     * Indexed by set number; each set is an array of scripts, each script a byte array of
     * consecutive sections.
     */
    public static byte[][][] scriptSets;
    /**
     * 62 bytes holding 31 pairs of script id and phase; phase 0 starts at section 0 and stepScript
     * raises it as sections complete.
     */
    public byte[] scriptQueue;
    /**
     * Byte positions of the next entry to run and the next free slot; both stay even, and equal
     * positions mean the queue is empty, so setting write to read discards all queued scripts.
     */
    public int scriptReadPos;
    public int scriptWritePos;
    /**
     * Script set this sprite's queued ids index into.
     */
    public byte[][] scripts;
    /**
     * Script being run, or null when the head entry has not been started yet; setting it to null
     * forces the next stepScript to reload the head entry from its phase.
     */
    public byte[] script;
    /**
     * Start of the current section: byte 0 is the section length, bytes 1 to 4 the trigger mask,
     * conditions follow from byte 5.
     */
    public int scriptOffset;
    /**
     * Number of completed passes through the current section, compared by condition opcode 1.
     */
    public int stepCount;
    /**
     * Trigger mask of the current section; selects which tests updateTriggerState runs.
     */
    public long triggers;
    /**
     * Result bits of those tests that conditions 2 to 4 compare against.
     */
    public long triggerState;
    /**
     * Interpreter scratch for stepScript: scan position, section end, current opcode and argument,
     * end of the action block, and the two flags for a met condition and an early script end.
     */
    public static int scanStart;
    public static int scanEnd;
    public static int cmd;
    public static int arg;
    public static int blockEnd;
    public static boolean condMet;
    public static boolean endScript;

    /**
     * Prepares a pooled sprite for reuse: frame and script state are cleared, while flags, params,
     * children, animIndex and the queue array are kept. type -1 skips configure and layer -1 skips
     * registration, as pooled flames and moods use.
     */
    public final void init(int type, int[] data, int layer)
    {
        frameNum = 0;
        frameDataOffset = 0;
        tickCounter = 0;
        frameFlags = 0;
        spriteType = type;
        loopCount = 0;
        scriptReadPos = 0;
        scriptWritePos = 0;
        dirKeyMask = 0;
        scripts = null;
        script = null;
        scriptOffset = 0;
        stepCount = 0;
        triggers = 0;
        triggerState = 0;

        // Reloads the frame for the kept animIndex so size and offsets are current before
        // configure places the sprite.
        loadFrame(this);

        if (type != -1)
            configure(type, data);

        if (layer != -1)
            Game.addSprite(this, layer);
    }

    /**
     * Builds a sprite on the given sheet, configures it from a map record unless type is -1, and
     * registers it on a layer unless layer is -1.
     */
    public Sprite(SpriteSheet sheet, int type, int[] data, int layer)
    {
        if (this.bounds == null)
            this.bounds = new int[4];

        this.sheet = sheet;
        this.speed = 3;

        // Loads frame 0 of animation 0 so size and offsets exist before configure snaps or places
        // the sprite.
        loadFrame(this);

        // Allocated only here; init reuses it, so every pooled sprite must first come from this
        // constructor.
        scriptQueue = new byte[62];

        if (type != -1)
            configure(type, data);

        if (layer != -1)
            Game.addSprite(this, layer);
    }

    // Sets up the object according to the specified sprite type and map cell data.
    public final void configure(int type, int[] data)
    {
        this.spriteType = type;

        if (data != null)
        {
            // data[1] and data[2] are pixel coordinates and shift into fixed point, e.g. 36
            // becomes 0x2400; data[0] is the group and data[3] the starting flags.
            setPosition(data[1] << 8, data[2] << 8, this);

            this.group = data[0];
        }

        if (spriteType == 1)    // Hero
        {
            // Slots 0 and 1 are created here. Slot 2 holds the sprite taken by executeOp 9 value
            // 4, slot 3 the candidate found by updateTriggerState, and slot 4 the marker that
            // updateTriggerState attaches and draw places above the hero.
            this.children = new Sprite[5];
            // The helpers get layer -1, so they are drawn only through the hero's own handling;
            // children[1] is a type 9 segment used as the aim line.
            this.children[0] = new Sprite(Game.sheets[1], 0, null, -1);
            this.children[1] = new Sprite(Game.sheets[4], 9, null, -1);

            // Bits 0xF and 0xF000 match the input and terrain fields that checkTriggers decodes.
            this.attrMask = 0xF00F;
            // Reads data[3], so the hero always needs a map record; a null data throws here.
            this.flags |= 0x100 | data[3] | 0x800;
            this.children[0].flags |= 1;

            // Script sets are grouped by kind, eight per kind and indexed by stage: 1, 9, 17,
            // 25, 33 and 41 plus the stage. Game.stage must stay below 8 for the groups not to
            // overlap.
            this.scripts = scriptSets[0];
            // data[4] is the first script id, queued at phase 0.
            queueScript(data[4]);

            // Snapping puts the anchor on the bottom row of its cell; settleOnGround then lifts it
            // one pixel at a time out of any blocked cell.
            snapToGrid();
            settleOnGround();

            // 60 is also the value updateAction and updatePlayer restore while Game.hudFlags[1] is
            // nonzero.
            this.countdown = 60;
            // aimAndFire takes one from params[5] per shot. executeOp 9 value 7 refills it from
            // params[6], and updateTriggerState reports them empty through bits 0x800 and 0x100000.
            this.params[5] = 7;
            this.params[6] = spareClips[Game.stage];
            // Cap that updatePlayer refills params[7] up to, two per tick, when the hero is out of
            // water or lacks flag 0x20000.
            this.params[7] = 120;
        }
        else if (spriteType == 7)
        {
            // Type 7 uses children[0] as the body that updateLinked moves and animates with it.
            this.children = new Sprite[5];
            this.children[0] = new Sprite(Game.sheets[1], 0, null, -1);

            this.flags |= 0x100 | data[3] | 0x800;

            this.scripts = scriptSets[0];
            queueScript(data[4]);

            // Palette index that draw applies to this sprite and its child.
            this.params[4] = data[5];

            // Only fills in a cell size when none has been set yet.
            if (cellWidth == 0)
            {
                cellWidth = 8;
                cellHeight = 8;
            }
        }
        else if (spriteType == 2)   // Enemy
        {
            // A reused enemy keeps its existing child array and any mood marker in it.
            if (this.children == null)
                this.children = new Sprite[1];

            // Without a record the enemy gets a type and a child slot but no position, params or
            // script.
            if (data == null)
                return;

            // data[4] to data[8] become script offsets; executeOp 1 adds params[slot] when the
            // queued id equals Game.baseScripts[slot] for the stage.
            for (int slot = 0; slot <= 4; slot++)
            {
                this.params[slot] = data[4 + slot];
            }

            this.attrMask = 0xF000;
            this.flags = data[3] | 0x1000;

            this.scripts = scriptSets[1 + Game.stage];
            // Starts at the stage's first base script shifted by this enemy's offset.
            queueScript(Game.baseScripts[0][Game.stage] + this.params[0]);

            snapToGrid();

            // Kept so executeOp 10 value 3 can restore the original facing when the patrol target
            // is reached.
            this.params[9] = data[3];

            if (this.group == 8)
                this.params[5] = -1;
            else
                this.params[5] = 0;

            // Patrol x positions in fixed point: start, then start plus data[9] and data[10]
            // cells. With posX 0x2400, data[9] 3 and cellWidth 8, params[7] is 0x2400 + 6144 =
            // 0x3C00, pixel 60.
            this.params[6] = this.posX;
            this.params[7] = this.posX + data[9] * cellWidth * 256;
            this.params[8] = this.posX + data[10] * cellWidth * 256;

            // Enemies begin with a hit counter of 3, which updateAction lowers.
            this.countdown = 3;
        }
        else if (spriteType == 5)
        {
            this.children = new Sprite[1];
            // A segment on layer 3 that updateTriggerState redraws each tick from the turret along
            // its trace; params 5 and 6 of the child are the two colours draw alternates between.
            this.children[0] = new Sprite(Game.sheets[4], 9, null, 3);
            this.children[0].params[5] = 0xAF0000;
            this.children[0].params[6] = 0x580000;

            this.params[0] = data[4];
            this.params[1] = data[5];
            this.params[2] = data[6];

            // Type 5 scripts start at set 41; the id is the stage's base plus params[0].
            this.scripts = scriptSets[41 + Game.stage];
            queueScript(Game.altScripts[Game.stage] + this.params[0]);

            snapToGrid();

            // Flag 8 follows bit 1 of the cell under the anchor, with -1 treated as clear;
            // updateGroundFlag performs the same test.
            int tile = Game.map.getCell(this.posX >> 8, this.posY >> 8);
            if (tile != -1 && ((tile & 1) != 0))
                this.flags |= 8;
            else
                this.flags &= ~8;
        }
        else if (spriteType == 9)   // Line segment
        {
            // Colours for the two parities of params[0] that draw uses for this segment.
            this.params[5] = 0xFF0000;
            this.params[6] = 0xA80000;

            setAnimation(1);
        }
        else if (spriteType == 6)
        {
            // data[5] selects the animation, data[6] the palette index that draw applies each
            // frame.
            setAnimation(data[5]);
            this.countdown = data[6];
        }
        else if (spriteType == 10)  // Trigger area
        {
            // 0x20 keeps the area invisible; bounds come from the position and the size in
            // params[0] and params[1] rather than from a frame.
            this.flags = 0x20 | data[3];
            this.params[0] = data[4];
            this.params[1] = data[5];
            this.params[2] = data[6];
            this.bounds[0] = this.posX >> 8;
            this.bounds[1] = this.posY >> 8;
            this.bounds[2] = (this.posX >> 8) + this.params[0];
            this.bounds[3] = (this.posY >> 8) + this.params[1];
            // Set so getBounds returns this fixed box instead of recomputing it from the frame.
            this.boundsValid = true;
        }
        else if (spriteType == 11)  // Periodic trigger
        {
            // 0x21 hides it and sets bit 1, and updateBehavior does nothing for type 11 while bit
            // 1 is set.
            this.flags = 0x21 | data[3];
            // data[1] is also the x coordinate read above; here it becomes the period that
            // countdown restarts from.
            this.velX = data[1];
            this.countdown = this.velX;
            // Event id fired by updateBehavior when the timer runs out.
            this.attrMask = data[2];
        }
        else if (spriteType == 12)
        {
            // Starts with bit 1 set; updateBehavior clears it when Game.alarm becomes true.
            this.flags = 0x21 | data[3];
            this.attrMask = data[4];
        }
        else if (spriteType == 42)
            this.flags |= 0x100;
        else if (spriteType == 50)
        {
            // Same layout as a trigger area, plus 0x2000; updateAction fires params[2] and removes
            // it.
            this.flags = 0x2020 | data[3];
            this.params[0] = data[4];
            this.params[1] = data[5];
            this.params[2] = data[6];
            this.bounds[0] = this.posX >> 8;
            this.bounds[1] = this.posY >> 8;
            this.bounds[2] = (this.posX >> 8) + this.params[0];
            this.bounds[3] = (this.posY >> 8) + this.params[1];
            this.boundsValid = true;
        }
        else if (spriteType == 51)      // Bomb
        {
            this.flags |= 0x2000 | data[3];
            // Event fired when the bomb explodes, skipped when 0.
            this.attrMask = data[4];

            setAnimation(4);
            snapToGrid();
            updateGroundFlag();
        }
        else if (spriteType == 52)
        {
            this.flags |= 0x2000 | data[3];

            this.params[3] = data[4];
            this.params[4] = data[5];
            this.params[5] = data[6];

            // Type 52 scripts live in sets 9 onward, offset by params[3].
            this.scripts = scriptSets[9 + Game.stage];
            queueScript(Game.altScriptsB[Game.stage] + this.params[3]);

            snapToGrid();
            updateGroundFlag();
        }
        else if (spriteType == 53)
        {
            this.flags |= 0x2000 | data[3];
            this.params[0] = data[4];
            this.params[1] = data[5];
            this.params[2] = data[6];

            // Type 53 uses sets 17 onward with offset params[0].
            this.scripts = scriptSets[17 + Game.stage];
            queueScript(Game.altScriptsC[Game.stage] + this.params[0]);

            snapToGrid();
            updateGroundFlag();
        }
        else if (spriteType == 55)
        {
            this.flags |= 0x100 | data[3];

            // Flag bit 1 from the record picks animation 2, otherwise animation 1 plus flag
            // 0x40000, which checkTriggers kind 12 looks for.
            if ((this.flags & 1) == 0)
            {
                this.flags |= 0x40000;
                setAnimation(1);
            }
            else
                setAnimation(2);

            // The low byte of durations is the frame count, so this selects the last frame;
            // loadFrame below loads it instead of frame 0.
            this.frameNum = (this.sheet.durations[this.animIndex] & 0xFF) - 1;

            loadFrame(this);
            snapToGrid();
        }
        else if (spriteType == 54)
        {
            // A count below 1 is raised to 1 so the child array and the loops over params[7] have
            // at least one beam.
            if (data[8] < 1) data[8] = 1;
            this.children = new Sprite[data[8]];

            // A colour of 0 falls back to 0xF8F8.
            if (data[10] == 0) data[10] = 0xF8F8;

            for (int slot = 0; slot < data[8]; slot++)
            {
                this.children[slot] = new Sprite(Game.sheets[4], 9, null, 3);
                // Each 4-bit nibble of data[10] becomes a full byte by multiplying by 0x11, e.g.
                // 0xF8F8 gives 0xFF88FF88.
                this.children[slot].params[5] = (((data[10] & 0xF000) >>> 12) * 0x11000000) | (((data[10] & 0xF00) >>> 8) * 0x110000) | (((data[10] & 0xF0) >>> 4) * 0x1100) | ((data[10] & 0xF) * 0x11);
                // Second colour is the first blended halfway toward 0xFF000000; draw alternates
                // the two by the parity of the child's params[0].
                this.children[slot].params[6] = Game.blendColor(this.children[slot].params[5], 0xFF000000, 50);
            }

            this.flags |= 0x2000 | data[3];
            this.params[3] = data[4];
            this.params[4] = data[5];
            this.params[5] = data[6];
            this.params[6] = data[7];
            this.params[7] = data[8];
            this.params[8] = data[9];
            // params[0] is the base angle (used as params[0] >> 8), params[6] the speed cap,
            // params[7] the beam count and params[8] the trace range.
            this.params[0] = data[11];

            this.scripts = scriptSets[25 + Game.stage];
            queueScript(Game.altScriptsD[Game.stage] + this.params[3]);

            snapToGrid();
            updateGroundFlag();
        }
        else if (spriteType == 56)
        {
            this.flags |= data[3];

            this.scripts = scriptSets[33 + Game.stage];
            queueScript(Game.altScriptsE[Game.stage] + data[4]);

            snapToGrid();
            updateGroundFlag();
        }
        else if (spriteType == 90)
        {
            // params[0] and params[1] are the y limits in fixed point, params[2] the line length,
            // params[3] and params[4] two colours.
            this.params[0] = this.posY;
            this.params[1] = data[3] << 8;
            this.params[2] = data[4] << 8;
            this.params[3] = data[5];
            this.params[4] = data[6];

            // Starts halfway between the limits with a random direction of 1 or -1.
            this.posY = (this.params[0] + this.params[1]) >> 1;
            this.velY = ((Game.random.nextInt() & 1) == 0) ? 1 : -1;
        }
    }

    /**
     * Sets flag 8 when the cell under the anchor is inside the map (not -1) and has bit 1 set,
     * clears it otherwise.
     */
    private void updateGroundFlag()
    {
        int tile = Game.map.getCell(this.posX >> 8, this.posY >> 8);
        if (tile != -1 && ((tile & 1) != 0))
            this.flags |= 8;
        else
            this.flags &= ~8;
    }

    // Loads frame data from the sprite sheet.
    public static final void loadFrame(Sprite sp)
    {
        // Any missing sheet part leaves all frame fields as they were.
        if (sp.sheet == null) return;
        if (sp.sheet.frames == null) return;
        if (sp.sheet.frames.length == 0) return;
        // An animation with no frames is left alone.
        if (sp.sheet.durations[sp.animIndex] == 0) return;
        if (sp.sheet.frameImages == null) return;

        // Frame size or offset may change, so the cached box is dropped.
        sp.boundsValid = false;

        // Wraps past the last frame; e.g. with 4 frames, frameNum 4 becomes 0 and loopCount grows
        // by one.
        if (sp.frameNum >= (sp.sheet.durations[sp.animIndex] & 0xFF))
        {
            sp.frameNum = 0;
            sp.loopCount++;
        }

        // timeOffsets gives the animation's first global frame index, so frame 2 of an animation
        // starting at 30 is record 32, at byte 160.
        sp.frameId = sp.sheet.timeOffsets[sp.animIndex] + sp.frameNum;
        sp.frameDataOffset = sp.frameId * 5;

        // Example bytes 0x34 and 0x41 give image id 0x134 and frame flags 0x40.
        sp.frameId = (sp.sheet.frames[sp.frameDataOffset + 0] & 0xFF) + ((sp.sheet.frames[sp.frameDataOffset + 1] & 0x1F) << 8);
        sp.offsetX = sp.sheet.frames[sp.frameDataOffset + 3];
        sp.offsetY = sp.sheet.frames[sp.frameDataOffset + 4];
        sp.frameFlags = sp.sheet.frames[sp.frameDataOffset + 1] & 0xE0;

        // Sheet flag 0x200 means each image has its own width and height, two bytes per image id.
        if ((sp.sheet.flags & 0x200L) != 0L)
        {
            sp.frameWidth = sp.sheet.cellSizes[sp.frameId * 2 + 0] & 0xFF;
            sp.frameHeight = sp.sheet.cellSizes[sp.frameId * 2 + 1] & 0xFF;
        }
        else
        {
            sp.frameWidth = sp.sheet.frameWidth;
            sp.frameHeight = sp.sheet.frameHeight;
        }
    }

    // Changes the current animation of the object.
    public final void setAnimation(int anim)
    {
        if (sheet == null) return;

        // An out-of-range animation falls back to 0.
        if (anim >= sheet.timeOffsets.length)
            anim = 0;

        // Progress restarts only on a real change, so repeated calls with the current animation
        // keep it playing.
        if (anim != animIndex)
        {
            tickCounter = 0;
            frameNum = 0;
            loopCount = 0;
        }

        animIndex = anim;
        loadFrame(this);
    }

    // Advances the object to the next animation frame.
    public static final void advanceFrame(Sprite sp)
    {
        if (sp.sheet == null) return;
        if (sp.sheet.frames == null) return;
        if (sp.sheet.frames.length == 0) return;

        // Byte 2 of the record is the frame's duration; 0 holds the frame indefinitely.
        frameTime = sp.sheet.frames[sp.frameDataOffset + 2] & 0xFF;
        if (frameTime == 0) return;

        sp.tickCounter += sp.speed;
        if (sp.tickCounter < frameTime)
            return;

        // Reset rather than reduced, so any excess ticks are dropped: speed 3 and duration 8
        // advance on the third call, after 9 ticks.
        sp.tickCounter = 0;
        sp.frameNum++;
        loadFrame(sp);
    }

    // Draws this object at the specified location.
    public static final void drawSprite(int camX, int camY, Sprite sp)
    {
        if ((sp.flags & 0x20) != 0) return;

        // Frame flips and sprite flips cancel: a frame mirrored in the sheet on a mirrored sprite
        // is drawn unmirrored.
        drawFlags = (sp.frameFlags & 0xC0) ^ (sp.flags & 0xC0);

        // Screen x is the anchor pixel minus the camera pixel minus the anchor offset. With posX
        // 0x5000, camX 0x2000 and offsetX 4 that is 44; mirrored with width 16 it is 80 - 32 - 12
        // = 36.
        int dx = (sp.posX >> 8) - (camX >> 8) - (((sp.flags & 0x80) == 0) ? sp.offsetX : (sp.frameWidth - sp.offsetX));
        int dy = (sp.posY >> 8) - (camY >> 8) - (((sp.flags & 0x40) == 0) ? sp.offsetY : (sp.frameHeight - sp.offsetY));

        // Segments of type 9 are filled rectangles in colour params[6] instead of images.
        if (sp.spriteType == 9)
        {
            SpriteSheet.graphics.setColor(sp.params[6]);
            SpriteSheet.graphics.fillRect(dx, dy, sp.frameWidth, sp.frameHeight);
        }
        else
        {
            // A 2x2 frame is never drawn.
            if ((sp.frameWidth == 2) && (sp.frameHeight == 2))
                return;

            sp.sheet.draw(sp.frameId, dx, dy, drawFlags);
        }
    }

    // Returns a reference to the bounding box for this object.
    public final int[] getBounds()
    {
        // When boundsValid is true, bounds already holds the current box and is returned as it is.
        // setPosition and direct moves set it to false. Trigger areas and segments write their own
        // box and set it to true so it is kept.
        if (this.boundsValid)
            return bounds;

        this.boundsValid = true;

        // Unmirrored, the box starts offsetX left of the anchor: anchor 80, offset 4, width 16
        // give 76 to 92; mirrored it is 68 to 84.
        if ((this.flags & 0x80) == 0)
        {
            this.bounds[0] = (this.posX >> 8) - this.offsetX;
            this.bounds[2] = ((this.posX >> 8) - this.offsetX) + this.frameWidth;
        }
        else
        {
            this.bounds[0] = (this.posX >> 8) + this.offsetX - this.frameWidth;
            this.bounds[2] = (this.posX >> 8) + this.offsetX;
        }

        // The same rule applies vertically with flag 0x40 and offsetY.
        if ((this.flags & 0x40) == 0)
        {
            this.bounds[1] = (this.posY >> 8) - this.offsetY;
            this.bounds[3] = ((this.posY >> 8) - this.offsetY) + this.frameHeight;
        }
        else
        {
            this.bounds[1] = (this.posY >> 8) + this.offsetY - this.frameHeight;
            this.bounds[3] = (this.posY >> 8) + this.offsetY;
        }

        return bounds;
    }

    // Updates the object based on an interaction with another object.
    public final Sprite updateAction(int damage, int sourceX, int sourceY)
    {
        // Ends holding the blood or impact sprite chosen from a pool, or null; when set it is
        // added to layer 3 at the end and returned so the caller can position it.
        Sprite sp = null;

        switch (this.spriteType)
        {
        case 1:     // Hero
            {
                // Random value used to scatter the blood height inside the sprite.
                int rnd = Game.random.nextInt();
                // A hero already at or below 0 before this hit only bleeds; the death handling
                // below is skipped.
                boolean wasEmpty = this.countdown <= 0;
                int[] box = getBounds();
                // (top + bottom) << 7 is the box centre in fixed point; subtracting up to
                // frameHeight << 7, half the height, puts the blood between the centre and half a
                // height above it. Box 40..72 gives a centre of 56 pixels.
                int bloodY = (((box[1] + box[3]) << 7) - ((rnd >= 0) ? rnd : -rnd) % (this.frameHeight << 7));

                this.countdown -= damage;
                if (Game.hudFlags[1] != 0)
                    this.countdown = 60;

                // Each pool holds 8; when it is full this branch stops, skipping both the blood
                // and the death handling.
                if (Game.bloodCount >= 8)
                {
                    System.out.println("More Sprite_Blood required!");
                    break;
                }

                sp = Game.bloods[Game.bloodCount];
                sp.setAnimation(1);

                // Blood is mirrored when the source is to the right.
                if (this.posX < sourceX)
                    sp.flags |= 0x80;

                setPosition(this.posX, bloodY, sp);

                if (wasEmpty)
                    break;

                // Death handling: a held sprite is released through executeOp 9 value 4, both aim
                // helpers are hidden, flag 1 is set and the queue is emptied.
                if (this.countdown <= 0)
                {
                    if (this.children[2] != null)
                        executeOp(9, 4);

                    this.children[0].flags |= 0x20;
                    this.children[1].flags |= 0x20;
                    this.flags |= 1;

                    this.script = null;
                    this.scriptWritePos = this.scriptReadPos;

                    // In animations 53, 110 and 90 the hero is shifted one cell along x and two
                    // cells down, given a downward speed of half a cell per tick, and sent to
                    // script 180.
                    if (this.animIndex == 53 || this.animIndex == 110 || this.animIndex == 90)
                    {
                        posX += ((this.flags & 0x80) == 0) ? (256 * cellWidth) : (-256 * cellWidth);
                        posY += cellHeight << 9;
                        velY = cellHeight << 7;

                        boundsValid = false;
                        queueScript(180);
                    }
                    else
                    {
                        // Flag 0x20000, set by executeOp 14 value 2, picks script 206 instead of
                        // 207.
                        if ((this.flags & 0x20000) != 0)
                            queueScript(206);
                        else
                            queueScript(207);
                    }

                    // Event 1001 accompanies every death of the hero.
                    Game.fireEvent(1001, this);
                }
                else
                    this.flags |= 2;
                // Flag 2 is picked up by updateTriggerState as triggerState bit 0x20 and cleared
                // there.
                break;
            }

        case 2:     // Enemy
            {
                // countdown falls by 2 * damage, plus another damage in animation 61 or in any mode
                // other than 3, 4 and -1.
                this.countdown -= (damage << 1);
                // Each hit takes 2 * damage; from 3, damage 1 in mode 0 leaves 3 - 2 - 1 = 0.
                if (this.countdown <= 0)
                    this.distanceToGround();

                if ((this.animIndex == 61) || ((this.params[5] != 4) && (this.params[5] != -1) && (this.params[5] != 3)))
                    this.countdown -= damage;

                // A negative damage comes from executeOp 9 values 3 and 5.
                if (damage < 0)
                {
                    // An enemy without flag 1 is counted in stats[2] and scored, and flag 0x8000
                    // remembers that it was.
                    if ((this.flags & 1) == 0)
                    {
                        this.flags |= 0x8000;

                        Game.stats[2]++;
                        // Score added is the stage rate shifted right by the stage's shiftA.
                        Game.score += Game.scoreRates[Game.stage] >> Game.shiftA[Game.stage];
                    }
                    else
                        this.flags &= ~0x8000;

                    // Emptying the queue makes the scripts queued below the next to run.
                    this.script = null;
                    this.scriptWritePos = this.scriptReadPos;

                    // damage -2 selects scripts 46/47, and any other negative damage selects 23/24.
                    // The first of each pair is used when the source lies on the side the enemy faces.
                    if (damage == -2)
                    {
                        if ((this.flags & 0x80) != 0)
                            queueScript((sourceX > this.posX) ? 46 : 47);
                        else
                            queueScript((sourceX < this.posX) ? 46 : 47);
                    }
                    else
                    {
                        if ((this.flags & 0x80) != 0)
                            queueScript((sourceX > this.posX) ? 23 : 24);
                        else
                            queueScript((sourceX < this.posX) ? 23 : 24);
                    }

                    // Flag 1 makes later updates treat the enemy as down.
                    this.flags |= 1;

                    // Any mood marker is taken off the layer.
                    if (this.children[0] != null)
                    {
                        Game.removeSprite(this.children[0]);
                        this.children[0] = null;
                    }
                }
                else
                {
                    // This reads as (flag 1 and damage below 5) or countdown still positive.
                    if (((this.flags & 1) != 0) && (damage < 5) || (this.countdown > 0))
                    {
                        if (Game.bloodCount >= 8)
                        {
                            System.out.println("More Sprite_Blood required!");
                            break;
                        }

                        sp = Game.bloods[Game.bloodCount];
                        sp.setAnimation(1);

                        if (this.posX < sourceX)
                            sp.flags |= 0x80;

                        // A living enemy restarts with scripts 21 and 22, then executeOp 1 queues
                        // a base script shifted by params[4] in mode 4 or by params[3] otherwise.
                        if ((this.flags & 1) == 0)
                        {
                            this.script = null;
                            this.scriptWritePos = this.scriptReadPos;

                            queueScript(21);
                            queueScript(22);

                            if (this.params[5] == 4)
                                executeOp(1, Game.baseScripts[4][Game.stage]);
                            else
                                executeOp(1, Game.baseScripts[3][Game.stage]);
                        }
                    }
                    else
                    {
                        // Lethal hit: an earlier stats[2] count marked by 0x8000 is taken back and
                        // stats[3] counts this one instead.
                        if ((this.flags & 0x8000) != 0)
                            Game.stats[2]--;

                        Game.stats[3]++;
                        Game.score += Game.scoreRates[Game.stage] >> Game.shiftB[Game.stage];

                        if (this.children[0] != null)
                        {
                            Game.removeSprite(this.children[0]);
                            this.children[0] = null;
                        }

                        // Snapping zeroes velocity and aligns the enemy to its cell before the
                        // death script.
                        snapToGrid();

                        if (Game.bloodCount >= 8)
                        {
                            System.out.println("More Sprite_Blood required!");
                            break;
                        }

                        sp = Game.bloods[Game.bloodCount];
                        // Animation 0 of the blood sprite marks a lethal hit; non-lethal hits use
                        // animation 1.
                        sp.setAnimation(0);

                        if (this.posX < sourceX)
                            sp.flags |= 0x80;

                        this.script = null;
                        this.scriptWritePos = this.scriptReadPos;

                        if ((this.flags & 0x80) != 0)
                            queueScript((sourceX > this.posX) ? 23 : 24);
                        else
                            queueScript((sourceX < this.posX) ? 23 : 24);

                        // Flag 1 is set after the death scripts are queued.
                        this.flags |= 1;
                    }
                }

                // Clears 0x8000 and the aim and fire bits 0x200 and 0x400; the pool-full breaks
                // above skip this line.
                this.flags &= ~0x8600;
                break;
            }

        case 50:
            // A hit area fires its event, returns an impact and leaves the layer at once.
            Game.fireEvent(this.params[2], this);

            if (Game.impactCount >= 8)
            {
                System.out.println("More Sprite_Impact required!");
                break;
            }

            sp = Game.impacts[Game.impactCount];
            Game.removeSprite(this);
            break;

        case 51: // Bomb
            // A bomb still at 0 gets fuse 1; damage below 5 then sets fuse 5, which explodes on
            // the next updateBomb.
            if (this.velX == 0)
                this.velX++;

            if (damage < 5)
            {
                this.velX = 5;

                if (Game.impactCount >= 8)
                {
                    System.out.println("More Sprite_Impact required!");
                    break;
                }

                sp = Game.impacts[Game.impactCount];
            }
            break;

        case 52:
            // Types 52 to 54 fire their event, restart at script 0 and set flags 1 and 0x8000.
            Game.fireEvent(this.params[5], this);

            this.script = null;
            this.scriptWritePos = this.scriptReadPos;
            queueScript(0);
            this.flags |= 0x8001;

            if (Game.impactCount >= 8)
            {
                System.out.println("More Sprite_Impact required!");
                break;
            }

            sp = Game.impacts[Game.impactCount];
            break;

        case 53:
            Game.fireEvent(this.params[2], this);

            this.script = null;
            this.scriptWritePos = this.scriptReadPos;
            queueScript(0);
            this.flags |= 0x8001;

            if (Game.impactCount >= 8)
            {
                System.out.println("More Sprite_Impact required!");
                break;
            }

            sp = Game.impacts[Game.impactCount];
            break;

        case 54:
            Game.fireEvent(this.params[5], this);

            this.script = null;
            this.scriptWritePos = this.scriptReadPos;
            queueScript(0);
            this.flags |= 0x8001;

            if (Game.impactCount >= 8)
            {
                System.out.println("More Sprite_Impact required!");
                break;
            }

            sp = Game.impacts[Game.impactCount];
            break;

        case 55:
            if (Game.impactCount >= 8)
            {
                System.out.println("More Sprite_Impact required!");
                break;
            }

            // Type 55 only produces an impact; its own state is unchanged.
            sp = Game.impacts[Game.impactCount];
            break;
        }

        // The returned sprite is already on layer 3, so callers only reposition it.
        if (sp != null)
            Game.addSprite(sp, 3);

        return sp;
    }

    // Updates the behavior of this object.
    public static final void updateBehavior(Sprite sp)
    {
        // Read before the scripts run, because script actions can move the sprite and the water
        // checks compare the tile before and after.
        if ((sp.spriteType == 1) || (sp.spriteType == 2))
            prevTile = Game.map.getCell(sp.posX >> 8, sp.posY >> 8);

        // Runs sections and queue transitions back to back until a step asks to wait, so one tick
        // can finish several sections or scripts.
        while (stepScript(sp))
            ;

        switch (sp.spriteType)
        {
        case 1:    // Hero
            updatePlayer(sp);
            break;

        case 2:   // Enemy
            updateEnemy(sp);
            break;

        case 7:
            updateLinked(sp);
            break;

        case 10:   // Trigger area
        {
            // A disabled area forgets that the hero was inside.
            if ((sp.flags & 1) != 0)
            {
                sp.flags &= ~0x400;
                break;
            }

            // Tests against the hero's current box.
            boolean hit = sp.overlapsRect(Game.player.getBounds());

            // Leaving: the box shrinks back by one cell on every side.
            if (((sp.flags & 0x400) != 0) && !hit)
            {
                sp.flags &= ~0x400;
                sp.bounds[0] += cellWidth;
                sp.bounds[2] -= cellWidth;
                sp.bounds[1] += cellHeight;
                sp.bounds[3] -= cellHeight;
            }
            else
            {
                // Entering: the box grows by a cell on every side so small moves at the edge do
                // not refire it. Box 16,16,40,32 with 8-pixel cells becomes 8,8,48,40.
                if (((sp.flags & 0x400) == 0) && hit)
                {
                    sp.bounds[0] -= cellWidth;
                    sp.bounds[2] += cellWidth;
                    sp.bounds[1] -= cellHeight;
                    sp.bounds[3] += cellHeight;
                    sp.flags |= 0x400;

                    Game.fireEvent(sp.params[2], sp);

                    // Without flag 2 the area fires once and leaves the layer.
                    if ((sp.flags & 2) == 0)
                        Game.removeSprite(sp);
                }
            }
            break;
        }

        case 11:    // Periodic trigger
        {
            if ((sp.flags & 1) != 0) break;
            // Fires when countdown drops below 0, so velX 3 fires on the fourth tick (2, 1, 0,
            // -1).
            if (--sp.countdown >= 0) break;

            Game.fireEvent(sp.attrMask, sp);

            if ((sp.flags & 2) == 0)
                Game.removeSprite(sp);
            else
            {
                // A repeating timer reloads and then waits, through flag 1, until something clears
                // that bit again.
                sp.flags |= 1;
                sp.countdown = sp.velX;
            }
            break;
        }

        case 12:
        {
            // The event fires once each time Game.alarm turns true. While it is false, 0x400
            // is cleared; the next true tick clears flag 1 and fires, and after that 0x400 blocks
            // re-arming.
            if (Game.alarm)
            {
                if ((sp.flags & 0x400) == 0)
                    sp.flags &= ~1;
            }
            else
                sp.flags &= ~0x400;

            if ((sp.flags & 1) != 0) break;

            sp.flags |= 0x400;

            Game.fireEvent(sp.attrMask, sp);
            Game.spawnFx(sp);

            // Flag 1 is set in both branches, so the next firing waits for the next alarm edge.
            if ((sp.flags & 2) == 0)
            {
                Game.removeSprite(sp);
                sp.flags |= 1;
            }
            else
                sp.flags |= 1;
            break;
        }

        case 51:    // Bomb
            updateBomb(sp);
            break;

        case 52:
            // Above 0x1100 the sweep value jumps to -0x1100; updateTriggerState aims along
            // (params[0] + params[1]) >> 8.
            if (sp.params[1] > 0x1100)
                sp.params[1] = -0x1100;
            break;

        case 54:
            // While disabled every beam segment stays hidden.
            if ((sp.flags & 1) != 0)
            {
                idx = 0;
                while (idx < sp.params[7])
                {
                    sp.children[idx].flags |= 0x20;
                    idx++;
                }
                break;
            }
            
            idx = 0;
            while (idx < sp.params[7])
            {
                // Randomly bumps each beam's params[0], whose parity draw uses to choose the
                // colour, so beams flicker.
                sp.children[idx].params[0] += (Game.random.nextInt() & 1);
                idx++;
            }

            // Angular speed is clamped to plus or minus params[6] before it moves the angle in
            // params[0].
            if (((sp.params[1] >= 0) ? sp.params[1] : -sp.params[1]) > sp.params[6])
                sp.params[1] = sp.params[6] * ((sp.params[1] >= 0) ? 1 : -1);

            sp.params[0] += sp.params[1];

            // Speed unchanged since the last tick decays to three quarters: 400 becomes 300, then
            // 225.
            if (sp.params[1] == sp.params[2])
                sp.params[1] = sp.params[1] * 3 / 4;

            sp.params[2] = sp.params[1];
            break;

        case 55:
            // Flag 1 picks animation 2 and drops 0x2000; otherwise animation 1 with 0x2000.
            if ((sp.flags & 1) == 0)
            {
                sp.flags |= 0x2000;
                sp.setAnimation(1);
            }
            else
            {
                sp.flags &= ~0x2000;
                sp.setAnimation(2);
            }
            break;
        }
    }

    /**
     * Moves the hero by its velocity, then handles entering water, the counter in params[7],
     * ground flag 8 and the aim line, reading the tile under the box centre at the anchor row.
     */
    public static final void updatePlayer(Sprite sp)
    {
        setPosition(sp.posX + sp.velX, sp.posY + sp.velY, sp);

        tmpBounds = sp.getBounds();
        tileHere = Game.map.getCell((tmpBounds[0] + tmpBounds[2]) >> 1, sp.posY >> 8);

        // player entering water
        if ((prevTile & 0xE) != 10 && (tileHere & 0xE) == 10)
        {
            // Tiles whose value masked with 0xE is 10 (that is 10 or 11) are water; this runs only
            // on the tick the hero moves into one from a different tile.
            Game.playSound(-1, 1, 100, 1);

            // Splash effect of type 42; draw removes it after its animation loops once.
            tmpSprite = new Sprite(Game.sheets[8], 42, null, 3);
            tmpSprite.setAnimation(1);
            setPosition(sp.posX, sp.posY, tmpSprite);

            // Raised a pixel at a time until it sits above the water column, then snapped to a
            // cell.
            while ((Game.map.getCell(sp.posX >> 8, tmpSprite.posY >> 8) & 0xE) == 10)
                tmpSprite.posY -= 256;

            tmpSprite.snapToGrid();
            Game.playEffect(sp, 2);
        }

        // player under water
        if ((tileHere & 0xE) == 10 && (sp.flags & 0x20000) != 0)
        {
            // With flag 0x20000 in water, params[7] falls by 1 per tick; from 120 it reaches -1
            // after 121 ticks, and from then countdown loses 1 per tick.
            sp.params[7]--;

            if (sp.params[7] < 0)
            {
                sp.params[7] = -1;
                sp.countdown--;
            }
        }
        else
        {
            // Elsewhere it recovers 2 per tick up to 120.
            sp.params[7] += 2;
           
            if (sp.params[7] > 120)
                sp.params[7] = 120;
        }

        // player energy
        if (((sp.countdown <= 0) && ((sp.flags & 1) == 0)) && (Game.hold == 0))
        {
            // countdown is set to 1 so the updateAction hit of 1 takes it to 0 and runs the death
            // handling.
            sp.countdown = 1;
            sp.updateAction(1, sp.posX, sp.posY);
            Game.fireEvent(1001, sp);
        }

        // Tiles with low nibble 9 leave flag 8 as it was.
        if ((tileHere & 0xF) != 9)
        {
            // params[4] equal to 1 (executeOp 14) also sets flag 8.
            if (((tileHere != -1) && ((tileHere & 1) != 0)) || (sp.params[4] == 1))
                sp.flags |= 8;
            else
                sp.flags &= ~8;
        }

        // Flag 0x80000, set by executeOp 14 value 1, forces flag 8 regardless of the tile.
        if ((sp.flags & 0x80000) != 0)
            sp.flags |= 8;

        // player aiming
        if ((sp.flags & 0x200) != 0)
        {
            // Counter on the aim line: executeOp 9 value 1 sets it to -4, and draw shows the line
            // only once it is above 0, five ticks later.
            sp.children[1].params[0]++;

            // Angular speed params[1] is limited to plus or minus 2048, eight angle units per
            // tick.
            if (((sp.params[1] >= 0) ? sp.params[1] : -sp.params[1]) > 2048)
                sp.params[1] = 2048 * ((sp.params[1] >= 0) ? 1 : -1);

            // The angle params[0] is kept within plus or minus 100 units (<< 8) both before and
            // after the speed is added.
            if (((sp.params[0] >= 0) ? sp.params[0] : -sp.params[0]) >> 8 > 100)
                sp.params[0] = (100 * ((sp.params[0] >= 0) ? 1 : -1)) << 8;

            sp.params[0] += sp.params[1];

            if (((sp.params[0] >= 0) ? sp.params[0] : -sp.params[0]) >> 8 > 100)
                sp.params[0] = (100 * ((sp.params[0] >= 0) ? 1 : -1)) << 8;

            // A speed that no script changed since the last tick is divided by 3.
            if (sp.params[1] == sp.params[2])
                sp.params[1] /= 3;

            sp.params[2] = sp.params[1];
            // Aim line start in pixels: 2 pixels toward larger x when mirrored, smaller otherwise;
            // 15 above the anchor in animations 27 to 40, 21 above otherwise.
            sp.children[1].params[1] = (sp.posX >> 8) + (((sp.flags & 0x80) != 0) ? 2 : -2);
            
            if (sp.animIndex >= 27 && sp.animIndex <= 40)
                sp.children[1].params[2] = (sp.posY >> 8) - 15;
            else
                sp.children[1].params[2] = (sp.posY >> 8) - 21;
        }
        else
        {
            // Not aiming hides both helpers.
            sp.children[0].flags |= 0x20;
            sp.children[1].flags |= 0x20;
        }

        if (Game.hudFlags[1] != 0)
            sp.countdown = 60;
    }

    /**
     * Moves a type 7 sprite, applies the same angle clamps as the hero with halving decay, and
     * picks an aim animation from the angle, mirroring it on children[0].
     */
    public static final void updateLinked(Sprite sp)
    {
        setPosition(sp.posX + sp.velX, sp.posY + sp.velY, sp);

        sp.primaryChild = sp.children[0];

        if (((sp.params[1] >= 0) ? sp.params[1] : -sp.params[1]) > 2048)
            sp.params[1] = 2048 * ((sp.params[1] >= 0) ? 1 : -1);

        if (((sp.params[0] >= 0) ? sp.params[0] : -sp.params[0]) >> 8 > 100)
            sp.params[0] = (100 * ((sp.params[0] >= 0) ? 1 : -1)) << 8;

        sp.params[0] += sp.params[1];

        if (((sp.params[0] >= 0) ? sp.params[0] : -sp.params[0]) >> 8 > 100)
            sp.params[0] = (100 * ((sp.params[0] >= 0) ? 1 : -1)) << 8;

        if (sp.params[1] == sp.params[2])
            sp.params[1] = sp.params[1] >> 1;

        sp.params[2] = sp.params[1];

        if (sp.animIndex >= 12 && sp.animIndex <= 25)
        {
            // Animation is 18 + fire bit + -(angle) * 3 / 80 * 2 with truncating division: angle
            // -80 gives 24, angle 0 gives 18, angle 100 gives 12.
            sp.setAnimation(18 + (((sp.flags & 0x400) != 0) ? 1 : 0) + (-(sp.params[0] >> 8) * 3 / 80 * 2));
            sp.primaryChild.setAnimation(sp.animIndex);
            sp.primaryChild.flags = sp.flags;
            // loopCount -1 delays the phase 1 wait in stepScript until the animation loops twice.
            sp.loopCount = -1;
        }
        else if (sp.animIndex >= 27 && sp.animIndex <= 40)
        {
            sp.setAnimation(33 + (((sp.flags & 0x400) != 0) ? 1 : 0) + (-(sp.params[0] >> 8) * 3 / 80 * 2));
            sp.primaryChild.setAnimation(sp.animIndex);
            sp.primaryChild.flags = sp.flags;
            sp.loopCount = -1;
        }
        else if (sp.animIndex == 41 || sp.animIndex == 42)
        {
            sp.primaryChild.setAnimation(sp.animIndex);
            sp.primaryChild.flags = sp.flags;
        }
        else
            sp.primaryChild.flags |= 0x20;

        // The child follows the parent's anchor even when hidden.
        setPosition(sp.posX, sp.posY, sp.primaryChild);
    }

    /**
     * Moves an enemy, makes a finished one fall, looks for other 0x1000 sprites it can see,
     * restores its own 0x1000 bit by mode, handles water and ground flag 8, and picks firing or
     * aiming animations by the hero's height.
     */
    public static final void updateEnemy(Sprite sp)
    {
        setPosition(sp.posX + sp.velX, sp.posY + sp.velY, sp);

        if (sp.countdown <= 0)
        {
            // Only finished enemies fall; the ground distance is in pixels.
            int groundDist = sp.distanceToGround();

            if (groundDist > 0)
            {
                // Falls at most 8 pixels per tick.
                setPosition(sp.posX, sp.posY + ((groundDist > 8) ? 8 << 8 : groundDist << 8), sp);

                // If the hero is in another 112 by 120 pixel screen block, the rest of the fall is
                // applied at once: distance 20 moves 8 and then another 12.
                if (((Game.player.posX >> 8) / 112 != (sp.posX >> 8) / 112) || ((Game.player.posY >> 8) / 120 != (sp.posY >> 8) / 120))
                    setPosition(sp.posX, sp.posY + ((groundDist - 8) << 8), sp);
            }
        }

        if ((sp.flags & 1) != 0)
        {
            // For a finished enemy 0x100 mirrors whether a script is still running.
            if (sp.script != null)
                sp.flags |= 0x100;
            else
                sp.flags &= ~0x100;
        }

        // Requires bits 1 and 4 set and bit 8 clear.
        if ((sp.flags & 0xD) == 5)
        {
            idx = 0;

            while (idx < Game.spriteCount)
            {
                if (Game.sprites[idx] != null)
                {
                    tmpSprite = Game.sprites[idx];

                    // Candidates carry 0x1000 but neither 1 nor 0x10000; the candidate's 0x80 bit
                    // decides on which side of it this enemy has to be.
                    if (((tmpSprite.flags & 0x10001) == 0) && ((tmpSprite.flags & 0x1000) != 0) &&
                        ((((tmpSprite.flags & 0x80) != 0) || (sp.posX <= tmpSprite.posX)) && (((tmpSprite.flags & 0x80) == 0) || (sp.posX >= tmpSprite.posX))))
                    {
                        tmpBounds = tmpSprite.getBounds();

                        // Traces from one cell above the anchor toward 10 pixels short of the
                        // candidate, at its box centre raised by a quarter of its height;
                        // TileMap.hitSprite holds what the trace hit.
                        Game.map.traceLine(sp.posX >> 8, (sp.posY >> 8) - cellHeight, (tmpSprite.posX >> 8) + ((sp.posX > tmpSprite.posX) ? -10 : 10), ((tmpBounds[1] + tmpBounds[3]) >> 1) + (-tmpSprite.frameHeight >> 2), 4096);

                        tmpSprite = TileMap.hitSprite;

                        if (tmpSprite != null)
                        {
                            // At most one mood marker per enemy, and only while the game allows
                            // moods and is not locked.
                            if (!Game.locked && Game.hasMood && (sp.children[0] == null))
                            {
                                if (Game.moodCount >= 8)
                                {
                                    System.out.println("More Sprite_Mood required!");
                                    // A full mood pool ends the whole scan.
                                    break;
                                }

                                Game.moods[Game.moodCount].init(42, null, 3);
                                sp.children[0] = Game.moods[Game.moodCount];
                                sp.children[0].setAnimation(5);
                                setPosition(sp.posX, sp.bounds[1] << 8, sp.children[0]);
                            }

                            Game.playEffect(sp, 3);
                        }
                    }
                }

                idx++;
            }
        }

        // Mode 5 drops 0x1000, so other scans stop treating this enemy as a candidate.
        if (sp.params[5] == 5)
            sp.flags &= ~0x1000;
        else
            sp.flags |= 0x1000;

        tmpBounds = sp.getBounds();
        tileHere = Game.map.getCell((tmpBounds[0] + tmpBounds[2]) >> 1, sp.posY >> 8);

        // enemy entering water
        if ((prevTile & 0xE) != 10 && (tileHere & 0xE) == 10)
        {
            Game.playSound(6, 1, 100, 1);

            // Only three water splashes can exist at once.
            if (Game.waterCount >= 3)
                System.out.println("More Sprite_Water required!");
            else
            {
                tmpSprite = Game.waters[Game.waterCount];
                tmpSprite.init(42, null, 3);
                tmpSprite.setAnimation(1);
                setPosition(sp.posX, sp.posY, tmpSprite);

                while ((Game.map.getCell(sp.posX >> 8, tmpSprite.posY >> 8) & 0xE) == 10)
                    tmpSprite.posY -= 256;

                tmpSprite.snapToGrid();
            }
            Game.playEffect(sp, 2);
        }

        if ((tileHere & 0xF) != 9)
        {
            if ((tileHere != -1) && ((tileHere & 1) != 0))
                sp.flags |= 8;
            else
                sp.flags &= ~8;
        }

        // enemy firing
        if ((sp.flags & 0x200) != 0)
        {
            // Firing tick: sound, then 20 damage to the last traced sprite if it carries 0x800.
            if ((sp.flags & 0x400) != 0)
            {
                Game.playSound(4, 1, 100, 0);

                tmpSprite = TileMap.hitSprite;

                if (tmpSprite != null)
                {
                    if ((tmpSprite.flags & 0x800) != 0)
                        tmpSprite.updateAction(20, sp.posX, sp.posY);
                }

                tmpSprite = null;

                // Each three-animation group is picked by height: hero three or more cells above
                // picks the first, three or more below the third, else the middle. With 8-pixel
                // cells the limits are 24 pixels.
                if ((sp.animIndex >= 11) && (sp.animIndex <= 13))
                {
                    if (((Game.player.posY - sp.posY) >> 8) <= (-cellHeight * 3))
                        sp.setAnimation(11);
                    else if (((Game.player.posY - sp.posY) >> 8) >= (cellHeight * 3))
                        sp.setAnimation(13);
                    else
                        sp.setAnimation(12);
                }
                else if ((sp.animIndex >= 5) && (sp.animIndex <= 7))
                {
                    if (((Game.player.posY - sp.posY) >> 8) <= (-cellHeight * 3))
                        sp.setAnimation(5);
                    else if (((Game.player.posY - sp.posY) >> 8) >= (cellHeight * 3))
                        sp.setAnimation(7);
                    else
                        sp.setAnimation(6);
                }

                if (tmpSprite != null)
                {
                    tmpSprite.configure(42, null);

                    tmpSprite.flags |= sp.flags & 0x80;
                    setPosition(sp.posX, sp.posY, tmpSprite);
                    tmpSprite.setAnimation(sp.animIndex);
                    Game.addSprite(tmpSprite, 3);
                }
            }
            else if ((sp.animIndex >= 8) && (sp.animIndex <= 10))
            {
                if (((Game.player.posY - sp.posY) >> 8) <= (-cellHeight * 3))
                    sp.setAnimation(8);
                else if (((Game.player.posY - sp.posY) >> 8) >= (cellHeight * 3))
                    sp.setAnimation(10);
                else
                    sp.setAnimation(9);
            }
            else if ((sp.animIndex >= 2) && (sp.animIndex <= 4))
            {
                if (((Game.player.posY - sp.posY) >> 8) <= (-cellHeight * 3))
                    sp.setAnimation(2);
                else if (((Game.player.posY - sp.posY) >> 8) >= (cellHeight * 3))
                    sp.setAnimation(4);
                else
                    sp.setAnimation(3);
            }
        }
    }

    /**
     * Arms a bomb when the hero or an enemy stands on its row close enough, counts the fuse, and
     * on explosion fires its event, damages nearby sprites and shows an explosion.
     */
    public static final void updateBomb(Sprite sp)
    {
        idx = 0;
        while (idx < Game.spriteCount)
        {
            tmpSprite = Game.sprites[idx];

            // Only sprites on exactly the same fixed-point row with 0x800 or 0x1000 can set it
            // off.
            if (tmpSprite != null && tmpSprite != sp && tmpSprite.posY == sp.posY && (tmpSprite.flags & 0x1800) != 0)
            {
                switch (tmpSprite.spriteType)
                {
                case 1: // Hero
                    tmpBounds = tmpSprite.getBounds();
                    // The hero needs params[4] not 3 and its box centre within a quarter cell, 2
                    // pixels for 8-pixel cells, of the bomb.
                    if (tmpSprite.params[4] != 3 && ((((tmpBounds[0] + tmpBounds[2]) >> 1) - (sp.posX >> 8)) >= 0 ? ((tmpBounds[0] + tmpBounds[2]) >> 1) - (sp.posX >> 8) : -(((tmpBounds[0] + tmpBounds[2]) >> 1) - (sp.posX >> 8))) <= (cellWidth >> 2))
                    {
                        // The hit of 1 sets the fuse to 5, so the code below explodes it in this
                        // same call.
                        sp.updateAction(1, sp.posX, sp.posY);
                        idx = Game.spriteCount; // Trigger exit condition
                    }
                    break;
                case 2: // Enemy
                    // Enemies need their anchor within one cell in fixed point.
                    if (((tmpSprite.posX - sp.posX) >= 0 ? (tmpSprite.posX - sp.posX) : -(tmpSprite.posX - sp.posX)) <= ((cellWidth << 8)))
                    {
                        sp.updateAction(1, sp.posX, sp.posY);
                        idx = Game.spriteCount; // Trigger exit condition
                    }
                    break;
                }
            }
            idx++;
        }

        // velX is the fuse. 0 means idle; updateAction sets it to 5 for damage below 5 and to at
        // least 1 otherwise. Each call adds 1 and the bomb explodes once the fuse passes 5. From 1 that
        // takes five calls, and from 5 a single call, so a trigger found in the scan above
        // explodes in the same call.
        if (sp.velX != 0)
            sp.velX++;

        // Fuse still at or below 5 means no explosion yet.
        if (sp.velX <= 5)
            return;

        if (sp.attrMask != 0)
            Game.fireEvent(sp.attrMask, sp);

        // Removed before the damage pass, which then runs over Game.sprites.
        Game.removeSprite(sp);
        Game.playSound(10, 1, 100, 3);

        for (idx = 0; idx < Game.spriteCount; idx++)
        {
            tmpSprite = Game.sprites[idx];
            if (tmpSprite == null)
                continue;

            tmpBounds = tmpSprite.getBounds();
            // Damages sprites with any of 0x800, 0x1000 or 0x2000 whose box centre is within three
            // cells horizontally (cellWidth * 768) and whose row is within two cells; with 8-pixel
            // cells that is 24 and 16 pixels.
            if (tmpSprite != null && ((tmpSprite.flags & 0x3800) != 0) && 
                (((((tmpBounds[0] + tmpBounds[2]) << 7) - sp.posX) >= 0 ? (((tmpBounds[0] + tmpBounds[2]) << 7) - sp.posX) : -(((tmpBounds[0] + tmpBounds[2]) << 7) - sp.posX)) <= (cellWidth * 768)) && 
                ((tmpSprite.posY - sp.posY) >= 0 ? (tmpSprite.posY - sp.posY) : -(tmpSprite.posY - sp.posY)) <= (cellHeight * 512))
            {
                // 60 damage runs the lethal branches of updateAction.
                tmpSprite.updateAction(60, sp.posX, sp.posY);
            }
        }

        Game.playEffect(sp, 3);

        // The explosion pool holds 15.
        if (Game.explosionCount >= 15)
            System.out.println("More Sprite_Explosion required!");
        else
        {
            tmpSprite = Game.explosions[Game.explosionCount];
            tmpSprite.loopCount = 0;
            tmpSprite.init(42, null, 3);
            Game.addSprite(tmpSprite, 3);
            setPosition(sp.posX, sp.posY, tmpSprite);
        }
    }

    // Sets the global position of the specified object.
    public static final void setPosition(int x, int y, Sprite sp)
    {
        sp.posX = x;
        sp.posY = y;
        // Any position change invalidates the cached box.
        sp.boundsValid = false;
    }

    // Snaps this object to a grid coordinate.
    public final void snapToGrid()
    {
        // Centres x in its cell and puts y on the cell's bottom row, dropping the fraction: with
        // 8-pixel cells, pixel 37 gives x 36 and y 39.
        posX = posX >> 8;
        posX /= cellWidth;
        posX *= cellWidth;
        posX += (cellWidth >> 1);
        posX = posX << 8;

        posY = posY >> 8;
        posY /= cellHeight;
        posY *= cellHeight;
        posY += (cellHeight - 1);
        posY = posY << 8;

        boundsValid = false;
        // Velocity is cleared, so anything snapped stops drifting.
        velX = 0;
        velY = 0;
    }

    // Draws this object relative to the camera.
    public final void draw(int camX, int camY)
    {
        // Every draw starts with a 130 by 130 clip; type 9 narrows it.
        SpriteSheet.graphics.setClip(0, 0, 130, 130);

        switch (spriteType)
        {
        case 1:    // Hero
            // While aiming but not firing, the aim line is hidden if its counter is not positive
            // or if the point 13 pixels along it lies toward larger x (unmirrored) or smaller x
            // (mirrored) from its start.
            if (((flags & 0x200) != 0) && (flags & 0x400) == 0)
            {
                if (children[1].params[0] > 0)
                {
                    int dx = children[1].params[1] - (camX >> 8);
                    int dy = children[1].params[2] - (camY >> 8);
                    int segX = children[1].params[3] - children[1].params[1];
                    int segY = children[1].params[4] - children[1].params[2];

                    int dist = Game.sqrtInt(segX * segX + segY * segY);
                    if (dist != 0)
                    {
                        int px = dx + (segX * 13 / dist);

                        if ((((flags & 0x80) == 0) && (px > children[1].params[1] - (camX >> 8))) || (((flags & 0x80) != 0) && (px < children[1].params[1] - (camX >> 8))))
                            children[1].flags |= 0x20;
                    }
                }
                else
                    children[1].flags |= 0x20;
            }

            // Hero and its body child share the stage palette pair, switched by flag 8.
            if ((flags & 8) != 0)
            {
                sheet.setPalette(heroPalettes[(Game.stage << 1) + 1]);
                children[0].sheet.setPalette(heroPalettes[(Game.stage << 1) + 1]);
            }
            else
            {
                sheet.setPalette(heroPalettes[Game.stage << 1]);
                children[0].sheet.setPalette(heroPalettes[Game.stage << 1]);
            }

            // The marker set in updateTriggerState sits above the box centre top until its
            // animation has looped.
            if (children[4] != null)
            {
                if (children[4].loopCount > 0)
                {
                    children[4] = null;
                    break;
                }

                // Uses the cached box; (left + right) << 7 is the centre in fixed point.
                setPosition((bounds[0] + bounds[2]) << 7, bounds[1] << 8, children[4]);
            }
            break;

        case 2:    // Enemy
            if ((flags & 8) != 0)
                sheet.setPalette(enemyPalettes[(Game.stage << 1) + 1]);
            else
                sheet.setPalette(enemyPalettes[Game.stage << 1]);

            // Enemy mood marker is centred on the box and dropped once it has looped.
            if (children[0] != null)
            {
                if (children[0].loopCount > 0)
                {
                    children[0] = null;
                    break;
                }

                setPosition((bounds[0] + bounds[2]) << 7, (bounds[1] + bounds[3]) << 7, children[0]);
            }
            break;

        case 5:
        case 51:
        case 52:
        case 53:
        case 54:
            // These types recompute flag 8 from their cell every draw and choose palette 1 or 0.
            int tile = Game.map.getCell(posX >> 8, posY >> 8);
            if (tile != -1 && ((tile & 1) != 0))
                flags |= 8;
            else
                flags &= ~8;

            if ((flags & 8) != 0)
                sheet.setPalette(1);
            else
                sheet.setPalette(0);
            break;

        case 6:
            // countdown doubles as the palette index for type 6.
            sheet.setPalette(countdown);
            break;

        case 7:
            sheet.setPalette(params[4]);
            children[0].sheet.setPalette(params[4]);
            break;

        case 9:
            // A hidden segment resets its box to -1 on every side and draws nothing.
            if ((flags & 0x20) != 0)
            {
                for (int i = 0; i < 4; i++)
                    bounds[i] = -1;

                return;
            }

            // Colour alternates with the parity of params[0], which type 54 bumps randomly.
            if ((params[0] & 1) == 0)
                SpriteSheet.graphics.setColor(params[5]);
            else
                SpriteSheet.graphics.setColor(params[6]);

            // Segments are clipped to the 112 by 120 area at (9, 5).
            SpriteSheet.graphics.setClip(9, 5, 112, 120);
            SpriteSheet.graphics.drawLine(params[1] - (camX >> 8), params[2] - (camY >> 8), params[3] - (camX >> 8), params[4] - (camY >> 8));

            // params 1 to 3 are cleared after drawing; setSegment writes them again.
            for (int i = 1; i <= 3; i++)
                params[i] = 0;
            break;

        case 42:
            flags |= 0x100;
            sheet.setPalette(countdown);

            // One-shot effect: removed after its first full loop.
            if (loopCount > 0)
            {
                Game.removeSprite(this);
                return;
            }
            break;

        case 55:
            // Type 55 is drawn only with flag 4.
            if ((flags & 4) == 0)
                return;

            if (Game.stage == 4)
                sheet.setPalette(1);
            else
                sheet.setPalette(0);
            break;

        case 56:
            if (Game.stage == 4)
                sheet.setPalette(1);
            else
                sheet.setPalette(0);
            break;

        case 90:
            // velX counts ticks until a new speed; a new one is also drawn when the next step
            // would reach either y limit. The new speed has the opposite sign and a size of 64 to
            // 319, a quarter to about 1.25 pixels.
            if (velX <= 0 || (posY + velY) <= params[0] || (posY + velY) >= params[1])
            {
                velX = 32 + (Game.random.nextInt() & 63);
                velY = -((velY >= 0 ? 1 : -1) * (64 + (Game.random.nextInt() & 255)));
            }

            velX--;
            posY += velY;

            SpriteSheet.graphics.setColor(params[((Game.random.nextInt() & 1) == 0) ? 3 : 4]);
            // Horizontal line params[2] >> 8 pixels long in one of the two colours at random;
            // drawSprite is not reached.
            SpriteSheet.graphics.drawLine(posX - camX >> 8, posY - camY >> 8, (posX + params[2]) - camX >> 8, posY - camY >> 8);

            return;
        }

        drawSprite(camX, camY, this);
    }

    // Determines whether this object overlaps the specified rectangle.
    public final boolean overlapsRect(int[] rect)
    {
        // Refreshes the cached box, which the tests below read.
        getBounds();

        if ((bounds[2] >= rect[0]) && (bounds[3] >= rect[1]))
        {
            // A rect of fewer than 4 entries is a point tested inside the inclusive box: box
            // 10,10,20,20 contains (20, 15).
            if (rect.length < 4)
            {
                if (bounds[0] <= rect[0] && bounds[1] <= rect[1])
                    return true;
            }
            else
            {
                // A full rect overlaps when the inclusive ranges meet on both axes.
                if (bounds[0] <= rect[2] && bounds[1] <= rect[3])
                    return true;
            }
        }

        return false;
    }

    // Picks an animation facing the specified sprite along the given axis.
    private final void faceTarget(Sprite sp, int axis)
    {
        // Axis 1 picks animation 0 when the target is at smaller x, otherwise 1; another axis
        // picks 2 when the target is at larger y, otherwise 3.
        if (axis == 1)
            setAnimation((posX - sp.posX > 0) ? 0 : 1);
        else
            setAnimation((posY - sp.posY < 0) ? 2 : 3);
    }

    // Settles this object on the ground.
    public final void settleOnGround()
    {
        // Moves up one pixel per step until the anchor's cell is no longer blocked.
        while (Game.map.isBlocked(posX >> 8, posY >> 8))
            posY -= 256;
    }

    // Computes the distance to the ground for this object.
    public final int distanceToGround()
    {
        int depth;

        // Probes one cell at a time below the anchor until a blocked cell or past the map's
        // bottom.
        for (depth = 0; !Game.map.isBlocked(posX >> 8, (posY >> 8) + depth) && ((posY >> 8) + depth) <= (Game.map.rows * cellHeight); depth += cellHeight)
            ;

        // One cell is subtracted: blocked at 24 with 8-pixel cells returns 16; blocked at once
        // returns -8, which updateEnemy ignores.
        return (depth - cellHeight);
    }

    // Appends walk actions to the queue for moving the object towards a destination.
    public final boolean walkTowards(int target)
    {
        // Whole cells to the target, truncated toward zero, so anything under one cell counts as
        // arrived and returns false.
        int steps = (target - posX) / (cellWidth << 8);
        int alt = 1;

        if (steps == 0) return false;

        // Script 7 comes first when the target lies toward larger x while unmirrored or toward
        // smaller x while mirrored.
        if ((flags & 0x80) == 0)
        {
            if (steps > 0)
                queueScript(7);
        }
        else
        {
            if (steps < 0)
                queueScript(7);
        }

        int count = (steps >= 0) ? steps : -steps;

        // One script is queued per cell, alternating between two ids chosen by Game.alarm.
        // Three cells give 10, 12, 10 or 9, 11, 9.
        while (count-- > 0)
        {
            // Game.alarm chooses between the 10/12 and 9/11 pairs.
            if (Game.alarm)
                queueScript((alt != 0) ? 10 : 12);
            else
                queueScript((alt != 0) ? 9 : 11);

            alt = (alt == 0) ? 1 : 0;
        }

        return true;
    }

    // Points a turret to target and fires a bullet if valid.
    public void aimAndFire()
    {
        // Traces the aim from the line start, updates the hero's aim animation and body, places
        // the aim segment, and on a firing tick spends a shot, shows a flame and handles what the
        // trace hit.
        Sprite sp = null;
        int angle = params[0] >> 8;

        // Unmirrored aim uses 285 minus the angle.
        if ((flags & 0x80) == 0)
            angle = 285 - angle;

        // Trace of 200 with mask 0x3000; end holds the stop point and end[3] the axis passed to
        // faceTarget.
        int[] end = Game.map.traceHit(children[1].params[1], children[1].params[2], angle, 200, 0x3000);

        if (animIndex >= 12 && animIndex <= 25)
        {
            // Same angle-to-animation rule as updateLinked; the body child gets flag 1 and the aim
            // line is shown.
            this.setAnimation(18 + (((flags & 0x400) != 0) ? 1 : 0) + (-(params[0] >> 8) * 3 / 80 * 2));
            this.children[0].setAnimation(this.animIndex);
            this.children[0].flags = flags | 1;
            this.children[1].flags &= ~0x20;

            // With five flames already out none is used. Otherwise flames[0] is reused unless it
            // has reached frame 2, in which case spawnFlame adds a new one.
            if (Game.flameCount >= 5)
            {
                System.out.println("More Sprite_Flame_Heros required!");
            }
            else if (Game.flameCount >= 1)
            {
                if (Game.flames[0].frameNum == 2)
                {
                    Game.spawnFlame(11);
                    sp = Game.flames[Game.flameCount];
                    sp.init(-1, null, -1);
                }
                else
                    sp = Game.flames[0];
            }
            else
            {
                sp = Game.flames[Game.flameCount];
                sp.init(-1, null, -1);
            }
        }
        else if (animIndex >= 27 && animIndex <= 40)
        {
            this.setAnimation(33 + (((flags & 0x400) != 0) ? 1 : 0) + (-(params[0] >> 8) * 3 / 80 * 2));
            this.children[0].setAnimation(this.animIndex);
            this.children[0].flags = flags | 1;
            this.children[1].flags &= ~0x20;

            if (Game.flameCount >= 5)
            {
                System.out.println("More Sprite_Flame_Heros required!");
            }
            else if (Game.flameCount >= 1)
            {
                if (Game.flames[0].frameNum == 2)
                {
                    Game.spawnFlame(11);
                    sp = Game.flames[Game.flameCount];
                    sp.init(-1, null, -1);
                }
                else
                    sp = Game.flames[0];
            }
            else
            {
                sp = Game.flames[Game.flameCount];
                sp.init(-1, null, -1);
            }
        }
        else 
        {
            if (this.animIndex == 41 || this.animIndex == 42)
            {
                this.children[0].setAnimation(this.animIndex);
                this.children[0].flags = flags | 1;
            }
            else
                this.children[0].flags |= 0x20;

            this.children[1].flags |= 0x20;
        }

        // The body child follows the hero's anchor.
        setPosition(this.posX, this.posY, this.children[0]);

        int oldX = children[1].params[1];
        int oldY = children[1].params[2];

        int dxT = end[0] - children[1].params[1];
        int dyT = end[1] - children[1].params[2];

        int dist = Game.sqrtInt(dxT * dxT + dyT * dyT);

        // The visible line starts 13 pixels along the trace. Start (50, 40) and end (90, 70) give
        // distance 50 and start (60, 47); if that point passes the end the segment shrinks to the
        // end point.
        if (dist != 0 && dxT != 0)
        {
            int mx = oldX + (dxT * 13 / dist);
            int my = oldY + (dyT * 13 / dist);

            if ((((flags & 0x80) == 0) && (mx < end[0])) || (((flags & 0x80) != 0) && (mx > end[0])))
                children[1].setSegment(end[0], end[1], end[0], end[1]);
            else
                children[1].setSegment(mx, my, end[0], end[1]);
        }

        // Firing tick: stats[1] counts shots and params[5] loses one.
        if ((flags & 0x400) != 0)
        {
            Game.stats[1]++;

            params[5]--;

            if (sp != null)
            {
                // Resets the flame's frame and flags so configure and setAnimation start it clean,
                // then matches the hero's facing and animation.
                sp.animIndex = 0;
                sp.frameNum = 0;
                sp.frameDataOffset = 0;
                sp.flags = 0;
                sp.configure(42, null);
                sp.flags |= flags & 0x80;

                setPosition(this.posX, this.posY, sp);
                sp.setAnimation(this.animIndex);
                Game.addSprite(sp, 3);
            }

            Sprite hit = TileMap.hitSprite;

            if (hit != null)
            {
                // 0x2000 targets make sound 11 except bombs; others make sound 0 at half volume.
                if ((hit.flags & 0x2000) != 0)
                {
                    if (51 != hit.spriteType)   // Bomb
                        Game.playSound(11, 1, 100, 1);
                }
                else
                    Game.playSound(0, 1, 50, 1);

                // The hit sprite's reaction replaces it with the blood or impact it produced.
                hit = hit.updateAction(1, this.posX, this.posY);
            }
            else
            {
                Game.playSound(0, 1, 100, 1);

                // A shot that hits no sprite leaves an impact from the pool.
                if (Game.impactCount >= 8)
                {
                    System.out.println("More Sprite_Impact required!");
                }
                else
                    hit = Game.impacts[Game.impactCount];
            }

            if (hit != null)
            {
                // setSegment put children[1]'s anchor at the trace end, so the impact appears
                // there.
                setPosition(children[1].posX, children[1].posY, hit);

                // Impact sprites from sheets[3] turn to face the shooter along the axis given in
                // end[3].
                if (hit.sheet == Game.sheets[3])
                    hit.faceTarget(this, end[3]);

                Game.addSprite(hit, 3);
            }
        }

        // Without a positive counter the aim line stays hidden.
        if (children[1].params[0] <= 0)
            children[1].flags |= 0x20;
    }

    // Sets this object up as a line segment between two points.
    public final void setSegment(int x1, int y1, int x2, int y2)
    {
        // Anchor goes to the end point in fixed point; the ends stay in params 1 to 4 in pixels.
        posX = x2 << 8;
        posY = y2 << 8;

        params[1] = x1;
        params[2] = y1;
        params[3] = x2;
        params[4] = y2;

        // Box padded by 2 pixels: (10, 20) to (30, 5) gives 8, 3, 32, 22.
        bounds[0] = ((x1 < x2) ? x1 : x2) - 2;
        bounds[1] = ((y1 < y2) ? y1 : y2) - 2;
        bounds[2] = ((x1 > x2) ? x1 : x2) + 2;
        bounds[3] = ((y1 > y2) ? y1 : y2) + 2;

        // Kept so getBounds returns this box.
        boundsValid = true;
    }

    // Reads a set of length-prefixed scripts from the stream.
    public static final void loadScripts(InputStream stream, int set)
    {
        try
        {
            // Format: a count byte, then per script a 16-bit little-endian length and that many
            // bytes.
            int count = stream.read() & 0xFF;

            scriptSets[set] = new byte[count][];

            for (int n = 0; n < count; n++)
            {
                scriptSets[set][n] = new byte[(stream.read() & 0xFF) | ((stream.read() & 0xFF) << 8)];
                // Any exception stops the loop; scripts already read stay in the set.
                new DataInputStream(stream).readFully(scriptSets[set][n]);
            }
        }
        catch (Exception ex)
        {
        }
    }

    // Starts the given script, skipping up to two of its leading sections.
    public final void playScript(int scriptId, int maxDepth)
    {
        // maxDepth is the queue phase, so at most sections 0 to 2 are reachable.
        if (maxDepth > 2)
            maxDepth = 2;
        
        scriptOffset = 0;

        script = scripts[scriptId];
        // Each section's first byte is its length: lengths 12 and 20 with phase 2 give offset 32.
        for (int depth = 0; depth < maxDepth; depth++)
            scriptOffset += script[scriptOffset] & 0xFF;

        triggerState = 0;
        // Bytes 1–4 of the section are the little-endian trigger mask that updateTriggerState uses to
        // choose which tests to run. triggerState is cleared so no bit from the previous script
        // carries over.
        triggers = ((script[scriptOffset + 1] & 0xFF) | ((script[scriptOffset + 1 + 1] & 0xFF) << 8) | (((script[scriptOffset + 1 + 2] & 0xFF) << 16) | ((script[scriptOffset + 1 + 3] & 0xFF) << 24)));

        // Only sprites with input bits in attrMask (the hero's 0xF00F) use dirKeyMask. Clearing it
        // makes the new section forget the direction bits collected before it.
        if ((attrMask & 0xF) != 0)
            dirKeyMask = 0;
    }

    // Appends a script id to the circular script queue.
    public final void queueScript(int scriptId)
    {
        // The id is cast to a byte, so ids above 255 wrap; the phase starts at 0.
        scriptQueue[scriptWritePos + 0] = (byte)scriptId;
        scriptQueue[scriptWritePos + 1] = 0;
        scriptWritePos += 2;

        // Writing at 60 moves to 62, which wraps to 0, so slots 0 to 61 are used.
        if (scriptWritePos > 60)
            scriptWritePos = 0;
    }

    // Runs one step of the current script; returns true when another step should follow at once.
    public static final boolean stepScript(Sprite sp)
    {
        arg = 0;
        condMet = false;
        endScript = false;

        // When idle, the head entry is started from the section its phase names.
        if (sp.script == null && sp.scriptReadPos != sp.scriptWritePos)
            sp.playScript(sp.scriptQueue[sp.scriptReadPos + 0] & 0xFF, sp.scriptQueue[sp.scriptReadPos + 1]);

        if (sp.script != null && sp.scriptReadPos != sp.scriptWritePos)
        {
            // updateTriggerState must run before the conditions below, because they test
            // triggerState and updateTriggerState rebuilds it for this tick.
            updateTriggerState(sp);

            // Conditions begin after the length byte and four mask bytes.
            scanStart = sp.scriptOffset + 5;
            scanEnd = sp.scriptOffset + (sp.script[sp.scriptOffset] & 0xFF);

            for (; scanStart < scanEnd; )
            {
                // Each condition is an opcode, an argument of paramSizes bytes, then one byte
                // giving the length of its action block.
                cmd = sp.script[scanStart++] & 0xFF;

                if (sp.paramSizes[cmd] == 1)
                    arg = sp.script[scanStart++] & 0xFF;
                else if (sp.paramSizes[cmd] == 2)
                {
                    arg = (sp.script[scanStart] & 0xFF) | ((sp.script[scanStart + 1] & 0xFF) << 8);
                    scanStart += 2;
                }
                else if (sp.paramSizes[cmd] == 4)
                {
                    arg = (sp.script[scanStart] & 0xFF) | ((sp.script[scanStart + 1] & 0xFF) << 8) | (((sp.script[scanStart + 2] & 0xFF) << 16) | ((sp.script[scanStart + 3] & 0xFF) << 24));
                    scanStart += 4;
                }

                blockEnd = sp.script[scanStart++] & 0xFF;

                // Opcode 0 always runs its block.
                if (cmd == 0)
                    condMet = true;
                else if (cmd >= 2 && cmd <= 4)
                {
                    // Hero example with attrMask 0xF00F and arg 0x43: bit 0x40 must be set in
                    // triggerState and checkTriggers must see input kind 3. With bit 0x80 in arg,
                    // the input test must fail instead.
                    if ((arg & sp.attrMask) != 0)
                    {
                        if ((arg & 0x80) == 0)
                        {
                            if (((sp.triggerState & (arg & ~sp.attrMask)) == (arg & ~sp.attrMask)) && checkTriggers(arg, sp))
                                condMet = true;
                        }
                        else
                        {
                            arg &= ~0x80;

                            if (((sp.triggerState & (arg & ~sp.attrMask)) == (arg & ~sp.attrMask)) && !checkTriggers(arg, sp))
                                condMet = true;
                        }
                    }
                    else if ((arg & 0x80) == 0)
                    {
                        // Bits outside attrMask must all be set, or with 0x80 all be clear.
                        if ((sp.triggerState & arg) == arg)
                            condMet = true;
                    }
                    else
                    {
                        arg &= ~0x80;

                        if ((sp.triggerState & arg) == 0)
                            condMet = true;
                    }
                }
                else if (cmd == 1)
                {
                    // True only on the pass whose count equals arg.
                    if (sp.stepCount == arg)
                        condMet = true;
                }

                if (condMet)
                {
                    // blockEnd becomes the absolute end of the action block. The loop also stops
                    // early once an action sets script to null.
                    for (blockEnd += scanStart; scanStart < blockEnd && sp.script != null; )
                    {
                        // Each action is an opcode plus an argument of actionParamSizes bytes.
                        int opStart = scanStart;

                        cmd = sp.script[scanStart++] & 0xFF;

                        if (sp.actionParamSizes[cmd] == 1)
                            arg = sp.script[scanStart++] & 0xFF;
                        else if (sp.actionParamSizes[cmd] == 2)
                        {
                            arg = (sp.script[scanStart] & 0xFF) | ((sp.script[scanStart + 1] & 0xFF) << 8);
                            scanStart += 2;
                        }
                        else
                            scanStart++;

                        // Any action returning true marks the script to end after this block.
                        endScript |= sp.executeOp(cmd, arg);
                    }
                }
                else
                    scanStart += blockEnd;

                // An action cleared script, so the next step reloads the head of the queue.
                if (sp.script == null)
                    return true;

                if (endScript)
                {
                    // Ending early drops the current entry and moves to the next one, wrapping the
                    // same way queueScript does.
                    sp.script = null;
                    sp.scriptReadPos += 2;
                    if (sp.scriptReadPos > 60)
                        sp.scriptReadPos = 0;
                    return true;
                }

                // Conditions are independent, so several blocks can run in one pass.
                condMet = false;
            }

            // Counts completed passes through this section.
            sp.stepCount++;

            // Phase 0 runs section 0 once, phase 1 repeats section 1 until the animation has
            // looped, phase 2 runs section 2 once and then pops the entry.
            switch (sp.scriptQueue[sp.scriptReadPos + 1])
            {
            case 0:
                sp.stepCount = 0;

                if ((sp.attrMask & 0xF) != 0)
                    sp.dirKeyMask = 0;

                sp.scriptOffset += sp.script[sp.scriptOffset] & 0xFF;
                // The cast to short keeps only the low 16 bits of the mask, with bit 15 copied
                // upward.
                sp.triggers = (short)((sp.script[sp.scriptOffset + 1] & 0xFF) | ((sp.script[sp.scriptOffset + 1 + 1] & 0xFF) << 8) | (((sp.script[sp.scriptOffset + 1 + 2] & 0xFF) << 16) | ((sp.script[sp.scriptOffset + 1 + 3] & 0xFF) << 24)));

                sp.scriptQueue[sp.scriptReadPos + 1] = 1;

                return true;

            case 1:
                // Waiting here returns false, ending this tick's steps; setAnimation resets
                // loopCount when the animation changes.
                if (sp.loopCount == 0)
                    return false;

                if ((sp.attrMask & 0xF) != 0)
                    sp.dirKeyMask = 0;

                sp.scriptOffset += sp.script[sp.scriptOffset] & 0xFF;
                sp.triggers = (short)((sp.script[sp.scriptOffset + 1] & 0xFF) | ((sp.script[sp.scriptOffset + 1 + 1] & 0xFF) << 8) | (((sp.script[sp.scriptOffset + 1 + 2] & 0xFF) << 16) | ((sp.script[sp.scriptOffset + 1 + 3] & 0xFF) << 24)));

                sp.scriptQueue[sp.scriptReadPos + 1] = 2;

                return true;

            case 2:
                // Finished: the entry is popped and the queue position wraps like queueScript.
                sp.script = null;
                sp.scriptReadPos += 2;
                if (sp.scriptReadPos > 60)
                    sp.scriptReadPos = 0;

                return true;
            }
        }

        return false;
    }

    // Executes a single script action; returns true when the current script should end.
    public final boolean executeOp(int op, int value)
    {
        switch (op)
        {
        case 0:
            // Forces setAnimation to restart even if value is the current animation.
            this.animIndex = -1;
            this.setAnimation(value);
            break;

        case 1:
        {
            // Queues a follow-up and ends the current script. For enemies an id equal to a stage
            // base gets the matching params offset: base 30 with params[2] 4 queues 34.
            switch (this.spriteType)
            {
            case 2:
            {
                int slot;

                for (slot = 0; slot <= 4; slot++)
                {
                    if (value == Game.baseScripts[slot][Game.stage])
                    {
                        this.queueScript(value + this.params[slot]);
                        break;
                    }
                }

                if (slot > 4) this.queueScript(value);
                break;
            }

            case 5:
                if (value == Game.altScripts[Game.stage])
                    this.queueScript(value + this.params[0]);
                else
                    this.queueScript(value);
                break;

            case 52:
                if (value == Game.altScriptsB[Game.stage])
                    this.queueScript(value + this.params[3]);
                else
                    this.queueScript(value);
                break;

            case 53:
                if (value == Game.altScriptsC[Game.stage])
                    this.queueScript(value + this.params[0]);
                else
                    this.queueScript(value);
                break;

            case 54:
                if (value == Game.altScriptsD[Game.stage])
                    this.queueScript(value + this.params[3]);
                else
                    this.queueScript(value);
                break;

            default:
                this.queueScript(value);
                break;
            }

            return true;
        }

        case 2:     // Move X
        {
            // Sign-extends a 16-bit argument: 0xFFFE becomes -2.
            if ((value & 0x8000) != 0)
                value = -(0xFFFF - (value - 1));

            // Unmirrored sprites move toward smaller x; 256 in value is one full cell, so 128 with
            // 8-pixel cells is 4 pixels.
            int dir = ((this.flags & 0x80) == 0) ? -1 : 1;

            this.posX += (value * dir * cellWidth);
            this.boundsValid = false;
            break;
        }

        case 3:     // Move Y
            if ((value & 0x8000) != 0)
                value = -(0xFFFF - (value - 1));

            // Vertical moves ignore facing.
            this.posY += (value * cellHeight);
            this.boundsValid = false;
            break;

        case 4:     // Step X
        {
            if ((value & 0x8000) != 0)
                value = -(0xFFFF - (value - 1));

            int dir = ((this.flags & 0x80) == 0) ? -1 : 1;

            // Adds to velocity instead of position; updatePlayer, updateLinked and updateEnemy
            // apply it every tick.
            this.velX += (value * dir * cellWidth);
            break;
        }

        case 5:     // Step Y
            if ((value & 0x8000) != 0)
                value = -(0xFFFF - (value - 1));

            this.velY += (value * cellHeight);
            break;

        case 6:     // FlipX
            switch (value)
            {
            case 0:
                this.flags &= ~0x80;
                break;
            case 1:
                this.flags |= 0x80;
                break;
            case 2:
                // Value 2 toggles the 0x80 facing bit.
                this.flags = (this.flags & ~0x80) | ((this.flags ^ 0x80) & 0x80);
                break;
            }

            break;

        case 7:
            if ((value & 0x8000) != 0)
                value = -(0xFFFF - (value - 1));

            // Adds to the aim speed that updatePlayer and updateLinked clamp and decay.
            this.params[1] += value;
            break;

        case 8:
            if ((value & 0x8000) != 0)
                value = -(0xFFFF - (value - 1));

            // Sets the aim angle directly.
            this.params[0] = value;
            break;

        case 9:
            switch (value)
            {
            case 0:
                // Stops aiming and firing.
                this.flags &= ~0x600;
                break;

            case 1:
                // Starts aiming; the hero's line counter starts at -4 so the line appears after
                // five ticks.
                this.flags |= 0x200;
                this.flags &= ~0x400;
                if (this.spriteType == 1)   // Hero
                    children[1].params[0] = -3 - 1;
                break;

            case 2:
                // Firing bit, consumed by aimAndFire, the turret trace and updateEnemy, and
                // cleared by updateAction on enemies.
                this.flags |= 0x400;
                break;

            case 3:
            case 5:
            {
                this.getBounds();

                for (int i = 0; i < Game.spriteCount; i++)
                {
                    Sprite other = Game.sprites[i];
                    if (other == null)
                        continue;

                    int dxs = ((bounds[0] + bounds[2]) << 7) - other.posX;
                    // Targets are live enemies more than one cell but at most five cells (value 3)
                    // or three cells (value 5) below this sprite, with the box centre within one
                    // cell of their x; with 8-pixel cells that is 9 to 40 pixels down for value 3.
                    if ((other != null) && (other.spriteType == 2) && ((other.flags & 1) == 0) && ((posY + cellHeight * 1280 >= other.posY) && (value == 3) || (posY + cellHeight * 768 >= other.posY) && (value == 5)) && (((posY + (cellHeight << 8)) < other.posY) && (((dxs >= 0) ? dxs : -dxs) <= (cellWidth << 8))))
                    {
                        if ((other.flags & 1) == 0)
                            Game.playSound(7, 1, 100, 1);

                        // A damage of -1 or -2 selects the negative branch of updateAction, and -2
                        // picks scripts 46/47 there instead of 23/24.
                        other.updateAction((value == 5) ? -2 : -1, this.posX, this.posY);
                        // The stomped enemy is snapped to its cell and its velocity zeroed.
                        other.snapToGrid();
                    }
                }
                break;
            }

            case 4:
                // This toggles the link. A sprite held in children[2] is released; otherwise the
                // candidate that updateTriggerState left in children[3] becomes the held one.
                this.primaryChild = this.children[2];

                // Releasing scores a held sprite that was still live, sends it script 78 (or 84 if
                // finished), and marks it 0x8001.
                if (this.primaryChild != null)
                {
                    this.flags &= ~0x10000;
                    this.primaryChild.script = null;
                    this.primaryChild.scriptWritePos = this.primaryChild.scriptReadPos;

                    if ((this.primaryChild.flags & 1) == 0)
                    {
                        Game.stats[2]++;
                        Game.score += (Game.scoreRates[Game.stage] >> Game.shiftA[Game.stage]);

                        Game.playSound(7, 1, 100, 1);

                        this.primaryChild.queueScript(78);
                    }
                    else
                        this.primaryChild.queueScript(84);

                    this.primaryChild.flags &= ~0x10000;
                    this.primaryChild.flags |= 0x8001;
                    this.children[2] = null;
                }
                else if (this.children[3] != null)
                {
                    // Grabbing places the candidate one cell ahead, clears its queue, starts
                    // script 73 and sub-op 502 if it is live (80 otherwise), and copies the hero's
                    // facing.
                    this.flags |= 0x10000;
                    this.primaryChild = this.children[2] = this.children[3];
                    this.primaryChild.posX = this.posX + (((this.flags & 0x80) == 0) ? (-cellWidth << 8) : (cellWidth << 8));
                    this.primaryChild.script = null;
                    this.primaryChild.scriptWritePos = this.primaryChild.scriptReadPos;
                    this.primaryChild.flags |= 0x10000;

                    if ((this.primaryChild.flags & 1) == 0)
                    {
                        this.primaryChild.queueScript(73);
                        Game.playSound(8, 1, 100, 1);
                        this.primaryChild.executeOp(12, 502);
                    }
                    else
                        this.primaryChild.queueScript(80);

                    this.primaryChild.flags &= ~0x80;
                    this.primaryChild.flags |= this.flags & 0x80;
                }
                break;

            case 6:
            {
                int[] box = Game.player.getBounds();
                // Hurts the hero when this sprite overlaps it and its anchor is within half a cell
                // of the hero's box centre.
                if (this.overlapsRect(Game.player.getBounds()) && ((((this.posX - ((box[0] + box[2]) << 7))) >= 0 ? (this.posX - ((box[0] + box[2]) << 7)) : -(this.posX - ((box[0] + box[2]) << 7))) <= ((cellWidth << 7))))
                {
                    Game.player.countdown--;
                    if (Game.player.countdown <= 0)
                    {
                        // Same pattern as updatePlayer: set to 1 so the hit of 1 runs the death
                        // handling.
                        Game.player.countdown = 1;
                        Game.player.updateAction(1, this.posX, this.posY);

                        Game.fireEvent(1001, this);
                    }
                }
                break;
            }

            case 7:
                // Reloads seven shots only when the current ones are spent; params[6] can go to -1
                // when none are left.
                if (this.params[5] <= 0)
                    if ((--this.params[6]) >= 0)
                        this.params[5] = 7;
                break;
            }

            break;

        case 10:     // Move
            switch (value)
            {
            case 1:
                // Value 1 places the sprite at TileMap.lastPath, one cell above it.
                this.posX = TileMap.lastPath[0] << 8;
                this.posY = (TileMap.lastPath[1] - cellHeight) << 8;
                break;

            case 2:
                this.settleOnGround();
                break;

            case 3:
            {
                int target = 0;

                // Modes 1 to 3 walk to patrol positions params[6] to params[8]; any other mode
                // targets x 0.
                switch (this.params[5])
                {
                case 1: target = this.params[6]; break;
                case 2: target = this.params[7]; break;
                case 3: target = this.params[8]; break;
                }

                // Arrived: facing returns to the one stored in params[9]; otherwise script 7 is
                // queued when the target lies on the other side of that starting facing.
                if (!this.walkTowards(target))
                {
                    this.flags &= ~0x80;
                    this.flags |= this.params[9] & 0x80;
                }
                else if ((this.params[9] & 0x80) == 0)
                {
                    if (this.posX < target)
                        this.queueScript(7);
                }
                else if (this.posX > target)
                    this.queueScript(7);

                break;
            }
            }

            // Every value, including 1, ends with a snap to the grid.
            this.snapToGrid();
            break;

        case 11:
            // Ends the script without queueing anything.
            return true;

        case 12:
        {
            // Values 500 to 599 are handled by type as value - 500 and fire no event; other values
            // are fired as events unchanged.
            if (value >= 500 && value < 600)
            {
                value -= 500;

                switch (this.spriteType)
                {
                case 1: // Hero
                {
                    this.primaryChild = this.children[2];

                    if (this.primaryChild != null)
                    {
                        // A held sprite running script 74 or 81 is interrupted before the new
                        // command.
                        if ((this.primaryChild.script == this.primaryChild.scripts[74]) || (this.primaryChild.script == this.primaryChild.scripts[81]))
                        {
                            this.primaryChild.script = null;
                            this.primaryChild.scriptWritePos = this.primaryChild.scriptReadPos;
                        }
                    }

                    switch (value)
                    {
                    case 0:
                        if ((this.primaryChild.flags & 1) != 0)
                            this.primaryChild.queueScript(82);
                        else
                            this.primaryChild.queueScript(76);
                        break;

                    case 1:
                        if ((this.primaryChild.flags & 1) != 0)
                            this.primaryChild.queueScript(83);
                        else
                            this.primaryChild.queueScript(77);
                        break;

                    case 2:
                        this.primaryChild.queueScript(75);
                        break;

                    case 3:
                        if ((this.primaryChild.flags & 1) != 0)
                            this.primaryChild.queueScript(81);
                        else
                            this.primaryChild.queueScript(74);
                        break;

                    case 4:
                        // Hero sub-ops 4 and 5 let go of the held sprite with scripts 39 or 24;
                        // only 4 counts stats[2], and only when the hero has no flag 1.
                        if ((this.flags & 1) == 0)
                            Game.stats[2]++;

                        this.flags &= ~0x10000;
                        this.primaryChild.flags &= ~0x10000;
                        this.primaryChild.flags |= 0x8001;
                        this.primaryChild.queueScript(39);
                        this.children[2] = null;
                        break;

                    case 5:
                        this.flags &= ~0x10000;
                        this.primaryChild.flags &= ~0x10000;
                        this.primaryChild.flags |= 0x8001;
                        this.primaryChild.queueScript(24);
                        this.children[2] = null;
                        break;

                    case 6: // Drop item
                        if (Game.dropFlags[Game.stage])
                        {
                            Sprite drop = new Sprite(Game.sheets[18], 42, null, 3);
                            drop.flags |= this.flags & 0x80;
                            setPosition(this.posX, this.posY, drop);
                        }
                        break;

                    case 7:
                        this.primaryChild.queueScript(86);
                        break;
                    }

                    break;
                }

                case 2:    // Enemy
                {
                    int spawned = 0;

                    // Sub-ops up to 5 create a mood marker if the enemy has none; 6 to 8 only drop
                    // or play sounds and return false.
                    if ((this.children[0] == null) && (value <= 5))
                    {
                        spawned = 1;

                        if (Game.moodCount >= 8)
                        {
                            System.out.println("More Sprite_Mood required!");
                            break;
                        }

                        Game.moods[Game.moodCount].init(-1, null, -1);
                        this.children[0] = Game.moods[Game.moodCount];
                    }
                    this.primaryChild = this.children[0];

                    switch (value)
                    {
                    case 0:
                        this.primaryChild.setAnimation(0);
                        // loopCount -50 keeps this marker until its animation has looped 51 times,
                        // since draw drops it once loopCount is above 0.
                        this.primaryChild.loopCount = -50;
                        break;
                    case 1:
                        this.primaryChild.setAnimation(3);
                        break;
                    case 2:
                        this.primaryChild.setAnimation(2);
                        
                        if ((this.flags & 0x10000) == 0)
                            Game.playSound(9, 1, 100, 0);
                        break;
                    case 3:
                        this.primaryChild.setAnimation(1);
                        Game.playSound(5, 1, 100, 2);
                        break;
                    case 6: // Drop item
                        if (Game.dropFlags[Game.stage])
                        {
                            Sprite drop = new Sprite(Game.sheets[18], 42, null, 3);
                            drop.flags |= this.flags & 0x80;
                            setPosition(this.posX, this.posY, drop);
                        }
                        return false;
                    case 7:
                        Game.playSound(12, 1, 100, 1);
                        return false;

                    case 8:
                        Game.playSound(2, 1, 100, 1);
                        return false;
                    }

                    // Configured as an effect; only a newly created marker is added to the layer.
                    this.primaryChild.configure(42, null);

                    if (spawned != 0)
                        Game.addSprite(this.primaryChild, 3);
                    break;
                }

                case 5:
                case 52:
                case 53:
                case 54:
                    switch (value)
                    {
                    case 0:
                        // Sub-op 0 empties the queue and shows a mood effect at the sprite.
                        this.scriptWritePos = this.scriptReadPos;

                        if (Game.moodCount >= 8)
                        {
                            System.out.println("More Sprite_Mood required!");
                            break;
                        }

                        Game.moods[Game.moodCount].init(42, null, 3);
                        Sprite mood = Game.moods[Game.moodCount];
                        
                        mood.spriteType = 42;
                        mood.setAnimation(1);
                        setPosition(this.posX, this.posY, mood);

                        break;
                    case 1:
                        // Sub-ops 1 to 3 fire an event and stop the current script.
                        Game.fireEvent(this.params[4], this);
                        this.script = null;
                        break;
                    case 2:
                        Game.fireEvent(this.params[4], this);
                        this.script = null;
                        break;
                    case 3:
                        Game.fireEvent(this.params[1], this);
                        this.script = null;
                        break;
                    }
                    break;
                }
                break;
            }
            
            Game.fireEvent(value, this);
            break;
        }

        case 13:    // Effect
            // Passes value to Game.playEffect unchanged.
            Game.playEffect(this, value);
            break;

        case 14:    // Set param
            if (this.spriteType == 1)   // Hero
            {
                // Hero mode: 1 and 11 set and clear 0x80000, which forces flag 8; 2 and 12 set and
                // clear 0x20000, which drains params[7] in water and picks death script 206.
                this.params[4] = value;

                if (value == 1)
                    this.flags |= 0x80000;

                if (value == 11)
                    this.flags &= ~0x80000;

                if (value == 2)
                    this.flags |= 0x20000;

                if (value == 12)
                    this.flags &= ~0x20000;
            }

            if (this.spriteType == 2)  // Enemy
                this.params[5] = value;
            break;
        }

        return false;
    }

    // Recomputes the trigger state bits that the object's scripts test against.
    public static final void updateTriggerState(Sprite sp)
    {
        // Scripts for types with children work on children[0] through primaryChild.
        if (sp.children != null)
            sp.primaryChild = sp.children[0];

        switch (sp.spriteType)
        {
        case 1: // Hero
            // Only 0x40 survives; once set it stays until playScript clears triggerState.
            sp.triggerState &= 0x40;
            // dirKeyMask collects the direction bits of Game.inputMask over the current section. Bit
            // 0x40 is set when a current input matches any of them.
            sp.dirKeyMask |= Game.inputMask & (Game.keyLeft | Game.keyRight | Game.keyUp | Game.keyDown);

            // 0x40 means a current input matches a direction seen during this section.
            if ((Game.inputs & sp.dirKeyMask) != 0)
                sp.triggerState |= 0x40;

            if ((sp.flags & 0x80) != 0)
                sp.triggerState |= 0x10;

            // Flag 2, set by a non-lethal hit, is reported once as 0x20 and then cleared.
            if ((sp.flags & 2) != 0)
            {
                sp.triggerState |= 0x20;
                sp.flags &= ~2;
            }

            // 0x100 finds a grab candidate: a live 0x1000 sprite on the same row within two cells,
            // facing the same way or at the same x, at smaller or equal x when 0x80 is clear and
            // larger or equal when set.
            if ((sp.triggers & 0x100) != 0)
            {
                sp.getBounds();

                int i;
                for (i = 0; i < Game.spriteCount; i++)
                {
                    Sprite other = Game.sprites[i];
                    if (other != null)
                    {
                        if ((other.flags & 0x1000) != 0)
                        {
                            int dx = (sp.posX - other.posX);
                            
                            if (((sp.posY) == (other.posY)) && (((dx >= 0) ? dx : -dx) <= (cellWidth << 9)) && ((other.flags & 1) == 0) && (((sp.flags & 0x80)) == ((other.flags & 0x80)) || ((sp.posX) == (other.posX))) && ((((sp.flags & 0x80)) != 0) || ((sp.posX) >= other.posX)) && ((((sp.flags & 0x80)) == 0) || ((sp.posX) <= other.posX)))
                            {
                                sp.children[3] = other;
                                sp.triggerState |= 0x100;
                                break;
                            }
                        }
                    }
                }

                // No candidate clears children[3], so executeOp 9 value 4 then grabs nothing.
                if (i == Game.spriteCount)
                    sp.children[3] = null;
            }

            if ((sp.triggers & 0x200) != 0)
            {
                if ((sp.triggerState & 0x100) == 0)
                {
                    // Without a live candidate, a finished 0x1000 target on the same row found by
                    // Game.findTarget sets 0x200.
                    Sprite other = Game.findTarget(sp, 0x1000);

                    if (((other != null)) && (sp.posY) == (other.posY) && ((other.flags & 1) != 0))
                    {
                        sp.children[3] = other;
                        sp.triggerState |= 0x200;
                    }
                }
            }

            if ((sp.triggers & 0x400) != 0)
            {
                // While the alarm is on, only the first 0x1000 sprite ahead is traced, from 21
                // pixels above the anchor.
                if (Game.alarm)
                {
                    for (int i = 0; i < Game.spriteCount; i++)
                    {
                        Sprite other = Game.sprites[i];
                        if (other != null && ((other.flags & 0x1000) != 0) && ((other.flags & 0x10001) == 0))
                        {
                            if ((((sp.flags & 0x80) == 0) && (sp.posX > other.posX)) || (((sp.flags & 0x80) != 0) && (sp.posX < other.posX)))
                            {
                                Game.map.traceLine(sp.posX >> 8, (sp.posY >> 8) - 21, (other.posX >> 8) + (((sp.flags & 0x80) == 0) ? -2 : 2), (other.posY >> 8) - 21, 0x41000);

                                if (TileMap.hitSprite != null)
                                    sp.triggerState |= 0x400;

                                break;
                            }
                        }
                    }
                }
            }

            if ((sp.triggers & 0x800) != 0)
            {
                // 0x800 means no shots left in params[5]; 0x100000 also needs params[6] empty.
                if (sp.params[5] <= 0)
                    sp.triggerState |= 0x800;
            }

            if ((sp.triggers & 0x100000) != 0)
            {
                if (sp.params[5] <= 0 && sp.params[6] <= 0)
                    sp.triggerState |= 0x100000;
            }
            break;

        case 2: // Enemy
        {
            Sprite player = Game.player;
            int[] box = player.getBounds();
            int ratio;
            int q;

            // Enemy state is rebuilt from zero every tick.
            sp.triggerState = 0;

            // ratio is horizontal distance in fixed point over vertical distance in pixels to the
            // hero's box bottom, 256 when level: 40 pixels across and 20 up gives 512.
            if (sp.posY >> 8 == box[3])
                ratio = 256;
            else
            {
                q = (sp.posX - player.posX) / ((sp.posY >> 8) - box[3]);
                ratio = (q >= 0) ? q : -q;
            }

            if ((sp.triggers & 1) != 0 && (sp.flags & 4) != 0 && (Game.alarm || (player.flags & 8) == 0))
            {
                // Sight needs ratio at least 256, so at least as far across as up or down, or
                // ratio 0 with the hero no more than three cells above, and the hero on the side
                // given by 0x80.
                if (((ratio >= 256) || (ratio == 0 && (sp.posY >> 8) - box[3] <= cellHeight * 3)) && (((sp.flags & 0x80) == 0 && sp.posX >= player.posX) || ((sp.flags & 0x80) != 0 && sp.posX <= player.posX)))
                {
                    int[] box1 = player.getBounds();

                    // Aims 2 pixels short of the hero's centre, shifted by a quarter of the height
                    // gap and a quarter of the box height, up or down by the parity of params[10].
                    Game.map.traceLine(sp.posX >> 8, (sp.posY >> 8) - 21, ((box1[0] + box1[2]) >> 1) + (((sp.flags & 0x80) == 0) ? -2 : 2), ((box1[1] + box1[3]) >> 1) + (((box1[3] << 8) - sp.posY) >> 10) + ((((sp.params[10] & 1) == 0) ? -(box1[3] - box1[1]) : (box1[3] - box1[1])) >> 2), 0x40800);

                    Sprite hitS = TileMap.hitSprite;
                    // A hit on a sprite with 0x800 means the hero is in view.
                    if ((hitS != null) && ((hitS.flags & 0x800) != 0))
                        sp.triggerState |= 1;
                }
            }

            if ((sp.triggers & 0x400) != 0 && (sp.flags & 4) != 0 && (Game.alarm || (player.flags & 8) == 0))
            {
                int[] box1 = player.getBounds();

                Game.map.traceLine(sp.posX >> 8, (sp.posY >> 8) - 21, ((box1[0] + box1[2]) >> 1) + ((sp.posX > player.posX) ? -2 : 2), ((box1[1] + box1[3]) >> 1) + (((box1[3] << 8) - sp.posY) >> 10) + ((((sp.params[10] & 1) == 0) ? -(box1[3] - box1[1]) : (box1[3] - box1[1])) >> 2), 0x40800);

                Sprite hitS = TileMap.hitSprite;
                if ((hitS != null) && ((hitS.flags & 0x800) != 0))
                    sp.triggerState |= 0x400;
            }

            // Without a sighting params[10] grows, so the next trace aims at the other part of the
            // hero's box.
            if (((sp.triggers & 0x401) != 0) && ((sp.triggerState & 0x401) == 0))
                sp.params[10]++;

            if ((sp.flags & 0x80) != 0)
                sp.triggerState |= 0x10;

            if ((sp.flags & 1) != 0)
                sp.triggerState |= 0x200;

            if ((sp.triggers & 8) != 0)
            {
                // Bit 8 when the hero is at larger x while unmirrored, or at larger or equal x
                // while mirrored... no sighting needed.
                if (((sp.flags & 0x80) == 0) && (sp.posX < player.posX) || (((sp.flags & 0x80) != 0) && (sp.posX >= player.posX)))
                    sp.triggerState |= 8;
            }

            // Bit 0x100 while the hero holds something and this enemy lies on the side the hero's
            // facing selects.
            if ((sp.triggers & 0x100) != 0 && (player.flags & 0x10000) != 0)
            {
                if (((player.flags & 0x80) == 0) && (sp.posX < player.posX) || (((player.flags & 0x80) != 0) && (sp.posX > player.posX)))
                    sp.triggerState |= 0x100;
            }
            break;
        }

        case 5:
        {
            sp.triggerState = 0;
            
            // The turret line is hidden each tick and shown again only while it traces.
            sp.primaryChild.flags |= 0x20;

            if ((sp.flags & 1) == 0 && (sp.triggers & 1) != 0)
            {
                // Angle 285 unmirrored, 0 mirrored; the trace starts 4 pixels ahead and 15 up with
                // range 130.
                int angle = (((sp.flags & 0x80) == 0) ? 285 : 0);

                int[] end = Game.map.traceHit(((sp.posX >> 8) + (((sp.flags & 0x80) == 0) ? -4 : 4)), (sp.posY >> 8) - 15, angle, 130, 0x40800);
                
                Sprite hitS = TileMap.hitSprite;
                if ((hitS != null) && ((hitS.flags & 0x800) != 0))
                    sp.triggerState |= 1;

                sp.primaryChild.setSegment(((sp.posX >> 8) + (((sp.flags & 0x80) == 0) ? -4 : 4)), (sp.posY >> 8) - 15, end[0], end[1]);
                sp.primaryChild.flags &= ~0x20;

                if ((sp.flags & 0x400) != 0)
                {
                    Game.playSound(4, 1, 100, 0);
                    // A firing turret deals 10 to a 0x800 sprite it hits.
                    if (hitS != null && ((hitS.flags & 0x800) != 0))
                        hitS.updateAction(10, sp.posX, sp.posY);
                }
            }
            break;
        }

        case 52:
        {
            Sprite player = Game.player;
            sp.triggerState = 0;

            if ((sp.flags & 1) == 0 && ((player.flags & 8) == 0) && (sp.triggers & 1) != 0)
            {
                // Aims along the sweep in params[0] + params[1], offset by 141; the trace is
                // skipped while the hero has flag 8.
                int angle = ((sp.params[0] + sp.params[1]) >> 8) - 141;

                Game.map.traceHit(sp.posX >> 8, sp.posY >> 8, angle, 200, 0x40800);
                
                Sprite hitS = TileMap.hitSprite;
                if ((hitS != null) && ((hitS.flags & 0x800) != 0))
                    sp.triggerState |= 1;
            }
            break;
        }

        case 53:
        {
            Sprite player = Game.player;
            sp.triggerState = 0;

            // Skipped while the hero's mode params[4] is 6; Game.animPhase parity picks the upper
            // or lower aim point.
            if ((sp.flags & 1) == 0 && player.params[4] != 6 && (sp.triggers & 1) != 0)
            {
                int[] box = player.getBounds();
                Game.map.traceLine(sp.posX >> 8, sp.posY >> 8, ((box[0] + box[2]) >> 1) + ((sp.posX > player.posX) ? -2 : 2), ((box[1] + box[3]) >> 1) + (((box[3] << 8) - sp.posY) >> 10) + ((((Game.animPhase & 1) == 0) ? -(box[3] - box[1]) : (box[3] - box[1])) >> 2), 0x40800);
                
                Sprite hitS = TileMap.hitSprite;
                if ((hitS != null) && ((hitS.flags & 0x800) != 0))
                    sp.triggerState |= 1;
            }
            break;
        }

        case 54:
        {
            sp.triggerState = 0;

            if ((sp.flags & 1) == 0 && (sp.triggers & 1) != 0)
            {
                for (int i = 0; i < sp.params[7]; i++)
                {
                    // Beams spread evenly: with 3 beams and base 0 the angles are 0, 190 and 380.
                    int angle = (sp.params[0] >> 8) + (570 * i / sp.params[7]);
                    int[] end = Game.map.traceHit(sp.posX >> 8, sp.posY >> 8, angle, sp.params[8], 0x40800);
           
                    Sprite hitS = TileMap.hitSprite;
                    // A hit counts only on a sprite whose loopCount is 0 or that carries 0x20000.
                    if ((hitS != null) && ((hitS.flags & 0x800) != 0) && ((hitS.loopCount == 0) || ((hitS.flags & 0x20000) != 0)))
                        sp.triggerState |= 1;

                    sp.children[i].flags &= ~0x20;
                    sp.children[i].setSegment(sp.posX >> 8, sp.posY >> 8, end[0], end[1]);
                }
            }
            else
            {
                for (int i = 0; i < sp.params[7]; i++)
                    sp.children[i].flags |= 0x20;
            }
            break;
        }
        }

        if (sp != Game.player)
        {
            // Any other sprite that sees the hero attaches a mood marker to the hero if it has
            // none; draw places it and drops it after one loop.
            if (((sp.triggerState & 1) != 0) && !Game.locked && (Game.hasMood) && (Game.player.children[4] == null))
            {
                if (Game.moodCount >= 8)
                {
                    System.out.println("More Sprite_Mood required!");
                }
                else
                {
                    Game.moods[Game.moodCount].init(42, null, 3);
                    Game.player.children[4] = Game.moods[Game.moodCount];
                    Game.player.children[4].setAnimation(5);
                }
            }
        }
    }

    // Tests the input and terrain conditions encoded in a script trigger.
    public static final boolean checkTriggers(long trig, Sprite sp)
    {
        // facing is 1 when 0x80 is set; it swaps up and down and front and back.
        int facing = ((sp.flags & 0x80) != 0) ? 1 : 0;
        boolean result = false;

        // Input kinds 1 to 10 in the low nibble; 0 passes, and 11 to 15 fail.
        if ((trig & 0xF) != 0)
        {
            switch ((int)(trig & 0xF))
            {
            case 1:     // Left
                if ((Game.inputs & Game.keyLeft) != 0)
                    result = true;
                break;

            case 2:     // Right
                if ((Game.inputs & Game.keyRight) != 0)
                    result = true;
                break;

            case 3:     // Up
                if ((sp.flags & 0x200) != 0)
                {
                    // While bit 0x200 is set, up and down read Game.inputsPressed instead of
                    // Game.inputs. With bit 0x80 set the two keys swap.
                    if ((facing == 0 && (Game.inputsPressed & Game.keyUp) != 0) || (facing != 0 && (Game.inputsPressed & Game.keyDown) != 0))
                        result = true;
                }
                else if ((facing == 0 && (Game.inputs & Game.keyUp) != 0) || (facing != 0 && (Game.inputs & Game.keyDown) != 0))
                    result = true;
                break;

            case 4:     // Down
                if ((sp.flags & 0x200) != 0)
                {
                    if ((facing != 0 && (Game.inputsPressed & Game.keyUp) != 0) || (facing == 0 && (Game.inputsPressed & Game.keyDown) != 0))
                        result = true;
                }
                else if ((facing != 0 && (Game.inputs & Game.keyUp) != 0) || (facing == 0 && (Game.inputs & Game.keyDown) != 0))
                    result = true;
                break;

            case 5:     // Jump
                // Jump and fire use the newly pressed keys, the rest use held keys.
                if ((Game.inputsPressed & Game.keyJump) != 0)
                    result = true;
                break;

            case 6:     // Fire
                if ((Game.inputsPressed & Game.keyFire) != 0)
                    result = true;
                break;

            case 7:     // Front
                if ((facing == 0 && (Game.inputs & Game.keyGrabLeft) != 0) || (facing != 0 && (Game.inputs & Game.keyGrabRight) != 0))
                    result = true;
                break;

            case 8:     // Back
                if ((facing != 0 && (Game.inputs & Game.keyGrabLeft) != 0) || (facing == 0 && (Game.inputs & Game.keyGrabRight) != 0))
                    result = true;
                break;

            case 9:     // Front
                if ((facing == 0 && (Game.inputs & Game.keyKickLeft) != 0) || (facing != 0 && (Game.inputs & Game.keyKickRight) != 0))
                    result = true;
                break;

            case 10:    // Back
                if ((facing != 0 && (Game.inputs & Game.keyKickLeft) != 0) || (facing == 0 && (Game.inputs & Game.keyKickRight) != 0))
                    result = true;
                break;
            }
        }
        else
            result = true;

        if ((trig & 0xF000) != 0)
        {
            int dir = ((sp.flags & 0x80) != 0) ? 1 : -1;

            // Terrain kind 1 to 15 from bits 12 to 15.
            int kind = (int)(trig & 0xF000) >>> 12;

            if (kind == 1)
            {
                // Kind 1 fails if the line from the anchor to the anchor plus velocity reports a
                // hit in element 2.
                if (Game.map.traceLine(sp.posX >> 8, sp.posY >> 8, (sp.posX + sp.velX) >> 8, (sp.posY + sp.velY) >> 8, 0)[2] != 0)
                    result = false;
            }

            if ((kind >= 2) && (kind <= 11))
            {
                // Kinds 2 to 11 and 13 ask the map whether a step of that kind is possible in
                // direction -1 (unmirrored) or 1.
                if (!Game.map.canStep(kind, sp.posX >> 8, sp.posY >> 8, dir))
                    result = false;
            }

            if (kind == 12)
            {
                // dir becomes ±512, so cellWidth * dir is two cells in raw units. The test
                // needs a live 0x40000 sprite exactly two cells away on the same row, towards
                // larger x when bit 0x80 is set.
                dir <<= 9;

                int i;
                for (i = 0; i < Game.spriteCount; i++)
                {
                    Sprite other = Game.sprites[i];
                    if (other != null && ((other.flags & 1) == 0) && ((other.flags & 0x40000) != 0) && ((sp.posY) == (other.posY)) && ((sp.posX + (cellWidth * dir)) == (other.posX)))
                        break;
                }

                // No matching sprite found makes kind 12 fail.
                if (i >= Game.spriteCount)
                    result = false;
            }

            if (kind == 13)
            {
                if (!Game.map.canStep(13, sp.posX >> 8, sp.posY >> 8, dir))
                    result = false;
            }
        }

        return result;
    }

}
