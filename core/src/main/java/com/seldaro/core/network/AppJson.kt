package com.seldaro.core.network

import kotlinx.serialization.json.Json
import java.util.UUID

/** The SDK's shared JSON settings: unknown keys are ignored and defaults are not encoded. */
object AppJson {
    val json: Json = Json { ignoreUnknownKeys = true }
}

/** Idempotency keys for mutating requests: a new random key per call. */
object IdempotencyKey {
    fun fresh(): String = UUID.randomUUID().toString()
}
