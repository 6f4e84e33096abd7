package com.seldaro.core.feature.locale

import kotlinx.serialization.Serializable

/** The app's strings for one language code, keyed by string id. */
@Serializable
data class Localization(
    val code: String = "",
    val strings: Map<String, String> = emptyMap(),
)
