// Stand-in for org.webrtc, a native device library that does not run on the JVM: makes the streams,
// tracks, camera source and peer connections of the other stand-ins.
package org.webrtc;

import android.opengl.EGLContext;

public class PeerConnectionFactory {
	public EGLContext eglContext;

	public void setVideoHwAccelerationOptions(EGLContext eglContext) {
		this.eglContext = eglContext;
	}

	public MediaStream createLocalMediaStream(String label) {
		return new MediaStream(label);
	}

	public VideoSource createVideoSource(MediaConstraints constraints) {
		return new VideoSource(constraints);
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		return new VideoTrack(id, source);
	}

	public AudioTrack createAudioTrack(String id) {
		return new AudioTrack(id);
	}

	/**
	 * The constraints are ignored here, unlike the library, which passes them to the native
	 * connection along with its ICE servers.
	 */
	public PeerConnection createPeerConnection(MediaConstraints constraints, PeerConnection.Observer observer) {
		return new PeerConnection(observer);
	}
}
