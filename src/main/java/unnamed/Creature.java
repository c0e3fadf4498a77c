package unnamed;

public final class Creature {

    public String label;
	
	byte frameSet;
	public byte frameIndex;
	private byte variant;
	public byte baseFrame;
	public byte direction;
    public byte angle;
	public byte priority;
	public byte frameDelay;
	public byte animMode;
	
    //savedMode keeps the previous animMode while it is overridden
    public byte savedMode = -1; 
    
    public byte stepX;
	public byte stepY;
    
	public byte nextFrame = -1;
    public byte frameTicks = -1;
    
	public byte[] tiles;
    
    public Object[] data;
    
	FrameLayout frames;
	
	public int typeId;
    public int pixelY;
	public int pixelX;
	public int tileWidth;
	public int tileHeight;
	public int frameX;
	public int frameY;
    
	public ObjectQueue commands;
    LookupKey animKey = new LookupKey();
	
	public short speedX;
    public short speedY;
    public short hitX;
    public short hitY;
    public short hitWidth;
    public short hitHeight;
    public short offsetX;
    public short offsetY;

	public short animStart;
    public short animEnd;
    public short animSpeed;
    public short animIndex;
    
	public short health;
    
	public short maxHealth;
	
	public boolean visible;
	public boolean active;
	public boolean flipped;
	public boolean scripted;
	public boolean looping;
	public boolean alive;
	
    Actor context;
    
	public String name;
    
    public boolean locked;
    public boolean blocked;
    public boolean paused;
	public boolean finished;
    public boolean waiting;
    
    //for control command
	public boolean dirty;
    public byte pendingCommand;
    public byte lastCommand;
    
	/**
	 * Positions come in tiles and are stored in pixels, times 16; tile (3, 2) becomes (48, 32).
	 */
	public Creature(int typeId, String name, int screenPosX, int screenPosY,
			//screen position in TILEs
			byte frameSet, byte variant, byte direction, byte baseFrame, FrameLayout frames,
			String label, Actor context, ObjectQueue commands, byte priority,
			Object[] resources, int hitWidth, int hitHeight) {
        try{
            this.alive = true;
            this.visible = true;
            this.frameDelay = 1;
            this.animMode = 0;
            this.waiting = false;
            this.scripted = false;
            this.active = true;
            this.typeId = typeId;
            this.name = name;
            this.pixelX = screenPosX << 4;
            this.pixelY = screenPosY << 4;
            this.stepY = frameSet;
            this.savedMode = -1;
            
            //setup animMode initially
            //1*1*1
            if (frames.layout == "1*1*1") {
                this.direction = direction;
                this.baseFrame = baseFrame;
                this.animMode = 0;
            } else {
                // Other layouts map direction and baseFrame through the Lookup tables, so both
                // must be valid indexes there.
                this.direction = Lookup.directions[direction];
                this.baseFrame = Lookup.baseFrames[baseFrame];
                this.animMode = 1;
            }
            
            //4*1*1, overwrite mode
            if(frames.layout == "4*1*1")
                this.animMode = 2;
                
            // animMode must already be set here, because refreshFrame reads it when it builds
            // animKey.
            setFrameSet(frameSet);
            setVariant(variant);
            
            //layout of frame, like 4*2*3
            setFrames(frames);
            this.label = label;

            this.tileWidth = hitWidth;
            this.tileHeight = hitHeight;
            
            setContext(context);
            setState(commands);
            
            this.priority = priority;
            this.data = resources;
            
            this.context = context;
            this.nextFrame = -1;
            this.paused = false;
        }catch (Exception ex) {
            GameCanvas.Fake(ex);
        }
	}

	public final void setTiles(int nWidth, int nHeight, byte[] tiles) {
		this.frameX = nWidth;
		this.frameY = nHeight;
		this.tiles = tiles;
		// context must be set before this call, because the creature registers itself with it.
		this.context.attach (this);
	}

	public final void setContext(Actor context) {
        this.context = context;
		
        // speedX and speedY are reset to the current tile coordinates, pixels divided by 16.
        this.speedX = (short) (this.pixelX / 16);
		this.speedY = (short) (this.pixelY / 16);
		this.stepX = 0;
	}

	public final void setState(ObjectQueue commands) {
		this.commands = commands;
        finished = false;
		looping = false;
		this.health = 0;
	}

	public final void setFrames(FrameLayout frames) {
		this.frames = frames;
		refreshFrame();
	}

	public final void setFrameSet(byte frameSet) {
        // Unchanged values and values outside 0..3 are ignored without refreshing the frame.
        if (frameSet == this.frameSet) return;
        if (frameSet < 0 || frameSet >= 4)
            return;
            
        this.frameSet = frameSet;
        refreshFrame();
	}

	public final void setCommand(int commandId) {
		dirty = true;
		pendingCommand = (byte) commandId;
		// lastCommand keeps the current stepY next to the newly pending command.
		lastCommand = stepY;
	}
	
	public final void writeTile() {
		// tiles is row-major with frameX columns. E.g. frameX 10, animEnd 2 and animStart 3 write
		// index 23.
		tiles[frameX * animEnd + animStart] = (byte) maxHealth;
	}

	private void refreshFrame() {
        // The key is updated only for mode 1, or for mode 2 when variant is not 1. It is
        // frameSet*100+variant, e.g. frameSet 3 and variant 1 give 301.
        if (animMode != 0 && (animMode < 2 || (animMode == 2 && variant != 1))) {
            animKey.key = frameSet * 100 + variant;
        }
		this.frameIndex = 0;
		this.frameDelay = 1;
	}

	public final void setVariant(byte variant) {
		if (variant == this.variant)
			return;
		if (variant < 0 || variant >= 2)
			return;
		this.variant = variant;
		refreshFrame();
	}
}
