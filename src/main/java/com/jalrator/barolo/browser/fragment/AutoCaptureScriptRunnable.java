/*
 * Runnable that evaluates a given script in the fragment's WebView by loading it as a javascript:
 * URL wrapped in a block; callers post it to the WebView.
 */
package com.jalrator.barolo.browser.fragment;

class AutoCaptureScriptRunnable implements Runnable {
    final BrowserTabFragment fragment;
    final String script;

    AutoCaptureScriptRunnable(BrowserTabFragment fragment, String script) {
        this.fragment = fragment;
        this.script = script;
    }

    @Override
    public void run() {
        this.fragment.webView.loadUrl("javascript: {" + script + " }");
    }
}
