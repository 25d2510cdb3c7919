package com.jalrator.barolo.util.apps;

/**
 * An installed app that can be launched: its label and package.
 */
public class AppModel {

	private final String name;
	private final String packageName;

	public AppModel(String name, String packageName) {
		this.name = name;
		this.packageName = packageName;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}
}
