package com.parse;

/** Lets the tests undo Parse.initialize, which BaroloApplication runs once per test. */
public final class ParseTestSupport {
    public static void reset() {
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // destroy() trips over parts that were never started; the plugins are reset below.
        }
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
