// Stand-in for org.webrtc, a native device library that does not run on the JVM: a stream of tracks.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
	public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
	public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
	public final String label;

	public MediaStream(String label) {
		this.label = label;
	}

	/**
	 * Always true here, where the library returns false and keeps the track out of its list when
	 * the native stream refuses it.
	 */
	public boolean addTrack(AudioTrack track) {
		return audioTracks.add(track);
	}

	public boolean addTrack(VideoTrack track) {
		return videoTracks.add(track);
	}
}
