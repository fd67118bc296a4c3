package com.peldelin.u12111p16178;

import android.graphics.Rect;

import org.w3c.dom.Element;

public class WidgetUIButton
{
	private final AppConfigure owner;
	private final String title;
	private final int fontSize;
	private final String color;
	private final String style;
	private final String align;
	private final int order;
	private final String imageSourceUrl;
	private final Rect rect;

	WidgetUIButton(AppConfigure owner, Element e)
	{
		this.owner = owner;
		title = e.getAttribute("title");
		fontSize = AppConfigureParser.intAttr(e, "fontsize", 14);
		color = AppConfigureParser.attr(e, "color", "#000000");
		style = e.getAttribute("style");
		align = e.getAttribute("align");
		order = AppConfigureParser.intAttr(e, "order", 0);
		imageSourceUrl = e.getAttribute("image");
		rect = AppConfigureParser.rect(e);
		owner.track(this);
	}

	public String getTitle()
	{
		return title;
	}

	public int getFontSize()
	{
		return fontSize;
	}

	public String getColor()
	{
		return color;
	}

	public String getStyle()
	{
		return style;
	}

	public String getAlign()
	{
		return align;
	}

	public int getOrder()
	{
		return order;
	}

	public String getImageSourceUrl()
	{
		return imageSourceUrl;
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
