package unnamed;

public final class Creature {

    public String sheetName;
	
	byte facing;
	public byte frameIndex;
	private byte variant;
	public byte frameDelay;
	public byte speed;
    public byte angle;
	public byte range;
	public byte frameTimer;
	public byte animMode;
	
    //savedMode keeps the previous animMode while it is overridden
    public byte savedMode = -1; 
    
    public byte distance;
	public byte direction;
    
	public byte faceFrame = -1;
    public byte faceTicks = -1;
    
	public byte[] blockMap;
    
    public Object[] events;
    
	FrameLayout frames;
	
	public int id;
    public int pixelY;
	public int pixelX;
	public int frameWidth;
	public int frameHeight;
	public int mapWidth;
	public int mapHeight;
    
	public ObjectQueue commands;
    LookupKey animKey = new LookupKey();
	
	public short originX;
    public short originY;
    public short hitX;
    public short hitY;
    public short hitWidth;
    public short hitHeight;
    public short offsetX;
    public short offsetY;

	public short tileX;
    public short tileY;
    public short animSpeed;
    public short animIndex;
    
	public short waitTicks;
    
	public short blockValue;
	
	public boolean autoTurn;
	public boolean shown;
	public boolean backward;
	public boolean scripted;
	public boolean moved;
	public boolean alive;
	
    Actor action;
    
	public String name;
    
    public boolean locked;
    public boolean blocking;
    public boolean paused;
	public boolean finished;
    public boolean waiting;
    
    //for control command
	public boolean eventPending;
    public byte eventDirection;
    public byte lastCommand;
    
	/**
	 * Positions come in tiles and are stored in pixels, times 16; tile (3, 2) becomes (48, 32).
	 */
	public Creature(int id, String name, int tileX, int tileY,
			//screen position in TILEs
			byte facing, byte variant, byte speed, byte frameDelay, FrameLayout frames,
			String sheetName, Actor action, ObjectQueue commands, byte range,
			Object[] events, int frameWidth, int frameHeight) {
        try{
            this.alive = true;
            this.autoTurn = true;
            this.frameTimer = 1;
            this.animMode = 0;
            this.waiting = false;
            this.scripted = false;
            this.shown = true;
            this.id = id;
            this.name = name;
            this.pixelX = tileX << 4;
            this.pixelY = tileY << 4;
            this.direction = facing;
            this.savedMode = -1;
            
            //setup animMode initially
            //1*1*1
            if (frames.layout == "1*1*1") {
                this.speed = speed;
                this.frameDelay = frameDelay;
                this.animMode = 0;
            } else {
                // Other layouts map speed and frameDelay through the Lookup tables, so both
                // must be valid indexes there.
                this.speed = Lookup.speeds[speed];
                this.frameDelay = Lookup.frameDelays[frameDelay];
                this.animMode = 1;
            }
            
            //4*1*1, overwrite mode
            if(frames.layout == "4*1*1")
                this.animMode = 2;
                
            // animMode must already be set here, because refreshFrame reads it when it builds
            // animKey.
            turn(facing);
            setVariant(variant);
            
            //layout of frame, like 4*2*3
            setFrames(frames);
            this.sheetName = sheetName;

            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            
            setAction(action);
            setScript(commands);
            
            this.range = range;
            this.events = events;
            
            this.action = action;
            this.faceFrame = -1;
            this.paused = false;
        }catch (Exception ex) {
            GameCanvas.logError(ex);
        }
	}

	public final void place(int mapWidth, int mapHeight, byte[] blockMap) {
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		this.blockMap = blockMap;
		// action must be set before this call, because the creature registers itself with it.
		this.action.attach (this);
	}

	public final void setAction(Actor action) {
        this.action = action;
		
        // originX and originY are reset to the current tile coordinates, pixels divided by 16.
        this.originX = (short) (this.pixelX / 16);
		this.originY = (short) (this.pixelY / 16);
		this.distance = 0;
	}

	public final void setScript(ObjectQueue commands) {
		this.commands = commands;
        finished = false;
		moved = false;
		this.waitTicks = 0;
	}

	public final void setFrames(FrameLayout frames) {
		this.frames = frames;
		refreshFrame();
	}

	public final void turn(byte facing) {
        // Unchanged values and values outside 0..3 are ignored without refreshing the frame.
        if (facing == this.facing) return;
        if (facing < 0 || facing >= 4)
            return;
            
        this.facing = facing;
        refreshFrame();
	}

	public final void runEvent(int towards) {
		eventPending = true;
		eventDirection = (byte) towards;
		// lastCommand keeps the current direction next to the newly pending event.
		lastCommand = direction;
	}
	
	public final void detach() {
		// blockMap is row-major with mapWidth columns. E.g. mapWidth 10, tileY 2 and tileX 3 write
		// index 23.
		blockMap[mapWidth * tileY + tileX] = (byte) blockValue;
	}

	private void refreshFrame() {
        // The key is updated only for mode 1, or for mode 2 when variant is not 1. It is
        // facing*100+variant, e.g. facing 3 and variant 1 give 301.
        if (animMode != 0 && (animMode < 2 || (animMode == 2 && variant != 1))) {
            animKey.key = facing * 100 + variant;
        }
		this.frameIndex = 0;
		this.frameTimer = 1;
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
