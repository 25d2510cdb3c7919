package com.jalrator.barolo.dropbox;

import com.dropbox.core.a.b_2;
import com.dropbox.core.e.a_2;
import com.dropbox.core.j;

public class DropboxClientFactory {

    private static a_2 client;

    /**
     * Builds the client only once; later tokens are ignored until clearClient() is called.
     */
    public static void init(String accessToken) {
        if (client == null) {
            j.a_2 config =
                    new j.a_2("mSecure5", (byte) 0);
            config.c = new b_2(b_2.a());
            j requestConfig = new j(config.a, config.b, config.c, config.d, (byte) 0);
            client = new a_2(requestConfig, accessToken);
        }
    }
    /**
     * Returns null before init() or after clearClient().
     */
    public static a_2 getClient() {
        return client;
    }
    public static void clearClient() {
        client = null;
    }
}
