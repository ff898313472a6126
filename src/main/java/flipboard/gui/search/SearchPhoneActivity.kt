/*
 * An activity that hosts a SearchPanel. start launches it without a transition animation and
 * passes an optional query in the "search_term" extra, and onCreate reads that extra back and uses
 * the panel's view as its content.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.BaseActivity
import search.SearchPanel

class SearchPhoneActivity : BaseActivity() {
    override fun getScreenName(): String? = "search"

    companion object {
        @JvmStatic
        fun start(context: Context, query: String?) {
            val intent = Intent(context, SearchPhoneActivity::class.java)
            // A null query is stored as-is, and getStringExtra later returns null for it.
            intent.putExtra("search_term", query)
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orientationAllowed = false
        val query = intent.getStringExtra("search_term")
        setContentView(SearchPanel(this, query, false, null).contentView)
    }
}
