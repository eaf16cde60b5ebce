/*
 * Callbacks for an audio link: changes in plug state and the end of audio setup.
 */
package com.talvivan.rcp;

public interface iAudioEvent {
	void onPlugged(boolean b);
	void onAudioInitialized();
}
