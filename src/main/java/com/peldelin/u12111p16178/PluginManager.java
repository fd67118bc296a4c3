package com.peldelin.u12111p16178;

import android.app.Activity;
import android.content.Intent;

import com.peldelin.u12111p16178.plugin.PluginLoader;

/**
 * Opens the plugins. Every plugin of this application is embedded: its activity is started with
 * the widget's XML as the "WidgetData" extra.
 */
public class PluginManager
{
	private static final PluginManager manager = new PluginManager();

	public static PluginManager getManager()
	{
		return manager;
	}

	public void loadPlugin(Activity activity, PluginLoader loader, String pluginName, String pluginPackage,
			String pluginURL, String pluginHash, String pluginXmlData, boolean external)
	{
		Intent intent = new Intent();
		intent.setClassName(activity, pluginPackage + "." + pluginName);
		intent.putExtra("WidgetData", pluginXmlData);
		activity.startActivity(intent);
	}
}
