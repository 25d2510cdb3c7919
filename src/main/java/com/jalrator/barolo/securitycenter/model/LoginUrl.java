/*
 * Holds a URL fixed at construction, plus form and redirect URLs callers assign directly.
 */
package com.jalrator.barolo.securitycenter.model;

public class LoginUrl {

    private final String url;

    public String formUrl, redirectUrl;

    public LoginUrl(String url){
        this.url = url;
    }
}
