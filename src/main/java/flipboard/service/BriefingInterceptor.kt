package flipboard.service

import po.d0_2
import po.w_2

class BriefingInterceptor : w_2 {
    override fun a(chain: w_2.a_2): d0_2 {
        val builder = chain.l().k().k()
        // Every briefing request is marked as coming from an installed app.
        builder.c("isFlipboardInstalled", "true")
        // Parameters from the providers are added only when both the provider and its result are
        // non-null.
        FlintAds.userIdProvider?.let {
            it()?.let {
                builder.c("user_id", it)
            }
        }
        // The fixed "ver" here differs from the Flipboard interceptor, which uses the client
        // version.
        builder.c("ver", "0.73")
        FlintAds.appVersionProvider?.let {
            it()?.let {
                builder.c("app_version", it)
            }
        }
        builder.c("user_id_type", "flipboard_briefing_access_token")
        val url = builder.d()
        val requestBuilder = chain.l().i().r(url)
        return chain.a(requestBuilder.b())
    }
}
