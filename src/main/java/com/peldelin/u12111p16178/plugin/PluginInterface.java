/*
 * Plugin contract: it receives a host package name and a loader, and reports its main activity
 * name.
 */
package com.peldelin.u12111p16178.plugin;

public interface PluginInterface {
	void SetApplicationPackage(String pkgName);
	void SetPluginLoader(PluginLoader pluginLoader);
	String getPluginMainActivityName();
}
