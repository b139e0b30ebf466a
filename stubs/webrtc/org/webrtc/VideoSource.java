// Stand-in for org.webrtc, a native device library that does not run on the JVM: the camera, which
// keeps the size and rate it was asked for and whether it is capturing.
package org.webrtc;

public class VideoSource {
	public final MediaConstraints constraints;
	public boolean capturing = true;

	VideoSource(MediaConstraints constraints) {
		this.constraints = constraints;
	}

	/**
	 * Only flips a flag, where the library stops its native capturer.
	 */
	public void stop() {
		capturing = false;
	}

	public void restart() {
		capturing = true;
	}
}
