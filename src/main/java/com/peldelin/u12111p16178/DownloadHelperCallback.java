package com.peldelin.u12111p16178;

/**
 * Told on the UI thread how a DownloadHelper's download goes.
 */
public interface DownloadHelperCallback
{
	void DownloadHelperCallbackStarted(DownloadHelper obj);

	void DownloadHelperCallbackSuccess(DownloadHelper obj);

	void DownloadHelperCallbackFailed(DownloadHelper obj, String errorString);
}
