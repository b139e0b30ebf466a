/*
 * main hands this class to JUnit, whose runner brings up Robolectric before run starts the phone,
 * calls idle(1000) once per counted second and then stops it.
 */
package org.elnolin;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, as a user starts it on a phone, and runs it for the
 * seconds of -Dseconds (0: until stopped). The servers' addresses come from -Delnolin.rest,
 * -Delnolin.languages and -Delnolin.signaling.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		JUnitCore.main(Start.class.getName());
	}

	@Test
	public void run() throws Exception {
		Phone.start();
		long seconds = Long.getLong("seconds", 0);
		// With 0 the condition stays true for good, so stop is reached only for a nonzero count,
		// and a negative count idles not at all.
		for (long second = 0; seconds == 0 || second < seconds; second++) {
			Phone.idle(1000);
		}
		Phone.stop();
	}
}
