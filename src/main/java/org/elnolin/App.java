/*
 * Application subclass whose onCreate only calls the platform's own startup.
 */
package org.elnolin;

import android.app.Application;

public class App extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
