package app.feed;

import okhttp3.Response;
import okhttp3.Interceptor;

/**
 * Gives every response a public Cache-Control header with a long max-age.
 */
public class CacheControlInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws java.io.IOException {
        // Proceeds with a copy of the request, then rebuilds the response with the header added.
        return chain.proceed(chain.request().newBuilder().build()).newBuilder().addHeader("Cache-Control", "public,max-age=30758400000").build();
    }
}
