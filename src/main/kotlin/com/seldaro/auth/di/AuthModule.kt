/*
 * Registers eleven authentication, device, OTP, consent and account-deletion classes with Koin as
 * singletons, so every consumer that injects one of these types shares one instance.
 */
package com.seldaro.auth.di

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.migration.GuestDataMigrator
import com.seldaro.auth.core.network.AuthNetwork
import com.seldaro.auth.core.network.UserPermissionNetwork
import com.seldaro.auth.core.repository.AuthRepository
import com.seldaro.auth.feature.accountdeletion.AccountDeletionNetwork
import com.seldaro.auth.feature.consent.ConsentNetwork
import com.seldaro.auth.features.device.handler.DeviceHandler
import com.seldaro.auth.features.device.network.DeviceNetwork
import com.seldaro.auth.features.device.repository.DeviceRepository
import com.seldaro.auth.features.otp.network.OtpNetwork
import org.koin.dsl.module

/**
 * Each definition calls a no-argument constructor and passes nothing in through get(). Koin
 * creates each instance lazily on first request, so the listing order does not affect resolution.
 */
val authModule = module {
    single { AuthRepository() }
    single { DeviceRepository() }
    single { AuthHandler() }
    single { AuthNetwork() }
    single { OtpNetwork() }
    single { DeviceHandler() }
    single { DeviceNetwork() }
    single { UserPermissionNetwork() }
    single { GuestDataMigrator() }
    single { AccountDeletionNetwork() }
    single { ConsentNetwork() }
}
