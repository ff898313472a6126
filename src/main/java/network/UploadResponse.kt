package network

import okhttp3.ResponseBody
import retrofit2.Response

/** The reply of an upload PUT to a presigned URL (FlipboardApi.uploadAdArchive). */
typealias UploadResponse = Response<ResponseBody>
