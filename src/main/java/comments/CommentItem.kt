/*
 * Builds a fragment that shows the request log as plain text rows in a ListView backed by an
 * ArrayAdapter.
 */
package comments

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import flipboard.activities.BaseFragment
import flipboard.model.RequestLogEntry

/**
 * The request log screen (GenericFragmentActivity type 3, "Request Logs" in the internal tools):
 * the HTTP requests the app made, newest first, one row each with time, method, status code,
 * duration and URL.
 */
class CommentItem : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Each row has two lines, for example "14:03:22  GET 200  85 ms" and then the URL; "HH"
        // gives the 24-hour clock. The rows are built once, when the view is made, so entries
        // logged later appear only after the view is made again.
        val rows = RequestLogEntry.requestLog().asReversed().map { entry ->
            "${DateFormat.format("HH:mm:ss", entry.time)}  ${entry.method} ${entry.code}  ${entry.durationMs} ms\n${entry.url}"
        }
        val list = ListView(inflater.context)
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, rows)
        return list
    }
}
