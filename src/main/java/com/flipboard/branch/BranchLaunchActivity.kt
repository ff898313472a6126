package com.flipboard.branch

import android.os.Bundle
import androidx.activity.viewModels

class BranchLaunchActivity : BranchBaseActivity() {
    private val viewModel: BranchViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Call finish() once Branch initialization completes, whether or not properties were received
        viewModel.initBranch(this) {
            finish()
        }
    }
}
