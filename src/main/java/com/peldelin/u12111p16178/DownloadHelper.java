/*
 * Downloads a URL into a file on a new thread and reports each stage on the activity's UI thread.
 * start() posts the started stage, runs download() on the worker, then posts success or failure.
 * Each stage runs its runnable first and then the matching callback method. errorString is written
 * by the worker before the failure stage is posted, so the failed callback sees the message
 * download() set.
 */
package com.peldelin.u12111p16178;

import android.app.Activity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file on its own thread. The runnables, and the callback when there is one,
 * run on the activity's UI thread.
 */
public class DownloadHelper
{
	private final Activity activity;
	private final String url;
	private final String path;
	private final DownloadHelperCallback callback;
	private final boolean useExistingFile;
	private final boolean followRedirects;
	private Runnable startedRunnable;
	private Runnable successRunnable;
	private Runnable failedRunnable;
	private String errorString = "";

	/**
	 * @param useExistingFile a file already at path counts as downloaded
	 * @param followRedirects the connection follows HTTP redirects
	 */
	public DownloadHelper(Activity activity, String url, String path, DownloadHelperCallback callback,
			boolean useExistingFile, boolean followRedirects)
	{
		this.activity = activity;
		this.url = url;
		this.path = path;
		this.callback = callback;
		this.useExistingFile = useExistingFile;
		this.followRedirects = followRedirects;
	}

	public void setStartedRunnable(Runnable r)
	{
		startedRunnable = r;
	}

	public void setSuccessRunnable(Runnable r)
	{
		successRunnable = r;
	}

	public void setFailedRunnable(Runnable r)
	{
		failedRunnable = r;
	}

	public String getErrorString()
	{
		return errorString;
	}

	public void start()
	{
		new Thread()
		{
			public void run()
			{
				// The started stage is queued before the download begins, so it reaches the UI
				// thread ahead of the result.
				runOnUi(startedRunnable, 0);
				if (download())
				{
					runOnUi(successRunnable, 1);
				}
				else
				{
					runOnUi(failedRunnable, 2);
				}
			}
		}.start();
	}

	private boolean download()
	{
		// An existing file skips the network, and its size and content are not checked.
		if (useExistingFile && new File(path).exists())
		{
			return true;
		}
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setInstanceFollowRedirects(followRedirects);
			int code = conn.getResponseCode();
			// Any status but 200 fails, including a redirect the connection was told not to
			// follow; a 404 gives "HTTP 404".
			if (code != HttpURLConnection.HTTP_OK)
			{
				errorString = "HTTP " + code;
				conn.disconnect();
				return false;
			}
			// False here means the stream was null or an IOException occurred, and after an
			// IOException streamToFile has already deleted the partial file.
			if (!Utils.streamToFile(conn.getInputStream(), path))
			{
				errorString = "Can't write " + path;
				return false;
			}
		}
		catch (Exception e)
		{
			// A malformed URL, a connection error or a connection that is not HTTP (the cast
			// fails) all end here, with the exception's text as the message.
			errorString = e.toString();
			if (conn != null)
			{
				conn.disconnect();
			}
			return false;
		}
		return true;
	}

	/**
	 * Stage 0 is started, 1 is success, and any other value is failure.
	 */
	private void runOnUi(final Runnable runnable, final int stage)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (runnable != null)
				{
					runnable.run();
				}
				if (callback == null)
				{
					return;
				}
				if (stage == 0)
				{
					callback.DownloadHelperCallbackStarted(DownloadHelper.this);
				}
				else if (stage == 1)
				{
					callback.DownloadHelperCallbackSuccess(DownloadHelper.this);
				}
				else
				{
					callback.DownloadHelperCallbackFailed(DownloadHelper.this, errorString);
				}
			}
		});
	}
}
