package com.seldaro.core.error

/** An API failure. [requiresReauth] is true when the server rejected the session's credentials. */
open class SeldaroApiException(
    message: String,
    cause: Throwable? = null,
    val httpStatus: Int? = null,
    val requiresReauth: Boolean = false,
) : Exception(message, cause)

/** Every failure of an SDK network call is one of these. */
sealed class ApiError(
    message: String,
    cause: Throwable? = null,
    httpStatus: Int? = null,
    requiresReauth: Boolean = false,
) : SeldaroApiException(message, cause, httpStatus, requiresReauth) {
    /** The server answered with an error, or with a body that could not be used. */
    class Server(val code: String, message: String, httpStatus: Int? = null, requiresReauth: Boolean = false) :
        ApiError(message, null, httpStatus, requiresReauth)

    class Timeout(message: String, cause: Throwable? = null) : ApiError(message, cause)

    class Network(val code: String, message: String, cause: Throwable? = null) : ApiError(message, cause)
}
