package app.injection

import android.content.Context
import contexts.ApplicationContexts
import entrypoints.EntryPointLookup

object EntryPoints {

    @JvmStatic
    fun <T> getEntryPoint(
        context: Context,
        entryPoint: Class<T>,
    ): T {
        val appContext = context.applicationContext
        val hiltEntryPoint = ApplicationContexts.getApplication(appContext)
        return EntryPointLookup.get(hiltEntryPoint, entryPoint)
    }
}
