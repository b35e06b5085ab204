/*
 * Base of the mock services, on which every lifecycle event is a no-op.
 */
package com.meldano.service.mock;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.meldano.service.IMLService;

/**
 * Base of the mock services: every service event is ignored.
 */
public class MockMLService implements IMLService {

	@Override
	public void onStartApp(Application app) {
	}

	@Override
	public void onStart(Context context) {
	}

	@Override
	public void onResume(Context context) {
	}

	@Override
	public void onPause(Context context) {
	}

	@Override
	public void onStop(Context context) {
	}

	@Override
	public void onDestroy(Context context) {
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// false: the mock never handles an activity result.
		return false;
	}
}
