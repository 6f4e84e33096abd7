package com.seldaro.core.app

import com.seldaro.core.handler.SeldaroScope
import kotlinx.coroutines.CoroutineScope

enum class AppType { CUSTOMER, BUSINESS }

enum class PlatformType { MOBILE, DESKTOP, WEB }

enum class Platform { ANDROID, IOS, JVM }

/** What the host app is: set once at start-up. */
class AppConfig {
    var businessId: String = ""
    var appType: AppType = AppType.CUSTOMER
    var platformType: PlatformType = PlatformType.DESKTOP
    var platform: Platform = Platform.JVM

    companion object {
        private val instance = AppConfig()

        fun shared(): AppConfig = instance
    }
}

/** Base of the SDK's view models: each owns a coroutine scope for its work. */
open class AppViewModel {
    val scope: CoroutineScope = SeldaroScope.create()
}
