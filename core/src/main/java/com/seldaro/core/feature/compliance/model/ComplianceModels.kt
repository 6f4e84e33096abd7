/*
 * Consent types and the consent and data-deletion records that compliance replies carry as
 * payload.
 */
package com.seldaro.core.feature.compliance.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

enum class ConsentType(val value: String) {
    TERMS_OF_SERVICE("terms_of_service"),
    PRIVACY_POLICY("privacy_policy"),
    MARKETING("marketing"),
    ANALYTICS("analytics"),
}

@Serializable
data class ConsentRecord(
    val id: String = "",
    @SerialName("consent_type") val consentType: String = "",
    val source: String = "",
    val status: String = "",
)

@Serializable
data class DataDeletionRecord(
    val id: String = "",
    val reason: String = "",
    val status: String = "",
)
