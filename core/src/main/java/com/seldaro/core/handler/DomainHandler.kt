package com.seldaro.core.handler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Base of the SDK's domain handlers; [VM] is the view model the handler serves. */
abstract class DomainHandler<VM>

object SeldaroScope {
    /** A background scope whose children fail independently. */
    fun create(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
