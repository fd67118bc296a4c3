package com.peldelin.u12111p16178;

import org.w3c.dom.Element;

/**
 * A plugin screen of the application: the plugin's activity name and package, and its XML in
 * base64.
 */
public class Widget
{
	private final String pluginName;
	private final String pluginPackage;
	private final String pluginXmlData;

	Widget(Element e)
	{
		pluginName = e.getAttribute("name");
		pluginPackage = e.getAttribute("package");
		pluginXmlData = e.getTextContent().trim();
	}

	public String getPluginName()
	{
		return pluginName;
	}

	public String getPluginPackage()
	{
		return pluginPackage;
	}

	public String getPluginXmlData()
	{
		return pluginXmlData;
	}
}
