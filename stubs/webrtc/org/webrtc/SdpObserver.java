// Stand-in for org.webrtc, a native device library that does not run on the JVM: told when a session
// description is made or set.
package org.webrtc;

/**
 * No failure callbacks here, unlike the library's observer, which also has onCreateFailure and
 * onSetFailure.
 */
public interface SdpObserver {
	void onCreateSuccess(SessionDescription sdp);

	void onSetSuccess();
}
