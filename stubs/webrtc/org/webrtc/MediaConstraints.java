// Stand-in for org.webrtc, a native device library that does not run on the JVM: key and value
// constraints on a source or a session.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
	public static class KeyValuePair {
		public final String key;
		public final String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public final List<KeyValuePair> mandatory = new ArrayList<>();

	/**
	 * The library's constraints have no such lookup: here only mandatory pairs are searched, the
	 * first match wins, and a key not set gives null.
	 */
	String get(String key) {
		for (KeyValuePair pair : mandatory) {
			if (pair.key.equals(key)) {
				return pair.value;
			}
		}
		return null;
	}
}
