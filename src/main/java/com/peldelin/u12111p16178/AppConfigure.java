/*
 * Holds the parsed interface and decides when its drawn parts are ready. Labels, buttons, images,
 * tabs and a non-empty background register through track() as they are built, and each later sends
 * its status through report(). setParameters() supplies the activity and the two outcomes. Every
 * setParameters() and report() call re-runs check() under the object's lock, and the first outcome
 * chosen is the last.
 */
package com.peldelin.u12111p16178;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The interface of the application as the builder's server describes it. Every part that is
 * drawn reports its DownloadStatus here; once all have, the success or failure runnable runs.
 */
public class AppConfigure
{
	/**
	 * Set by AppConfigureParser after a successful parse; a new parse replaces it for the whole
	 * app.
	 */
	private static AppConfigure current;

	private final String appName;
	private final boolean showLink;
	private final int dateFormat;
	private String backgroundImageUrl = "";
	private String backgroundColor = "";
	final ArrayList<WidgetUILabel> labels = new ArrayList<WidgetUILabel>();
	final ArrayList<WidgetUIButton> buttons = new ArrayList<WidgetUIButton>();
	final ArrayList<WidgetUIImage> images = new ArrayList<WidgetUIImage>();
	final ArrayList<WidgetUITab> tabs = new ArrayList<WidgetUITab>();
	final Map<Integer, Widget> widgets = new HashMap<Integer, Widget>();

	/**
	 * Keyed by identity, so every part object has its own entry; the background uses this
	 * AppConfigure itself as its key.
	 */
	private final Map<Object, DownloadStatus> parts = new IdentityHashMap<Object, DownloadStatus>();
	private Activity activity;
	private Runnable onSuccess;
	private Runnable onFailure;
	/**
	 * Once set, no later report or setParameters() call can run an outcome again.
	 */
	private boolean finished = false;

	AppConfigure(String appName, boolean showLink, int dateFormat)
	{
		this.appName = appName;
		this.showLink = showLink;
		this.dateFormat = dateFormat;
	}

	/**
	 * The configuration in use, or null before one was parsed.
	 */
	public static AppConfigure getCurrent()
	{
		return current;
	}

	static void setCurrent(AppConfigure ac)
	{
		current = ac;
	}

	void setBackground(String imageUrl, String color)
	{
		backgroundImageUrl = imageUrl;
		backgroundColor = color;
		// A background with neither URL nor color is never tracked, so it never holds up success.
		if (imageUrl.length() > 0 || color.length() > 0)
		{
			track(this);
		}
	}

	public String getAppName()
	{
		return appName;
	}

	public boolean getShowLink()
	{
		return showLink;
	}

	public int getDateFormat()
	{
		return dateFormat;
	}

	public String getBackgroundImageUrl()
	{
		return backgroundImageUrl;
	}

	public String getBackgroundColor()
	{
		return backgroundColor;
	}

	public int getLabelsCount()
	{
		return labels.size();
	}

	public WidgetUILabel getLabelAtIndex(int i)
	{
		return labels.get(i);
	}

	public int getButtonsCount()
	{
		return buttons.size();
	}

	public WidgetUIButton getButtonAtIndex(int i)
	{
		return buttons.get(i);
	}

	public int getImagesCount()
	{
		return images.size();
	}

	public WidgetUIImage getImageAtIndex(int i)
	{
		return images.get(i);
	}

	public int getTabsCount()
	{
		return tabs.size();
	}

	public WidgetUITab getTabAtIndex(int i)
	{
		return tabs.get(i);
	}

	public boolean needShowMenu()
	{
		return !tabs.isEmpty();
	}

	/**
	 * The widget that a button or tab of this order opens.
	 */
	public Widget getWidgetAtIndex(int order)
	{
		Widget widget = widgets.get(order);
		if (widget == null)
		{
			// An order with no widget element throws instead of returning null.
			throw new RuntimeException("No widget of order " + order);
		}
		return widget;
	}

	public void setBackgroundDownloaded(DownloadStatus status)
	{
		report(this, status);
	}

	public synchronized void setParameters(Activity activity, Runnable onSuccess, Runnable onFailure)
	{
		this.activity = activity;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
		check();
	}

	synchronized void track(Object part)
	{
		parts.put(part, DownloadStatus.WAITING);
	}

	/**
	 * A part that was never tracked is added by its report; a later report overwrites the earlier
	 * status.
	 */
	synchronized void report(Object part, DownloadStatus status)
	{
		parts.put(part, status);
		check();
	}

	private void check()
	{
		// Reports that arrive before setParameters() are only stored, and check() weighs them when
		// setParameters() calls it.
		if (activity == null || finished)
		{
			return;
		}
		boolean waiting = false;
		for (DownloadStatus status : parts.values())
		{
			// One FAILED part decides at once, whatever state the other parts are in.
			if (status == DownloadStatus.FAILED)
			{
				finish(onFailure);
				return;
			}
			waiting |= status == DownloadStatus.WAITING;
		}
		// With no tracked parts the loop sees nothing, so success runs straight away. With
		// SUCCESS, SUCCESS, WAITING nothing happens, and a final SUCCESS report finishes.
		if (!waiting)
		{
			finish(onSuccess);
		}
	}

	private void finish(Runnable runnable)
	{
		finished = true;
		// Runs the chosen outcome on the activity's UI thread.
		activity.runOnUiThread(runnable);
	}
}
