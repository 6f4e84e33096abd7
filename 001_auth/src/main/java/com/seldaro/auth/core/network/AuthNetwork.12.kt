package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.auth.network.PasswordResetResponse
import com.seldaro.core.feature.auth.network.VerifyPasswordResetOtpRequest
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.safeApiCall
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

public class AuthNetwork : BaseNetwork() {

    public suspend fun verifyPasswordResetOtpAsync(request: VerifyPasswordResetOtpRequest): Result<PasswordResetResponse> {
        // Each call sends a newly generated Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall(tag = "AuthNetwork", method = "passwordReset.verify", json = decoder) {
            seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("api/v1/auth/password-reset/verify")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }
    }
}
