package com.parse;

/** Lets the tests undo Parse.initialize, which BaroloApplication runs once per test. */
public final class ParseTestSupport {
    public static void reset() {
        Parse.destroy();
    }
}
