/*
 * Wraps fetched file bytes with a flag for scheduling another fetch.
 */
package flipboard.service

class ScheduledFileFetch(fileBytes: ByteArray?, shouldScheduleRefetch: Boolean): FileContent(fileBytes, shouldScheduleRefetch)
