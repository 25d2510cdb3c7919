/*
 * Holds a setting row's title, subtitle and checked state; position starts at -1 and checked
 * starts false.
 */
package com.jalrator.barolo.settings.model;

public class SettingItem {
    public String title;
    public String subtitle;

    private int position;
    public boolean checked;

    public SettingItem(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
        this.position = -1;
        this.checked = false;
    }
}
