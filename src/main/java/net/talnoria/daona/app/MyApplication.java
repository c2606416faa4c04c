/*
 * Holds one AQuery, built when the application starts, that screens reuse by casting
 * getApplication() to this class.
 */
package net.talnoria.daona.app;

import android.app.Application;

import com.androidquery.AQuery;

public class MyApplication extends Application {
	public AQuery aQuery;

	@Override
	public void onCreate() {
		super.onCreate();
		// Built once in onCreate, so every screen that borrows this field gets the same instance,
		// tied to the application context rather than to one activity.
		aQuery = new AQuery(this);
	}
}
