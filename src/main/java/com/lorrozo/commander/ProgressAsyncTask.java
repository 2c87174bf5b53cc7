package com.lorrozo.commander;

import android.os.AsyncTask;

// Asynchronous Task (in background) that can publish its operation (progress) in foreground.
public abstract class ProgressAsyncTask extends AsyncTask<Void, Integer, Void> {
	/**
	 * Subclasses implement this to publish the task's progress from the background work.
	 */
	public abstract void myPublishProgress();
}
