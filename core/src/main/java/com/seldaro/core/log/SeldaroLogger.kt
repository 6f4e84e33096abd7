package com.seldaro.core.log

/** Console logger used across the SDK: one line per message, tagged by component. */
object SeldaroLogger {
    fun d(tag: String, message: String, throwable: Throwable? = null) = log("D", tag, message, throwable)

    fun w(tag: String, message: String, throwable: Throwable? = null) = log("W", tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) = log("E", tag, message, throwable)

    private fun log(level: String, tag: String, message: String, throwable: Throwable?) {
        val out = if (level == "E") System.err else System.out
        out.println("$level/$tag: $message" + (throwable?.let { " ($it)" } ?: ""))
    }
}
