/*
 * Loader contract: loads a plugin class from a zip file path for a given activity, returning an
 * int.
 */
package com.peldelin.u12111p16178.plugin;

import android.app.Activity;

public interface PluginLoader {
	int LoadPluginFromActivity(Activity activity, String zipFilePath, String className,
			String packageName, String mainActivityName);
}
