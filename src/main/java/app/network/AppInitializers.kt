/*
 * Returns a no-op application initializer and empty application and network interceptor lists.
 */
package app.network

import android.app.Application
import okhttp3.Interceptor

object AppInitializers {
    fun getApplicationInitializer(): (Application) -> Unit = { }

    fun getInterceptors(): List<Interceptor> = emptyList()

    fun getNetworkInterceptors(): List<Interceptor> = emptyList()
}
