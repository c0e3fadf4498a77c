/*
 * Actor that plays a creature's queued script. runScript takes String[] commands, maps the hash of
 * the first element through commandCodes to a command id, and runs it in executeCommand, looping
 * while that call returns true. Movement commands return false, so the loop pauses until the next
 * call. Command 2 borrows map creature 0 and puts it under the serial actor, saving its own actor.
 * Restore (17) hands that actor back, and advance forces restore once another scripted creature
 * stops moving.
 */
package unnamed;

public final class SerialAction extends Actor {

    private Creature target;
    private Actor savedAction;
    private boolean moving;
    private boolean repeating;

    //commands for actor arrangement, keyed by the hash of the command name
    private static final int[][] commandCodes = {
        { 3641717, 1 }, { -1268958287, 2 }, { 114180169, 3 }, { -1942003580, 4 }, { 115103690, 5 }, { -1054499899, 6 }, { -1059891784, 7 }, { -1351039548, 8 }, { -1408297850, 9 }, { 3571837, 10 }, { 109757585, 11 }, { 3005871, 12 }, { 3151468, 13 }, { 106440182, 14 }, { -567202649, 15 }, { -1422950858, 16 }, { 3423444, 17 }
    };
    
	public SerialAction(ScriptRunner runner) {
        super(runner);
        try{
            target = null;
            savedAction = null;
            moving = false;
            repeating = false;
        }catch(Exception ex) {
            GameCanvas.logError(ex);
        }
    }

	public final void runScript(Creature script) {
        String[] command;
        while (true) {
            // A null queue or a finished script ends the loop; restore is what sets finished.
            if (script.commands == null || script.finished)
                break;

            command = (String[]) script.commands.next();

            // look up command
            int hash = command[0].hashCode();
            int type = -1;
            int i;
            // Linear search. An unknown hash leaves type at -1 and the command is skipped, while i
            // keeps the matching row for the id lookup.
            for (i = 0; i < commandCodes.length; i++) {
                if (hash == commandCodes[i][0]) {
                    type = i;
                    break;
                }
            }
            if (type != -1 && !executeCommand(commandCodes[i][1], command, script))
                break;
        }
        
        // After a movement command, the borrowed creature switches to variant 1 and copies the
        // script's distance.
        if (moving && target != null) {
            moving = false;
            target.setVariant((byte)1);
            target.distance = script.distance;
        }
    }

	/**
	 * Runs the base step, then ends the takeover when a scripted creature other than the target
	 * reports no movement. Both distances are zeroed, an open repeat from 14 is closed by undoing
	 * its loadDepth increment, and restore runs.
	 */
	public final boolean advance(Creature script) {
		boolean moved = super.advance(script);
		if (target != null) {
			if (target != script && script.scripted && moved == false) {
				script.distance = 0;
				target.distance = 0;
				if (repeating) {
					runner.loadDepth--;
                    repeating = false;
                }
				this.executeCommand (17, null, script);
			}
		}
		return moved;
	}

	/**
	 * Any non-negative block value lets the step go ahead; a negative one stops it.
	 */
	public final boolean checkStep(Creature actor, int blockValue) {
        return blockValue >= 0;
	}

	/**
	 * Returns true when runScript may read the next command at once. Returns false for the
	 * movement commands 1 and 3 to 6, and for any unlisted id.
	 */
	private boolean executeCommand (int cmdId, String[] command, Creature script) {
		int value;		
		switch (cmdId) {
            case 1: {
                    value = GameConfig.parseInt (command[1]);
                    // Command 1 sets a distance with direction 4 and no turn; the variant drops to
                    // 0 only when autoTurn is on.
                    script.direction = 4;
                    if (script.autoTurn)
                        script.setVariant ((byte)0);
                    script.distance = (byte)value;
                    break;
                }
            case 2: {
                    //take over the target and switch it to the serial actor, keeping its own actor
                    target = runner.canvas.mapScene.findCreature(0);
                    savedAction = target.action;
                    target.setAction (ResourceManager.getAction ("serial"));
                    script.scripted = true;
                    return true;
                }
            case 3: // the order of cmdId 3,4,5,6 decides direction
            case 4:
                    this.moving = true;
                    
                    value = GameConfig.parseInt (command[1]);
                    // Command 4 takes an absolute position and turns it into a distance from
                    // tileX; e.g. target 7 from tileX 4 moves +3.
                    if (cmdId == 4)
                    	value -= script.tileX;
                    
                    // A positive distance gives direction 1, otherwise 3. distance holds the magnitude,
                    // and the byte cast wraps values above 127.
                    script.direction = (value > 0) ? (byte)1 : (byte)3;
                    script.setVariant ((byte)1);
                    if (script.autoTurn)
                    	script.turn (script.direction);
                    
                    // For example, a value of -5 gives direction 3 and distance 5.
                    script.distance = (byte)Math.abs(value);
                    break;
            case 5:
            case 6:
                    this.moving = true;
                    
                    value = GameConfig.parseInt (command[1]);
                    if (cmdId == 6)
                    	value -= script.tileY;
                    // A positive distance gives direction 2, otherwise 0. Command 6 measures from
                    // tileY.
                    script.direction = (value > 0) ? (byte)2 : (byte)0;
                    script.setVariant ((byte)1);
                    if (script.autoTurn)
                    	script.turn (script.direction);
                    
                    // For example, target 2 from tileY 6 gives -4, so direction 0 and distance 4.
                    script.distance = (byte)Math.abs(value);
                    break;
            case 7: // execute script
                    // A negative number picks a stored command list from runner.dataSlots by its
                    // magnitude, so -3 reads slot 3; otherwise the numbered script resource is
                    // queued.
                    if ((value = GameConfig.parseInt (command[1])) < 0) {
                    	runner.enqueueCommands (
                    			(Object[])runner.dataSlots[Math.abs(value)], false);
                    } else {
                    	runner.enqueueCommands (ResourceManager.getScript(
                    			GameConfig.parseInt(command[1])), false);
                    }
                    return true;
    
            case 8:
                    value = GameConfig.parseInt (command[1]);
                    // Commands 8 and 9 index the Lookup tables directly, so the argument must be a
                    // valid index.
                    script.speed = Lookup.speeds[value];
                    return true;
    
            case 9:
                    value = GameConfig.parseInt (command[1]);
                    script.frameDelay = Lookup.frameDelays[value];
                    return true;
    
            case 10: // no effect on pos
            	script.turn ((byte)GameConfig.parseInt (command[1]));
                return true;
    
            case 11: // set animMode
            	byte variant = (byte)GameConfig.parseInt (command[1]);
                // A value of 2 saves the current animMode and forces mode 2 with variant 0. Any
                // other value first puts back a saved mode and then applies the variant, so 1
                // after 2 restores the mode and sets variant 1.
                if (variant == 2) {
                    script.savedMode = script.animMode;
                    script.animMode = 2;
                    variant = 0;
                } else {
                    if (script.savedMode != -1) {
                        script.animMode = script.savedMode;
                        script.savedMode = -1;
                    }
                }
            	script.setVariant (variant);
            	return true;
    
            case 12:
                // Only an argument of 1 turns autoTurn on; any other value turns it off.
                script.autoTurn = ((byte)GameConfig.parseInt (command[1])) == 1;
                return true;
                
            case 13:
                value = GameConfig.parseInt (command[1]);
                script.blocking = value != 0;
                return true;
                
            case 14:
                // Commands 14 and 15 raise and lower runner.loadDepth as a pair, and repeating
                // lets advance undo a 14 left without its 15.
                runner.loadDepth++;
                this.repeating = true;
                return true;
                
            case 15:
                runner.loadDepth--;
                this.repeating = false;
                return true;
                
            case 16:
                script.runEvent(script.direction);
                return true;
    
            case 17: // restore
                // Gives the borrowed creature back the actor saved by command 2. When nothing was
                // borrowed, only the mode, variant, direction and finished flag are reset.
                if (target != null) {
                    target.setAction (savedAction);
                    target = null;
                    script.scripted = false;
                }
                //return to the saved animMode
                if (script.savedMode != -1) {
                    script.animMode = script.savedMode;
                    script.savedMode = -1;
                }
                script.setVariant ((byte)0);
                // Restoring resets direction to facing and marks the script finished, which ends
                // runScript's loop.
                script.direction = script.facing;
                script.finished = true;
                return true;
            
            }
        return false;
	}
}
