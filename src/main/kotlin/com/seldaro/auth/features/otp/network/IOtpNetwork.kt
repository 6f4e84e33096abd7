package com.seldaro.auth.features.otp.network

import com.seldaro.core.feature.otp.network.SendOtpRequest
import com.seldaro.core.feature.otp.network.SendOtpResponse
import com.seldaro.core.feature.otp.network.VerifyOtpRequest
import com.seldaro.core.feature.otp.network.VerifyOtpResponse

/**
 * Abstract network port for sending and verifying OTPs. Implemented per platform.
 */
interface IOtpNetwork {
    /**
     * Results arrive through onResult rather than a return value, so implementations can complete
     * asynchronously.
     */
    fun sendOtp(request: SendOtpRequest, onResult: (SendOtpResponse) -> Unit)
    fun verifyOtp(request: VerifyOtpRequest, onResult: (VerifyOtpResponse) -> Unit)
}
