package com.seldaro.core.extension

import java.util.UUID

/** A new random identifier. */
fun uniqueId(): String = UUID.randomUUID().toString()

/**
 * Carries the base fields of [original] over to [updated]. The SDK's models keep every field in their
 * primary constructor, so `copy` has already carried them and [updated] is returned as it is.
 */
fun <T> preserveBase(updated: T, @Suppress("UNUSED_PARAMETER") original: T): T = updated
