package com.synorex.midp;

public interface SoundPlayer {
	
	/**
	 * Every argument is a byte array, so each value must fit a signed byte.
	 */
	public void loadTracks(byte[] data, byte[] dataStartIndex, byte[] trackIDs,
			byte[] repeatModes);

	public void play(byte index);
	
	public void stop2();

	public void pause();

	public void setVolume(byte volume);

	public void setPan(byte pan);

}
