/*
 * Shows a spinner in onPreExecute, runs the jobs and then the vacuum on the background thread, and
 * dismisses the spinner in onPostExecute on the UI thread; the dialog field carries it from the
 * first step to the last.
 */
package jp.co.calbenia.android.ilunascape.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import jp.co.calbenia.android.ilunascape.provider.CalbeniaBrowser;

/**
 * Runs a deletion job off the UI thread behind a progress dialog, then compacts the browser
 * database the job deleted from. execute takes the job first; further (null) arguments are
 * skipped.
 */
public class VacuumTask extends AsyncTask<Runnable, Void, Void> {
	private final Activity mActivity;
	private ProgressDialog mProgressDialog;

	public VacuumTask(Activity activity) {
		mActivity = activity;
	}

	@Override
	protected void onPreExecute() {
		// Indeterminate and not cancelable, so back cannot close it while the database work runs.
		mProgressDialog = ProgressDialog.show(mActivity, null, null, true, false);
	}

	@Override
	protected Void doInBackground(Runnable... jobs) {
		for (Runnable job : jobs) {
			if (job != null) {
				job.run();
			}
		}
		// Runs even when every job was null or none was passed.
		CalbeniaBrowser.vacuum(mActivity);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		mProgressDialog.dismiss();
	}
}
