/*
 * Runs one side of a call with any number of peers. The constructor builds the WebRTC factory and
 * shared constraints and connects the socket at once; socket events then arrive through three
 * listeners. Messages are routed by sender id into the peers map, where each Peer owns one
 * PeerConnection and observes it, so the offers, answers and ICE candidates it produces flow back
 * out through sendMessage. start() must run before the first peer message, because each new Peer
 * adds the local stream that start() creates.
 */
package org.elnolin.webrtc;

import android.opengl.EGLContext;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;

import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * WebRTC session over a socket.io signaling server. The id the server gives makes the call ready;
 * start() opens camera and microphone and tells the server this client is ready to stream; each
 * peer's init, offer, answer and candidate messages drive one peer connection for that peer.
 */
public class WebRtcClient {
	private final static String TAG = "WebRtcClient";

	private final RtcListener mListener;
	private final PeerConnectionParameters pcParams;
	private final PeerConnectionFactory factory = new PeerConnectionFactory();
	private final MediaConstraints pcConstraints = new MediaConstraints();
	/**
	 * Keyed by the sender id of signaling messages; an entry is made on a sender's first message
	 * and is never removed.
	 */
	private final HashMap<String, Peer> peers = new HashMap<>();
	/**
	 * Set by start(); every Peer created afterwards adds this same stream to its connection.
	 */
	private MediaStream localMS;
	/**
	 * Stays null when video is off or start() has not run, which is why onPause and onResume check
	 * it.
	 */
	private VideoSource videoSource;
	private Socket client;

	public interface RtcListener {
		void onCallReady(String callId);

		void onStatusChanged(String newStatus);

		void onLocalStream(MediaStream localStream);

		void onAddRemoteStream(MediaStream remoteStream, int endPoint);

		void onRemoveRemoteStream(int endPoint);
	}

	public WebRtcClient(RtcListener listener, String host, PeerConnectionParameters params, EGLContext mEGLcontext) {
		mListener = listener;
		pcParams = params;
		if (params.videoCodecHwAcceleration) {
			factory.setVideoHwAccelerationOptions(mEGLcontext);
		}
		// The same constraints go to every peer connection and to each offer and answer it
		// creates, so every peer is asked for both audio and video.
		pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
		pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
		pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("audioCodec", params.audioCodec));
		pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("videoCodec", params.videoCodec));
		try {
			client = IO.socket(host);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
		// Listeners are registered before connect, so no event from the new connection can arrive
		// unhandled.
		client.on("id", mOnId);
		client.on("message", mOnMessage);
		client.on(Socket.EVENT_DISCONNECT, mOnDisconnect);
		client.connect();
	}

	private final Emitter.Listener mOnId = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			mListener.onCallReady((String) args[0]);
		}
	};

	private final Emitter.Listener mOnDisconnect = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			mListener.onStatusChanged("DISCONNECTED");
		}
	};

	/**
	 * A message from a peer: the first one from a peer opens its connection.
	 */
	private final Emitter.Listener mOnMessage = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			try {
				// Expects from, type and an optional payload; a missing from or type raises
				// JSONException, which is logged and drops the message.
				JSONObject data = (JSONObject) args[0];
				String from = data.getString("from");
				String type = data.getString("type");
				JSONObject payload = data.optJSONObject("payload");
				Log.d(TAG, type + " from " + from);
				Peer peer = peers.get(from);
				if (peer == null) {
					// endPoint is the map size before the insert, so the first sender gets 0 and
					// the second 1; listeners see these plus one, 1 and 2.
					peer = new Peer(from, peers.size());
					peers.put(from, peer);
				}
				// Any other type still creates the Peer but does nothing more.
				switch (type) {
					case "init":
						// On init this side starts the exchange; the Peer, as SdpObserver,
						// receives the finished offer in onCreateSuccess.
						peer.pc.createOffer(peer, pcConstraints);
						break;
					case "offer":
					case "answer":
						// fromCanonicalForm turns the text offer or answer into its SDP type; an
						// offer also needs an answer, created after the remote description is set,
						// while an answer ends the exchange.
						peer.pc.setRemoteDescription(peer, new SessionDescription(
								SessionDescription.Type.fromCanonicalForm(type), payload.getString("sdp")));
						if (type.equals("offer")) {
							peer.pc.createAnswer(peer, pcConstraints);
						}
						break;
					case "candidate":
						// Reads id, label and candidate, the same keys onIceCandidate writes, so
						// both ends share one candidate format.
						peer.pc.addIceCandidate(new IceCandidate(payload.getString("id"), payload.getInt("label"),
								payload.getString("candidate")));
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private class Peer implements SdpObserver, PeerConnection.Observer {
		private final PeerConnection pc;
		private final String id;
		private final int endPoint;

		Peer(String id, int endPoint) {
			this.id = id;
			this.endPoint = endPoint;
			// The Peer observes its own connection, so ICE candidates and remote streams come back
			// to this object.
			pc = factory.createPeerConnection(pcConstraints, this);
			pc.addStream(localMS);
		}

		@Override
		public void onCreateSuccess(SessionDescription sdp) {
			try {
				JSONObject payload = new JSONObject();
				payload.put("type", sdp.type.canonicalForm());
				payload.put("sdp", sdp.description);
				sendMessage(id, sdp.type.canonicalForm(), payload);
				// The description is sent before it is applied locally; onSetSuccess does nothing,
				// so no later step waits on it.
				pc.setLocalDescription(this, sdp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onSetSuccess() {
		}

		@Override
		public void onIceCandidate(IceCandidate candidate) {
			try {
				JSONObject payload = new JSONObject();
				payload.put("label", candidate.sdpMLineIndex);
				payload.put("id", candidate.sdpMid);
				payload.put("candidate", candidate.sdp);
				sendMessage(id, "candidate", payload);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onAddStream(MediaStream mediaStream) {
			mListener.onAddRemoteStream(mediaStream, endPoint + 1);
		}

		@Override
		public void onRemoveStream(MediaStream mediaStream) {
			mListener.onRemoveRemoteStream(endPoint + 1);
		}
	}

	/**
	 * Opens camera and microphone into the local stream and tells the server that this client is
	 * ready to stream under name.
	 */
	public void start(String name) {
		localMS = factory.createLocalMediaStream("ARDAMS");
		if (pcParams.videoCallEnabled) {
			MediaConstraints videoConstraints = new MediaConstraints();
			// Numbers become strings by concatenation: a videoWidth of 640 gives the constraint
			// maxWidth = "640".
			videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", "" + pcParams.videoWidth));
			videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", "" + pcParams.videoHeight));
			videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", "" + pcParams.videoFps));
			videoSource = factory.createVideoSource(videoConstraints);
			localMS.addTrack(factory.createVideoTrack("ARDAMSv0", videoSource));
		}
		localMS.addTrack(factory.createAudioTrack("ARDAMSa0"));
		// The listener gets the local stream before the server is told readyToStream, so it
		// already holds the stream when any peer message can follow.
		mListener.onLocalStream(localMS);
		try {
			JSONObject message = new JSONObject();
			message.put("name", name);
			client.emit("readyToStream", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps payload in the shape mOnMessage reads, with to naming the recipient where incoming
	 * messages carry from.
	 */
	public void sendMessage(String to, String type, JSONObject payload) throws JSONException {
		JSONObject message = new JSONObject();
		message.put("to", to);
		message.put("type", type);
		message.put("payload", payload);
		client.emit("message", message);
	}

	public void onPause() {
		if (videoSource != null) {
			videoSource.stop();
		}
	}

	public void onResume() {
		if (videoSource != null) {
			videoSource.restart();
		}
	}

	/**
	 * Closes every peer, then the socket; its listeners go first, so closing reports no status.
	 */
	public void onDestroy() {
		for (Peer peer : peers.values()) {
			peer.pc.close();
		}
		client.off();
		client.disconnect();
		client.close();
	}
}
