/*
 * Connects the Flap service to the flip composer. postFlip sends a flip through shareWithComment
 * and maps eithernet's ApiResult into FlapResult2. HTTP and API failures become IOExceptions that
 * name the target magazine.
 */
package com.flipboard.flip_compose.viewmodels

import almevex.FlapService
import com.flipboard.networking.flap.data.FlapResult
import com.flipboard.networking.flap.data.StringFlapResult
import com.slack.eithernet.ApiResult
import java.io.IOException
import result.FlapResult2

/** Flap's own success flag on a response. */
fun FlapResult.isSuccessful(): Boolean = success

/**
 * Flips [url] with its [caption] and mention [links] into the magazine [magazineRemoteId] of the
 * user [userId], through Flap's shareWithComment. The commentary, when given, is the text flipped.
 */
suspend fun FlapService.postFlip(
    caption: String,
    commentary: String?,
    magazineTitle: String?,
    url: String,
    feedUrl: String?,
    userId: String,
    magazineRemoteId: String,
    links: List<String>,
): FlapResult2<StringFlapResult> {
    // The service is always given "flipboard". magazineTitle and feedUrl are not sent; they only
    // go into the error messages below.
    val result = shareWithComment(commentary ?: caption, url, magazineRemoteId, url, "flipboard", userId, userId, links)
    // Success wraps the body as it is, without checking its success flag. Network and unknown
    // failures keep their own throwable. An HTTP failure reports its code: title null, feedUrl "f"
    // and code 403 give "Flip into f failed: HTTP 403".
    return when (result) {
        is ApiResult.Success -> FlapResult2.Success(result.value)
        is ApiResult.Failure.NetworkFailure -> FlapResult2.Error(result.error)
        is ApiResult.Failure.UnknownFailure -> FlapResult2.Error(result.error)
        is ApiResult.Failure.HttpFailure -> FlapResult2.Error(IOException("Flip into ${magazineTitle ?: feedUrl} failed: HTTP ${result.code}"))
        is ApiResult.Failure.ApiFailure -> FlapResult2.Error(IOException("Flip into ${magazineTitle ?: feedUrl} failed: ${result.error?.toString()}"))
    }
}
