/*
 * Sets or replaces the User-Agent header on each request that passes through the chain, using a
 * value that can be swapped while the client is in use.
 */
package com.garsavo.opmw.connection;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Network interceptor that puts the app's current User-Agent on every request (and redirect hop).
 */
public class OnPointOkHttpInterceptor implements Interceptor {
    /**
     * volatile, so a value set on one thread is seen by requests that run on other threads.
     */
    private volatile String userAgent;

    public OnPointOkHttpInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // A null agent sends the request unchanged.
        if (userAgent == null) {
            return chain.proceed(chain.request());
        }
        return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build());
    }
}
