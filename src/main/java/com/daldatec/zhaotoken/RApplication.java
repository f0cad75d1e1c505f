package com.daldatec.zhaotoken;

import android.app.Application;
import android.content.Context;

public class RApplication extends Application {

	private static Context or;

	public static Context getContext() {
		return or;
	}
	
	public void init(){}

	@Override
	public void onCreate() {
		super.onCreate();
		or = getApplicationContext();
		init();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
