// Stand-in for org.webrtc, a native device library that does not run on the JVM: a microphone's or
// a peer's sound, which carries no samples here.
package org.webrtc;

public class AudioTrack {
	public final String id;

	/**
	 * Takes an id, where the library's AudioTrack is built from a native track handle.
	 */
	public AudioTrack(String id) {
		this.id = id;
	}
}
