/*
 * Puts a DiskLruCache behind the Cache interface, storing each value as two files, one for
 * metadata and one for data. Caller keys are hashed before they reach the LRU cache. Its editors
 * and snapshots are wrapped so callers reach the two files through getData and getMetadata rather
 * than slot numbers. A snapshot can open an editor and an editor can yield a snapshot, so each
 * wrapper hands back the other kind, and a null from the LRU cache passes through as null.
 */
package cache2

import cache2.DiskLruCache.Editor as LruEditor
import cache2.DiskLruCache.Snapshot as LruSnapshot
import kotlinx.coroutines.CoroutineDispatcher
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path

public class DiskCache(public val maxSize: Long, public val directory: Path, override val fileSystem: FileSystem, cleanupDispatcher: CoroutineDispatcher) : Cache {
	private val lruCache = DiskLruCache(fileSystem, directory, cleanupDispatcher, maxSize, APP_VERSION, ENTRY_COUNT)

	override fun edit(key: String): Editor? {
		val editor = lruCache.edit(hashKey(key))
		return editor?.let { CacheEditor(it) }
	}

	override fun get(key: String): Snapshot? {
		val snapshot = lruCache.get(hashKey(key))
		return snapshot?.let { CacheSnapshot(it) }
	}

	/**
	 * MD5 of the key's UTF-8 bytes as lowercase hex, so a key of any length or characters becomes
	 * a 32-character string.
	 */
	private fun hashKey(key: String) = key.encodeUtf8().md5().hex()

	public companion object {
		private const val APP_VERSION = 1
		private const val ENTRY_COUNT = 2 //there are 2 entries stored per cache value, one for metadata and another for data
		// Slot numbers for the two files per value; both must stay below ENTRY_COUNT.
		private const val METADATA_INDEX = 0
		private const val DATA_INDEX = 1
	}

	private class CacheSnapshot(private val snapshot: LruSnapshot) : Snapshot {
		override fun edit(): Editor? {
			val lruEditor = snapshot.edit()
			return lruEditor?.let { CacheEditor(it) }
		}

		override fun close() {
			snapshot.close()
		}

		override fun getData(): Path {
			return snapshot.file(DATA_INDEX)
		}

		override fun getMetadata(): Path {
			return snapshot.file(METADATA_INDEX)
		}
	}

	private class CacheEditor(private val editor: LruEditor) : Editor {
		override fun abort() {
			editor.abort()
		}

		override fun snapshot(): Snapshot? {
			val lruSnapshot = editor.snapshot()
			return lruSnapshot?.let { CacheSnapshot(it) }
		}

		override fun getData(): Path {
			return editor.file(DATA_INDEX)
		}

		override fun getMetadata(): Path {
			return editor.file(METADATA_INDEX)
		}
	}
}
