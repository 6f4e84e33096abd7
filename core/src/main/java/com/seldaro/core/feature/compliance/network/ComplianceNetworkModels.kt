/*
 * Request and reply bodies for granting, revoking and listing consents and for creating, listing
 * and cancelling data-deletion requests. Grant and revoke share one request shape; replies return
 * a ConsentRecord or DataDeletionRecord, or a list of them for the retrieve calls.
 */
package com.seldaro.core.feature.compliance.network

import com.seldaro.core.feature.compliance.model.ConsentRecord
import com.seldaro.core.feature.compliance.model.DataDeletionRecord
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// The compliance API names its fields in snake_case (app_id, consent_type).

@Serializable
data class GrantConsentRequest(
    @SerialName("app_id") val appId: String = "",
    @SerialName("consent_type") val consentType: String = "",
    val source: String = "",
)

@Serializable
data class GrantConsentResponse(
    val status: String = "",
    val message: String = "",
    val payload: ConsentRecord? = null,
)

@Serializable
data class RevokeConsentRequest(
    @SerialName("app_id") val appId: String = "",
    @SerialName("consent_type") val consentType: String = "",
    val source: String = "",
)

@Serializable
data class RevokeConsentResponse(
    val status: String = "",
    val message: String = "",
    val payload: ConsentRecord? = null,
)

/**
 * consentType has no default, so it must be passed and is always encoded; page and limit left at 0
 * are omitted when encoded with AppJson's settings.
 */
@Serializable
data class RetrieveConsentRequest(
    @SerialName("app_id") val appId: String = "",
    @SerialName("consent_type") val consentType: String,
    val page: Int = 0,
    val limit: Int = 0,
)

@Serializable
data class RetrieveConsentResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ConsentRecord>? = null,
)

@Serializable
data class CreateDataDeletionRequest(
    val app_id: String = "",
    val reason: String = "",
)

@Serializable
data class CreateDataDeletionResponse(
    val status: String = "",
    val message: String = "",
    val payload: DataDeletionRecord? = null,
)

/**
 * Carries no app id, unlike the create request; page and limit of 0 are likewise omitted under
 * AppJson's settings.
 */
@Serializable
data class RetrieveDataDeletionRequest(
    val page: Int = 0,
    val limit: Int = 0,
)

@Serializable
data class RetrieveDataDeletionResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<DataDeletionRecord>? = null,
)

@Serializable
data class CancelDataDeletionRequest(
    val id: String = "",
)

@Serializable
data class CancelDataDeletionResponse(
    val status: String = "",
    val message: String = "",
    val payload: DataDeletionRecord? = null,
)
