package app.feed;

import po.d0_2;
import po.w_2;

/**
 * Gives every response a public Cache-Control header with a long max-age.
 */
public class CacheControlInterceptor implements w_2 {

    @Override
    public d0_2 a(w_2.a_2 chain) {
        // Proceeds with a copy of the request, then rebuilds the response with the header added.
        return chain.a(chain.l().i().b()).s().a("Cache-Control", "public,max-age=30758400000").c();
    }
}
