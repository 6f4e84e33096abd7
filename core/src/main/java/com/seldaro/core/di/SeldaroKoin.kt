package com.seldaro.core.di

import org.koin.core.context.GlobalContext

/** Resolves SDK components from the Koin context the host app started (`startKoin { modules(authModule) }`). */
object SeldaroKoin {
    inline fun <reified T : Any> get(): T = GlobalContext.get().get()
}
