// Stand-in for org.webrtc, a native device library that does not run on the JVM: a camera's or a
// peer's video, which only keeps the renderers it would feed.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
	public final String id;
	public final VideoSource source;
	public final List<VideoRenderer> renderers = new ArrayList<>();

	public VideoTrack(String id, VideoSource source) {
		this.id = id;
		this.source = source;
	}

	/**
	 * Only records the renderer, where the library also hands it to its native track.
	 */
	public void addRenderer(VideoRenderer renderer) {
		renderers.add(renderer);
	}
}
