package fl

import java.io.Closeable

/**
 * Close this stream, if not null, and optionally attach any thrown exception to a preexisting
 * exception.
 */
fun Closeable?.closeFinally(cause: Throwable?) = when {
	this == null -> {
	}
	cause == null -> close()
	else ->
		try {
			close()
		} catch (closeException: Throwable) {
			cause.addSuppressed(closeException)
		}
}
