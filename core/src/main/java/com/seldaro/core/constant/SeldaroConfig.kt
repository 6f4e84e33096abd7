package com.seldaro.core.constant

/** Where the SDK's REST API lives. The host app sets [baseUrl] (e.g. `https://api.example.com`). */
class SeldaroConfig {
    var baseUrl: String = ""

    /** `<baseUrl>/<path>/<endpoint>`, e.g. `("/api/auth/", "AUTHENTICATE")` → `<baseUrl>/api/auth/AUTHENTICATE`. */
    fun getRestApiEndPointFor(path: String, endpoint: String): String = getRestApiEndPointFor("${path.trim('/')}/$endpoint")

    /** `<baseUrl>/<route>`. */
    fun getRestApiEndPointFor(route: String): String = "${baseUrl.trimEnd('/')}/${route.trimStart('/')}"

    companion object {
        private val instance = SeldaroConfig()

        fun shared(): SeldaroConfig = instance
    }
}

/** Status values the server puts in its response envelopes. */
enum class ResponseStatus(val value: String) {
    SUCCESS("SUCCESS"),
}
