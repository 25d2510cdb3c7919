/*
 * Holds the display name of a settings category.
 */
package com.jalrator.barolo.settings.model;

public class SettingCategory {
	public String name;

	public SettingCategory(String name) {
		this.name = name;
	}
}
