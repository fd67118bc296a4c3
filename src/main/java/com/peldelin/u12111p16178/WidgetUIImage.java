/*
 * Holds one picture's source URL and rectangle from its XML element. It registers with its
 * AppConfigure when built, so the configuration waits until setDownloadStatus() reports the
 * picture.
 */
package com.peldelin.u12111p16178;

import android.graphics.Rect;

import org.w3c.dom.Element;

public class WidgetUIImage
{
	private final AppConfigure owner;
	private final String sourceUrl;
	private final Rect rect;

	WidgetUIImage(AppConfigure owner, Element e)
	{
		this.owner = owner;
		sourceUrl = e.getAttribute("src");
		rect = AppConfigureParser.rect(e);
		owner.track(this);
	}

	public String getSourceUrl()
	{
		return sourceUrl;
	}

	public Rect getRect()
	{
		return rect;
	}

	public void setDownloadStatus(DownloadStatus status)
	{
		owner.report(this, status);
	}
}
