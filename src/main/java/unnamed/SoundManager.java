/*
 * Plays one MIDI track at a time through a single MMAPI Player. play records the request and
 * replaces any current player with one built from the resource named by the song number. It then
 * prepares that player, applies the loop count and stored volume, and starts it; a failure prints
 * a message and releases the player. currentSong and loopCount are kept even when sound is muted
 * or the song is -1, so resume can replay an endlessly looping track.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
	private Player player = null;
	private VolumeControl volumeControl = null;

	public int loopCount;
    public int currentSong;
	private int volume;

    private boolean muted;

    /**
     * Set by each constructor call and registered as the listener on every new player.
     */
    private static SoundManager instance;

	public SoundManager() {
        instance = this;
		volume = 100;
        currentSong = -1;
        loopCount = -1;
		muted = false;
	}

	public final void stop() {
        try{
            if (player == null) {
                return;
            }
    
    		// Steps down through the player states before close; any exception abandons the
    		// release and leaves the fields as they were.
    		if (player.getState() == Player.STARTED)
    			player.stop();
    		
    		if (player.getState() == Player.PREFETCHED)
    			player.deallocate();
    		
    		player.close();
    		player = null;
    		volumeControl = null;
        }catch(Exception ex){
            return;
        }
	}

	/**
	 * Only the upper bound is clamped, and the value is stored even without a player so that play
	 * can apply it.
	 */
	public final void setVolume(int volume) {
		if (volume > 100)
			volume = 100;

		this.volume = volume;

		if (volumeControl != null)
			volumeControl.setLevel(volume);
	}

	public final void play(int songIndex, int loop) {
		currentSong = songIndex;
        loopCount = loop;
        
        if (songIndex == -1)
			return;
        
		if (muted)
			return;
        stop();
        
		try {
            //reset file name of music resource
            player = Manager.createPlayer ( this.getClass().getResourceAsStream("/" + songIndex + ".mid"), "audio/midi");
			
            if (player.getState() == Player.UNREALIZED)
				player.realize();
			
            if (player.getState() == Player.REALIZED)
				player.prefetch();
			
            player.addPlayerListener(instance);
			
            player.setLoopCount(loop);
			
            volumeControl = null;
			
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
			setVolume(volume);

			player.start();
		} catch (Exception e) {
			System.out.println( "sound:" + e.toString());
			stop();
		}
	}

    /**
     * True only for a track set to loop endlessly (loop count -1) that still has a player.
     */
    public final boolean isPlaying(){
        return loopCount == -1 && player != null;
    }

	public final void playerUpdate(Player player, String parameter, Object event) {
	}

	public final void setMuted(boolean param) {
		muted = param;
		if(muted) stop();
	}

    public final boolean isMuted() {
        return muted;
    }
    
    public final void reset(){
        currentSong = -1;
        loopCount = -1;
        stop();
    }
    
    public final void resume(){
        if (loopCount == -1)
            play(currentSong, loopCount);
    }
}
