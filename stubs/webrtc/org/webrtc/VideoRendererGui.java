// Stand-in for org.webrtc, a native GL renderer that does not run on the JVM: it draws nothing and
// only keeps the view's renderers and where each stands on it, in percent of its size.
package org.webrtc;

import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class VideoRendererGui {
	/**
	 * Only the fill scaling here, where the library also has fit and balanced.
	 */
	public enum ScalingType {
		SCALE_ASPECT_FILL
	}

	public static class YuvImageRenderer implements VideoRenderer.Callbacks {
		public int x, y, width, height;
		public ScalingType scalingType;
		public boolean mirror;
	}

	public static final List<YuvImageRenderer> renderers = new ArrayList<>();

	/** The callback runs once the surface is ready, on the view's thread. */
	public static void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
		renderers.clear();
		surface.post(eglContextReadyCallback);
	}

	/** No GL context is made on the JVM. */
	public static EGLContext getEGLContext() {
		return null;
	}

	/**
	 * Records the place only, where the library's renderer draws frames into that part of the
	 * view.
	 */
	public static YuvImageRenderer create(int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
		YuvImageRenderer renderer = new YuvImageRenderer();
		renderers.add(renderer);
		update(renderer, x, y, width, height, scalingType, mirror);
		return renderer;
	}

	public static void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
							  ScalingType scalingType, boolean mirror) {
		YuvImageRenderer yuvRenderer = (YuvImageRenderer) renderer;
		yuvRenderer.x = x;
		yuvRenderer.y = y;
		yuvRenderer.width = width;
		yuvRenderer.height = height;
		yuvRenderer.scalingType = scalingType;
		yuvRenderer.mirror = mirror;
	}
}
