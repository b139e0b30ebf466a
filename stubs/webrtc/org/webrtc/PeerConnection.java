// Stand-in for org.webrtc, a native device library that does not run on the JVM. Its session text has
// one "m=" line a local track, with the codec that the constraints name; setting a remote description
// raises the stream that it offers, with a video track only where it offers video. Nothing is sent.
package org.webrtc;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
	public interface Observer {
		void onIceCandidate(IceCandidate candidate);

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);
	}

	private final Observer observer;
	private final List<MediaStream> localStreams = new ArrayList<>();
	public final List<IceCandidate> remoteCandidates = new ArrayList<>();
	private MediaStream remoteStream;

	PeerConnection(Observer observer) {
		this.observer = observer;
	}

	public boolean addStream(MediaStream stream) {
		return localStreams.add(stream);
	}

	/**
	 * Calls back at once on the caller's thread, where the library reports the offer later on its
	 * own signaling thread.
	 */
	public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
		sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(constraints)));
	}

	public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
		sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(constraints)));
	}

	private String describe(MediaConstraints constraints) {
		StringBuilder sdp = new StringBuilder();
		for (MediaStream stream : localStreams) {
			for (AudioTrack track : stream.audioTracks) {
				sdp.append("m=audio ").append(constraints.get("audioCodec")).append('\n');
			}
			for (VideoTrack track : stream.videoTracks) {
				sdp.append("m=video ").append(constraints.get("videoCodec")).append('\n');
			}
		}
		return sdp.toString();
	}

	/** The one candidate is this host's loopback address. */
	public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		sdpObserver.onSetSuccess();
		observer.onIceCandidate(new IceCandidate("0", 0,
				"candidate:1 1 udp 1 " + InetAddress.getLoopbackAddress().getHostAddress() + " 9 typ host"));
	}

	public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		sdpObserver.onSetSuccess();
		if (remoteStream == null) {
			remoteStream = new MediaStream("remote");
			for (String line : sdp.description.split("\n")) {
				if (line.startsWith("m=audio")) {
					remoteStream.addTrack(new AudioTrack("remote audio"));
				} else if (line.startsWith("m=video")) {
					remoteStream.addTrack(new VideoTrack("remote video", null));
				}
			}
			observer.onAddStream(remoteStream);
		}
	}

	/**
	 * Always true and only stored, where the library hands the candidate to its native connection.
	 */
	public boolean addIceCandidate(IceCandidate candidate) {
		return remoteCandidates.add(candidate);
	}

	public void close() {
		if (remoteStream != null) {
			observer.onRemoveStream(remoteStream);
			remoteStream = null;
		}
	}
}
