package unnamed;

/**
 * Runs actor arrangement commands from a creature's queue until a movement command or the end of
 * the script.
 */
public final class ScriptRunner2 extends Actor {

    private Creature target;
    private Actor savedContext;
    private boolean moving;
    private boolean repeating;

    //commands for actor arrangement, keyed by the hash of the command name
    private static final int[][] commandCodes = {
        { 3641717, 1 }, { -1268958287, 2 }, { 114180169, 3 }, { -1942003580, 4 }, { 115103690, 5 }, { -1054499899, 6 }, { -1059891784, 7 }, { -1351039548, 8 }, { -1408297850, 9 }, { 3571837, 10 }, { 109757585, 11 }, { 3005871, 12 }, { 3151468, 13 }, { 106440182, 14 }, { -567202649, 15 }, { -1422950858, 16 }, { 3423444, 17 }
    };
    
	public ScriptRunner2(ScriptRunner nRenderer) {
        super(nRenderer);
        try{
            target = null;
            savedContext = null;
            moving = false;
            repeating = false;
        }catch(Exception ex) {
            GameCanvas.Fake(ex);
        }
    }

	public final void runScript(Creature script) {
        String[] command;
        while (true) {
            if (script.commands == null || script.finished)
                break;

            // command[0] is the command name and command[1] its argument, for the commands that
            // take one.
            command = (String[]) script.commands.next();

            // look up command
            int crc = command[0].hashCode();
            int type = -1;
            int i;
            for (i = 0; i < commandCodes.length; i++) {
                if (crc == commandCodes[i][0]) {
                    type = i;
                    break;
                }
            }
            // i still points at the matched row, because the loop broke there. Movement commands
            // return false, which stops this loop until the next call.
            if (type != -1 && !executeCommand(commandCodes[i][1], command, script))
                break;
        }
        
        // After a move is queued, the target switches to variant 1 and copies the script's step
        // count.
        if (moving && target != null) {
            moving = false;
            target.setVariant((byte)1);
            target.stepX = script.stepX;
        }
    }

	public final boolean advance(Creature script) {
		boolean retValue = super.advance(script);
		if (target != null) {
			// When the script's movement ends while it holds another target, both stop. An open
			// repeat is closed by lowering loadDepth, and command 17 restores the target.
			if (target != script && script.scripted && retValue == false) {
				script.stepX = 0;
				target.stepX = 0;
				if (repeating) {
					super.runner.loadDepth--;
                    repeating = false;
                }
				this.executeCommand (17, null, script);
			}
		}
		return retValue;
	}

	public final boolean checkStep(Creature actor, int stepX) {
        if (stepX < 0)
    		return false;
        return true;
	}

	private boolean executeCommand (int cmdId, String[] command, Creature script) {
		int value;		
		switch (cmdId) {
            case 1: {
                    value = GameConfig.toInt (command[1]);
                    script.stepY = 4;
                    if (script.visible)
                        script.setVariant ((byte)0);
                    script.stepX = (byte)value;
                    break;
                }
            case 2: {
                    //take over the target and switch it to the serial actor, keeping its own actor
                    target = ((BaseCanvas)super.runner.canvas).mapScene.findCreature(0);
                    savedContext = target.context;
                    target.setContext (ResourceManager.getAction ("serial"));
                    script.scripted = true;
                    return true;
                }
            case 3: // the order of cmdId 3,4,5,6 decides stepY
            case 4:
                    this.moving = true;
                    
                    value = GameConfig.toInt (command[1]);
                    // Command 4 takes an absolute position and turns it into a distance from
                    // animStart; e.g. target 7 from animStart 4 moves +3.
                    if (cmdId == 4)
                    	value -= script.animStart;
                    
                    // A positive distance gives stepY 1, otherwise 3. stepX holds the magnitude,
                    // and the byte cast wraps values above 127.
                    script.stepY = (value > 0) ? (byte)1 : (byte)3;
                    script.setVariant ((byte)1);
                    if (script.visible)
                    	script.setFrameSet (script.stepY);
                    
                    script.stepX = (byte)Math.abs(value);
                    break;
            case 5:
            case 6:
                    this.moving = true;
                    
                    value = GameConfig.toInt (command[1]);
                    if (cmdId == 6)
                    	value -= script.animEnd;
                    // A positive distance gives stepY 2, otherwise 0. Command 6 measures from
                    // animEnd.
                    script.stepY = (value > 0) ? (byte)2 : (byte)0;
                    script.setVariant ((byte)1);
                    if (script.visible)
                    	script.setFrameSet (script.stepY);
                    
                    script.stepX = (byte)Math.abs(value);
                    break;
            case 7: // execute script
                    // Negative values pick runner.dataSlots by magnitude, and non-negative ones
                    // load a command list by number.
                    if ((value = GameConfig.toInt (command[1])) < 0) {
                    	super.runner.enqueueCommands (
                    			(Object[])super.runner.dataSlots[Math.abs(value)], false);
                    } else {
                    	super.runner.enqueueCommands (ResourceManager.getScript(
                    			GameConfig.toInt(command[1])), false);
                    }
                    return true;
    
            case 8:
                    value = GameConfig.toInt (command[1]);
                    script.direction = Lookup.directions[value];
                    return true;
    
            case 9:
                    value = GameConfig.toInt (command[1]);
                    script.baseFrame = Lookup.baseFrames[value];
                    return true;
    
            case 10: // no effect on pos
            	script.setFrameSet ((byte)GameConfig.toInt (command[1]));
                return true;
    
            case 11: // set animMode
            	// Argument 2 saves the current animMode and forces mode 2 with variant 0. Any
            	// other value restores a saved mode first, and setVariant ignores values other
            	// than 0 or 1.
            	byte variant0 = (byte)GameConfig.toInt (command[1]);
                if (variant0 == 2) {
                    script.savedMode = script.animMode;
                    script.animMode = 2;
                    variant0 = 0;
                } else {
                    if (script.savedMode != -1) {
                        script.animMode = script.savedMode;
                        script.savedMode = -1;
                    }
                }
            	script.setVariant (variant0);
            	return true;
    
            case 12:
                script.visible = ((byte)GameConfig.toInt (command[1])) == 1;
                return true;
                
            case 13:
                value = GameConfig.toInt (command[1]);
                script.blocked = value != 0;
                return true;
                
            case 14:
                // Commands 14 and 15 bracket a repeat by raising and lowering runner.loadDepth.
                // advance lowers it too if the script ends inside one.
                super.runner.loadDepth++;
                this.repeating = true;
                return true;
                
            case 15:
                super.runner.loadDepth--;
                this.repeating = false;
                return true;
                
            case 16:
                script.setCommand(script.stepY);
                return true;
    
            case 17: // restore
                if (target != null) {
                    target.setContext (savedContext);
                    target = null;
                    script.scripted = false;
                }
                //return to the saved animMode
                if (script.savedMode != -1) {
                    script.animMode = script.savedMode;
                    script.savedMode = -1;
                }
                script.setVariant ((byte)0);
                // Restoring resets stepY to frameSet and marks the script finished, which ends
                // runScript's loop.
                script.stepY = script.frameSet;
                script.finished = true;
                return true;
            
            }
        return false;
	}
}
