/*
 * Runnable that evaluates a change-password watcher script in the fragment's WebView by loading it
 * as a javascript: URL wrapped in a block; callers post it to the WebView.
 */
package com.jalrator.barolo.browser.fragment;

class ChangePasswordScriptRunnable implements Runnable {
    final BrowserTabFragment fragment;
    final String script;

    ChangePasswordScriptRunnable(BrowserTabFragment fragment , String script) {
        this.fragment = fragment;
        this.script = script;
    }

    @Override
    public final void run() {
        this.fragment.webView.loadUrl("javascript: {" + script + " }");
    }
}
