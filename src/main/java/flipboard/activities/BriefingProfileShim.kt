/*
 * Reads the page_type extra and starts one of two screens. A value of 1 opens a connected-accounts
 * fragment screen. Any other value, or a missing extra (read as 0), opens the profile screen. The
 * shim then finishes itself at once.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.R.string as StringRes

class BriefingProfileShim : Activity() {
    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = if (getIntent().getIntExtra("page_type", 0) == 1) {
            val title = this.resources.getString(StringRes.connected_accounts)
            GenericFragmentActivity.createIntent(this, title, 2, "briefing")
        } else {
            Intent(this, ProfileActivity::class.java)
        }
        startActivity(intent)
        finish()
    }
}
