// Stand-in for org.webrtc, a native renderer that does not run on the JVM: hands a track's frames to
// its callbacks.
package org.webrtc;

public class VideoRenderer {
	/**
	 * Empty here, where the library's callbacks receive each frame to render.
	 */
	public interface Callbacks {
	}

	public final Callbacks callbacks;

	public VideoRenderer(Callbacks callbacks) {
		this.callbacks = callbacks;
	}
}
