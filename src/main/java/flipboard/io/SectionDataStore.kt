/*
 * Persists each section's meta, items and sidebar groups as JSON files in a per-section folder
 * under the app's files directory, using one Gson instance for both reading and writing. Every
 * save goes through write, which creates the folder and overwrites the named file. Every load goes
 * through read, which yields null for a missing file so the list loaders can fall back to an empty
 * list. Item saves run either on the RxJava io scheduler or on the caller's thread, while
 * saveSection, updateSection and saveSidebar always run on the caller's thread. Loads are offered
 * both directly and as Observables subscribed on the io scheduler, and stored data is dropped by
 * deleting a section's folder or the whole root.
 */
package flipboard.io

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.net.URLEncoder

/**
 * On-disk store of each section's content: its meta, its items and its sidebar groups, one folder a
 * section (files/sections/<remote id>) with one JSON file each. The section rows themselves (position,
 * descriptor) stay in the user's database (UserManager).
 */
object SectionDataStore {
    /**
     * File names inside a section's folder. Loads look files up by these names, so renaming one
     * leaves files already written under the old name unread.
     */
    private const val META = "meta.json"
    private const val ITEMS = "items.json"
    private const val SIDEBAR = "sidebar.json"

    /** Items are stored with their server fields only; the app's own state on FeedItem (ads, views, parents) is not. */
    private val gson = GsonBuilder().setExclusionStrategies(object : ExclusionStrategy {
        // Fields declared directly on FeedItem are dropped in both directions. Fields FeedItem
        // inherits, and fields of every other class such as Section.Meta and SidebarGroup, are
        // still written and read.
        override fun shouldSkipField(f: FieldAttributes): Boolean = f.declaringClass == FeedItem::class.java
        override fun shouldSkipClass(clazz: Class<*>): Boolean = false
    }).create()

    /**
     * Recomputed from the application context on every access, so FlipboardManager.instance must
     * be set up before any call here.
     */
    private val root: File
        get() = File(FlipboardManager.instance.appContext.filesDir, "sections")

    /**
     * The remote id is URL-encoded so that characters such as '/' or ':' cannot split it into
     * nested folders; for example a/b:c becomes the single folder name a%2Fb%3Ac.
     */
    private fun dirOf(section: Section): File = File(root, URLEncoder.encode(section.remoteId, "UTF-8"))

    private fun write(section: Section, name: String, value: Any?) {
        val dir = dirOf(section)
        // The folder does not exist before a section's first save, or after clear or
        // clearSections, so it is created on every write; writeText then replaces any earlier
        // content of the file.
        dir.mkdirs()
        File(dir, name).writeText(gson.toJson(value))
    }

    private fun <T> read(section: Section, name: String, type: TypeToken<T>): T? {
        val file = File(dirOf(section), name)
        // A missing file yields null rather than an error. A file holding malformed JSON makes
        // Gson throw instead.
        return if (file.exists()) gson.fromJson(file.readText(), type.type) else null
    }

    fun loadMeta(section: Section): Section.Meta? = read(section, META, object : TypeToken<Section.Meta>() {})

    /** Saves the items and meta; [unsubscribe]: the section is being left, so the write happens now rather than in the background. */
    fun saveItems(section: Section, unsubscribe: Boolean) {
        // The item list reference is taken now, but meta is read only when the save runs, so a
        // background save writes whatever meta the section holds at that moment.
        val items = section.items
        val save = {
            write(section, ITEMS, items)
            write(section, META, section.meta)
        }
        // scheduleDirect hands the save to an io thread and returns at once. The synchronous
        // branch finishes before returning, so both files are complete when a section is being
        // left.
        if (unsubscribe) save() else Schedulers.io().scheduleDirect(save)
    }

    fun loadItems(section: Section): List<FeedItem> =
        read(section, ITEMS, object : TypeToken<List<FeedItem>>() {}) ?: emptyList()

    /**
     * fromCallable defers the file read until subscription, and subscribeOn moves it to an io
     * thread; a section never saved emits an empty list.
     */
    fun loadItemsObservable(section: Section): Observable<List<FeedItem>> =
        Observable.fromCallable { loadItems(section) }.subscribeOn(Schedulers.io())

    fun loadSidebarGroups(section: Section): Observable<List<SidebarGroup>> =
        Observable.fromCallable { read(section, SIDEBAR, object : TypeToken<List<SidebarGroup>>() {}) ?: emptyList() }
            .subscribeOn(Schedulers.io())

    fun saveSidebar(section: Section) {
        // A section with no cached groups gets an empty list written, so a later loadSidebarGroups
        // emits an empty list.
        write(section, SIDEBAR, section.cachedSidebarGroups() ?: emptyList<SidebarGroup>())
    }

    /** Drops everything stored for the section. */
    fun clear(section: Section) {
        // Removes the folder with all its files; a folder that does not exist leaves nothing to
        // do.
        dirOf(section).deleteRecursively()
    }

    /** Stores a newly added section's meta, and its items when [withItems]. */
    @JvmStatic
    fun saveSection(section: Section, withItems: Boolean) {
        // Runs on the caller's thread, unlike the default path of saveItems.
        write(section, META, section.meta)
        if (withItems) write(section, ITEMS, section.items)
    }

    @JvmStatic
    fun updateSection(section: Section) {
        write(section, META, section.meta)
    }

    @JvmStatic
    fun deleteSection(section: Section) = clear(section)

    @JvmStatic
    fun clearSections() {
        // Removes every section's folder in one call.
        root.deleteRecursively()
    }
}
