/*
 * Saves the application Context in a static field during onCreate so code without a Context, such
 * as TokenManager, can reach it.
 */
package com.daldatec.zhaotoken;

import android.app.Application;
import android.content.Context;

public class RApplication extends Application {

	private static Context context;

	public static Context getContext() {
		return context;
	}
	
	public void init(){}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		init();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
