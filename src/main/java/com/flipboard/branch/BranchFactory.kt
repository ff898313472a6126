/*
 * Builds a BranchRepository from its arguments and adapts a two-argument Firebase logger into the
 * single-message logger the repository takes.
 */
package com.flipboard.branch

import android.content.Context
import android.content.Intent
import com.flipboard.data.models.BranchProperties

object BranchFactory {
    fun createRepository(
        context: Context,
        isReportBugEnabled: Boolean,
        logBranchErrorToFirebase: (String) -> Unit,
        inviteUrlHandler: (url: String, properties: BranchProperties?) -> Intent
    ) =
        BranchRepository(
            context,
            isReportBugEnabled,
            logBranchErrorToFirebase,
            inviteUrlHandler
        )

    /**
     * Pairs each message with a new fixed RuntimeException, so the result fits createRepository's
     * (String) -> Unit logger parameter.
     */
    fun createErrorLogger(
        logToFirebaseFunction: (Throwable, String) -> Unit
    ) = { errorMessage: String ->
        logToFirebaseFunction(
            RuntimeException("There was a problem with a Branch URL"),
            errorMessage
        )
    }
}
