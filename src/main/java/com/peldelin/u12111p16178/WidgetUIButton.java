package com.peldelin.u12111p16178;

import org.w3c.dom.Element;

/**
 * A label that opens the widget of its order, with an optional picture behind its title.
 */
public class WidgetUIButton extends WidgetUILabel
{
	private final String align;
	private final int order;
	private final String imageSourceUrl;

	WidgetUIButton(AppConfigure owner, Element e)
	{
		super(owner, e);
		align = e.getAttribute("align");
		order = AppConfigureParser.intAttr(e, "order", 0);
		imageSourceUrl = e.getAttribute("image");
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
}
