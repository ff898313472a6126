/*
 * Returns the FlapResult only when the call succeeded and its success flag is true; otherwise
 * returns null.
 */
package flap.result

import com.flipboard.networking.flap.data.FlapResult
import com.slack.eithernet.ApiResult

fun <T : FlapResult> ApiResult<T, *>.successOrNull(): T? =
    if (this is ApiResult.Success && value.success) value else null
