package com.jalrator.barolo.dropbox;

public final class UriHelpers {

    private UriHelpers() {
        // Empty private constructor to prevent instantiating this class.
    }
}
