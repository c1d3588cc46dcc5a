package com.galtavo.application.udccompare.task;

/**
 * Callback interface used by the long-running UDC tasks to report lifecycle events
 * back to the UI.
 */
public interface UdcTaskListener
{
	/**
	 * Called once when the task begins work.
	 *
	 * @param id cache id for refresh tasks, or report id for export tasks
	 */
	void onStart(long id);

	/**
	 * Called as the task makes progress.
	 *
	 * @param name    name of the connection being processed, or the progress message for
	 *                report tasks
	 * @param count   number of items processed
	 * @param total   total number of items expected, if known (otherwise -1)
	 * @param message descriptive string (e.g. "Fetched UDC values")
	 */
	void onProgress(String name, int count, int total, String message);

	/**
	 * Called once when the task finishes successfully.
	 *
	 * @param id cache id for refresh tasks, or report id for export tasks
	 */
	void onComplete(long id);

	/**
	 * Called once when the task fails with an exception.
	 *
	 * @param id cache id for refresh tasks, or report id for export tasks
	 * @param message failure message for display in the UI
	 */
	void onError(long id, String message);

	/**
	 * Called if the task was cancelled before it completed.
	 *
	 * @param id cache id for refresh tasks, or report id for export tasks
	 */
	void onCancel(long id);
}
