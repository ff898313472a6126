package zenvevik.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * The dialogs' bodies are written in compiled form (classes with an explicit [Composer] and change
 * mask). A composable called from such a body runs through here: a `@Composable () -> T` is, once
 * compiled, a `(Composer, Int) -> T`, so it is invoked with the body's composer and mask.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Composer.call(changed: Int = 0, content: @Composable () -> T): T =
    (content as Function2<Composer, Int, T>).invoke(this, changed)

/** A compiled-form body `(S, Composer, Int) -> Unit` handed to an API that takes `@Composable S.() -> Unit`. */
@Suppress("UNCHECKED_CAST")
internal fun <S> Function3<S, Composer, Int, Unit>.asComposable(): @Composable S.() -> Unit =
    this as (@Composable S.() -> Unit)

/** A compiled-form body `(Composer, Int) -> Unit` handed to an API that takes `@Composable () -> Unit`. */
@Suppress("UNCHECKED_CAST")
internal fun Function2<Composer, Int, Unit>.asComposable(): @Composable () -> Unit =
    this as (@Composable () -> Unit)
