/*
 * Builds the frame table for a sprite layout descriptor such as 4*2*3. Each row is a seven-value
 * short array stored under a LookupKey of facing*100+variant. Creature.refreshFrame uses the same
 * formula for its animKey, so a creature's key selects its row. Descriptors 0*0*0 and 0*0*1 get no
 * table and only set kind; the other listed descriptors fill the table through addFrame.
 */
package unnamed;

import java.util.Hashtable;

public final class FrameLayout {
    
	Hashtable framesByKey;
	
    public String layout;
    
    /** 
     * 0 normal
     * 1 0*0*0
     * 2 0*0*1
     */
    int kind;
    
	public FrameLayout(String desc) {
		this.framesByKey = new Hashtable();
		this.layout = desc;
		this.kind = 0;
		// The two table-less descriptors set framesByKey to null, so addFrame must not run for
		// them; none of the branches below matches either one.
		if(layout == "0*0*0" || layout == "0*0*1"){
			this.framesByKey = null;
			if(layout == "0*0*0"){
				this.kind = 1;
			}else{
				this.kind = 2;
			}
		}
		
		//1*1*1
		//frames are keyed by key*100+variant
		if(desc == "1*1*1"){
			// 1*1*1 and 4*1*1 add only variant 0 rows, one for each facing 0 to 3.
			this.addFrame(new short[] { 0, 0, 1, 0, 0, 0, 0 });
			this.addFrame(new short[] { 1, 0, 1, 0, 0, 0, 0 });
			this.addFrame(new short[] { 2, 0, 1, 0, 0, 0, 0 });
			this.addFrame(new short[] { 3, 0, 1, 0, 0, 0, 0 });
			return;
		}

		if (desc == "4*1*1") {
			this.addFrame(new short[] { 0, 0, 1, 0, 0, 0, 0 });
			this.addFrame(new short[] { 1, 0, 1, 1, 0, 0, 0 });
			this.addFrame(new short[] { 2, 0, 1, 2, 0, 0, 0 });
			this.addFrame(new short[] { 3, 0, 1, 3, 0, 0, 0 });
			return;
		}

		// The two-variant layouts also add a variant 1 row for each facing; for example, {2, 1,
		// ...} is stored under 201.
		if (desc == "4*2*2") {
			this.addFrame(new short[] { 0, 0, 2, 0, 0, 0, 0 });
			this.addFrame(new short[] { 1, 0, 2, 2, 0, 0, 0 });
			this.addFrame(new short[] { 2, 0, 2, 4, 0, 0, 0 });
			this.addFrame(new short[] { 3, 0, 2, 6, 0, 0, 0 });
			this.addFrame(new short[] { 0, 1, 2, 0, 0, 0, 0 });
			this.addFrame (new short[] { 1, 1, 2, 2, 0, 0, 0 });
			this.addFrame (new short[] { 2, 1, 2, 4, 0, 0, 0 });
			this.addFrame (new short[] { 3, 1, 2, 6, 0, 0, 0 });
			return;
		}
		if (desc == "4*2*3") {
			this.addFrame(new short[] { 0, 0, 1, 0, 0, 0, 0 });
			this.addFrame (new short[] { 1, 0, 1, 3, 0, 0, 0 });
			this.addFrame (new short[] { 2, 0, 1, 6, 0, 0, 0 });
			this.addFrame (new short[] { 3, 0, 1, 9, 0, 0, 0 });
			this.addFrame (new short[] { 0, 1, 2, 1, 0, 0, 0 });
			this.addFrame (new short[] { 1, 1, 2, 4, 0, 0, 0 });
			this.addFrame (new short[] { 2, 1, 2, 7, 0, 0, 0 });
			this.addFrame (new short[] { 3, 1, 2, 10, 0, 0, 0 });
			return;
		}
		if (desc == "4*2*4") {
			this.addFrame (new short[] { 0, 0, 1, 0, 0, 0, 0 });
			this.addFrame (new short[] { 1, 0, 1, 4, 0, 0, 0 });
			this.addFrame (new short[] { 2, 0, 1, 8, 0, 0, 0 });
			this.addFrame (new short[] { 3, 0, 1, 12, 0, 0, 0 });
			this.addFrame (new short[] { 0, 1, 4, 0, 0, 0, 0 });
			this.addFrame (new short[] { 1, 1, 4, 4, 0, 0, 0 });
			this.addFrame (new short[] { 2, 1, 4, 8, 0, 0, 0 });
			this.addFrame (new short[] { 3, 1, 4, 12, 0, 0, 0 });
		}
	}

	private void addFrame(short[] frame) {
		// Only the first two values form the key, so {3, 1, ...} is stored under 301.
		LookupKey key = new LookupKey(frame[0] * 100 + frame[1]);
		this.framesByKey.put(key, frame);
	}
}
