/*
 * Mirrors one remote file into the shared directory and keeps its ETag and Last-Modified
 * validators in shared preferences, so each fetch can be conditional. Constructing the object
 * starts a fetch at once. At most one fetch runs at a time, on the I/O scheduler. A 200 response
 * is written to disk before observers and the updates stream are told. Every outcome, whether new
 * copy, 304 or failure, goes through onFetched. onFetched clears the in-flight flag and releases
 * threads blocked in waitForUpdate.
 */
package flipboard.service

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A remote static file (v1/static/<name>: config.json, services.json, dynamicStrings.json…)
 * kept on disk. Each fetch is conditional (ETag / If-Modified-Since); a new copy is written to
 * disk, then observers and [updates] hear of it.
 */
class WatchedFile(val name: String) {

    /**
     * notifyLoaded gets isUpdate false for a copy already on disk when the observer is added, and
     * true for a copy just fetched.
     */
    interface Observer {
        fun notifyLoaded(name: String, data: ByteArray, isUpdate: Boolean)
        fun notifyFailure(msg: String)
    }

    /**
     * A copy-on-write list lets the I/O thread iterate over observers while other threads add or
     * remove them.
     */
    private val observers = CopyOnWriteArrayList<Observer>()
    /**
     * Serialized so that onNext calls coming from different threads never overlap.
     */
    private val updateSubject = PublishSubject.create<WatchedFile>().toSerialized()
    /**
     * True while a request is in flight; onFetched resets it on success, 304 and error alike.
     */
    private val fetching = AtomicBoolean(false)
    /**
     * The preference keys include the file name, so each watched file keeps its own validators.
     */
    private val etagKey = "WatchedFile-ETag-$name"
    private val lastModifiedKey = "WatchedFile-LastModified-$name"

    /**
     * Volatile because onFetched replaces the latch on the I/O thread while waitForUpdate reads it
     * on another thread.
     */
    @Volatile
    private var waiters = CountDownLatch(1)

    /** Emits this file each time a new copy arrives. */
    val updates: Observable<WatchedFile> = updateSubject.hide()

    init {
        fetch()
    }

    fun observable(): Observable<WatchedFile> = updates

    /**
     * The path is only computed here; the file may not exist yet.
     */
    fun getFile(): File = File(FlipboardManager.instance.sharedDir, name)

    /** The stored ETag and Last-Modified of the copy on disk. */
    fun getVersionInfo(): Pair<String?, String?> =
        Pair(
            AppPreferences.sharedPreferences.getString(etagKey, null),
            AppPreferences.sharedPreferences.getString(lastModifiedKey, null),
        )

    /** The copy on disk, or null when there is none yet. */
    fun getBytes(): ByteArray? = getFile().takeIf { it.exists() }?.readBytes()

    /**
     * The disk copy decoded as UTF-8, or null when there is no copy.
     */
    fun getData(): String? = getBytes()?.toString(Charsets.UTF_8)

    /** Adds an observer; it hears at once of a copy already on disk. */
    fun addObserver(observer: Observer) {
        // addIfAbsent keeps one entry per observer. The disk-copy notice on the next line still
        // runs on every call.
        observers.addIfAbsent(observer)
        getBytes()?.let { observer.notifyLoaded(name, it, false) }
    }

    fun removeObserver(observer: Observer) {
        observers.remove(observer)
    }

    /** Forgets the validators, so the next fetch gets the whole file (e.g. after a locale change). */
    fun invalidate() {
        // apply writes asynchronously, but the next getVersionInfo already sees the keys removed.
        AppPreferences.sharedPreferences.edit().remove(etagKey).remove(lastModifiedKey).apply()
    }

    /** Forgets the validators and fetches at once. */
    fun markStale() {
        invalidate()
        fetch()
    }

    /** Blocks until the next copy arrives (or a fetch fails), at most [timeoutMillis]. */
    @Throws(InterruptedException::class)
    fun waitForUpdate(timeoutMillis: Long) {
        // The latch is read at call time, so a fetch that finished earlier does not count. On
        // timeout this returns quietly without throwing.
        waiters.await(timeoutMillis, TimeUnit.MILLISECONDS)
    }

    /** Asks the server for a newer copy, unless a fetch is already running. */
    fun fetch() {
        // A second caller returns at once while a fetch runs; it neither queues nor restarts the
        // request.
        if (!fetching.compareAndSet(false, true)) {
            return
        }
        // With no stored validators both are null, so the server is asked for the whole file.
        val (etag, lastModified) = getVersionInfo()
        // Deferred: the client is built on the I/O thread, after this file is registered (building it reads config.json)
        Observable.defer { FlipboardManager.instance.flapClient.fetchFileWithEtag(name, etag, lastModified) }
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                val body = response.body()
                // Only a 200 with a body counts as a new copy; every other status takes the else
                // branch.
                if (response.code() == 200 && body != null) {
                    // use closes the response body once it has been read.
                    val bytes = body.use { it.bytes() }
                    val file = getFile()
                    // Creates the shared directory if it is missing, so the write cannot fail for
                    // lack of it.
                    file.parentFile?.mkdirs()
                    file.writeBytes(bytes)
                    // The validators are stored only after the bytes are on disk. Without a
                    // Last-Modified header, the file's modification time in epoch milliseconds is
                    // stored as text instead.
                    AppPreferences.sharedPreferences.edit()
                        .putString(etagKey, response.headers()["ETag"])
                        .putString(lastModifiedKey, response.headers()["Last-Modified"] ?: file.lastModified().toString())
                        .apply()
                    onFetched(bytes, true)
                } else {
                    // The body is closed even though it is not read.
                    body?.close()
                    // 304: the copy on disk is current; any other status is a failure.
                    onFetched(null, false)
                    // A 304 is never reported. Other statuses reach observers only when there is
                    // no disk copy to fall back on.
                    if (response.code() != 304 && getBytes() == null) {
                        for (observer in observers) {
                            observer.notifyFailure("HTTP ${response.code()}")
                        }
                    }
                }
            }, { e ->
                onFetched(null, false)
                // A network or parse error is likewise reported only when nothing is on disk.
                if (getBytes() == null) {
                    for (observer in observers) {
                        observer.notifyFailure(e.message ?: e.toString())
                    }
                }
            })
    }

    /**
     * fetching is cleared first, so an observer that calls fetch from notifyLoaded starts a new
     * request rather than being turned away.
     */
    private fun onFetched(bytes: ByteArray?, isUpdate: Boolean) {
        fetching.set(false)
        if (bytes != null) {
            for (observer in observers) {
                observer.notifyLoaded(name, bytes, isUpdate)
            }
            updateSubject.onNext(this)
        }
        // The latch is swapped before countDown. Threads blocked now are released, and threads
        // arriving afterwards wait for the next fetch.
        val done = waiters
        waiters = CountDownLatch(1)
        done.countDown()
    }
}
