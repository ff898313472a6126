package observers

import rx.ResultSubscriber

/** An observer that only starts a stream and ignores what it gives: a [ResultSubscriber] under the callers' name. */
open class IgnoringObserver<T : Any> : ResultSubscriber<T>()
