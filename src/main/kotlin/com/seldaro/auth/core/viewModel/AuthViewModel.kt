/*
 * Starts a localization download for a language code on the inherited background scope, handing
 * the request and the view model to a closure object.
 */
package com.seldaro.auth.core.viewModel

import com.seldaro.auth.core.repository.AuthRepository
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.auth.network.LanguageRequest
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.launch

class AuthViewModel : AppViewModel() {

    val jsonDecoder = AppJson.json

    /**
     * Resolved at construction, so Koin must already be started with a module that provides
     * AuthRepository.
     */
    val repository: AuthRepository = SeldaroKoin.get()

    /** Download the app's localization for [code]; see [AuthViewModelDownloadLanguageClosure]. */
    fun downloadLanguage(code: String) {
        val request = LanguageRequest(code = code)
        scope.launch(block = AuthViewModelDownloadLanguageClosure(request, this, code))
    }
}
