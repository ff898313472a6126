package flipboard.service

import po.d0_2
import po.w_2

class FlipboardInterceptor : w_2 {
    override fun a(chain: w_2.a_2): d0_2 {
        val builder = chain.l().k().k()
        val service = FlipboardManager.instance
        // Adds the current user's uid and client version to every request url.
        builder.c("user_id", service.currentUser.uid)
        builder.c("ver", service.flapClient.version)
        val url = builder.d()
        val requestBuilder = chain.l().i().r(url)
        return chain.a(requestBuilder.b())
    }
}
