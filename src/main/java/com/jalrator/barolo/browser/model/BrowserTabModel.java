package com.jalrator.barolo.browser.model;

import android.graphics.Bitmap;

public class BrowserTabModel {
    public  String label;
    public  String title;
    public  String url;

    public Bitmap favicon;
    public String screenshotPath;

    /**
     * The label, favicon and screenshotPath are not set here and stay null until assigned.
     */
    public BrowserTabModel(String url, String title) {
        this.url = url;
        this.title = title;
    }



}
