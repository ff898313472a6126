package flipboard.service

import android.content.Context.MODE_PRIVATE
import po.c_2
import po.z_2

object BrandSafetyClientProvider : () -> z_2 {
    override fun invoke(): z_2 {
        val service = FlipboardManager.instance
        val builder = service.networkManager.httpClient.E()
        // Brand-safety responses get their own 10 MB disk cache in a private app directory.
        builder.c(c_2(service.context.getDir("brand-safety-cache", MODE_PRIVATE), (10 * 1024 * 1024).toLong()))
        return builder.b()
    }
}
