/*
 * Holds a menu tab's label, the order of the widget it opens, and its icon URL. Like the other
 * drawn parts, it is tracked from construction and settled by setDownloadStatus().
 */
package com.peldelin.u12111p16178;

import org.w3c.dom.Element;

public class WidgetUITab
{
	private final AppConfigure owner;
	private final String label;
	private final int order;
	private final String iconUrl;

	WidgetUITab(AppConfigure owner, Element e)
	{
		this.owner = owner;
		label = e.getAttribute("label");
		// A missing order reads as 0.
		order = AppConfigureParser.intAttr(e, "order", 0);
		iconUrl = e.getAttribute("icon");
		owner.track(this);
	}

	public String getLabel()
	{
		return label;
	}

	public int getOrder()
	{
		return order;
	}

	public String getIconUrl()
	{
		return iconUrl;
	}

	public void setDownloadStatus(DownloadStatus status)
	{
		owner.report(this, status);
	}
}
