/*
 * Defines the possible results of loading a remote file, each carrying shouldScheduleRefetch.
 * FileContent adds the bytes. NoRefetchFileContent fixes the flag to false, and RefetchRequest,
 * which carries no bytes, fixes it to true.
 */
package flipboard.service

/**
 * What loading a remote static file gives: its bytes ([FileContent]) or, when there is no copy
 * at all, a [RefetchRequest]. [shouldScheduleRefetch] tells the watcher to fetch it again later.
 */
abstract class RefetchableRequest(val shouldScheduleRefetch: Boolean)

/**
 * Lets a loader return either bytes or a RefetchRequest under one type.
 */
abstract class AbstractFileContent(shouldScheduleRefetch: Boolean) : RefetchableRequest(shouldScheduleRefetch)

/** The file's bytes (null when no copy could be read). */
open class FileContent(val fileBytes: ByteArray?, shouldScheduleRefetch: Boolean) : AbstractFileContent(shouldScheduleRefetch)

/** A freshly fetched file: nothing to refetch. */
class NoRefetchFileContent(fileBytes: ByteArray?) : FileContent(fileBytes, false)

/** No copy of the file anywhere: fetch it again later. */
class RefetchRequest : AbstractFileContent(true)
