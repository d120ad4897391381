/*
 * Sound interface: loadTracks takes byte tables for formats, file names, slots and loop counts,
 * and sounds are then loaded, played and stopped by byte id.
 */
package com.synorex.midp;

public interface SoundPlayer {
	
	public void loadTracks(byte[] formats, byte[] fileNames, byte[] slots,
			byte[] loopCounts);

	public void play(byte soundId);
	
	public void update();

	public void stopAll();

	public void stop(byte soundId);

	public void load(byte soundId);

}
