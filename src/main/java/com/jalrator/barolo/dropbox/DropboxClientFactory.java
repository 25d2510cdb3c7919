/*
 * Holds one shared Dropbox API client, built on the first init with the given access token and an
 * OkHttp transport whose requests are redirected to the service address from resources. Later init
 * calls keep the existing client even with a different token until clearClient drops it. getClient
 * returns null before init and after clearing.
 */
package com.jalrator.barolo.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.jalrator.barolo.BaroloApplication;
import com.jalrator.barolo.R;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class DropboxClientFactory {

    private static DbxClientV2 client;

    public static void init(String accessToken) {
        if (client == null) {
            DbxRequestConfig.Builder config =
                    DbxRequestConfig.newBuilder("mSecure5");
            config.withHttpRequestor(new OkHttp3Requestor(serviceClient()));
            DbxRequestConfig requestConfig = config.build();
            client = new DbxClientV2(requestConfig, accessToken);
        }
    }

    /**
     * The HTTP client sends every request of the SDK (which names its own https hosts) to the
     * Dropbox service address set in R.string.dropbox_api_url.
     */
    private static OkHttpClient serviceClient() {
        // HttpUrl.parse returns null for an unparsable string, and the interceptor would then
        // throw on the first request.
        final HttpUrl service = HttpUrl.parse(BaroloApplication.getInstance().getString(R.string.dropbox_api_url));
        return OkHttp3Requestor.defaultOkHttpClientBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme(service.scheme()).host(service.host()).port(service.port()).build())
                .build())).build();
    }
    public static DbxClientV2 getClient() {
        return client;
    }
    public static void clearClient() {
        client = null;
    }
}
